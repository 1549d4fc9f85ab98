/*
 * Serves user data and hunt group membership. Profiles, extensions and telephone numbers are read
 * through the user repositories, mapped from entities to response builders and held in named
 * Spring caches; the matching evict methods clear them by user key or as a whole. Calls to cached
 * methods on the same class go through getBean(UserService.class) rather than this, because
 * Spring's cache proxy is skipped by a plain self-call. Most request methods take the caller from
 * ContextManager, pick a "messages" bundle by the caller's locale and check a page permission
 * before acting. Hunt member changes write to the PBX through CUCMUtility and record the change in
 * the repository, in an order that differs per method.
 */
package com.evberex.communicationsuite.services.users;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.evberex.communicationsuite.enums.Language;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.NotAcceptableException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.Firebase;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.HuntMembers;
import com.evberex.communicationsuite.models.entities.users.ExtensionEntity;
import com.evberex.communicationsuite.models.entities.users.NowDialingEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.settings.ConnectionProperties;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.settings.responses.users.ExtensionResponse;
import com.evberex.communicationsuite.models.settings.responses.users.TelNumberResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.DialNumberRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserPasswordUpdateRequest;
import com.evberex.communicationsuite.models.users.UserProfile;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.CUCMUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.JWTUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.NotificationSender;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@AllArgsConstructor

public class UserService extends BaseService implements IUserService, LoggerSupport {
    /**
     * Checks the dial number in sendPushNotification before it is parsed and registered.
     */
    private PhoneNumberFormat util;
    private MailUtility mailUtility;
    private CUCMUtility cucmUtility;
    private HeaderUtility headerUtility;
    private IUserRepository userRepository;
    private IUsersRepository usersRepository;
    /**
     * Sends the Firebase push to the mobile app; notificationSenderService below is the separate
     * channel used for the admin alert emails in addExtension.
     */
    private NotificationSender notificationSender;
    /**
     * Same repository type as settingsSiteRepository; this field is read only by updateHunter,
     * while the hunt list, add and delete methods use settingsSiteRepository.
     */
    private ISettingsSiteRepository siteRepository;
    private INotification notificationSenderService;
    private IPermissionsRepository permissionsRepository;
    /**
     * Same repository type as settingsCompanyRepository; this field serves getCompanyByAPI and
     * updateHunter, and settingsCompanyRepository serves the hunt list, add and delete methods.
     */
    private ISettingsCompanyRepository companyRepository;
    private ISettingsSiteRepository settingsSiteRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private OrgPermissionGrantorService orgPermissionGrantorService;
    private ISettingsPbxDefinitionRepository pbxDefinitionRepository;


    @Override
    public Boolean doesUserExists(Integer userId) {
        return userRepository.doesUserExists(userId);
    }

    /**
     * Builds a path-like name: the site name gets commas turned into slashes and all spaces
     * removed, then the department name is appended from its first comma onward, comma included.
     * For site "Main, East" and department "Sales,North" the result is "Main/East,North". A
     * department name without a comma makes indexOf return -1, so substring throws
     * StringIndexOutOfBoundsException.
     */
    private String convertOrganizationNameForProfile(UserProfile userProfile) {
        String parseSite = userProfile.getSiteName().replace(",", "/").replaceAll(" ", "");
        String parseDep = (userProfile.getDepartmentName()).substring(userProfile.getDepartmentName().indexOf(","));
        return parseSite + parseDep;
    }


    /**
     * Nulls every password field and the locale, so the request object that update returns as its
     * response body carries none of them back to the client.
     */
    private void passwordJsonIgnore(UserPasswordUpdateRequest userPasswordUpdateRequest) {
        userPasswordUpdateRequest.setPasswordConfirmation(null);
        userPasswordUpdateRequest.setPassword(null);
        userPasswordUpdateRequest.setEncryptedPassword(null);
        userPasswordUpdateRequest.setEncryptedPasswordConfirmation(null);
        userPasswordUpdateRequest.setLocale(null);
    }

    /**
     * A user counts as able to change the password only when the repository holds a non-null
     * stored password for them.
     */
    @Override
    public boolean isPasswordChangeable(Integer userId) {
        String password = getPassword(userId);
        if (Objects.isNull(password)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getPassword(Integer userId) {

        return this.userRepository.getPassword(userId);
    }

    @Override
    public User getUserInfoByUsername(String username) {
        return this.userRepository.getUserInfo(username);
    }

    @Override
    public List<User> getUserByUsernameOrDomain(String username) {
        return this.userRepository.getUserByUsernameOrDomain(username);
    }

    @Override
    public User getUserInfoByUserId(String userId) {
        return this.userRepository.getUserInfoById(userId);
    }

    @Override
    public User getUserInfoByExtension(String extension) {
        return this.userRepository.getUserInfoByExtension(extension);
    }

    /**
     * The result is cached under "users" with a key such as "userId_42" for user 42 and is skipped
     * only when null. The three parts come from their own cached getters, so each part may be
     * served from its own cache entry.
     */
    @Cacheable(value = "users", key = "'userId_' + #user.userId", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    @Override
    public UserDataResponse findAll(final User user) {
        final UserDataResponse userDataResponse = new UserDataResponse();
        userDataResponse.setResult("success");
        userDataResponse.setExtensions(getBean(UserService.class).getExtensionsByUserId(user.getUserId()));
        userDataResponse.setProfile(getBean(UserService.class).getUserProfileByUserId(user.getUserId()));
        userDataResponse.setTelNumbers(getBean(UserService.class).getTelNumbersByUserId(user.getUserId()));

        return userDataResponse;
    }


    /**
     * Handles a locale change, a password change, or both. Validation failures come back as a
     * plain error map, not as an exception; on success the request object itself is returned with
     * status 200, refreshed user data and its sensitive fields cleared.
     */
    @Override
    public Object update(String token, @Valid UserPasswordUpdateRequest userPasswordUpdateRequest) {
        // The account is found by the "username" claim of the decoded JWT, and that stored
        // account's locale, not the requested one, chooses the message bundle for this call.
        String userName = JWTUtil.decodeJW(token).get("username").toString();
        User user = userRepository.getUserInfo(userName);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> errorList = new ArrayList<>();
        HashMap<String, List<String>> error = new HashMap<>();
        HashMap<String, Object> errors = new HashMap<>();
        // Cache clearing comes before any write. Inside deleteUserCache the profile entry is
        // evicted through the bean lookup, and addUserCache further down refills the users entry
        // with fresh data.
        this.deleteUserCache(user);
        // The locale is written whenever it is present, even if the password checks below then
        // reject the request.
        if (Objects.nonNull(userPasswordUpdateRequest.getLocale())) {
            this.userRepository.updateLocale(user.getUserId(), Language.stringToEnum(userPasswordUpdateRequest.getLocale()));
        }
        // With neither password field set, this is a locale-only update: no password rules run and
        // the refreshed data is returned straight away.
        if (!Objects.nonNull(userPasswordUpdateRequest.getPassword()) && !Objects.nonNull(userPasswordUpdateRequest.getPasswordConfirmation())) {
            userPasswordUpdateRequest.setStatus(HttpStatus.OK.value());
            userPasswordUpdateRequest.setData(getBean(UserService.class).addUserCache(user));
            passwordJsonIgnore(userPasswordUpdateRequest);
            return userPasswordUpdateRequest;
        }

        // A mismatch yields {"message": "Update failed", "errors": {"password": [...]}}. This text
        // is fixed English, while the length and changeability messages below come from the
        // bundle.
        if (!userPasswordUpdateRequest.getPassword().equals(userPasswordUpdateRequest.getPasswordConfirmation())) {
            errorList.add("Password and password confirmation does not match.");
            error.put("password", errorList);
            errors.put("message", "Update failed");
            errors.put("errors", error);
            return errors;
        }

        // Six characters is the minimum, so "abc12" (5) is rejected and "abc123" (6) passes.
        if (userPasswordUpdateRequest.getPassword().length() < 6) {
            errorList.add((bundle.getString("Password_short_error")));

            error.put("password", errorList);
            errors.put("message", "Update failed");
            errors.put("errors", error);
            return errors;
        }

        // Runs after the format checks: a user whose stored password is null is refused with
        // Password_not_changeable.
        if (Boolean.FALSE.equals(this.isPasswordChangeable(user.getUserId()))) {
            errorList.add((bundle.getString("Password_not_changeable")));
            error.put("password", errorList);
            errors.put("message", "Update failed");
            errors.put("errors", error);
            return errors;
        }

        // The new password is stored first, then addUserCache, which always executes because it is
        // a @CachePut, rebuilds and re-caches the user data sent back.
        this.userRepository.update(user.getUserId(), userPasswordUpdateRequest.getPassword());

        userPasswordUpdateRequest.setStatus(HttpStatus.OK.value());
        userPasswordUpdateRequest.setData(getBean(UserService.class).addUserCache(user));
        passwordJsonIgnore(userPasswordUpdateRequest);

        return userPasswordUpdateRequest;
    }

    /**
     * The mapper never returns null (a missing entity becomes an empty response), so the unless
     * clause does not stop anything coming from this path from being cached.
     */
    @Cacheable(value = "userProfile", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    @Override
    public UserProfileResponse getUserProfileByUserId(final Integer userId) {
        return mapToUserProfileResponse(this.userRepository.getUserProfileByUserId(userId));
    }



    @Cacheable(value = "extensions", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    @Override
    public List<ExtensionResponse> getExtensionsByUserId(final Integer userId) {
        return mapToExtensionResponseList(this.userRepository.getExtensionsByUserId(userId));
    }
    /**
     * Uses a different repository query than getExtensionsByUserId and is not cached, so it always
     * reads the repository.
     */
    @Override
    public List<ExtensionResponse> getAllExtensionsByUserId(final Integer userId) {
        return mapToExtensionResponseList(this.userRepository.getAllExtensionsByUserId(userId));
    }
    /**
     * The body is empty; the annotation evicts this user's "extensions" entry, the same key that
     * deleteUserExtension evicts.
     */
    @CacheEvict(value = "extensions", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    @Override
    public void deleteExtensionsCacheValue(final Integer userId) {

    }

    @Cacheable(value = "userTelNumbers", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    @Override
    public List<TelNumberResponse> getTelNumbersByUserId(Integer userId) {
        return mapToTelNumberResponseList(this.userRepository.getTelNumbersByUserId(userId));
    }

    /**
     * The flag is part of the key, so userId 7 with isBillApp true is stored as
     * "userId_7_isBillApp_true", separate from the false variant.
     */
    @Cacheable(value = "personnelTelNumbers", key = "'userId_' + #userId + '_isBillApp_' + #isBillApp", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    @Override
    public List<TelNumberResponse> getPersonalTelNumbers(Integer userId, Boolean isBillApp) {

        return mapToTelNumberResponseList(this.userRepository.getPersonalTelNumbers(userId, isBillApp));
    }

    /**
     * Turns one entity into a response and pads short numbers. A null entity becomes an empty
     * response instead of failing.
     */
    private TelNumberResponse mapToTelNumberResponse(TelNumberEntity telNumberEntity) {
        if (Objects.isNull(telNumberEntity)) {
            return new TelNumberResponse();
        }

        // The maximum local length is fetched from the repository once for every entity mapped, so
        // a list of n numbers makes n such calls.
        Integer maxLength = userRepository.getMaxLocalTelLength();
        String telNumber = telNumberEntity.getTelNo().toString().trim();
        // Numbers one or two digits short of the local length get leading zeros
        if ((maxLength - telNumber.length() == 2) || (maxLength - telNumber.length() == 1)) {
            while (telNumber.length() < maxLength) {
                telNumber = "0" + telNumber;
            }
        }

        // The login type stored in the request context decides the shape. A "bill" login adds data
        // and voice limits, the cost limit, tariff and notes; any other login gets only the area
        // code, country code, description, number and both types.
        if (ContextManager.get().getLoginType().equalsIgnoreCase("bill")) {
            TelNumberResponse r = TelNumberResponse.builder().areaCode(telNumberEntity.getAreaCode().toString())
                    .countryCode(telNumberEntity.getCountryCode().toString())
                    .description(telNumberEntity.getDescription()).telNo(telNumber)
                    .tmpType(telNumberEntity.getTmpType().toString()).type(telNumberEntity.getType().toString())
                    .minData(telNumberEntity.getMinData()).maxData(telNumberEntity.getMaxData())
                    .dataLimit(telNumberEntity.getDataLimit()).voiceLimit(telNumberEntity.getVoiceLimit())
                    .domesticCostLimit(telNumberEntity.getDomesticCostLimit()).tariffId(telNumberEntity.getTariffId())
                    .tariffName(telNumberEntity.getTariffName())
                    .notes(telNumberEntity.getNotes())
                    .build();
            // Only entities with tmpType 10 also carry the line type and bill date.
            if(telNumberEntity.getTmpType().intValue() == 10 ){
                r.setLineType(telNumberEntity.getLineType());
                r.setBillDate(telNumberEntity.getBillDate());
            }
            return r;
        } else {
            return TelNumberResponse.builder().areaCode(telNumberEntity.getAreaCode().toString())
                    .countryCode(telNumberEntity.getCountryCode().toString())
                    .description(telNumberEntity.getDescription()).telNo(telNumber)
                    .tmpType(telNumberEntity.getTmpType().toString()).type(telNumberEntity.getType().toString())
                    .build();
        }

    }

    /**
     * Each entity is mapped in turn, so the output keeps the repository's order and has the same
     * size.
     */
    @Override
    public List<TelNumberResponse> mapToTelNumberResponseList(List<TelNumberEntity> telNumberEntities) {
        if (telNumberEntities.isEmpty()) {
            return new ArrayList<>();
        }
        return telNumberEntities.stream()
                .map(this::mapToTelNumberResponse)
                .collect(Collectors.toList());
    }

    /**
     * A null entity becomes an empty response object. The user id is widened to long, and the
     * response name field takes the entity's first name.
     */
    @Override
    public UserProfileResponse mapToUserProfileResponse(final UserEntity userProfileEntity) {
        if (Objects.isNull(userProfileEntity)) {
            return new UserProfileResponse();
        }
        return UserProfileResponse.builder()
                .userId(userProfileEntity.getUserId().longValue())
                .site(userProfileEntity.getSiteName())
                .department(userProfileEntity.getDepartmentName())
                .profileName(userProfileEntity.getProfileName())
                .title(userProfileEntity.getTitle())
                .locale(userProfileEntity.getLocale())
                .email(userProfileEntity.getEmail())
                .name(userProfileEntity.getFirstName())
                .defaultSiteId(userProfileEntity.getDefaultSiteId())
                .defaultDepartmentId(userProfileEntity.getDefaultDepartmentId())
                .defaultCompanyId(userProfileEntity.getDefaultCompanyId())
                .dialChannel(userProfileEntity.getDialChannel())
                .profileId(userProfileEntity.getProfileId())
                .recordNumber(userProfileEntity.getRecordNumber())
                .defaultBossId(userProfileEntity.getDefaultBossId())
                .bossName(userProfileEntity.getBossName())
                .userName(userProfileEntity.getUserName())
                .updateType(userProfileEntity.getUpdateType())
                .jobName(userProfileEntity.getJobName())
                .userType(userProfileEntity.getUserType())
                .userTypeName(userProfileEntity.getUserTypeName())
                .notes(userProfileEntity.getNotes())
                .profileNote(userProfileEntity.getProfileNote())
                .build();
    }

    /**
     * A blank or missing entity becomes an empty response. The PBX name is stripped of surrounding
     * whitespace, and an empty or null name is sent as null.
     */
    private ExtensionResponse mapToExtensionResponse(final ExtensionEntity extensionEntity) {
        if (Objects.isNull(extensionEntity)) {
            return new ExtensionResponse();
        }
        return ExtensionResponse.builder()
                .extension(extensionEntity.getExtension())
                .site(extensionEntity.getSiteName())
                .siteId(extensionEntity.getSiteId())
                .department(extensionEntity.getDepartmentName())
                .departmentId(extensionEntity.getDepartmentId())
                .pbxName(StringUtils.hasLength(extensionEntity.getPbxName()) ? extensionEntity.getPbxName().strip() : null)
                .pbxId(extensionEntity.getPbxId())
                .psPbxId(extensionEntity.getPsPbxId())
                .uePbxId(extensionEntity.getUePbxId())
                .build();

    }

    @Override
    public List<ExtensionResponse> mapToExtensionResponseList(final List<ExtensionEntity> extensionEntities) {
        if (extensionEntities.isEmpty()) {
            return new ArrayList<>();
        }
        return extensionEntities.stream()
                .map(this::mapToExtensionResponse)
                .collect(Collectors.toList());
    }

    /**
     * Pushes a number to dial to the caller's mobile app after checks on permission, number
     * format, the now-dialing record, the mobile app and the source. Any NullPointerException
     * inside the try block, for example a missing number or permission row, is turned into
     * missing_parameter_dialNumber. The user, permission and bundle lookups run before the try, so
     * failures there are not converted.
     */
    @Override
    public Boolean sendPushNotification(final DialNumberRequest request) throws BadRequestException {
        final User user = ContextManager.get().getUser();
        final PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "users.dialNumber");
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final Integer userId = user.getUserId();
        final Integer companyId = user.getCompanyId();
        try {
            // This compares against the ordinal() of USER, its position in the enum declaration,
            // while the hunt member methods compare against getValue().
            if (permissionEntity.getReadF() < PermissionTypeEnums.USER.ordinal()) {
                throw new AuthorizedException(bundle.getString("not_authorised"));
            }
            // The number "-" skips validation and the now-dialing registration but still goes
            // through the mobile app and source checks and the push.
            if (!request.getNumber().equalsIgnoreCase("-")) {
                if (!util.validateNumber(request.getNumber())) {
                    throw new BadRequestException(bundle.getString("valid_number"));
                } else {
                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                    dateFormat.format(new Date());
                    // A leading or embedded "+" is removed before parsing, so "+123456" is stored
                    // as 123456.
                    final Long number = Long.parseLong(request.getNumber().replace("+", ""));
                    // A false result means the number already has a now-dialing record. The
                    // existing record's user and company then choose the message: in the same
                    // company the other user's name is shown with Answered_call, otherwise
                    // Busy_call is given without naming anyone.
                    boolean added = userRepository.addNowDialing(number, userId, companyId, new Date());
                    if (!added) {
                        final NowDialingEntity dialingEntity = userRepository.getNowDialing(number, userId);
                        final Integer dialingCompanyId = dialingEntity.getCompanyId();
                        final String userName = userRepository.getUserNameById(dialingEntity.getUserId());
                        if (dialingCompanyId.equals(companyId)) {
                            System.out.println("answered_call:" + userName + " " + bundle.getString("Answered_call"));
                            throw new BadRequestException(userName + " " + bundle.getString("Answered_call"));
                        } else {
                            throw new BadRequestException(bundle.getString("Busy_call"));
                        }
                    } else if (request.getNumberType() == 31) {
                        throw new BadRequestException(bundle.getString("extensions_cannot_dial"));
                    }
                }
            }
            // A true result from checkUser is treated as the user lacking the mobile app.
            if (userRepository.checkUser(user.getUserId())) {
                throw new BadRequestException(bundle.getString("Mobile_application_required"));
            }
            // Requests with source 2 are refused here, after every other check has passed.
            if (request.getSource() == 2) {
                throw new BadRequestException(bundle.getString("only_mobile_phones"));
            }

            return sendNumberToMobileApp(user, request);
        } catch (NullPointerException exception) {
            throw new BadRequestException(bundle.getString("missing_parameter_dialNumber"));
        }
    }

    /**
     * Sends a push with no number to the app registered for an extension. It requires write
     * permission at least the ordinal of COMPANY on "users.dialNumber", and it is refused when
     * checkUserByExtension reports no mobile app.
     */
    @Override
    public Boolean sendEmptyPushNotification(Long extension) throws BadRequestException {
        final User user = ContextManager.get().getUser();
        final PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "users.dialNumber");
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (permissionEntity.getWriteF() < PermissionTypeEnums.COMPANY.ordinal()) {
            throw new AuthorizedException(bundle.getString("not_authorised"));
        }
        if (userRepository.checkUserByExtension(extension)) {
            throw new BadRequestException(bundle.getString("Mobile_application_required"));
        }
        String token = userRepository.getMobileTokenByExtension(extension);

        return sendEmptyNotificationToMobileApp(token);
    }

    @Override
    public boolean doesAuthenticatedUserHasPermission(final String pageId, final Integer viewerUserId, final Integer siteId) {
        return userRepository.doesAuthenticatedUserHasPermission(pageId, viewerUserId, siteId);
    }

    /**
     * A new Jersey client with the Jackson JSON provider is built on each call and wrapped in
     * Firebase. The device token is looked up by the user id, and the request's number is the
     * payload.
     */
    private Boolean sendNumberToMobileApp(final User user, final DialNumberRequest request) {
        final ClientConfig cc = new DefaultClientConfig();
        cc.getClasses().add(JacksonJsonProvider.class);
        Client client = Client.create(cc);
        final Firebase firebase = new Firebase(client);
        final String token = userRepository.getUserToken(user.getUserId());

        return notificationSender.sendNotificationToMobileApp(firebase, token, request.getNumber());
    }

    /**
     * Same client setup as sendNumberToMobileApp, but the token is passed in and the payload is
     * null.
     */
    private Boolean sendEmptyNotificationToMobileApp(String token) {
        final ClientConfig cc = new DefaultClientConfig();
        cc.getClasses().add(JacksonJsonProvider.class);
        Client client = Client.create(cc);
        final Firebase firebase = new Firebase(client);

        return notificationSender.sendNotificationToMobileApp(firebase, token, null);
    }

    /**
     * True when the repository reports subordinates or the write permission on "report.scheduled"
     * is above 4. The permission is always fetched, but it is compared only when the first test is
     * false, and a null value then fails when unboxed.
     */
    @Override
    public boolean getSubordinates(final Integer userId) {
        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(userId, "report.scheduled");
        return userRepository.getSubordinates(userId) || write > 4;

    }

    @CachePut(value = "users", key = "'userId_' + #user.userId", cacheManager = "Guava10MinCacheManager")
    public UserDataResponse addUserCache(User user) {

        final UserDataResponse userDataResponse = new UserDataResponse();
        userDataResponse.setResult("success");
        userDataResponse.setExtensions(getBean(UserService.class).getExtensionsByUserId(user.getUserId()));
        userDataResponse.setProfile(getBean(UserService.class).addProfileCache(user.getUserId()));
        userDataResponse.setTelNumbers(getBean(UserService.class).getTelNumbersByUserId(user.getUserId()));

        return userDataResponse;
    }

    /**
     * Always reads the profile from the repository and overwrites the "userProfile" entry; update
     * uses it through addUserCache after a password or locale change.
     */
    @CachePut(value = "userProfile", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    public UserProfileResponse addProfileCache(final Integer userId) {
        return mapToUserProfileResponse(this.userRepository.getUserProfileByUserId(userId));
    }

    /**
     * beforeInvocation = true makes the eviction happen before the empty body runs, so it takes
     * effect even if the call fails.
     */
    @Override
    @CacheEvict(value = "userProfile", key = "'userId_' + #userId", beforeInvocation = true, cacheManager = "Guava10MinCacheManager")
    public void deleteProfileCache(final Integer userId) {
    }

    /**
     * Evicts this user's "users" entry and, through the bean lookup, also the "userProfile" entry
     * for the same id.
     */
    @Override
    @CacheEvict(value = "users", key = "'userId_' + #user.userId", beforeInvocation = true, cacheManager = "Guava10MinCacheManager")
    public void deleteUserCache(final User user) {
        getBean(UserService.class).deleteProfileCache(user.getUserId());
    }

    @Override
    @CacheEvict(value = "extensions", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    public void deleteUserExtension(Integer userId) {
    }

    @Override
    @CacheEvict(value = "users", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllUserCacheValues() {
    }

    @Override
    @CacheEvict(value = "userProfile", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllUserProfileCacheValues() {
    }

    @Override
    @CacheEvict(value = "extensions", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllExtensionsCacheValues() {
    }

    /**
     * Clears the whole "userTelNumbers" cache, just like deleteUserAllTellNumbersCacheValues
     * below.
     */
    @Override
    @CacheEvict(value = "userTelNumbers", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllUserTellNumbersCacheValues() {
    }

    @Override
    @CacheEvict(value = "personnelTelNumbers", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllPersonnelTelNumbersCacheValues() {
    }

    @Override
    @CacheEvict(value = "userTelNumbers", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    public void deleteUserTellNumbersCacheValues(final Integer userId) {
    }

    @Override
    @CacheEvict(value = "userTelNumbers", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteUserAllTellNumbersCacheValues() {
    }


    @Override
    @CacheEvict(value = "personnelTelNumbers", key = "'userId_' + #userId + '_isBillApp_' + #isBillApp", cacheManager = "Guava10MinCacheManager")
    public void deletePersonnelTelNumbersCacheValues(Integer userId, Boolean isBillApp) {

    }

    /**
     * The userId argument plays no part: every "personnelTelNumbers" entry is cleared, the same as
     * the no-argument overload.
     */
    @Override
    @CacheEvict(value = "personnelTelNumbers", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllPersonnelTelNumbersCacheValues(Integer userId) {

    }

    @Override
    public String getCompanyByAPI(String apiKey) {
        return this.companyRepository.getCompanyByAPI(apiKey);
    }

    @Override
    public boolean doesAPIUserExists(String name) {
        return usersRepository.doesAPIUserExists(name);
    }

    @Override
    public void insertCompanyUser(String name) {
        usersRepository.insertCompanyUser(name);
    }

    /**
     * Hands the user and page id to the org permission grantor and returns its map of id lists as
     * is; getHuntMemberList wraps it for the repository query.
     */
    private Map<String,List<Integer>> getFilteredOrganizationList(User user,String pageId){
        Map<String,List<Integer>> orgFiltered= orgPermissionGrantorService.filterOrganizationUserHistory(user,pageId);
        return orgFiltered;
    }

    /**
     * Builds the hunt member table for one hunt group: rows in "data", localized column headers in
     * "headers" and a "title". Each row reports whether the caller may manage that member, based
     * on the caller's write scope for "settings.users.hunt-members".
     */
    @Override
    public Map<Object, Object> getHuntMemberList(Long huntId) {
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The repository receives the organization filter wrapped under the key
        // "huntMemberFiltered".
        Map<String,Map<String,List<Integer>>> orgFiltered = new HashMap<>();
        orgFiltered.put("huntMemberFiltered",getFilteredOrganizationList(user,"settings.users.hunt-members"));
        // The write level and the authorized site and company ids are fetched once and reused for
        // every row's manage_members flag.
        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.users.hunt-members");
        List<Integer> siteIds = settingsSiteRepository.getUserAuthorizedSites(user.getUserId());
        List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());

        // deleteFromPbxByhuntId runs on every list request, before the members are read.
        userRepository.deleteFromPbxByhuntId(huntId);
        List<HuntMembers> huntMembers = userRepository.getHuntMembersById(huntId,orgFiltered);
        ArrayList<Object> members = new ArrayList<>();
        for (HuntMembers entity : huntMembers) {

            // The formatter is created again for each member, so switching to "HH:mm" further down
            // affects only that member's row.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            Map<String, Object> member = new HashMap<>();
            member.put("user_id", entity.getUserId());
            member.put("user_name", entity.getFirstName());
            member.put("extension", entity.getExtension());
            member.put("status", entity.getStatus());
            member.put("default_department", entity.getDepartmentName());
            member.put("default_siteid", entity.getSiteName());
            member.put("title", entity.getTitle());
            member.put("login_status", entity.getLoginStatus());
            member.put("today", entity.getToday());
            member.put("last_24_hours", entity.getLast24Hours());
            member.put("last_30_days", entity.getLast30Days());
            member.put("create_date", dtf.format(entity.getCreateDate()));
            // Because && binds tighter than || and ?: binds loosest, the whole chain is the
            // condition. The flag is 1 only when the member's manage flag is 1 and the caller is
            // an administrator, or the caller has company scope and the member's company is
            // authorized, or the caller has site scope and the member's site is authorized;
            // otherwise it is 0.
            member.put("manage_members", entity.getManageMembers().shortValue() == 1 && write == PermissionTypeEnums.ADMINISTRATOR.getValue() || entity.getManageMembers().shortValue() == 1 && write == PermissionTypeEnums.COMPANY.getValue() && companyIds.contains(entity.getCompanyId()) || entity.getManageMembers().shortValue() == 1 && write == PermissionTypeEnums.SITE.getValue() && siteIds.contains(entity.getSiteId())? 1 : 0);
            // A creator code of 1 shows as the localized "Automatic"; any other code shows as
            // "System".
            member.put("create_by", entity.getCreatedBy().shortValue() == 1 ? bundle.getString("Automatic") : bundle.getString("System"));

            // A missing edit date shows as "-"; otherwise it is shown one minute later than
            // stored.
            member.put("edit_date", entity.getEditDate() == null ? "-" : dtf.format(entity.getEditDate().plusMinutes(1)));
            // A missing editor shows as "-", editor 1 shows as "Automatic", and any other editor
            // id shows as "System".
            member.put("edit_by", entity.getEditedBy() == null ? "-" : entity.getEditedBy() == 1 ? bundle.getString("Automatic") : bundle.getString("System"));
            StringBuilder suspendInfoString = new StringBuilder();
            StringBuilder reactivateString = new StringBuilder();



            // Status 2 rows get a "suspended" text naming the editor, the edit time and the
            // reactivation time, or a fixed ending when no reactivation time is set.
            if (entity.getStatus().equals((short) 2)) {
                if (Objects.nonNull(entity.getReactivateAt())) {
                    LocalDateTime reactivateDateTime = entity.getReactivateAt().plusMinutes(1);
                    LocalDateTime now = LocalDateTime.now();
                    // When the reactivation time and the edit date both fall on today (same day of
                    // year and same year), the formatter becomes "HH:mm". That applies to both
                    // times in the message, so 2 p.m. shows as "14:00" instead of a full date.
                    if(reactivateDateTime.getDayOfYear() == now.getDayOfYear() && reactivateDateTime.getYear() == now.getYear()
                    && entity.getEditDate().getDayOfYear() == now.getDayOfYear()  && entity.getEditDate().getYear() == now.getYear()){
                        dtf = DateTimeFormatter.ofPattern("HH:mm");
                    }
                    reactivateString.append(dtf.format(reactivateDateTime));
                } else {
                    reactivateString.append(bundle.getString("Hunt_member_suspended_message_end"));
                }

                // The bundle pattern gets three values in order: the editor's full name, found
                // through getById(...).get(), the edit time plus one minute, and the reactivation
                // text.
                suspendInfoString.append(MessageFormat.format(bundle.getString("Hunt_member_suspended_message"), this.userRepository.getById(entity.getEditedBy()).get().getFull_name(), dtf.format(entity.getEditDate().plusMinutes(1)), reactivateString));
                member.put("suspended", suspendInfoString);

            }
            members.add(member);
        }
        result.put("data", members);
        // Column headers come from the hunt member header constants, localized through the same
        // bundle.
        result.put("headers", headerUtility.prepareHeaderNames(Constants.Headers.HUNT_MEMBER_LIST_HEADERS, bundle, 2));
        result.put("title", bundle.getString("Hunt_members_title"));
        return result;
    }

    /**
     * Suspends (status 2) or reactivates (status 1) one hunt member. Scope checks come first, then
     * parameter checks. The PBX is changed first, and the repository status is written only when
     * the PBX call does not report false.
     */
    @Override
    public Boolean  updateHunter(HuntMember request) throws BadRequestException, UnprocessableEntityException {

        Integer viewerUserId = ContextManager.get().getUser().getUserId();
        java.util.ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(viewerUserId, "settings.users.hunt-members");
        // The member's company and site ids are read before any permission check, so the lookup
        // runs even for callers who are refused.
        Map<String, Integer> huntMemberOrganization = userRepository.getHuntMemberOrganizationInfo(request);

        // Write levels below SITE are refused, and so is exactly UNIT; any other remaining level
        // passes this line.
        if ((permission.getWriteF() < PermissionTypeEnums.SITE.getValue()) || permission.getWriteF() == PermissionTypeEnums.UNIT.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        // At company scope the member's COMPANYID must be among the caller's authorized companies;
        // at site scope, checked next, the member's SITEID must be among the authorized sites.
        // Other levels skip both lists.
        if (permission.getWriteF() == PermissionTypeEnums.COMPANY.getValue()) {
            List<Integer> autorizedCompanies = companyRepository.getUserAuthorizedCompanies(viewerUserId);
            if (Boolean.FALSE.equals(autorizedCompanies.contains(huntMemberOrganization.get("COMPANYID")))) {
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }
        }
        if (permission.getWriteF() == PermissionTypeEnums.SITE.getValue()) {
            List<Integer> autorizedSites = siteRepository.getUserAuthorizedSites(viewerUserId);
            if (Boolean.FALSE.equals(autorizedSites.contains(huntMemberOrganization.get("SITEID")))) {
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }
        }

        if (Objects.isNull(request.getHuntId()) || Objects.isNull(request.getExtension()) || Objects.isNull(request.getStatus()))
            throw new BadRequestException(bundle.getString("Missing_parameter"));

        // A null suspendFor is accepted. Otherwise it must equal "nextday" or contain "m" or "h":
        // "30m" and "2h" pass, "3d" is rejected.
        if (Objects.nonNull(request.getSuspendFor()) && !request.getSuspendFor().equals("nextday") && !request.getSuspendFor().contains("m") && !request.getSuspendFor().contains("h")){
            throw new UnprocessableEntityException(bundle.getString("Invalid_suspend_for_value"));
        }

        ConnectionProperties connectionProperties;
        // When no PBX connection row exists for this member, the EmptyResultDataAccessException
        // becomes the generic status update error.
        try
        {   connectionProperties = pbxDefinitionRepository.getPbxConnectionInfoByHuntMember(request);

        }catch (EmptyResultDataAccessException emptyResultDataAccessException){
            throw new UnprocessableEntityException(bundle.getString("hunt_member_status_update_error"));
        }

        // On suspension the caller's id and the current time as "yyyy-MM-dd HH:mm:ss" are stored
        // as the last suspend details, but only after the PBX removal succeeded.
        if (request.getStatus() == 2) {
            if (Boolean.FALSE.equals(cucmUtility.removeFromHuntList(connectionProperties, request))) {
                throw new UnprocessableEntityException(bundle.getString("hunt_member_status_update_error"));
            }

            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            request.setLastSuspendUserId((long) viewerUserId);
            request.setLastSuspendDateTime(dateTimeFormatter.format(LocalDateTime.now()));

            return this.userRepository.updateHunterStatus(request);
        } else if (request.getStatus() == 1) {

            if (Boolean.FALSE.equals(cucmUtility.addToHuntList(connectionProperties, request, null, false))) {
                throw new UnprocessableEntityException(bundle.getString("hunt_member_status_update_error"));
            }

            return this.userRepository.updateHunterStatus(request);

        }

        // Any status other than 1 or 2 gets here after the PBX lookup and is refused without
        // touching the PBX.
        throw new UnprocessableEntityException(bundle.getString("hunt_member_status_update_error"));
    }

    /**
     * Adds an extension to a hunt group for callers with ADMINISTRATOR, COMPANY or SITE write
     * scope. The order is: scope check, repository check, PBX state check, PBX add, and finally
     * the repository insert. Scope failures here throw BadRequestException, while other write
     * levels get a bare AuthorizedException.
     */
    @Override
    public void addExtension(HuntMember request) throws Exception, UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        Map<String, Integer> huntMemberOrganization = userRepository.getHuntMemberOrganizationInfo(request);
        ResourceBundle bundle = java.util.ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.users.hunt-members");

        if (writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue() || writePermission == PermissionTypeEnums.COMPANY.getValue() || writePermission == PermissionTypeEnums.SITE.getValue()) {
            if (writePermission == PermissionTypeEnums.COMPANY.getValue()) {
                List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
                if (!companyIds.contains(huntMemberOrganization.get("COMPANYID"))) {
                    throw new BadRequestException(bundle.getString("Unauthorized"));
                }
            } else if (writePermission == PermissionTypeEnums.SITE.getValue()) {
                List<Integer> siteIds = settingsSiteRepository.getUserAuthorizedSites(user.getUserId());
                if (!siteIds.contains(huntMemberOrganization.get("SITEID"))) {
                    throw new BadRequestException(bundle.getString("Unauthorized"));
                }
            }

            // Continues only when doesExtensionExists returns exactly TRUE; false or null ends the
            // call with Extension_add_fail.
            if (!Boolean.TRUE.equals(userRepository.doesExtensionExists(request.getHuntId(), request.getExtension())))
                throw new UnprocessableEntityException(bundle.getString("Extension_add_fail"));

            // The PBX status code is 0 for an inactive hunt group PBX and -1 for a PBX missing
            // from the database; any other value lets the add go ahead.
            int pbxStatus = userRepository.doesAddressExists(request.getHuntId());
            if (pbxStatus == 0)
                throw new UnprocessableEntityException(bundle.getString("Hunt_group_pbx_inactive"));
            else if (pbxStatus == -1) {
                List<Integer> usersToAlert = permissionsRepository.getUsersWithSystemAdminPermissionForWritingByPageId("settings.properties");
                ArrayList<String> emailQueueChannel = new ArrayList<>(Arrays.asList("emailQueue"));
                HashMap<String, Object> alertEmailParameters = new HashMap<>();
                // One notification is sent on the "emailQueue" channel per user with system admin
                // write permission on "settings.properties". The map is cleared after each send,
                // so each message carries a single id key such as "userId1" for the second admin,
                // plus the content and header.
                for (int i = 0; i < usersToAlert.size(); i++) {
                    alertEmailParameters.put("userId" + i, usersToAlert.get(i));
                    alertEmailParameters.put("content", mailUtility.buildContent(Mail.builder().header("Failed To add hunt member").contentHeader("Failed To add hunt member")
                            .contentBody(user.getUserName() + " " + request.getExtension() + " dahilisini hunt gruba eklemeye çalıştı." + " Ancak ilgili hunt grubun PBX veri tabanında tanımlı değil.").build()));
                    alertEmailParameters.put("header", "Failed To dd hunt member");
                    notificationSenderService.sendNotification(emailQueueChannel, alertEmailParameters);
                    alertEmailParameters.clear();
                }

                throw new UnprocessableEntityException(bundle.getString("internal_server_error_message"));
            }

            ConnectionProperties connectionProperties;

            try
            { connectionProperties = pbxDefinitionRepository.getPbxConnectionInfoByHuntMember(request);
            }catch (EmptyResultDataAccessException emptyResultDataAccessException){
                throw new UnprocessableEntityException(bundle.getString("hunt_member_status_update_error"));
            }
            // The PBX add runs before the repository insert, so a false result leaves the
            // repository unchanged.
            if (Boolean.FALSE.equals(cucmUtility.addToHuntList(connectionProperties, request, null, false))) {
                throw new UnprocessableEntityException(bundle.getString("Extension_add_fail"));
            }

            userRepository.addExtension(request.getHuntId(), request.getExtension());
        } else {
            throw new AuthorizedException();
        }


    }

    /**
     * Removes an extension from a hunt group with the same scope rules as addExtension. The
     * extension must exist and the PBX status must be neither -1 nor 0.
     */
    @Override
    public void deleteExtension(HuntMember request) throws Exception, UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Integer> huntMemberOrganization = userRepository.getHuntMemberOrganizationInfo(request);
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.users.hunt-members");

        if (writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue() || writePermission == PermissionTypeEnums.COMPANY.getValue() || writePermission == PermissionTypeEnums.SITE.getValue()) {
            if (writePermission == PermissionTypeEnums.COMPANY.getValue()) {
                List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
                if (!companyIds.contains(huntMemberOrganization.get("COMPANYID"))) {
                    throw new BadRequestException(bundle.getString("Unauthorized"));
                }
            } else if (writePermission == PermissionTypeEnums.SITE.getValue()) {
                List<Integer> siteIds = settingsSiteRepository.getUserAuthorizedSites(user.getUserId());
                if (!siteIds.contains(huntMemberOrganization.get("SITEID"))) {
                    throw new BadRequestException(bundle.getString("Unauthorized"));
                }
            }

            boolean doesExtensionExists = userRepository.doesExtensionExists(request.getHuntId(), request.getExtension());
            if (!doesExtensionExists) {
                throw new UnprocessableEntityException(bundle.getString("extension_not_found"));
            } else {
                int pbxStatus = userRepository.doesAddressExists(request.getHuntId());
                if (pbxStatus == -1 || pbxStatus == 0) {
                    throw new UnprocessableEntityException(bundle.getString("Pbx_access_failed"));
                } else {
                    ConnectionProperties connectionProperties;

                    try
                    { connectionProperties = pbxDefinitionRepository.getPbxConnectionInfoByHuntMember(request);
                    }catch (EmptyResultDataAccessException emptyResultDataAccessException){
                        throw new UnprocessableEntityException(bundle.getString("hunt_member_status_update_error"));
                    }

                    // The repository delete runs before the PBX removal, and its returned count
                    // decides which error follows a failed PBX call.
                    Integer updateControl = userRepository.deleteExtension(request);
                    Boolean removed = cucmUtility.removeFromHuntList(connectionProperties, request);
                        // PBX failure with a count of 0 is reported as an invalid extension or
                        // hunt group. PBX failure with a nonzero count gives
                        // NotAcceptableException, and by then the repository delete has already
                        // run. A successful PBX removal returns normally whatever the count.
                        if (Boolean.FALSE.equals(removed) && updateControl == 0) {
                        throw new UnprocessableEntityException(bundle.getString("Invalid_extension_or_hunt_group"));
                    } else if (Boolean.FALSE.equals(removed) && updateControl != 0) {
                        throw new NotAcceptableException(bundle.getString("Pbx_processing_failed"));
                    }
                }
            }
        } else {
            throw new AuthorizedException();
        }
    }

    /**
     * Runs at login to add the user back to their hunt groups and returns a localized summary; an
     * empty string means nothing was reported. The user is put into ContextManager first, so code
     * reached from here that reads the context sees this user.
     */
    @Override
    public String addRecordToAppAndCiscoWhenLogin(User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        StringBuilder errorMessage = new StringBuilder();
        StringBuilder message = new StringBuilder();

        ContextManager.get().setUser(user);

        try {
            // Work happens only when the login prerequisite check returns 1.
            if (userRepository.checkPrerequisiteLogin(user.getUserName()).intValue() == 1) {
                List<HuntMember> huntMembers = userRepository.getHuntMemberOfGivenUsername(user.getUserName());

                if (Boolean.FALSE.equals(huntMembers.isEmpty())) {
                    ConnectionProperties connectionProperties;
                    try
                    {
                        // The first member's connection info is used for every member. A lookup
                        // failure surfaces here as UnprocessableEntityException and returns the
                        // CUCM password error text at once.
                        connectionProperties = pbxDefinitionRepository.getPbxConnectionInfoByHuntMember(huntMembers.get(0));
                    }catch (UnprocessableEntityException unprocessableEntityException){
                        message.append(bundle.getString("hunt_member_CUCM_password_error"));
                        return message.toString();
                    }

                    // At most the first three memberships are processed. An exception puts the
                    // hunt name into the error list; a false result from addToHuntList is not
                    // checked, so that member still counts as added.
                    huntMembers.stream().limit(3).forEach(huntMember -> {
                        try {
                            cucmUtility.addToHuntList(connectionProperties, huntMember, null, false);
                            userRepository.addExtensionToAppWhenLogin(huntMember.getUserId(), huntMember.getExtension(), huntMember.getHuntId());
                            message.append(' ').append(huntMember.getHuntName()).append(',');
                        } catch (UnprocessableEntityException e) {
                            errorMessage.append(' ').append(huntMember.getHuntName()).append(',');
                        }

                    });

                    // The reactivation record is written for the first member's user after the
                    // loop, whatever the individual outcomes were.
                    userRepository.addReactivateToLoginUser(huntMembers.get(0).getUserId());
                    // Each success adds " name,". For successes A and B out of five members the
                    // text becomes the hunt_member_added prefix, then " A, B" with the last comma
                    // cut, then remaining_hunt_members because more than three exist.
                    if (message.length() > 0) {

                        message.insert(0, bundle.getString("hunt_member_added"));
                        message.setLength(message.length() - 1);
                        message.append(huntMembers.size() > 3 ? bundle.getString("remaining_hunt_members") : "");

                    }
                    // Failed names are appended after the success part, with their last comma cut
                    // and the hunt_member_cannot_add prefix.
                    if (errorMessage.length() > 0) {
                        errorMessage.setLength(errorMessage.length() - 1);
                        message.append(bundle.getString("hunt_member_cannot_add") + errorMessage);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return message.toString();
    }

    /**
     * Removes a batch of members from Cisco in one call, using the first member's connection info.
     * An empty list fails at get(0) before any lookup, and a missing connection row becomes
     * UnprocessableEntityException.
     */
    @Override
    public void removeTimedOutUserFromHuntGroupCisco(List<HuntMember> huntMembers) throws UnprocessableEntityException {
        ConnectionProperties connectionProperties;
        try
        {   connectionProperties = pbxDefinitionRepository.getPbxConnectionInfoByHuntMember(huntMembers.get(0));
        }catch (EmptyResultDataAccessException emptyResultDataAccessException){
            throw new UnprocessableEntityException();
        }
        cucmUtility.removeFromCiscoAsList(connectionProperties, huntMembers);
    }

    /**
     * Runs at logout when the logout prerequisite check returns 1. Every hunt membership is
     * handled, with no limit of three as at login: each is removed from the PBX and suspended in
     * the app, and the reactivation record is then cleared using the token issue date.
     */
    @Override
    public void removeLogoutUserRecord(User user, Date issueDate) throws UnprocessableEntityException {
        StringBuilder errorMessage = new StringBuilder();
        StringBuilder message = new StringBuilder();

        if (userRepository.checkPrerequisiteLogout(user).intValue() == 1) {
            List<HuntMember> huntMembers = userRepository.getHuntMemberOfGivenUsername(user.getUserName());

            if (Boolean.FALSE.equals(huntMembers.isEmpty())) {
                ConnectionProperties connectionProperties;
                try
                { connectionProperties = pbxDefinitionRepository.getPbxConnectionInfoByHuntMember(huntMembers.get(0));
                }catch (EmptyResultDataAccessException emptyResultDataAccessException){
                    throw new UnprocessableEntityException();
                }
                // A member whose PBX removal throws is skipped for the app suspension, and the
                // loop goes on with the next member.
                for (HuntMember huntMember : huntMembers) {
                    try {
                        cucmUtility.removeFromHuntList(connectionProperties, huntMember);
                        userRepository.suspendLogoutUserInApp(user.getUserId(), huntMember.getExtension(), huntMember.getHuntId());
                        message.append(' ').append(huntMember.getHuntName()).append(',');
                    } catch (UnprocessableEntityException e) {
                        errorMessage.append(' ').append(huntMember.getHuntName()).append(',');
                    }
                }
                userRepository.removeReactivateToLogoutUser(user.getUserId(), issueDate);
            }
        }
    }
}
