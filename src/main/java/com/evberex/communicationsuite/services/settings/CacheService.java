/*
 * Clears every named cache held by each injected cache manager, either directly or behind a
 * permission and password gate. The guarded overload reads the signed-in user from the request
 * context and checks the stored write level for the page. It then verifies the supplied bytes
 * through the cache repository, and only then delegates to the unguarded overload. The constructor
 * sets all three fields once, and nothing reassigns them afterwards.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ICacheRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ICacheService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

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

    /**
     * Spring fills this list with every CacheManager bean in the context, so each one is cleared
     * in turn.
     */
    private List<CacheManager> cacheManagers;

    private IPermissionsRepository permissionsRepository;

    /**
     * Needs the administrator write right on "settings.cache" (AuthorizedException below it). The
     * caller confirms with the signed-in user's own password; a missing or wrong password gives
     * BadRequestException and nothing is erased.
     */
    @Override
    public void deleteAllCache(byte[] secretCheckCode) throws BadRequestException {
        final PermissionEntity permission = permissionsRepository.getUserPermissionByUserIdAndPageId(
                ContextManager.get().getUser().getUserId(), "settings.cache");
        // Levels compare numerically: no permission row, or a write level below the ADMINISTRATOR
        // value, is refused before the password is looked at.
        if (Objects.isNull(permission) || permission.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            throw new AuthorizedException();
        }
        // Null or empty input is rejected before any repository call is made.
        if (Objects.isNull(secretCheckCode) || secretCheckCode.length == 0) {
            throw new BadRequestException();
        }
        // The bytes are decoded as UTF-8; comparing with Boolean.TRUE treats a null result as a
        // failed check instead of failing on unboxing.
        if (!Boolean.TRUE.equals(cacheRepository.checkPassword(new String(secretCheckCode, StandardCharsets.UTF_8)))) {
            throw new BadRequestException();
        }
        deleteAllCache();
    }

    @Override
    public void deleteAllCache() {
        for (CacheManager cacheManager : cacheManagers) {
            for (String cacheName : cacheManager.getCacheNames()) {
                // getCache may return null even for a listed name, hence the check; clear empties
                // the entries but leaves the cache registered.
                Cache cache = cacheManager.getCache(cacheName);
                if (Objects.nonNull(cache)) {
                    cache.clear();
                }
            }
        }
        // Logged once after all managers are done; if a clear throws, the loop stops and this line
        // is never reached.
        getLogger().info("[Cache-Service] All caches are erased.");
    }

    public CacheService(final ICacheRepository cacheRepository, final List<CacheManager> cacheManagers,
                        final IPermissionsRepository permissionsRepository) {
        this.cacheRepository = cacheRepository;
        this.cacheManagers = cacheManagers;
        this.permissionsRepository = permissionsRepository;
    }
}
