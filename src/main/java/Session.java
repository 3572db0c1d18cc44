import java.util.Random;

/**
 * The play session: when it began and the id made on the first key press, kept with the saved
 * settings.
 */
public final class Session {
    public static long startTime;
    public static int ses_alive;
    public static int ses_rand;
    private static final Random random = new Random();

    // A random number of the given count of bits.
    public static final int createId(int bits) {
        int id = random.nextInt();
        // With 8 bits the mask is 255, giving 0 to 255. For 32 and above the int is returned
        // whole, because 1 << 32 is 1 in Java and the mask would be 0.
        return bits >= 32 ? id : id & ((1 << bits) - 1);
    }
}
