/*
 * Gathers helpers used while building contact reports: a status-code-to-label lookup, remapping of
 * a clicked column number to its position among the clickable columns for a unit type, flags read
 * from either request type or a stored property, and comma-separated lists of the sites and
 * departments a user may see. The site and department lists combine the companies allowed by the
 * user's read permission on report.contact.summary.person with the current user taken from
 * ContextManager, so they need a context holding a user. Collaborators come through the
 * constructor.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.DecryptedPerformanceReportUtilEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.DepartmentResponse;
import com.evberex.communicationsuite.models.settings.responses.SiteResponse;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.settings.PropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class ContactReportUtil {

    private PropertiesRepository propertiesRepository;

    private ISettingsSiteService siteService;

    private ISettingsDepartmentService departmentService;

    private ISettingsCompanyRepository companyRepository;

    private IPermissionsService permissionsService;

    /**
     * Column numbers clickable for unit type 1 in resetClickableColumns; a number's position in
     * this list becomes the new column value.
     */
    public static final ArrayList<Integer> CLICKABLE_COLUMNS_FOR_PERSON = new ArrayList<>(
            Arrays.asList(4, 5, 6, 8, 10, 12, 13, 14, 16, 17));

    /**
     * Used for unit type 2; a number can sit at a different position than in the other lists, e.g.
     * 5 is at position 3 here but 1 in the person list.
     */
    public static final ArrayList<Integer> CLICKABLE_COLUMNS_FOR_DEPARTMENT = new ArrayList<>(
            Arrays.asList(1, 2, 3, 5, 7, 9, 10, 11, 13, 14));

    /**
     * Used for unit type 3; it holds the same numbers as the company list, so both map a column to
     * the same position.
     */
    public static final ArrayList<Integer> CLICKABLE_COLUMNS_FOR_SITE = new ArrayList<>(
            Arrays.asList(1, 2, 3, 5, 7, 9, 11, 12));

    public static final ArrayList<Integer> CLICKABLE_COLUMNS_FOR_COMPANY = new ArrayList<>(
            Arrays.asList(1, 2, 3, 5, 7, 9, 11, 12));

    /**
     * Maps status codes 1 to 7 to translated labels; any other code gives an empty string.
     * Switching on the Integer unboxes it, so a null status throws NullPointerException, and a key
     * missing from the bundle throws MissingResourceException.
     */
    public String getStatusString(ResourceBundle bundle, Integer status) {
        switch (status) {
            case 1:
                return bundle.getString("Answered_contact");
            case 2:
                return bundle.getString("Waiting_for_callback");
            case 3:
                return bundle.getString("Successful_callback");
            case 4:
                return bundle.getString("Freud_call");
            case 5:
                return bundle.getString("Unsuccessful_callback");
            case 6:
                return bundle.getString("Unsuccessful");
            case 7:
                return bundle.getString("Earned");
            default:
                return "";
        }
    }

    /**
     * Replaces the column with its position in the list for the unit type, e.g. unit type 1 with
     * column 8 becomes 3. A column not in that list becomes -1 from indexOf, and an unknown unit
     * type leaves the column as it was.
     */
    public void resetClickableColumns(DecryptedPerformanceReportUtilEntity decryptedPerformanceReportUtilEntity) {
        switch (decryptedPerformanceReportUtilEntity.getUnitType()){
            case 1:// if column is in the clickable scope, set index to be in the new clickable scope
                decryptedPerformanceReportUtilEntity.setColumn(CLICKABLE_COLUMNS_FOR_PERSON.indexOf(decryptedPerformanceReportUtilEntity.getColumn()));
                break;
            case 2:
                decryptedPerformanceReportUtilEntity.setColumn(CLICKABLE_COLUMNS_FOR_DEPARTMENT.indexOf(decryptedPerformanceReportUtilEntity.getColumn()));
                break;
            case 3:
                decryptedPerformanceReportUtilEntity.setColumn(CLICKABLE_COLUMNS_FOR_SITE.indexOf(decryptedPerformanceReportUtilEntity.getColumn()));
                break;
            case 4:
                decryptedPerformanceReportUtilEntity.setColumn(CLICKABLE_COLUMNS_FOR_COMPANY.indexOf(decryptedPerformanceReportUtilEntity.getColumn()));
                break;
            default:
                break;
        }
    }

    /**
     * True only when the stored IncludeUsersFromSameUnit property value is exactly the string 1;
     * the request is not read, so both overloads give the same answer.
     */
    public boolean doesIncludeSameUnit(CallListReportRequest request) {
        boolean result = false;
        if (propertiesRepository.findByKey("IncludeUsersFromSameUnit").getValue().equals("1")) {
            result = true;
        }
        return result;
    }

    public boolean doesIncludeSameUnit(CallListReportNuxtRequest request) {
        boolean result = false;
        if (propertiesRepository.findByKey("IncludeUsersFromSameUnit").getValue().equals("1")) {
            result = true;
        }
        return result;
    }

    /**
     * A null flag counts as false, so only an explicit true returns true.
     */
    public boolean doesIncludeGroupCalls(CallListReportRequest request) {
        boolean result = false;
        if (request.getIncludeGroupCalls() != null && request.getIncludeGroupCalls()) {
            result = true;
        }
        return result;
    }

    public boolean doesIncludeGroupCalls(CallListReportNuxtRequest request) {
        boolean result = false;
        if (request.getIncludeGroupCalls() != null && request.getIncludeGroupCalls()) {
            result = true;
        }
        return result;
    }

    /**
     * Only a value of 1 hides; null or any other number returns false.
     */
    public boolean doesHideGainedInUnanswered(CallListReportRequest request) {
        boolean result = false;
        if (request.getHideGainedInUnanswered() != null && request.getHideGainedInUnanswered() == 1) {
            result = true;
        }
        return result;
    }

    public boolean doesHideGainedInUnanswered(CallListReportNuxtRequest request) {
        boolean result = false;
        if (request.getHideGainedInUnanswered() != null && request.getHideGainedInUnanswered() == 1) {
            result = true;
        }
        return result;
    }

    /**
     * Builds a comma-separated list of the site ids the user may see, e.g. sites 3 and 7 give 3,7,
     * and no sites give an empty builder. The filter is limited to the user's authorised companies
     * and the current user's department, asks for Integer.MAX_VALUE rows and sets hideSelected.
     */
    public StringBuilder getAuthorisedSites(Integer userId) {
        OrganizationFilterRequest organizationRequest = new OrganizationFilterRequest();
        StringBuilder result = new StringBuilder();
        List<Integer> companies = companyRepository.getAuthorisedCompanyList(userId, permissionsService.userPermissionByUserIdAndPageId(userId, "report.contact.summary.person").getRead());
        organizationRequest.setRowCount(Integer.MAX_VALUE);
        organizationRequest.setHideSelected(true);
        organizationRequest.setCompanyIds(companies);
        organizationRequest.setPageId("report.contact.summary.person");
        organizationRequest.setDepartment(ContextManager.get().getUser().getDepartmentId());

        // getData is cast unchecked to a list of SiteResponse, so its elements must be of that
        // type for the loop to run.
        List<SiteResponse> sites = (List<SiteResponse>) siteService.getSiteListByUserAndRequest(userId, organizationRequest).getData();
        for (SiteResponse s : sites) {
            result.append(s.getSiteId()).append(",");
        }
        // drop the trailing separator
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }

        return result;
    }

    /**
     * Same joining as getAuthorisedSites, but the filter narrows by the current user's site
     * instead of department and sets no row count.
     */
    public StringBuilder getAuthorisedDepartments(Integer userId) {
        StringBuilder result = new StringBuilder();
        OrganizationFilterRequest organizationModel = new OrganizationFilterRequest();
        List<Integer> companies = companyRepository.getAuthorisedCompanyList(userId, permissionsService.userPermissionByUserIdAndPageId(userId, "report.contact.summary.person").getRead());
        organizationModel.setPageId("report.contact.summary.person");
        organizationModel.setHideSelected(true);
        organizationModel.setCompanyIds(companies);
        organizationModel.setSite(ContextManager.get().getUser().getSiteId());

        OrganizationFilterResponse departments = departmentService.findAll(userId, organizationModel);
        List<DepartmentResponse> departmentList = (List<DepartmentResponse>) departments.getData();

        for (DepartmentResponse d : departmentList) {
            result.append(d.getDepartmentId()).append(",");
        }
        // drop the trailing separator
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        return result;
    }

    /**
     * Spring supplies all collaborators through this sole constructor.
     */
    public ContactReportUtil(final PropertiesRepository propertiesRepository, final ISettingsSiteService siteService, final ISettingsDepartmentService departmentService, final ISettingsCompanyRepository companyRepository, final IPermissionsService permissionsService) {
        this.propertiesRepository = propertiesRepository;
        this.siteService = siteService;
        this.departmentService = departmentService;
        this.companyRepository = companyRepository;
        this.permissionsService = permissionsService;
    }
}
