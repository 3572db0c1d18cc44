/**
 * Accumulates input into a four-byte buffer, hands each full block to processBlock and counts the
 * bytes fed in. finish pads with one 0x80 byte and then zeros up to the next block boundary,
 * passes the unpadded bit length to processLength and calls computeDigest. reset clears the count
 * and the buffer.
 */
public abstract class BlockDigest {
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;

    public final void updateByte(byte b) {
        buffer[bufferPos++] = b;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount += 1L;
    }

    public final void update(byte[] data, int off, int len) {
        while (bufferPos != 0 && len > 0) {
            updateByte(data[off]);
            off++;
            len--;
        }
        // Strictly greater, so an exact last block goes through updateByte, which still processes
        // it; e.g. 10 bytes on an empty buffer process two blocks here and leave two bytes
        // buffered.
        while (len > buffer.length) {
            processBlock(data, off);
            off += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }
        while (len > 0) {
            updateByte(data[off]);
            off++;
            len--;
        }
    }

    public final void finish() {
        // Taken before padding so the padding bytes are not counted; e.g. 5 bytes give 40 bits,
        // and 0x80 plus two zeros then fill the second block.
        long bitCount = byteCount << 3;
        updateByte((byte) 128);
        while (bufferPos != 0) {
            updateByte((byte) 0);
        }
        processLength(bitCount);
        computeDigest();
    }

    public void reset() {
        byteCount = 0L;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    public abstract void processBlock(byte[] data, int off);

    public abstract void processLength(long bitCount);

    public abstract void computeDigest();
}
