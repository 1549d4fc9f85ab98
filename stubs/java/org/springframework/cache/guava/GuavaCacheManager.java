/*
 * Stand-in (stubs/): Spring 5 no longer ships a Guava cache manager and no served package gives one
 * for it. This small replacement holds only what config/CacheConfig calls: each named cache is a
 * Guava cache built from the given CacheBuilder, seen through Spring's ConcurrentMapCache.
 */
package org.springframework.cache.guava;

import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCache;

public class GuavaCacheManager implements CacheManager {

    private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<>();

    private CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();

    public void setCacheBuilder(CacheBuilder<Object, Object> cacheBuilder) {
        this.cacheBuilder = cacheBuilder;
        // Names already made are dropped here; Spring 4's GuavaCacheManager instead rebuilds each
        // known cache with the new builder.
        caches.clear();
    }

    @Override
    public Cache getCache(String name) {
        return caches.computeIfAbsent(name,
                key -> new ConcurrentMapCache(key, cacheBuilder.build().asMap(), true));
    }

    @Override
    public Collection<String> getCacheNames() {
        return Collections.unmodifiableSet(caches.keySet());
    }
}
