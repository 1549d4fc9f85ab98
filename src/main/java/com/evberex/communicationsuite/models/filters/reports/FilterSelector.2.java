package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

/**
 * Builds the WHERE-clause text for call-list reports from a CallListReportRequest. Every builder
 * threads one addFirstAND flag through its clause helpers. The flag starts false and becomes true
 * once any helper appends, so only the first clause written has no leading AND. Each clause is
 * wrapped in its own parentheses, so the pieces can be joined with AND without mixing with
 * anything inside them.
 */
public class FilterSelector extends Formatter implements LoggerSupport {

    /**
     * Filters for external calls. The result is empty when no filter in the request is set, and
     * otherwise starts with a space, so the caller decides how to attach it.
     */
    public static StringBuilder externalCall(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clausePhoneNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePhoneDescription(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCountryAndCity(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("externalCall: " + condition);
        return condition;
    }

    public static StringBuilder internalReportFilters(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        addFirstAND = FilterSelector.clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
        
        addFirstAND = FilterSelector.clauseCompaniesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERCOMPANYID");
        addFirstAND = FilterSelector.clauseSitesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERUSERID");
        
        addFirstAND = FilterSelector.clauseCompaniesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDCOMPANYID");
        addFirstAND = FilterSelector.clauseSitesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");
        addFirstAND = FilterSelector.clauseExtensionInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseExtensionInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        // These two calls pass TableAliasEnums.NONE, while every other call here passes ALL. The
        // alias value is written directly in front of the us./ue. prefix.
        addFirstAND = FilterSelector.clauseUserTypeCaller(request, TableAliasEnums.NONE, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTypeCallee(request, TableAliasEnums.NONE, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCityAndSiteCallerFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCityAndSiteCalleeFilter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalReport: " + condition);
        return condition;
    }

    /**
     * Filters for the starter leg of internal calls. Column names passed to the Src clauses are
     * the STARTER* ones.
     */
    public static StringBuilder internalStarterLeg(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        // Both the request flag and ReportHelper.includeInternalForEntry must be true. Otherwise
        // only the subscriber, company, site, department, user, extension and user-type clauses
        // below are applied.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clauseSubscribersInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompaniesInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERCOMPANYID");
        addFirstAND = FilterSelector.clauseSites(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERUSERID");
        addFirstAND = FilterSelector.clauseExtensionInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTypeInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalStarterLeg: " + condition);
        return condition;
    }


    /**
     * Filters for the starter side of internal calls, matched on phone fields rather than
     * organisational ids.
     */
    public static StringBuilder internalStarterCall(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        // Same gate as internalStarterLeg. When it is false, only the phone-description clause
        // below can contribute.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clausePhoneNumberInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCityAndSiteFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clausePhoneDescriptionInternalStarter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalStarterCall: " + condition);
        return condition;
    }

    /**
     * Filters for the end leg of internal calls, the mirror of internalStarterLeg.
     */
    public static StringBuilder internalEndLeg(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        // Same gate as internalStarterLeg, but the clauses below filter on the END* columns
        // instead of STARTER*.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clauseSubscribersInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompaniesInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND,"ENDCOMPANYID");
        addFirstAND = FilterSelector.clauseSitesInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDSITEID");
        addFirstAND = FilterSelector.clauseDepartmentsInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPTID");
        addFirstAND = FilterSelector.clauseUsersInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");
        addFirstAND = FilterSelector.clauseExtensionInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUserTypeInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalEndLeg: " + condition);
        return condition;
    }

    /**
     * Filters for the end side of internal calls, the mirror of internalStarterCall.
     */
    public static StringBuilder internalEndCall(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstAND = false;

        // Same gate as internalStarterCall, using the end-side phone number and description
        // clauses.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if (includeInternal) {
            addFirstAND = FilterSelector.clausePhoneNumberInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCityAndSiteFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
            addFirstAND = FilterSelector.clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
        }

        addFirstAND = FilterSelector.clausePhoneDescriptionInternalEnd(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalEndCall: " + condition);
        return condition;
    }

    /**
     * Turns user wildcards into SQL LIKE wildcards after trimming: "*" becomes "%" and "?" becomes
     * "_". Example: " 0049*12? " becomes "0049%12_". Null yields an empty string, never null.
     */
    protected static String replaceParams(String value) {
        String newValue = "";

        if (Objects.nonNull(value)) {
            newValue = value.trim()
                    .replace("*", "%")
                    .replace("?", "_");
        }
        return newValue;
    }

    /**
     * Passes each value through Long.parseLong, so the IN list gets a parsed long rather than the
     * raw text. Surrounding blanks are trimmed, so " 7 " becomes 7. A null element becomes the
     * text "null", which throws NumberFormatException just like any other non-numeric value. The
     * exception leaves the method, and text already appended to the condition stays there.
     */
    private static long toNumericLiteral(Object value) {
        return Long.parseLong(String.valueOf(value).trim());
    }

    /**
     * CollectionUtils.isEmpty is true for both null and an empty list, so either one appends
     * nothing and returns the flag unchanged. Example: with addFirstAND false and types [1, 3],
     * this appends " ( " + alias + "us.USERTYPE IN (1,3)) " and returns true.
     */
    private static boolean clauseUserTypeCaller(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCaller())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("us.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCaller().size(); i++) {
                // A comma goes before every element except the first, so the list never has a
                // leading or trailing comma.
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(toNumericLiteral(request.getUserTypeCaller().get(i)));
            }
            condition.append(")) ");
            // Boolean.TRUE is unboxed here; any later clause will now be prefixed with AND.
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same as clauseUserTypeCaller, but for the callee side, using the ue. prefix in place of us.
     */
    private static boolean clauseUserTypeCallee(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCallee())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("ue.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCallee().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(toNumericLiteral(request.getUserTypeCallee().get(i)));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }


}
