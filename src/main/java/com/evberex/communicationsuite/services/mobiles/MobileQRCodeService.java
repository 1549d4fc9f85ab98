/*
 * Gives the data the mobile application needs to register a user's number and lets that
 * registration be reset. Showing the QR code also writes an empty active token for the number and
 * evicts the cached token of the extension. Resetting empties the token and evicts the same cache
 * entry, so MobileSecuredService reads the new state on the device's next request. Access to
 * another user's data goes through one shared check on page permission and the target user's site.
 */
package com.evberex.communicationsuite.services.mobiles;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.NoContentException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.mobiles.QRCode;
import com.evberex.communicationsuite.models.settings.MobileStatus;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileQRCodesRepository;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileQRCodeService;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileSecuredService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * QR code data with which the mobile application registers a user's mobile number (gateway,
 * company and number), and the reset of a user's mobile token. Showing the QR code prepares an
 * active empty token for the number, which the application replaces with its own.
 */
@Service
public class MobileQRCodeService implements IMobileQRCodeService, LoggerSupport {

    /**
     * The settings page whose write right lets a user show or reset the mobile registration of
     * other users (the mobile status list).
     */
    private static final String MOBILE_SETTINGS_PAGE_ID = "settings.personnel.mobile";

    /**
     * All four collaborators are set only by the constructor.
     */
    private IUserService userService;
    private IPermissionsRepository permissionsRepository;
    private IMobileSecuredService mobileSecuredService;
    private IMobileQRCodesRepository mobileQRCodesRepository;

    /**
     * QR code data of the signed-in user.
     */
    @Override
    public Map<String, Object> getQrCodeInfo() throws NoContentException {
        // No permission check is made here because the user can only reach their own data.
        return buildQrCodeInfo(ContextManager.get().getUser().getUserId());
    }

    /**
     * QR code data of the given user. Another user's data needs the write right on the mobile
     * settings page over that user's site.
     */
    @Override
    public Map<String, Object> getQrCodeInfoWithUserId(Integer userId) throws BadRequestException, NoContentException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A null or unknown user id is reported as a missing person rather than as a permission
        // error.
        if (Objects.isNull(userId) || !Boolean.TRUE.equals(userService.doesUserExists(userId))) {
            throw new BadRequestException(bundle.getString("error_person_not_found"));
        }
        // Only a different user triggers the site check. Viewing one's own QR code needs no page
        // right here.
        if (!userId.equals(user.getUserId())) {
            checkOtherUserPermission(user, userId, MOBILE_SETTINGS_PAGE_ID, bundle);
        }
        return buildQrCodeInfo(userId);
    }

    /**
     * Empties the active mobile token of the user, so the application has to register again. The
     * second argument is the page id of the request: the own token needs the user right on it,
     * another user's token the write right over that user's site.
     */
    @Override
    public void tokenService(Integer userId, String token) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // For the own token, the write level must be at least USER on the given page. A missing
        // permission row is treated as unauthorized.
        if (userId.equals(user.getUserId())) {
            PermissionEntity permission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), token);
            if (Objects.isNull(permission) || permission.getWriteF() < PermissionTypeEnums.USER.getValue()) {
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }
        } else {
            checkOtherUserPermission(user, userId, token, bundle);
        }
        // The reset returns the user's mobile status, whose extension identifies the cache entry
        // to evict.
        MobileStatus mobileStatus = mobileQRCodesRepository.tokenReset(userId);
        if (Objects.nonNull(mobileStatus) && Objects.nonNull(mobileStatus.getUserExtension())) {
            // The extension is trimmed so it matches the cache key used by the device's checks.
            mobileSecuredService.deleteUserTokenCache(mobileStatus.getUserExtension().trim());
        }
    }

    /**
     * A missing permission row or an unknown target user is refused before the site check.
     * doesAuthenticatedUserHasPermission then decides using the target's site id.
     */
    private void checkOtherUserPermission(User viewer, Integer userId, String pageId, ResourceBundle bundle) {
        PermissionEntity permission = permissionsRepository.getUserPermissionByUserIdAndPageId(viewer.getUserId(), pageId);
        User target = userService.getUserInfoByUserId(userId.toString());
        if (Objects.isNull(permission) || Objects.isNull(target)
                || !userService.doesAuthenticatedUserHasPermission(pageId, viewer.getUserId(), target.getSiteId())) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    /**
     * A user without a mobile number (type 3, tmp type 10 or 11) has no QR code.
     */
    private Map<String, Object> buildQrCodeInfo(Integer userId) throws NoContentException {
        QRCode qrCode;
        try {
            // A user with no QR code row gets NoContentException instead of the data access error.
            qrCode = mobileQRCodesRepository.getQrCodeData(userId);
        } catch (EmptyResultDataAccessException e) {
            throw new NoContentException();
        }
        // A row that exists but has no phone number is treated the same as no row.
        if (StringUtils.isBlank(qrCode.getPhoneNumber())) {
            throw new NoContentException();
        }

        // "+90 (532) 1234567" gives the extension "5321234567": area code and number.
        String[] parts = qrCode.getPhoneNumber().split(" ");
        // The number must have three space-separated parts, with the area code in parentheses in
        // the second part.
        String extension = parts[1].replace("(", "").replace(")", "") + parts[2];
        // The empty token is written each time the code is shown. The evict that follows makes the
        // next device check read it from the database.
        mobileQRCodesRepository.insertEmptyToken(extension, userId);
        mobileSecuredService.deleteUserTokenCache(extension);

        // These four fields are what the QR code carries: gateway, company id, company name and
        // the number as stored.
        Map<String, Object> result = new HashMap<>();
        result.put("gateway", qrCode.getGateway());
        result.put("company_id", qrCode.getCompanyId());
        result.put("company_name", qrCode.getCompanyFullName());
        result.put("phone_number", qrCode.getPhoneNumber());
        return result;
    }

    /**
     * The constructor takes all dependencies so that Spring injects them when it creates the
     * service.
     */
    public MobileQRCodeService(final IUserService userService,
                               final IPermissionsRepository permissionsRepository,
                               final IMobileSecuredService mobileSecuredService,
                               final IMobileQRCodesRepository mobileQRCodesRepository) {
        this.userService = userService;
        this.permissionsRepository = permissionsRepository;
        this.mobileSecuredService = mobileSecuredService;
        this.mobileQRCodesRepository = mobileQRCodesRepository;
    }
}
