/*
 * Empties the JVM's cache of host-name lookups so the next connection resolves names again.
 * HttpUtil calls it after connect errors and timeouts.
 */
package com.galnenia.amazon.util;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class NetUtil {
    // Clears InetAddress's private address cache via reflection; failures are ignored.
    @SuppressWarnings("unchecked")
	public static void clearDNSCache() {
        try {
            // Relies on the private fields addressCache and cache. If either is absent,
            // getDeclaredField throws and the outer catch turns the call into a no-op.
            Field field = InetAddress.class.getDeclaredField("addressCache");
            field.setAccessible(true);
            final Object addressCache = field.get(InetAddress.class);
            field = addressCache.getClass().getDeclaredField("cache");
            field.setAccessible(true);
            final Map<String, Object> cacheMap = (Map<String, Object>) field.get(addressCache);

            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
				public Object run() {
                    try {
                        // Holds the lock of the cache object that owns the map while the map is
                        // cleared.
                        synchronized (addressCache) {
                            cacheMap.clear();
                        }
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
        }
    }
}
