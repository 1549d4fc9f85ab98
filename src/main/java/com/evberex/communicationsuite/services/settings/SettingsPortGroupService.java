/*
 * Serves the port-group (trunk/gateway group) settings screens: it lists groups, shows one group,
 * and adds, edits, deletes or moves groups and their ports. Each public method first reads the
 * current user from ContextManager and loads that user's read or write level for a page from the
 * permissions repository. It then checks the level, and for scoped levels the company or site
 * lists the user is authorised for, before it calls the port-group repository. Requests that
 * change data pass through PortGroupRequestValidator, and edits or moves that can affect pricing
 * queue a batch update. Error texts come from the "messages" bundle in the user's locale, and no
 * state is kept between calls beyond the injected collaborators.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.PortGroups;
import com.evberex.communicationsuite.models.settings.PortInfo;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPortGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPortGroupService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.validator.PortGroupRequestValidator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring creates this as a single shared bean and fills every field through the constructor at the
 * end of the class.
 */
@Service
public class SettingsPortGroupService implements ISettingsPortGroupService {

    private ISettingsPortGroupRepository settingsPortGroupRepository;
    private ISettingsCompanyRepository   settingsCompanyRepository;
    private ISettingsSiteRepository      settingsSiteRepository;
    private IPermissionsRepository       permissionsRepository;
    private IPermissionsService          permissionsService;
    /**
     * Has the same interface type as settingsSiteRepository but is set from its own constructor
     * argument; some methods use one field and some the other.
     */
    private ISettingsSiteRepository      siteRepository;
    private ISettingsCompanyRepository   companyRepository;
    private PortGroupRequestValidator    portGroupRequestValidator;

    /**
     * Retrieves Port Group list for given user
     *
     * @param portGroups,              search parameters
     * @param page_id                  id of the page that user accessing
     * @return map holding the port group list under "data"
     */
    @Override
    public Map<String, List<Map<String, Object>>> getPortGroup(PortGroups portGroups, String page_id) {

        // The client receives a single key, "data", that holds one map per port group.
        Map<String, List<Map<String, Object>>> response = new HashMap<>();
        List<Map<String, Object>> data = new ArrayList<>();
        User user = ContextManager.get().getUser();
        // The read flag decides whether the list may be loaded at all and is passed on to the
        // repository query, while the write flag only decides the per-row "editable" value.
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), page_id);
        Integer read = permissionEntity.getReadF();
        Integer write = permissionEntity.getWriteF();

        // Only the ADMINISTRATOR, COMPANY and SITE read levels pass; any other level throws before
        // the repository is queried.
        if (!(read == PermissionTypeEnums.ADMINISTRATOR.getValue() ||
                read == PermissionTypeEnums.COMPANY.getValue() ||
                read == PermissionTypeEnums.SITE.getValue())){
            throw new AuthorizedException();
        }
        List<PortGroups> portGroupsList = settingsPortGroupRepository.getPortGroups(read, user.getUserId(), portGroups);

        // A Collator built for the tr-TR locale orders names by Turkish alphabet rules rather than
        // by raw char codes, and a new instance is fetched for every comparison.
        Comparator<PortGroups> portSort = (PortGroups first, PortGroups second) ->
                Collator.getInstance(new Locale("tr", "TR")).compare(first.getPortGroupName(), second.getPortGroupName());
        // The repository returns one row per port, so rows are grouped by group name; the
        // LinkedHashMap keeps the groups in sorted order, and groupingBy throws if any name is
        // null.
        Map<Object, List<PortGroups>> portGroupMap = portGroupsList
                .stream()
                .sorted(portSort)
                .collect(Collectors.groupingBy(PortGroups::getPortGroupName, LinkedHashMap::new, Collectors.toList()));

        for (Map.Entry<Object, List< PortGroups >> portGroup : portGroupMap.entrySet()) {
            Map<String, Object> entity = new HashMap<>();
            // Group-level values are taken from the first row of each group; later rows only add
            // their port entries.
            entity.put("id", portGroup.getValue().get(0).getPortGroupNo());
            entity.put("name", portGroup.getKey());
            // A missing description is shown as "-".
            entity.put("description", Objects.nonNull(portGroup.getValue().get(0).getDescription()) ? portGroup.getValue().get(0).getDescription() : "-");
            entity.put("site", portGroup.getValue().get(0).getSite());
            // Example: country "90" with area 212 gives "+90 (212)", country only gives "+90",
            // area only gives "212", and neither gives "-".
            String area;
            if (Objects.nonNull(portGroup.getValue().get(0).getCountryCode()) && Objects.nonNull(portGroup.getValue().get(0).getAreaCode())) {
                area = "+".concat(portGroup.getValue().get(0).getCountryCode())
                        .concat(" (")
                        .concat(portGroup.getValue().get(0).getAreaCode().toString().concat(")"));
            } else {
                if (Objects.nonNull(portGroup.getValue().get(0).getCountryCode())) {
                    area = "+".concat(portGroup.getValue().get(0).getCountryCode());
                } else if (Objects.nonNull(portGroup.getValue().get(0).getAreaCode())) {
                    area = portGroup.getValue().get(0).getAreaCode().toString();
                } else {
                    area = "-";
                }
            }
            entity.put("area_code", area);
            entity.put("tariff", portGroup.getValue().get(0).getPriceGroupName());
            entity.put("pbx_name", portGroup.getValue().get(0).getPbxName());

            // Each kept row becomes a small map of port_id and port_no strings under "trunks".
            List<Map<String,String>> portInfo = new ArrayList<>();
            for (PortGroups p : portGroup.getValue()) {
                Map<String,String> port = new HashMap<>();
                // A row counts as a port only if its id is positive and its number is non-empty,
                // so a group with no ports still appears, with an empty "trunks" list.
                if(p.getPortInfo().getPortId() > 0 && !StringUtils.isEmpty(p.getPortInfo().getPortNo())) {
                    port.put("port_id", p.getPortInfo().getPortId().toString());
                    port.put("port_no", p.getPortInfo().getPortNo());
                    portInfo.add(port);
                }
            }
            entity.put("trunks", portInfo);
            // Because && binds tighter than ||, this reads as three alternatives: COMPANY write
            // level with the group's company equal to the user's, SITE write level with the
            // group's site equal to the user's, or ADMINISTRATOR; the client gets 1 or 0.
            if (write == PermissionTypeEnums.COMPANY.getValue() && portGroup.getValue().get(0).getCompanyId().equals(user.getCompanyId())
                    || (write == PermissionTypeEnums.SITE.getValue() && portGroup.getValue().get(0).getSiteId().equals(user.getSiteId()))
                    || write == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                entity.put("editable", 1);
            } else {
                entity.put("editable", 0);
            }
            data.add(entity);
        }
        response.put("data", data);
        return response;
    }

    /**
     * Delete Port Group for given user
     *
     * @param portGroupId portGroupId
     * @param page_id     page id
     */
    @Override
    public void deletePortGroup(Long portGroupId, String page_id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Unlike listing, deletion depends only on the write level for the given page.
        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), page_id);
        if (!(write == PermissionTypeEnums.ADMINISTRATOR.getValue() ||
                write == PermissionTypeEnums.COMPANY.getValue() ||
                write == PermissionTypeEnums.SITE.getValue())){
            throw new AuthorizedException();
        }
        // Scoped levels must own the group: COMPANY users through their authorised company list
        // and SITE users through their authorised site list; ADMINISTRATOR skips this lookup.
        if(write == PermissionTypeEnums.COMPANY.getValue()){
            List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
            PortGroups portGroup = settingsPortGroupRepository.getPortGroup(portGroupId, false);
            // When the group is not found, the scope check is skipped and the delete below reports
            // it through its row count instead.
            if(Objects.nonNull(portGroup) && !companyIds.contains(portGroup.getCompanyId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_delete_port_group"));
            }
        }else if(write == PermissionTypeEnums.SITE.getValue()){
            List<Integer> siteIds = settingsSiteRepository.getUserAuthorizedSites(user.getUserId());
            PortGroups portGroup = settingsPortGroupRepository.getPortGroup(portGroupId, false);
            if(Objects.nonNull(portGroup) && !siteIds.contains(portGroup.getSiteId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_delete_port_group"));
            }
        }
        // Zero affected rows means nothing was deleted, and this message is not localised.
        Integer affectedRows = settingsPortGroupRepository.deletePortGroup(portGroupId);
        if(affectedRows < 1){
            throw new BadRequestException("Trunk/Gateway group not found");
        }
    }

    /**
     * Delete Port for given user
     *
     * @param portId  port id
     * @param page_id page id
     */
    @Override
    public void deletePort(Long portId, String page_id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Same level rules as group deletion, but the scope is taken from the port's own company
        // and site.
        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), page_id);
        if (!(write == PermissionTypeEnums.ADMINISTRATOR.getValue() ||
                write == PermissionTypeEnums.COMPANY.getValue() ||
                write == PermissionTypeEnums.SITE.getValue())){
            throw new AuthorizedException();
        }
        if(write == PermissionTypeEnums.COMPANY.getValue()){
            List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
            PortInfo portInfo = settingsPortGroupRepository.getPortInfoById(portId);
            // A port that cannot be found skips the scope check and is reported by the row count
            // below.
            if(Objects.nonNull(portInfo) && !companyIds.contains(portInfo.getCompanyId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_delete_port"));
            }
        }else if(write == PermissionTypeEnums.SITE.getValue()){
            List<Integer> siteIds = settingsSiteRepository.getUserAuthorizedSites(user.getUserId());
            PortInfo portInfo = settingsPortGroupRepository.getPortInfoById(portId);
            if(Objects.nonNull(portInfo) && !siteIds.contains(portInfo.getSiteId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_delete_port"));
            }
        }
        Integer affectedRows = settingsPortGroupRepository.deletePort(portId);
        if(affectedRows < 1){
            // The same not-found text as for groups is used when no port row was removed.
            throw new BadRequestException("Trunk/Gateway group not found");
        }
    }

    /**
     * Loads one port group for display, using the read level of the fixed page "settings.trunks"
     * instead of a page parameter.
     */
    @Override
    public Map<Object, Object> getPortGroupDefinition(long id) throws BadRequestException {
        Map<Object, Object> result = new HashMap<>();

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        int read = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.trunks");
        // The company list here comes from getAuthorisedCompanyList with the read level, not from
        // getUserAuthorizedCompanies as in the write paths.
        List<Integer> companyList = companyRepository.getAuthorisedCompanyList(user.getUserId(), read);
        List<Integer> siteList = siteRepository.getUserAuthorizedSites(user.getUserId());

        // The second argument is the result of permissionsService.companyNameTrim for the user,
        // whereas the other callers in this class pass false.
        PortGroups portGroup = settingsPortGroupRepository.getPortGroup(id, permissionsService.companyNameTrim(user.getUserId()));
        // Level 6 passes on its own, level 5 needs the group's company in the company list, and
        // level 3 needs its site in the site list; any other level gets the localised
        // "Unauthorized" error.
        if(read == 6 ||
                (read == 5 && companyList.contains(portGroup.getCompanyId()))
                || (read == 3 && siteList.contains(portGroup.getSiteId()))) {
            if (Objects.isNull(portGroup)) {
                throw new BadRequestException("No record found!");
            }
            // The whole PortGroups object is returned under "data", without the field mapping done
            // by the list method.
            result.put("data", portGroup);
        } else {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        return result;
    }

    @Override
    public void addPortGroup(PortGroups portGroup) throws BadRequestException,UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // These write levels are rejected outright by the last clause of the check below.
        List<Integer> unauthorizedLevels = Arrays.asList(0,1,2,4);
        // The company is never taken from the request; it is derived from the site the new group
        // is placed in.
        Integer companyId = settingsSiteRepository.getCompanyIdOfSite(portGroup.getSiteId());
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(),"settings.trunks");
        List<Integer> companyList = companyRepository.getUserAuthorizedCompanies(user.getUserId());
        List<Integer> siteList = siteRepository.getUserAuthorizedSites(user.getUserId());
        // With && before ||, the first two lines form one alternative: not level 6 and level 5
        // with a company outside the list. Example: level 5, company 7, list [3, 4] throws; level
        // 3 throws when the site is not in the site list.
        if( (! (permission.getWriteF() == 6 )) &&
                (permission.getWriteF() == 5 && !companyList.contains(companyId) )||
                (permission.getWriteF() == 3 && !siteList.contains(portGroup.getSiteId()))  ||
                unauthorizedLevels.contains(permission.getWriteF())){
            throw new AuthorizedException(bundle.getString("Trunk_edit_unauthorized"));
        }
        // Any exception while setting the derived company is turned into a plain
        // BadRequestException.
        try {
            portGroup.setCompanyId(companyId);
        }
        catch (Exception e)
        {
            throw new BadRequestException();
        }
        // The validator returns a collection of problems; any entry rejects the request with a 422
        // that has no details.
        if(portGroupRequestValidator.checkInsertProcess(portGroup).size()>0)
        {
            throw new UnprocessableEntityException();
        }
        settingsPortGroupRepository.addPortGroup(portGroup);
    }

    @Override
    public void editPortGroup(Integer id, PortGroups portGroup) throws BadRequestException,UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The stored group is loaded first because permission is checked against its current
        // company and site, and its company is compared again after the update.
        PortGroups currentPortGroup = settingsPortGroupRepository.getPortGroup(id, permissionsService.companyNameTrim(user.getUserId()));
        List<Integer> unauthorizedLevels = Arrays.asList(0,1,2,4);
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(),"settings.trunks");
        List<Integer> companyList = companyRepository.getUserAuthorizedCompanies(user.getUserId());
        List<Integer> siteList = siteRepository.getUserAuthorizedSites(user.getUserId());
        // Same rules as in addPortGroup, applied to where the group is now rather than to where
        // the request moves it.
        if((! (permission.getWriteF() == 6 )) &&
                (permission.getWriteF() == 5 &&  !companyList.contains(currentPortGroup.getCompanyId()))||
                (permission.getWriteF() == 3 && !siteList.contains(currentPortGroup.getSiteId()) )  ||
                unauthorizedLevels.contains(permission.getWriteF())){
            throw new AuthorizedException(bundle.getString("Trunk_edit_unauthorized"));
        }
        try {
            // The company is re-derived only when the request names a site, and any failure
            // becomes a BadRequestException.
            if (Objects.nonNull(portGroup.getSiteId())) {
                portGroup.setCompanyId(settingsSiteRepository.getCompanyIdOfSite(portGroup.getSiteId()));
            }
        }
        catch (Exception e)
        {
            throw new BadRequestException();
        }
        // A second check applies the scope rules to the target site and its company, so a scoped
        // user cannot move a group outside their own lists; level 6 is not checked again.
        if (Objects.nonNull(portGroup.getSiteId()) &&
                ((permission.getWriteF() == 5 && !companyList.contains(portGroup.getCompanyId())) ||
                (permission.getWriteF() == 3 && !siteList.contains(portGroup.getSiteId())))) {
            throw new AuthorizedException(bundle.getString("Trunk_edit_unauthorized"));
        }
        // The path id always overrides any group number in the body, converted from Integer to
        // Long.
        portGroup.setPortGroupNo(Long.parseLong(id.toString()));
        if(portGroupRequestValidator.checkUpdateProcess(portGroup).size()>0)
        {
            throw new UnprocessableEntityException();
        }
        // The update is written before the batch check, so a queued batch update always follows a
        // stored change.
        settingsPortGroupRepository.editPortGroup(id, portGroup);
        // A batch update is queued when area code, country code, duration delay or price group is
        // present in the request, or when the request's company id differs from the stored one.
        if (Objects.nonNull(portGroup.getAreaCode()) || Objects.nonNull(portGroup.getCountryCode()) ||
                Objects.nonNull(portGroup.getDurationDelay()) || Objects.nonNull(portGroup.getPriceGroupId()) ||
                !Objects.equals(portGroup.getCompanyId(), currentPortGroup.getCompanyId())) {
            settingsPortGroupRepository.addBatchUpdateOnEditTrunk(user.getUserId());
        }
    }

    @Override
    public void changePortGroup(Long targetGroupId, Long portId, Integer dateType, String page_id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Both the target group and the port must exist before permissions are checked, and both
        // failures give the same message.
        PortGroups portGroups = settingsPortGroupRepository.getPortGroup(targetGroupId, false);
        if(Objects.isNull(portGroups)){
            throw new BadRequestException("Trunk/Gateway group not found");
        }
        PortInfo portInfo = settingsPortGroupRepository.getPortInfoById(portId);
        if(Objects.isNull(portInfo)){
            throw new BadRequestException("Trunk/Gateway group not found");
        }
        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), page_id);
        if (!(write == PermissionTypeEnums.ADMINISTRATOR.getValue() ||
                write == PermissionTypeEnums.COMPANY.getValue() ||
                write == PermissionTypeEnums.SITE.getValue())){
            throw new AuthorizedException();
        }
        // COMPANY users must be authorised for the port's current company and for the target
        // group's company, and SITE users likewise for both sites; each side has its own message.
        if(write == PermissionTypeEnums.COMPANY.getValue()){
            List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
            if(!companyIds.contains(portInfo.getCompanyId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_to_move_port"));
            }
            if(!companyIds.contains(portGroups.getCompanyId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_to_move_port_group"));
            }
        }else if(write == PermissionTypeEnums.SITE.getValue()){
            List<Integer> siteIds = settingsSiteRepository.getUserAuthorizedSites(user.getUserId());
            if(!siteIds.contains(portInfo.getSiteId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_to_move_port"));
            }
            if(!siteIds.contains(portGroups.getSiteId())){
                throw new BadRequestException(bundle.getString("You_are_not_authorised_to_move_port_group"));
            }
        }
        // This rule holds for every level, including ADMINISTRATOR: a port may only move to a
        // group on the same PBX id.
        if(!portInfo.getPbxId().equals(portGroups.getPbxId())){
            throw new BadRequestException(bundle.getString("You_can_not_move_port_into_different_pbx"));
        }
        // A null or zero dateType moves the port without queueing a batch update; any other value
        // queues one first.
        if (Objects.nonNull(dateType) && dateType != 0) {
            settingsPortGroupRepository.addBatchUpdateOnChangeGroupOfPort(user.getUserId());
        }
        settingsPortGroupRepository.updatePortGroupOfAPort(portInfo,portGroups);
    }

    /**
     * Adds a port to an active port group
     *
     * @param portGroupId request param
     * @param portInfo request body
     * @param page_id request param
     * @return response
     */
    @Override
    public String addPortInfo(Integer portGroupId, PortInfo portInfo, String page_id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Ports can only be added to an existing group whose status is exactly "1".
        PortGroups portGroup = settingsPortGroupRepository.getPortGroup(portGroupId, false);
        if(Objects.isNull(portGroup) || !StringUtils.hasLength(portGroup.getStatus()) || !portGroup.getStatus().equals("1")){
            throw new BadRequestException("Trunk/Gateway group unknown.");
        }
        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), page_id);
        List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
        // A missing level, a level above ADMINISTRATOR or below COMPANY, or COMPANY without the
        // group's company in the user's list is rejected; unlike the other write paths, there is
        // no site-list check here.
        if (Objects.isNull(write) ||
                write > PermissionTypeEnums.ADMINISTRATOR.getValue() ||
                (write == PermissionTypeEnums.COMPANY.getValue() && !companyIds.contains(portGroup.getCompanyId())) ||
                write < PermissionTypeEnums.COMPANY.getValue()
        ){
            throw new AuthorizedException(bundle.getString("Trunk_edit_unauthorized"));
        }
        // The port number must contain at least one non-whitespace character.
        if(!StringUtils.hasText(portInfo.getPortNo())){
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }
        // The repository also receives the bundle and reports success as a boolean; false becomes
        // a generic, non-localised error.
        if(!settingsPortGroupRepository.addPortInfo(portInfo, portGroup, bundle)){
            throw new BadRequestException("Unexpected error occurred. Please consult you system admin.");
        }
        // On success the caller gets the localised confirmation text, not the new port.
        return bundle.getString("successfully_added");
    }

    /**
     * Spring calls this constructor; two pairs of arguments share an interface type and fill
     * separate fields.
     */
    public SettingsPortGroupService(final ISettingsPortGroupRepository settingsPortGroupRepository, final ISettingsCompanyRepository settingsCompanyRepository, final ISettingsSiteRepository settingsSiteRepository, final IPermissionsRepository permissionsRepository, final IPermissionsService permissionsService, final ISettingsSiteRepository siteRepository, final ISettingsCompanyRepository companyRepository, final PortGroupRequestValidator portGroupRequestValidator) {
        this.settingsPortGroupRepository = settingsPortGroupRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.settingsSiteRepository = settingsSiteRepository;
        this.permissionsRepository = permissionsRepository;
        this.permissionsService = permissionsService;
        this.siteRepository = siteRepository;
        this.companyRepository = companyRepository;
        this.portGroupRequestValidator = portGroupRequestValidator;
    }
}
