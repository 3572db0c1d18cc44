/**
 * Declares a block cipher: initialise with direction and parameters, process single blocks, then
 * reset.
 */
public interface CipherAlgorithm {
    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

    public String getAlgorithmName();

    public int getBlockSize();

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws CipherDataException, IllegalStateException;

    public void reset();
}
