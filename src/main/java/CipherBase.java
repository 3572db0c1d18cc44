/**
 * Feeds bytes of any length through a block cipher: processBytes writes whole blocks and keeps the
 * rest, doFinal writes what is left.
 */
public abstract class CipherBase {
    protected CipherAlgorithm underlyingCipher;

    public abstract void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

    public abstract int getOutputSize(int len);

    /**
     * Returns the number of bytes written to out; bytes short of a whole block stay held until
     * doFinal.
     */
    public abstract int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff);

    public abstract int doFinal(byte[] out, int outOff) throws CipherException;
}
