/**
 * Pairs a delegate parameter set with a CacheEntry created on first getCache call.
 */
public final class KeyHolder implements CipherParameters {
    public CipherParameters delegate;
    private CacheEntry cache;

    public final CacheEntry getCache() {
        if (cache == null) {
            cache = new CacheEntry();
        }
        return cache;
    }
}
