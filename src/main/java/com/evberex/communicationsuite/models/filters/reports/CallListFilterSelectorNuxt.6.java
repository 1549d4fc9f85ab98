package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

    private static boolean clauseCompaniesInternalCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                         boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getCompaniesStarter())) {

            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERCOMPANYID").
                    append(" IN (");
            for (int i = 0; i < request.getCompaniesStarter().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompaniesStarter().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    public static StringBuilder internalStarterLeg(CallListReportNuxtRequest request) {

        StringBuilder begin = new StringBuilder();
        boolean firstAND = false;
        boolean showInternal = (request.isShowInternalCalls()) && (ReportHelper.includeInternalForEntry(request));

        if (showInternal) {
            firstAND = clauseInternalCallGivenValue(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clauseCallDirection(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clauseDirectory(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clausePortGroup(request, TableAliasEnums.ALL, begin, firstAND);
            firstAND = clausePort(request, TableAliasEnums.ALL, begin, firstAND);
        }

        firstAND = clauseSubscribersInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseCompaniesInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseCompanySrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERCOMPANYID");
        firstAND = clauseSites(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseSiteSrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERSITEID");
        firstAND = clauseDepartmentsInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseDepartmentSrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERDEPTID");
        firstAND = clauseUsersInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseUserSrc(request, TableAliasEnums.ALL, begin, firstAND, "STARTERUSERID");
        firstAND = clauseExtensionInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        firstAND = clauseUserTypeInternalStarter(request, TableAliasEnums.ALL, begin, firstAND);
        LoggerSupport.getLogger("FilterSelector").trace("internalStarterLeg: " + begin);
        return begin;
    }

    private static boolean clauseUserTypeInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                           boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(firstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "STARTERUSERID" + " IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (" + request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    private static boolean clauseExtensionInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                         boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getExtensions())) {
            condition.append(firstAND ? " AND (" : "(");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getExtensions().size(); i++) {
                // A leading "!" negates the pattern; "!?" drops the "!" and keeps the pattern positive
                if (request.getExtensions().get(i).strip().startsWith("!?")) {
                    request.getExtensions().set(i, request.getExtensions().get(i).substring(1));
                }
                if (request.getExtensions().get(i).strip().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" AND ");
                    }
                    unlikeCon.
                            append(tableAlias.getValue()).
                            append("STARTEREXT").
                            append(" NOT LIKE '").
                            append(replaceParams(request.getExtensions().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" OR ");
                    }
                    likeCon.
                            append(tableAlias.getValue()).
                            append("STARTEREXT").
                            append(" LIKE '").
                            append(replaceParams(request.getExtensions().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    public static StringBuilder internalEndCall(CallListReportNuxtRequest request) {

        StringBuilder end = new StringBuilder();
        boolean firstAND = false;
        boolean showInternal = (request.isShowInternalCalls()) && (ReportHelper.includeInternalForEntry(request));

        if (showInternal) {
            firstAND = clausePhoneNumberInternalEnd(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clausePhonePrefix(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clauseCityAndSiteFilter(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clauseCallDirection(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clauseDirectory(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clausePortGroup(request, TableAliasEnums.ALL, end, firstAND);
            firstAND = clausePort(request, TableAliasEnums.ALL, end, firstAND);
        }
        firstAND = clausePhoneDescriptionInternalEnd(request, TableAliasEnums.ALL, end, firstAND);
        LoggerSupport.getLogger("FilterSelector").trace("internalEndCall: " + end);
        return end;
    }


    private static boolean clausePhoneDescriptionInternalEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                            boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneDescriptions())) {
            condition.append(firstAND ? " AND ( " : "(");
            condition.append(tableAlias.getValue() + "ENDUSERID" + " IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!?")) {
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" AND ");
                    }
                    unlikeCon.
                            append("u2.FIRSTNAME NOT LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" OR ");
                    }
                    likeCon.
                            append("u2.FIRSTNAME LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append("))) ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    private static boolean clausePhoneNumberInternalEnd(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                       boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneNumbers())) {
            condition.append(firstAND ? " AND " : "");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                if (request.getPhoneNumbers().get(i).getTelNo().toString().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" ) AND ");
                    }
                    unlikeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("STARTEREXT").append(") ").
                            append(" NOT LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString().substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" ) OR ");
                    }
                    likeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("STARTEREXT").append(") ").
                            append(" LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString())).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" ) AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }


    private static boolean clauseUsersInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                      boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getUsers())) {
            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERUSERID").
                    append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getUsers().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    private static boolean clauseDepartmentsInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                            boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERDEPTID").
                    append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getDepartments().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    public static StringBuilder internalStarterCall(CallListReportNuxtRequest request) {

        StringBuilder beg = new StringBuilder();
        boolean firstAND = false;
        boolean showInternal = (request.isShowInternalCalls()) && (ReportHelper.includeInternalForEntry(request));

        if (showInternal) {
            firstAND = clausePhoneNumberInternalStarter(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clausePhonePrefix(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clauseCityAndSiteFilter(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clauseCallDirection(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clauseDirectory(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clausePortGroup(request, TableAliasEnums.ALL, beg, firstAND);
            firstAND = clausePort(request, TableAliasEnums.ALL, beg, firstAND);
        }

        firstAND = clausePhoneDescriptionInternalStarter(request, TableAliasEnums.ALL, beg, firstAND);
        LoggerSupport.getLogger("FilterSelector").trace("internalStarterCall: " + beg);
        return beg;
    }

    private static boolean clausePhoneDescriptionInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                                boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneDescriptions())) {
            condition.append(firstAND ? " AND (" : "(");
            condition.append(tableAlias.getValue() + "STARTERUSERID" + " IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!?")) {
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" AND ");
                    }
                    unlikeCon.
                            append("u2.FIRSTNAME NOT LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" OR ");
                    }
                    likeCon.
                            append("u2.FIRSTNAME LIKE '").
                            append(replaceParams(request.getPhoneDescriptions().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append("))) ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }


    private static boolean clauseCityAndSiteFilter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                   boolean firstAND) {
        String cityParam;
        String countryParam;
        if (Objects.nonNull(request.getCities()) &&
                Objects.nonNull(request.getCountries())) {
            condition.append(firstAND ? " AND " : "");
            condition.append("(");
            cityParam = StringUtils.join(request.getCities(), ",");
            countryParam = StringUtils.join(request.getCountries(), ",");
            // "!#SITEID#!" is a column placeholder resolved later
            condition.append(tableAlias.getValue())
                    .append("!#SITEID#!")
                    .append(" in (select SITEID from Sites where SITEAREACODE in (")
                    .append(cityParam)
                    .append(")")
                    .append(" and ")
                    .append(" SITECOUNTRYCODE in (")
                    .append(countryParam)
                    .append(")" );
            condition.append("))");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    private static boolean clausePhoneNumberInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                           boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getPhoneNumbers())) {
            condition.append(firstAND ? " AND " : "");
            StringBuilder likeCon = new StringBuilder("(");
            StringBuilder unlikeCon = new StringBuilder("(");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                if (request.getPhoneNumbers().get(i).toString().startsWith("!")) {
                    if (unlikeCon.length() > 1) {
                        unlikeCon.append(" ) AND ");
                    }
                    unlikeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("ENDEXT").append(") ").
                            append(" NOT LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString().substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCon.length() > 1) {
                        likeCon.append(" ) OR ");
                    }
                    likeCon.
                            append("(RTRIM(").append(tableAlias.getValue()).append("ENDEXT").append(") ").
                            append(" LIKE '").
                            append(replaceParams(request.getPhoneNumbers().get(i).toString())).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if ((likeCon.length() > 1) && (unlikeCon.length() > 1)) {
                likeCon.append(")");
                unlikeCon.append(")");
                condition.append(likeCon).append(" ) AND ").append(unlikeCon);
            } else if (likeCon.length() > 1) {
                likeCon.append(")");
                condition.append(likeCon);
            } else if (unlikeCon.length() > 1) {
                unlikeCon.append(")");
                condition.append(unlikeCon);
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }



    private static boolean clauseCompaniesInternalStarter(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                                          boolean firstAND) {

        if (!CollectionUtils.isEmpty(request.getCompanies())) {

            condition.append(firstAND ? " AND " : "");
            condition.
                    append(tableAlias.getValue()).
                    append("STARTERCOMPANYID").
                    append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompanies().get(i));
            }
            condition.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }


}
