import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
  public static byte[] unpackBuffer = new byte[4096];
  
  public Image[][][] imageCache;
  
  private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
  
  private static final byte[] ihdrType = new byte[] { 73, 72, 68, 82 };
  
  private static final byte[] plteType = new byte[] { 80, 76, 84, 69 };
  
  private static final byte[] trnsType = new byte[] { 116, 82, 78, 83 };
  
  private static final byte[] idatType = new byte[] { 73, 68, 65, 84 };
  
  private static final byte[] ihdrData = new byte[] { 8, 3, 0, 0, 0 };
  public static final byte[] iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  
  public static final byte[] zlibHeader = new byte[] { 120, -100, 1 };
  
  public static byte[] pngBuffer = new byte[6144];
  
  public static int writePos;
  
  public static int chunkStart;
  
  public static int[] crcTable = new int[256];
  
  static {
    // CRC-32 table for the reflected polynomial 0xEDB88320 used by PNG chunk CRCs.
    for (int j = 0; j < 256; j++) {
      int i = j;
      for (int k = 8; k > 0; k--) {
        if ((i & 0x1) == 1) {
          i = i >>> 1 ^ 0xEDB88320;
        } else {
          i >>>= 1;
        } 
      } 
      crcTable[j] = i;
    } 
  }
  
  public static int chunkCount;
  
  private Image buildFrameImage(int paletteIndex, boolean skipCacheCheck, int frameIndex, int paletteFrameIndex, int renderMode, int windowPosition) {
    byte[] unpacked = unpackPixels(frameIndex);
    return encodePng(paletteIndex, skipCacheCheck, unpacked, paletteFrameIndex, renderMode, windowPosition);
  }
  
  // Builds an indexed PNG with stored (uncompressed) image data in pngBuffer.
  // When writeToClouds is set, the space of the PLTE/tRNS chunks is skipped instead of written.
  private Image encodePng(int screenIndex, boolean writeToClouds, byte[] planetIndex, int colorIndex, int sourcePixels, int playerCount) {
    chunkCount = 0;
    if (colorIndex == 0 || sourcePixels == 0)
      return null; 
    writePos = 0;
    writeBytes(pngSignature);
    writeChunk(ihdrType, 13);
    writeInt(colorIndex);
    writeInt(sourcePixels);
    writeBytes(ihdrData);
    endChunk();
    if (writeToClouds) {
      // Each chunk costs 12 bytes beyond its data: length, type and CRC. Skipping reuses whatever
      // bytes already sit in pngBuffer, so the result is only valid when an earlier call wrote the
      // same palette at the same position. A 16-entry palette skips 60 bytes, plus 28 more with
      // alpha.
      writePos += 12 + (palettes[screenIndex]).length * 3;
      if (this.hasAlphaChannel)
        writePos += 12 + (palettes[screenIndex]).length; 
      chunkCount++;
      chunkCount++;
    } else {
      writeChunk(plteType, (palettes[screenIndex]).length * 3);
      int planetIdx;
      for (planetIdx = 0; planetIdx < (palettes[screenIndex]).length; planetIdx++) {
        int x = palettes[screenIndex][planetIdx];
        pngBuffer[writePos++] = (byte)((x & 0xFF0000) >>> 16);
        pngBuffer[writePos++] = (byte)((x & 0xFF00) >>> 8);
        pngBuffer[writePos++] = (byte)(x & 0xFF);
      } 
      endChunk();
      if (this.hasAlphaChannel) {
        writeChunk(trnsType, (palettes[screenIndex]).length);
        for (planetIdx = 0; planetIdx < (palettes[screenIndex]).length; planetIdx++)
          pngBuffer[writePos++] = (byte)((palettes[screenIndex][planetIdx] & 0xFF000000) >>> 24); 
        endChunk();
      } 
    } 
    // Each row starts with a filter-type byte, always 0 here, so the raw size is width*height +
    // height. LEN is a 16-bit field, and the whole PNG must fit in the 6144-byte pngBuffer.
    int compressedSize = colorIndex * sourcePixels + sourcePixels;
    // The IDAT length is the raw size plus 11: three bytes from zlibHeader, four for LEN and NLEN,
    // and four for the Adler-32 trailer. A 10x12 frame gives 132 raw bytes and a chunk length of
    // 143.
    writeChunk(idatType, compressedSize + 5 + 6);
    System.arraycopy(zlibHeader, 0, pngBuffer, writePos, 3);
    writePos += 3;
    pngBuffer[writePos++] = (byte)(compressedSize & 0xFF);
    pngBuffer[writePos++] = (byte)((compressedSize & 0xFF00) >> 8);
    // NLEN is the one's complement of LEN and is written low byte first like LEN, as a stored
    // deflate block requires.
    pngBuffer[writePos++] = (byte)(((compressedSize ^ 0xFFFFFFFF) & 0xFF));
    pngBuffer[writePos++] = (byte)((((compressedSize ^ 0xFFFFFFFF) & 0xFF00) >> 8));
    int z = writePos;
    // 0: as stored, 1: rows reversed, 2: row order reversed, 3: both
    switch (playerCount) {
      case 0:
        for (int y = 0; y < sourcePixels; y++) {
          pngBuffer[writePos++] = 0;
          System.arraycopy(planetIndex, y * colorIndex, pngBuffer, writePos, colorIndex);
          writePos += colorIndex;
        } 
        break;
      case 1:
        for (int y = 0; y < sourcePixels; y++) {
          // x starts one past the end of row y and is pre-decremented, so each row is copied back
          // to front.
          int x = (y + 1) * colorIndex;
          pngBuffer[writePos++] = 0;
          for (int k = 0; k < colorIndex; k++)
            pngBuffer[writePos++] = planetIndex[--x]; 
        } 
        break;
      case 2:
        for (int y = 0; y < sourcePixels; y++) {
          pngBuffer[writePos++] = 0;
          System.arraycopy(planetIndex, (sourcePixels - y - 1) * colorIndex, pngBuffer, writePos, colorIndex);
          writePos += colorIndex;
        } 
        break;
      case 3:
        for (int y = 0; y < sourcePixels; y++) {
          // With width 3 and height h, the first output row reads indices 3h-1 down to 3h-3.
          int x = (sourcePixels - y) * colorIndex;
          pngBuffer[writePos++] = 0;
          for (int k = 0; k < colorIndex; k++)
            pngBuffer[writePos++] = planetIndex[--x]; 
        } 
        break;
    } 
    // The Adler-32 covers the filter bytes and pixels from z on, not LEN and NLEN, and is written
    // big-endian as zlib expects.
    writeInt((int)adler32(1L, pngBuffer, z, compressedSize));
    endChunk();
    // iendChunk already holds its CRC, so it bypasses endChunk and is not counted in chunkCount.
    writeBytes(iendChunk);
    Image image = Image.createImage(pngBuffer, 0, writePos);
    return image;
  }
  
  private static int crc32(byte[] sourceChunks, int sourceImageWidth, int sourceY, int sourceIndex) {
    // The running CRC is kept inverted; a sourceIndex of 0 starts a fresh CRC.
    int x = sourceIndex ^ 0xFFFFFFFF;
    int y = sourceImageWidth;
    while (sourceY-- != 0)
      x = crcTable[(x ^ sourceChunks[y++]) & 0xFF] ^ x >>> 8; 
    return x ^ 0xFFFFFFFF;
  }
  
  private static long adler32(long planetIndex, byte[] sourceImageWidth, int sourceY, int sourceIndex) {
    // The low half is the byte sum and the high half the sum of sums, both modulo 65521; a seed of
    // 1 starts a fresh checksum.
    long z = planetIndex & 0xFFFFL;
    long y = planetIndex >> 16L & 0xFFFFL;
    while (sourceIndex > 0) {
      // 5552 bytes is the most that can be summed before the sums must be reduced
      int blockLength = (sourceIndex < 5552) ? sourceIndex : 5552;
      sourceIndex -= blockLength;
      while (blockLength-- > 0) {
        z += (sourceImageWidth[sourceY++] & 0xFF);
        y += z;
      } 
      z %= 65521L;
      y %= 65521L;
    } 
    return y << 16L | z;
  }
  
  private static void writeBytes(byte[] h) {
    System.arraycopy(h, 0, pngBuffer, writePos, h.length);
    writePos += h.length;
  }
  
  private static void writeInt(int alphaI) {
    pngBuffer[writePos++] = (byte)(alphaI >> 24 & 0xFF);
    pngBuffer[writePos++] = (byte)(alphaI >> 16 & 0xFF);
    pngBuffer[writePos++] = (byte)(alphaI >> 8 & 0xFF);
    pngBuffer[writePos++] = (byte)(alphaI & 0xFF);
  }
  
  private static void writeChunk(byte[] playerBackLeft, int playerBackTop) {
    writeInt(playerBackTop);
    // chunkStart is set after the length is written because the chunk CRC covers the type and data
    // but not the length.
    chunkStart = writePos;
    writeBytes(playerBackLeft);
  }
  
  private static void endChunk() {
    // The CRC runs from the type field to the current position, so all chunk data must be written
    // between writeChunk and endChunk.
    writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart, 0));
    chunkCount++;
  }
  
  public byte[] originX;
  
  public byte[] originY;
  
  public byte[] frameWidths;
  
  public byte[] frameHeights;
  
  public static byte[] rectWidths;
  
  public static byte[] rectHeights;
  
  public static int[] rectColors;
  
  public static int rectCount;
  
  public byte[] anchors;
  
  public short[] subFrameStart;
  
  public byte[] groupBounds;
  
  public byte[] subFrameEntries;
  
  public byte[] charMap;
  
  public short[] animStarts;
  
  public byte[] animEntries;
  
  /**
   * The low two bits of z pick encodePng's flip mode; each palette, frame and mode image is built
   * once and cached. currentPalette must be below paletteCount and g below frameCount. Rectangle
   * frames are drawn directly and never cached.
   */
  public final void drawGlyph(Graphics renderer, int g, int x, int y, int z) {
    if (this.mappedFrame >= 0)
      g = this.frameMap[this.mappedFrame][g]; 
    int rectSize = this.frameWidths[g] & 0xFF;
    int size = this.frameHeights[g] & 0xFF;
    // width 255/254 marks an outlined/filled rectangle instead of an image
    if (rectSize == 255 || rectSize == 254) {
      // For rectangle frames frameHeights holds an index into the static rect tables, not a
      // height.
      int rectWidth = rectWidths[size] & 0xFF;
      int rectHeight = rectHeights[size] & 0xFF;
      renderer.setColor(rectColors[size]);
      if (rectSize == 255) {
        // drawRect covers one pixel more than the width and height; fillRect does not.
        renderer.drawRect(x, y, rectWidth, rectHeight);
      } else {
        renderer.fillRect(x, y, rectWidth, rectHeight);
      } 
      return;
    } 
    if (rectSize <= 0 || size <= 0)
      return; 
    if (this.useSourceImage) {
      renderer.setClip(x, y, rectSize, size);
      // The whole source image is shifted so the frame's origin lands at x,y, and the clip keeps
      // only the frame's box namePlateShown.
      renderer.drawImage(this.sourceImage, x - (this.originX[g] & 0xFF), y - (this.originY[g] & 0xFF), 0);
      // The clip is reset to a fixed 128x140 area, not to the clip set before the call.
      renderer.setClip(0, 0, 128, 140);
      return;
    } 
    Image image = null;
    if (this.imageCache != null && this.imageCache[this.currentPalette] != null)
      image = this.imageCache[this.currentPalette][g][z & 0x3]; 
    if (image == null) {
      image = buildFrameImage(this.currentPalette, false, g, this.frameWidths[g] & 0xFF, this.frameHeights[g] & 0xFF, z & 0x3);
      if (this.imageCache == null)
        this.imageCache = new Image[this.paletteCount][][]; 
      if (this.imageCache[this.currentPalette] == null)
        this.imageCache[this.currentPalette] = new Image[this.frameCount][4]; 
      this.imageCache[this.currentPalette][g][z & 0x3] = image;
    } 
    renderer.drawImage(image, x, y, 0);
  }
  
  public int frameCount;
  
  private int mappedFrame;
  
  public int[][] frameMap;
  
  public boolean useSourceImage;
  
  public Image sourceImage;
  
  public int[][] palettes;
  
  public int paletteCount;
  
  public int currentPalette;
  
  public boolean hasAlphaChannel;
  
  public static String textString;
  
  public static byte[] textBytes;
  
  public static boolean textIsString;
  
  public static int wrapWidth;
  
  public static int maxArea;
  
  private static int lineSpacing;
  
  public static int startLine;
  
  private static int clipStart = -1;
  
  private static int clipEnd = -1;
  
  public short pixelFormat;
  
  public byte[] pixelData;
  
  public short[] pixelOffsets;
  
  /**
   * Expands the frame's packed pixels to one byte each in the shared unpackBuffer, which the next
   * call overwrites. The pixels form one continuous stream, so rows are not byte-aligned, and
   * width*height rounded up to a whole source byte must fit in 4096.
   */
  private byte[] unpackPixels(int p) {
    if (this.pixelData == null || this.pixelOffsets == null)
      return null; 
    int width = this.frameWidths[p] & 0xFF;
    int z = this.frameHeights[p] & 0xFF;
    byte[] data = unpackBuffer;
    int[] palette;
    if ((palette = this.palettes[this.currentPalette]) == null)
      return null; 
    byte[] oldData = this.pixelData;
    int oldDataPointer = this.pixelOffsets[p] & 0xFFFF;
    int counter = 0;
    int imageSize = width * z;
    if (this.pixelFormat == 5632) {
      // 4 bits per pixel
      while (counter < imageSize) {
        // High nibble first; an odd pixel count writes one extra entry past imageSize.
        data[counter++] = (byte)(oldData[oldDataPointer] >> 4 & 0xF);
        data[counter++] = (byte)(oldData[oldDataPointer] & 0xF);
        oldDataPointer++;
      } 
    } else if (this.pixelFormat == 512) {
      // 1 bit per pixel
      while (counter < imageSize) {
        data[counter++] = (byte)(oldData[oldDataPointer] >> 7 & 0x1);
        data[counter++] = (byte)(oldData[oldDataPointer] >> 6 & 0x1);
        data[counter++] = (byte)(oldData[oldDataPointer] >> 5 & 0x1);
        data[counter++] = (byte)(oldData[oldDataPointer] >> 4 & 0x1);
        data[counter++] = (byte)(oldData[oldDataPointer] >> 3 & 0x1);
        data[counter++] = (byte)(oldData[oldDataPointer] >> 2 & 0x1);
        data[counter++] = (byte)(oldData[oldDataPointer] >> 1 & 0x1);
        data[counter++] = (byte)(oldData[oldDataPointer] & 0x1);
        oldDataPointer++;
      } 
    } 
    return data;
  }
  
  /**
   * Reads a little-endian definition starting two bytes past sourcePixels; glyph 1 darkens every
   * colour. Any exception, such as reading past the end of a short buffer, is swallowed and leaves
   * the fields loaded so far.
   */
  public final void load(byte[] sourceY, int sourcePixels, int glyph) {
    try {
      GameCanvas.collectGarbage();
      sourcePixels += 2;
      int g;
      // g is a 32-bit little-endian flag word; each set bit enables one of the sections below,
      // read in this order.
      if (((g = ((sourceY[sourcePixels++] & 0xFF)) + ((sourceY[sourcePixels++] & 0xFF) << 8) + ((sourceY[sourcePixels++] & 0xFF) << 16) + (
        (sourceY[sourcePixels++] & 0xFF) << 24)) & 0x1) != 0) {
        this.frameCount = (sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8);
        if (this.frameCount > 0) {
          if ((g & 0x2) != 0) {
            this.originX = new byte[this.frameCount];
            this.originY = new byte[this.frameCount];
          } 
          this.frameWidths = new byte[this.frameCount];
          this.frameHeights = new byte[this.frameCount];
          for (int h = 0; h < this.frameCount; h++) {
            // A record starting with 255 or 254 is a rectangle: the marker, four bytes forming a
            // little-endian ARGB value, then width and height. Other records are width and height,
            // preceded by the origin when flag 0x2 is set.
            if ((sourceY[sourcePixels] & 0xFF) == 255 || (sourceY[sourcePixels] & 0xFF) == 254) {
              this.frameWidths[h] = sourceY[sourcePixels++];
              this.frameHeights[h] = (byte)rectCount;
              // The rect tables are static, shared by all instances and grow across loads; they
              // are allocated only while rectCount is 0 and hold 100 entries in all.
              if (rectCount == 0) {
                rectWidths = new byte[100];
                rectHeights = new byte[100];
                rectColors = new int[100];
              } 
              int alphaB = sourceY[sourcePixels++] & 0xFF;
              int alphaG = sourceY[sourcePixels++] & 0xFF;
              int alphaR = sourceY[sourcePixels++] & 0xFF;
              int alphaA = sourceY[sourcePixels++] & 0xFF;
              rectColors[rectCount] = argb(alphaA, alphaR, alphaG, alphaB, glyph);
              rectWidths[rectCount] = sourceY[sourcePixels++];
              rectHeights[rectCount] = sourceY[sourcePixels++];
              rectCount++;
              continue;
            } 
            if ((g & 0x2) != 0) {
              this.originX[h] = sourceY[sourcePixels++];
              this.originY[h] = sourceY[sourcePixels++];
            } 
            this.frameWidths[h] = sourceY[sourcePixels++];
            this.frameHeights[h] = sourceY[sourcePixels++];
          } 
        } 
      } 
      if ((g & 0x100) != 0) {
        int z;
        if ((z = (sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8)) > 0) {
          // Entries are 4 bytes: frame index, signed x and y offsets, and flip bits in the low
          // nibble.
          this.subFrameEntries = new byte[z << 2];
          System.arraycopy(sourceY, sourcePixels, this.subFrameEntries, 0, this.subFrameEntries.length);
          sourcePixels += this.subFrameEntries.length;
        } 
        if ((z = (sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8)) > 0) {
          this.subFrameCounts = new byte[z];
          this.subFrameStart = new short[z];
          for (int h = 0; h < z; h++) {
            this.subFrameCounts[h] = sourceY[sourcePixels++];
            // Without flag 0x800 each group record carries an extra byte that is skipped.
            if ((g & 0x800) == 0)
              sourcePixels++; 
            this.subFrameStart[h] = (short)((sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8));
          } 
          if ((g & 0x1000) == 0) {
            this.groupBounds = new byte[z << 2];
            System.arraycopy(sourceY, sourcePixels, this.groupBounds, 0, z << 2);
            sourcePixels += z << 2;
          } 
        } 
      } 
      if ((g & 0x10000) != 0) {
        int h;
        if ((h = (sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8)) > 0) {
          // Entries are 5 bytes: group index, a value byte, signed x and y offsets, flip bits.
          this.animEntries = new byte[h * 5];
          System.arraycopy(sourceY, sourcePixels, this.animEntries, 0, this.animEntries.length);
          sourcePixels += this.animEntries.length;
        } 
        if ((h = (sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8)) > 0) {
          this.anchors = new byte[h];
          this.animStarts = new short[h];
          for (int z = 0; z < h; z++) {
            this.anchors[z] = sourceY[sourcePixels++];
            sourcePixels++;
            this.animStarts[z] = (short)((sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8));
          } 
        } 
      } 
      // Without frames the palette and pixel sections are not read.
      if (this.frameCount <= 0) {
        GameCanvas.collectGarbage();
        return;
      } 
      if ((g & 0x1000000) != 0) {
        short packed = (short)((sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8));
        this.paletteCount = sourceY[sourcePixels++] & 0xFF;
        int h = sourceY[sourcePixels++] & 0xFF;
        // There are only 16 slots, so paletteCount must not exceed 16.
        this.palettes = new int[16][];
        for (int z = 0; z < this.paletteCount; z++) {
          this.palettes[z] = new int[h];
          // palette entries packed with 4 bits per channel
          if (packed == 17476)
            for (int k = 0; k < h; k++) {
              // Each nibble is widened by repeating it, so 0xA becomes 0xAA. Any top nibble other
              // than 0xF turns on the tRNS chunk.
              int alphaG = (sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8);
              if ((alphaG & 0xF000) != 61440)
                this.hasAlphaChannel = true; 
              this.palettes[z][k] = argb(((alphaG & 0xF000) >> 8 | (alphaG & 0xF000) >> 12), ((alphaG & 0xF00) >> 4 | (alphaG & 0xF00) >> 8), (alphaG & 0xF0 | (alphaG & 0xF0) >> 4), ((alphaG & 0xF) << 4 | alphaG & 0xF), glyph);
            }  
        } 
        this.pixelFormat = (short)((sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8));
        if (this.frameCount > 0) {
          this.pixelOffsets = new short[this.frameCount];
          int z = 0;
          // The first pass only walks the 16-bit size prefixes to find offsets and the total, so
          // pixelData is allocated once. Offsets are read back unsigned, so the total must stay
          // below 65536.
          int k = sourcePixels;
          for (h = 0; h < this.frameCount; h++) {
            int size = (sourceY[k++] & 0xFF) + ((sourceY[k++] & 0xFF) << 8);
            this.pixelOffsets[h] = (short)z;
            k += size;
            z += size;
          } 
          this.pixelData = new byte[z];
          for (h = 0; h < this.frameCount; h++) {
            int z1 = (sourceY[sourcePixels++] & 0xFF) + ((sourceY[sourcePixels++] & 0xFF) << 8);
            System.arraycopy(sourceY, sourcePixels, this.pixelData, this.pixelOffsets[h] & 0xFFFF, z1);
            sourcePixels += z1;
          } 
        } 
      } 
      // A mappedFrame of -1 disables the frameMap remap in drawGlyph.
      this.frameMap = new int[32][];
      this.mappedFrame = -1;
      GameCanvas.collectGarbage();
    } catch (Exception ex) {}
  }
  
  /**
   * With glyph 1 the two middle bytes are halved and the low byte scaled to 85%, so 255 becomes
   * 127 and 216.
   */
  private static int argb(int alphaB, int alphaG, int alphaR, int alphaA, int glyph) {
    if (glyph == 1) {
      alphaG = alphaG * 50 / 100;
      alphaR = alphaR * 50 / 100;
      alphaA = alphaA * 85 / 100;
    } 
    return alphaB << 24 | alphaG << 16 | alphaR << 8 | alphaA;
  }
  
  public final int getAnimValue(int index, int frame) {
    int index2 = (this.animStarts[index] + frame) * 5;
    return this.animEntries[index2 + 1] & 0xFF;
  }
  
  public final int getAnchor(int index) {
    return this.anchors[index] & 0xFF;
  }
  
  /**
   * Entry offsets apply only with anchor bit 0x20, while drawAnimFrame always applies them. &
   * binds tighter than ^, so only the entry's flip nibble is XORed in.
   */
  public final void computeBoundsAnim(int[] b, int index, int frame, int x, int y, int anchor, int paddingX, int paddingY) {
    int index2 = (this.animStarts[index] + frame) * 5;
    int nameOffset = this.animEntries[index2] & 0xFF;
    if ((anchor & 0x20) != 0) {
      if ((anchor & 0x1) != 0) {
        paddingX += this.animEntries[index2 + 2];
      } else {
        paddingX -= this.animEntries[index2 + 2];
      } 
      if ((anchor & 0x2) != 0) {
        paddingY += this.animEntries[index2 + 3];
      } else {
        paddingY -= this.animEntries[index2 + 3];
      } 
    } 
    computeBounds(b, nameOffset, x, y, anchor ^ this.animEntries[index2 + 4] & 0xF, paddingX, paddingY);
  }
  
  /**
   * b gets left, top, right, bottom. Bit 0x1 mirrors about x and 0x2 about y: with left -3, width
   * 10 and x 50, b spans 47..57, mirrored 43..53.
   */
  public final void computeBounds(int[] b, int index, int x, int y, int anchor, int paddingX, int paddingY) {
    int index2 = index << 2;
    byte originLeft = this.groupBounds[index2++];
    byte originTop = this.groupBounds[index2++];
    int rectWidth = this.groupBounds[index2++] & 0xFF;
    int rectHeight = this.groupBounds[index2] & 0xFF;
    if ((anchor & 0x1) != 0) {
      paddingX += originLeft + rectWidth;
    } else {
      paddingX -= originLeft;
    } 
    if ((anchor & 0x2) != 0) {
      paddingY += originTop + rectHeight;
    } else {
      paddingY -= originTop;
    } 
    b[0] = x - paddingX;
    b[1] = y - paddingY;
    b[2] = b[0] + rectWidth;
    b[3] = b[1] + rectHeight;
  }
  
  /**
   * Here anchor and paddingX are the left and top of the box.
   */
  public final void getFrameBounds(int[] b, int index, int anchor, int paddingX) {
    b[0] = anchor;
    b[1] = paddingX;
    b[2] = anchor + (this.frameWidths[index] & 0xFF);
    b[3] = paddingX + (this.frameHeights[index] & 0xFF);
  }
  
  public final void drawAnimFrame(Graphics renderer, int index, int frame, int x, int y, int anchor, int paddingX, int paddingY) {
    int index2 = (this.animStarts[index] + frame) * 5;
    int nameOffset = this.animEntries[index2] & 0xFF;
    if ((anchor & 0x1) != 0) {
      paddingX += this.animEntries[index2 + 2];
    } else {
      paddingX -= this.animEntries[index2 + 2];
    } 
    if ((anchor & 0x2) != 0) {
      paddingY += this.animEntries[index2 + 3];
    } else {
      paddingY -= this.animEntries[index2 + 3];
    } 
    drawSubFrames(renderer, nameOffset, x - paddingX, y - paddingY, anchor ^ this.animEntries[index2 + 4] & 0xF, paddingX, paddingY);
  }
  
  public byte[] subFrameCounts;
  
  public final void drawSubFrames(Graphics renderer, int index, int x, int y, int anchor, int paddingX, int paddingY) {
    int z = this.subFrameCounts[index] & 0xFF;
    for (int i = 0; i < z; i++)
      drawSubEntry(renderer, index, i, x, y, anchor); 
  }
  
  private void drawSubEntry(Graphics renderer, int index, int frame, int x, int y, int anchor) {
    // + binds tighter than <<, so this is (start + frame) * 4.
    int index2 = this.subFrameStart[index] + frame << 2;
    int z = this.subFrameEntries[index2 + 3] & 0xFF;
    int rectSize = this.subFrameEntries[index2] & 0xFF;
    if ((anchor & 0x1) != 0) {
      x -= this.subFrameEntries[index2 + 1];
    } else {
      x += this.subFrameEntries[index2 + 1];
    } 
    if ((anchor & 0x2) != 0) {
      y -= this.subFrameEntries[index2 + 2];
    } else {
      y += this.subFrameEntries[index2 + 2];
    } 
    int size = this.frameWidths[rectSize] & 0xFF;
    int playerAFrame = this.frameHeights[rectSize] & 0xFF;
    if (size == 255 || size == 254) {
      // When mirrored, the offset is negated and the frame's own size subtracted, so the frame
      // lands mirrored about the anchor point.
      if ((anchor & 0x1) != 0)
        x -= rectWidths[playerAFrame] & 0xFF; 
      if ((anchor & 0x2) != 0)
        y -= rectHeights[playerAFrame] & 0xFF; 
    } else {
      if ((anchor & 0x1) != 0)
        x -= this.frameWidths[rectSize] & 0xFF; 
      if ((anchor & 0x2) != 0)
        y -= this.frameHeights[rectSize] & 0xFF; 
    } 
    // without own pixel data the frame is drawn from the sprite that holds its block
    if (this.pixelData == null && !this.useSourceImage) {
      int i;
      // The first block bound not below rectSize is chosen and the index rebased: with bounds 9
      // and 19, frame 12 becomes frame 2 of the sprite at spriteIds[2]. The palette set on that
      // sprite stays after the call.
      for (i = 0; i < 6 && GameCanvas.partBounds[GameCanvas.drawingActor.bodyVariant][i] < rectSize; i++);
      if (i != 0)
        rectSize = rectSize - GameCanvas.partBounds[GameCanvas.drawingActor.bodyVariant][i - 1] - 1; 
      GameCanvas.sprites[GameCanvas.drawingActor.spriteIds[i + 1]].currentPalette = GameCanvas.drawingActor.paletteIds[i + 1];
      GameCanvas.sprites[GameCanvas.drawingActor.spriteIds[i + 1]].drawGlyph(renderer, rectSize, x, y, anchor ^ z & 0xF);
      return;
    } 
    drawGlyph(renderer, rectSize, x, y, anchor ^ z & 0xF);
  }
  
  public static int getLineSpacing() {
    return lineSpacing;
  }
  
  public static void setLineSpacing(int lineSpacing) {
    SpriteFont.lineSpacing = lineSpacing;
  }
  
  public final void resetLineSpacing() {
    // Half of frame 0's height; with a 10-pixel frame, lines step by 15.
    lineSpacing = (this.frameHeights[0] & 0xFF) >> 1;
  }
  
  /**
   * The range applies to the next layout pass only and is then reset to -1.
   */
  public static void setClipRange(int clipStart, int clipEnd) {
    SpriteFont.clipStart = clipStart;
    SpriteFont.clipEnd = clipEnd;
  }
  
  public static boolean layoutOpen = false;
  
  public static boolean layoutMuted = false;
  
  public static int[] extents = new int[4];
  
  public static int lineCount;
  
  public static short[] lineEnds = new short[100];
  
  public static byte[] lineWidths = new byte[100];
  
  public static byte[] fallbackChars;
  
  public static int fallbackPos;
  
  // Splits the current text into lines, filling lineEnds and lineWidths.
  private void layoutText() {
    // linePos is the width up to and including the last space and becomes the break width when a
    // word overflows. Only 100 lines fit, and widths are stored as bytes, so they must stay below
    // 256.
    int linePos = 0;
    int lineStart = 0;
    int lastSpacePos = 0;
    lineCount = 0;
    int i = textIsString ? textString.length() : textBytes.length;
    int lineMaxWidth = (clipStart >= 0) ? clipStart : 0;
    int cursorY = (clipEnd >= 0) ? clipEnd : i;
    int j;
    for (j = lineMaxWidth; j < cursorY; j++) {
      int playerDownButton;
      if (textIsString) {
        playerDownButton = textString.charAt(j);
      } else {
        playerDownButton = textBytes[j] & 0xFF;
      } 
      // These flags are static and persist across calls. With "[a|b]", characterIndex 0 keeps a and 1
      // keeps b. The drawing pass has its own flags so it starts in the same state this pass did.
      if (layoutOpen && playerDownButton != 124 && GameCanvas.characterIndex == 1)
        continue; 
      if (layoutMuted && playerDownButton != 93 && GameCanvas.characterIndex == 0)
        continue; 
      if (playerDownButton == 126 || playerDownButton == 167)
        continue; 
      // '^0'..'^2' take the character from versionDigits, '^5' from the next byte
      if (playerDownButton == 94) {
        int escape = textIsString ? textString.charAt(j + 1) : textBytes[j + 1];
        if (escape == 48) {
          playerDownButton = GameCanvas.versionDigits[0] & 0xFF;
          j++;
        } else if (escape == 49) {
          playerDownButton = GameCanvas.versionDigits[1] & 0xFF;
          j++;
        } else if (escape == 50) {
          playerDownButton = GameCanvas.versionDigits[2] & 0xFF;
          j++;
        } else if (escape == 53) {
          playerDownButton = escape;
          j++;
        } else {
          continue;
        } 
        playerDownButton = this.charMap[playerDownButton] & 0xFF;
      } else {
        if (playerDownButton == 91) {
          layoutOpen = true;
          continue;
        } 
        if (playerDownButton == 93) {
          layoutMuted = false;
          continue;
        } 
        if (playerDownButton == 124 && layoutOpen) {
          layoutMuted = true;
          layoutOpen = false;
          continue;
        } 
        if (playerDownButton == 177 || playerDownButton == 181 || playerDownButton == 182) {
          // These codes are counted as a fixed 55 pixels, and a line breaks before them if they
          // would overflow.
          if (wrapWidth > 0 && lineStart + 55 > wrapWidth) {
            lineEnds[lineCount] = (short)(j - 1);
            lineWidths[lineCount++] = (byte)lineStart;
            lineStart = 0;
          } 
          lineStart += 55;
          continue;
        } 
        if (playerDownButton == 10 || playerDownButton == 124) {
          lineEnds[lineCount] = (short)j;
          lineWidths[lineCount++] = (byte)lineStart;
          lineStart = 0;
          continue;
        } 
        if (playerDownButton > 32) {
          // Cyrillic letters map onto the 192..255 range
          if (playerDownButton >= 1040 && playerDownButton <= 1105)
            playerDownButton = playerDownButton - 1040 + 192; 
          if (playerDownButton > 255)
            playerDownButton = 0; 
          playerDownButton = this.charMap[playerDownButton] & 0xFF;
        } else {
          if (playerDownButton == 32) {
            // A space is frame 0's width plus the spacing byte held in entry 0's x offset.
            linePos = lineStart += (this.frameWidths[0] & 0xFF) + this.subFrameEntries[1];
            lastSpacePos = j;
            continue;
          } 
          // Code 1 takes the next character as a palette index, so layout skips it; code 2 takes
          // the next character as a glyph index without charMap.
          if (playerDownButton == 1) {
            j++;
            continue;
          } 
          if (playerDownButton == 2) {
            j++;
            if (textIsString) {
              playerDownButton = textString.charAt(j);
            } else {
              playerDownButton = textBytes[j] & 0xFF;
            } 
          } else {
            continue;
          } 
        } 
      } 
      // Layout reads entry ch directly while drawing goes through group 0, so the two agree only
      // when group 0 starts at entry 0.
      int z1 = this.subFrameEntries[playerDownButton << 2] & 0xFF;
      lineStart += (this.frameWidths[z1] & 0xFF) - this.subFrameEntries[(playerDownButton << 2) + 1] + this.subFrameEntries[1];
      if (wrapWidth > 0 && lineStart > wrapWidth) {
        lineEnds[lineCount] = (short)lastSpacePos;
        lineWidths[lineCount++] = (byte)linePos;
        lineStart -= linePos;
      } 
    } 
    lineEnds[lineCount] = (short)j;
    lineWidths[lineCount++] = (byte)lineStart;
  }
  
  public static boolean measureOpen = false;
  
  public static boolean measureMuted = false;
  
  public final void drawText(Graphics renderer, String screenIndex, int paletteIndex, int playerCount, int rows) {
    textIsString = true;
    startLine = 0;
    textString = screenIndex;
    layoutLines(renderer, paletteIndex, playerCount, rows, false);
  }
  
  public final void drawBytes(Graphics renderer, byte[] screenIndex, int paletteIndex, int playerCount, int rows) {
    textIsString = false;
    startLine = 0;
    textBytes = screenIndex;
    layoutLines(renderer, paletteIndex, playerCount, rows, false);
  }
  
  public final void measureBytes(Graphics renderer, byte[] screenIndex, int paletteIndex, int playerCount, int rows) {
    textIsString = false;
    startLine = 0;
    textBytes = screenIndex;
    layoutLines(renderer, paletteIndex, playerCount, rows, true);
  }
  
  /**
   * paletteIndex is the first line, playerCount and rows the position, loops the anchor, z the
   * wrap width and format the height limit; both limits are cleared afterwards.
   */
  public final int drawWrapped(Graphics renderer, byte[] screenIndex, int paletteIndex, int playerCount, int rows, int z, int format, int loops) {
    textIsString = false;
    wrapWidth = z;
    maxArea = format;
    startLine = paletteIndex;
    textBytes = screenIndex;
    playerCount = layoutLines(renderer, playerCount, rows, loops, false);
    wrapWidth = 0;
    maxArea = 0;
    return playerCount;
  }
  
  // Draws (or only measures) the text from startLine on; returns -1 when all of it fit, else the next line.
  private int layoutLines(Graphics renderer, int x, int y, int anchor, boolean measureOnly) {
    int paddingX = 1;
    int z = 0;
    int playerAFrame = x;
    int entryCount = y - this.subFrameEntries[2];
    layoutText();
    int artStep = lineSpacing + (this.frameHeights[0] & 0xFF);
    int visibleLines = lineCount - startLine;
    int directionX = visibleLines * artStep;
    // The height limit keeps whole line steps only: 50 with a 15-pixel step gives 3 lines.
    if (maxArea > 0 && directionX > maxArea) {
      visibleLines = maxArea / artStep;
      directionX = visibleLines * artStep;
    } 
    int lastLine = startLine + visibleLines - 1;
    // Bit 0x20 bottom-aligns, 0x2 centres vertically, 0x8 right-aligns and 0x1 centres each line;
    // 0x2B is their union.
    if ((anchor & 0x2B) != 0)
      if ((anchor & 0x20) != 0) {
        entryCount -= directionX;
      } else if ((anchor & 0x2) != 0) {
        entryCount -= directionX >> 1;
      }  
    int i = this.currentPalette;
    int m = textIsString ? textString.length() : textBytes.length;
    int lineMaxWidth = (clipStart >= 0) ? clipStart : 0;
    int cursorY = (clipEnd >= 0) ? clipEnd : m;
    // Resuming at startLine begins just after the previous line's end.
    if (startLine != 0)
      lineMaxWidth = lineEnds[startLine - 1] + 1; 
    // extents holds min x, min y, max x and max y of the laid-out text.
    extents[3] = entryCount;
    extents[1] = entryCount;
    extents[2] = playerAFrame;
    extents[0] = playerAFrame;
    for (y = lineMaxWidth; y < cursorY; y++) {
      int playerDownButton;
      if (paddingX != 0) {
        playerAFrame = x;
        if ((anchor & 0x2B) != 0)
          if ((anchor & 0x8) != 0) {
            playerAFrame -= lineWidths[startLine] & 0xFF;
          } else if ((anchor & 0x1) != 0) {
            playerAFrame -= (lineWidths[startLine] & 0xFF) >> 1;
          }  
        if (playerAFrame < extents[0])
          extents[0] = playerAFrame; 
        paddingX = 0;
      } 
      if (textIsString) {
        playerDownButton = textString.charAt(y);
      } else {
        playerDownButton = textBytes[y] & 0xFF;
      } 
      if (measureOpen && playerDownButton != 124 && GameCanvas.characterIndex == 1)
        continue; 
      if (measureMuted && playerDownButton != 93 && GameCanvas.characterIndex == 0)
        continue; 
      if (playerDownButton == 126 || playerDownButton == 167)
        continue; 
      if (playerDownButton == 94) {
        int escape = textIsString ? textString.charAt(y + 1) : textBytes[y + 1];
        if (escape == 48) {
          playerDownButton = GameCanvas.versionDigits[0] & 0xFF;
          y++;
        } else if (escape == 49) {
          playerDownButton = GameCanvas.versionDigits[1] & 0xFF;
          y++;
        } else if (escape == 50) {
          playerDownButton = GameCanvas.versionDigits[2] & 0xFF;
          y++;
        } else if (escape == 53) {
          z = 1;
          playerDownButton = escape;
          y++;
        } else {
          continue;
        } 
        playerDownButton = this.charMap[playerDownButton] & 0xFF;
      } else {
        if (playerDownButton == 91) {
          measureOpen = true;
          continue;
        } 
        if (playerDownButton == 93) {
          measureMuted = false;
          continue;
        } 
        if (playerDownButton == 124 && measureOpen) {
          measureMuted = true;
          measureOpen = false;
          continue;
        } 
        // An unbracketed '|' ends the page; startLine moves past it and is returned.
        if (playerDownButton == 124) {
          startLine++;
          break;
        } 
        if (playerDownButton == 177 || playerDownButton == 181 || playerDownButton == 182) {
          // these codes expand to a text loaded through GameCanvas, drawn one character per pass
          if (fallbackChars == null) {
            if (playerDownButton == 182) {
              fallbackChars = GameCanvas.playerName;
              if (fallbackChars == null) {
                fallbackChars = GameCanvas.getBytes(0, 34 + GameCanvas.characterIndex);
                GameCanvas.playerName = fallbackChars;
              } 
            } else if (playerDownButton == 181) {
              fallbackChars = GameCanvas.getBytes(1, 157 + GameCanvas.characterIndex);
            } else if (playerDownButton == 177) {
              fallbackChars = GameCanvas.getBytes(1, 159 + GameCanvas.characterIndex);
            } 
            fallbackPos = 0;
          } 
          // Exhausted text is dropped so the next such code fetches anew; only the 182 text stays
          // in playerName.
          if (fallbackPos == fallbackChars.length) {
            fallbackChars = null;
            continue;
          } 
          // y steps back so this code is visited again for the next character.
          y--;
          playerDownButton = this.charMap[fallbackChars[fallbackPos++] & 0xFF] & 0xFF;
        } else {
          if (playerDownButton > 32) {
            if (playerDownButton >= 1040 && playerDownButton <= 1105)
              playerDownButton = playerDownButton - 1040 + 192; 
            if (playerDownButton > 255)
              playerDownButton = 0; 
            playerDownButton = this.charMap[playerDownButton] & 0xFF;
          } else {
            if (playerDownButton == 32) {
              playerAFrame += (this.frameWidths[0] & 0xFF) + this.subFrameEntries[1];
              // A space at a recorded line end is a wrap point and starts the next line.
              if (y == lineEnds[startLine]) {
                if (++startLine > lastLine)
                  break; 
                if ((entryCount += artStep) > extents[3])
                  extents[3] = entryCount; 
                paddingX = 1;
              } 
              continue;
            } 
            if (playerDownButton == 10) {
              if (++startLine > lastLine)
                break; 
              if ((entryCount += artStep) > extents[3])
                extents[3] = entryCount; 
              paddingX = 1;
              continue;
            } 
            if (playerDownButton == 1) {
              this.currentPalette = textIsString ? textString.charAt(++y) : textBytes[++y];
              continue;
            } 
            if (playerDownButton == 2) {
              y++;
              if (textIsString) {
                playerDownButton = textString.charAt(y);
              } else {
                playerDownButton = textBytes[y] & 0xFF;
              } 
            } else {
              continue;
            } 
          } 
        } 
      } 
      int z1 = this.subFrameEntries[playerDownButton << 2] & 0xFF;
      int charWidth = (this.frameWidths[z1] & 0xFF) - this.subFrameEntries[(playerDownButton << 2) + 1] + this.subFrameEntries[1];
      if (!measureOnly)
        drawSubEntry(renderer, 0, playerDownButton, playerAFrame, entryCount, 0); 
      // After a '^5' character, group 28 or 29 of sprite 117 is drawn by millisecond parity, so it
      // alternates.
      if (z != 0 && !measureOnly) {
        if (System.currentTimeMillis() % 2L == 0L) {
          GameCanvas.sprites[117].drawSubFrames(renderer, 28, playerAFrame + 2, entryCount + 4, 0, 0, 0);
        } else {
          GameCanvas.sprites[117].drawSubFrames(renderer, 29, playerAFrame + 2, entryCount + 4, 0, 0, 0);
        } 
        z = 0;
      } 
      playerAFrame += charWidth;
      if (playerAFrame > extents[2])
        extents[2] = playerAFrame; 
    } 
    clipStart = -1;
    clipEnd = -1;
    this.currentPalette = i;
    // One more step so the box covers the last line's height.
    extents[3] = extents[3] + artStep;
    // -1 means the range was finished; otherwise the returned line continues the text on the next
    // call.
    if (y == cursorY)
      return -1; 
    return startLine;
  }
}
