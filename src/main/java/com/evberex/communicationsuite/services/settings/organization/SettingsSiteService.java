/*
 * Manages organization sites for the settings screens. It reads one site with its telephone
 * numbers, PBX links and effective work times, lists sites for filters and combo boxes, creates,
 * updates and deactivates sites, and exports the visible sites to an Excel sheet. Every public
 * entry point first checks the caller's permission level for a settings page, taken from the
 * current user in ContextManager or from a passed user id. Writes refuse to run while an import is
 * in progress. After changing data they refresh the site search column, drop the organization
 * import checksum and reload the site through getSiteById. Per-user authorized site ids are cached
 * and can be evicted by two empty methods.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.exceptions.services.UtilException.NotFindTelNumbersCompaniesIdException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.settings.WorkTime;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.settings.responses.SiteResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.ITelNumberRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.repositories.settings.organization.imports.ImportRepository;
import com.evberex.communicationsuite.services.interfaces.cdruploader.ICdrUploaderService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.validator.SiteRequestValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean; all collaborators arrive through the single constructor at the end of the
 * class, and most methods read the acting user from the thread's ContextManager rather than taking
 * it as a parameter.
 */
@Service
public class SettingsSiteService implements ISettingsSiteService {

    private IUserRepository userRepository;
    private IPermissionsService permissionService;
    private IWorkTimeRepository workTimeRepository;
    /**
     * Only used by updateSite, to flag that recipients changed whenever the site's PBX list is
     * replaced.
     */
    private ICdrUploaderService cdrUploaderService;
    private ITelNumberRepository telNumberRepository;
    /**
     * Returns a collection of validation errors; any non-empty result makes addSite or updateSite
     * throw before anything is written.
     */
    private SiteRequestValidator siteRequestValidator;
    private ISiteUtilityRepository siteUtilityRepository;
    private IPermissionsRepository permissionsRepository;
    private ISettingsCompanyRepository companyRepository;
    /**
     * Central repository: loads and stores sites, answers the import-in-progress checks and serves
     * the list, export and PBX queries.
     */
    private ISettingsSiteRepository settingsSiteRepository;
    private IFavouriteReportRepository favouriteReportRepository;
    /**
     * Holds the site-to-PBX relations: inserted on create, replaced on update, removed on delete.
     */
    private ISettingsPbxDefinitionRepository pbxPropertiesRepository;
    /**
     * Used only to drop the organization import checksum after a site is created or updated.
     */
    private ImportRepository importRepository;

    /**
     * Loads one site for the detail view and returns a map with the entity under "entity" and the
     * company's import flag under "continuing_import". addSite and updateSite also reuse it to
     * load and return the stored site, so its permission and existence checks apply there too.
     */
    @Override
    public Map<String, Object> getSiteById(Integer siteId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // Error messages are localized with the caller's locale from the "messages" bundle; the
        // same pattern is used in every method that throws with a message.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permission=this.permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(),
                "settings.sites");
        Integer readPermission=permission.getReadF();
        Integer writePermission=permission.getWriteF();
            // A read level below the COMPANY level is rejected, so users with only user- or
            // site-level read rights cannot open a site's details.
            if(PermissionTypeEnums.COMPANY.getValue()>readPermission) {
                throw new AuthorizedException(rb.getString("Unauthorized"));
            }
            // Existence is checked before loading, so an unknown id fails with a localized message
            // instead of reaching getSiteById on the repository.
            boolean exists = this.siteUtilityRepository.doesSiteExist(siteId);
            if (!exists) {
                throw new UnprocessableEntityException(rb.getString("Site_does_not_exist"));
            }

            SiteEntity siteEntity = this.settingsSiteRepository.getSiteById(siteId);

            List<Object> telNumberList = new ArrayList<>();
            List<TelNumbersEntity> telNumbers = this.siteUtilityRepository.getSiteTelephoneNumbers(siteId);

            // Each number becomes a {text, value} pair for the client's combo box. Example:
            // country 90, area 212, number 5551234 gives "+90 (212) 5551234". Without a country
            // code the text starts with a space: " (212) 5551234". The "text" entry holds the
            // StringBuilder itself, not a String.
            for (TelNumbersEntity entity : telNumbers) {
                StringBuilder number = new StringBuilder();
                Map<String, Object> info = new HashMap<>();
                if (Objects.nonNull(entity.getCountryCode()))
                    number.append("+").append(entity.getCountryCode());
                number.append(" (").append(entity.getAreaCode()).append(") ").append(entity.getTelNo());

                info.put("text", number);
                info.put("value", entity.getTelNumbersId());
                telNumberList.add(info);
            }

            siteEntity.setTelephoneNumbers(telNumberList);
            siteEntity.setPbxIDList(this.siteUtilityRepository.getSitePbx(siteId));

            // Work times come from the site only when all four site-level fields are set; that
            // case is marked with define type 2.
            if (!Objects.isNull(siteEntity.getWorkDays()) && !Objects.isNull(siteEntity.getTimeout())
                    && !Objects.isNull(siteEntity.getStartWorkHour()) && !Objects.isNull(siteEntity.getEndWorkHour())) {
                siteEntity.setWorkDaysDefineType((short) 2);
            } else {
                // Otherwise all four values are replaced by the definition looked up with the
                // site's company id. The define type is 1 when that definition has a unit id and 0
                // when it does not.
                WorkTime workTime = this.workTimeRepository.getWorkTimeDefinitionOfSite(siteEntity.getCompanyId());
                siteEntity.setTimeout(workTime.getTimeout());
                siteEntity.setWorkDays(workTime.getWorkDays());
                siteEntity.setStartWorkHour(workTime.getStartHour());
                siteEntity.setEndWorkHour(workTime.getEndHour());
                siteEntity.setWorkDaysDefineType((short) (workTime.getUnitId() == null ? 0 : 1));
            }
            // Both lists are reduced to distinct ids; they are only used for the contains checks
            // below.
            List<Integer> userCompanyList =
                    this.companyRepository.getUserAuthorizedCompanies(user.getUserId()).stream().distinct().collect(Collectors.toList());
            List<Integer> userSiteList = getUserAuthorizedSites(user).stream().distinct().collect(Collectors.toList());
            // The site is marked editable when write access is ADMINISTRATOR, when it is COMPANY
            // and the site's company is among the user's companies, or when it is SITE and the
            // site is among the user's sites. In any other case the editable value is left as the
            // entity had it.
            if(writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())||
                    (writePermission.equals(PermissionTypeEnums.COMPANY.getValue()) && userCompanyList.contains(siteEntity.getCompanyId()))||
                    (writePermission.equals(PermissionTypeEnums.SITE.getValue()) && userSiteList.contains(siteId))){
                siteEntity.setEditable(1);
            }
            // The import flag is checked per company here, unlike the global doesImportContinue
            // used by the other methods.
            Boolean isContinue=this.settingsSiteRepository.doesCompanyImportContinue(siteEntity.getCompanyId());
            // Collectors.toMap rejects null values, so both the entity and the import flag must be
            // non-null for the map to be built.
            return Stream.of(
                    new AbstractMap.SimpleImmutableEntry<String, Object>("entity", siteEntity)
                    ,new AbstractMap.SimpleImmutableEntry<String, Object>("continuing_import",isContinue))
                    .collect(Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey, AbstractMap.SimpleImmutableEntry::getValue));
    }

    /**
     * Prepares all filtered site list by user and request.
     * Short data is prepared to list on combobox.
     * @param userId the user's id that sent request for site list.
     * @param request params as page id, search text, record limit.
     * @return {@link SiteEntity} {@link List}
     */
    @Override
    public OrganizationFilterResponse getSiteListByUserAndRequest(Integer userId, OrganizationFilterRequest request) {
        // Permission problems are reported through the response status rather than thrown. A
        // missing permission or a read level below USER returns UNAUTHORIZED with no data.
        OrganizationFilterResponse response = new OrganizationFilterResponse();
        Permission userPermission = this.permissionService.userPermissionByUserIdAndPageId(userId,
                request.getPageId());
        if (Objects.isNull(userPermission)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }
        // Queried before the read-level check but only copied into the response on the success
        // path.
        Boolean isContinue=settingsSiteRepository.doesImportContinue();

        if (userPermission.getRead() < PermissionTypeEnums.USER.getValue()) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());

        } else {
            // The user's read level is passed with the user id and request, and the repository
            // uses them to decide which sites come back. Unlike findAllAndNestedFilters, no row
            // limit is applied here.
            List<SiteEntity> siteEntities = this.settingsSiteRepository.getSiteListByUserIdAndCompany(
                    userPermission.getRead(),userId, request);
            response.setStatus(HttpStatus.OK.value());
            response.setRowCount(siteEntities.size());
            response.setData(mapToSiteResponseList(siteEntities));
            response.setContinuingImport(isContinue);

        }

        return response;
    }

    /**
     * Prepares all site list include nested combos.(auth. site and company)
     * Short data is prepared to list on combobox.
     * @param userId the user's id that sent request for site list.
     * @param request light request
     * @param isWrite whether write permission is checked instead of read permission
     * @return {@link SiteEntity} {@link List}
     */
    @Override
    public OrganizationFilterResponse findAllAndNestedFilters(Integer userId, OrganizationFilterRequest request,
                                                              boolean isWrite) {
        // The effective page id and the read/write mode can both come from the request's page id,
        // which overrides the isWrite argument when it mentions "write".
        OrganizationFilterResponse response = new OrganizationFilterResponse();
        String pageId = request.getPageId();

        // substring(6) drops the first six characters, which is the "write:" prefix when the id
        // starts with it; for example "write:settings.sites" becomes "settings.sites".
        if(pageId.contains("write:")){
            pageId = pageId.substring(6);
        }
        // Tested on the original page id, so any id containing "write", with or without the colon,
        // forces the write check even if the caller passed false.
        if(request.getPageId().contains("write")){
            isWrite = true;
        }

        Permission userPermission = this.permissionService.userPermissionByUserIdAndPageId(userId, pageId);
        if (Objects.isNull(userPermission)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }

        Boolean isContinue=settingsSiteRepository.doesImportContinue();

        // && binds tighter than ||, so this reads as (write mode and write level below USER) or
        // (read mode and read level below USER).
        if ( isWrite && (userPermission.getWrite() < PermissionTypeEnums.USER.getValue()) ||
                !isWrite && (userPermission.getRead() < PermissionTypeEnums.USER.getValue())) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        }else{
            if(isWrite) {
                List<SiteEntity> siteEntities = this.settingsSiteRepository.getSiteListByUserIdAndCompany(
                        userPermission.getWrite(),userId, request);
                response.setStatus(HttpStatus.OK.value());
                // Copied into an ArrayList because mapToSiteResponseList may return the immutable
                // empty list, and in read mode favourites are appended to this list.
                List<SiteResponse> data = new ArrayList<>(mapToSiteResponseList(siteEntities));
                // The limit defaults to 50. rowCount reports the full size while data holds at
                // most the limit; for example 120 matches give rowCount 120 and the first 50
                // entries.
                int rowCountLimit = Objects.nonNull(request.getRowCount())? request.getRowCount() : 50;
                response.setRowCount(data.size());
                response.setData(data.subList(0,Math.min(rowCountLimit,data.size())));
            }else {
                List<SiteEntity> siteEntities =
                        this.settingsSiteRepository.getSiteListByUserIdAndCompany(
                                userPermission.getRead(), userId, request);
                response.setStatus(HttpStatus.OK.value());
                List<SiteResponse> data = new ArrayList<>(mapToSiteResponseList(siteEntities));
                // In read mode, favourite call reports whose URL matches "report/call/%/site" and
                // whose name matches the grid, transfer or subject patterns are mixed into the
                // site list. They filter on the same search text. Because they are appended after
                // the real sites, truncation drops favourites before sites.
                List<SiteResponse> favReports = mapFrToSiteResponseList(
                        this.favouriteReportRepository.getFavouriteReportListByUrlAndName(userId,
                                List.of("report/call/%/site"),
                                Arrays.asList("%grid%",
                                        "%transfer%",
                                        "%subject%"), request.getSearchText()
                        ));
                data.addAll(favReports);
                int rowCountLimit = Objects.nonNull(request.getRowCount())? request.getRowCount() : 50;
                response.setRowCount(data.size());
                response.setData(data.subList(0,Math.min(rowCountLimit,data.size())));
            }
            // Both branches report the global import flag only when the caller was authorized.
            response.setContinuingImport(isContinue);
        }

        return response;
    }

    /**
     * Returns the PBXs linked to a site, filtered by search text, under the "data" key. The check
     * uses the trunks settings page, not the sites page.
     */
    @Override
    public Map<String, Object> getPbxListBySiteId(Integer siteId,String search) {
        Map<String, Object> response = new HashMap<>();
        Permission userPermission = this.permissionService.userPermissionByUserIdAndPageId(
                ContextManager.get().getUser().getUserId(), "settings.trunks");

        // A missing permission or a read level below COMPANY throws AuthorizedException. Whether
        // the write level equals exactly 6 is passed to the repository as a boolean flag.
        if (!Objects.isNull(userPermission) && userPermission.getRead() >= PermissionTypeEnums.COMPANY.getValue()) {
            response.put("data", this.settingsSiteRepository.getPbxListBySites(siteId,Objects.equals(userPermission.getWrite(), 6),search));
        } else {
            throw new AuthorizedException();
        }
        return response;
    }

    /**
     * Mirror of getPbxListBySiteId in the other direction: sites linked to one PBX, with the same
     * trunks-page check and the same write-level-6 flag.
     */
    @Override
    public Map<String, Object> getSiteListByPbxId(Integer pbxId, String search) {
        Map<String, Object> response = new HashMap<>();
        Permission userPermission = this.permissionService.userPermissionByUserIdAndPageId(
                ContextManager.get().getUser().getUserId(), "settings.trunks");

        if (!Objects.isNull(userPermission) && userPermission.getRead() >= PermissionTypeEnums.COMPANY.getValue()) {
            response.put("data", this.settingsSiteRepository.getSiteListByPbxId(pbxId,Objects.equals(userPermission.getWrite(), 6),search));
        } else {
            throw new AuthorizedException();
        }
        return response;
    }

    /**
     * Cached per user under the key "userId_<id>" in the ten-minute cache manager. A null result
     * is not cached, so the next call queries again.
     */
    @Override
    @Cacheable(value = "userAuthorizedSite", key = "'userId_' + #user.userId", cacheManager = "Guava10MinCacheManager", unless="#result == null")
    public List<Integer> getUserAuthorizedSites(final User user) {
        return this.settingsSiteRepository.getUserAuthorizedSites(user.getUserId());
    }

    /**
     * The body is empty on purpose: the annotation alone clears every user's cached site list when
     * the method is called.
     */
    @Override
    @CacheEvict(value = "userAuthorizedSite", allEntries = true, cacheManager = "Guava10MinCacheManager")
    public void deleteAllUserAuthorisedSiteCacheValues() {}

    /**
     * Evicts only one user's entry; the key expression must match the one on
     * getUserAuthorizedSites for the eviction to hit.
     */
    @Override
    @CacheEvict(value = "userAuthorizedSite", key = "'userId_' + #userId", cacheManager = "Guava10MinCacheManager")
    public void deleteUserAuthorisedSiteCacheValues(Integer userId) {}

    /**
     * Null or empty input gives an immutable empty list. Null elements are skipped, so the result
     * never contains nulls.
     */
    private List<SiteResponse> mapToSiteResponseList(List<SiteEntity> siteEntities) {
        if (CollectionUtils.isEmpty(siteEntities)) {
            return Collections.emptyList();
        }

        return siteEntities
                .stream()
                .filter(Objects::nonNull)
                .map(this::mapToSiteResponse)
                .collect(Collectors.toList());
    }
    /**
     * Copies only id, name, description, code and status; work times, numbers and PBX links are
     * not part of the combo-box response.
     */
    private SiteResponse mapToSiteResponse(SiteEntity siteEntity) {
        if (Objects.isNull(siteEntity)) {
            return null;
        }

        return SiteResponse.builder()
                .siteId(siteEntity.getSiteId())
                .siteName(siteEntity.getSiteName())
                .description(siteEntity.getDescription())
                .siteCode(siteEntity.getSiteCode())
                .status(siteEntity.getStatus())
                .build();
    }
    /**
     * Same null and empty handling as mapToSiteResponseList, applied to favourite reports.
     */
    private List<SiteResponse> mapFrToSiteResponseList(List<FavouriteReport> favouriteReports) {
        if (CollectionUtils.isEmpty(favouriteReports)) {
            return Collections.emptyList();
        }

        return favouriteReports
                .stream()
                .filter(Objects::nonNull)
                .map(this::mapFrToSiteSettingResponse)
                .collect(Collectors.toList());
    }

    /**
     * Example: a favourite report with id 7 becomes a site entry with id -7, its report name and
     * status 1; description and code stay unset.
     */
    private SiteResponse mapFrToSiteSettingResponse(FavouriteReport favouriteReport) {
        if (Objects.isNull(favouriteReport)) {
            return null;
        }

        // favourite reports get negative ids so they don't collide with real site ids
        return SiteResponse.builder()
                .siteId(-favouriteReport.getId().intValue())
                .siteName(favouriteReport.getName())
                .status(1)
                .build();
    }
    /**
     * Sets the site entity's status to inactive.
     * It also deletes the site's pbx relations and work times and sets its tel numbers inactive.
     *
     * @param siteId id of the site wil be deleted
     * @throws UnprocessableEntityException when the site is already inactive or still has active users.
     * @throws DoesContinueImportException  when there is still any working import.
     */
    @Override
    public void deleteSite(Long siteId) throws UnprocessableEntityException, DoesContinueImportException {
        // Checks run in a fixed order: write level, running import, already inactive, active
        // users. Only then are the site and its relations changed.
        User user = ContextManager.get().getUser();
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity=this.permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),"settings.sites");
        // Fetched before the permission check but only acted on after it, so an unauthorized
        // caller gets the authorization error first.
        Boolean isContinue=settingsSiteRepository.doesImportContinue();
            // A write level below 5 on the sites page is rejected; addSite and updateSite use the
            // same threshold.
            if (permissionEntity.getWriteF() < 5) {
                throw new AuthorizedException(rb.getString("Unauthorized"));
            }
            if(isContinue){
                throw new DoesContinueImportException();
            }
            if(!this.settingsSiteRepository.isSiteActive(siteId)){
                throw new UnprocessableEntityException(rb.getString("Site_already_inactive"));
            }
            if (this.settingsSiteRepository.doesSiteHasActiveUser(siteId)) {
                throw new UnprocessableEntityException(rb.getString("Site_has_users"));
            }
            // The site is deactivated rather than removed. PBX links and site work times are
            // deleted, the site's numbers are set inactive, and the search column for this site is
            // rebuilt last so it sees the other changes.
            this.settingsSiteRepository.setInactiveSiteAndRelatedRecords(siteId, user.getUserId());
            this.pbxPropertiesRepository.deleteBySiteId(siteId);
            this.workTimeRepository.deleteSiteWorkTimeForSite(siteId);
            this.telNumberRepository.setTelNoInactiveOfSites(siteId);
            this.siteUtilityRepository.updateSiteSearchColumn(siteId);
    }

    /**
     * Sets the site active with pbx and undefined user.
     * The site details and relations should be valid.
     *
     * @param site which includes site information
     * @throws UnprocessableEntityException when the site is not valid
     * @throws BadRequestException          when there is bad request
     * @throws DoesContinueImportException  when there is still any working import.
     */
    @Override
    public SiteEntity addSite(SiteEntity site) throws UnprocessableEntityException, BadRequestException, DoesContinueImportException {
        User user = ContextManager.get().getUser();
        // Placeholder until addSite on the repository returns the new site's id.
        Integer id=0;
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity=this.permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),"settings.sites");
            if (permissionEntity.getWriteF() < 5) {
                throw new AuthorizedException(rb.getString("Unauthorized"));
            }
            Boolean isContinue=settingsSiteRepository.doesImportContinue();
            // The stored name is prefixed with the company name before validation. For example,
            // company "Acme" and name "Istanbul" give "Acme, Istanbul". A null name stays null so
            // the validator can reject it.
            String companyName=this.companyRepository.getCompanyNameById(site.getCompanyId());
            site.setSiteName(site.getSiteName()==null ? null : companyName.concat(", ").concat(site.getSiteName()));
            // Validation runs before the import check, so an invalid site is reported even while
            // an import is running.
            if(siteRequestValidator.checkInsertProcess(site).size()>0){
                throw new UnprocessableEntityException();
            }
            if(isContinue){
                throw new DoesContinueImportException();
            }
            // The returned id ties together every related insert below: PBX links, work time
            // record, undefined users and telephone numbers.
            id=this.settingsSiteRepository.addSite(site);
            this.pbxPropertiesRepository.insert(id,site.getPbxIDList());
            this.workTimeRepository.insertRecordForSite(id,site);
            // Boolean.TRUE.equals treats a null flag as false. Without the flag, the existing
            // undefined users and extensions are reassigned to the new site instead of one unified
            // undefined user being created.
            if (Boolean.TRUE.equals(site.getUnifiedUnDefinedUser())) {
                this.userRepository.insertUnifiedUndefinedUser(site.getSiteName(),
                        id, rb.getString("Undefined"), user.getUserId());
            }else{
                this.userRepository.editUndefinedUsersAndExtensions(site,user.getUserId(),id);
            }
            // Each parsed number is stored as a phone-book entry for the new site: type 2, one
            // line, empty label, and the prefixed site name as description. A
            // NotFindTelNumbersCompaniesIdException from the repository is turned into a localized
            // BadRequestException.
            if (!CollectionUtils.isEmpty(site.getParsedTelephoneNumbers())){
                for(TelNumberEntity telNumberEntity : site.getParsedTelephoneNumbers()){
                    TelNumbersRequest telNumbersRequest = new TelNumbersRequest();
                    telNumbersRequest.setAreaCode(telNumberEntity.getAreaCode().toString());
                    telNumbersRequest.setCountryCode(telNumberEntity.getCountryCode().toString());
                    telNumbersRequest.setTelNumber(telNumberEntity.getTelNo().toString());
                    telNumbersRequest.setDescription(site.getSiteName());
                    telNumbersRequest.setSiteId(id);
                    telNumbersRequest.setCompanyId(site.getCompanyId());
                    telNumbersRequest.setType(2);
                    telNumbersRequest.setLineCount(1);
                    telNumbersRequest.setLabel("");
                    try {
                        this.telNumberRepository.addNewTelNumber(telNumbersRequest);
                    } catch (NotFindTelNumbersCompaniesIdException e) {
                        throw new BadRequestException(rb.getString("invalid_company_id_for_phone_book"));
                    }

                }

            }
            // Here null is passed rather than the new site id, unlike deleteSite and updateSite.
            this.siteUtilityRepository.updateSiteSearchColumn(null);
            this.importRepository.removeChecksumForOrganizationUpdate();
            // Reloading through getSiteById returns the stored, formatted entity. It also
            // re-applies that method's read check, so a caller without COMPANY-level read gets
            // AuthorizedException after the site has already been written.
            return (SiteEntity) this.getSiteById(id).get("entity");
    }

    /**
     * Updates an existing site and its relations. Site's id source is pathVariable.
     * Site name is concated with company name. Undefined user names are updated with the site name too.
     *
     * @param siteId id of the site to be updated.
     * @param site   the site information to be saved.
     * @throws UnprocessableEntityException when site couldn't be valid.
     * @throws BadRequestException          when request has invalid param.
     * @throws DoesContinueImportException  when there is still any working import.
     */
    @Override
    public SiteEntity updateSite(Long siteId, SiteEntity site) throws UnprocessableEntityException, BadRequestException, DoesContinueImportException {

        User user = ContextManager.get().getUser();
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = this.permissionsRepository
                .getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.sites");
        // Same write-level and running-import checks as deleteSite. Here both happen before any
        // data is loaded or validated.
        Boolean isContinue = settingsSiteRepository.doesImportContinue();
        if (permissionEntity.getWriteF() < 5) {
            throw new AuthorizedException(rb.getString("Unauthorized"));
        }
        if (isContinue) {
            throw new DoesContinueImportException();
        }

        // Loading through getSiteById also checks the caller's read level and that the site
        // exists. parseInt on the Long's text fails for ids outside the int range.
        SiteEntity currentSiteEntity = (SiteEntity) this.getSiteById(Integer.parseInt(siteId.toString())).get("entity");
        // The company name comes from the stored site, not from the request, so prefixing follows
        // the site's current company.
        String companyName = companyRepository.getCompanyNameById(currentSiteEntity.getCompanyId());

        // A non-empty name is prefixed only if it does not already contain the company name.
        // "Branch" under "Acme" becomes "Acme, Branch", while "Acme, Branch" is left alone.
        if (Objects.nonNull(site.getSiteName()) && !site.getSiteName().contains(companyName) && !site.getSiteName().equals("".trim())) {
            site.setSiteName(companyName.concat(", ").concat(site.getSiteName()));
        }
        // An empty name becomes null, so the undefined-user rename below is skipped and the
        // unified user falls back to the current name.
        if (Objects.nonNull(site.getSiteName()) && site.getSiteName().equals("".trim())) {
            site.setSiteName(null);
        }
        // A missing country code is taken from the stored site so the validator sees a complete
        // value.
        if (Objects.isNull(site.getSiteCountryCode())) {
            site.setSiteCountryCode(currentSiteEntity.getSiteCountryCode());
        }
        if (this.siteRequestValidator.checkUpdateProcess(siteId, site).size() > 0) {
            throw new UnprocessableEntityException();
        }
        this.settingsSiteRepository.updateSite(siteId, site);
        // A non-null PBX list replaces every existing link: the old relations are deleted, then
        // the new ones inserted, and an empty list leaves the site with none. A null list keeps
        // the current links and does not flag the CDR uploader.
        if (Objects.nonNull(site.getPbxIDList())) {
            this.pbxPropertiesRepository.deleteFromPbxsitesBySiteId(siteId);
            this.pbxPropertiesRepository.insert(Integer.parseInt(siteId.toString()), site.getPbxIDList());
            this.cdrUploaderService.setIsRecipientsChanged(true);
        }
        // Work times are touched only when the request states a define type.
        if (Objects.nonNull(site.getWorkDaysDefineType())) {
            this.workTimeRepository.updateSiteWorkTimes(siteId, site);
        }
        // Listed numbers are added with the same defaults as in addSite, using the request's
        // company id. Numbers in deletedTelNumbers are set inactive for this site afterwards.
        if (!CollectionUtils.isEmpty(site.getParsedTelephoneNumbers())) {
            for (TelNumberEntity telNumberEntity : site.getParsedTelephoneNumbers()) {
                TelNumbersRequest telNumbersRequest = new TelNumbersRequest();
                telNumbersRequest.setAreaCode(telNumberEntity.getAreaCode().toString());
                telNumbersRequest.setCountryCode(telNumberEntity.getCountryCode().toString());
                telNumbersRequest.setTelNumber(telNumberEntity.getTelNo().toString());
                telNumbersRequest.setDescription(site.getSiteName());
                telNumbersRequest.setSiteId(Integer.parseInt(siteId.toString()));
                telNumbersRequest.setCompanyId(site.getCompanyId());
                telNumbersRequest.setType(2);
                telNumbersRequest.setLineCount(1);
                telNumbersRequest.setLabel("");
                try {
                    this.telNumberRepository.addNewTelNumber(telNumbersRequest);
                } catch (NotFindTelNumbersCompaniesIdException e) {
                    throw new BadRequestException(rb.getString("invalid_company_id_for_phone_book"));
                }
            }
        }
        if (Objects.nonNull(site.getDeletedTelNumbers())) {
            this.telNumberRepository.setTelNoInactive(site.getDeletedTelNumbers(), siteId);
        }

        // Switching the unified undefined user off, when the stored flag is true and the request
        // flag is false, deactivates that user for the site.
        if (Boolean.TRUE.equals(
                currentSiteEntity.getUnifiedUnDefinedUser() && Objects.nonNull(site.getUnifiedUnDefinedUser()))
                && !site.getUnifiedUnDefinedUser()) {
            this.siteUtilityRepository.setInactiveUndefinedUser(siteId, user.getUserId());
        }
        // Switching it on removes the separate undefined ungrouped records first, then creates one
        // unified user named after the new site name, or the stored name when none was sent. The
        // stored name is prefixed with the company name if needed, so the fallback matches the
        // naming rule.
        if (!(currentSiteEntity.getUnifiedUnDefinedUser()) && Objects.nonNull(site.getUnifiedUnDefinedUser()) &&
                site.getUnifiedUnDefinedUser()) {
            this.siteUtilityRepository.deleteUndefinedUngrouppeds(site, currentSiteEntity, user.getUserId());
            if (Objects.nonNull(currentSiteEntity.getSiteName()) && !currentSiteEntity.getSiteName().contains(companyName) && !currentSiteEntity.getSiteName().equals("".trim())) {
                currentSiteEntity.setSiteName(companyName.concat(", ").concat(currentSiteEntity.getSiteName()));
            }
            this.userRepository.insertUnifiedUndefinedUser(Objects.nonNull(site.getSiteName()) ?
                            site.getSiteName() : currentSiteEntity.getSiteName(),
                    Integer.parseInt(siteId.toString()), rb.getString("Undefined"), user.getUserId());
        }
        // Undefined users are renamed from the stored name to the new one. The stored name may
        // just have been prefixed above.
        if (Objects.nonNull(site.getSiteName())) {
            this.siteUtilityRepository.updateUndefinedUserName(siteId, user.getUserId(),
                    currentSiteEntity.getSiteName(), site.getSiteName());
        }

        // Same closing steps as addSite, but with this site's id. The returned entity is reloaded,
        // so it reflects every change made above.
        this.siteUtilityRepository.updateSiteSearchColumn(siteId);
        this.importRepository.removeChecksumForOrganizationUpdate();

        return (SiteEntity) this.getSiteById(Integer.parseInt(siteId.toString())).get("entity");
    }

    /**
     * Prep. the site list for giving ouptput to the client. It return Xlsx.
     *
     * @param user    {@link User} who send request.
     * @param request includes filter params to get data.
     * @return the {@link ByteArrayOutputStream} to give client.
     * @throws UnprocessableEntityException when user has empty list or the workbook couldn't be written.
     */
    @Override
    public ByteArrayOutputStream getExportList(User user, OrganizationFilterRequest request) throws UnprocessableEntityException {
        // Builds an in-memory .xlsx of the sites the user may export: one bold header row, one row
        // per site, comments on the last three headers, the header row frozen and an auto-filter
        // on it.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A read level below 5 on the organisation export page is rejected.
        Integer readPermission = this.permissionService.userPermissionByUserIdAndPageId(user.getUserId(),"settings.organisation.export").getRead();
        if (readPermission< 5) {
            throw new AuthorizedException(rb.getString("Unauthorized"));
        }

        List<SiteEntity> sites = this.settingsSiteRepository.getExportList(readPermission,user.getUserId(),request);
        // An empty result is reported as a localized error instead of returning a sheet with only
        // headers.
        if(sites.isEmpty()){
            throw new UnprocessableEntityException(rb.getString("Export_Empty"));
        }
        // Thirteen columns, indices 0 to 12. The data loop below writes the same order. The
        // timeout header gets the localized minute abbreviation in parentheses.
        ArrayList<String> headers = new ArrayList<>(Arrays.asList
                (rb.getString("Company_name"), rb.getString("SITENAME"),
                        rb.getString("Site_code"),  rb.getString("Description"), rb.getString("Country"),
                        rb.getString("City"), rb.getString("Used_pbxs"), rb.getString("Unified_undefined_users"),
                        rb.getString("Extension_range"), rb.getString("Tel_numbers"),
                        rb.getString("Work_hours"), rb.getString("Workdays"),
                        rb.getString("Timeout").concat(" (").concat(rb.getString("Short_minute")).concat(")")));
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(rb.getString("Site_export"));
        CreationHelper factory = workbook.getCreationHelper();
        // One anchor object is reused; each comment case resets all four corners before creating
        // its comment, so the earlier settings do not leak into the next comment.
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setRow1(0);

        XSSFFont fontForHeader = workbook.createFont();
        fontForHeader.setBold(true);

        XSSFCellStyle headerFont = workbook.createCellStyle();
        headerFont.setFont(fontForHeader);

        XSSFRow row;
        XSSFCell cell;

        row = sheet.createRow(0);
        for (int i = 0; i < headers.size(); i++) {
            cell = row.createCell(i);
            cell.setCellValue(headers.get(i));
            // Headers 10, 11 and 12 (work hours, workdays, timeout) get explanatory cell comments.
            // Each comment box starts one column to the right of its header and spans five columns
            // over rows 1 to 5.
            if (i == 10) {
                anchor.setCol1(11);
                anchor.setCol2(16);
                anchor.setRow1(1);
                anchor.setRow2(5);
                Drawing drawing = sheet.createDrawingPatriarch();
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(factory.createRichTextString(rb.getString("Site_work_hours_comment")));
                cell.setCellComment(comment);
            }else if(i==11) {
                anchor.setCol1(12);
                anchor.setCol2(17);
                anchor.setRow1(1);
                anchor.setRow2(5);
                Drawing drawing = sheet.createDrawingPatriarch();
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(factory.createRichTextString(rb.getString("Site_work_days_comment")));
                cell.setCellComment(comment);
            }else if(i==12) {
                anchor.setCol1(13);
                anchor.setCol2(18);
                anchor.setRow1(1);
                anchor.setRow2(5);
                Drawing drawing = sheet.createDrawingPatriarch();
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(factory.createRichTextString(rb.getString("Site_timeout_comment")));
                cell.setCellComment(comment);
            }
            cell.setCellStyle(headerFont);
        }

        for (int i = 0; i < sites.size(); i++) {
            // Data rows start at row 1 because row 0 holds the headers.
            row = sheet.createRow(i+1);
            cell = row.createCell(0);
            cell.setCellValue(sites.get(i).getCompanyName());
            cell = row.createCell(1);
            cell.setCellValue(sites.get(i).getSiteName());
            cell = row.createCell(2);
            cell.setCellValue(sites.get(i).getSiteCode());
            cell = row.createCell(3);
            cell.setCellValue(sites.get(i).getDescription());
            cell = row.createCell(4);
            cell.setCellValue(sites.get(i).getCountry());
            cell = row.createCell(5);
            cell.setCellValue(sites.get(i).getCity());
            cell = row.createCell(6);
            // The PBX list text has its last two characters cut off. For example "A, B, " becomes
            // "A, B". An empty or null value gives an empty cell.
            cell.setCellValue(StringUtils.isEmpty(sites.get(i).getPbxs())?"":sites.get(i).getPbxs().substring(0, sites.get(i).getPbxs().length()-2));
            cell = row.createCell(7);
            // The unified undefined user flag is written as the localized Yes or No.
            cell.setCellValue(sites.get(i).getUnifiedUnDefinedUser()?rb.getString("Yes"):rb.getString("No"));
            cell = row.createCell(8);
            cell.setCellValue(sites.get(i).getExtensionRange());
            cell = row.createCell(9);
            // Telephone numbers are trimmed the same way as the PBX list.
            cell.setCellValue(StringUtils.isEmpty(sites.get(i).getTelNumbersString())?"":sites.get(i).getTelNumbersString().substring(0, sites.get(i).getTelNumbersString().length()-2));
            cell = row.createCell(10);
            cell.setCellValue(sites.get(i).getWorkHours());
            cell = row.createCell(11);
            cell.setCellValue(sites.get(i).getWorkDays());
            cell = row.createCell(12);
            // The timeout is written only when both work days and work hours are non-empty;
            // otherwise the cell is empty.
            cell.setCellValue(( !sites.get(i).getWorkDays().equals("") && !sites.get(i).getWorkHours().equals("")  )?sites.get(i).getTimeout().toString():"");

        }
        // Freezes the header row so it stays visible while scrolling.
        sheet.createFreezePane(0, 1);
        // row is the last data row here, since the list is non-empty. getLastCellNum is one past
        // the last index, so 13 - 1 = 12 gives column "M" and the filter range "A1:M1".
        sheet.setAutoFilter(CellRangeAddress.valueOf("A1:"+CellReference.convertNumToColString(row.getLastCellNum()-1)+"1"));
        sheet.setDefaultColumnWidth(16);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The workbook is written into a ByteArrayOutputStream, whose close has no effect, so
        // writing after the first close still fills it. An IOException is turned into an
        // UnprocessableEntityException.
        try {
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();
            workbook.close();
            return byteArrayOutputStream;

        } catch (IOException e) {
            throw new UnprocessableEntityException();
        }
    }

    /**
     * Constructor injection of all thirteen collaborators; each is stored as given and used by the
     * methods above.
     */
    public SettingsSiteService(final IUserRepository userRepository, final IPermissionsService permissionService,
                               final IWorkTimeRepository workTimeRepository, final ICdrUploaderService cdrUploaderService,
                               final ITelNumberRepository telNumberRepository, final SiteRequestValidator siteRequestValidator,
                               final ISiteUtilityRepository siteUtilityRepository, final IPermissionsRepository permissionsRepository,
                               final ISettingsCompanyRepository companyRepository, final ISettingsSiteRepository settingsSiteRepository,
                               final IFavouriteReportRepository favouriteReportRepository,
                               final ISettingsPbxDefinitionRepository pbxPropertiesRepository, final ImportRepository importRepository) {
        this.userRepository = userRepository;
        this.permissionService = permissionService;
        this.workTimeRepository = workTimeRepository;
        this.cdrUploaderService = cdrUploaderService;
        this.telNumberRepository = telNumberRepository;
        this.siteRequestValidator = siteRequestValidator;
        this.siteUtilityRepository = siteUtilityRepository;
        this.permissionsRepository = permissionsRepository;
        this.companyRepository = companyRepository;
        this.settingsSiteRepository = settingsSiteRepository;
        this.favouriteReportRepository = favouriteReportRepository;
        this.pbxPropertiesRepository = pbxPropertiesRepository;
        this.importRepository = importRepository;
    }
}
