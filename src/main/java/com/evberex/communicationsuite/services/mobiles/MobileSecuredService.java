/*
 * Answers the checks made for mobile device requests, keyed by extension. The authorization check
 * reads the repository every time. The token check goes through a Spring cache entry that other
 * services evict after they change a token. Every cache annotation takes effect only when the
 * method is called through the Spring bean, which is how the other mobile services call it.
 */
package com.evberex.communicationsuite.services.mobiles;

import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileSecuredRepository;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileSecuredService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * Checks of the mobile devices (MobileSecured). The argument of every method is the device's
 * extension, the bearer value without the +90 country code. The active token of an extension is
 * kept in the "mobileCDR" cache for ten minutes under "token_<extension>"; whoever changes a
 * device token evicts or refreshes its entry.
 */
@Service
public class MobileSecuredService implements IMobileSecuredService, LoggerSupport {

    /**
     * The repository is the only collaborator and is set only by the constructor.
     */
    private IMobileSecuredRepository mobileSecuredRepository;

    /**
     * True when the extension is an active mobile extension (type 2 or 3). Never null. Read on
     * every request, so a deactivated extension is refused at once.
     */
    @Override
    public Boolean checkMobileAuthorization(String authorization) {
        // A null repository answer is turned into false.
        return Boolean.TRUE.equals(mobileSecuredRepository.checkMobileAuthorization(authorization));
    }

    /**
     * The active token of the extension. An extension without an active token (or with a NULL
     * one) is not authorized, so this throws AuthorizedException (401) instead of returning null.
     */
    @Override
    @Cacheable(value = "mobileCDR", key = "'token_' + #authorization", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    public String checkMobileTokenAuthorization(String authorization) {
        // Because readActiveToken throws rather than returning null, a missing token is never
        // cached. Each later request for that extension queries again until a token exists.
        return readActiveToken(authorization);
    }

    /**
     * The empty body is deliberate: the annotation performs the eviction after the method returns.
     */
    @Override
    @CacheEvict(value = "mobileCDR", key = "'token_' + #tokenKey", cacheManager = "Guava10MinCacheManager")
    public void deleteUserTokenCache(String tokenKey) {
        // the token entry of this extension is removed
    }

    /**
     * Reads the active token again and puts it in the cache in place of the old one.
     */
    @Override
    @CachePut(value = "mobileCDR", key = "'token_' + #key", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    public String addMobileTokenCache(String key) {
        // The method always runs and replaces the entry. When no active token exists, the
        // exception leaves the cache unchanged.
        return readActiveToken(key);
    }

    /**
     * The empty body is deliberate: the annotation clears every extension's token at once.
     */
    @Override
    @CacheEvict(value = "mobileCDR", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllMobileCDRCacheValues() {
        // every entry of the mobileCDR cache is removed
    }

    private String readActiveToken(String extension) {
        String token = null;
        try {
            // A missing row and a row with a NULL token both end as a null token here. The
            // difference is that only a missing row is logged.
            token = mobileSecuredRepository.checkMobileTokenAuthorization(extension);
        } catch (EmptyResultDataAccessException e) {
            getLogger().info("[MobileSecuredService] No active mobile token for the extension " + extension);
        }
        if (token == null) {
            // The same exception is thrown for both cases, so the caller cannot tell them apart.
            throw new AuthorizedException("You are not authorized");
        }
        return token;
    }

    /**
     * The constructor takes the repository so that Spring injects it when it creates the service.
     */
    public MobileSecuredService(final IMobileSecuredRepository mobileSecuredRepository) {
        this.mobileSecuredRepository = mobileSecuredRepository;
    }
}
