package com.evberex.communicationsuite.config;

import com.google.common.cache.CacheBuilder;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.guava.GuavaCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * <p>This  will the cache configuration managed.</p>
 */
@Configuration
@EnableCaching
public class CacheConfig implements LoggerSupport
    {
    /**
     * Runs once after this configuration bean is created and only logs, so no cache setup depends
     * on it.
     */
    @PostConstruct
    public void postConstruct() {
        getLogger().info("[Cache-Service] CacheConfig initialize successfully.");
    }

    /**
     * A static nested class, so Spring can create it without an instance of the outer
     * configuration.
     */
    @Component
    public static class GuavaConfiguration {
        /**
         * Builds a Guava cache manager whose entries expire the given number of minutes after write.
         */
        private CacheManager getCacheWithTtl(int ttl) {
            // Each call builds a separate manager, so caches with the same name in two managers
            // stay independent, each with its own TTL.
            GuavaCacheManager guavaCacheManager = new GuavaCacheManager();
            // The ttl is always in minutes and counted from write, not from last access. The
            // initial capacity of 128 is a sizing hint, not a size limit.
            guavaCacheManager.setCacheBuilder(
                CacheBuilder.newBuilder()
                    .initialCapacity(128)
                    .expireAfterWrite(ttl, TimeUnit.MINUTES));
            return guavaCacheManager;
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 1 MINUTES </p>
         */
        @Primary
        @Bean("Guava1MinCacheManager")
        public CacheManager guava1MinCacheManager() {
            // This is the primary manager, so caching that names no cache manager expires entries
            // after one minute.
            return getCacheWithTtl(1);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 3 MINUTES </p>
         */
        @Bean("Guava3MinCacheManager")
        public CacheManager guava3MinCacheManager() {
            return getCacheWithTtl(3);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 5 MINUTES </p>
         */
        @Bean("Guava5MinCacheManager")
        public CacheManager guava5MinCacheManager() {
            return getCacheWithTtl(5);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 10 MINUTES </p>
         */
        @Bean("Guava10MinCacheManager")
        public CacheManager guava10MinCacheManager() {
            return getCacheWithTtl(10);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 30 MINUTES </p>
         */
        @Bean("Guava30MinCacheManager")
        public CacheManager guava30MinCacheManager() {
            return getCacheWithTtl(30);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 1 HOUR </p>
         */
        @Bean("Guava1HourCacheManager")
        public CacheManager guava1HourCacheManager() {
            // Hours are passed as minutes because getCacheWithTtl always uses TimeUnit.MINUTES,
            // for example 60 * 24 = 1440 for one day.
            return getCacheWithTtl(60);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 3 HOUR </p>
         */
        @Bean("Guava3HourCacheManager")
        public CacheManager guava3HourCacheManager() {
            // 60 * 3 = 180 minutes.
            return getCacheWithTtl(60 * 3);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 6 HOUR </p>
         */
        @Bean("Guava6HourCacheManager")
        public CacheManager guava6HourCacheManager() {
            return getCacheWithTtl(60 * 6);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 12 HOUR </p>
         */
        @Bean("Guava12HourCacheManager")
        public CacheManager guava12HourCacheManager() {
            return getCacheWithTtl(60 * 12);
        }

        /**
         * <p>CacheType: Guava </p>
         *  <p>TTL: 24 HOUR </p>
         */
        @Bean("Guava24HourCacheManager")
        public CacheManager guava24HourCacheManager() {
            return getCacheWithTtl(60 * 24);
        }

    }
}
