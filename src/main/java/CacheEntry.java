/**
 * What a KeyHolder hands out; it carries nothing.
 */
public class CacheEntry {
}
