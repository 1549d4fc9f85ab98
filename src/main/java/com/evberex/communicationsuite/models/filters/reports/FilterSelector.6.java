package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

/*
 * SQL condition builders for phone numbers, phone descriptions, prefixes, users, units,
 * sites, companies and subscribers.
 */
public class FilterSelector extends Formatter implements LoggerSupport {
    private static boolean clausePhoneNumberInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        Boolean phoneAdd;
        if (!(CollectionUtils.isEmpty(request.getPhoneNumbers()))) {
            condition.append(addFirstAND ? " AND " : "");
            phoneAdd = request.getPhoneNumbers().size() > 0;
            condition.append(phoneAdd ? "(" : "");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                if (!request.getPhoneNumbers().get(i).getTelNo().equals("*")) {
                    condition.append("(RTRIM(").append(tableAlias.getValue()).append("ENDEXT) LIKE '").append(replaceParams(request.getPhoneNumbers().get(i).getTelNo())).append("') ");
                }
            }
            condition.append(phoneAdd ? ")" : "");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clausePhoneNumberInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        Boolean phoneAdd;
        if (!(CollectionUtils.isEmpty(request.getPhoneNumbers()))) {
            condition.append(addFirstAND ? " AND " : "");
            phoneAdd = request.getPhoneNumbers().size() > 0;
            condition.append(phoneAdd ? "(" : "");
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                if (!request.getPhoneNumbers().get(i).getTelNo().equals("*")) {
                    condition.append("(");
                    condition.append("(RTRIM(").append(tableAlias.getValue()).append("STARTEREXT) LIKE '").append(replaceParams(request.getPhoneNumbers().get(i).getTelNo())).append("') ");
                    condition.append(")");
                }
            }
            condition.append(phoneAdd ? ")" : "");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clausePhoneDescription(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhoneDescriptions()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("GROUPID IN (SELECT GROUPID FROM telnumbers tn ");
            condition.append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ");
            condition.append("WHERE ((tn.TYPE = 6 AND tn.USERID = 1) OR tn.TYPE! = 6) AND (");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append("((tn.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ")
                        .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tnco.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tn.LABELS LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
            }
            condition.append(" ) UNION ALL SELECT USERID FROM Telnumbers tn ")
                    .append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ")
                    .append(" WHERE (tn.TYPE = 3) AND ( ");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append("((tn.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ")
                        .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tnco.DESCRIPTION LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                condition.append(" OR ");
                condition.append("tn.LABELS LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' ").append("COLLATE SQL_Latin1_General_CP1_CI_AI )) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clausePhoneDescriptionInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhoneDescriptions()))) {
            condition.append(addFirstAND ? " AND " : "");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append(tableAlias.getValue()).append("ENDUSERID IN (SELECT USERID ")
                        .append("FROM Users WHERE FIRSTNAME LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI)");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clausePhoneDescriptionInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhoneDescriptions()))) {
            condition.append(addFirstAND ? " AND " : "");
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append(tableAlias.getValue()).append("STARTERUSERID IN (SELECT USERID ")
                        .append("FROM Users WHERE FIRSTNAME LIKE '").append(replaceParams(request.getPhoneDescriptions().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI)");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clausePhonePrefix(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getPhonePrefixes()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getPhonePrefixes().size(); i++) {
                condition.append(i > 0 ? " OR " : "");
                condition.append(tableAlias.getValue()).append("TELNOPREFIX LIKE '").append(replaceParams(request.getPhonePrefixes().get(i))).append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseUser(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getViewerUserId())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("USERID IN (")
                    .append(request.getViewerUserId()).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }
    private static boolean clauseUserInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getViewerUserId())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (")
                    .append(request.getViewerUserId()).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }
    private static boolean clauseUserInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getViewerUserId())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (")
                    .append(request.getViewerUserId()).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }
    private static boolean clauseUserInternalEndW4cb(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("ENDUSERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++){
                if (i > 0) {
                    users.append(",");
                }
                users.append(request.getUsers().get(i));
            }
            condition.append(users).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }
    private static boolean clauseUserInternalStartW4cb(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("STARTERUSERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++){
                if (i > 0) {
                    users.append(",");
                }
                users.append(request.getUsers().get(i));
            }
            condition.append(users).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseUsers(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getUsers()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getUsers().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseUnitIdPerson(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getUsers()))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getUsers().get(i));
            }
            condition.append("))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseUnitIdDepartment(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getDepartments()))) {
            StringBuilder departmentList = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getDepartments().get(i));
            }
            condition.append(departmentList)
                    .append(" ) or UnitID in ( select USERID from Users where DEFAULTDEPARTMENTID in ( ")
                    .append(departmentList)
                    .append(" ))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static String clauseUnitIdDepartmentForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getDepartments()))) {
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 WHERE DEFAULTDEPARTMENTID IN ( ");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getDepartments().get(i));
            }
            departmentList.append(" )) ");
        }
        return departmentList.toString();
    }

    protected static String clauseUnitIdSiteForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getSites()))) {
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 WHERE DEFAULTSITEID IN ( ");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getSites().get(i));
            }
            departmentList.append(" )) ");
        }
        return departmentList.toString();
    }

    protected static String clauseUnitIdCompanyForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getCompanies()))) {
            departmentList.append(" AND u.USERID IN (SELECT u2.USERID FROM Users u2 JOIN Sites s ON s.SITEID = u.DEFAULTSITEID WHERE s.COMPANYID IN ( ");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getCompanies().get(i));
            }
            departmentList.append(" )) ");
        }
        return departmentList.toString();
    }

    protected static String clauseUnitIdUserForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getUsers()))) {
            departmentList.append(" AND u.USERID IN ( ");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    departmentList.append(",");
                }
                departmentList.append(request.getUsers().get(i));
            }
            departmentList.append(" ) ");
        }
        return departmentList.toString();
    }

    protected static String clauseUnitIdExtensionForNonContact(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        if (!(CollectionUtils.isEmpty(request.getExtensions()))) {
            departmentList.append(" AND    u.USERID IN (SELECT u2.USERID FROM Users u2 JOIN Userextension ue ON ue.USERID = u.USERID WHERE  ");
            for (int i = 0; i < request.getExtensions().size(); i++) {
                if (i > 0) {
                    departmentList.append(" OR ");
                }
                departmentList.append("ue.EXTENSION  LIKE '");
                departmentList.append(replaceParams(request.getExtensions().get(i)))
                        .append("'");
            }
            departmentList.append(" ) ");
        }
        return departmentList.toString();
    }

    protected static boolean clauseUnitIdSite(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getSites()))) {
            StringBuilder sitesList = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    sitesList.append(",");
                }
                sitesList.append(request.getSites().get(i));
            }
            condition.append(sitesList)
                    .append(" ) or UnitID in ( select USERID from Users where DEFAULTSITEID in ( ")
                    .append(sitesList)
                    .append(" ))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseUnitIdCompany(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!(CollectionUtils.isEmpty(request.getCompanies()))) {
            StringBuilder companyList = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" ( (UnitType = 4 AND " + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    companyList.append(",");
                }
                companyList.append(request.getCompanies().get(i));
            }
            condition.append(companyList)
                    .append(" )) or (UnitType = 3 AND  UnitID in ( select SITEID from Sites where COMPANYID in ( ")
                    .append(companyList).append(" )))")
                    .append(" or (UnitType = 2 AND UnitID in ( select DEPARTMENTID from Department where COMPANYID in ( ")
                    .append(companyList).append(" ))) ")
                    .append(" or (UnitType = 1 AND UnitID in ( select USERID from Users where DEFAULTDEPARTMENTID in ( select DEPARTMENTID from Department where COMPANYID in ( ")
                    .append(companyList)
                    .append(" ))))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseUnitIdSubscribers(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
            if (request.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append(tableAlias.getValue()).append("UnitID IN (").append(request.getViewerUserId()).append(")) ");
                addFirstAND = Boolean.TRUE;
            } else if (request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append(tableAlias.getValue()).append("UnitID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ").append(request.getViewerUserId()).append(")) ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

}
