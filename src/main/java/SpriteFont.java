/*
 * Loads a packed definition of frames, rectangle frames, frame groups, animations, palettes and
 * packed pixels from a byte array, and draws them with MIDP Graphics. Image frames are unpacked
 * from 4-bit or 1-bit pixels into a shared buffer and built into a PNG in a static buffer with
 * CRC-32 and Adler-32 checksums. Each image is decoded by Image.createImage and cached per
 * palette, frame and flip. A group places several frames at offsets, and an animation entry picks
 * a group and adds its own offset and flip. Text takes two passes: layoutText fills the static
 * lineEnds and lineWidths, then layoutLines walks the same characters again, drawing each glyph as
 * a group 0 entry and recording the extents. Much of the state is static and shared by all
 * instances, including the PNG cursor, the rectangle tables, the text source and range, the wrap
 * limits and the choice flags, so calls must not interleave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
  /**
   * Shared output of unpackPixels, overwritten by each call; it must hold width*height pixels,
   * rounded up to the 2 or 8 pixels that one packed byte yields.
   */
  public static byte[] unpackBuffer = new byte[4096];
  
  /**
   * Indexed as [palette][frame][flip & 3], and filled lazily by drawFrameImage.
   */
  public Image[][][] imageCache;
  
  /**
   * encodePng writes these byte arrays verbatim: the signature first, each type at the start of
   * its chunk, ihdrData after width and height, and iendChunk as the whole closing chunk.
   */
  private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
  
  private static final byte[] ihdrType = new byte[] { 73, 72, 68, 82 };
  
  private static final byte[] plteType = new byte[] { 80, 76, 84, 69 };
  
  private static final byte[] trnsType = new byte[] { 116, 82, 78, 83 };
  
  private static final byte[] idatType = new byte[] { 73, 68, 65, 84 };
  
  private static final byte[] ihdrData = new byte[] { 8, 3, 0, 0, 0 };
  public static final byte[] iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  
  /**
   * Copied at the start of the IDAT data, ahead of the stored block's LEN and NLEN.
   */
  public static final byte[] zlibHeader = new byte[] { 120, -100, 1 };
  
  /**
   * Every encode shares this buffer, so one PNG must be finished and passed to Image.createImage
   * before the next one starts; the whole file must fit in 6144 bytes.
   */
  public static byte[] pngBuffer = new byte[6144];
  
  /**
   * Write cursor into pngBuffer, used by writeBytes, writeInt and the chunk helpers.
   */
  public static int writePos;
  
  /**
   * Offset of the current chunk's type bytes, which is where the chunk CRC starts.
   */
  public static int chunkStart;
  
  public static int[] crcTable = new int[256];
  
  static {
    // Builds the reflected CRC-32 table that PNG uses: entry j is j run through eight
    // shift-and-xor steps, so entry 0 stays 0.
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
  
  /**
   * Counts the chunks that were ended or skipped; encodePng resets it to 0.
   */
  public static int chunkCount;
  
  /**
   * The pixels come from the shared unpackBuffer and are consumed by encodePng before any other
   * unpack can overwrite them.
   */
  private Image buildFrameImage(int paletteIndex, boolean skipPalette, int frameIndex, int width, int height, int flip) {
    byte[] unpacked = unpackPixels(frameIndex);
    return encodePng(paletteIndex, skipPalette, unpacked, width, height, flip);
  }
  
  // Builds an indexed PNG with stored (uncompressed) image data in pngBuffer.
  // When skipPalette is set, the space of the PLTE/tRNS chunks is skipped instead of written.
  private Image encodePng(int paletteIndex, boolean skipPalette, byte[] pixels, int width, int height, int flip) {
    chunkCount = 0;
    // A zero-sized frame yields null before any byte is written.
    if (width == 0 || height == 0)
      return null; 
    writePos = 0;
    writeBytes(pngSignature);
    // The IHDR data length of 13 is the two 4-byte dimensions plus the 5 bytes of ihdrData.
    writeChunk(ihdrType, 13);
    writeInt(width);
    writeInt(height);
    writeBytes(ihdrData);
    endChunk();
    // No bytes are written here, only skipped, so whatever pngBuffer already holds in that range
    // stays in place.
    if (skipPalette) {
      writePos += 12 + palettes[paletteIndex].length * 3;
      if (this.hasAlphaChannel)
        writePos += 12 + palettes[paletteIndex].length; 
      chunkCount++;
      chunkCount++;
    } else {
      // Each palette entry gives three bytes, taken from bits 16-23, 8-15 and 0-7; the top byte is
      // used only by tRNS.
      writeChunk(plteType, palettes[paletteIndex].length * 3);
      int i;
      for (i = 0; i < palettes[paletteIndex].length; i++) {
        int x = palettes[paletteIndex][i];
        pngBuffer[writePos++] = (byte)((x & 0xFF0000) >>> 16);
        pngBuffer[writePos++] = (byte)((x & 0xFF00) >>> 8);
        pngBuffer[writePos++] = (byte)(x & 0xFF);
      } 
      endChunk();
      if (this.hasAlphaChannel) {
        // tRNS holds the top byte of each palette entry, one per entry in palette order.
        writeChunk(trnsType, palettes[paletteIndex].length);
        for (i = 0; i < palettes[paletteIndex].length; i++)
          pngBuffer[writePos++] = (byte)((palettes[paletteIndex][i] & 0xFF000000) >>> 24); 
        endChunk();
      } 
    } 
    // Each row gets one filter byte: a 4 by 3 frame gives 12 pixels + 3 = 15.
    int rawSize = width * height + height;
    // The chunk length adds 11 to rawSize: 3 header bytes, 4 bytes of LEN and NLEN, and a 4-byte
    // Adler-32.
    writeChunk(idatType, rawSize + 5 + 6);
    System.arraycopy(zlibHeader, 0, pngBuffer, writePos, 3);
    writePos += 3;
    // LEN and then its complement NLEN, each low byte first: rawSize 15 gives 0x0F 0x00 0xF0 0xFF.
    pngBuffer[writePos++] = (byte)(rawSize & 0xFF);
    pngBuffer[writePos++] = (byte)((rawSize & 0xFF00) >> 8);
    pngBuffer[writePos++] = (byte)(~rawSize & 0xFF);
    pngBuffer[writePos++] = (byte)((~rawSize & 0xFF00) >> 8);
    // Start of the filter bytes and pixels, which is the range the Adler-32 covers.
    int dataStart = writePos;
    // 0: as stored, 1: rows reversed, 2: row order reversed, 3: both
    switch (flip) {
      case 0:
        // A 0 filter byte starts each row, so the pixels pass through unchanged.
        for (int y = 0; y < height; y++) {
          pngBuffer[writePos++] = 0;
          System.arraycopy(pixels, y * width, pngBuffer, writePos, width);
          writePos += width;
        } 
        break;
      case 1:
        for (int y = 0; y < height; y++) {
          // x starts one past the end of row y and counts down; with width 3, row 0 emits pixels
          // 2, 1, 0.
          int x = (y + 1) * width;
          pngBuffer[writePos++] = 0;
          for (int k = 0; k < width; k++)
            pngBuffer[writePos++] = pixels[--x]; 
        } 
        break;
      case 2:
        for (int y = 0; y < height; y++) {
          pngBuffer[writePos++] = 0;
          // Row y of the output copies source row height-1-y.
          System.arraycopy(pixels, (height - y - 1) * width, pngBuffer, writePos, width);
          writePos += width;
        } 
        break;
      case 3:
        for (int y = 0; y < height; y++) {
          // x starts one past the last pixel and runs backwards through the whole image; at width
          // 3 and height 2 this emits 5, 4, 3, then 2, 1, 0.
          int x = (height - y) * width;
          pngBuffer[writePos++] = 0;
          for (int k = 0; k < width; k++)
            pngBuffer[writePos++] = pixels[--x]; 
        } 
        break;
    } 
    // The Adler-32 covers the filter bytes and pixels from dataStart on, not LEN and NLEN, and is written
    // big-endian as zlib expects.
    writeInt((int)adler32(1L, pngBuffer, dataStart, rawSize));
    endChunk();
    writeBytes(iendChunk);
    // Image.createImage decodes the bytes from 0 up to writePos.
    Image image = Image.createImage(pngBuffer, 0, writePos);
    return image;
  }
  
  /**
   * Uses one table lookup per byte, which shifts the running value right by 8.
   */
  private static int crc32(byte[] buf, int offset, int length, int crc) {
    // The running CRC is kept inverted; a crc of 0 starts a fresh CRC.
    int x = ~crc;
    int y = offset;
    while (length-- != 0)
      x = crcTable[(x ^ buf[y++]) & 0xFF] ^ x >>> 8; 
    return ~x;
  }
  
  /**
   * z is the byte sum and y the sum of those sums, both mod 65521, seeded from adler; from seed 1,
   * bytes {1, 2} give z 4 and y 6, which is 0x00060004.
   */
  private static long adler32(long adler, byte[] buf, int offset, int length) {
    long z = adler & 0xFFFFL;
    long y = adler >> 16 & 0xFFFFL;
    while (length > 0) {
      // 5552 bytes is the most that can be summed before the sums must be reduced
      int blockLength = (length < 5552) ? length : 5552;
      length -= blockLength;
      while (blockLength-- > 0) {
        z += (buf[offset++] & 0xFF);
        y += z;
      } 
      z %= 65521L;
      y %= 65521L;
    } 
    return y << 16 | z;
  }
  
  private static void writeBytes(byte[] bytes) {
    System.arraycopy(bytes, 0, pngBuffer, writePos, bytes.length);
    writePos += bytes.length;
  }
  
  /**
   * Writes value big-endian, as PNG lengths, dimensions and CRCs require.
   */
  private static void writeInt(int value) {
    pngBuffer[writePos++] = (byte)(value >> 24 & 0xFF);
    pngBuffer[writePos++] = (byte)(value >> 16 & 0xFF);
    pngBuffer[writePos++] = (byte)(value >> 8 & 0xFF);
    pngBuffer[writePos++] = (byte)(value & 0xFF);
  }
  
  /**
   * The length goes before chunkStart is set, so the CRC taken later covers only the type and the
   * data.
   */
  private static void writeChunk(byte[] type, int length) {
    writeInt(length);
    chunkStart = writePos;
    writeBytes(type);
  }
  
  /**
   * Appends the big-endian CRC of everything from chunkStart up to the cursor, then counts the
   * chunk.
   */
  private static void endChunk() {
    writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart, 0));
    chunkCount++;
  }
  
  /**
   * Read only when flag bit 0x2 is set; drawFrameImage uses them as the frame's offset inside
   * sourceImage.
   */
  public byte[] originX;
  
  public byte[] originY;
  
  /**
   * The values 255 and 254 mark outlined and filled rectangle frames instead of images.
   */
  public byte[] frameWidths;
  
  /**
   * For a rectangle frame this holds its index into the static rect tables, not a height.
   */
  public byte[] frameHeights;
  
  /**
   * The rect tables hold 100 slots and are shared by every instance; rectCount grows across loads
   * and is never reset here.
   */
  public static byte[] rectWidths;
  
  public static byte[] rectHeights;
  
  public static int[] rectColors;
  
  public static int rectCount;
  
  public byte[] animFrameCounts;
  
  /**
   * Index of the first subFrameEntries entry for each group.
   */
  public short[] subFrameStart;
  
  /**
   * 4 bytes per group: signed left and top origin, then unsigned width and height.
   */
  public byte[] groupBounds;
  
  /**
   * 4 bytes per entry: frame index, signed x offset, signed y offset, flip bits. For text, entry
   * 0's x offset is added after every glyph and its y offset moves the baseline.
   */
  public byte[] subFrameEntries;
  
  /**
   * Maps a character code of 0 to 255 to a glyph entry index.
   */
  public byte[] charMap;
  
  public short[] animStarts;
  
  /**
   * 5 bytes per animation frame: group, duration, signed x offset, signed y offset, and a flip
   * nibble.
   */
  public byte[] animEntries;
  
  /**
   * The low two bits of flip pick encodePng's flip mode; each palette, frame and mode image is built
   * once and cached. currentPalette must be below paletteCount and frame below frameCount. Rectangle
   * frames are drawn directly and never cached.
   */
  public final void drawFrameImage(Graphics renderer, int frame, int x, int y, int flip) {
    // The remap happens before every lookup below, so the cache is keyed by the mapped frame.
    if (this.mappedFrame >= 0)
      frame = this.frameMap[this.mappedFrame][frame]; 
    int width = this.frameWidths[frame] & 0xFF;
    int height = this.frameHeights[frame] & 0xFF;
    // width 255/254 marks an outlined/filled rectangle instead of an image
    if (width == 255 || width == 254) {
      // The height byte of a rectangle frame is its rect table index.
      int rectWidth = rectWidths[height] & 0xFF;
      int rectHeight = rectHeights[height] & 0xFF;
      renderer.setColor(rectColors[height]);
      if (width == 255) {
        renderer.drawRect(x, y, rectWidth, rectHeight);
      } else {
        renderer.fillRect(x, y, rectWidth, rectHeight);
      } 
      return;
    } 
    if (width <= 0 || height <= 0)
      return; 
    if (this.useSourceImage) {
      renderer.setClip(x, y, width, height);
      // The whole source image is shifted so the frame's origin lands at x,y, and the clip keeps
      // only the frame's box namePlateShown.
      renderer.drawImage(this.sourceImage, x - (this.originX[frame] & 0xFF), y - (this.originY[frame] & 0xFF), 0);
      // The clip is reset to a fixed 128 by 140 area, so any clip the caller set is lost.
      renderer.setClip(0, 0, 128, 140);
      return;
    } 
    Image image = null;
    // A palette row that has not been allocated yet counts as a miss.
    if (this.imageCache != null && this.imageCache[this.currentPalette] != null)
      image = this.imageCache[this.currentPalette][frame][flip & 0x3]; 
    if (image == null) {
      image = buildFrameImage(this.currentPalette, false, frame, this.frameWidths[frame] & 0xFF, this.frameHeights[frame] & 0xFF, flip & 0x3);
      // Rows are created on first use: paletteCount palette slots, then frameCount by 4 flip slots
      // for each palette touched.
      if (this.imageCache == null)
        this.imageCache = new Image[this.paletteCount][][]; 
      if (this.imageCache[this.currentPalette] == null)
        this.imageCache[this.currentPalette] = new Image[this.frameCount][4]; 
      this.imageCache[this.currentPalette][frame][flip & 0x3] = image;
    } 
    renderer.drawImage(image, x, y, 0);
  }
  
  public int frameCount;
  
  private int mappedFrame;
  
  /**
   * load creates 32 rows that are all null.
   */
  public int[][] frameMap;
  
  /**
   * When set, frames are clipped from sourceImage instead of being built as PNGs.
   */
  public boolean useSourceImage;
  
  public Image sourceImage;
  
  /**
   * ARGB entries; load leaves room for 16 palettes.
   */
  public int[][] palettes;
  
  public int paletteCount;
  
  public int currentPalette;
  
  /**
   * Set by load when any palette entry has an alpha nibble below 0xF, and never cleared there;
   * encodePng then adds a tRNS chunk.
   */
  public boolean hasAlphaChannel;
  
  public static String textString;
  
  public static byte[] textBytes;
  
  public static boolean textIsString;
  
  /**
   * A value of 0 turns off wrapping in layoutText; drawWrapped sets it and then clears it.
   */
  public static int wrapWidth;
  
  /**
   * A value of 0 means no height limit; otherwise layoutLines keeps only the whole lines that fit.
   */
  public static int maxHeight;
  
  private static int lineSpacing;
  
  /**
   * First line to draw; layoutLines advances it and returns it when the text stops early.
   */
  public static int startLine;
  
  /**
   * -1 means start of text; together with rangeEnd it limits both passes, and layoutLines resets
   * both afterwards.
   */
  private static int rangeStart = -1;
  
  private static int rangeEnd = -1;
  
  public short pixelFormat;
  
  public byte[] pixelData;
  
  /**
   * Offsets into pixelData, read unsigned, so pixelData must stay below 65536 bytes.
   */
  public short[] pixelOffsets;
  
  /**
   * Returns null when there is no pixel data or no current palette. Any other pixelFormat leaves
   * unpackBuffer as it was.
   */
  private byte[] unpackPixels(int frame) {
    if (this.pixelData == null || this.pixelOffsets == null)
      return null; 
    int width = this.frameWidths[frame] & 0xFF;
    int height = this.frameHeights[frame] & 0xFF;
    byte[] data = unpackBuffer;
    int[] palette;
    if ((palette = this.palettes[this.currentPalette]) == null)
      return null; 
    byte[] packed = this.pixelData;
    int packedPos = this.pixelOffsets[frame] & 0xFFFF;
    int counter = 0;
    int imageSize = width * height;
    // High nibble first: byte 0x3A gives pixels 3 and then 10.
    if (this.pixelFormat == 5632) {
      // 4 bits per pixel
      while (counter < imageSize) {
        data[counter++] = (byte)(packed[packedPos] >> 4 & 0xF);
        data[counter++] = (byte)(packed[packedPos] & 0xF);
        packedPos++;
      } 
    } else if (this.pixelFormat == 512) {
      // 1 bit per pixel
      while (counter < imageSize) {
        data[counter++] = (byte)(packed[packedPos] >> 7 & 0x1);
        data[counter++] = (byte)(packed[packedPos] >> 6 & 0x1);
        data[counter++] = (byte)(packed[packedPos] >> 5 & 0x1);
        data[counter++] = (byte)(packed[packedPos] >> 4 & 0x1);
        data[counter++] = (byte)(packed[packedPos] >> 3 & 0x1);
        data[counter++] = (byte)(packed[packedPos] >> 2 & 0x1);
        data[counter++] = (byte)(packed[packedPos] >> 1 & 0x1);
        data[counter++] = (byte)(packed[packedPos] & 0x1);
        packedPos++;
      } 
    } 
    return data;
  }
  
  /**
   * Reads a little-endian definition starting two bytes past offset; darken 1 darkens every
   * colour. Any exception, such as reading past the end of a short buffer, is swallowed and leaves
   * the fields loaded so far.
   */
  public final void load(byte[] data, int offset, int darken) {
    try {
      GameCanvas.collectGarbage();
      // The two bytes at offset are skipped; the 32-bit flags that follow are little-endian.
      offset += 2;
      int g;
      if (((g = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + (
        (data[offset++] & 0xFF) << 24)) & 0x1) != 0) {
        // Frame count is 16-bit little-endian, like the other counts and starts below.
        this.frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        if (this.frameCount > 0) {
          if ((g & 0x2) != 0) {
            this.originX = new byte[this.frameCount];
            this.originY = new byte[this.frameCount];
          } 
          this.frameWidths = new byte[this.frameCount];
          this.frameHeights = new byte[this.frameCount];
          for (int h = 0; h < this.frameCount; h++) {
            // A rectangle frame takes 7 bytes: marker, blue, green, red, alpha, width, height. It
            // reads no origin bytes, so its originX and originY stay 0.
            if ((data[offset] & 0xFF) == 255 || (data[offset] & 0xFF) == 254) {
              this.frameWidths[h] = data[offset++];
              this.frameHeights[h] = (byte)rectCount;
              // The rect tables are allocated only while rectCount is 0, so later loads append to
              // them.
              if (rectCount == 0) {
                rectWidths = new byte[100];
                rectHeights = new byte[100];
                rectColors = new int[100];
              } 
              int blue = data[offset++] & 0xFF;
              int green = data[offset++] & 0xFF;
              int red = data[offset++] & 0xFF;
              int alpha = data[offset++] & 0xFF;
              rectColors[rectCount] = argb(alpha, red, green, blue, darken);
              rectWidths[rectCount] = data[offset++];
              rectHeights[rectCount] = data[offset++];
              rectCount++;
              continue;
            } 
            if ((g & 0x2) != 0) {
              this.originX[h] = data[offset++];
              this.originY[h] = data[offset++];
            } 
            this.frameWidths[h] = data[offset++];
            this.frameHeights[h] = data[offset++];
          } 
        } 
      } 
      // Bit 0x100 adds groups: the entry count with 4 bytes each, then the group count with a
      // header for each group.
      if ((g & 0x100) != 0) {
        int z;
        if ((z = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
          this.subFrameEntries = new byte[z << 2];
          System.arraycopy(data, offset, this.subFrameEntries, 0, this.subFrameEntries.length);
          offset += this.subFrameEntries.length;
        } 
        if ((z = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
          this.subFrameCounts = new byte[z];
          this.subFrameStart = new short[z];
          for (int h = 0; h < z; h++) {
            this.subFrameCounts[h] = data[offset++];
            // Unless bit 0x800 is set, each group header has a pad byte between its count and its
            // start.
            if ((g & 0x800) == 0)
              offset++; 
            this.subFrameStart[h] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          } 
          // Group bounds are present unless bit 0x1000 is set.
          if ((g & 0x1000) == 0) {
            this.groupBounds = new byte[z << 2];
            System.arraycopy(data, offset, this.groupBounds, 0, z << 2);
            offset += z << 2;
          } 
        } 
      } 
      // Bit 0x10000 adds animations: the entry count with 5 bytes each, then for each animation a
      // count, a skipped byte and a 16-bit start.
      if ((g & 0x10000) != 0) {
        int h;
        if ((h = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
          this.animEntries = new byte[h * 5];
          System.arraycopy(data, offset, this.animEntries, 0, this.animEntries.length);
          offset += this.animEntries.length;
        } 
        if ((h = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
          this.animFrameCounts = new byte[h];
          this.animStarts = new short[h];
          for (int z = 0; z < h; z++) {
            this.animFrameCounts[z] = data[offset++];
            offset++;
            this.animStarts[z] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          } 
        } 
      } 
      // Without frames, load stops here, before palettes, pixels and frameMap are set up.
      if (this.frameCount <= 0) {
        GameCanvas.collectGarbage();
        return;
      } 
      if ((g & 0x1000000) != 0) {
        // The palette header is a 16-bit format, the palette count and the entry count for each
        // palette.
        short paletteFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        this.paletteCount = data[offset++] & 0xFF;
        int h = data[offset++] & 0xFF;
        this.palettes = new int[16][];
        for (int z = 0; z < this.paletteCount; z++) {
          this.palettes[z] = new int[h];
          // palette entries packed with 4 bits per channel
          if (paletteFormat == 17476)
            for (int k = 0; k < h; k++) {
              // Each nibble n becomes n*17: 0x8F40 gives alpha 0x88, red 0xFF, green 0x44, blue
              // 0x00, and sets hasAlphaChannel.
              int packedColor = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
              if ((packedColor & 0xF000) != 61440)
                this.hasAlphaChannel = true; 
              this.palettes[z][k] = argb(((packedColor & 0xF000) >> 8 | (packedColor & 0xF000) >> 12), ((packedColor & 0xF00) >> 4 | (packedColor & 0xF00) >> 8), (packedColor & 0xF0 | (packedColor & 0xF0) >> 4), ((packedColor & 0xF) << 4 | packedColor & 0xF), darken);
            }  
        } 
        this.pixelFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        if (this.frameCount > 0) {
          this.pixelOffsets = new short[this.frameCount];
          // Each frame's block is prefixed by its 16-bit size. The first pass adds up the sizes to
          // get offsets and the total, and the second pass copies the blocks. Sizes 10 and 20 give
          // offsets 0 and 10 in a 30-byte pixelData.
          int z = 0;
          int k = offset;
          for (h = 0; h < this.frameCount; h++) {
            int size = (data[k++] & 0xFF) + ((data[k++] & 0xFF) << 8);
            this.pixelOffsets[h] = (short)z;
            k += size;
            z += size;
          } 
          this.pixelData = new byte[z];
          for (h = 0; h < this.frameCount; h++) {
            int size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[h] & 0xFFFF, size);
            offset += size;
          } 
        } 
      } 
      // A mappedFrame of -1 disables the frameMap remap in drawFrameImage.
      this.frameMap = new int[32][];
      this.mappedFrame = -1;
      GameCanvas.collectGarbage();
    } catch (Exception ex) {}
  }
  
  /**
   * With darken 1 the two middle bytes are halved and the low byte scaled to 85%, so 255 becomes
   * 127 and 216.
   */
  private static int argb(int alpha, int red, int green, int blue, int darken) {
    if (darken == 1) {
      red = red * 50 / 100;
      green = green * 50 / 100;
      blue = blue * 85 / 100;
    } 
    return alpha << 24 | red << 16 | green << 8 | blue;
  }
  
  /**
   * Reads byte 1 of the entry: with start 3 and frame 2 the entry begins at 25, so this reads byte
   * 26.
   */
  public final int getFrameDuration(int index, int frame) {
    int entryOffset = (this.animStarts[index] + frame) * 5;
    return this.animEntries[entryOffset + 1] & 0xFF;
  }
  
  public final int getAnimFrameCount(int index) {
    return this.animFrameCounts[index] & 0xFF;
  }
  
  /**
   * Entry offsets apply only with flags bit 0x20, while drawAnimFrame always applies them. &
   * binds tighter than ^, so only the entry's flip nibble is XORed in.
   */
  public final void computeBoundsAnim(int[] b, int index, int frame, int x, int y, int flags, int offsetX, int offsetY) {
    int entryOffset = (this.animStarts[index] + frame) * 5;
    // Byte 0 is the group index that computeBounds receives.
    int group = this.animEntries[entryOffset] & 0xFF;
    if ((flags & 0x20) != 0) {
      if ((flags & 0x1) != 0) {
        offsetX += this.animEntries[entryOffset + 2];
      } else {
        offsetX -= this.animEntries[entryOffset + 2];
      } 
      if ((flags & 0x2) != 0) {
        offsetY += this.animEntries[entryOffset + 3];
      } else {
        offsetY -= this.animEntries[entryOffset + 3];
      } 
    } 
    computeBounds(b, group, x, y, flags ^ this.animEntries[entryOffset + 4] & 0xF, offsetX, offsetY);
  }
  
  public final void computeBounds(int[] b, int index, int x, int y, int flip, int offsetX, int offsetY) {
    // A set flip bit mirrors the box around x. With left -2 and width 8 the box is x-2 to x+6, and
    // flipped it is x-6 to x+2.
    int entryOffset = index << 2;
    byte originLeft = this.groupBounds[entryOffset++];
    byte originTop = this.groupBounds[entryOffset++];
    int rectWidth = this.groupBounds[entryOffset++] & 0xFF;
    int rectHeight = this.groupBounds[entryOffset] & 0xFF;
    if ((flip & 0x1) != 0) {
      offsetX += originLeft + rectWidth;
    } else {
      offsetX -= originLeft;
    } 
    if ((flip & 0x2) != 0) {
      offsetY += originTop + rectHeight;
    } else {
      offsetY -= originTop;
    } 
    b[0] = x - offsetX;
    b[1] = y - offsetY;
    b[2] = b[0] + rectWidth;
    b[3] = b[1] + rectHeight;
  }
  
  /**
   * b gets the frame's box with its top-left corner at left, top.
   */
  public final void getFrameBounds(int[] b, int index, int left, int top) {
    b[0] = left;
    b[1] = top;
    b[2] = left + (this.frameWidths[index] & 0xFF);
    b[3] = top + (this.frameHeights[index] & 0xFF);
  }
  
  public final void drawAnimFrame(Graphics renderer, int index, int frame, int x, int y, int flip, int offsetX, int offsetY) {
    // A set flip bit adds the entry's offset instead of subtracting it.
    int entryOffset = (this.animStarts[index] + frame) * 5;
    int group = this.animEntries[entryOffset] & 0xFF;
    if ((flip & 0x1) != 0) {
      offsetX += this.animEntries[entryOffset + 2];
    } else {
      offsetX -= this.animEntries[entryOffset + 2];
    } 
    if ((flip & 0x2) != 0) {
      offsetY += this.animEntries[entryOffset + 3];
    } else {
      offsetY -= this.animEntries[entryOffset + 3];
    } 
    // The group is drawn at the position minus the combined offset, with the entry's flip nibble
    // XORed into the flip.
    drawSubFrames(renderer, group, x - offsetX, y - offsetY, flip ^ this.animEntries[entryOffset + 4] & 0xF, offsetX, offsetY);
  }
  
  public byte[] subFrameCounts;
  
  public final void drawSubFrames(Graphics renderer, int index, int x, int y, int flip, int offsetX, int offsetY) {
    // Draws each entry of the group in order, so later entries are drawn over earlier ones.
    int z = this.subFrameCounts[index] & 0xFF;
    for (int i = 0; i < z; i++)
      drawSubEntry(renderer, index, i, x, y, flip); 
  }
  
  private void drawSubEntry(Graphics renderer, int index, int entry, int x, int y, int flip) {
    // + binds tighter than <<, so this is (start + entry) * 4.
    int entryOffset = this.subFrameStart[index] + entry << 2;
    int entryFlip = this.subFrameEntries[entryOffset + 3] & 0xFF;
    int frame = this.subFrameEntries[entryOffset] & 0xFF;
    // A flip mirrors the offset and then moves left by the frame's own size: dx 5 with width 10
    // covers x+5..x+15, and flipped it covers x-15..x-5.
    if ((flip & 0x1) != 0) {
      x -= this.subFrameEntries[entryOffset + 1];
    } else {
      x += this.subFrameEntries[entryOffset + 1];
    } 
    if ((flip & 0x2) != 0) {
      y -= this.subFrameEntries[entryOffset + 2];
    } else {
      y += this.subFrameEntries[entryOffset + 2];
    } 
    int width = this.frameWidths[frame] & 0xFF;
    int height = this.frameHeights[frame] & 0xFF;
    // A rectangle frame uses its rect table size for the mirror shift.
    if (width == 255 || width == 254) {
      if ((flip & 0x1) != 0)
        x -= rectWidths[height] & 0xFF; 
      if ((flip & 0x2) != 0)
        y -= rectHeights[height] & 0xFF; 
    } else {
      if ((flip & 0x1) != 0)
        x -= this.frameWidths[frame] & 0xFF; 
      if ((flip & 0x2) != 0)
        y -= this.frameHeights[frame] & 0xFF; 
    } 
    // without own pixel data the frame is drawn from the sprite that holds its block
    if (this.pixelData == null && !this.useSourceImage) {
      int i;
      // The first block bound not below frame is chosen and the index rebased: with bounds 9
      // and 19, frame 12 becomes frame 2 of the sprite at spriteIds[2]. The palette set on that
      // sprite stays after the call.
      for (i = 0; i < 6 && GameCanvas.partBounds[GameCanvas.drawingActor.bodyVariant][i] < frame; i++);
      if (i != 0)
        frame = frame - GameCanvas.partBounds[GameCanvas.drawingActor.bodyVariant][i - 1] - 1; 
      GameCanvas.sprites[GameCanvas.drawingActor.spriteIds[i + 1]].currentPalette = GameCanvas.drawingActor.paletteIds[i + 1];
      GameCanvas.sprites[GameCanvas.drawingActor.spriteIds[i + 1]].drawFrameImage(renderer, frame, x, y, flip ^ entryFlip & 0xF);
      return;
    } 
    // The flip passed on is the caller's flip XORed with the entry's flip nibble.
    drawFrameImage(renderer, frame, x, y, flip ^ entryFlip & 0xF);
  }
  
  public static int getLineSpacing() {
    return lineSpacing;
  }
  
  public static void setLineSpacing(int lineSpacing) {
    SpriteFont.lineSpacing = lineSpacing;
  }
  
  /**
   * Sets the spacing to half the height of frame 0: a height of 10 gives spacing 5 and a line step
   * of 15.
   */
  public final void widenLineSpacing() {
    lineSpacing = (this.frameHeights[0] & 0xFF) >> 1;
  }
  
  /**
   * Applies to the next layoutLines call only, which resets both values to -1.
   */
  public static void setTextRange(int rangeStart, int rangeEnd) {
    SpriteFont.rangeStart = rangeStart;
    SpriteFont.rangeEnd = rangeEnd;
  }
  
  public static boolean splitInFirstChoice = false;
  
  public static boolean splitInSecondChoice = false;
  
  /**
   * Left, top, right and bottom of the last text drawn or measured.
   */
  public static int[] extents = new int[4];
  
  public static int lineCount;
  
  /**
   * Index of the last character of each line, read by the drawing pass to place its breaks.
   */
  public static short[] lineEnds = new short[100];
  
  public static byte[] lineWidths = new byte[100];
  
  /**
   * Expanded text in progress in layoutLines, together with its read position.
   */
  public static byte[] fallbackChars;
  
  public static int fallbackPos;
  
  // Splits the current text into lines, filling lineEnds and lineWidths.
  private void layoutText() {
    // breakWidth is the width up to and including the last space and becomes the break width when a
    // word overflows. Only 100 lines fit, and widths are stored as bytes, so they must stay below
    // 256.
    int breakWidth = 0;
    int lineWidth = 0;
    int lastSpacePos = 0;
    lineCount = 0;
    int i = textIsString ? textString.length() : textBytes.length;
    // Both passes use the same start and end, so they walk the same characters.
    int start = (rangeStart >= 0) ? rangeStart : 0;
    int end = (rangeEnd >= 0) ? rangeEnd : i;
    int j;
    for (j = start; j < end; j++) {
      int ch;
      if (textIsString) {
        ch = textString.charAt(j);
      } else {
        ch = textBytes[j] & 0xFF;
      } 
      // These flags are static and persist across calls. With "[a|b]", characterIndex 0 keeps a and 1
      // keeps b. The drawing pass has its own flags so it starts in the same state this pass did.
      if (splitInFirstChoice && ch != 124 && GameCanvas.characterIndex == 1)
        continue; 
      if (splitInSecondChoice && ch != 93 && GameCanvas.characterIndex == 0)
        continue; 
      if (ch == 126 || ch == 167)
        continue; 
      // '^0'..'^2' take the character from versionDigits, '^5' from the next byte
      if (ch == 94) {
        int escape = textIsString ? textString.charAt(j + 1) : textBytes[j + 1];
        if (escape == 48) {
          ch = GameCanvas.versionDigits[0] & 0xFF;
          j++;
        } else if (escape == 49) {
          ch = GameCanvas.versionDigits[1] & 0xFF;
          j++;
        } else if (escape == 50) {
          ch = GameCanvas.versionDigits[2] & 0xFF;
          j++;
        } else if (escape == 53) {
          ch = escape;
          j++;
        } else {
          // An unknown escape drops only the caret, and the next character is handled as normal.
          continue;
        } 
        ch = this.charMap[ch] & 0xFF;
      } else {
        if (ch == 91) {
          splitInFirstChoice = true;
          continue;
        } 
        if (ch == 93) {
          splitInSecondChoice = false;
          continue;
        } 
        if (ch == 124 && splitInFirstChoice) {
          splitInSecondChoice = true;
          splitInFirstChoice = false;
          continue;
        } 
        if (ch == 177 || ch == 181 || ch == 182) {
          // Each of these codes reserves a fixed width of 55, breaking the line before it if the
          // 55 would overflow; layoutLines expands it to text whose length is not measured.
          if (wrapWidth > 0 && lineWidth + 55 > wrapWidth) {
            lineEnds[lineCount] = (short)(j - 1);
            lineWidths[lineCount++] = (byte)lineWidth;
            lineWidth = 0;
          } 
          lineWidth += 55;
          continue;
        } 
        // A '|' outside a choice ends a line, the same as a newline.
        if (ch == 10 || ch == 124) {
          lineEnds[lineCount] = (short)j;
          lineWidths[lineCount++] = (byte)lineWidth;
          lineWidth = 0;
          continue;
        } 
        if (ch > 32) {
          // Cyrillic letters map onto the 192..255 range
          if (ch >= 1040 && ch <= 1105)
            ch = ch - 1040 + 192; 
          if (ch > 255)
            ch = 0; 
          ch = this.charMap[ch] & 0xFF;
        } else {
          if (ch == 32) {
            // A space is frame 0's width plus the spacing, and it marks where a later overflow
            // breaks.
            breakWidth = lineWidth += (this.frameWidths[0] & 0xFF) + this.subFrameEntries[1];
            lastSpacePos = j;
            continue;
          } 
          // Code 1 is a palette switch in the drawing pass; here only its argument is skipped.
          if (ch == 1) {
            j++;
            continue;
          } 
          // Code 2 takes the next character as a glyph entry index, without going through charMap.
          if (ch == 2) {
            j++;
            if (textIsString) {
              ch = textString.charAt(j);
            } else {
              ch = textBytes[j] & 0xFF;
            } 
          } else {
            continue;
          } 
        } 
      } 
      // Widths are read at ch*4 here, while drawing goes through subFrameStart[0] + ch, so the two
      // agree when group 0 starts at entry 0. A frame of width 7 with dx 2 and spacing 1 is 6
      // wide.
      int frame = this.subFrameEntries[ch << 2] & 0xFF;
      lineWidth += (this.frameWidths[frame] & 0xFF) - this.subFrameEntries[(ch << 2) + 1] + this.subFrameEntries[1];
      if (wrapWidth > 0 && lineWidth > wrapWidth) {
        lineEnds[lineCount] = (short)lastSpacePos;
        lineWidths[lineCount++] = (byte)breakWidth;
        lineWidth -= breakWidth;
      } 
    } 
    // The last line always ends at the stop index, even when it is empty.
    lineEnds[lineCount] = (short)j;
    lineWidths[lineCount++] = (byte)lineWidth;
  }
  
  /**
   * The drawing pass's own choice flags, kept like the layout flags across calls.
   */
  public static boolean drawInFirstChoice = false;
  
  public static boolean drawInSecondChoice = false;
  
  /**
   * Any wrap and height limits still set are used.
   */
  public final void drawText(Graphics renderer, String text, int x, int y, int anchor) {
    textIsString = true;
    startLine = 0;
    textString = text;
    layoutLines(renderer, x, y, anchor, false);
  }
  
  public final void drawBytes(Graphics renderer, byte[] text, int x, int y, int anchor) {
    textIsString = false;
    startLine = 0;
    textBytes = text;
    layoutLines(renderer, x, y, anchor, false);
  }
  
  /**
   * Lays out and fills extents without drawing.
   */
  public final void measureBytes(Graphics renderer, byte[] text, int x, int y, int anchor) {
    textIsString = false;
    startLine = 0;
    textBytes = text;
    layoutLines(renderer, x, y, anchor, true);
  }
  
  /**
   * Draws from line firstLine at x, y by anchor, wrapped at width and cut at height; both
   * limits are cleared afterwards.
   */
  public final int drawWrapped(Graphics renderer, byte[] text, int firstLine, int x, int y, int width, int height, int anchor) {
    textIsString = false;
    wrapWidth = width;
    maxHeight = height;
    startLine = firstLine;
    textBytes = text;
    x = layoutLines(renderer, x, y, anchor, false);
    wrapWidth = 0;
    maxHeight = 0;
    return x;
  }
  
  // Draws (or only measures) the text from startLine on; returns -1 when all of it fit, else the next line.
  private int layoutLines(Graphics renderer, int x, int y, int anchor, boolean measureOnly) {
    int atLineStart = 1;
    int iconPending = 0;
    int penX = x;
    // Entry 0's y offset shifts the baseline up.
    int penY = y - this.subFrameEntries[2];
    layoutText();
    // One line's height plus the extra spacing.
    int lineStep = lineSpacing + (this.frameHeights[0] & 0xFF);
    int visibleLines = lineCount - startLine;
    int textHeight = visibleLines * lineStep;
    // With a line step of 12 and a height limit of 40, only 3 lines are drawn, for a height of 36.
    if (maxHeight > 0 && textHeight > maxHeight) {
      visibleLines = maxHeight / lineStep;
      textHeight = visibleLines * lineStep;
    } 
    int lastLine = startLine + visibleLines - 1;
    // Masks 0x20 and 0x2 match Graphics.BOTTOM and VCENTER, and 0x8 and 0x1 below match RIGHT and
    // HCENTER; other anchors place the text at x, y.
    if ((anchor & 0x2B) != 0)
      if ((anchor & 0x20) != 0) {
        penY -= textHeight;
      } else if ((anchor & 0x2) != 0) {
        penY -= textHeight >> 1;
      }  
    int i = this.currentPalette;
    int m = textIsString ? textString.length() : textBytes.length;
    int start = (rangeStart >= 0) ? rangeStart : 0;
    int end = (rangeEnd >= 0) ? rangeEnd : m;
    // When resuming at startLine, drawing begins just past the previous line's end.
    if (startLine != 0)
      start = lineEnds[startLine - 1] + 1; 
    extents[3] = penY;
    extents[1] = penY;
    extents[2] = penX;
    extents[0] = penX;
    for (y = start; y < end; y++) {
      int ch;
      if (atLineStart != 0) {
        penX = x;
        if ((anchor & 0x2B) != 0)
          if ((anchor & 0x8) != 0) {
            penX -= lineWidths[startLine] & 0xFF;
          } else if ((anchor & 0x1) != 0) {
            penX -= (lineWidths[startLine] & 0xFF) >> 1;
          }  
        if (penX < extents[0])
          extents[0] = penX; 
        atLineStart = 0;
      } 
      if (textIsString) {
        ch = textString.charAt(y);
      } else {
        ch = textBytes[y] & 0xFF;
      } 
      if (drawInFirstChoice && ch != 124 && GameCanvas.characterIndex == 1)
        continue; 
      if (drawInSecondChoice && ch != 93 && GameCanvas.characterIndex == 0)
        continue; 
      if (ch == 126 || ch == 167)
        continue; 
      if (ch == 94) {
        int escape = textIsString ? textString.charAt(y + 1) : textBytes[y + 1];
        if (escape == 48) {
          ch = GameCanvas.versionDigits[0] & 0xFF;
          y++;
        } else if (escape == 49) {
          ch = GameCanvas.versionDigits[1] & 0xFF;
          y++;
        } else if (escape == 50) {
          ch = GameCanvas.versionDigits[2] & 0xFF;
          y++;
        } else if (escape == 53) {
          iconPending = 1;
          ch = escape;
          y++;
        } else {
          continue;
        } 
        ch = this.charMap[ch] & 0xFF;
      } else {
        if (ch == 91) {
          drawInFirstChoice = true;
          continue;
        } 
        if (ch == 93) {
          drawInSecondChoice = false;
          continue;
        } 
        if (ch == 124 && drawInFirstChoice) {
          drawInSecondChoice = true;
          drawInFirstChoice = false;
          continue;
        } 
        // A '|' outside a choice ends the page: startLine moves to the next line and drawing
        // stops, so the call returns that line.
        if (ch == 124) {
          startLine++;
          break;
        } 
        if (ch == 177 || ch == 181 || ch == 182) {
          // these codes expand to a text loaded through GameCanvas, drawn one character per pass
          if (fallbackChars == null) {
            if (ch == 182) {
              fallbackChars = GameCanvas.playerName;
              if (fallbackChars == null) {
                fallbackChars = GameCanvas.getBytes(0, 34 + GameCanvas.characterIndex);
                GameCanvas.playerName = fallbackChars;
              } 
            } else if (ch == 181) {
              fallbackChars = GameCanvas.getBytes(1, 157 + GameCanvas.characterIndex);
            } else if (ch == 177) {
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
          // Stepping y back makes the loop revisit the same code, which emits one expanded
          // character per pass.
          y--;
          ch = this.charMap[fallbackChars[fallbackPos++] & 0xFF] & 0xFF;
        } else {
          if (ch > 32) {
            if (ch >= 1040 && ch <= 1105)
              ch = ch - 1040 + 192; 
            if (ch > 255)
              ch = 0; 
            ch = this.charMap[ch] & 0xFF;
          } else {
            if (ch == 32) {
              penX += (this.frameWidths[0] & 0xFF) + this.subFrameEntries[1];
              // A space at a recorded line end is where a wrap break falls.
              if (y == lineEnds[startLine]) {
                if (++startLine > lastLine)
                  break; 
                if ((penY += lineStep) > extents[3])
                  extents[3] = penY; 
                atLineStart = 1;
              } 
              continue;
            } 
            if (ch == 10) {
              if (++startLine > lastLine)
                break; 
              if ((penY += lineStep) > extents[3])
                extents[3] = penY; 
              atLineStart = 1;
              continue;
            } 
            if (ch == 1) {
              // Code 1 sets the palette from the next character; the palette saved in i is
              // restored at the end.
              this.currentPalette = textIsString ? textString.charAt(++y) : textBytes[++y];
              continue;
            } 
            if (ch == 2) {
              y++;
              if (textIsString) {
                ch = textString.charAt(y);
              } else {
                ch = textBytes[y] & 0xFF;
              } 
            } else {
              continue;
            } 
          } 
        } 
      } 
      int frame = this.subFrameEntries[ch << 2] & 0xFF;
      int charWidth = (this.frameWidths[frame] & 0xFF) - this.subFrameEntries[(ch << 2) + 1] + this.subFrameEntries[1];
      // Glyphs are drawn as entries of group 0, with no flip.
      if (!measureOnly)
        drawSubEntry(renderer, 0, ch, penX, penY, 0); 
      if (iconPending != 0 && !measureOnly) {
        // Alternates between groups 28 and 29 of sprite 117, depending on whether the current
        // millisecond count is even or odd.
        if (System.currentTimeMillis() % 2L == 0L) {
          GameCanvas.sprites[117].drawSubFrames(renderer, 28, penX + 2, penY + 4, 0, 0, 0);
        } else {
          GameCanvas.sprites[117].drawSubFrames(renderer, 29, penX + 2, penY + 4, 0, 0, 0);
        } 
        iconPending = 0;
      } 
      penX += charWidth;
      if (penX > extents[2])
        extents[2] = penX; 
    } 
    // Clearing the range here makes setTextRange apply to one draw only.
    rangeStart = -1;
    rangeEnd = -1;
    this.currentPalette = i;
    // The bottom is extended by one line step so it covers the last line.
    extents[3] = extents[3] + lineStep;
    // -1 means every character up to end was handled; otherwise the line to resume from is
    // returned.
    if (y == end)
      return -1; 
    return startLine;
  }
}
