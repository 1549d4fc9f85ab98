package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

    /**
     * Builds the filter condition for the external leg from the subscriber, company, site,
     * department, user, extension and user type filters of the request.
     */
    public static StringBuilder externalLeg(CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = false;
        addFirstAND = clauseSubscribers(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCompanies(request, TableAliasEnums.ALL, condition, addFirstAND);

        addFirstAND = clauseCompanySrc(request, TableAliasEnums.ALL, condition, addFirstAND, "COMPANYID");
        addFirstAND = clauseSites(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseSiteSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");
        addFirstAND = clauseDepartments(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDepartmentSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "DEPARTMENTID");
        addFirstAND = clauseUsers(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserSrc(request, TableAliasEnums.ALL, condition, addFirstAND, "USERID");
        addFirstAND = clauseExtension(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserType(request, TableAliasEnums.ALL, condition, addFirstAND);
        LoggerSupport.getLogger("FilterSelector").trace("externalLeg: " + condition);


        return condition;
    }

    private static boolean clauseUserType(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {

            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "USERID IN (");
            condition.append("( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0)
                    condition.append(" OR ");
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }


    protected static boolean clauseExtension(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getExtensions())) {
            condition.append(addFirstAND ? " AND ( " : "(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < request.getExtensions().size(); i++) {
                if (request.getExtensions().get(i).strip().startsWith("!?")) // drop the leading "!" of "!?"
                {
                    request.getExtensions().set(i, request.getExtensions().get(i).substring(1));
                }
                if (request.getExtensions().get(i).strip().startsWith("!")) // start with NOT LIKE
                {
                    if (notLikeCondition.length() > 1)
                        notLikeCondition.append(" AND ");
                    notLikeCondition.append(tableAlias.getValue()).append("EXT")
                            .append(" NOT LIKE '").append(replaceParams(request.getExtensions().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else // LIKE
                {
                    if (likeCondition.length() > 1)
                        likeCondition.append(" OR ");
                    likeCondition.append(tableAlias.getValue()).append("EXT")
                            .append(" LIKE '").append(replaceParams(request.getExtensions().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }

            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    protected static boolean clauseUsers(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append("USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getUsers().get(i));
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseUserSrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT USERID FROM USERS WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {

                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1)
                        notLikeCondition.append(" AND ");

                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }
                    notLikeCondition.append(") ");
                } else {
                    if (likeCondition.length() > 1)
                        likeCondition.append(" OR ");
                    // LIKE condition
                    likeCondition.append("FIRSTNAME")
                            .append(" LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }

            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseDepartmentSrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!"))
                    appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", Boolean.FALSE);
                else
                    appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", Boolean.FALSE);
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseDepartments(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("DEPARTMENTID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getDepartments().get(i));
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseSites(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append("STARTERSITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getSites().get(i));
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseSiteSrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT SITEID FROM Sites WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!"))
                    appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", Boolean.FALSE);
                else
                    appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", Boolean.FALSE);
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseCompanySrc(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append(tableAlias.getValue()).append(columnName);
            condition.append(" IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!"))
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", Boolean.TRUE);
                else
                    appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", Boolean.TRUE);
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }



    protected static boolean clauseContactStatus(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getContactStatus())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append("CallStatus IN (");
            for (int i = 0; i < request.getContactStatus().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getContactStatus().get(i) == -1 ? "2,4,5" : request.getContactStatus().get(i));
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseDateRanges(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0)
                    condition.append(" OR ");
                condition.append(tableAlias.getValue()).append(columnName.trim()).append(" BETWEEN ").append("'").append(String.valueOf(request.getDateRanges().get(i).getStartDate()).replace("'", "''")).append("'")
                        .append(" AND ").append("'").append(String.valueOf(request.getDateRanges().get(i).getEndDate()).replace("'", "''")).append("'");
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseTimeType(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (Objects.nonNull(request.getTimeType()) && request.getTimeType() != -1) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
            switch (request.getTimeType()) {
                // custom time range; a start after the end wraps over midnight
                case 0:
                    String startTime = String.format("%02d:%02d:%02d", request.getTimeStartHour(), request.getTimeStartMinute(), request.getTimeStartSecond());
                    String endTime = String.format("%02d:%02d:%02d", request.getTimeEndHour(), request.getTimeEndMinute(), request.getTimeEndSecond());

                    if (request.getTimeStartHour() >= request.getTimeEndHour() && (!request.getTimeStartHour().equals(request.getTimeEndHour()) || request.getTimeStartMinute() > request.getTimeEndMinute())) {
                        condition.append("(CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) BETWEEN '").append(startTime).append("' AND '23:59:59'")
                                .append(" OR CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) BETWEEN '00:00:00' AND '").append(endTime).append("'))");
                    } else {
                        condition.append("CAST(").append(tableAlias.getValue()).append(columnName.trim()).append(" AS TIME) BETWEEN '")
                                .append(startTime).append("' AND '").append(endTime).append("')");
                    }

                    break;
                case 1:
                    // working hours on weekdays 2-7: 8 to 11 and 13 to 17
                    for (int i = 2; i <= 7; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition.append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 8 AND 11))")
                                .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 13 AND 17))");
                    }
                    condition.append(" )");
                    break;
                case 2:
                    // non-working hours on every weekday: 0 to 7, 12 and 18 to 23
                    for (int i = 2; i <= 8; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition.append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i % 7)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 7))")
                                .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i % 7)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 12 AND 12))")
                                .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i % 7)
                                .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 18 AND 23))");
                    }
                    condition.append(" )");
                    break;
                case 3:
                    // weekdays 7 and 1, all hours
                    condition.append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(7)
                            .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23))")
                            .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(1)
                            .append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23)))");
                    break;
                case -2:
                    condition.append("DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN ")
                            .append("'").append(request.getTimeStartHour().toString()).append("'")
                            .append(" AND ").append("'").append("23").append("')");
                    break;
                default:
                    condition.append("");
            }
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    protected static boolean clauseDirectionForW4CB(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDirectories())) {
            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append(tableAlias.getValue()).append("CALLTYPE IN (");
            if (request.getDirectories().contains(0))
                condition.append("0,8,");
            if (request.getDirectories().contains(1))
                condition.append("1,2,4,");
            if (request.getDirectories().contains(2))
                condition.append("3,5,");
            condition.deleteCharAt(condition.length() - 1);

            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseUnitIdPerson(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (!CollectionUtils.isEmpty(request.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getUsers().get(i));
            }
            condition.append("))");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    protected static boolean clauseUnitIdDepartment(CallListReportNuxtRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            StringBuilder departmentList = new StringBuilder();

            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0)
                    departmentList.append(",");
                departmentList.append(request.getDepartments().get(i));
            }
            condition.append(departmentList)
                    .append(" ) or UnitID in ( select USERID from Users where DEFAULTDEPARTMENTID in ( ")
                    .append(departmentList).append(" ))) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }
}
