/*
 * Declares telephone-number operations keyed by company and site ids: company renaming, insertion,
 * a per-User authorised directory listing, two deactivation forms and an existence check.
 */
package com.evberex.communicationsuite.repositories.interfaces.telnumbers;

import com.evberex.communicationsuite.exceptions.services.UtilException.NotFindTelNumbersCompaniesIdException;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.telnumbers.TelNumberDirectory;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

public interface ITelNumberRepository {
    void changeCompanyName(Company company, Integer companyId);

    /**
     * Declares the checked NotFindTelNumbersCompaniesIdException, so each caller must catch or
     * rethrow it; the Boolean wrapper can also be null.
     */
    Boolean addNewTelNumber(TelNumbersRequest telNumbersRequest) throws NotFindTelNumbersCompaniesIdException;

    List<TelNumberDirectory> getAuthorisedDirectoryList(User user);

    void setTelNoInactiveOfSites(Long newsCompanyId);

    /**
     * Takes a list of raw Map values, so their key and value types are not checked at compile
     * time.
     */
    void setTelNoInactive(List<Map> businessPhoneNumbers, Long siteId);

    boolean doesGivenTelNoExist(Integer companyId, Integer siteId, String callerTelNoNew);
}
