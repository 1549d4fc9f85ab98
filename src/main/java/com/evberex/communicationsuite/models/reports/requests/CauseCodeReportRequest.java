/*
 * Holds the cause code report filters as a Lombok bean over BaseReportRequest, with setters for
 * binding and an all-arguments constructor over its own fields in declaration order. A field
 * renamed here stops lining up with the matching CallListReportNuxtRequest property.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.PhoneNumber;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The cause code report request, filled by CauseCodeReportRequestMapper. Its call filters carry
 * the same property names as CallListReportNuxtRequest, because the repositories convert it into
 * one (with Jackson) to build the shared call where clauses.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CauseCodeReportRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = 5521904839126603176L;

    /**
     * Primitive, so it reads false when it is not sent, whereas isOnlyUser1st below can also be
     * null.
     */
    private boolean showInternalCalls;
    /**
     * Wrapper Boolean, so Lombok keeps the "is" prefix: getIsOnlyUser1st and setIsOnlyUser1st.
     */
    private Boolean isOnlyUser1st;
    private List<String> phonePrefixes;
    private List<PhoneNumber> phoneNumbers;
    private List<String> phoneDescriptions;
    private List<Integer> hunts;
    private Integer causeCodeSource;
    private List<Integer> transferStatus;
    private List<String> countries;
    private List<String> cities;
    private List<Integer> callDirections;
    private List<Integer> directories;
    //Cause code itself
    private CauseCodeExpect causeCode;
    /**
     * A single text, unlike the list filters around it, so a request carries one PBX call id.
     */
    private String pbxCallId;
    private List<Integer> ports;
    private List<Integer> portGroups;
    private List<Integer> callStatus;
}
