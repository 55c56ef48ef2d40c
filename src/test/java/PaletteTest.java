/*
 * Runs recolorPalette on PNG bytes placed in the screen's chunkBuffer, then reads the PLTE chunk
 * back to check its entries, length and CRC. The inputs are an image from the game, a generated
 * 256-colour PNG, and bytes from eff.dat, which must come through unchanged.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class PaletteTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.title();
	}

	static int plte(byte[] png) {
		// Starts past the 8-byte PNG signature and returns the offset of the chunk type. The
		// chunk's length sits in the 4 bytes before it and its CRC right after the data.
		for (int i = 8; i < png.length - 4; i++)
			if (png[i] == 'P' && png[i + 1] == 'L' && png[i + 2] == 'T' && png[i + 3] == 'E')
				return i;
		return -1;
	}

	static int u32(byte[] b, int at) {
		// Reads a big-endian 32-bit value, as PNG stores lengths and CRCs.
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
	}

	@Test
	public void recolouringSwapsPaletteAndRewritesCrc() throws Exception {
		int[][] colours = (int[][]) g.get("palettes");
		// A copy, so rewriting it in place leaves GameScreen.imageBytes as loaded.
		byte[] png = (byte[]) GameScreen.imageBytes[0].clone();
		g.screen.chunkBuffer = png;
		g.screen.recolorPalette(colours[0], colours[3]);
		int at = plte(png);
		int length = u32(png, at - 4);
		int[] seen = new int[length / 3];
		for (int i = 0; i < seen.length; i++)
			seen[i] = (png[at + 4 + 3 * i] & 255) << 16 | (png[at + 5 + 3 * i] & 255) << 8 | png[at + 6 + 3 * i] & 255;
		for (int c = 0; c < colours[0].length; c++) {
			boolean found = false;
			for (int i = 0; i < seen.length; i++) {
				assertTrue(seen[i] != colours[0][c] || colours[0][c] == colours[3][c]);
				found |= seen[i] == colours[3][c];
			}
			assertTrue(found);
		}
		CRC32 crc = new CRC32();
		// As PNG defines it, the CRC covers the 4 type bytes and the data, but not the length.
		crc.update(png, at, 4 + length);
		assertEquals((int) crc.getValue(), u32(png, at + 4 + length));
		assertEquals(crc.getValue(), g.screen.crc32(subarray(png, at, 4 + length), 4 + length));
	}

	@Test
	public void fullPaletteIsRecolouredWithItsCrc() throws Exception {
		// Entry i is (i, 255 - i, 0), so entry 200 is (200, 55, 0), the one colour replaced.
		byte[] r = new byte[256], gr = new byte[256], b = new byte[256];
		for (int i = 0; i < 256; i++) {
			r[i] = (byte) i;
			gr[i] = (byte) (255 - i);
		}
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 256, r, gr, b));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		byte[] png = out.toByteArray();
		g.screen.chunkBuffer = png;
		g.screen.recolorPalette(new int[] { 200 << 16 | 55 << 8 }, new int[] { 0x123456 });
		int at = plte(png);
		assertEquals(768, u32(png, at - 4));
		// Entry 200 starts at at + 4 + 600. Reading from one byte earlier and masking off the top
		// byte gives its three bytes as one value.
		assertEquals(0x123456, u32(png, at + 3 + 3 * 200) & 0xFFFFFF);
		CRC32 crc = new CRC32();
		crc.update(png, at, 4 + 768);
		assertEquals((int) crc.getValue(), u32(png, at + 4 + 768));
	}

	@Test
	public void truecolourImagesAreLeftAlone() throws Exception {
		byte[] png = new byte[4000];
		java.io.InputStream in = GameScreen.class.getResourceAsStream("/eff.dat");
		in.read(new byte[5]);
		int n = in.read(png);
		in.close();
		// The buffer is zero-padded past what was read, and the padding must stay unchanged too.
		byte[] before = (byte[]) png.clone();
		g.screen.chunkBuffer = png;
		int[][] colours = (int[][]) g.get("palettes");
		g.screen.recolorPalette(new int[] { 0xFFFFFF }, colours[1]);
		assertTrue(n > 0);
		assertArrayEquals(before, png);
	}

	static byte[] subarray(byte[] b, int from, int length) {
		byte[] out = new byte[length];
		System.arraycopy(b, from, out, 0, length);
		return out;
	}
}
