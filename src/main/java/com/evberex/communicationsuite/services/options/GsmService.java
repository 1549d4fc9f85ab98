/*
 * Returns an organization's GSM numbers and line types after checking the caller's write
 * permission on the "settings.personnel.summary.list" page. Write levels from COMPANY to
 * ADMINISTRATOR pass. A company-level user is further limited to the companies that
 * getUserAuthorizedCompanies returns and the sites that UserAuthorizedOrgProviderService returns.
 * A requested company must also exist and must not fail checkInvalidLineType. Failures throw
 * AuthorizedException or BadRequestException with messages localized to the user's locale; on
 * success the reduced list is returned under "data".
 */
package com.evberex.communicationsuite.services.options;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.options.IGsmRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.filters.UserAuthorizedOrgProviderService;
import com.evberex.communicationsuite.services.interfaces.options.IGsmService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class GsmService implements IGsmService {
    private IPermissionsRepository permissionsRepository;
    private IGsmRepository settingsGsmRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private UserAuthorizedOrgProviderService authorizedOrgProviderService;

    @Override
    public Map<String,Object> getOrganizationGsm(OrganizationGsm request,User user) throws BadRequestException {
        // Error texts come from the "messages" bundle in the user's own locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String,Object> response= new HashMap<>();
        // The permission row is dereferenced directly, so the method requires one to exist for
        // this user and page.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.summary.list");
        if (!Objects.isNull(permissionEntity.getWriteF()) && (permissionEntity.getWriteF() >= PermissionTypeEnums.COMPANY.getValue() && permissionEntity.getWriteF() <= PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            // The company checks run only when the request names a company; otherwise the query
            // below runs with the request as given.
            if(Objects.nonNull(request.getCompanyId())) {
                if(permissionEntity.getWriteF() == PermissionTypeEnums.COMPANY.ordinal() && !this.settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId()).contains(request.getCompanyId()))
                    throw new AuthorizedException(bundle.getString("Unauthorized"));
                // Rejects a company id that does not exist, and, for company-level users, one
                // outside their authorized companies, with Error_Invalid_Company_Id.
                if(Objects.nonNull(request.getCompanyId()) && !this.settingsCompanyRepository.idExist(request.getCompanyId()) || permissionEntity.getWriteF() == PermissionTypeEnums.COMPANY.getValue() && !this.settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId()).contains(request.getCompanyId())) {
                    throw new BadRequestException(bundle.getString("Error_Invalid_Company_Id"));
                }
                // Boolean.TRUE.equals treats a null result from the repository as passing.
                if(Boolean.TRUE.equals(settingsGsmRepository.checkInvalidLineType(request.getCompanyId()))){
                    throw new BadRequestException(bundle.getString("Error_Invalid_Company_Id"));
                }
            }
            // Only company-level users get the site restriction. A request without a siteId skips
            // the check, and a rejected site reuses the invalid-company message.
            if (permissionEntity.getWriteF() == PermissionTypeEnums.COMPANY.getValue()) {
                List<Integer> siteIds = this.authorizedOrgProviderService.getAuthorizedSiteListByPermission(user, "settings.personnel.summary.list", false);
                if (Objects.nonNull(request.getSiteId()) && !siteIds.contains(request.getSiteId()))
                    throw new BadRequestException(bundle.getString("Error_Invalid_Company_Id"));
            }
            List<OrganizationGsm> organizationGsmList = settingsGsmRepository.getOrganizationGsm(request);
            // Each GSM record is reduced to gsmNo and lineType (taken from getLineTypeValue), so
            // no other fields reach the response.
            List<Map<String,Object>> filteredList = organizationGsmList.stream().map(item -> {
                Map<String, Object> map = new HashMap<>();
                map.put("gsmNo", item.getGsmNo());
                map.put("lineType", item.getLineTypeValue());
                return map;
            }).collect(Collectors.toList());
            response.put("data",  filteredList);
            return response;
        }
        else {
            // A missing or out-of-range write level is reported as unauthorized.
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

    }

    /**
     * Spring injects all four dependencies through this constructor.
     */
    public GsmService(final IPermissionsRepository permissionsRepository,
                      final IGsmRepository settingsGsmRepository,
                      final ISettingsCompanyRepository settingsCompanyRepository,
                      final UserAuthorizedOrgProviderService authorizedOrgProviderService){
        this.permissionsRepository =permissionsRepository;
        this.settingsGsmRepository=settingsGsmRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.authorizedOrgProviderService = authorizedOrgProviderService;
    }
}
