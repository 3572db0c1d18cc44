/**
 * PKCS#7 padding over a block cipher. A full block stays buffered until more input arrives, so on
 * decryption the last block, which holds the padding, reaches doFinal. Bad padding or a length
 * that is not a whole number of blocks raises CipherException in doFinal.
 */
public class PaddedCipher extends CipherBase {
    private byte[] buf;
    private int bufOff;
    private boolean forEncryption;

    public PaddedCipher(CipherAlgorithm cipher) {
        underlyingCipher = cipher;
        buf = new byte[cipher.getBlockSize()];
    }

    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
        this.forEncryption = forEncryption;
        clearBuffer();
        underlyingCipher.init(forEncryption, params);
    }

    /**
     * Encrypting always adds padding, a whole block when the input fills its blocks exactly;
     * decrypting never gives more than it takes.
     */
    public int getOutputSize(int len) {
        int total = len + bufOff;
        if (forEncryption) {
            // Rounds up to the next whole block and adds one: with 16-byte blocks, 20 bytes give
            // 32, and 32 bytes give 48.
            return total - total % buf.length + buf.length;
        }
        return total;
    }

    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int written = 0;
        while (len > 0) {
            // A full block goes out only when more input follows, so the last block always stays
            // held for doFinal.
            if (bufOff == buf.length) {
                written += underlyingCipher.processBlock(buf, 0, out, outOff + written);
                bufOff = 0;
            }
            int n = Math.min(buf.length - bufOff, len);
            System.arraycopy(in, inOff, buf, bufOff, n);
            bufOff += n;
            inOff += n;
            len -= n;
        }
        return written;
    }

    public int doFinal(byte[] out, int outOff) throws CipherException {
        int blockSize = buf.length;
        int written = 0;
        try {
            if (forEncryption) {
                // A full held block goes out first, so the padding then fills a whole new block
                // with the value 16 for 16-byte blocks.
                if (bufOff == blockSize) {
                    written = underlyingCipher.processBlock(buf, 0, out, outOff);
                    bufOff = 0;
                }
                byte pad = (byte) (blockSize - bufOff);
                for (int i = bufOff; i < blockSize; i++) {
                    buf[i] = pad;
                }
                written += underlyingCipher.processBlock(buf, 0, out, outOff + written);
            } else {
                // Decryption needs exactly one full held block here, so empty input fails too.
                if (bufOff != blockSize) {
                    throw new CipherException("last block incomplete");
                }
                // Decrypts in place, so the padding is read from buf.
                underlyingCipher.processBlock(buf, 0, buf, 0);
                // Masked to read the pad byte as 0 to 255.
                int pad = buf[blockSize - 1] & 0xff;
                if (pad < 1 || pad > blockSize) {
                    throw new CipherException("pad block corrupted");
                }
                for (int i = blockSize - pad; i < blockSize; i++) {
                    if ((buf[i] & 0xff) != pad) {
                        throw new CipherException("pad block corrupted");
                    }
                }
                written = blockSize - pad;
                System.arraycopy(buf, 0, out, outOff, written);
            }
        } finally {
            // Runs even when a padding check throws, so the next message starts with an empty
            // buffer and a reset cipher.
            clearBuffer();
            underlyingCipher.reset();
        }
        return written;
    }

    private void clearBuffer() {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        bufOff = 0;
    }
}
