/*
 * Holds the user, company, site and department ids that place one call party in the organisation.
 * The fields are primitives, so any id left unset reads as 0.
 */
package com.evberex.communicationsuite.models.mobiles;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CallOrganisation implements Serializable {

    private static final long serialVersionUID = -2252269213014603979L;

    private long userId;
    private int companyId;
    private int siteId;
    private int departmentId;

}
