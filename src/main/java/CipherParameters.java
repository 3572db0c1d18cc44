/**
 * Marks the objects a cipher takes in init.
 */
public interface CipherParameters {
}
