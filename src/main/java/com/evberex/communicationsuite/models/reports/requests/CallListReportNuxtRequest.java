/*
 * Call report request of the Nuxt pages, adding call direction, duration ranges, call filters,
 * caller and callee organization filters and layout options to BaseReportRequest. Conversion from
 * CallListReportRequest matches property names, so renaming a field here stops its value from
 * being copied. Lombok's all-arguments constructor covers only the fields declared here, so
 * inherited fields are set through setters.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.CdrFieldNuxt;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.UserColumns;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The call report request of the Nuxt pages, filled by CallListReportRequestNUXTMapper on top of
 * the shared fields of BaseReportRequest. Its call filters mirror CallListReportRequest, so the
 * property names match and a request can be converted into this one field by field.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CallListReportNuxtRequest extends BaseReportRequest implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after the class changes.
     */
    private static final long serialVersionUID = 3874506821937042561L;

    // Call direction and internal calls
    private Integer direction;
    /**
     * A primitive boolean, so an absent value reads as false. Lombok names its getter
     * isShowInternalCalls.
     */
    private boolean showInternalCalls;
    /**
     * An Integer value kept next to the primitive showInternalCalls flag.
     */
    private Integer internalCallValue;
    private Boolean includeGroupCalls;
    /**
     * Wrapper Boolean, so Lombok keeps the "is" prefix: getIsOnlyUser1st and setIsOnlyUser1st.
     */
    private Boolean isOnlyUser1st;
    /**
     * Integer rather than Boolean, so null is possible.
     */
    private Integer hideGainedInUnanswered;

    // Ranges: the raw text and its parsed bounds
    private String callDuration;
    private String callDurationMin;
    private String callDurationMax;
    private String responseTime;
    private String responseTimeMin;
    private String responseTimeMax;
    private String durationUse;
    private String durationUseMin;
    private String durationUseMax;

    // Call filters
    private List<String> phonePrefixes;
    /**
     * The numbers are PhoneNumber objects, while the prefixes and descriptions are plain strings.
     */
    private List<PhoneNumber> phoneNumbers;
    private List<String> phoneDescriptions;
    private List<Integer> hunts;
    /**
     * The source selector is an Integer, while the cause code itself is the CauseCodeExpect below.
     */
    private Integer causeCodeSource;
    private List<String> communicationType;
    private List<Integer> transferStatus;
    private List<String> countries;
    private List<String> cities;
    private List<Integer> callDirections;
    private List<Integer> directories;
    //Cause code itself
    private CauseCodeExpect causeCode;
    private List<Integer> callSources;
    /**
     * A single call id, not a list like most of the filters here.
     */
    private String pbxCallId;
    private List<Integer> ports;
    private List<Integer> portGroups;
    private List<CdrFieldNuxt> customFieldNuxt;
    private List<Integer> contactStatus;
    private List<Integer> callStatus;
    /**
     * A Boolean wrapper, so it can be null as well as true or false.
     */
    private Boolean showZerosOnly;
    private Integer minInternalId;
    private Integer minIncomingId;
    private Integer minOutgoingId;

    // Caller (starter) and callee (end) filters of the internal call reports
    private String callerUnit;
    private String calleeUnit;
    /**
     * The Starter lists repeat BaseReportRequest's companies, sites, departments, users and …Src
     * lists for the caller, and the End lists below do the same for the callee.
     */
    private List<Integer> companiesStarter;
    private List<Integer> sitesStarter;
    private List<Integer> departmentsStarter;
    private List<Integer> usersStarter;
    private List<String> companySrcStarter;
    private List<String> siteSrcStarter;
    private List<String> departmentSrcStarter;
    private List<String> userSrcStarter;
    private List<Integer> companiesEnd;
    private List<Integer> sitesEnd;
    private List<Integer> departmentsEnd;
    private List<Integer> usersEnd;
    private List<String> companySrcEnd;
    private List<String> siteSrcEnd;
    private List<String> departmentSrcEnd;
    private List<String> userSrcEnd;
    /**
     * The extension, user type, country and city filters each come as a Caller list and a Callee
     * list.
     */
    private List<String> extensionsCaller;
    private List<String> extensionsCallee;
    private List<Integer> userTypeCaller;
    private List<Integer> userTypeCallee;
    private List<String> countriesCaller;
    private List<String> countriesCallee;
    private List<String> citiesCaller;
    private List<String> citiesCallee;

    // Layout and display
    private String sortCol;
    private Integer unitType;
    /**
     * These show options are Integer, not Boolean, so null, 0 and other values are all possible.
     */
    private Integer showDetails;
    private Integer showPercentages;
    private Integer showAllPersonnel;
    private Integer showAllExtensions;
    private String displayType;
    private List<Integer> hourList;
    /**
     * For a primitive boolean whose name starts with "is", Lombok drops the prefix and generates
     * isSpecialHours() and setSpecialHours().
     */
    private boolean isSpecialHours;
    private Float coverage;
    private String busyArrayStr;
    private List<String> noteHeader;
    private List<String> noteBody;
    private List<UserColumns> userColumns;
    private List<String> enablePercentView;
    private String callDirectionDetail;
    private String datePeriod;
    /**
     * Value bands and, below, date bands, each a Breakdown whose index is its position in the
     * request, while breakdownTitles is kept as one String.
     */
    private List<Breakdown> breakdownList;
    private String breakdownTitles;
    private List<Breakdown> dateBreakdownList;

    // Other
    private String reportId;
    private String encryptedData;
    /**
     * Integer, so null is distinct from 0.
     */
    private Integer noTimeOut;
}
