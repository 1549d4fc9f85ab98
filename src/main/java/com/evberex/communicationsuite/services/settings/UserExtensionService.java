package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPbxRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IUserExtensionService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Adds, deactivates and edits user extensions for a viewer. Each call checks the target user's
 * status, the viewer's write level on settings.personnel and PBX ownership before any repository
 * write.
 */
@Service
public class UserExtensionService implements IUserExtensionService {

    private IUserService userService;

    private IPbxRepository pbxRepository;

    private IPbxRepository pbxSitesRepository;

    private IPermissionsService permissionsService;

    private ISettingsCompanyRepository companyRepository;

    private IUserExtensionRepository userExtensionRepository;

    /**
     * Adds extension to user with provided informations
     *
     * @param viewerUserId   user, want to add
     * @param request        informations about extension (user, extension, site, department)
     * @throws UnprocessableEntityException if requested user not found
     * @throws AuthorizedException          if function viewer not authorized
     */
    @Override
    public void add(final Integer viewerUserId, final ExtensionRequest request)
            throws UnprocessableEntityException {
        // The target user must exist and have status exactly 1. Any other status is reported as an
        // invalid user.
        if (Objects.isNull(request.getUserId()) ||
            (!userService.doesUserExists(Integer.parseInt(request.getUserId().toString())) || (userService.getUserInfoByUserId(request.getUserId().toString()).getStatus().intValue() != 1))) {
            throw new UnprocessableEntityException(ResourceBundle.getBundle("messages").getString("Invalid_user"));
        }
        User user = userService.getUserInfoByUserId(request.getUserId().toString());
        // Missing site and department are filled from the target user before the site is used for
        // the permission check and the PBX lookup. This changes the caller's request object.
        delegateOrganizationOfExtensionUser(user, request);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final Integer write = permissionsService.userPermissionByUserIdAndPageId(viewerUserId,
                "settings.personnel"
        ).getWrite();
        final boolean doesUserHasPermission =
                userService.doesAuthenticatedUserHasPermission("settings.personnel", viewerUserId,
                        request.getSiteId()
                );

        // Only write levels 3, 5 and 6 pass. Any other level, or a failed site-scoped check,
        // rejects the call even when the other condition holds.
        if (((write != 6) && (write != 5) &&
                (write != 3)) || !doesUserHasPermission) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        /**
         * We need to fill pbxId to control if given extension exists or not
         */

        userExtensionRepository.fillPbxIdOfExtensions();

        // The PBX comes from the site, which may have been delegated, so the extension is checked
        // per PBX rather than across all PBXs.
        Integer pbxId = pbxSitesRepository.getPbxIdForUserExtension(request.getSiteId());

        List<UserExtension> extensionRecords = userExtensionRepository.checkExtensionExistsOnPBX(pbxId, request.getExtension());

        if (extensionRecords.size() > 0) {
            // A matching record with a type other than 0 blocks the add. A type 0 record is
            // deactivated first, and then the new row is added for the same extension on that PBX.
            if ((extensionRecords.get(0).getType().shortValue() != 0)) {
                throw new UnprocessableEntityException(bundle
                        .getString("Extension_in_use").replace("%extension%", request.getExtension()));
            }
            userExtensionRepository.setInactiveGivenExtension(request);
        }

        userExtensionRepository.addExtension(request);

        // The caches are cleared only after the repository write returns. Any exception above
        // leaves them untouched.
        userService.deleteExtensionsCacheValue(user.getUserId());
        userService.deleteUserCache(user);
    }

    //Delegates site and department of subject user if no site and department provided.
    private void delegateOrganizationOfExtensionUser(User user, ExtensionRequest request) {
        // Only nulls are replaced. Values given in the request are kept as they are.
        if (request.getDepartmentId()==null) {
            request.setDepartmentId(user.getDepartmentId());
        }
        if (request.getSiteId()==null) {
            request.setSiteId(user.getSiteId());
        }
    }

    /**
     * Deletes extension.
     *
     * @param viewerUserId      userId of user that want to do this operation
     * @param requestedUserId   userId that extension removed from user with this userId
     * @param requestedExtension extension will remove
     * @throws UnprocessableEntityException If requested user not found or extension not found
     * @throws AuthorizedException             If user not allowed to perform this operation
     */
    @Override
    public void delete(final Integer viewerUserId, final Integer requestedUserId,
            final String requestedExtension)
            throws UnprocessableEntityException {
        ExtensionRequest request = ExtensionRequest.builder().userId(Long.parseLong(requestedUserId.toString()))
                .extension(requestedExtension).build();

        if (!userService.doesUserExists(Integer.parseInt(request.getUserId().toString())) ||
                (userService.getUserInfoByUserId(request.getUserId().toString()).getStatus().intValue() != 1)) {
            throw new UnprocessableEntityException("Invalid user!");
        }

        User user = userService.getUserInfoByUserId(request.getUserId().toString());
        delegateOrganizationOfExtensionUser(user, request);

        final Integer write = permissionsService.userPermissionByUserIdAndPageId(viewerUserId,
                "settings.personnel"
        ).getWrite();

        final Boolean doesUserHasPermission =
                userService.doesAuthenticatedUserHasPermission("settings.personnel", viewerUserId,
                        request.getSiteId()
                );

        if (((write != 6) && (write != 5) &&
                (write != 3))
                || !doesUserHasPermission
                ) {
            throw new AuthorizedException("Unauthorized!");
        }
        final Boolean doesExtensionExists = userExtensionRepository.checkExtensionExists(requestedUserId, requestedExtension);
        if (!doesExtensionExists) {
            throw new UnprocessableEntityException("Requested extension is not found!");
        }

        userExtensionRepository.deactivateExtension(requestedUserId, requestedExtension);


        userService.deleteExtensionsCacheValue(user.getUserId());
        userService.deleteUserCache(user);
    }

    /**
     * Edits extension.
     *
     * @param viewerUserId      userId of user that want to do this operation
     * @param request           informations about extension (user, extension, site, department)
     * @throws UnprocessableEntityException If requested user not found or extension not found
     * @throws AuthorizedException If user not allowed to perform this operation
     */
    @Override
    public void edit(final Integer viewerUserId, final ExtensionRequest request) throws UnprocessableEntityException {
        if (!userService.doesUserExists(Integer.parseInt(request.getUserId().toString())) ||
           (userService.getUserInfoByUserId(request.getUserId().toString()).getStatus().intValue() != 1)) {
            throw new UnprocessableEntityException(ResourceBundle.getBundle("messages").getString("Invalid_user"));
        }
        User user = userService.getUserInfoByUserId(request.getUserId().toString());
        delegateOrganizationOfExtensionUser(user, request);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //check company id of department and site is equals. If not equals throws exception.
        if (Boolean.FALSE.equals(companyRepository.getCompanyIdFromDepartmentId(request.getDepartmentId())
                .equals(companyRepository.getCompanyIdFromSiteId(request.getSiteId())))) {
            throw new UnprocessableEntityException(bundle.getString("site_department_dont_belong_in_the_same_company"));
        }
        //check if extension belongs to pbx connected to site
        Integer pbxId = pbxSitesRepository.getPbxIdForUserExtension(request.getSiteId());
        UserExtension currentExtensionInfo = pbxRepository.getExtensionInfoByExtensionAndUserId(request.getExtension(), request.getUserId());
        // An edit cannot move an extension to a site served by another PBX. The site's PBX must
        // equal the PBX the extension is on now.
        if (Boolean.FALSE.equals(pbxId.equals(currentExtensionInfo.getPbxId()))) {
            throw new UnprocessableEntityException(bundle.getString("given_site_does_not_connected_to_current_pbx"));
        }

        final Integer write = permissionsService.userPermissionByUserIdAndPageId
                (viewerUserId, "settings.personnel").getWrite();

        final Boolean doesUserHasPermission =
                userService.doesAuthenticatedUserHasPermission("settings.personnel", viewerUserId,
                        request.getSiteId());

        if (((write != 6) && (write != 5) &&
                (write != 3)) || !doesUserHasPermission) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        //We need to fill pbxId to control if given extension exists or not
        userExtensionRepository.fillPbxIdOfExtensions();
        //edit only if given site id or department id differs from current extension site id and department id
        if (Boolean.FALSE.equals(Objects.nonNull(request.getSiteId()) && Boolean.TRUE.equals(request.getSiteId().equals(currentExtensionInfo.getSiteId())) && Objects.nonNull(request.getDepartmentId()) && Boolean.TRUE.equals(request.getDepartmentId().equals(currentExtensionInfo.getDepartmentId())))) {
            boolean extensionExists = userExtensionRepository.editExtension(request, currentExtensionInfo);
            if (!extensionExists) {
                // A false result from editExtension means the user does not hold this extension,
                // so nothing is invalidated.
                throw new UnprocessableEntityException(bundle.getString("User_has_not_this_extension"));
            }
            userService.deleteExtensionsCacheValue(user.getUserId());
            userService.deleteUserCache(user);
        }
    }

    /**
     * The same repository interface is injected twice. pbxRepository serves extension lookups and
     * pbxSitesRepository serves site-to-PBX lookups.
     */
    public UserExtensionService(final IUserService userService,
            final IPbxRepository pbxRepository, final IPbxRepository pbxSitesRepository, final IPermissionsService permissionsService, final ISettingsCompanyRepository companyRepository,
            final IUserExtensionRepository userExtensionRepository) {
        this.userService = userService;
        this.pbxRepository = pbxRepository;
        this.pbxSitesRepository = pbxSitesRepository;
        this.permissionsService = permissionsService;
        this.companyRepository = companyRepository;
        this.userExtensionRepository = userExtensionRepository;
    }

}
