package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

    private static final String NUMBER_PATTERN = "^[+-]?\\d+(\\.\\d+)?$";

    private static final String NUMBER_LIST_PATTERN = "^(\\s*[+-]?\\d+(\\.\\d+)?\\s*(,\\s*[+-]?\\d+(\\.\\d+)?\\s*)*)?$";

    private static boolean isNumber(Object value) {
        return value != null && String.valueOf(value).matches(NUMBER_PATTERN);
    }

    private static String numberList(String joined) {
        if (joined == null || !joined.matches(NUMBER_LIST_PATTERN)) {
            throw new IllegalArgumentException("Invalid numeric list: " + joined);
        }
        return joined;
    }

    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static boolean clauseResponseUseMax(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!Objects.isNull(request.getDurationUseMax()) && request.getDurationUseMax().matches("^[+-]?\\d+(\\.\\d+)?$") && !(request.getDurationUseMax().length() > 0 && request.getDurationUseMax().charAt(0) == '-')) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) <= ").append(request.getDurationUseMax()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseResponseUseMin(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDurationUseMin()) && isNumber(request.getDurationUseMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) >= ").append(request.getDurationUseMin()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseResponseTimeMax(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMax()) && isNumber(request.getResponseTimeMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) - ").append(tableAlias.getValue()).append("DURATION <= ").append(request.getResponseTimeMax()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseResponseTimeMin(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMin()) && isNumber(request.getResponseTimeMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(DateDiff(ss, ").append(tableAlias.getValue()).append("STARTDATETIME, ").append(tableAlias.getValue()).append("ENDDATETIME) - ").append(tableAlias.getValue()).append("DURATION >= ").append(request.getResponseTimeMin()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseCallDurationMax(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (!Objects.isNull(request.getCallDurationMax()) && request.getCallDurationMax().matches("^[+-]?\\d+(\\.\\d+)?$") && !request.getCallDurationMax().equals("-1")) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("DURATION <= ").append(request.getCallDurationMax()).append(") ");
            return Boolean.TRUE;
        } else {
            return addFirstAND;
        }
    }

    private static boolean clauseCallDurationMin(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (!Objects.isNull(request.getCallDurationMin()) && request.getCallDurationMin().matches("^[+-]?\\d+(\\.\\d+)?$")) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(tableAlias.getValue()).append("DURATION >= ").append(request.getCallDurationMin()).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseStartAndEndTime(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getTimeStart()) && Objects.nonNull(request.getTimeEnd()) && Objects.nonNull(request.getTimeType())) {
            if (request.getTimeType() == 0 || request.getTimeType() == -2) return addFirstAND;
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(CAST(").append(tableAlias.getValue()).append("STARTDATETIME AS TIME) ").append("BETWEEN '").append(quoteLiteral(request.getTimeStart())).append("' AND '").append(quoteLiteral(request.getTimeEnd())).append("') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseTransferStatus(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getTransferStatus())) {
            condition.append(addFirstAND ? " AND " : "").append(" ( ");

            if (request.getTransferStatus().contains(0)) condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT = 1) OR ");
            if (request.getTransferStatus().contains(1))
                condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT > 1 AND LEGORDER = 1) OR ");
            if (request.getTransferStatus().contains(2))
                condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT > 1 AND LEGORDER > 1 AND LEGORDER < LEGCOUNT) OR ");
            if (request.getTransferStatus().contains(3))
                condition.append("(").append(tableAlias.getValue()).append("LEGCOUNT > 1 AND LEGCOUNT = LEGORDER) OR ");
            if (condition.toString().endsWith("OR ")) condition.delete(condition.length() - 3, condition.length() - 1);
            condition.append(" )");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseCommunicationType(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                   StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCommunicationType()) && !request.getCommunicationType().contains("0")) {
            if (request.getCommunicationType().contains("1")) {//audio
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" ( ").append((tableAlias.getValue())).append("VIDEOCODEC is null OR ").append(tableAlias.getValue()).append("VIDEOCODEC='0' OR ").append(tableAlias.getValue()).append("VIDEOCODEC='' ) ");
                return Boolean.TRUE;
            } else if (request.getCommunicationType().contains("2")) {//video
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" ( ").append((tableAlias.getValue())).append("VIDEOCODEC != '0' AND ").append(tableAlias.getValue()).append("VIDEOCODEC !='' ) ");
                return Boolean.TRUE;
            } else {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" ( ").append(tableAlias.getValue()).append("VIDEOCODEC IN (");
                for (int i = 0; i < request.getCommunicationType().size(); i++) {
                    String codec = request.getCommunicationType().get(i);
                    // quotes are doubled so the value stays inside the SQL literal
                    condition.append("'").append(codec == null ? null : codec.replace("'", "''")).append("',");
                }
                condition.deleteCharAt(condition.length() - 1).append("))");
                return Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    private static boolean clauseCauseCodeSource(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                 StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCauseCodeSource()) && request.getCauseCodeSource() > -1) {
            if (request.getCauseCodeSource() == 0) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("((").append(tableAlias.getValue()).append("CAUSESOURCE = 0 ").append(") or ( ").append(tableAlias.getValue()).append("CAUSESOURCE is null ) )");
                addFirstAND = Boolean.TRUE;
            } else {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append(tableAlias.getValue()).append("CAUSESOURCE = ").append(request.getCauseCodeSource()).append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    public static StringBuilder internalReportFilters(CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = false;
        addFirstAND = clauseInternalCallGivenValue(request, TableAliasEnums.ALL, condition, addFirstAND);

        addFirstAND = clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);

        addFirstAND = clauseDirectory(request, TableAliasEnums.ALL, condition, addFirstAND);

        // CALLER
        addFirstAND = clauseCompaniesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCompanySrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERCOMPANYID");

        addFirstAND = clauseSitesInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseSiteSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERSITEID");

        addFirstAND = clauseDepartmentsInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDepartmentSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERDEPTID");

        addFirstAND = clauseUsersInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserSrcStarter(request, TableAliasEnums.ALL, condition, addFirstAND, "STARTERUSERID");

        // CALLEE
        addFirstAND = clauseCompaniesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCompanySrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDCOMPANYID");

        addFirstAND = clauseSitesInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseSiteSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDSITEID");

        addFirstAND = clauseDepartmentsInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDepartmentSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDDEPTID");

        addFirstAND = clauseUsersInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUserSrcEnd(request, TableAliasEnums.ALL, condition, addFirstAND, "ENDUSERID");

        addFirstAND = clauseExtensionInternalCaller(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseExtensionInternalCallee(request, TableAliasEnums.ALL, condition, addFirstAND);

        //will join in query
        addFirstAND = clauseUserTypeCaller(request, TableAliasEnums.NONE, condition, addFirstAND);
        addFirstAND = clauseUserTypeCallee(request, TableAliasEnums.NONE, condition, addFirstAND);

        //** add Caller and Callee to Site
        addFirstAND = clauseCityAndSiteCallerFilter(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseCityAndSiteCalleeFilter(request, TableAliasEnums.ALL, condition, addFirstAND);

        LoggerSupport.getLogger("FilterSelector").trace("internalReport: " + condition);
        return condition;
    }

    private static boolean clauseCityAndSiteCalleeFilter(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCitiesCallee()) && Objects.nonNull(request.getCountriesCallee())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            String cityList = numberList(StringUtils.join(request.getCitiesCallee(), ","));
            String countryList = numberList(StringUtils.join(request.getCountriesCallee(), ","));
            condition.append(tableAlias.getValue()).append("ENDSITEID in (select SITEID from Sites where SITEAREACODE in (").append(cityList).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(countryList).append(")");
            condition.append("))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseCityAndSiteCallerFilter(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        // STARTERSITEID
        if (Objects.nonNull(request.getCitiesCaller()) && Objects.nonNull(request.getCountriesCaller())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            String cityList = numberList(StringUtils.join(request.getCitiesCaller(), ","));
            String countryList = numberList(StringUtils.join(request.getCountriesCaller(), ","));
            condition.append(tableAlias.getValue()).append("STARTERSITEID in (select SITEID from Sites where SITEAREACODE in (").append(cityList).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(countryList).append(")");
            condition.append("))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseUserTypeCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCaller())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("us.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCaller().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getUserTypeCaller().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseUserTypeCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserTypeCallee())) {
            condition.append(addFirstAND ? " AND (" : " ( ");
            condition.append(tableAlias.getValue()).append("ue.USERTYPE IN (");
            for (int i = 0; i < request.getUserTypeCallee().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getUserTypeCallee().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseExtensionInternalCallee(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getExtensionsCallee())) {
            condition.append(addFirstAND ? " AND (" : "(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getExtensionsCallee().size(); i++) {

                //a leading "!?" drops the "!" so the value is matched with LIKE
                if (request.getExtensionsCallee().get(i).strip().startsWith("!?"))
                    request.getExtensionsCallee().set(i, request.getExtensionsCallee().get(i).substring(1));

                if (request.getExtensionsCallee().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) notLikeCondition.append(" AND ");
                    notLikeCondition.append(tableAlias.getValue()).append("ENDEXT").append(" NOT LIKE '").append(replaceParams(request.getExtensionsCallee().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) likeCondition.append(" OR ");
                    likeCondition.append(tableAlias.getValue()).append("ENDEXT").append(" LIKE '").append(replaceParams(request.getExtensionsCallee().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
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

    private static boolean clauseExtensionInternalCaller(CallListReportNuxtRequest request, TableAliasEnums tableAlias,
                                                         StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getExtensionsCaller())) {
            condition.append(addFirstAND ? " AND (" : "(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getExtensionsCaller().size(); i++) {

                //a leading "!?" drops the "!" so the value is matched with LIKE
                if (request.getExtensionsCaller().get(i).strip().startsWith("!?"))
                    request.getExtensionsCaller().set(i, request.getExtensionsCaller().get(i).substring(1));

                if (request.getExtensionsCaller().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) notLikeCondition.append(" AND ");
                    notLikeCondition.append(tableAlias.getValue()).append("STARTEREXT").append(" NOT LIKE '").append(replaceParams(request.getExtensionsCaller().get(i).substring(1))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) likeCondition.append(" OR ");
                    likeCondition.append(tableAlias.getValue()).append("STARTEREXT").append(" LIKE '").append(replaceParams(request.getExtensionsCaller().get(i))).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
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


    public static StringBuilder withData(CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();
        boolean addFirstWith = Boolean.TRUE;
        addFirstWith = withDataCallNoteHeaderInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
        addFirstWith = withDataCallNoteBodyInnerQuery(request, TableAliasEnums.ALL, condition, addFirstWith);
        LoggerSupport.getLogger("FilterSelector").trace("withData: " + condition);
        return condition;
    }

}
