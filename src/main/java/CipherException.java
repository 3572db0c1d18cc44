/**
 * Checked exception built directly on Exception, with or without a message.
 */
public class CipherException extends Exception {
    public CipherException() {
    }

    public CipherException(String s) {
        super(s);
    }
}
