package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.repositories.interfaces.settings.ICacheRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ICacheService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

/**
 * Settings -> Cache. Empties every cache of every cache manager (the Guava managers of CacheConfig,
 * one per expiry window).
 */
@Service
public class CacheService implements ICacheService, LoggerSupport {

    private ICacheRepository cacheRepository;

    private List<CacheManager> cacheManagers;

    /**
     * The caller confirms with the signed-in user's own password; a missing or wrong password gives
     * BadRequestException and nothing is erased.
     */
    @Override
    public void deleteAllCache(byte[] secretCheckCode) throws BadRequestException {
        if (Objects.isNull(secretCheckCode) || secretCheckCode.length == 0) {
            throw new BadRequestException();
        }
        if (!Boolean.TRUE.equals(cacheRepository.checkPassword(new String(secretCheckCode, StandardCharsets.UTF_8)))) {
            throw new BadRequestException();
        }
        deleteAllCache();
    }

    @Override
    public void deleteAllCache() {
        for (CacheManager cacheManager : cacheManagers) {
            for (String cacheName : cacheManager.getCacheNames()) {
                Cache cache = cacheManager.getCache(cacheName);
                if (Objects.nonNull(cache)) {
                    cache.clear();
                }
            }
        }
        getLogger().info("[Cache-Service] All caches are erased.");
    }

    public CacheService(final ICacheRepository cacheRepository, final List<CacheManager> cacheManagers) {
        this.cacheRepository = cacheRepository;
        this.cacheManagers = cacheManagers;
    }
}
