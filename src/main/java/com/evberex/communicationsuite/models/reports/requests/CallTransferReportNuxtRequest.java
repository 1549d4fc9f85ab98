/*
 * Carries the call transfer report filters sent by the Nuxt pages as a Lombok bean. Setters and a
 * no-argument constructor serve JSON binding. The all-arguments constructor takes only the fields
 * declared here, in declaration order, so the inherited call filters must be set through setters.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.enums.TransferType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The call transfer report request of the Nuxt pages. It is a call report request, so the call
 * filters of CallListReportNuxtRequest apply to it, plus the transfer leg, pattern and
 * organization-change filters and the columns shown in the transfer diagram.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CallTransferReportNuxtRequest extends CallListReportNuxtRequest implements Serializable {

    private static final long serialVersionUID = -6218345073911602847L;

    private List<Integer> callDirection;
    /**
     * Integer bounds, so either side may be null when it is not sent; nothing here checks that the
     * minimum does not exceed the maximum.
     */
    private Integer minTransferLeg;
    private Integer maxTransferLeg;
    /**
     * A user pattern the transfer chain must match, or "-1" for none.
     */
    private String transferPattern;
    /**
     * A user pattern that excludes a transfer chain, or "-1" for none.
     */
    private String excludeTransfer;
    /**
     * Null when the transfer may stay in or leave the site or department.
     */
    private TransferType siteTransferType;
    private TransferType departmentTransferType;
    /**
     * Primitive flags default to false when absent, and Lombok names their getters
     * isShowExtension() and so on.
     */
    private boolean showExtension;
    private boolean showDepartment;
    private boolean showSite;
    private boolean showPerson;
    private boolean showHuntGroup;
}
