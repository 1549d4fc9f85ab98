/*
 * Declares five lookups, each taking an OrganizationGsm object as its filter and returning a list
 * of the same type.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.settings.OrganizationGsm;

import java.util.List;

public interface ISettingsGsmInfoRepository {
    /**
     * The only lookup here that takes an extra Integer area id beyond the OrganizationGsm filter.
     */
    List<OrganizationGsm> getGsmInfo(OrganizationGsm organizationGsm, Integer areaId);

    List<OrganizationGsm> getGsmInfoList(OrganizationGsm organizationGsm);

    List<OrganizationGsm> getOrganizationByUser(OrganizationGsm organizationGsm);

    List<OrganizationGsm> getDescriptionByUser(OrganizationGsm organizationGsm);

    List<OrganizationGsm> getNumberByUser(OrganizationGsm organizationGsm);
}
