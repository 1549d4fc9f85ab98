/*
 * Serves company settings: filtered and plain company lists, reading one company, creating,
 * updating and deleting companies, each gated by the caller's read or write level on a settings
 * page. The public methods take the current user from ContextManager and load localized texts from
 * the "messages" bundle for that user's locale. Most return a HashMap with a "status" code plus
 * "entity", "data", "result", "message" or "errors". Writes run fieldCorrection, then
 * mandatoryFieldCheck and name/code uniqueness, then FTP target checks, before any repository
 * write, and re-read the company through getCompany for the response. The ids of companies a user
 * may manage come from a cached lookup that the two evict methods clear.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.CompanyEntity;
import com.evberex.communicationsuite.models.entities.settings.WorkTime;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.settings.FtpProperties;
import com.evberex.communicationsuite.models.settings.responses.CompanyResponse;
import com.evberex.communicationsuite.models.settings.responses.FtpPropertiesResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IFtpPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.ITelNumberRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@SuppressWarnings({"rawtypes", "unchecked"})
@AllArgsConstructor
public class SettingsCompanyService implements ISettingsCompanyService {

    // Used only to copy a changed company name onto users during updateCompany.
    private IUserRepository userProfileRepository;
    // Used only by getCompanyListByUserAndRequest, where the page id comes from the request rather
    // than the fixed "settings.companies" page.
    private IPermissionsService permissionsService;
    private IWorkTimeRepository workTimeRepository;
    // Used only to copy a changed company name onto telephone numbers.
    private ITelNumberRepository telNumberRepository;
    // Used both to block deletion of a company that still has sites and to copy a changed company
    // name onto sites.
    private ISiteUtilityRepository siteUtilityRepository;
    // Holds the "settings.companies" read and write levels that gate getCompanyList, getCompany,
    // deleteCompany, updateCompany and addCompany.
    private IPermissionsRepository permissionsRepository;
    private ISettingsDepartmentRepository departmentRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private IFtpPropertiesRepository ftpPropertiesRepository;
    // Read only in the read branch of getCompanyListByUserAndRequest, to append favourite company
    // reports to the list.
    private IFavouriteReportRepository favouriteReportRepository;

    // Returns a company list for the page named in the request, capped to a row count. The level
    // found for the user on that page decides the mode's access and is passed on to the
    // repository, which uses it with the user id and request to pick the companies. A missing
    // permission or a level below USER ends with status 401 only.
    @Override
    public OrganizationFilterResponse getCompanyListByUserAndRequest(User user, OrganizationFilterRequest request, boolean isWrite) {
        OrganizationFilterResponse response = new OrganizationFilterResponse();
        String pageId = request.getPageId();

        // The "write:" prefix is six characters long, so "write:settings.sites" becomes
        // "settings.sites" before the permission lookup.
        if (pageId.contains("write:")) {
            pageId = pageId.substring(6);
        }
        // This tests the raw id, so any id containing "write" switches to write mode, with or
        // without the prefix; a caller passing isWrite true stays in write mode either way.
        if (request.getPageId().contains("write")) {
            isWrite = true;
        }
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Only the level of the chosen mode is compared; e.g. a user with read at USER and write
        // below it passes in read mode but gets 401 in write mode.
        if (Objects.isNull(userPermission) || (isWrite && userPermission.getWrite() < PermissionTypeEnums.USER.getValue()) || (!isWrite && userPermission.getRead() < PermissionTypeEnums.USER.getValue())) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }

        // In write mode an empty or null result leaves status, row count and data all unset; only
        // a non-empty list sets status 200.
        if (isWrite) { // Calling this for write

            List<CompanyEntity> companyEntities = settingsCompanyRepository.getCompanyListByUserId(userPermission.getWrite(), user.getUserId(), request);
            if (!CollectionUtils.isEmpty(companyEntities)) {                        // List is not empty
                response.setStatus(HttpStatus.OK.value());
                List<CompanyResponse> data = new ArrayList<>(this.mapToCompanyResponseList(companyEntities));

                // rowCount limits only what is returned, while setRowCount reports the full size;
                // e.g. 120 companies and no rowCount give rowCount 120 and data holding the first
                // 50.
                final int rowCountLimit = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 50; // Set 50 as default row count if not provided
                response.setRowCount(data.size());
                // subList returns a view backed by data, and Math.min keeps the end index inside
                // the list when it is shorter than the limit.
                response.setData(data.subList(0, Math.min(rowCountLimit, data.size()))); // Set where to end
            }
        } else {          // Calling this for read

            // Unlike the write branch, read mode sets status 200 even when the repository finds no
            // company.
            List<CompanyEntity> companyEntities = settingsCompanyRepository.getCompanyListByUserId(userPermission.getRead(), user.getUserId(), request);
            response.setStatus(HttpStatus.OK.value());

            List<CompanyResponse> data = new ArrayList<>(this.mapToCompanyResponseList(companyEntities));

            // On every page except sites and departments, favourite company reports are appended
            // after the companies, so they count toward the reported row count and share the same
            // cap.
            if (!pageId.trim().equals("settings.sites") && !pageId.trim().equals("settings.departments")) {
                // add favourite company reports to the list
                List<FavouriteReport> favouriteReports = favouriteReportRepository.getFavouriteReportListByUrlAndName(user.getUserId(), List.of("report/call/%/company"), Arrays.asList("%grid%", "%transfer%", "%subject%"), request.getSearchText());
                // Favourites are looked up by this user, a URL pattern and name patterns
                // containing % plus the request's search text, then turned into CompanyResponse
                // rows with negated ids by mapFrToCompanyResponseList.
                List<CompanyResponse> favReports = this.mapFrToCompanyResponseList(favouriteReports);
                data.addAll(favReports);
            }

            final int rowCountLimit = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 50; // Set 50 as default row count if not provided
            response.setRowCount(data.size());
            response.setData(data.subList(0, Math.min(rowCountLimit, data.size()))); // Set where to end

        }
        return response;
    }

    // Copies id, name, code, description and status into the response; a null entity maps to null,
    // although the list mapper filters nulls out before calling this.
    private CompanyResponse mapToCompanyResponse(CompanyEntity companyEntity) {
        if (Objects.isNull(companyEntity)) {
            return null;
        } else {
            return CompanyResponse.builder()
                    .companyId(companyEntity.getCompanyId())
                    .companyName(companyEntity.getCompanyName())
                    .companyCode(companyEntity.getCompanyCode())
                    .description(companyEntity.getDescription())
                    .status(companyEntity.isStatus())
                    .build();
        }
    }

    // Null or empty input gives Collections.emptyList(), which is immutable; both callers copy the
    // result into a new ArrayList before adding favourites or taking a sub-list.
    private List<CompanyResponse> mapToCompanyResponseList(List<CompanyEntity> companyEntities) {
        if (CollectionUtils.isEmpty(companyEntities)) {
            return Collections.emptyList();
        } else {
            return companyEntities.stream()
                    .filter(Objects::nonNull)
                    .map(this::mapToCompanyResponse)
                    .collect(Collectors.toList());
        }
    }

    // Full FTP mapping including the password; reached only through mapToFtpResponseList, which
    // getCompany uses for editable companies.
    private FtpPropertiesResponse mapToFtpResponse(FtpProperties ftpProperties) {
        if (Objects.isNull(ftpProperties)) {
            return null;
        } else {
            return FtpPropertiesResponse.builder()
                    .ip(ftpProperties.getIp())
                    .port(ftpProperties.getPort())
                    .username(ftpProperties.getUsername())
                    .password(ftpProperties.getPassword())
                    .id(ftpProperties.getId())
                    .name(ftpProperties.getName())
                    .build();
        }
    }

    // Same fields as mapToFtpResponse except the password, which the builder leaves unset. It has
    // no null check, so getCompany filters nulls out of the stream before calling it.
    private FtpPropertiesResponse mapToFtpResponseWithoutPassword(FtpProperties ftpProperties) {
        return FtpPropertiesResponse.builder()
                .ip(ftpProperties.getIp())
                .port(ftpProperties.getPort())
                .username(ftpProperties.getUsername())
                .id(ftpProperties.getId())
                .name(ftpProperties.getName())
                .build();
    }

    // Null or empty input gives an immutable empty list; otherwise each non-null favourite report
    // becomes one CompanyResponse row.
    private List<CompanyResponse> mapFrToCompanyResponseList(List<FavouriteReport> favouriteReports) {
        if (CollectionUtils.isEmpty(favouriteReports)) {
            return Collections.emptyList();
        } else {
            return favouriteReports.stream()
                    .filter(Objects::nonNull)
                    .map(this::mapFrToCompanySettingResponse)
                    .collect(Collectors.toList());
        }
    }

    // The favourite id is negated and narrowed to int, e.g. favourite 17 becomes companyId -17, so
    // these rows differ in sign from the company rows they are listed with. Status is always true
    // and code and description stay unset.
    private CompanyResponse mapFrToCompanySettingResponse(FavouriteReport favouriteReport) {
        if (Objects.isNull(favouriteReport)) {
            return null;
        } else {
            return CompanyResponse.builder()
                    .companyId(-favouriteReport.getId().intValue())
                    .companyName(favouriteReport.getName())
                    .status(true)
                    .build();
        }
    }

    // Unlike mapToCompanyResponseList, empty input here returns a new mutable ArrayList, so the
    // list stored on the company can still be changed.
    private List<FtpPropertiesResponse> mapToFtpResponseList(List<FtpProperties> ftpProperties) {
        if (CollectionUtils.isEmpty(ftpProperties)) {
            return new ArrayList<>();
        } else {
            return ftpProperties.stream()
                    .filter(Objects::nonNull)
                    .map(this::mapToFtpResponse)
                    .collect(Collectors.toList());
        }
    }

    // Lists companies on the "settings.companies" page for a read level of at least 5, passing
    // that level and the user id as a string to the repository. Any lower level puts only status
    // 401, with no message.
    @Override
    public HashMap<String, ?> getCompanyList() {
        HashMap<String, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.companies");

        // This compares against the raw number 5, while the other methods in this class compare
        // against PermissionTypeEnums values.
        if (readPermission >= 5) {
            result.put("data", settingsCompanyRepository.getCompanyList(readPermission, user.getUserId().toString()));
            result.put("status", HttpStatus.OK.value());
        } else {
            result.put("status", HttpStatus.UNAUTHORIZED.value());
        }
        return result;
    }

    // Builds the full view of one company: read level above UNIT, a valid and existing id, an
    // editable flag, the effective work time and the FTP targets, with the API key cleared. Id
    // errors come back through getError with status 422 under the "id" key. updateCompany and
    // addCompany also call it to build their responses.
    @Override
    public HashMap<String, ?> getCompany(HttpHeaders httpHeaders, Integer companyId) {
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<String> errorObjList = new ArrayList<>();
        HashMap<String, ArrayList<String>> errors = new HashMap<>();
        Company company;
        User user = ContextManager.get().getUser();
        // A key missing from the bundle makes getString throw MissingResourceException instead of
        // returning text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "settings.companies");
        Integer readPermission = permission.getReadF();
        Integer writePermission = permission.getWriteF();

        // Read level must be strictly above UNIT; a level equal to UNIT is refused with 401 and
        // the localized Unauthorized text.
        if (readPermission <= PermissionTypeEnums.UNIT.getValue()) {
            result.put("message", bundle.getString("Unauthorized"));
            result.put("status", HttpStatus.UNAUTHORIZED.value());
        } else {
            // Ids are checked only after the permission check. A null or negative id fails with
            // 422 before any database lookup, while zero passes on to the repository.
            if (nullOrNegative(companyId)) {
                errorObjList.add(bundle.getString("Error_Invalid_Company_Id"));
                errors.put("id", errorObjList);
                return getError(errors, bundle.getString("Message_Company_Show_Failed"));
            }
            company = settingsCompanyRepository.getCompany(companyId);
            if (company == null) {
                errorObjList.add(bundle.getString("Error_Company_Not_Found"));
                errors.put("id", errorObjList);
                return getError(errors, bundle.getString("Message_Company_Show_Failed"));
            }
            // distinct drops duplicate ids from the cached list; contains then scans the list,
            // comparing the Integer companyId by value.
            List<Integer> userCompanyList = this.getUserAuthorizedCompanies(user).stream().distinct().collect(Collectors.toList());
            // Editable means write level ADMINISTRATOR, or write level COMPANY when this company
            // is among the user's authorized companies; for any other level the editable field is
            // left as the repository set it.
            boolean editable = writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                    || (writePermission.equals(PermissionTypeEnums.COMPANY.getValue()) && userCompanyList.contains(companyId));
            if (editable) {
                company.setEditable(1);
            }

            // When the company row holds all four work-time fields they are kept and the type is
            // 1. Otherwise all four are taken from the company's work-time definition and the type
            // is 0, e.g. days and hours without a time-out are all replaced.
            if (!Objects.isNull(company.getWork_days())
                    && !Objects.isNull(company.getTime_out())
                    && !Objects.isNull(company.getWork_hour_start())
                    && !Objects.isNull(company.getWork_hour_end())) {
                company.setWork_days_define_type(1);
            } else {
                WorkTime workTime = workTimeRepository.getWorkTimeDefinitionOfCompany(companyId);
                company.setTime_out(workTime.getTimeout());
                company.setWork_days(workTime.getWorkDays());
                company.setWork_hour_start(workTime.getStartHour());
                company.setWork_hour_end(workTime.getEndHour());
                company.setWork_days_define_type(0);
            }

            // Editable callers receive FTP targets with passwords, others receive them without; a
            // null or empty result becomes an empty list in both cases.
            List<FtpProperties> ftpProperties = ftpPropertiesRepository.getFtpPropertiesByCompanyId(companyId, false);
            if (editable) {
                company.setFtpProperties(mapToFtpResponseList(ftpProperties));
            } else if (CollectionUtils.isEmpty(ftpProperties)) {
                company.setFtpProperties(new ArrayList<>());
            } else {
                company.setFtpProperties(ftpProperties.stream()
                        .filter(Objects::nonNull)
                        .map(this::mapToFtpResponseWithoutPassword)
                        .collect(Collectors.toList()));
            }
            // The API key is cleared on every returned entity; addCompany and updateCompany put a
            // newly generated key back on the copy they return.
            company.setApiKey(null);
            result.put("entity", company);
            result.put("status", HttpStatus.OK.value());
        }
        return result;
    }

    // Deletes a company after several gates: read level above UNIT, then write level ADMINISTRATOR
    // or COMPANY for an authorized company, then a valid and existing id, then no remaining
    // departments or sites. On success the company status is updated, its work-time entry is
    // deleted and the map holds result true.
    @Override
    public HashMap<String, ?> deleteCompany(HttpHeaders httpHeaders, Integer companyId) {
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<String> errorObjList = new ArrayList<>();
        HashMap<String, ArrayList<String>> errors = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "settings.companies");

        Integer readPermission = permission.getReadF();
        Integer writePermission = permission.getWriteF();

        if (readPermission <= PermissionTypeEnums.UNIT.getValue()) {
            result.put("message", bundle.getString("Unauthorized"));
            result.put("status", HttpStatus.UNAUTHORIZED.value());
        } else {
            // Authorization comes before id validation, so a COMPANY-level user sending a null id
            // gets 401 rather than 422, because contains(null) does not match any id in the list.
            List<Integer> userCompanyList = this.getUserAuthorizedCompanies(user).stream().distinct().collect(Collectors.toList());
            if (writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                    || (writePermission.equals(PermissionTypeEnums.COMPANY.getValue()) && userCompanyList.contains(companyId))) {
                if (nullOrNegative(companyId)) {
                    errorObjList.add(bundle.getString("Error_Invalid_Company_Id"));
                    errors.put("id", errorObjList);
                    return getError(errors, bundle.getString("Message_Company_Delete_Failed"));
                }
                if (!settingsCompanyRepository.idExist(companyId)) {
                    errorObjList.add(bundle.getString("Error_Company_Not_Found"));
                    errors.put("id", errorObjList);
                    return getError(errors, bundle.getString("Message_Company_Delete_Failed"));
                }
                // Departments are checked before sites; for both blockers the same localized text
                // serves as the field error and the top-level message.
                if (departmentRepository.companyHasDepartment(companyId)) {
                    errorObjList.add(bundle.getString("Error_Company_Has_Department"));
                    errors.put("id", errorObjList);
                    return getError(errors, bundle.getString("Error_Company_Has_Department"));
                }
                if (siteUtilityRepository.companyHasSite(companyId)) {
                    errorObjList.add(bundle.getString("Error_Company_Has_Site"));
                    errors.put("id", errorObjList);
                    return getError(errors, bundle.getString("Error_Company_Has_Site"));
                }
                // The company status is changed first and its work-time entry is deleted second,
                // as two separate repository calls.
                settingsCompanyRepository.updateStatus(companyId);
                workTimeRepository.deleteCompany(companyId);
                result.put("status", HttpStatus.OK.value());
                result.put("result", true);
            } else {
                result.put("message", bundle.getString("Unauthorized"));
                result.put("status", HttpStatus.UNAUTHORIZED.value());
            }
        }
        return result;
    }

    // Updates a company in stages: normalize fields, check write level and company membership,
    // validate the id and its existence, validate fields and name/code uniqueness, and check that
    // FTP targets named for update or removal belong to this company and that removed ones are not
    // in use. Only then does it write work time, copy a new name to related records, apply FTP
    // changes and save the company, returning it as re-read by getCompany.
    @Override
    public HashMap<String, ?> updateCompany(HttpHeaders httpHeaders, Company company, Integer companyId) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<String> errorObjList = new ArrayList<>();
        HashMap<String, ArrayList<String>> errors = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.companies");
        // fieldCorrection runs before the permission check and changes the passed-in company
        // object in place.
        company = this.fieldCorrection(company, true);
        // A write level above UNIT is needed to go further, and even then only ADMINISTRATOR, or
        // COMPANY for one of the user's companies, passes the next check.
        if (writePermission <= PermissionTypeEnums.UNIT.getValue()) {
            result.put("message", bundle.getString("Unauthorized"));
            result.put("status", HttpStatus.UNAUTHORIZED.value());
        } else {
            List<Integer> userCompanyList = this.getUserAuthorizedCompanies(user).stream().distinct().collect(Collectors.toList());
            if (writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                    || (writePermission.equals(PermissionTypeEnums.COMPANY.getValue()) && userCompanyList.contains(companyId))) {
                if (nullOrNegative(companyId)) {
                    errorObjList.add(bundle.getString("Error_Invalid_Company_Id"));
                    errors.put("id", errorObjList);
                    return getError(errors, bundle.getString("Message_Company_Update_Failed"));
                }
                if (!settingsCompanyRepository.idExist(companyId)) {
                    errorObjList.add(bundle.getString("Error_Company_Not_Found"));
                    errors.put("id", errorObjList);
                    return getError(errors, bundle.getString("Message_Company_Update_Failed"));
                }
                // errors is replaced by a new map from mandatoryFieldCheck, so the uniqueness
                // errors below are added to that map.
                errors = this.mandatoryFieldCheck(company, user, true);

                // Name and code uniqueness pass company.getId() from the request body together
                // with true for update mode, not the companyId argument.
                if (!StringUtils.isEmpty(company.getName()) && settingsCompanyRepository.nameTaken(company.getName(), company.getId(), true)) {
                    errorObjList = new ArrayList<>();
                    errorObjList.add(bundle.getString("Error_Exist_Company_Name"));
                    errors.put("name", errorObjList);
                }
                if (!StringUtils.isEmpty(company.getCode()) && settingsCompanyRepository.codeExist(company.getCode(), company.getId(), true)) {
                    errorObjList = new ArrayList<>();
                    errorObjList.add(bundle.getString("Error_Exist_Company_Code"));
                    errors.put("code", errorObjList);
                }
                // When FTP properties are the only failing field, their messages joined by ", "
                // become the top-level message; e.g. {Ftp_properties: [a]} gives message "a". Any
                // other mix uses Message_Company_Insert_Failed.
                if (errors.size() == 1 && errors.containsKey("Ftp_properties")) {
                    return getError(errors, String.join(", ", errors.get("Ftp_properties")));
                }
                if (errors.size() > 0) {
                    return getError(errors, bundle.getString("Message_Company_Insert_Failed"));
                }
                // A new 60-character key is generated only when changeApiKey is TRUE; null and
                // false both leave the key field as sent.
                if (Boolean.TRUE.equals(company.getChangeApiKey())) {
                    company.setApiKey(this.randomAlphaNumeric(60));
                }
                // The company's existing FTP targets are the reference for both checks below: each
                // ftp_id given in ftpSettings or ftpRemove must match the id of one of them once
                // parsed as a long.
                List<FtpProperties> ftpProperties = ftpPropertiesRepository.getFtpPropertiesByCompanyId(companyId, false);
                if (!CollectionUtils.isEmpty(company.getFtpSettings())) {
                    // Entries are cast to LinkedHashMap, so any other Map type would throw
                    // ClassCastException. Entries without ftp_id are new targets and skip the
                    // ownership check; the first unknown id adds Invalid_ftp_Target and ends the
                    // loop.
                    for (Object o : company.getFtpSettings()) {
                        Map<String, Object> ftpProperty = (LinkedHashMap) o;
                        if (ftpProperty.containsKey("ftp_id")) {
                            if (ftpProperties.stream().noneMatch(ftp -> ftp.getId().equals(Long.parseLong(ftpProperty.get("ftp_id").toString())))) {
                                if (errors.containsKey("Ftp_properties")) {
                                    errorObjList = errors.get("Ftp_properties");
                                    errorObjList.add(bundle.getString("Invalid_ftp_Target"));
                                } else {
                                    errorObjList = new ArrayList<>();
                                    errorObjList.add(bundle.getString("Invalid_ftp_Target"));
                                    errors.put("Ftp_properties", errorObjList);
                                }
                                break;
                            }
                        }
                    }
                    // Any earlier error has already returned, so a non-empty map here holds only
                    // Ftp_properties and its joined list becomes the message.
                    if (errors.size() > 0) {
                        return getError(errors, String.join(", ", errors.get("Ftp_properties")));
                    }
                }
                // Each removal is checked for ownership first and then with isFtpInUse; an in-use
                // target adds Inuse_ftp_Target formatted with that target's name and ends the
                // loop. Removal entries without ftp_id were already rejected by
                // mandatoryFieldCheck in update mode.
                if (!CollectionUtils.isEmpty(company.getFtpRemove())) {
                    for (Object o : company.getFtpRemove()) {
                        Map<String, Object> ftpProperty = (LinkedHashMap) o;
                        if (ftpProperty.containsKey("ftp_id")) {
                            if (ftpProperties.stream().noneMatch(ftp -> ftp.getId().equals(Long.parseLong(ftpProperty.get("ftp_id").toString())))
                            ) {
                                if (errors.containsKey("Ftp_properties")) {
                                    errorObjList = errors.get("Ftp_properties");
                                    errorObjList.add(bundle.getString("Invalid_ftp_Target"));
                                } else {
                                    errorObjList = new ArrayList<>();
                                    errorObjList.add(bundle.getString("Invalid_ftp_Target"));
                                    errors.put("Ftp_properties", errorObjList);
                                }
                                break;
                            } else if (ftpPropertiesRepository.isFtpInUse(Long.parseLong(ftpProperty.get("ftp_id").toString()))) {
                                if (errors.containsKey("Ftp_properties")) {
                                    errorObjList = errors.get("Ftp_properties");
                                    // get(0) finds the target here because the noneMatch branch
                                    // above has already ruled out an id missing from
                                    // ftpProperties.
                                    errorObjList.add(MessageFormat.format(bundle.getString("Inuse_ftp_Target"), ftpProperties.stream().filter(f -> f.getId().equals(Long.parseLong(ftpProperty.get("ftp_id").toString()))).collect(Collectors.toList()).get(0).getName()));
                                } else {
                                    errorObjList = new ArrayList<>();
                                    errorObjList.add(MessageFormat.format(bundle.getString("Inuse_ftp_Target"), ftpProperties.stream().filter(f -> f.getId().equals(Long.parseLong(ftpProperty.get("ftp_id").toString()))).collect(Collectors.toList()).get(0).getName()));
                                    errors.put("Ftp_properties", errorObjList);
                                }
                                break;
                            }
                        }
                    }
                    if (errors.size() > 0) {
                        return getError(errors, String.join(", ", errors.get("Ftp_properties")));
                    }
                }
                if (errors.size() > 0) {
                    return getError(errors, bundle.getString("Message_Company_Update_Failed"));
                }

                // Work time is written only for define type 2; for any other non-null type
                // fieldCorrection has already cleared the four work-time fields.
                if (company.getWork_days_define_type() != null && company.getWork_days_define_type() == 2) {
                    workTimeRepository.updateCompany(company, companyId);
                }
                // A non-null name is copied into departments, sites, telephone numbers and users,
                // all before the company row itself is saved.
                if (company.getName() != null) {
                    departmentRepository.changeCompanyName(company, companyId);
                    siteUtilityRepository.changeCompanyName(company, companyId);
                    telNumberRepository.changeCompanyName(company, companyId);
                    userProfileRepository.changeCompanyNameUsers(company, companyId);
                }

                // Entries with ftp_id update that target, with blank fields passed as null;
                // entries without it are added, reading every field without null checks because
                // mandatoryFieldCheck required them for new entries.
                if (!CollectionUtils.isEmpty(company.getFtpSettings())) {
                    for (Object o : company.getFtpSettings()) {
                        Map<String, Object> ftpProperty = (LinkedHashMap) o;
                        if (ftpProperty.containsKey("ftp_id")) {
                            // The port is parsed from its string form, so a JSON number 21 and a
                            // string "21" both become 21.
                            FtpProperties ftpProp = FtpProperties.builder()
                                    .updateUserId(user.getUserId().longValue())
                                    .companyId(companyId)
                                    .name(!StringUtils.isEmpty(ftpProperty.get("destination")) ? ftpProperty.get("destination").toString() : null)
                                    .ip(!StringUtils.isEmpty(ftpProperty.get("server")) ? ftpProperty.get("server").toString() : null)
                                    .username(!StringUtils.isEmpty(ftpProperty.get("user_name")) ? ftpProperty.get("user_name").toString() : null)
                                    .password(!StringUtils.isEmpty(ftpProperty.get("password")) ? ftpProperty.get("password").toString() : null)
                                    .port(!StringUtils.isEmpty(ftpProperty.get("port")) ? Integer.parseInt(ftpProperty.get("port").toString()) : null)
                                    .id(Objects.nonNull(ftpProperty.get("ftp_id")) ? Long.parseLong(ftpProperty.get("ftp_id").toString()) : null)
                                    .build();
                            ftpPropertiesRepository.updateFtpProperty(ftpProp);
                        } else {
                            FtpProperties ftpProp = FtpProperties.builder()
                                    .createUserId(user.getUserId().longValue())
                                    .companyId(companyId)
                                    .name(ftpProperty.get("destination").toString())
                                    .ip(ftpProperty.get("server").toString())
                                    .username(ftpProperty.get("user_name").toString())
                                    .password(ftpProperty.get("password").toString())
                                    .port(Integer.parseInt(ftpProperty.get("port").toString()))
                                    .build();
                            ftpPropertiesRepository.addFtpProperty(ftpProp);
                        }
                    }
                }
                // Removals run after all additions and updates, one repository call per ftp_id
                // parsed as a long.
                if (!CollectionUtils.isEmpty(company.getFtpRemove())) {
                    for (Object o : company.getFtpRemove()) {
                        Map<String, Object> ftpProperty = (LinkedHashMap) o;
                        ftpPropertiesRepository.deleteFtpProperty(Long.parseLong(ftpProperty.get("ftp_id").toString()));
                    }
                }
                // The company row is saved last and then read back through getCompany, which runs
                // its own read check and fills in the effective work time and the visible FTP
                // data.
                settingsCompanyRepository.updateCompany(company, companyId);
                Company updatedCompany = (Company) this.getCompany(httpHeaders, companyId).get("entity");
                // getCompany clears the API key, so the key is put back on the response only when
                // it was regenerated in this call.
                if (Boolean.TRUE.equals(company.getChangeApiKey())) {
                    updatedCompany.setApiKey(company.getApiKey());
                }
                result.put("entity", updatedCompany);
                result.put("status", HttpStatus.OK.value());
            } else {
                result.put("message", bundle.getString("Unauthorized"));
                result.put("status", HttpStatus.UNAUTHORIZED.value());
            }
        }
        return result;
    }

    // Creates a company; only write level ADMINISTRATOR may do so, and any other level gets 401
    // with the Unauthorized text. After normalization, field validation and name/code uniqueness
    // checks, a 60-character API key is generated, the company is inserted, and each FTP setting
    // is added under the new id. The response is the new company as read by getCompany, with its
    // key.
    @Override
    public HashMap<String, ?> addCompany(HttpHeaders httpHeaders, Company company) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.companies");
        // Insert mode turns blank fields into null, defaults the full name to the name and sets
        // verify_number to false when it is missing.
        company = this.fieldCorrection(company, false);

        // intValue unboxes the level, so the comparison is by value; a write level of COMPANY is
        // not enough to create a company.
        if (writePermission.intValue() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            HashMap<String, ArrayList<String>> errors = this.mandatoryFieldCheck(company, user, false);
            // hasLength is true for whitespace-only strings, but fieldCorrection has already
            // turned blank names and codes into null in insert mode.
            if (StringUtils.hasLength(company.getName()) && settingsCompanyRepository.nameTaken(company.getName(), company.getId(), false)) {
                ArrayList<String> errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Error_Exist_Company_Name"));
                errors.put("name", errorObjList);
            }
            if (StringUtils.hasLength(company.getCode()) && settingsCompanyRepository.codeExist(company.getCode(), company.getId(), false)) {
                ArrayList<String> errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Error_Exist_Company_Code"));
                errors.put("code", errorObjList);
            }
            // Same message choice as in updateCompany: FTP errors alone give their joined texts,
            // any other mix gives Message_Company_Insert_Failed.
            if (errors.size() == 1 && errors.containsKey("Ftp_properties")) {
                return getError(errors, String.join(", ", errors.get("Ftp_properties")));
            }
            if (errors.size() > 0) {
                return getError(errors, bundle.getString("Message_Company_Insert_Failed"));
            }

            company.setApiKey(this.randomAlphaNumeric(60));
            Integer companyId = settingsCompanyRepository.addCompany(company);
            // FTP fields are read without null checks; in insert mode mandatoryFieldCheck has
            // required every entry to have destination, server, user name, password and a port of
            // 0 or more.
            if (!CollectionUtils.isEmpty(company.getFtpSettings())) {
                for (Object o : company.getFtpSettings()) {
                    Map<String, Object> ftpProperty = (LinkedHashMap) o;
                    FtpProperties ftpProperties = FtpProperties.builder()
                            .createUserId(user.getUserId().longValue())
                            .companyId(companyId)
                            .name(ftpProperty.get("destination").toString())
                            .ip(ftpProperty.get("server").toString())
                            .username(ftpProperty.get("user_name").toString())
                            .password(ftpProperty.get("password").toString())
                            .port(Integer.parseInt(ftpProperty.get("port").toString()))
                            .build();
                    ftpPropertiesRepository.addFtpProperty(ftpProperties);
                }
            }
            // getCompany clears the key on the entity it returns, so the key generated above is
            // set again for the caller.
            Company createdCompany = (Company) this.getCompany(httpHeaders, companyId).get("entity");
            createdCompany.setApiKey(company.getApiKey());
            result.put("entity", createdCompany);
            result.put("status", HttpStatus.OK.value());
        } else {
            result.put("status", HttpStatus.UNAUTHORIZED.value());
            result.put("message", bundle.getString("Unauthorized"));
        }
        return result;
    }

    // Collects field errors into a map from field key to a list of localized texts; an empty map
    // means the company passed. Update mode allows a null name and treats FTP entries by whether
    // they carry ftp_id, while insert mode requires a name and complete FTP entries. The time-out
    // and define-type-2 work-time rules apply in both modes.
    protected HashMap<String, ArrayList<String>> mandatoryFieldCheck(Company company, User user, boolean isUpdate) {
        // The first two checks and the update-mode blank-name check share this list, so e.g. an
        // invalid name and an invalid full name put one list holding two texts under both "name"
        // and "full_name".
        ArrayList<String> errorObjList = new ArrayList<>();
        HashMap<String, ArrayList<String>> errors = new HashMap<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The character class matches a single quote, double quote, semicolon, backtick, percent,
        // less-than, greater-than or asterisk; the surrounding .* lets matches find it anywhere in
        // the value.
        String forbiddenCharsRegex = "['\";`%<>\\*\\*]";

        if (company.getName() != null && company.getName().matches(".*" + forbiddenCharsRegex + ".*")) {
            errorObjList.add(bundle.getString("Company_name_invalid"));
            errors.put("name", errorObjList);
        }

        // A full name containing such characters is accepted when it equals the name, whose own
        // check has already reported it.
        if (company.getFull_name() != null && (company.getFull_name().matches(".*" + forbiddenCharsRegex + ".*") && !company.getFull_name().equals(company.getName()))) {
            errorObjList.add(bundle.getString("Company_name_invalid"));
            errors.put("full_name", errorObjList);
        }

        if (isUpdate) {
            // Update mode rejects only a name that is present but blank; a null name is allowed
            // here.
            if (company.getName() != null && company.getName().trim().equals("")) {
                errorObjList.add(bundle.getString("Error_Empty_Company_Name"));
                errors.put("name", errorObjList);
            }
            // In update mode an entry without ftp_id is a new target and needs destination,
            // server, user name, password and a port of 0 or more; the first invalid entry ends
            // the loop. A non-numeric port throws NumberFormatException, caught per entry, so
            // checking continues with the next entry.
            if (!CollectionUtils.isEmpty(company.getFtpSettings())) {
                for (Object o : company.getFtpSettings()) {
                    Map<String, Object> ftpProperty = (LinkedHashMap) o;
                    try {
                        if (StringUtils.isEmpty(ftpProperty.get("ftp_id"))
                                && (StringUtils.isEmpty(ftpProperty.get("destination"))
                                || StringUtils.isEmpty(ftpProperty.get("server"))
                                || StringUtils.isEmpty(ftpProperty.get("user_name"))
                                || StringUtils.isEmpty(ftpProperty.get("password"))
                                || Objects.isNull(ftpProperty.get("port"))
                                || (Objects.nonNull(ftpProperty.get("port")) && Integer.parseInt(ftpProperty.get("port").toString()) < 0))
                        ) {
                            errorObjList = new ArrayList<>();
                            errorObjList.add(bundle.getString("Invalid_ftp_property"));
                            errors.put("Ftp_properties", errorObjList);
                            break;
                        } else if (!StringUtils.isEmpty(ftpProperty.get("ftp_id"))
                                && StringUtils.isEmpty(ftpProperty.get("destination"))
                                && StringUtils.isEmpty(ftpProperty.get("server"))
                                && StringUtils.isEmpty(ftpProperty.get("user_name"))
                                && StringUtils.isEmpty(ftpProperty.get("password"))
                                && Objects.isNull(ftpProperty.get("port"))
                                && Objects.nonNull(ftpProperty.get("port"))
                                && Integer.parseInt(ftpProperty.get("port").toString()) < 0
                        ) {
                            errorObjList = new ArrayList<>();
                            errorObjList.add(bundle.getString("Invalid_ftp_property"));
                            errors.put("Ftp_properties", errorObjList);
                            break;
                        }
                    } catch (NumberFormatException e) {
                        errorObjList = new ArrayList<>();
                        errorObjList.add(bundle.getString("Invalid_ftp_property"));
                        errors.put("Ftp_properties", errorObjList);
                    }
                }
            }
            // Every removal entry must carry an ftp_id; the first one without it fails the whole
            // request.
            if (!CollectionUtils.isEmpty(company.getFtpRemove())) {
                for (Object o : company.getFtpRemove()) {
                    Map<String, Object> ftpProperty = (LinkedHashMap) o;
                    if (StringUtils.isEmpty(ftpProperty.get("ftp_id"))) {
                        errorObjList = new ArrayList<>();
                        errorObjList.add(bundle.getString("Invalid_ftp_property"));
                        errors.put("Ftp_properties", errorObjList);
                        break;
                    }
                }
            }
        } else {
            // Insert mode requires a name; since fieldCorrection has already turned a blank name
            // into null, the null check is the one that fires.
            if (company.getName() == null || company.getName().trim().equals("")) {
                errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Error_Empty_Company_Name"));
                errors.put("name", errorObjList);
            }
            // Here the try surrounds the whole loop, so a port such as "abc" records
            // Invalid_ftp_property and ends checking of the remaining entries.
            try {
                if (!CollectionUtils.isEmpty(company.getFtpSettings())) {
                    for (Object o : company.getFtpSettings()) {
                        Map<String, Object> ftpProperty = (LinkedHashMap) o;

                        if (StringUtils.isEmpty(ftpProperty.get("destination"))
                                || StringUtils.isEmpty(ftpProperty.get("server"))
                                || StringUtils.isEmpty(ftpProperty.get("user_name"))
                                || StringUtils.isEmpty(ftpProperty.get("password"))
                                || Objects.isNull(ftpProperty.get("port"))
                                || (Objects.nonNull(ftpProperty.get("port")) && Integer.parseInt(ftpProperty.get("port").toString()) < 0)
                        ) {
                            errorObjList = new ArrayList<>();
                            errorObjList.add(bundle.getString("Invalid_ftp_property"));
                            errors.put("Ftp_properties", errorObjList);
                            break;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Invalid_ftp_property"));
                errors.put("Ftp_properties", errorObjList);
            }
        }

        // A negative time-out fails in either mode; zero and null pass this check.
        if (company.getTime_out() != null && company.getTime_out() < 0) {
            errorObjList = new ArrayList<>();
            errorObjList.add(bundle.getString("Error_Negative_Time_Out"));
            errors.put("time_out", errorObjList);
        }
        // With define type 2, work days, start hour, end hour and time-out are all required,
        // "Invalid date" counts as a missing hour, and the start must come before the end.
        if (company.getWork_days_define_type() != null && company.getWork_days_define_type() == 2) {
            // The order check runs only when all four values are present; e.g. start "17:00" and
            // end "09:00" give 1700 >= 900 and a work_hour error.
            if (company.getWork_days() != null
                    && company.getWork_hour_start() != null && !company.getWork_hour_start().equals("Invalid date")
                    && company.getWork_hour_end() != null && !company.getWork_hour_end().equals("Invalid date")
                    && company.getTime_out() != null
                    && this.workHourConflict(company.getWork_hour_start(), company.getWork_hour_end())) {
                errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Error_Start_Work_Hour_Greater_Than_End_Work_Hour"));
                errors.put("work_hour", errorObjList);
            }
            // Each missing value is reported under its own key, with the same required-fields
            // text.
            if (company.getWork_days() == null) {
                errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Error_WorkHours_StartTime_EndTime_TimeOut_Required"));
                errors.put("work_days", errorObjList);
            }
            // e.g. start null and end "18:00" report
            // Error_WorkHours_StartTime_EndTime_TimeOut_Required under work_hour.
            if (company.getWork_hour_start() == null || company.getWork_hour_start().equals("Invalid date") || company.getWork_hour_end() == null || company.getWork_hour_end().equals("Invalid date")) {
                errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Error_WorkHours_StartTime_EndTime_TimeOut_Required"));
                errors.put("work_hour", errorObjList);
            }
            if (company.getTime_out() == null) {
                errorObjList = new ArrayList<>();
                errorObjList.add(bundle.getString("Error_WorkHours_StartTime_EndTime_TimeOut_Required"));
                errors.put("time_out", errorObjList);
            }
        }
        return errors;
    }


    // Normalizes the request body in place and returns the same object. Update mode trims code and
    // name and turns blank work-time strings into null, trimming any kept values. Insert mode only
    // turns blanks into null without trimming values it keeps, and also defaults the full name and
    // verify_number.
    protected Company fieldCorrection(Company company, boolean isUpdate) {
        if (isUpdate) {
            company.setCode(company.getCode() != null ? company.getCode().trim() : null);
            company.setName(company.getName() != null ? company.getName().trim() : null);
            company.setWork_days(company.getWork_days() != null && !company.getWork_days().trim().equals("") ? company.getWork_days().trim() : null);
            company.setWork_hour_start(company.getWork_hour_start() != null && !company.getWork_hour_start().trim().equals("") ? company.getWork_hour_start().trim() : null);
            company.setWork_hour_end(company.getWork_hour_end() != null && !company.getWork_hour_end().trim().equals("") ? company.getWork_hour_end().trim() : null);

            // In update mode a null full name is left as is; only a blank one takes the already
            // trimmed name.
            if (company.getFull_name() != null && company.getFull_name().trim().equals("")) {
                company.setFull_name(company.getName());
            }
            // Any define type other than 2 clears the four work-time fields so they are neither
            // validated nor written; update mode keeps the type as sent, and a null type clears
            // nothing.
            if (company.getWork_days_define_type() != null && company.getWork_days_define_type() != 2) {
                company.setWork_days(null);
                company.setWork_hour_end(null);
                company.setWork_hour_start(null);
                company.setTime_out(null);
            }
        } else {
            // Values that are not blank stay untrimmed in insert mode, e.g. code " A1 " is stored
            // with its spaces.
            if (company.getCode() != null && company.getCode().trim().equals("")) {
                company.setCode(null);
            }
            if (company.getName() != null && company.getName().trim().equals("")) {
                company.setName(null);
            }
            if (company.getWork_days() != null && company.getWork_days().trim().equals("")) {
                company.setWork_days(null);
            }
            if (company.getWork_hour_end() != null && company.getWork_hour_end().trim().equals("")) {
                company.setWork_hour_end(null);
            }
            if (company.getWork_hour_start() != null && company.getWork_hour_start().trim().equals("")) {
                company.setWork_hour_start(null);
            }
            // A null or blank full name takes the name, which may itself be null by this point.
            if (company.getFull_name() == null || (company.getFull_name() != null && company.getFull_name().trim().equals(""))) {
                company.setFull_name(company.getName());
            }
            if (company.getVerify_number() == null) {
                company.setVerify_number(false);
            }
            // Insert mode also resets any type other than 2 to 0; a null type leaves both the type
            // and the work-time fields untouched.
            if (company.getWork_days_define_type() != null && company.getWork_days_define_type() != 2) {
                company.setWork_days_define_type(0);
                company.setWork_days(null);
                company.setWork_hour_start(null);
                company.setWork_hour_end(null);
                company.setTime_out(null);
            }
        }

        return company;
    }

    // Compares times by removing colons and parsing the rest as integers, e.g. "08:30" gives 830
    // and "17:00" gives 1700, so no conflict. Equal times count as a conflict, and unparsable or
    // null input also returns true.
    protected boolean workHourConflict(String weekdayStartHour, String weekdayEndHour) {
        try {
            Integer startHour = Integer.parseInt(weekdayStartHour.replace(":", ""));
            Integer endHour = Integer.parseInt(weekdayEndHour.replace(":", ""));
            return startHour >= endHour;
        } catch (NumberFormatException | NullPointerException e) {
            return true;
        }
    }


    // Zero counts as a valid id here; only null and negative values are rejected.
    protected boolean nullOrNegative(Integer companyId) {
        return (companyId == null || companyId < 0);
    }

    // Wraps the error map and the top-level message with status 422; callers return this map to
    // the client unchanged.
    protected HashMap<String, ?> getError(HashMap<?, ?> occurredErrors, String errorMessage) {
        HashMap<String, Object> err = new HashMap<>();
        err.put("message", errorMessage);
        err.put("errors", occurredErrors);
        err.put("status", HttpStatus.UNPROCESSABLE_ENTITY.value());
        return err;
    }

    // Cached per user under the key "userId_" plus the id in the "userAuthorizedCompany" cache of
    // Guava10MinCacheManager; a null result is not stored, so the next call asks the repository
    // again.
    @Override
    @Cacheable(value = "userAuthorizedCompany", key = "'userId_' + #user.userId", cacheManager = "Guava10MinCacheManager", unless = "#result == null")
    public List<Integer> getUserAuthorizedCompanies(User user) {
        return settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
    }

    // The body is empty: the annotation's eviction of every entry in the cache is the whole effect
    // of the call.
    @Override
    @CacheEvict(value = "userAuthorizedCompany", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllUserAuthorisedCompaniesCacheValues() {
    }

    // Evicts one user's entry; the key expression must stay identical to the one on
    // getUserAuthorizedCompanies, or the entry it names would not be found.
    @Override
    @CacheEvict(value = "userAuthorizedCompany", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    public void deleteUserAuthorisedCompaniesCacheValues(Integer userId) {
    }

    // Builds a string of token characters, each drawn with SecureRandom from the sixteen
    // characters A–F and 0–9, so 60 characters give an uppercase hexadecimal string carrying 240
    // random bits; a count of 0 returns an empty string.
    protected String randomAlphaNumeric(int token) {
        String alphaNumericString = "ABCDEF0123456789";
        StringBuilder builder = new StringBuilder();
        while (token-- != 0) {
            Random random = new SecureRandom();
            int character = random.nextInt(alphaNumericString.length());
            builder.append(alphaNumericString.charAt(character));
        }
        return builder.toString();
    }

}
