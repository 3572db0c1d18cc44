/**
 * The key bytes a cipher is initialised with.
 */
public class KeyParameter implements CipherParameters {
    private byte[] key;

    public KeyParameter(byte[] key) {
        // The array is kept as given, so later changes by the caller reach the cipher.
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
