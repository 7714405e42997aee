/*
 * Decodes sequential Huffman-coded JPEG data (frame markers 0xC0 and 0xC1) into packed RGB ints in
 * pixels, accepting the bytes in chunks and resuming across calls through a state machine kept in
 * fields. decode walks the markers, hands table segments to parseHuffmanTables and
 * parseQuantTables, and reads the frame and scan headers. It then lets decodeBlocks pull symbols
 * through readHuffmanSymbol, decodeValue and readBits, which all share the bitBuffer that
 * fillBitBuffer refills. Each block goes through idctBlock into per-component samples, and
 * convertColors turns these into pixels, either a whole MCU row at a time or one MCU at a time
 * that decodeBlocks then subsamples when reduceShift is nonzero. The static lookup tables are
 * loaded once from a delta-encoded resource and shared by all instances.
 */
import java.io.DataInputStream;

public class JpegDecoder {
    /**
     * DC value of the previous block for each component; each block's decoded DC difference is
     * added to it, and resetDecoder zeroes all three at frame start, at scan start and at every
     * restart.
     */
    private short[] dcPredictors;
    /**
     * Number of valid bits at the top of bitBuffer; fillBitBuffer never lets it exceed 32.
     */
    private int bitCount;
    private int[] vSampling;
    /**
     * Two entries per component index: [2c] is the DC Huffman slot taken from the high nibble of
     * the scan selector, and [2c+1] is the AC slot, offset by 4 to match the slot numbering in
     * parseHuffmanTables.
     */
    private int[] huffmanTables;
    /**
     * Frame identifiers of the components, matched against the scan selectors to find each
     * component's index.
     */
    private int[] componentIds = new int[3];
    /**
     * Power-of-two downscale: the output width and height are the frame size shifted right by this
     * value, and any nonzero value switches decoding to per-MCU buffering.
     */
    private int reduceShift;
    public int width;
    public int height;
    /**
     * Packed pixels for one MCU in reduced mode, 8·maxHSampling wide and 8·maxVSampling tall,
     * allocated on first use.
     */
    private int[] blockBuffer;
    /**
     * Shared by all instances and filled once by loadTables; rangeLimit is always indexed with an
     * offset of 256, while crTable and cbTable are indexed by an unsigned sample.
     */
    private static short[] rangeLimit;
    private static short[] crTable;
    private static short[] cbTable;
    private static int[] zigzag;
    /**
     * For each Huffman slot and code length, the index into huffmanValues of the first symbol with
     * that length.
     */
    private short[][] valueOffsets;
    /**
     * Multiplied into every dequantization entry when a quantization segment is parsed.
     */
    private static int[] quantTable;
    private byte[] input;
    private int inputPos;
    private int inputLength;
    /**
     * 0 expects the two start bytes, 1 and 2 scan for markers, 3 reads the frame's component list,
     * 4 decodes entropy-coded blocks, 5 looks for a restart marker, and 6 means the end marker has
     * been seen.
     */
    private int state;
    /**
     * Bytes of the current segment still to be skipped; a skip may span several calls to decode.
     */
    private int skipRemaining;
    private int segmentLength;
    private int componentCount;
    private int[] hSampling;
    private int maxVSampling;
    private int maxHSampling;
    private int[] quantIds;
    /**
     * Entropy-coded bits aligned to bit 31 and consumed from the top.
     */
    private int bitBuffer;
    private int paddedWidth;
    private int paddedHeight;
    /**
     * Width of each component in whole 8×8 blocks.
     */
    private int[] blocksPerLine;
    private int scanComponentCount;
    private int[] scanComponents;
    private int currentComponent;
    private int blockIndex;
    private int restartIndex;
    private int restartInterval;
    /**
     * Blocks of each component decoded so far in the current MCU row; used to place each new
     * block.
     */
    private int[] blocksDecoded;
    /**
     * Blocks still to decode in the current MCU row; zero marks the end of the row.
     */
    private int blocksRemaining;
    private int blocksPerMcu;
    /**
     * Decoded 8-bit samples for each component, covering either one MCU row or one MCU.
     */
    private byte[][] componentData;
    /**
     * MCU rows finished in the current scan.
     */
    private int rowCount;
    /**
     * Packed RGB output, width × height entries, allocated when the frame header is read.
     */
    int[] pixels;
    private int fullWidth;
    int fullHeight;
    /**
     * For each slot and code length (indexed by length − 1), the largest code of that length, or
     * -1 when there is none; minCodes holds the smallest.
     */
    private int[][] maxCodes;
    private int[][] minCodes;
    private byte[][] huffmanValues;
    private byte[][] fastLookup;
    /**
     * Up to four tables, selected by the low nibble of a quantization table byte; entry k is
     * multiplied with coefficient zigzag[k] in idctBlock.
     */
    private int[][] dequantTables;
    /**
     * Image offset (row · fullWidth + column) of the MCU most recently converted in reduced mode;
     * it is -1 until convertColors records one.
     */
    private int outputOffset;
    /**
     * Image columns written per row by the most recent convertColors call.
     */
    private int rowLimit;

    // Returns 0 when the image is finished, the number of unconsumed bytes when more input is needed,
    // or fullWidth << 16 | fullHeight when only the header is requested.
    public final int decode(byte[] data, int offset, int length, int shift, boolean headerOnly) {
        // The buffer and position are replaced on every call. All progress lives in state,
        // skipRemaining, the bit buffer and the counters, so each call continues where the
        // previous one stopped.
        this.input = data;
        this.inputPos = offset;
        this.inputLength = length;
        this.reduceShift = shift;
        int status = 0;
        while (status == 0) {
            // Finishes a skip begun by an earlier marker or an earlier call. If the skip reaches
            // past this chunk, the rest of the skip is carried over and 0 is returned.
            while (skipRemaining > 0) {
                if (skipRemaining >= this.inputLength) {
                    skipRemaining -= this.inputLength;
                    return 0;
                }
                this.inputPos += skipRemaining;
                this.inputLength -= skipRemaining;
                skipRemaining = 0;
            }
            switch (state) {
                // The first two bytes are the start marker; they are stepped over without their
                // values being examined.
                case 0:
                    if (this.inputLength < 2) {
                        return this.inputLength;
                    }
                    this.inputPos += 2;
                    this.inputLength -= 2;
                    state = 1;
                    continue;
                case 1:
                case 2:
                    if (this.inputLength < 2) {
                        return this.inputLength;
                    }
                    // Scans byte by byte for 0xFF. The loop ends when fewer than two bytes remain,
                    // when a table parser reports incomplete input, when a skip is pending, or
                    // when state leaves the marker-scanning values.
                    while (this.inputLength >= 2 && status == 0 && skipRemaining == 0 && (state == 1 || state == 2)) {
                        if ((this.input[this.inputPos] & 0xff) != 255) {
                            this.inputPos++;
                            this.inputLength--;
                            continue;
                        }
                        switch (this.input[this.inputPos + 1] & 0xff) {
                            // A 0xFF 0xFF pair is fill: the scan steps one byte, so the second
                            // 0xFF is tried as the marker prefix.
                            case 255: {
                                this.inputPos++;
                                this.inputLength--;
                                continue;
                            }
                            // For 0xFF 0x00 the scan steps past the 0xFF, and the 0x00 is then
                            // passed over as an ordinary byte.
                            case 0: {
                                this.inputPos++;
                                this.inputLength--;
                                continue;
                            }
                            case 217: {
                                this.inputPos += 2;
                                this.inputLength -= 2;
                                state = 6;
                                continue;
                            }
                            // Restart interval segment: its length goes into skipRemaining, less
                            // the four bytes read after the marker, so the usual length of 4
                            // leaves nothing to skip. The MCU count between restart markers is
                            // stored, and the running count is reset.
                            case 221: {
                                if (this.inputLength < 4) {
                                    return this.inputLength;
                                }
                                if (this.inputLength < 6) {
                                    return this.inputLength;
                                }
                                skipRemaining = (this.input[this.inputPos + 2] & 0xff) << 8 | this.input[this.inputPos + 3] & 0xff;
                                restartInterval = (this.input[this.inputPos + 4] & 0xff) << 8 | this.input[this.inputPos + 5] & 0xff;
                                restartIndex = 0;
                                this.inputPos += 6;
                                this.inputLength -= 6;
                                skipRemaining -= 4;
                                continue;
                            }
                            // Start of scan: the whole segment must be buffered before anything is
                            // consumed, so a short buffer returns with the marker still unread.
                            case 218: {
                                if (this.inputLength < 4) {
                                    return this.inputLength;
                                }
                                this.segmentLength = (this.input[this.inputPos + 2] & 0xff) << 8 | this.input[this.inputPos + 3] & 0xff;
                                if (this.inputLength < this.segmentLength + 2) {
                                    return this.inputLength;
                                }
                                this.scanComponentCount = this.input[this.inputPos + 4] & 0xff;
                                this.inputPos += 5;
                                this.inputLength -= 5;
                                // segmentLength counted the two length bytes and the count byte.
                                // Whatever is left after the selectors is skipped at the end; for
                                // a three-component scan of length 12 that is 12 − 3 − 6 = 3
                                // bytes.
                                this.segmentLength -= 3;
                                // Each selector id is mapped to a frame component index, falling
                                // back to position i when no id matches. Its table byte sets that
                                // component's DC slot from the high nibble and its AC slot as 4
                                // plus the low nibble.
                                for (int i = 0; i < this.scanComponentCount; ++i) {
                                    int c = this.input[this.inputPos] & 0xff;
                                    this.scanComponents[i] = i;
                                    for (int j = 0; j < this.componentCount; ++j) {
                                        if (c != this.componentIds[j]) continue;
                                        this.scanComponents[i] = j;
                                        break;
                                    }
                                    c = this.input[this.inputPos + 1] & 0xff;
                                    this.huffmanTables[this.scanComponents[i] << 1] = c >> 4;
                                    this.huffmanTables[(this.scanComponents[i] << 1) + 1] = 4 + (c & 0xF);
                                    this.inputPos += 2;
                                    this.inputLength -= 2;
                                    this.segmentLength -= 2;
                                }
                                // Predictors and the bit buffer start fresh for each scan, and
                                // setupScan relies on currentComponent having been reset first.
                                this.resetDecoder();
                                this.blockIndex = 0;
                                this.currentComponent = 0;
                                this.restartIndex = 0;
                                this.rowCount = 0;
                                this.setupScan();
                                this.inputPos += this.segmentLength;
                                this.inputLength -= this.segmentLength;
                                state = 4;
                                continue;
                            }
                            case 196: {
                                // A negative status from either table parser ends the outer loop,
                                // and decode then returns the remaining length.
                                status = this.parseHuffmanTables();
                                continue;
                            }
                            case 219: {
                                status = this.parseQuantTables();
                                continue;
                            }
                            // Frame header: ten bytes from the marker must be present, so that
                            // precision, height, width and component count can all be read.
                            case 192:
                            case 193: {
                                if (this.inputLength < 4) {
                                    return this.inputLength;
                                }
                                this.segmentLength = (this.input[this.inputPos + 2] & 0xff) << 8 | this.input[this.inputPos + 3] & 0xff;
                                if (this.inputLength < 10) {
                                    return this.inputLength;
                                }
                                this.inputPos += 4;
                                this.inputLength -= 4;
                                this.segmentLength -= 2;
                                this.fullWidth = (this.input[this.inputPos + 3] & 0xff) << 8 | this.input[this.inputPos + 4] & 0xff;
                                this.fullHeight = (this.input[this.inputPos + 1] & 0xff) << 8 | this.input[this.inputPos + 2] & 0xff;
                                // A header-only request returns both dimensions packed: 640×480
                                // gives 640 << 16 | 480 = 0x028001E0. state is rewound to 0 so
                                // that the next call starts from the beginning.
                                if (headerOnly) {
                                    state = 0;
                                    return this.fullWidth << 16 | this.fullHeight;
                                }
                                // The output size and pixel array use the downscaled size;
                                // 1000×750 with shift 2 gives 250×187.
                                this.width = this.fullWidth >> this.reduceShift;
                                this.height = this.fullHeight >> this.reduceShift;
                                this.pixels = new int[this.width * this.height];
                                this.componentCount = this.input[this.inputPos + 5] & 255;
                                // Every component starts with DC slot 0 and AC slot 4 until a scan
                                // header assigns others.
                                for (int i = 0; i < 3; ++i) {
                                    this.huffmanTables[i << 1] = 0;
                                    this.huffmanTables[(i << 1) + 1] = 4;
                                }
                                this.resetDecoder();
                                this.inputPos += 6;
                                this.inputLength -= 6;
                                this.segmentLength -= 6;
                                state = 3;
                                continue;
                            }
                            // Any other marker has its segment skipped; the length counts its own
                            // two bytes, which were consumed together with the marker.
                            default: {
                                if (this.inputLength < 4) {
                                    return this.inputLength;
                                }
                                this.skipRemaining = (this.input[this.inputPos + 2] & 0xff) << 8 | this.input[this.inputPos + 3] & 0xff;
                                this.inputPos += 4;
                                this.inputLength -= 4;
                                this.skipRemaining -= 2;
                            }
                        }
                    }
                    // Returns to the outer loop, where skipRemaining and the new state are
                    // handled.
                    continue;
                case 3:
                    // The component list holds three bytes per component: identifier, sampling
                    // byte (horizontal factor in the high nibble, vertical in the low) and
                    // quantization slot. All of them must be present before any is read.
                    if (this.inputLength < this.componentCount * 3) {
                        return this.inputLength;
                    }
                    for (int i = 0; i < this.componentCount; ++i) {
                        this.componentIds[i] = this.input[this.inputPos] & 0xff;
                        int samplingByte = this.input[this.inputPos + 1] & 0xff;
                        int vSamp = samplingByte & 0xF;
                        int hSamp = samplingByte >>> 4;
                        if (hSamp > this.maxHSampling) {
                            this.maxHSampling = hSamp;
                        }
                        if (vSamp > this.maxVSampling) {
                            this.maxVSampling = vSamp;
                        }
                        this.hSampling[i] = hSamp;
                        this.vSampling[i] = vSamp;
                        this.quantIds[i] = this.input[this.inputPos + 2] & 0xff;
                        this.inputPos += 3;
                        this.inputLength -= 3;
                        this.segmentLength -= 3;
                    }
                    // Bytes left in the frame segment after the component list are skipped on the
                    // next pass.
                    if (this.segmentLength > 0) {
                        this.skipRemaining = this.segmentLength;
                    }
                    // blocksPerLine rounds the component's scaled width up to whole blocks: width
                    // 100, h 1 and maxH 2 give (100 + 1) / 2 = 50 samples and (50 + 7) / 8 = 7
                    // blocks. Full-size decoding stores one MCU row of samples per component;
                    // reduced decoding stores one MCU.
                    for (int i = 0; i < this.componentCount; ++i) {
                        this.blocksPerLine[i] = ((this.fullWidth * this.hSampling[i] + this.maxHSampling - 1) / this.maxHSampling + 7) / 8;
                        if (this.reduceShift == 0) {
                            this.componentData[i] = new byte[64 * this.blocksPerLine[i] * this.vSampling[i]];
                            continue;
                        }
                        this.componentData[i] = new byte[64 * this.vSampling[i] * this.hSampling[i]];
                    }
                    this.rowCount = 0;
                    // Frame size rounded up to whole MCUs: width 100 with maxH 2 gives 16 · ((100
                    // + 15) / 16) = 112. These are computed only for frames with more than one
                    // component.
                    if (this.componentCount > 1) {
                        this.paddedWidth = (this.maxHSampling << 3) * ((this.fullWidth + 8 * this.maxHSampling - 1) / (this.maxHSampling << 3));
                        this.paddedHeight = (this.maxVSampling << 3) * ((this.fullHeight + 8 * this.maxVSampling - 1) / (this.maxVSampling << 3));
                    }
                    state = 2;
                    continue;
                case 4:
                    status = this.decodeBlocks();
                    continue;
                case 5:
                    // look for the restart marker that follows the interval
                    while (state == 5) {
                        if (this.inputLength < 2) {
                            return this.inputLength;
                        }
                        // Data bytes and stuffed 0xFF 0x00 pairs are passed over one byte at a
                        // time.
                        if ((this.input[this.inputPos] & 0xff) != 255 || this.input[this.inputPos + 1] == 0) {
                            ++this.inputPos;
                            --this.inputLength;
                            continue;
                        }
                        // A 0xFF followed by 208..215, the restart markers, resumes block decoding
                        // after the marker. Any other marker is left unread and handed back to
                        // marker scanning.
                        if ((this.input[this.inputPos + 1] & 0xff) >= 208 && (this.input[this.inputPos + 1] & 0xff) <= 215) {
                            state = 4;
                            this.inputPos += 2;
                            this.inputLength -= 2;
                            continue;
                        }
                        state = 2;
                    }
                    continue;
                // Once the end marker has been seen, every further call returns 0 at once.
                case 6:
                    return 0;
                default:
                    continue;
            }
        }
        // -2 means a table segment is not yet complete, so the count of unconsumed bytes is
        // returned.
        if (status == -2) {
            return this.inputLength;
        }
        return status;
    }

    /**
     * Appends whole bytes below the bits already held until more than 24 bits are present or input
     * runs out. Each byte goes to shift 24 − bitCount, so into an empty buffer the first byte
     * fills bits 31..24. A 0xFF is taken only when followed by 0x00, which is dropped; a 0xFF
     * before any other byte, or as the last byte, stops filling, so markers never enter the bit
     * stream.
     */
    private void fillBitBuffer() {
        while (this.bitCount <= 24 && this.inputLength > 0) {
            int value;
            if ((value = this.input[this.inputPos] & 0xff) == 255) {
                if (this.inputLength < 2 || this.input[this.inputPos + 1] != 0) break;
                ++this.inputPos;
                --this.inputLength;
            }
            ++this.inputPos;
            --this.inputLength;
            this.bitBuffer |= value << 24 - this.bitCount;
            this.bitCount += 8;
        }
    }

    /**
     * Turns one MCU row of Y, Cb and Cr samples into packed RGB. With fromBlocks false it reads
     * full-width rows from componentData and writes into pixels at image rows rowBase onward. With
     * fromBlocks true it reads one MCU, writes into blockBuffer and records in outputOffset where
     * that MCU sits in the full image. Pixels are written only for three-component data with
     * horizontal factors 2, 1, 1.
     */
    private void convertColors(boolean fromBlocks) {
        int y;
        int inCb;
        int inCr;
        int i;
        int rows;
        // rows is the MCU height in samples and rowBase is the first image row of the current MCU
        // row; maxV 2 and rowCount 3 give 16 · 3 = 48.
        int rowBase = (rows = this.maxVSampling << 3) * this.rowCount;

        // per-component positions and steps in 11-bit fixed point
        int[] rowPositions = new int[3];
        int[] rowSteps = new int[3];
        int[] colPositions = new int[3];
        int[] colSteps = new int[3];

        int col;
        if (this.componentCount == 3) {
            rowPositions[0] = 0;
            // A row step of (v << 11) / maxV advances each plane at its own rate. For v 1 and maxV
            // 2 the step is 1024, so position >> 11 yields source rows 0, 0, 1, 1, … and each
            // chroma row serves two output rows.
            rowSteps[0] = (this.vSampling[0] << 11) / this.maxVSampling;
            colSteps[0] = (this.hSampling[0] << 11) / this.maxHSampling;
            rowPositions[1] = 0;
            rowSteps[1] = (this.vSampling[1] << 11) / this.maxVSampling;
            colSteps[1] = (this.hSampling[1] << 11) / this.maxHSampling;
            rowPositions[2] = 0;
            rowSteps[2] = (this.vSampling[2] << 11) / this.maxVSampling;
            colSteps[2] = (this.hSampling[2] << 11) / this.maxHSampling;
        }
        // rowLimit is the whole width for a strip and one MCU width otherwise. For the last MCU of
        // a row it is only the remainder, e.g. width 100 with maxH 2 gives 100 % 16 = 4; a
        // remainder of zero means the last MCU is full.
        if (!fromBlocks) {
            this.rowLimit = this.fullWidth;
        } else {
            this.rowLimit = this.blocksRemaining == 0 ? this.fullWidth % (this.maxHSampling << 3) : this.maxHSampling << 3;
            if (this.rowLimit == 0) {
                this.rowLimit = this.maxHSampling << 3;
            }
        }
        int[] output = fromBlocks ? this.blockBuffer : this.pixels;
        for (i = 0; i < rows; ++i) {
            // Rows below the image, and images without exactly three components, are skipped.
            // rowPositions advances only for rows that pass, so a strip cut off at the bottom does
            // not disturb the rows above it.
            if (rowBase + i >= this.fullHeight || this.componentCount != 3) continue;
            int writeBase = (rowBase + i) * this.fullWidth;
            if (fromBlocks) {
                // In block mode the MCU's image column is added to the row start. It is the luma
                // block count rounded up to even, times 8, minus 8·maxH times (MCUs still left +
                // 1): 7 luma blocks give 64, and with maxH 2 the last MCU starts at 64 − 16 = 48.
                // Only the first row sets outputOffset, and writing then goes to row i of
                // blockBuffer.
                int blockOffset = (this.blocksPerLine[0] + 1 & -2) << 3;
                blockOffset -= (this.maxHSampling * (this.blocksRemaining / this.blocksPerMcu + 1)) << 3;
                writeBase += blockOffset;
                if (this.outputOffset == -1) {
                    this.outputOffset = writeBase;
                }
                writeBase = i * this.maxHSampling << 3;
            }
            // Each plane's source offset is its current source row times the plane's row length:
            // blocksPerLine·8 in a strip, h·8 in a single MCU.
            col = rowPositions[0] >> 11;
            int x = fromBlocks ? col * (this.hSampling[0] << 3) : col * (this.blocksPerLine[0] << 3);
            rowPositions[0] = rowPositions[0] + rowSteps[0];
            colPositions[0] = 0;
            col = rowPositions[1] >> 11;
            int xb = fromBlocks ? col * (this.hSampling[1] << 3) : col * (this.blocksPerLine[1] << 3);
            rowPositions[1] = rowPositions[1] + rowSteps[1];
            colPositions[1] = 0;
            col = rowPositions[2] >> 11;
            int xr = fromBlocks ? col * (this.hSampling[2] << 3) : col * (this.blocksPerLine[2] << 3);
            rowPositions[2] = rowPositions[2] + rowSteps[2];
            colPositions[2] = 0;
            if (this.hSampling[0] == 2 && this.hSampling[1] == 1 && this.hSampling[2] == 1) {
                // Each chroma sample serves two adjacent luma samples, so the chroma lookups and
                // the green term are computed once per pair. rowLimit >> 1 drops an odd last
                // column, which is handled below. Sums are looked up in rangeLimit at an offset of
                // 256 and packed as r << 16 | g << 8 | b.
                for (col = 0; col < this.rowLimit >> 1; ++col) {
                    y = this.componentData[0][x + (col << 1)] & 0xff;
                    inCb = this.componentData[1][xb + col] & 0xff;
                    inCr = this.componentData[2][xr + col] & 0xff;
                    short crr = crTable[inCr];
                    short cbg = cbTable[inCb];
                    inCb -= 128;
                    inCr -= 128;
                    // Green term in 11-bit fixed point from the centred chroma, rounded by adding
                    // 1024 before the shift.
                    int gg = inCb * 705 + inCr * 1463 + 1024 >> 11;
                    short r1 = rangeLimit[y + crr + 256];
                    short g1 = rangeLimit[y - gg + 256];
                    short b1 = rangeLimit[y + cbg + 256];
                    output[writeBase++] = (r1 << 16 | (g1 << 8) | b1);
                    y = this.componentData[0][x + (col << 1) + 1] & 0xff;
                    r1 = rangeLimit[y + crr + 256];
                    g1 = rangeLimit[y - gg + 256];
                    b1 = rangeLimit[y + cbg + 256];
                    output[writeBase++] = (r1 << 16 | (g1 << 8) | b1);
                }
                // For an odd width, on the last MCU of a row (always the case for a strip), one
                // more pixel is written from the last luma sample and the chroma covering it; col
                // − 1 >> 1 maps luma column col − 1 to its chroma column.
                if ((this.fullWidth & 1) != 0 && this.blocksRemaining == 0) {
                    col = fromBlocks ? 8 * this.maxHSampling : this.fullWidth;
                    y = this.componentData[0][x + col - 1] & 0xff;
                    inCb = this.componentData[1][xb + (col - 1 >> 1)] & 0xff;
                    inCr = this.componentData[2][xr + (col - 1 >> 1)] & 0xff;
                    int b = rangeLimit[y + cbTable[inCb] + 256];
                    // inCb and inCr are centred in place here, so the red lookup adds 128 back
                    // before indexing crTable.
                    int g = rangeLimit[y - (((inCb -= 128) * 705 + (inCr -= 128) * 1463 + 1024) >> 11) + 256];
                    int r = rangeLimit[y + crTable[inCr + 128] + 256];
                    output[writeBase] = (r << 16 | g << 8 | b);
                }
            }
        }
    }

    /**
     * Allocates per-component state for three components, sixteen Huffman slots and four
     * quantization slots, and makes sure the shared tables are loaded. outputOffset starts at -1,
     * meaning no MCU position has been recorded.
     */
    public JpegDecoder() {
        this.vSampling = new int[3];
        this.hSampling = new int[3];
        this.blocksPerLine = new int[3];
        this.scanComponents = new int[3];
        this.blocksDecoded = new int[3];
        this.componentData = new byte[3][];
        this.huffmanTables = new int[6];
        this.maxCodes = new int[16][];
        this.minCodes = new int[16][];
        this.valueOffsets = new short[16][];
        this.huffmanValues = new byte[16][];
        this.fastLookup = new byte[16][];
        this.dcPredictors = new short[3];
        this.quantIds = new int[3];
        this.dequantTables = new int[4][];
        this.outputOffset = -1;
        JpegDecoder.loadTables();
        this.state = 0;
        this.skipRemaining = 0;
        this.componentCount = 0;
        this.restartInterval = 0;
        for (int i = 0; i < 3; ++i) {
            this.componentData[i] = null;
            this.maxCodes[i] = null;
            this.minCodes[i] = null;
            this.valueOffsets[i] = null;
            this.huffmanValues[i] = null;
            this.fastLookup[i] = null;
        }
    }

    /**
     * Sets blocksRemaining for the next MCU row of the current scan and clears the per-component
     * block counts. A single-component scan counts that component's blocks across the width (width
     * 100, h 1, maxH 2 give 7). An interleaved scan counts blocks per MCU times MCUs per row:
     * blocks 4, 1, 1 with paddedWidth 112 and maxH 2 give 6 · 7 = 42. blocksPerMcu is updated only
     * for interleaved scans.
     */
    private void setupScan() {
        if (this.scanComponentCount == 1) {
            int comp = this.scanComponents[this.currentComponent];
            this.blocksRemaining = ((this.hSampling[comp] * this.fullWidth + this.maxHSampling - 1) / this.maxHSampling + 7) / 8;
            this.blocksDecoded[this.scanComponents[this.currentComponent]] = 0;
        } else {
            this.blocksRemaining = 0;
            for (int i = 0; i < this.scanComponentCount; ++i) {
                this.blocksRemaining += this.vSampling[this.scanComponents[i]] * this.hSampling[this.scanComponents[i]];
                this.blocksDecoded[this.scanComponents[i]] = 0;
            }
            this.blocksPerMcu = this.blocksRemaining;
            this.blocksRemaining *= this.paddedWidth / (8 * this.maxHSampling);
        }
    }

    /**
     * Clears the DC predictors and drops any buffered bits. It is called at frame and scan start
     * and after each restart interval, where decoding resumes on a byte boundary.
     */
    private void resetDecoder() {
        for (int i = 0; i < 3; ++i) {
            this.dcPredictors[i] = 0;
        }
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    // tables are stored delta-encoded
    private static synchronized void loadTables() {
        if (rangeLimit == null) {
            DataInputStream stream = null;
            try {
                stream = ResourceLoader.openData(1);
                rangeLimit = new short[768];
                crTable = new short[256];
                cbTable = new short[256];
                zigzag = new int[64];
                quantTable = new int[64];
                short sum = 0;
                for (int i = 0; i < 768; ++i) {
                    JpegDecoder.rangeLimit[i] = sum = (short)(sum + stream.readShort());
                }
                sum = 0;
                for (int i = 0; i < 256; ++i) {
                    JpegDecoder.crTable[i] = sum = (short)(sum + stream.readShort());
                }
                sum = 0;
                for (int i = 0; i < 256; ++i) {
                    JpegDecoder.cbTable[i] = sum = (short)(sum + stream.readShort());
                }
                sum = 0;
                for (int i = 0; i < 64; ++i) {
                    JpegDecoder.zigzag[i] = sum = (short)(sum + stream.readShort());
                }
                sum = 0;
                for (int i = 0; i < 64; ++i) {
                    JpegDecoder.quantTable[i] = sum = (short)(sum + stream.readShort());
                }
            }
            catch (Throwable ignored) {
            }
            finally {
                ResourceLoader.close(stream);
            }
        }
    }

    /**
     * Parses a quantization segment starting at its 0xFF marker. It returns -2 without consuming
     * anything until the whole segment is buffered, and 0 otherwise. A segment may hold several
     * tables, each led by a byte whose low nibble picks the slot and whose nonzero high nibble
     * means 16-bit entries (128 bytes) rather than 8-bit (64 bytes). Entry j is read from position
     * zigzag[j] and multiplied by quantTable[j].
     */
    private int parseQuantTables() {
        int j;
        if (this.inputLength < 4) {
            return -2;
        }
        int length = (this.input[this.inputPos + 2] & 0xFF) << 8 | this.input[this.inputPos + 3] & 0xFF;
        if (this.inputLength < length + 2) {
            return -2;
        }
        this.inputPos += 4;
        this.inputLength -= 4;
        length -= 2;
        while (length > 0) {
            int precision = this.input[this.inputPos] & 0xF0;
            boolean wide = precision != 0;
            int tableIndex = this.input[this.inputPos] & 0xF;
            ++this.inputPos;
            --this.inputLength;
            --length;
            this.dequantTables[tableIndex] = new int[64];
            if (wide) {
                for (j = 0; j < 64; ++j) {
                    int z = JpegDecoder.zigzag[j];
                    this.dequantTables[tableIndex][j] = ((this.input[this.inputPos + (z << 1)] & 0xFF) << 8 | this.input[this.inputPos + (z << 1) + 1] & 0xFF) * JpegDecoder.quantTable[j];
                }
                this.inputPos += 128;
                this.inputLength -= 128;
                length -= 128;
                continue;
            }
            for (j = 0; j < 64; ++j) {
                int z = JpegDecoder.zigzag[j];
                this.dequantTables[tableIndex][j] = (this.input[this.inputPos + z] & 0xFF) * JpegDecoder.quantTable[j];
            }
            this.inputPos += 64;
            this.inputLength -= 64;
            length -= 64;
        }
        return 0;
    }

    /**
     * Decodes bit by bit: it starts from size bits and appends one bit at a time while the code
     * exceeds the largest code of its length. Lengths without codes have maxCodes -1, so they are
     * always passed over. The symbol is huffmanValues at that length's offset plus the code's
     * distance from the smallest code. Returns -2 when input runs out.
     */
    private int decodeValue(int table, int size) {
        int code = size - 1;
        int bits;
        if ((bits = this.readBits(size)) < 0) {
            return bits;
        }
        int extra;
        while (code < 16 && bits > this.maxCodes[table][code]) {
            ++code;
            if ((extra = this.readBits(1)) >= 0) {
                bits = bits << 1 | extra;
                continue;
            }
            return extra;
        }
        int index = this.valueOffsets[table][code] + (bits - this.minCodes[table][code]);
        return this.huffmanValues[table][index] & 0xFF;
    }

    /**
     * Decodes blocks in scan order until input runs short, the scan ends or a restart interval
     * completes. Each block is Huffman-decoded into coefficients, inverse transformed into its
     * component's samples and counted, and finished MCUs (reduced mode) or MCU rows (full size)
     * are colour-converted. Returns 0 after changing state, or a negative value with input and bit
     * state rolled back to the start of the unfinished block.
     */
    private int decodeBlocks() {
        short[] coefficients = new short[64];
        // Reduced mode needs one MCU of packed pixels; the buffer is kept for later calls.
        if (this.reduceShift != 0 && this.blockBuffer == null) {
            this.blockBuffer = new int[this.maxVSampling * this.maxHSampling << 6];
        }
        while (true) {
            int comp = this.scanComponents[this.currentComponent];
            for (int i = 0; i < 64; ++i) {
                coefficients[i] = 0;
            }
            // saved so that a block cut off by the end of the input is decoded again on the next call
            int tempInputLength = this.inputLength;
            int tempBitBuffer = this.bitBuffer;
            int tempBitCount = this.bitCount;
            int result;
            int value;
            if ((result = this.readHuffmanSymbol(this.huffmanTables[comp << 1])) < 0) {
                // Rewinds inputPos by the bytes fillBitBuffer has taken since the save.
                this.inputPos -= tempInputLength - this.inputLength;
                this.inputLength = tempInputLength;
                this.bitBuffer = tempBitBuffer;
                this.bitCount = tempBitCount;
                return result;
            }
            int bits;
            if ((bits = this.readBits(result)) < 0) {
                this.inputPos -= tempInputLength - this.inputLength;
                this.inputLength = tempInputLength;
                this.bitBuffer = tempBitBuffer;
                this.bitCount = tempBitCount;
                return bits;
            }
            // DC: the symbol is the bit count of the difference, which extend turns into a signed
            // value that is then added to the component's predictor.
            coefficients[0] = (short)(JpegDecoder.extend(result, bits) + this.dcPredictors[comp]);
            int table = this.huffmanTables[(comp << 1) + 1];
            // AC symbols: the high nibble is a run of zeros to skip and the low nibble a bit
            // count. Size 0 with run 15 skips sixteen positions (15 here plus the loop's
            // increment); size 0 with any other run ends the block. Positions are clamped to 63.
            for (int i = 1; i < 64; ++i) {
                if ((value = this.readHuffmanSymbol(table)) < 0) {
                    this.inputPos -= tempInputLength - this.inputLength;
                    this.inputLength = tempInputLength;
                    this.bitBuffer = tempBitBuffer;
                    this.bitCount = tempBitCount;
                    return value;
                }
                int size = value & 0xF;
                int run = value >> 4;
                if (size != 0) {
                    if ((bits = this.readBits(size)) < 0) {
                        this.inputPos -= tempInputLength - this.inputLength;
                        this.inputLength = tempInputLength;
                        this.bitBuffer = tempBitBuffer;
                        this.bitCount = tempBitCount;
                        return bits;
                    }
                    if ((i += run) >= 64) {
                        i = 63;
                    }
                    coefficients[i] = (short)JpegDecoder.extend(size, bits);
                    continue;
                }
                if (run != 15) break;
                i += run;
            }
            this.dcPredictors[comp] = coefficients[0];
            // blocksDecoded gives the MCU and the block within it. With h 2, v 2 and 7 blocks
            // decoded, that is MCU 1, block 3, so the column is 2·1 + 3 % 2 = 3 and the block row
            // is 3 / 2 = 1. Columns at or past blocksPerLine are padding: they are decoded but not
            // stored.
            int mcuIndex = this.blocksDecoded[comp] / (this.vSampling[comp] * this.hSampling[comp]);
            int blockInMcu = this.blocksDecoded[comp] % (this.vSampling[comp] * this.hSampling[comp]);
            int blockColumn;
            if ((blockColumn = this.hSampling[comp] * mcuIndex + blockInMcu % this.hSampling[comp]) < this.blocksPerLine[comp]) {
                if (this.reduceShift == 0) {
                    // Full size: the block goes into row (blockInMcu / h) of the MCU-row strip.
                    // With blocksPerLine 14 and the block above, (3 + (1 · 14 << 3)) << 3 = 920,
                    // which is sample row 8, column 24 of a 112-wide strip.
                    int offset = blockColumn + (blockInMcu / this.hSampling[comp] * this.blocksPerLine[comp] << 3) << 3;
                    this.idctBlock(comp, coefficients, this.componentData[comp], offset, this.blocksPerLine[comp] << 3);
                } else {
                    // Reduced: the block goes into a buffer one MCU wide. With h 2 and block 3 the
                    // offset is 1 · 128 + 8 = 136, which is sample row 8, column 8 of a 16-wide
                    // buffer.
                    int offset = blockInMcu / this.hSampling[comp] * (this.hSampling[comp] << 6) + (blockInMcu % this.hSampling[comp] << 3);
                    this.idctBlock(comp, coefficients, this.componentData[comp], offset, this.hSampling[comp] << 3);
                }
            }
            ++this.blocksDecoded[comp];
            --this.blocksRemaining;
            // In reduced mode, after the last block of each MCU, the MCU is colour-converted into
            // blockBuffer. Every 2^reduceShift-th pixel of every 2^reduceShift-th row is then
            // copied to pixels, starting at the MCU's scaled position and stopping at the bottom
            // of the output.
            if (this.blocksRemaining % this.blocksPerMcu == 0 && this.reduceShift != 0) {
                this.convertColors(true);
                // outputOffset, set by convertColors, is split into its image column and row.
                int col = this.outputOffset % this.fullWidth;
                int blockRowPixels = this.outputOffset / this.fullWidth;
                int px = col >> this.reduceShift;
                int py = blockRowPixels >> this.reduceShift;
                int outPos = py * this.width + px;
                int srcPos = 0;
                for (int line = 0; line < this.maxVSampling << 3 >> this.reduceShift && line + py < this.height; ++line) {
                    for (int x2 = 0; x2 < this.rowLimit >> this.reduceShift; ++x2) {
                        this.pixels[outPos + x2] = this.blockBuffer[srcPos + (x2 << this.reduceShift)];
                    }
                    outPos += this.width;
                    srcPos += this.maxHSampling << 3 << this.reduceShift;
                }
                this.outputOffset = -1;
            }
            // At the end of an MCU row a full-size strip is converted. The scan ends once every
            // MCU row is done, counted as paddedHeight / (8 · maxV) rows for interleaved scans or
            // the component's block rows for a single component; otherwise the next row is set up.
            if (this.blocksRemaining == 0) {
                if (this.reduceShift == 0) {
                    this.convertColors(false);
                }
                ++this.rowCount;
                if (this.scanComponentCount > 1 && this.rowCount >= this.paddedHeight / (8 * this.maxVSampling) || this.scanComponentCount == 1 && this.rowCount >= ((this.vSampling[comp] * this.fullHeight + this.maxVSampling - 1) / this.maxVSampling + 7) / 8) {
                    this.state = 2;
                    return 0;
                }
                this.setupScan();
            }
            // Moves to the next component of an interleaved scan after h·v of its blocks, or after
            // every block of a single-component scan. A full pass over the scan's components
            // completes one MCU and counts toward the restart interval.
            if (++this.blockIndex >= this.hSampling[comp] * this.vSampling[comp] || this.scanComponentCount == 1) {
                this.blockIndex = 0;
                ++this.currentComponent;
                if (this.currentComponent >= this.scanComponentCount) {
                    this.currentComponent = 0;
                    ++this.restartIndex;
                }
            }
            // When the restart interval is reached, predictors and bits are reset, and state 5
            // looks for the restart marker before decoding continues.
            if (this.restartIndex != this.restartInterval || this.restartInterval <= 0) continue;
            this.restartIndex = 0;
            this.resetDecoder();
            this.state = 5;
            return 0;
        }
    }

    /**
     * Parses a Huffman table segment, returning -2 without consuming anything until the whole
     * segment is buffered. For each table it builds canonical codes from the 16 per-length counts.
     * From them it derives the per-length min, max and value offsets used by decodeValue, and the
     * 8-bit fastLookup used by readHuffmanSymbol.
     */
    private int parseHuffmanTables() {
        if (this.inputLength < 4) {
            return -2;
        }
        int length = (this.input[this.inputPos + 2] & 0xFF) << 8 | this.input[this.inputPos + 3] & 0xFF;
        if (this.inputLength < length + 2) {
            return -2;
        }
        length -= 2;
        this.inputPos += 4;
        this.inputLength -= 4;
        while (length > 0) {
            // The slot is the table number plus 4 when the class bit 0x10 is set: byte 0x11 gives
            // 1 | 4 = 5, matching the AC slots assigned in the scan header.
            int id = this.input[this.inputPos] & 0xF | (this.input[this.inputPos] & 0x10) >> 2;
            ++this.inputPos;
            --this.inputLength;
            --length;
            int count = 0;
            short[] symbolCounts = new short[16];
            int totalLength = 0;
            for (int i = 0; i < 16; ++i) {
                symbolCounts[i] = (short)(this.input[this.inputPos + i] & 0xFF);
                totalLength += symbolCounts[i];
            }
            // sizes lists each code's length in order and ends with a 0 sentinel. Codes count up
            // within a length and double for each extra bit of length. For example, one code of
            // length 1 and two of length 2 give sizes 1, 2, 2, 0 and codes 0, then (1 << 1) = 2
            // and 3.
            int[] sizes = new int[totalLength + 1];
            int[] codes = new int[totalLength];
            for (int i = 0; i < 16; ++i) {
                int j = 1;
                while (j <= symbolCounts[i]) {
                    sizes[count] = i + 1;
                    ++j;
                    ++count;
                }
            }
            sizes[count] = 0;
            int idx = 0;
            int code = 0;
            int si = sizes[0];
            while (sizes[idx] != 0) {
                while (sizes[idx] == si) {
                    codes[idx] = code;
                    ++code;
                    ++idx;
                }
                if (sizes[idx] == 0) continue;
                while (sizes[idx] != si) {
                    code <<= 1;
                    ++si;
                }
            }
            // Continuing the example, length 1 has min 0, max 0 and offset 0, and length 2 has min
            // 2, max 3 and offset 1; unused lengths get max -1.
            this.minCodes[id] = new int[16];
            this.maxCodes[id] = new int[16];
            this.valueOffsets[id] = new short[16];
            int valueIdx = 0;
            int lenIdx = 0;
            while (lenIdx < 16) {
                if (symbolCounts[lenIdx] == 0) {
                    this.maxCodes[id][lenIdx] = -1;
                } else {
                    this.valueOffsets[id][lenIdx] = (short)valueIdx;
                    this.minCodes[id][lenIdx] = codes[valueIdx];
                    this.maxCodes[id][lenIdx] = codes[valueIdx += symbolCounts[lenIdx] - 1];
                    ++valueIdx;
                }
                ++lenIdx;
            }
            this.inputPos += 16;
            this.inputLength -= 16;
            length -= 16;
            this.huffmanValues[id] = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.huffmanValues[id][i] = this.input[this.inputPos + i];
            }
            this.inputPos += count;
            this.inputLength -= count;
            length -= count;
            // first 256 entries hold code lengths (9 = not in table), the next 256 the symbols
            this.fastLookup[id] = new byte[512];
            for (int i = 0; i < 256; ++i) {
                this.fastLookup[id][i] = 9;
            }
            int i = 0;
            for (int bits = 1; bits <= 8; ++bits) {
                for (int j = 0; j < symbolCounts[bits - 1]; ++j) {
                    int shifted = codes[i] << 8 - bits;
                    for (int fill = 0; fill < 1 << 8 - bits; ++fill) {
                        this.fastLookup[id][shifted | fill] = (byte)bits;
                        this.fastLookup[id][256 + (shifted | fill)] = this.huffmanValues[id][i];
                    }
                    ++i;
                }
            }
        }
        return 0;
    }

    /**
     * Takes n bits from the top of bitBuffer as an unsigned value, refilling first when short, and
     * returns -2, taking no bits, when too few can be had. n of 0 returns 0 before any shift: Java
     * masks a shift of 32 to 0, so the general path would return the whole buffer.
     */
    private int readBits(int n) {
        if (n == 0) {
            return 0;
        }
        if (this.bitCount < n) {
            this.fillBitBuffer();
            if (this.bitCount < n) {
                return -2;
            }
        }
        int value = this.bitBuffer >>> 32 - n;
        this.bitBuffer <<= n;
        this.bitCount -= n;
        return value;
    }

    /**
     * Turns size raw bits into a signed value. Values below 2^(size−1) are negative: size 3 with
     * bits 2 gives 2 − 8 + 1 = −5, while bits 5 stay 5.
     */
    private static int extend(int size, int bits) {
        if (bits < 1 << size - 1) {
            return bits + (-1 << size) + 1;
        }
        return bits;
    }

    /**
     * Peeks at 8 bits; if fastLookup holds a code of at most 8 bits there, it consumes just that
     * length and returns the symbol, and longer codes go to decodeValue starting at 9 bits. With
     * fewer than 8 bits available, decodeValue starts from a single bit, so short codes at the end
     * of the data still decode.
     */
    private int readHuffmanSymbol(int table) {
        if (this.bitCount < 8) {
            this.fillBitBuffer();
            if (this.bitCount < 8) {
                return this.decodeValue(table, 1);
            }
        }
        int peek = this.bitBuffer >>> 24;
        byte size;
        if ((size = this.fastLookup[table][peek]) <= 8) {
            this.bitBuffer <<= size;
            this.bitCount -= size;
            return this.fastLookup[table][peek + 256] & 0xFF;
        }
        return this.decodeValue(table, 9);
    }

    /**
     * Dequantizes the coefficients and runs an 8×8 inverse transform, first over columns into ws,
     * then over rows into output. It writes 8 bytes per row, with rows stride apart; position k
     * takes coefficient zigzag[k] times entry k of the component's table.
     */
    private void idctBlock(int component, short[] coefficients, byte[] output, int outOffset, int stride) {
        int[] ws = new int[64];
        for (int col = 0; col < 8; ++col) {
            // A column whose seven lower coefficients are all zero gets its dequantized top value
            // in all eight entries.
            if (coefficients[JpegDecoder.zigzag[col + 8]] == 0 && coefficients[JpegDecoder.zigzag[col + 16]] == 0 && coefficients[JpegDecoder.zigzag[col + 24]] == 0 && coefficients[JpegDecoder.zigzag[col + 32]] == 0 && coefficients[JpegDecoder.zigzag[col + 40]] == 0 && coefficients[JpegDecoder.zigzag[col + 48]] == 0 && coefficients[JpegDecoder.zigzag[col + 56]] == 0) {
                int dc = coefficients[JpegDecoder.zigzag[col]] * this.dequantTables[this.quantIds[component]][col];
                ws[col] = dc;
                ws[col + 8] = dc;
                ws[col + 16] = dc;
                ws[col + 24] = dc;
                ws[col + 32] = dc;
                ws[col + 40] = dc;
                ws[col + 48] = dc;
                ws[col + 56] = dc;
                continue;
            }
            ws[col] = coefficients[JpegDecoder.zigzag[col]] * this.dequantTables[this.quantIds[component]][col];
            ws[col + 8] = coefficients[JpegDecoder.zigzag[col + 8]] * this.dequantTables[this.quantIds[component]][col + 8];
            ws[col + 16] = coefficients[JpegDecoder.zigzag[col + 16]] * this.dequantTables[this.quantIds[component]][col + 16];
            ws[col + 24] = coefficients[JpegDecoder.zigzag[col + 24]] * this.dequantTables[this.quantIds[component]][col + 24];
            ws[col + 32] = coefficients[JpegDecoder.zigzag[col + 32]] * this.dequantTables[this.quantIds[component]][col + 32];
            ws[col + 40] = coefficients[JpegDecoder.zigzag[col + 40]] * this.dequantTables[this.quantIds[component]][col + 40];
            ws[col + 48] = coefficients[JpegDecoder.zigzag[col + 48]] * this.dequantTables[this.quantIds[component]][col + 48];
            ws[col + 56] = coefficients[JpegDecoder.zigzag[col + 56]] * this.dequantTables[this.quantIds[component]][col + 56];
            int t0 = ws[col];
            int t1 = ws[col + 32];
            int p2 = ws[col + 16] - ws[col + 48];
            int p3 = ws[col + 16] + ws[col + 48];
            int p1 = (p2 >> 8) * 362 - p3;
            int t5 = t0 - t1;
            int t2 = t5 - p1;
            int t3 = t5 + p1;
            int t6 = t0 + t1;
            int t9 = t6 - p3;
            int t10 = t6 + p3;
            int g2 = ws[col + 40] - ws[col + 24];
            int g3 = ws[col + 8] + ws[col + 56];
            int g0 = g3 + (ws[col + 24] + ws[col + 40]);
            int g1 = (g3 - (ws[col + 24] + ws[col + 40]) >> 8) * 362;
            int a1 = (ws[col + 8] - ws[col + 56] >> 8) * 669;
            int z5 = (g2 + (ws[col + 8] - ws[col + 56]) >> 8) * 196;
            int z7 = (-g2 >> 8) * 277;
            int z6 = a1 - g0 - z5;
            int z10 = z7 - z5;
            int tmp2 = z6 - g1;
            int tmp3 = z10 - tmp2;
            // Entries k and 7 − k take the sum and the difference of the same even and odd parts.
            ws[col] = t10 + g0;
            ws[col + 8] = t3 + z6;
            ws[col + 16] = t2 - tmp2;
            ws[col + 24] = t9 - tmp3;
            ws[col + 32] = t9 + tmp3;
            ws[col + 40] = t2 + tmp2;
            ws[col + 48] = t3 - z6;
            ws[col + 56] = t10 - g0;
        }
        for (int row = 0; row < 64; row += 8) {
            // A row whose seven later entries are all zero yields one value for all eight samples.
            if (ws[row + 1] == 0 && ws[row + 2] == 0 && ws[row + 3] == 0 && ws[row + 4] == 0 && ws[row + 5] == 0 && ws[row + 6] == 0 && ws[row + 7] == 0) {
                // Results are rounded by adding 1024 and shifting right by 11, raised by 128, and
                // looked up at an offset of 256 in rangeLimit. Values from −384 to 383 after the
                // shift therefore index inside its 768 entries.
                byte val = (byte)rangeLimit[(ws[row] + 1024 >> 11) + 128 + 256];
                output[outOffset] = val;
                output[outOffset + 1] = val;
                output[outOffset + 2] = val;
                output[outOffset + 3] = val;
                output[outOffset + 4] = val;
                output[outOffset + 5] = val;
                output[outOffset + 6] = val;
                output[outOffset + 7] = val;
                outOffset += stride;
                continue;
            }
            int p0 = ws[row];
            int p4 = ws[row + 4];
            int q2 = ws[row + 2] - ws[row + 6];
            int q3 = ws[row + 2] + ws[row + 6];
            int q1 = (q2 >> 8) * 362 - q3;
            int q0 = p0 - p4;
            int q1p = q0 - q1;
            int q0p = q0 + q1;
            int p6 = p0 + p4;
            int q5 = p6 - q3;
            int q6 = p6 + q3;
            int r2 = ws[row + 5] - ws[row + 3];
            int r3 = ws[row + 1] + ws[row + 7];
            int r0 = r3 + (ws[row + 3] + ws[row + 5]);
            int r1h = (r3 - (ws[row + 3] + ws[row + 5]) >> 8) * 362;
            int pa = (ws[row + 1] - ws[row + 7] >> 8) * 669;
            int pb = (r2 + (ws[row + 1] - ws[row + 7]) >> 8) * 196;
            int pc = (-r2 >> 8) * 277;
            int pd = pa - r0 - pb;
            int pe = pc - pb;
            int pf = pd - r1h;
            int pg = pe - pf;
            // As in the column pass, outputs k and 7 − k share their parts, so the order of these
            // writes does not matter.
            output[outOffset] = (byte)rangeLimit[(q6 + r0 + 1024 >> 11) + 128 + 256];
            output[outOffset + 1] = (byte)rangeLimit[(q0p + pd + 1024 >> 11) + 128 + 256];
            output[outOffset + 7] = (byte)rangeLimit[(q6 - r0 + 1024 >> 11) + 128 + 256];
            output[outOffset + 6] = (byte)rangeLimit[(q0p - pd + 1024 >> 11) + 128 + 256];
            output[outOffset + 2] = (byte)rangeLimit[(q1p - pf + 1024 >> 11) + 128 + 256];
            output[outOffset + 3] = (byte)rangeLimit[(q5 - pg + 1024 >> 11) + 128 + 256];
            output[outOffset + 4] = (byte)rangeLimit[(q5 + pg + 1024 >> 11) + 128 + 256];
            output[outOffset + 5] = (byte)rangeLimit[(q1p + pf + 1024 >> 11) + 128 + 256];
            outOffset += stride;
        }
    }
}
