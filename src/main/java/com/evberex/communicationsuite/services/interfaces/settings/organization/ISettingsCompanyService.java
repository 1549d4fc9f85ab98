package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;

import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpHeaders;

/**
 * The two cache-deletion methods clear the cached authorized companies, either for one user by id
 * or for all users. Call them after company access changes so later lookups do not return stale
 * lists.
 */
public interface ISettingsCompanyService {
    /**
     * The forAdvanceFilter flag picks the advanced-filter form of this listing, as the same flag
     * does in the department service.
     */
    OrganizationFilterResponse getCompanyListByUserAndRequest(User user, OrganizationFilterRequest request, boolean forAdvanceFilter);

    /* Get list */
    HashMap<String, ?> getCompanyList();

    /* Get a single company */
    HashMap<String, ?> getCompany(HttpHeaders headers, Integer companyId);

    /* Delete a company */
    HashMap<String, ?> deleteCompany(HttpHeaders headers, Integer companyId);

    /* Update a company */
    HashMap<String, ?> updateCompany(HttpHeaders headers, Company companyName, Integer companyId) throws Exception;

    /* Add a new company to the database */
    HashMap<String, ?> addCompany(HttpHeaders headers, Company company) throws Exception;

    /*Get authorized companies for users*/
    List<Integer> getUserAuthorizedCompanies(User user);

    /**
     * Deletes the cached authorized companies of all users
     */
    void deleteAllUserAuthorisedCompaniesCacheValues();

    /**
     * Deletes the cached authorized companies of the given user
     *
     * @param userId - id of the user whose cache values are deleted
     */
    void deleteUserAuthorisedCompaniesCacheValues(Integer userId);
}
