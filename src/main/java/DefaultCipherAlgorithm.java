/**
 * XTEA: 64-bit block, 128-bit key, 32 cycles, words read and written big-endian.
 */
public class DefaultCipherAlgorithm implements CipherAlgorithm {
    /**
     * Added to sum once per cycle. Each half-round mixes sum with a key word, so the two halves of
     * every cycle use different sums.
     */
    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;

    private int[] key;
    private boolean forEncryption;

    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
        if (!(params instanceof KeyParameter)) {
            throw new IllegalArgumentException("XTEA needs a KeyParameter");
        }
        // The 16 key bytes become four big-endian ints, bytes 0 to 3 forming key[0] and so on.
        byte[] k = ((KeyParameter) params).getKey();
        if (k == null || k.length != 16) {
            throw new IllegalArgumentException("XTEA needs a 16-byte key");
        }
        key = new int[4];
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(k, i * 4);
        }
        this.forEncryption = forEncryption;
    }

    public String getAlgorithmName() {
        return "XTEA";
    }

    public int getBlockSize() {
        return 8;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws CipherDataException, IllegalStateException {
        // The key is checked before the buffers, so an uninitialised cipher fails with
        // IllegalStateException even for short buffers.
        if (key == null) {
            throw new IllegalStateException("XTEA not initialised");
        }
        if (inOff + 8 > in.length) {
            throw new CipherDataException("input buffer too short");
        }
        if (outOff + 8 > out.length) {
            throw new CipherDataException("output buffer too short");
        }
        int v0 = readInt(in, inOff);
        int v1 = readInt(in, inOff + 4);
        if (forEncryption) {
            int sum = 0;
            for (int i = 0; i < CYCLES; i++) {
                // The first half picks the key word from the low two bits of sum, and the second
                // from bits 11 and 12. The same block therefore uses varied key words from cycle
                // to cycle.
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            }
        } else {
            // Encryption adds DELTA 32 times from 0. This product wraps in int arithmetic to the
            // same final sum, so the decryption loop can walk sum back down step by step.
            int sum = DELTA * CYCLES;
            for (int i = 0; i < CYCLES; i++) {
                // The encryption steps undone in reverse order: v1 first with the larger sum, then
                // sum drops by DELTA, then v0.
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            }
        }
        writeInt(v0, out, outOff);
        writeInt(v1, out, outOff + 4);
        return 8;
    }

    /**
     * No state carries from one block to the next, so there is nothing to clear.
     */
    public void reset() {
    }

    private static int readInt(byte[] b, int off) {
        // Only the top byte skips the 0xff mask, because shifting left by 24 drops its
        // sign-extended bits. Bytes 0x80 0x00 0x00 0x01 give 0x80000001.
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void writeInt(int v, byte[] b, int off) {
        // The unsigned shifts store the int most significant byte first, mirroring readInt.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
