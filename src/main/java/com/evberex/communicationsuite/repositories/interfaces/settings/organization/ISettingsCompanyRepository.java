/*
 * Declares company queries and writes for organization settings: single lookups by id, site or
 * department, name and code uniqueness checks, creation, update and status change, and many id and
 * name lists scoped to a user or manager. Three of the scoped id lists (authorized, default and
 * negative) each take only a manager id. addCompany is the only method with a throws clause, so
 * its callers must catch or propagate Exception.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.entities.settings.CompanyEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationModel;
import com.evberex.communicationsuite.models.options.settings.OrganizationResponseModel;
import com.evberex.communicationsuite.models.settings.Company;

import java.util.ArrayList;
import java.util.List;

public interface ISettingsCompanyRepository {
    List<CompanyEntity> getCompanyListByUserId(Integer userId, Integer companyId, OrganizationFilterRequest organizationFilterRequest);

    Company getCompany(Integer id);

    /**
     * This method and getCompanyDatas return the concrete ArrayList type, so any implementation
     * must produce an ArrayList and not some other List.
     */
    ArrayList<Company> getCompanyList(Integer userId, String searchText);

    Company getCompanyById(Integer companyId);

    void updateStatus(Integer companyId);

    boolean idExist(Integer companyId);

    /**
     * nameTaken and codeExist share one shape (the value, an Integer organization and an
     * onlyActive boolean), so the same check can be run with or without that switch.
     */
    boolean nameTaken(String name, Integer organization, boolean onlyActive);

    boolean codeExist(String code, Integer organization, boolean onlyActive);

    void updateCompany(Company company, Integer userId);

    /**
     * Unlike updateCompany, which returns nothing and also takes a user id, addCompany takes only
     * the Company and returns an Integer.
     */
    Integer addCompany(Company company) throws Exception;

    Company findCompanyBySiteId(Integer siteId);

    Company findCompanyByDepartmentId(Integer departmentId);

    List<Integer> getAuthorisedCompanyList(Integer userId, Integer organization);

    List<OrganizationResponseModel> getCompanies(Integer managerId, Integer companyId, OrganizationModel model);

    List<Integer> getCompanyInfo(OrganizationModel organization, Integer managerId);

    List<Integer> getUserAuthorizedCompanies(Integer managerId);

    List<Integer> getUserDefaultCompanies(Integer managerId);

    List<Integer> getUserAuthorizedCompaniesNegative(Integer managerId);

    List<String> getUserAuthorizedCompanyNames(Integer userId, boolean onlyPersonnel);

    String getCompanyNameById(Integer companyId);

    Integer getCompanyIdFromDepartmentId(Integer departmentId);

    Integer getCompanyIdFromSiteId(Integer siteId);

    ArrayList<String> getCompanyDatas(Integer companyId);

    List<String> getAllCompanyList(boolean onlyPersonnel);

    List<String> getClientCompanyListByAutoUpdaterClients(AutoUpdaterClientsEntity client);

    List<String> getUserAuthorizedCompanyName(Integer userId);

    /**
     * Looks up by an API key string and returns a String rather than a Company.
     */
    String getCompanyByAPI(String apiKey);
}
