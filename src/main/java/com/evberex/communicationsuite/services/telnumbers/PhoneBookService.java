/*
 * Builds the phonebook card list, the company and label pick lists, and applies edits to a
 * phonebook group, all for the user taken from ContextManager. Reads and edits both look up the
 * user's "phonebook" page permission first: the read level limits which companies are queried and
 * whether numbers are masked, and the write level decides which groups may be changed. Every
 * repository and settings dependency arrives through the constructor and is only read afterwards.
 * Edits are refused while the repository reports an import in progress, and the card list only
 * reports that state back as a flag.
 */
package com.evberex.communicationsuite.services.telnumbers;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.OrganizationIdModel;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookRequestEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneNumberFieldsEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhonebookCompaniesEntity;
import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.settings.responses.users.ExtensionResponse;
import com.evberex.communicationsuite.models.settings.responses.users.TelNumberResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.IPhoneBookRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.telnumbers.IPhoneBookService;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service behind IPhoneBookService; it keeps no per-request state in its fields, so one
 * instance serves all callers.
 */
@Service
public class PhoneBookService implements IPhoneBookService {

    /**
     * Collaborators assigned once in the constructor; userRepository is stored but not read by any
     * method here.
     */
    private  IPropertiesService propertiesService;
     private  ISettingsSiteRepository siteRepository;
     private  IPhoneBookRepository phoneBookRepository;
     private  IPermissionsRepository permissionsRepository;
     private  ISettingsCompanyRepository companyRepository;
     private  ISettingsDepartmentRepository departmentRepository;
     private  IUserRepository userRepository;

    @Override
    public Map<String, Object> getCardList(final String searchText, final Integer offset) {
        User user = ContextManager.get().getUser();
        // Messages for thrown errors are resolved in the caller's own locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
        Boolean isContinue = phoneBookRepository.doesImportContinue();
        // The write level is read up front only to set the "editable" flag on non-type-3 cards.
        int writeF = permissionEntity.getWriteF();

        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();
        List<Integer> companyList = null;
        Integer maxTelLength = propertiesService.getMaxTelLength();

        // A read level below 1 means no phonebook access at all, so nothing is queried.
        if (permissionEntity.getReadF() < 1) {
            throw new AuthorizedException( bundle.getString("Unauthorized"));
        }
        // Levels 1 to 5 restrict the query to the companies the user is authorised for; level 6
        // and above leave companyList null, and that null is what reaches getEntityList.
        if (permissionEntity.getReadF() < 6 && permissionEntity.getReadF() > 0) {
            companyList = this.companyRepository.getAuthorisedCompanyList(user.getUserId(), permissionEntity.getReadF());
            // Company id 0 is the id editTelNumbers stores when a company name is blank, so adding
            // it keeps company-less records in the filter list.
            companyList.add(0);
        }

        List<PhoneBookEntity> phoneBookEntities = phoneBookRepository.getEntityList(searchText, offset, companyList);
        if (CollectionUtils.isEmpty(phoneBookEntities)) {
            // The early return leaves out both "data" and "continuing_import", so callers must
            // cope with a map that has neither key.
            return result;
        }

        // Rows are grouped by type, then by user id; type 3 groups become one merged card per
        // user, every other type yields one card per row.
        Map<Integer, Map<Integer, List<PhoneBookEntity>>> groupedPhoneBookEntities = phoneBookEntities.stream().collect(Collectors.groupingBy(PhoneBookEntity::getType, Collectors.groupingBy(PhoneBookEntity::getUserId)));

        Set<Integer> keys =  groupedPhoneBookEntities.keySet();

        for (Integer key : keys) {
            Map<Integer, List<PhoneBookEntity>> phoneBookEntityList = groupedPhoneBookEntities.get(key);


            Set<Integer> userIds =  phoneBookEntityList.keySet();
            for (Integer userId : userIds) {
                List<PhoneBookEntity> userPhoneBookEntity = phoneBookEntityList.get(userId);
                Map<String, Object> entity = new HashMap<>();

                // A type 3 group holds several rows for one user: a profile row (named, no
                // tmpType), extension rows and telephone rows, told apart in that order of checks.
                if (key == 3) {

                    String affecteds = null;
                    String name = null;
                    ArrayList<ExtensionResponse> extensionList = new ArrayList<>();
                    ArrayList<TelNumberResponse> telNumberList = new ArrayList<>();
                    UserProfileResponse profile = new UserProfileResponse();


                    for (PhoneBookEntity line : userPhoneBookEntity) {
                        // If several rows qualify as the profile row, the last one wins for name,
                        // affected fields and profile.
                        if (Objects.nonNull(line.getName()) && Objects.isNull(line.getTmpType())) {

                            // A null affected-fields value becomes "" so the split below is
                            // skipped rather than failing.
                            affecteds =  Objects.nonNull(line.getAffectedFields()) ? line.getAffectedFields() : "";
                            name = line.getName();

                            profile = UserProfileResponse.builder()
                                                         .site(line.getDefaultSiteName())
                                                         .department(line.getDefaultDepartmentName())
                                                         .profileName(line.getProfileName())
                                                         .title(line.getTitle())
                                                         .locale(line.getLocale())
                                                         .email(line.getEmail())
                                                         .name(line.getName())
                                                         .defaultSiteId(line.getDefaultSiteId())
                                                         .defaultDepartmentId(line.getDefaultDepartmentId())
                                                         .dialChannel(line.getDialChannel())
                                                         .profileId(line.getProfileId())
                                                         .recordNumber(line.getRecordNumber())
                                                         .defaultBossId(line.getDefaultBossId())
                                                         .bossName(line.getBossName())
                                                         .userName(line.getUserName())
                                                         .updateType(line.getUpdateType())
                                                         .jobName(line.getJobName())
                                                         .userType(line.getUserType())
                                                         .build();
                        } else if (Objects.nonNull(line.getExtension())) {
                            extensionList.add(ExtensionResponse.builder()
                                                               .extension(line.getExtension())
                                                               .site(line.getExtensionSiteName())
                                                               .siteId(Integer.valueOf(line.getExtensionSiteId()))
                                                               .department(line.getExtensionDepartmentName())
                                                               .departmentId(Integer.valueOf(line.getExtensionDepartmentId()))
                                                               .build());
                        } else if (Objects.nonNull(line.getTelNo())) {
                            String telNumber = line.getTelNo().toString().trim();

                            // Only numbers one or two digits short of maxTelLength are left-padded
                            // with zeros; for example with maxTelLength 10, an 8-digit value
                            // becomes "00" plus the 8 digits, while a 7-digit value is left as is.
                            if (maxTelLength - telNumber.length() == 2 || maxTelLength - telNumber.length() == 1) {
                                while (telNumber.length() < maxTelLength) {
                                    telNumber = "0" + telNumber;
                                }
                            }

                            telNumberList.add(TelNumberResponse.builder()
                                                               .areaCode(line.getAreaCode().toString())
                                                               .countryCode(line.getCountryCode().toString())
                                                               .description(line.getName())
                                                               .telNo(telNumber).tmpType(line.getTmpType().toString())
                                                               .type(line.getType().toString())
                                                               .build());
                        }
                    }

                    // Type 3 cards use Boolean false here, while other cards use the integers 0
                    // and 1 for the same key.
                    entity.put("editable", false);

                    if (Objects.nonNull(affecteds) && !affecteds.isEmpty()) {
                        // A comma list such as "email,title" becomes ["email", "title"]; the key
                        // is absent when there is nothing to report.
                        entity.put("affected_fields", Arrays.asList(affecteds.split(",")));
                    }
                    entity.put("name",name);
                    entity.put("type", 3);
                    // group_id 0 and a null company name are sent as fixed values for type 3
                    // cards.
                    entity.put("group_id", 0);
                    entity.put("company_name", null);
                    entity.put("profile", profile);
                    entity.put("tel_numbers", telNumberList);
                    entity.put("extensions", extensionList);

                    data.add(entity);
                } else {
                    // Each row is its own card, so entity is replaced on every pass.
                    for (PhoneBookEntity line : userPhoneBookEntity) {
                        List<Object> numberList = new ArrayList<Object>();
                        entity = new HashMap<String, Object>();
                        // The unified string is a "; "-separated list that may end with "; "; that
                        // tail is cut first so the split yields no empty last item, e.g.
                        // "1#2#345=-=7; 1#2#678=home=8; " gives two entries.
                        String numbers = line.getNumbersAsUnifiedString().endsWith("; ") ? line.getNumbersAsUnifiedString().substring(0, line.getNumbersAsUnifiedString().length() - 2) : line.getNumbersAsUnifiedString();
                        List<String> splittedNumbers = new ArrayList<>(Arrays.asList(numbers.split("; ")));
                        for (int i = 0; i < splittedNumbers.size(); i++) {
                            Map<String, Object> number = new HashMap<>();
                            // Each entry must hold three '='-separated parts and its first part
                            // three '#'-separated parts, or the get calls below throw
                            // IndexOutOfBoundsException.
                            List<String> numberDefinitions = new ArrayList<>(Arrays.asList(splittedNumbers.get(i).split("=")));

                                // [countryCode]#[areaCode]#[tel]=[labels]=[id]
                                List<String> phoneNo = new ArrayList<>(Arrays.asList(numberDefinitions.get(0).split("#")));


                            String country = phoneNo.get(0);
                            String area = phoneNo.get(1);
                            String tel = phoneNo.get(2);


                            // The read permission is fetched again for every number of every row;
                            // it depends only on the user, so each call returns the same level.
                            Integer readPermission = this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
                            // The shown number is produced by ReportHelper from the country, area
                            // and local parts, using the caller's id, maxTelLength and message
                            // bundle.
                            String phoneNumberStr = ReportHelper.generateMobilePhoneNumber(user, country, area, tel, 1, Long.parseLong(user.getUserId().toString()), maxTelLength, bundle);

                            // mask the last 4 digits of type 1 numbers for non-admin/company readers
                            boolean isPhoneNumberLongEnough = phoneNumberStr.length() > 4;
                            // Despite its name, hasPermission is true when the reader is neither
                            // administrator nor company level, which is the case that gets masked.
                            boolean hasPermission = readPermission != PermissionTypeEnums.ADMINISTRATOR.getValue() && readPermission != PermissionTypeEnums.COMPANY.getValue();
                            boolean isTypeOne = line.getType() == 1;

                            // Only type 1 rows are masked, and only when the formatted number has
                            // more than four characters, so the replace start below is never
                            // negative; "5551234" becomes "555****".
                            if (isPhoneNumberLongEnough && hasPermission && isTypeOne) {
                                StringBuilder builder = new StringBuilder(phoneNumberStr);
                                builder.replace(phoneNumberStr.length() - 4, phoneNumberStr.length(), "****");
                                phoneNumberStr = builder.toString();
                            }

                            number.put("number", phoneNumberStr);
                            // A label of "-" stands for no label and is sent as null.
                            number.put("labels", numberDefinitions.get(1).equals("-") ? null : numberDefinitions.get(1));
                            number.put("tel_numbers_id", numberDefinitions.get(2));

                            numberList.add(number);
                        }
                        entity.put("numbers", numberList);

                        // Type 2 cards are never editable; other types are editable only for write
                        // level 5 or higher.
                        if (line.getType() == 2) {
                            entity.put("editable", 0);
                        } else {
                            entity.put("editable", writeF < 5 ? 0 : 1);
                        }

                        entity.put("name", line.getName());
                        entity.put("type", line.getType());
                        entity.put("group_id", line.getGroupId());
                        entity.put("company_name", line.getCompany());

                        data.add(entity);
                    }
                }
            }
        }
        // Cards are sorted after grouping because HashMap iteration order is unspecified;
        // String.valueOf turns a null name into "null", which sorts among the n's instead of
        // throwing.
        Collections.sort(data, Comparator.comparing(o -> String.valueOf(o.get("name"))));

        result.put("data", data);
        // Tells the client whether an import is running, since editTelNumbers rejects changes
        // while it is.
        result.put("continuing_import", isContinue);

        return result;
    }

    @Override
    public Map<String, Object> getPhonebookCompanies() {

        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();

        List<PhonebookCompaniesEntity> phonebookCompaniesEntities = phoneBookRepository.getPhonebookCompanies();
        for (PhonebookCompaniesEntity phonebookCompaniesEntity : phonebookCompaniesEntities) {
            Map<String, Object> entity = new HashMap<>();
            entity.put("text", phonebookCompaniesEntity.getDescription());
            entity.put("value", phonebookCompaniesEntity.getCompanyId());
            data.add(entity);
        }
        result.put("data", data);
        return result;

    }

    @Override
    public Map<String, Object> getPhonebookLabels() {

        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();

        List<TelNumberEntity> telNumberEntities = phoneBookRepository.getPhonebookLabels();
        for (TelNumberEntity telNumberEntity : telNumberEntities) {
            Map<String, Object> entity = new HashMap<>();
            // Only labels used more than twice are offered; a label with a count of 2 or less is
            // dropped.
            if (telNumberEntity.getLabelCount() > 2) {
                entity.put("text", telNumberEntity.getLabel());
                entity.put("value", telNumberEntity.getLabelCount());
                data.add(entity);
        }
        }
        result.put("data", data);
        return result;

    }

    @Override
    public void editTelNumbers(final Integer groupId, final PhoneBookRequestEntity entity) throws UnprocessableEntityException, DoesContinueImportException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isContinue = phoneBookRepository.doesImportContinue();
        // Checked first so nothing is read or written while an import is running.
        if (isContinue) {
            throw new DoesContinueImportException();
        }
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "phonebook");

        TelNumbersEntity currentEntity = phoneBookRepository.getTelNumberRecord(groupId);
        // Authorised companies are looked up with the write level here, unlike getCardList, which
        // uses the read level.
        List<Integer> authorizedCompanies = companyRepository.getAuthorisedCompanyList(user.getUserId(), permissionEntity.getWriteF());
        List<Integer> authorizedSites = siteRepository.getAllUserAuthorizedSites(user.getUserId());
        List<Integer> authorizedDepartments = departmentRepository.getUserAuthorizedDepartments(user.getUserId());

        // The group's organisation is resolved two ways; the group-id lookup counts only when it
        // yields exactly one organisation.
        OrganizationIdModel forTelNumberId = phoneBookRepository.getOrganizationsByTelNumbersId(user.getUserId(), groupId);
        List<OrganizationIdModel> forGroupId = phoneBookRepository.getOrganizationsByGroupId(user.getUserId(), groupId);

        // Level 6 may always edit; 5 needs an authorised company, 2 an authorised department, 3 an
        // authorised site, 1 needs the group to belong to the caller, and 4 needs both department
        // and site; any other level fails every branch and is refused.
        if (permissionEntity.getWriteF() != 6 && !(
                        (permissionEntity.getWriteF() == 5 && ((Objects.nonNull(forTelNumberId) && authorizedCompanies.contains(forTelNumberId.getCompanyId())) || (Objects.nonNull(forGroupId) && forGroupId.size() == 1 && authorizedCompanies.contains(forGroupId.get(0).getCompanyId()))))
                                || (permissionEntity.getWriteF() == 2 && ((Objects.nonNull(forTelNumberId) && authorizedDepartments.contains(forTelNumberId.getDepartmentId())) || (Objects.nonNull(forGroupId) && forGroupId.size() == 1 && authorizedDepartments.contains(forGroupId.get(0).getDepartmentId()))))
                                || (permissionEntity.getWriteF() == 3 && ((Objects.nonNull(forTelNumberId) && authorizedSites.contains(forTelNumberId.getSiteId())) || (Objects.nonNull(forGroupId) && forGroupId.size() == 1 && authorizedSites.contains(forGroupId.get(0).getSiteId()))))
                                || (permissionEntity.getWriteF() == 1 && (Objects.nonNull(forGroupId) && forGroupId.size() == 1 && Objects.equals(forGroupId.get(0).getUserId(), user.getUserId())))
                                || (permissionEntity.getWriteF() == 4 && (Objects.nonNull(forTelNumberId) && authorizedDepartments.contains(forTelNumberId.getDepartmentId())
                                && (authorizedSites.contains(forTelNumberId.getSiteId())) || (Objects.nonNull(forGroupId) && forGroupId.size() == 1 && authorizedDepartments.contains(forGroupId.get(0).getDepartmentId()) && authorizedSites.contains(forGroupId.get(0).getSiteId()))))
                        )) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // The combined description is built from the stored record and the request before
        // validation, and stored on the request only once validation passes.
        String newDescription = phoneBookRepository.buildDescription(currentEntity, entity);
        // A group must keep a description or a company name: clearing both, or clearing one while
        // the stored record has none of the other, is rejected; a null field means "unchanged" and
        // never triggers this.
        if ((Objects.nonNull(entity.getDescription()) && entity.getDescription().equals("") && Objects.nonNull(entity.getCompanyName()) && entity.getCompanyName().equals(""))
                || (Objects.nonNull(entity.getDescription()) && entity.getDescription().equals("") && StringUtils.isEmpty(currentEntity.getTelNumberCompaniesDesc()))
                || (Objects.nonNull(entity.getCompanyName()) && entity.getCompanyName().equals("") && StringUtils.isEmpty(currentEntity.getDescription()))) {
            throw new UnprocessableEntityException(bundle.getString("Description_empty_error"));
        }
        entity.setConcattedDescription(newDescription);

        // A null company name leaves the company id untouched; a blank one maps to id 0 and any
        // other name to the id returned by setTelNoCompany.
        if (Objects.nonNull(entity.getCompanyName())) {
            if (entity.getCompanyName().trim().equals("")) {
                entity.setTelNumberCompanyId(0);
            } else {
                entity.setTelNumberCompanyId(phoneBookRepository.setTelNoCompany(entity.getCompanyName()));
            }
        }

        // Changes are sent in this order: delete, relabel, insert, then the group record itself.
        if (Objects.nonNull(entity.getDeletedNumber())) {
            phoneBookRepository.deletePhoneNumber(entity.getDeletedNumber());
        }
        if (Objects.nonNull(entity.getEditedNumber()) && !entity.getEditedNumber().isEmpty()) {
            for (int i = 0; i < entity.getEditedNumber().size(); i++) {
                phoneBookRepository.editLabel(entity.getEditedNumber().get(i));
            }
        }

        if (Objects.nonNull(entity.getAddedNumber()) && !entity.getAddedNumber().isEmpty()) {
            for (int i = 0; i < entity.getAddedNumber().size(); i++) {
                // Added numbers are parsed with "TR" as the default region, so numbers without a
                // country prefix are read as numbers of that region.
                TelNumberEntity telNumbersEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(entity.getAddedNumber().get(i).getNumber(), "TR");

                // A number missing its country code, area code or local part aborts the request;
                // by then the delete, relabels and earlier inserts of this loop have already been
                // sent to the repository.
                if (Objects.isNull(telNumbersEntity) || Objects.isNull(telNumbersEntity.getCountryCode()) || Objects.isNull(telNumbersEntity.getAreaCode()) || Objects.isNull(telNumbersEntity.getTelNo())) {
                    throw new UnprocessableEntityException(bundle.getString("valid_number"));
                }

                phoneBookRepository.insertTelNumber(telNumbersEntity, user.getUserId(), entity, entity.getAddedNumber().get(i).getLabels(), groupId);
            }

        }

        // The group record is updated last, after the requested company id and combined
        // description have been set on entity.
        phoneBookRepository.editRecords(groupId, entity);
    }

    /**
     * Constructor injection of all seven dependencies; none is checked for null here.
     */
    public PhoneBookService(final IPropertiesService propertiesService,
                            final ISettingsSiteRepository siteRepository,
                            final IPhoneBookRepository phoneBookRepository,
                            final IPermissionsRepository permissionsRepository,
                            final ISettingsCompanyRepository companyRepository,
                            final ISettingsDepartmentRepository departmentRepository,
                            final IUserRepository userRepository) {
        this.propertiesService = propertiesService;
        this.siteRepository = siteRepository;
        this.phoneBookRepository = phoneBookRepository;
        this.permissionsRepository = permissionsRepository;
        this.companyRepository = companyRepository;
        this.departmentRepository = departmentRepository;
        this.userRepository = userRepository;
    }

}
