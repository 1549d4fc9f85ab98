package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.settings.OrganizationGsm;

import java.util.List;

/****************************************************************************
 * Interface for performing SELECT operation Line type, Organization Line, Organization Gsm
 *****************************************************************************/

public interface IGsmRepository {

    /**
     * An OrganizationGsm serves as the filter, so the same type carries the query criteria and the
     * result rows.
     */
    List<OrganizationGsm> getOrganizationGsm(OrganizationGsm filters);

    /**
     * The boxed Boolean result throws on unboxing if null comes back.
     */
    Boolean checkInvalidLineType(Integer lineType);
}
