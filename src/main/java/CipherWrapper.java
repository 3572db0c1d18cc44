/**
 * Cipher block chaining over a block cipher, starting from a chain of zero bytes; reset returns
 * to it.
 */
public class CipherWrapper implements CipherAlgorithm {
    private CipherAlgorithm cipher;
    /**
     * The previous ciphertext block, all zero after reset. Its length fixes the block size for
     * every processBlock call.
     */
    private byte[] chain;
    private boolean forEncryption;

    public CipherWrapper(CipherAlgorithm cipher) {
        this.cipher = cipher;
        chain = new byte[cipher.getBlockSize()];
    }

    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
        this.forEncryption = forEncryption;
        // Reset comes before the inner init, so each init starts the chain from zero again.
        reset();
        cipher.init(forEncryption, params);
    }

    public String getAlgorithmName() {
        return new StringBuffer().append(cipher.getAlgorithmName()).append("/CBC").toString();
    }

    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws CipherDataException, IllegalStateException {
        int blockSize = chain.length;
        // Only the input is checked here; output bounds are left to the wrapped cipher.
        if (inOff + blockSize > in.length) {
            throw new CipherDataException("input buffer too short");
        }
        if (forEncryption) {
            for (int i = 0; i < blockSize; i++) {
                // Encryption XORs the plaintext into chain in place, encrypts chain, then copies
                // the ciphertext back so it chains into the next block.
                chain[i] ^= in[inOff + i];
            }
            int n = cipher.processBlock(chain, 0, out, outOff);
            System.arraycopy(out, outOff, chain, 0, blockSize);
            return n;
        }
        // in and out may be the same array: keep the ciphertext for the next block first.
        byte[] next = new byte[blockSize];
        System.arraycopy(in, inOff, next, 0, blockSize);
        // Decrypts first, then XORs with the previous ciphertext. Only after that does the saved
        // copy of this block's ciphertext become the chain.
        int n = cipher.processBlock(in, inOff, out, outOff);
        for (int i = 0; i < blockSize; i++) {
            out[outOff + i] ^= chain[i];
        }
        chain = next;
        return n;
    }

    public void reset() {
        for (int i = 0; i < chain.length; i++) {
            chain[i] = 0;
        }
        cipher.reset();
    }
}
