/** Test support (not a test): cards written as rank and suit, "As Td 2c". */
public final class Cards {
    private static final String RANKS = "23456789TJQKA", SUITS = "shdc";

    private Cards() {
    }

    /** Dice faces, "2 5 6". */
    public static int[] dice(String faces) {
        // Runs of spaces separate faces. An empty string gives one empty name, and parseInt
        // throws.
        String[] names = faces.trim().split(" +");
        int[] result = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = Integer.parseInt(names[i]);
        }
        return result;
    }

    /** The game's card numbers (rank + 13 * suit) of "As Td 2c". */
    public static int[] of(String cards) {
        String[] names = cards.trim().split(" +");
        int[] result = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // "As" is 12, "Td" is 8 + 13 * 1 = 21, "2c" is 0 + 39 = 39. An unknown letter makes
            // indexOf give -1, so the number is wrong and nothing throws.
            result[i] = RANKS.indexOf(names[i].charAt(0)) + 13 * SUITS.indexOf(names[i].charAt(1));
        }
        return result;
    }
}
