/**
 * Unchecked exception for a buffer too short for a block.
 */
public class CipherDataException extends RuntimeException {
    public CipherDataException() {
    }

    /**
     * The message says which buffer, input or output, was too short.
     */
    public CipherDataException(String s) {
        super(s);
    }
}
