/**
 * Pairs a byte array with a delegate parameter set, both public.
 */
public final class WrappedData implements CipherParameters {
    public byte[] data;
    public CipherParameters delegate;
}
