import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
  implements Runnable
{
  public GameController controller;
  public final int canvasHeight;
  public String len;
  public Image loadingImage;
  private Random random;
  private ByteArrayOutputStream outputStream;
  private int loadedCount;
  private byte statusByte;
  public int chunkLength;
  public static final byte[][] dataTables = new byte[52][];
  public int[] chunkLengths;
  public byte[] canvasBuffer;
  public long[] crcTable;
  public int crcTableState;
  public long startTime;

  // CRC-32 of the first length bytes of data
  public long crc32(byte[] data, int length)
  {
    return updateCrc(4294967295L, data, length) ^ 0xFFFFFFFFL;
  }

  public long updateCrc(long crc, byte[] data, int length)
  {
    long l = crc;
    // The table is filled on first use; crcTable must already be allocated.
    if (this.crcTableState == 0)
      buildCrcTable();
    for (int i = 0; i < length; i++)
    {
      int j = (int)(l ^ data[i]) & 0xFF;
      l = this.crcTable[j] ^ l >> 8;
    }
    return l;
  }

  public void buildCrcTable()
  {
    for (int i = 0; i < 256; i++)
    {
      long l = i;
      for (int j = 0; j < 8; j++)
        if ((l & 1L) != 0L)
          l = 0xEDB88320L ^ l >> 1;
        else
          l >>= 1;
      this.crcTable[i] = l;
    }
    this.crcTableState = 1;
  }

  // Returns the red (0), green (1) or blue (2) byte of an RGB color
  public byte colorComponent(int color, int component)
  {
    byte b1 = 0;
    switch (component)
    {
    case 0:
      b1 = (byte)((color & 0xFF0000) >> 16);
      break;
    case 1:
      b1 = (byte)((color & 0xFF00) >> 8);
      break;
    case 2:
      b1 = (byte)(color & 0xFF);
      break;
    default:
      break;
    }
    return b1;
  }

  // Replaces palette colors in the PNG held in canvasBuffer and rewrites the PLTE chunk CRC
  public void recolorPalette(int[] fromColors, int[] toColors)
  {
    try
    {
      // Byte 25 is the IHDR color type, so only indexed-color (type 3) PNGs have a palette to
      // recolor; others are left unchanged.
      if (this.canvasBuffer[25] != 3)
        return;
      int i = 0;
      int j = 0;
      for (int k = 25; k < this.canvasBuffer.length; k++)
      {
        // Looks for the ASCII chunk type "PLTE"; j stays 0 if it is absent.
        if ((this.canvasBuffer[k] != 80) || (this.canvasBuffer[(k + 1)] != 76) || (this.canvasBuffer[(k + 2)] != 84) || (this.canvasBuffer[(k + 3)] != 69))
          continue;
        j = k;
        break;
      }
      // The chunk length comes only from the byte just before the type. The 4 covers the type
      // bytes, since the PNG CRC spans type plus data: 16 entries give 48 + 4 = 52.
      int m = 4 + this.canvasBuffer[(j - 1)];
      byte[] chunk = new byte[m];
      for (int n = 0; n < chunk.length; n++)
        chunk[n] = this.canvasBuffer[(j + n)];
      // Steps one RGB triple at a time, starting right after the type bytes.
      for (int n = j + 4; n < j + m; n += 3)
      {
        for (int i1 = 0; i1 < fromColors.length; i1++)
          if ((this.canvasBuffer[n] == colorComponent(fromColors[i1], 0)) && (this.canvasBuffer[(n + 1)] == colorComponent(fromColors[i1], 1)) && (this.canvasBuffer[(n + 2)] == colorComponent(fromColors[i1], 2)))
          {
            int i2 = n - j;
            chunk[i2] = colorComponent(toColors[i1], 0);
            this.canvasBuffer[(j + i2)] = colorComponent(toColors[i1], 0);
            chunk[(i2 + 1)] = colorComponent(toColors[i1], 1);
            this.canvasBuffer[(j + i2 + 1)] = colorComponent(toColors[i1], 1);
            chunk[(i2 + 2)] = colorComponent(toColors[i1], 2);
            this.canvasBuffer[(j + i2 + 2)] = colorComponent(toColors[i1], 2);
            // Ends the search for this entry, so the first matching fromColor wins and a replaced
            // entry is not matched again.
            i1 = fromColors.length + 1;
          }
      }
      // The CRC follows the chunk data and is stored big-endian.
      int k = j + m;
      long l = crc32(chunk, chunk.length);
      Long.toString(l, 16);
      this.canvasBuffer[k] = (byte)(int)((l & 0xFF000000) >> 24);
      this.canvasBuffer[(k + 1)] = (byte)(int)((l & 0xFF0000) >> 16);
      this.canvasBuffer[(k + 2)] = (byte)(int)((l & 0xFF00) >> 8);
      this.canvasBuffer[(k + 3)] = (byte)(int)(l & 0xFF);
      return;
    }
    catch (Exception e)
    {
    }
  }

  public void loadImages(Image[] images, int offset, int count, int[] fromColors, int[] toColors)
  {
    try
    {
      int i = 0;
      int j = offset;
      while (i < count)
      {
        // Source tables are read from index 0 while images are written from offset. Any exception
        // stops the loop and leaves later slots unset.
        this.chunkLength = this.chunkLengths[i];
        this.canvasBuffer = new byte[this.chunkLength];
        System.arraycopy(dataTables[i], 0, this.canvasBuffer, 0, this.chunkLength);
        recolorPalette(fromColors, toColors);
        images[j] = Image.createImage(this.canvasBuffer, 0, this.chunkLength);
        this.loadedCount += 1;
        repaint();
        serviceRepaints();
        i++;
        j++;
      }
      this.canvasBuffer = null;
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  public void pause(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
    }
  }

  public void resetStartTime()
  {
    this.startTime = System.currentTimeMillis();
  }

  public long elapsedTime()
  {
    return System.currentTimeMillis() - this.startTime;
  }

}
