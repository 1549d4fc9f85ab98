package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

// Static helpers that each append one SQL filter clause for call list reports, based on the request's settings.
public class FilterSelector extends Formatter implements LoggerSupport {

    private static boolean clauseCallStatus(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCallStatus()) && !(request.getCallStatus().contains(10) && request.getCallStatus().contains(0))) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");

            if (!request.getCallStatus().contains(0)) {
                for (Integer callStatus : request.getCallStatus()) {
                    if (request.getCallStatus().indexOf(callStatus) > 0) {
                        condition.append(" OR ");
                    }

                    if (20 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ANSWERCODE >= 20 OR ")
                                .append(tableAlias.getValue()).append("ANSWERCODE < 30 OR ")
                                .append(tableAlias.getValue()).append("ISFAULT=0 OR (")
                                .append(tableAlias.getValue()).append("CAUSECODE NOT IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') ")
                                .append(") ")
                                .append(") ");
                    } else if (28 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("CAUSECODE IN (SELECT PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') ")
                                .append(") ");
                    } else if (29 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ISFAULT = 1")
                                .append(") ");
                    } else if (30 == callStatus.intValue()) {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ANSWERCODE>=30")
                                .append(") ");
                    } else {
                        condition.append(" (")
                                .append(tableAlias.getValue()).append("ANSWERCODE = ").append(callStatus)
                                .append(") ");
                    }
                }
            } else {
                condition.append("(")
                        .append(tableAlias.getValue()).append("ANSWERCODE!=10")
                        .append(") ");
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean withDataCallNoteHeaderInnerQuery(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstWITH) {
        if (Objects.nonNull(request.getNoteHeader())) {
            // if only 0 is selected there is no need of calling an inner query
            if (request.getNoteHeader().size() == 1 && request.getNoteHeader().contains("0"))
                return addFirstWITH;

            condition.append(addFirstWITH ? "WITH " : ", ");
            condition.append(" callNoteHeader (NOTEID) AS (SELECT NOTEID FROM NewNotes WHERE TITLE IN (");

            for (var header : request.getNoteHeader()) {
                if (Boolean.FALSE.equals(header.equals("0"))) {
                    condition.append("'" + header.replace("'", "''") + "',");
                }
            }

            // removes the trailing comma
            condition.deleteCharAt(condition.length() - 1);
            condition.append(")) ");

            addFirstWITH = Boolean.FALSE;
        }
        return addFirstWITH;
    }

    private static boolean clauseCallNoteHeader(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getNoteHeader())) {

            condition.append(addFirstAND ? " AND " : "");

            // if only 0 is selected return the records with noteId=0 or null
            if (request.getNoteHeader().size() == 1 && request.getNoteHeader().contains("0")) {
                condition.append("((")
                        .append(tableAlias.getValue()).append("NOTEID = 0 OR ")
                        .append(tableAlias.getValue()).append("NOTEID IS NULL) AND (")
                        .append(tableAlias.getValue()).append("GROUPID!=0 OR ")
                        .append(tableAlias.getValue()).append("GROUPID IS NULL) ");

                if (Objects.isNull(request.getNoteBody())) {
                    condition.append(")");
                }

                addFirstAND = Boolean.TRUE;
                return addFirstAND;
            }

            condition.append("(")
                    .append(tableAlias.getValue()).append("NOTEID IN (SELECT NOTEID FROM callNoteHeader) ");

            if (request.getNoteHeader().contains("0")) {
                condition.append(" OR (")
                        .append(tableAlias.getValue()).append("NOTEID = 0 OR ")
                        .append(tableAlias.getValue()).append("NOTEID is null)");
            }
            if (Objects.isNull(request.getNoteBody())) {
                condition.append(")");
            }

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean withDataCallNoteBodyInnerQuery(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstWITH) {
        if (Objects.nonNull(request.getNoteBody())) {
            condition.append(addFirstWITH ? "WITH " : ", ");
            condition.append(" callNoteBody (NOTEID) AS (SELECT NOTEID FROM NewNotes WHERE  ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getNoteBody().size(); i++) {
                if (request.getNoteBody().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (LOWER(CAST(NOTE AS NVarchar(MAX))) NOT LIKE LOWER(CAST( '")
                            .append(replaceParams(request.getNoteBody().get(i).substring(1))).append("' ")
                            .append(" AS NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" LOWER(CAST(NOTE AS NVarchar(MAX))) LIKE LOWER(CAST( '")
                            .append(replaceParams(request.getNoteBody().get(i))).append("' ")
                            .append(" AS NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                condition.append(" ( ");
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
                condition.append(" )) ");
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
                condition.append(" ) ");
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append("))"); // in the end we have to append a bracket more than the like condition to have the final like condition enclosed
                condition.append(notLikeCondition);
            }

            addFirstWITH = Boolean.FALSE;
        }
        return addFirstWITH;
    }

    private static boolean clauseCallNoteBody(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getNoteBody()) && !request.getNoteBody().isEmpty()) {
            condition.append(addFirstAND ? " AND " : "");

            var containsSpecialPattern = true;
            for (var i = 0; i < request.getNoteBody().size(); i++) {
                var note = request.getNoteBody().get(i).strip();
                if (!note.contains("!")) {
                    containsSpecialPattern = false;
                }
            }

            condition.append("(");
            condition.append(tableAlias.getValue()).append("NOTEID IN (SELECT NOTEID FROM callNoteBody)");

            if (containsSpecialPattern) { // Add 0 NoteId records - needed for NOT LIKE patterns
                condition.append(" OR ").append(tableAlias.getValue()).append("NOTEID = 0");
            }
            condition.append(")");

            if (Objects.nonNull(request.getNoteHeader())) {
                condition.append(")");
            }

            addFirstAND = true;
        }
        return addFirstAND;
    }

    private static boolean clauseInternalCallGivenValue(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        Integer internalCallValue = request.getInternalCallValue();
        if (Objects.nonNull(internalCallValue)) {

            final int ALL = 1;
            final int SAME_DEPARTMENT = 4;
            final int DIFFERENT_DEPARTMENT_INTERNAL = 5;
            final int INTERNAL_CALLS = 2;
            final int EXTERNAL_CALLS = 3;
            final int INTER_CALLS_BETWEEN_DEPARTMENTS = 6;
            final int INTER_CALLS_BETWEEN_SITES = 7;

            if (internalCallValue > ALL) {
                condition.append(addFirstAND ? " AND " : "");

                condition.append("(");
                switch (internalCallValue) {
                    case INTERNAL_CALLS:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" = ").append(tableAlias.getValue()).append("ENDSITEID")
                                .append(" AND ")
                                .append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case EXTERNAL_CALLS:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" = ").append(tableAlias.getValue()).append("ENDSITEID");
                        break;

                    case SAME_DEPARTMENT:
                        condition.append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case DIFFERENT_DEPARTMENT_INTERNAL:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" != ").append(tableAlias.getValue()).append("ENDSITEID")
                                .append(" AND ")
                                .append(tableAlias.getValue()).append("STARTERDEPTID").append(" = ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case INTER_CALLS_BETWEEN_DEPARTMENTS:
                        condition.append(tableAlias.getValue()).append("STARTERDEPTID").append(" != ").append(tableAlias.getValue()).append("ENDDEPTID");
                        break;

                    case INTER_CALLS_BETWEEN_SITES:
                        condition.append(tableAlias.getValue()).append("STARTERSITEID").append(" != ").append(tableAlias.getValue()).append("ENDSITEID");
                        break;
                }

                addFirstAND = Boolean.TRUE;
                condition.append(")");
            }
        }

        return addFirstAND;
    }

    private static boolean clauseInternalCallGivenValueForOC(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        final var INTERNAL_CALLS_FOR_OTCHAMBER = 3;
        final var EXTERNAL_CALLS_FOR_OTCHAMBER = 5;

        condition.append(!StringUtils.isBlank(condition) ? " AND " : "");

        condition.append("(")
                .append(tableAlias.getValue()).append("CALLTYPE").append(" = ").append(INTERNAL_CALLS_FOR_OTCHAMBER)
                .append(" OR ")
                .append(tableAlias.getValue()).append("CALLTYPE").append(" = ").append(EXTERNAL_CALLS_FOR_OTCHAMBER)
                .append(") ");

        addFirstAND = Boolean.TRUE;

        return addFirstAND;
    }

    protected static boolean clausePortGroup(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (!CollectionUtils.isEmpty(request.getPortGroups())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(")
                    .append(tableAlias.getValue()).append("PORTGROUPNO").append(" IN (");
            for (int i = 0; i < request.getPortGroups().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getPortGroups().get(i));
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clausePbxCallId(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (Objects.nonNull(request.getPbxCallId())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("((").append(tableAlias.getValue()).append("PBXCALLID").append(" LIKE '").append(replaceParams(request.getPbxCallId()))
                    .append("')) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseCallSource(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (!CollectionUtils.isEmpty(request.getCallSources())) {

            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append(tableAlias.getValue()).append("SOURCEID").append(" IN (");
            for (int i = 0; i < request.getCallSources().size(); i++) {
                if (i > 0) condition.append(",");

                condition.append(request.getCallSources().get(i));
            }
            condition.append(")) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    protected static boolean clauseDays(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition,
                                  boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDays())) {
            condition.append(addFirstAND ? " AND " : "");
            // shifts the SQL Server weekday number onto the day numbering used by the request
            condition.append(" ((((DATEPART(WEEKDAY, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME)")
                    .append(" + 6 - 1 ) % 7) + 1) IN ( ");
            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getDays().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseCauseCode(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCauseCode())) {

            if (!CollectionUtils.isEmpty(request.getCauseCode().getCauseCodes())) {

                condition.append(addFirstAND ? " AND " : "")
                        .append("(");

                if (request.getCauseCode().getExcept() == 0) {
                    for (int i = 0; i < request.getCauseCode().getCauseCodes().size(); i++) {
                        condition.append("CAST(").append(tableAlias.getValue()).append("CAUSECODE AS NVARCHAR) LIKE '")
                                .append(String.valueOf(request.getCauseCode().getCauseCodes().get(i).getValue()).replace("'", "''")).append("'");
                        if (i < request.getCauseCode().getCauseCodes().size() - 1)
                            condition.append(" OR ");
                    }
                } else {
                    for (int i = 0; i < request.getCauseCode().getCauseCodes().size(); i++) {
                        condition.append("CAST(").append(tableAlias.getValue()).append("CAUSECODE AS NVARCHAR) NOT LIKE '")
                                .append(String.valueOf(request.getCauseCode().getCauseCodes().get(i).getValue()).replace("'", "''")).append("'");
                        if (i < request.getCauseCode().getCauseCodes().size() - 1)
                            condition.append(" AND ");
                    }
                    //returning the nullCauseCodes when filter is not LIKE
                    condition.append(" OR ")
                            .append(tableAlias.getValue()).append("CAUSECODE IS NULL ");
                }

                condition.append(") ");
            }

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseResponseUseMax(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDurationUseMax())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") <= ")
                    .append(request.getDurationUseMax()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseResponseUseMin(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDurationUseMin())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") >= ")
                    .append(request.getDurationUseMin()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseResponseTimeMax(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMax())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") - ")
                    .append(tableAlias.getValue()).append("DURATION").append(" <= ")
                    .append(request.getResponseTimeMax()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseResponseTimeMin(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getResponseTimeMin())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(DateDiff(ss, ")
                    .append(tableAlias.getValue()).append("STARTDATETIME").append(", ")
                    .append(tableAlias.getValue()).append("ENDDATETIME").append(") - ")
                    .append(tableAlias.getValue()).append("DURATION").append(" >= ")
                    .append(request.getResponseTimeMin()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseCallDurationMax(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCallDurationMax()) && Double.parseDouble(request.getCallDurationMax()) != -1) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append(tableAlias.getValue()).append("DURATION").append(" <= ").append(request.getCallDurationMax()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseCallDurationMin(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCallDurationMin())) {

            condition.append(addFirstAND ? " AND " : "");

            condition.append("(").append(tableAlias.getValue()).append("DURATION").append(" >= ").append(request.getCallDurationMin()).append(") ");

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    protected static boolean clauseDirectory(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        var INTERNAL_DIRECTORY = 3;
        var EXTERNAL_DIRECTORY = 5;

        if (!CollectionUtils.isEmpty(request.getDirectories())) {
            if (request.getDirectories().contains(INTERNAL_DIRECTORY) || request.getDirectories().contains(EXTERNAL_DIRECTORY)) {
                if (request.getDirectories().contains(INTERNAL_DIRECTORY) && !request.getDirectories().contains(EXTERNAL_DIRECTORY)) {
                    condition.append(addFirstAND ? " AND " : "");
                    condition.append("(");
                    condition.append(tableAlias.getValue()).append("STARTERCOMPANYID").append(" = ").append(tableAlias.getValue()).append("ENDCOMPANYID");
                    condition.append(") ");
                    addFirstAND = Boolean.TRUE;
                } else if (!request.getDirectories().contains(INTERNAL_DIRECTORY) && request.getDirectories().contains(EXTERNAL_DIRECTORY)) {
                    condition.append(addFirstAND ? " AND " : "");
                    condition.append("(");
                    condition.append(tableAlias.getValue()).append("STARTERCOMPANYID").append(" != ").append(tableAlias.getValue()).append("ENDCOMPANYID");
                    condition.append(") ");
                    addFirstAND = Boolean.TRUE;
                }
            }
        }

        return addFirstAND;
    }
}
