/*
 * Declares site-level lookups and updates. They cover a site's company and user links, its
 * telephone numbers and PBX ids, existence and name checks, extension conflicts, undefined users
 * and the site search column.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.settings.Company;

import java.util.List;

public interface ISiteUtilityRepository {
    boolean companyHasSite(Integer usrId);

    void changeCompanyName(Company company, Integer usrId);

    Long getCompanyIdOfSite(Integer siteId);

    /**
     * The two user-to-site lookups differ in their id types: one takes and returns Long, the other
     * Integer.
     */
    Long getSiteIdOfUser(Long userId);

    Integer getSiteIdByUserId(Integer userId);

    SiteEntity getSiteOfUser(Integer usrId);

    List<TelNumbersEntity> getSiteTelephoneNumbers(Integer siteId);

    List<Integer> getSitePbx(Integer siteId);

    Boolean doesSiteExist(Integer siteId);

    String getSiteNameById(Integer siteId);

    /**
     * Returns a String from an extension conflict check, given status ids, the extension, an exty
     * value and the user id.
     */
    String checkExtensionConflict(List<Integer> statusList, String exten, String exty, Long userId);

    void setInactiveUndefinedUser(Long usr, Integer siteId);
    void updateUndefinedUserName(Long userId, Integer companyId, String firstname, String lastname);

    /**
     * Takes the previous and the updated SiteEntity together with the company id.
     */
    void deleteUndefinedUngrouppeds(SiteEntity prev, SiteEntity updated, Integer companyId);

    void updateSiteSearchColumn(Long siteId);
}
