/*
 * Reads a user's permission rows through the injected repository and turns each into a Permission
 * holding a page id with read and write flags. Results are served through Spring caches on the
 * "Guava10MinCacheManager" manager. findAll, the existence check and the single-page lookup share
 * the "permissions" cache under distinct key prefixes, while each company-trim lookup has a cache
 * of its own. The three delete methods have empty bodies, so their only effect is the @CacheEvict
 * that clears a whole cache. Caching works through Spring's proxy, so calls between methods of
 * this class bypass it.
 */
package com.evberex.communicationsuite.services;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class PermissionService implements IPermissionsService {

    private IPermissionsRepository permissionsRepository;

    /**
     * The app argument only shapes the cache key, and the query uses the user id alone, so each
     * app holds its own copy of the same map. A map is returned on every path, so unless never
     * skips caching, and an empty map is cached too.
     */
    @Override
    @Cacheable(value = "permissions", key = "'userId_' + #user.userId + '_app_' + #app", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    public Map<String, Permission> findAll(User user, String app) {
        // A user with no permission rows gets an empty list from the mapper, so an empty map
        // is returned.
        List<Permission> permissions = this.mapToPermissionResponseList(this.permissionsRepository.findAllPermissions(user.getUserId()));

        // When two rows share a page id, the merge function keeps the later one in list order.
        Map<String, Permission> permissionResponse = Objects.requireNonNull(permissions).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Permission::getPageId, permission -> permission, (a, b) -> b));


        return permissionResponse;
    }

    /**
     * The result is a primitive boolean, so unless never applies and a false answer is cached too,
     * until deleteAllPermissionCacheValues clears the cache.
     */
    @Override
    @Cacheable(value = "permissions", key = "'exits_userId_' + #userId + '_pageId_' + #pageId", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    public boolean isUserExistPermission(Integer userId, String pageId) {
        PermissionEntity permissionEntity = this.permissionsRepository.getUserPermissionByUserIdAndPageId(userId,pageId);
        if(Objects.isNull(permissionEntity)){
            return Boolean.FALSE;
        }else {
            return Boolean.TRUE;
        }
    }

    /**
     * A missing row maps to null, which unless keeps out of the cache, so a missing permission is
     * looked up again on every call.
     */
    @Override
    @Cacheable(value = "permissions", key = "'userId_' + #userId + '_pageId_' + #pageId", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    public Permission userPermissionByUserIdAndPageId(Integer userId,String pageId){
        return this.mapToPermissionResponse(this.permissionsRepository.getUserPermissionByUserIdAndPageId(userId,pageId));
    }

    /**
     * Uses a different cache from the page-scoped overload below, and each is cleared only by its
     * own delete method.
     */
    @Override
    @Cacheable(value = "companyTrim", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    public Boolean companyNameTrim(Integer userId){
        return permissionsRepository.getCompanyTrimValue(userId);
    }

    @Override
    @Cacheable(value = "companyTrimWithPageId", key = "'userId_' + #userId + '_pageId_' + #pageId", cacheManager = "Guava10MinCacheManager")
    public Boolean companyNameTrim(Integer userId, String pageId){
        return permissionsRepository.getCompanyTrimValue(userId, pageId);
    }


    private Permission mapToPermissionResponse(PermissionEntity permissionEntity) {
        if(Objects.isNull(permissionEntity)){
            return null;
        }
        return Permission.builder()
                .pageId(permissionEntity.getPageId())
                .read(permissionEntity.getReadF())
                .write(permissionEntity.getWriteF())
                .build();
    }

    /**
     * The list must not be null, since isEmpty is called on it first.
     */
    private List<Permission> mapToPermissionResponseList(List<PermissionEntity> permissionEntities) {
        // Returns an empty list when there are no rows.
        if(permissionEntities.isEmpty()){
            return Collections.emptyList();
        }
        // Null entries are dropped before mapping, so the null branch of mapToPermissionResponse
        // is not reached from here.
        return permissionEntities.stream()
                .filter(Objects::nonNull)
                .map(this::mapToPermissionResponse)
                .collect(Collectors.toList());
    }

    /**
     * Clears every entry in "permissions", dropping cached findAll maps, existence answers and
     * single permissions for all users at once.
     */
    @Override
    @CacheEvict(value = "permissions", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllPermissionCacheValues() {
    }

    @Override
    @CacheEvict(value = "companyTrim", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllCompanyTrimCacheValues() {
    }

    @Override
    @CacheEvict(value = "companyTrimWithPageId", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllCompanyTrimWithPageIdCacheValues() {
    }

    /**
     * The sole constructor, which Spring uses to inject the repository.
     */
    public PermissionService(final IPermissionsRepository permissionsRepository) {
        this.permissionsRepository = permissionsRepository;

    }
}
