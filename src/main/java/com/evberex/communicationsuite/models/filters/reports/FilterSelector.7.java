package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.util.CollectionUtils;

/*
 * Builds SQL condition fragments for users, departments, sites, companies and phone numbers.
 */
public class FilterSelector extends Formatter implements LoggerSupport {

    /**
     * Apply user filter when user (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     */
    private static boolean clauseUsersInternalStarter(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsers().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }


    /**
     * Apply user filter when user (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if users not empty.
     */
    private static boolean clauseUsersInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
    	if (!CollectionUtils.isEmpty(myRequest.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsers().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Apply department filter
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if departments not empty.
     */
    protected static boolean clauseDepartments(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("DEPARTMENTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartments().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Apply department filter when department (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments not empty.
     */
    private static boolean clauseDepartmentsInternalStarter(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERDEPTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartments().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply department filter when department (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments not empty.
     */
    private static boolean clauseDepartmentsInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
    	if (!CollectionUtils.isEmpty(myRequest.getDepartments())) {
    		condition.append(addFirstAND ? " AND " : "");
    		condition.append(tableRef.getValue()).append("ENDDEPTID").append(" IN (");
    		for (int i = 0; i != myRequest.getDepartments().size(); i++) {
    			if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartments().get(i));
            }
    		condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
    	return addFirstAND;
    }

    /**
     * Apply site filter when site (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites not empty.
     */
    private static boolean clauseSites(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSites().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply site filter when site (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites not empty.
     */
    private static boolean clauseSitesInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
    	if (!CollectionUtils.isEmpty(myRequest.getSites())) {
    		condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSites().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies not empty.
     */
    protected static boolean clauseCompanies(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {

        if (!CollectionUtils.isEmpty(myRequest.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("COMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

    /**
     * Apply company filter for starter
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies not empty.
     */
    private static boolean clauseCompaniesInternalStarter(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERCOMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter for caller
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies starter not empty.
     */
    private static boolean clauseCompaniesInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getCompaniesStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERCOMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompaniesStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompaniesStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply sites filter for Caller
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites starter not empty.
     */
    private static boolean clauseSitesInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getSitesStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSitesStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSitesStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply department filter for Caller (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments starter not empty.
     */
    private static boolean clauseDepartmentsInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getDepartmentsStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERDEPTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartmentsStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartmentsStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply users filter for Caller (starter)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Users starter not empty.
     */
    private static boolean clauseUsersInternalCaller(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getUsersStarter())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("STARTERUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsersStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsersStarter().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter for callee
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies end not empty.
     */
    private static boolean clauseCompaniesInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getCompaniesEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDCOMPANYID").append(" IN (");
            for (int i = 0; i != myRequest.getCompaniesEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompaniesEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply sites filter for callee
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Sites end not empty.
     */
    private static boolean clauseSitesInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getSitesEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDSITEID").append(" IN (");
            for (int i = 0; i != myRequest.getSitesEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getSitesEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply department filter for callee
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Departments end not empty.
     */
    private static boolean clauseDepartmentsInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getDepartmentsEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDDEPTID").append(" IN (");
            for (int i = 0; i != myRequest.getDepartmentsEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getDepartmentsEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply users filter for callee (end)
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Users end not empty.
     */
    private static boolean clauseUsersInternalCallee(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getUsersEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDUSERID").append(" IN (");
            for (int i = 0; i != myRequest.getUsersEnd().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getUsersEnd().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply phone description filter for customer based reports
     * @param myRequest Request filter on CallListReportRequest
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if phone descriptions not empty.
     */
    private static boolean clausePhoneDescriptionForCustomerBased(CallListReportRequest myRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getPhoneDescriptions())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("grid").append(" in (select GROUPID from Telnumbers tn where ");
            for (int i = 0; i != myRequest.getPhoneDescriptions().size(); i++) {
                if(i>0){
                    condition.append(" OR ");
                }
                condition.append("(tn.DESCRIPTION").append(" LIKE ")
                        .append("'").append(replaceParams(myRequest.getPhoneDescriptions().get(i))).append("' ")
                        .append("COLLATE SQL_Latin1_General_CP1_CI_AI)");
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply phone number filter for customer based reports
     * @param myRequest Request filter on CallListReportRequest
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if phone numbers not empty.
     */
    private static boolean clausePhoneNumberForCustomerBased(CallListReportRequest myRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getPhoneNumbers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("grid").append(" in (select grid from #customerBased2 where grid like ");
            for (int i = 0; i != myRequest.getPhoneNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR grid like ");
                }
                condition.append("'").append(replaceParams(myRequest.getPhoneNumbers().get(i).getFullNumber()).replace("(", "").replace(")", "")).append("' ");
            }
            condition.append(" UNION select GROUPID from Telnumbers where ");
            condition.append("CONCAT(COUNTRYCODE,AREACODE,TELNO)").append(" like ");

            for (int i = 0; i != myRequest.getPhoneNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ").append("CONCAT(COUNTRYCODE,AREACODE,TELNO)").append(" like ");
                }
                condition.append("'").append(replaceParams(myRequest.getPhoneNumbers().get(i).getFullNumber()).replace("(", "").replace(")", "")).append("' ");
            }
            condition.append(" and GROUPID is not null)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Apply company filter on End
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     *
     * @return Append condition to the current condition only if Companies not empty.
     */
    private static boolean clauseCompaniesInternalEnd(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                      boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(myRequest.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append("ENDCOMPANYID").append(" " + " IN (");
            for (int i = 0; i != myRequest.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(myRequest.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Apply company name source and Apply company code source
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     * @param column Column
     *
     * @return Append condition to the current condition only if company sources not empty.
     */
    protected static boolean clauseCompanySrc(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                              boolean addFirstAND, String column) {

        if (!CollectionUtils.isEmpty(myRequest.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append(column)
                    .append(" IN ( SELECT COMPANYID FROM COMPANY WHERE  ( ");
            StringBuilder condition_1 = new StringBuilder("(");
            StringBuilder condition_2 = new StringBuilder("(");

            for (String companySrc : myRequest.getCompanySrc()) {
                if (companySrc.startsWith("!")) {
                    // Negation
                    appendSrcNotLikeCondition(condition_2, companySrc, "COMPANYNAME", "COMPANYCODE", true);
                } else {
                    appendSrcLikeCondition(condition_1, companySrc, "COMPANYNAME", "COMPANYCODE", true);
                }
            }

            if (condition_1.length() > 1 && condition_2.length() > 1) {
                condition_1.append(")");
                condition_2.append(")");
                condition
                        .append(condition_1)
                        .append(" AND ")
                        .append(condition_2);
            } else if (condition_1.length() > 1) {
                condition_1.append(")");
                condition.append(condition_1);

            } else if (condition_2.length() > 1) {
                condition_2.append(")");
                condition.append(condition_2);
            }

            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

    /**
     * Apply site name source and Apply site code source
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     * @param column column
     *
     * @return Append condition to the current condition only if site sources not empty.
     */
    protected static boolean clauseSiteSrc(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                           boolean addFirstAND, String column) {

        if (!CollectionUtils.isEmpty(myRequest.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append(column)
                    .append(" IN ( SELECT SITEID FROM Sites WHERE  ( ");
            StringBuilder condition_1 = new StringBuilder("(");
            StringBuilder condition_2 = new StringBuilder("(");

            for (String companySrc : myRequest.getSiteSrc()) {
                if (companySrc.startsWith("!")) {
                    // Negation
                    appendSrcNotLikeCondition(condition_2, companySrc, "SITENAME", "SITECODE", false);
                } else {
                    appendSrcLikeCondition(condition_1, companySrc, "SITENAME", "SITECODE", false);
                }
            }

            if (condition_1.length() > 1 && condition_2.length() > 1) {
                condition_1.append(")");
                condition_2.append(")");
                condition
                        .append(condition_1)
                        .append(" AND ")
                        .append(condition_2);
            } else if (condition_1.length() > 1) {
                condition_1.append(")");
                condition.append(condition_1);

            } else if (condition_2.length() > 1) {
                condition_2.append(")");
                condition.append(condition_2);
            }

            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

    /**
     * Apply department name source and Apply department code source
     * @param myRequest Request filter on CallListReportRequest
     * @param tableRef {@link TableAliasEnums}
     * @param condition Condition
     * @param addFirstAND Is AND first instance?
     * @param column column
     *
     * @return Append condition to the current condition only if department sources not empty.
     */
    protected static boolean clauseDepartmentSrc(CallListReportRequest myRequest, TableAliasEnums tableRef, StringBuilder condition,
                                                 boolean addFirstAND, String column) {

        if (!CollectionUtils.isEmpty(myRequest.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableRef.getValue()).append(column)
                    .append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE  ( ");
            StringBuilder condition_1 = new StringBuilder("(");
            StringBuilder condition_2 = new StringBuilder("(");

            for (String companySrc : myRequest.getDepartmentSrc()) {
                if (companySrc.startsWith("!")) {
                    // Negation
                    appendSrcNotLikeCondition(condition_2, companySrc, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                } else {
                    appendSrcLikeCondition(condition_1, companySrc, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }

            if (condition_1.length() > 1 && condition_2.length() > 1) {
                condition_1.append(")");
                condition_2.append(")");
                condition
                        .append(condition_1)
                        .append(" AND ")
                        .append(condition_2);
            } else if (condition_1.length() > 1) {
                condition_1.append(")");
                condition.append(condition_1);

            } else if (condition_2.length() > 1) {
                condition_2.append(")");
                condition.append(condition_2);
            }

            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;

    }

}
