/*
 * Adds a single phone-book entry for the user in the current request context and lists the phone
 * directories a user may see. Adding checks write permission, a non-empty formatted number and
 * that no phone-book import is running, in that order. It then derives a region from the site's
 * numeric country code and splits the number into country code, area code and subscriber number
 * before storing it. Listing takes the user's directories from the repository and filters them by
 * the page_id parameter and the user's write level. Failures surface as exceptions carrying
 * messages from the user's locale bundle.
 */
package com.evberex.communicationsuite.services.telnumbers;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.exceptions.services.UtilException.NotFindTelNumbersCompaniesIdException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.telnumbers.TelNumberDirectory;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.IPhoneBookRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.ITelNumberRepository;
import com.evberex.communicationsuite.services.interfaces.telnumbers.ITelNumbersService;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Service
public class TelNumbersService implements ITelNumbersService {

    private ITelNumberRepository telNumberRepository;
    private IPermissionsRepository permissionsRepository;
    private PhoneNumberFormat formatter;
    private ISettingsSiteRepository settingsSiteRepository;
    private IPhoneBookRepository phoneBookRepository;



    /**
     * Success returns a map with status 200 and result true. Every other outcome throws, so the
     * prefilled status 422 and result false are never returned. The import flag is read before any
     * check but is tested only after the permission and parameter checks, so an unauthorised
     * caller gets the authorisation error even while an import runs.
     */
    @Override
    public Map<String, Object> addNewTelNumber(TelNumbersRequest telNumbersRequest) throws BadRequestException, DoesContinueImportException {
        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),"phonebook");
        Boolean doesImportContinue = phoneBookRepository.doesImportContinue();
        Map<String, Object> result = new HashMap<>();
        result.put("result", false);
        result.put("status", 422);

        // Write levels are compared by enum ordinal, so any level whose ordinal is below COMPANY's
        // is rejected.
        if (permissionEntity.getWriteF() < PermissionTypeEnums.COMPANY.ordinal()) {
            throw new AuthorizedException(messages.getString("You_Are_Not_Authorised_To_Insert_Records_To_Telephone_Directory"));
        }
        if (Objects.isNull(telNumbersRequest.getFormattedNumber()) || telNumbersRequest.getFormattedNumber().isEmpty()) {
            throw new BadRequestException(messages.getString("Insufficient_Parameters"));
        }
        if (doesImportContinue) {
            throw new DoesContinueImportException();
        }
        SiteEntity siteEntity = settingsSiteRepository.getSiteByUser();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The site country is stored as a numeric calling code and must parse as an int, or
        // Integer.parseInt throws NumberFormatException. libphonenumber then maps that code to its
        // main region code, for example 49 to "DE". The region is used to read numbers written
        // without an international prefix.
        String regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(siteEntity.getCountry()));

        // A null result means the number could not be split into parts, which leads to the
        // Unknown_Telno error below.
        TelNumberEntity telEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(telNumbersRequest.getFormattedNumber(), regionCode);
        if (telEntity != null) {

            telNumbersRequest.setCountryCode(telEntity.getCountryCode().toString());
            telNumbersRequest.setAreaCode(telEntity.getAreaCode().toString());
            telNumbersRequest.setTelNumber(telEntity.getTelNo().toString());
            if (Objects.isNull(telNumbersRequest.getCountryCode()) || Objects.isNull(telNumbersRequest.getAreaCode()) || Objects.isNull(telNumbersRequest.getTelNumber())) {
                throw new BadRequestException(messages.getString("Insufficient_Parameters"));
            }
            Boolean insertResult;
            try {
                insertResult = telNumberRepository.addNewTelNumber(telNumbersRequest);
            } catch (NotFindTelNumbersCompaniesIdException e) {
                throw new BadRequestException(messages.getString("invalid_company_id_for_phone_book"));
            }
            // Any non-true insert result, including null, is treated as an existing duplicate
            // number.
            if (Boolean.TRUE.equals(insertResult)) {
                result.replace("status",200);
                result.replace("result",insertResult);
                return result;
            }
            throw new BadRequestException(messages.getString("Telnumbers_Number_Exist_Message"));


        }
        throw new BadRequestException(messages.getString("Unknown_Telno"));
    }

    /**
     * page_id is optional and defaults to "phonebook". The zero-value filter applies only when
     * page_id is sent explicitly as "phonebook" in any letter case; omitting the parameter keeps
     * those entries.
     */
    @Override
    public Map<String, Object> getAuthorisedDirectories(User user, MultiValueMap<String, String> params) {
        Boolean pageIdOpt = false;
        String pageId = "phonebook";
        if (Objects.nonNull(params.get("page_id")) && !StringUtils.isEmpty(params.get("page_id").get(0))) {
            pageIdOpt = true;
            pageId = params.get("page_id").get(0);
        }
        // Permission is read for the resolved page, so the page_id parameter also chooses which
        // write level governs the -1 filter below.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        Map<String, Object> resultAuthorisedDirectory = new HashMap<>();
        Boolean getPrivateDirectories = pageIdOpt && pageId.equalsIgnoreCase("phonebook");
        List<TelNumberDirectory> authorisedDirectoryList = telNumberRepository.getAuthorisedDirectoryList(user);
        if (getPrivateDirectories) {
            authorisedDirectoryList = authorisedDirectoryList.stream().filter(p -> p.getValue() != 0).collect(Collectors.toList());
        }
        // Users with a write level below 6 on that page lose directory entries whose value is -1.
        if (permissionEntity.getWriteF() < 6) {
            authorisedDirectoryList = authorisedDirectoryList.stream().filter(p -> p.getValue() != -1).collect(Collectors.toList());
        }
        resultAuthorisedDirectory.replace("status",200);
        resultAuthorisedDirectory.put("data",authorisedDirectoryList);
        return resultAuthorisedDirectory;

    }

    public TelNumbersService(final ITelNumberRepository telNumberRepository, final IPermissionsRepository permissionsRepository, final PhoneNumberFormat formatter, final ISettingsSiteRepository settingsSiteRepository, final IPhoneBookRepository phoneBookRepository) {
        this.telNumberRepository = telNumberRepository;
        this.permissionsRepository = permissionsRepository;
        this.formatter = formatter;
        this.settingsSiteRepository = settingsSiteRepository;
        this.phoneBookRepository = phoneBookRepository;
    }
}
