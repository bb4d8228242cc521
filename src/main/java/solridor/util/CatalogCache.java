/*
 * Caches successful list results per key for the whole process. Each key has its own lock, so one
 * caller runs the loader while others asking for that key wait, then read the cached list. Only
 * successful responses whose named result is a List are stored. Callers always receive a fresh
 * copy.
 */
package solridor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class CatalogCache {

    private static final ConcurrentHashMap<String, List<Object>> DATA = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    private CatalogCache() {
    }

    public interface Loader {
        Respuesta load();
    }

    public static Respuesta getOrLoad(String key, String resultName, Loader loader) {
        synchronized (lock(key)) {
            List<Object> cached = copy(key);
            if (cached != null) {
                return new Respuesta(true, "", "", resultName, cached);
            }
            Respuesta loaded = loader.load();
            // Failed or null responses are returned uncached, so the next call runs the loader
            // again.
            if (loaded != null && Boolean.TRUE.equals(loaded.getEstado())) {
                Object value = loaded.getResultado(resultName);
                if (value instanceof List) {
                    put(key, (List<?>) value);
                    // Hands back a copy so the caller's list and the stored one change
                    // independently.
                    loaded.setResultado(resultName, copy(key));
                }
            }
            return loaded;
        }
    }

    /**
     * Lock objects stay; only cached lists are dropped.
     */
    public static void clear() {
        DATA.clear();
    }

    /**
     * putIfAbsent makes every thread get the same monitor for a key.
     */
    private static Object lock(String key) {
        Object created = new Object();
        Object existing = LOCKS.putIfAbsent(key, created);
        return existing == null ? created : existing;
    }

    private static List<Object> copy(String key) {
        List<Object> stored = DATA.get(key);
        return stored == null ? null : new ArrayList<Object>(stored);
    }

    private static void put(String key, List<?> value) {
        DATA.put(key, new ArrayList<Object>(value));
    }
}
