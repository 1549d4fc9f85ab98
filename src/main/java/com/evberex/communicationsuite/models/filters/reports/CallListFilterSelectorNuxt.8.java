package com.evberex.communicationsuite.models.filters.reports;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

    /**
     * Adds a condition for filtering by phone description in the SQL query.
     *
     * This method constructs a SQL condition to filter results based on groups
     * of phone descriptions. It takes into account conditions for matching
     * and excluding descriptions, supporting the use of wildcards. If phone
     * descriptions are available in the request, they are added to the query
     * using LIKE and NOT LIKE conditions.
     *
     * @param request A CallListReportNuxtRequest object, which contains details and parameters
     *                related to the user's request for call logs
     * @param tableAlias A TableAliasEnums object, which contains the table alias
     *                   to be used in the SQL query
     * @param condition A StringBuilder object to which the SQL conditions are appended
     * @param addFirstAND A boolean indicating whether to add an initial "AND" operator
     *                    in the SQL condition. If true, the "AND" operator is added.
     *
     * @return A boolean that indicates whether a following condition needs a leading "AND".
     */
    protected static boolean clausePhoneDescription(CallListReportNuxtRequest request,
                                                   TableAliasEnums tableAlias,
                                                   StringBuilder condition,
                                                   boolean addFirstAND){
        // Check if phone descriptions are not empty
        if (!org.springframework.util.CollectionUtils.isEmpty(request.getPhoneDescriptions())){
            // Append condition for participant group
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue())
                    .append("GROUPID IN (SELECT GROUPID FROM telnumbers tn ");
            condition.append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ");
            condition.append("WHERE ((tn.TYPE = 6 AND tn.USERID = 1) OR tn.TYPE! = 6) AND (");

            StringBuilder like = new StringBuilder("(");
            StringBuilder notLikes = new StringBuilder("(");
            // Iterate through each phone description
            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if(request.getPhoneDescriptions().get(i).strip().startsWith("!?")){
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (notLikes.length()>1) {
                        notLikes.append(" AND ");
                    }
                    // Construct condition for NOT LIKE
                    notLikes.append("((tn.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i).substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check tnco table
                    notLikes.append(" OR ");
                    notLikes.append("tnco.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i).substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check labels
                    notLikes.append(" OR ");
                    notLikes.append("tn.LABELS NOT LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i).substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
                } else {
                    if (like.length()>1) {
                        like.append(" OR ");
                    }
                    like.append("((tn.DESCRIPTION LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tnco.DESCRIPTION LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tn.LABELS LIKE '")
                            .append(replaceParams(request.getPhoneDescriptions().get(i)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
                }
            }

            // Append LIKE and NOT LIKE conditions to the main condition
            if (like.length()>1 && notLikes.length()>1) {
                like.append(")");
                notLikes.append(")");
                condition.append(like);
                condition.append(" AND ");
                condition.append(notLikes);
            } else if (like.length()>1) {
                like.append(")");
                condition.append(like);
            } else if (notLikes.length()>1) {
                notLikes.append(")");
                condition.append(notLikes);
            }

            condition.append(" ) UNION ALL SELECT USERID FROM Telnumbers tn ")
                    .append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ")
                    .append(" WHERE (tn.TYPE = 3) AND ( ");
            like = new StringBuilder("(");
            notLikes = new StringBuilder("(");

            for (int i = 0; i < request.getPhoneDescriptions().size(); i++) {
                if(request.getPhoneDescriptions().get(i).strip().startsWith("!?")){
                    request.getPhoneDescriptions().set(i, request.getPhoneDescriptions().get(i).substring(1));
                }
                String phoneDescription;
                if (request.getPhoneDescriptions().get(i).endsWith("*")) {
                    // description ends with an asterisk, put same as before
                    phoneDescription = request.getPhoneDescriptions().get(i);
                } else {
                    // description does not end with an asterisk, append the asterisk
                    phoneDescription = request.getPhoneDescriptions().get(i).concat("*");
                }
                if (request.getPhoneDescriptions().get(i).strip().startsWith("!")) {
                    if (notLikes.length()>1) {
                        notLikes.append(" AND ");
                    }
                    // Construct condition for NOT LIKE
                    notLikes.append("((tn.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(phoneDescription.substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check tnco table
                    notLikes.append(" OR ");
                    notLikes.append("tnco.DESCRIPTION NOT LIKE '")
                            .append(replaceParams(phoneDescription.substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    // Check labels
                    notLikes.append(" OR ");
                    notLikes.append("tn.LABELS NOT LIKE '")
                            .append(replaceParams(phoneDescription.substring(1)))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI )) ");
                } else {
                    if (like.length()>1) {
                        like.append(" OR ");
                    }
                    like.append("((tn.DESCRIPTION LIKE '")
                            .append(replaceParams(phoneDescription))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tnco.DESCRIPTION LIKE '")
                            .append(replaceParams(phoneDescription))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI");
                    like.append(" OR ");
                    like.append("tn.LABELS LIKE '")
                            .append(replaceParams(phoneDescription))
                            .append("' ")
                            .append("COLLATE SQL_Latin1_General_CP1_CI_AI )) ");
                }
            }
            // Append LIKE and NOT LIKE conditions to the main condition
            if (like.length()>1 && notLikes.length()>1) {
                like.append(")");
                notLikes.append(")");
                condition.append(like);
                condition.append(" AND ");
                condition.append(notLikes);
            } else if (like.length()>1) {
                like.append(")");
                condition.append(like);
            } else if (notLikes.length()>1) {
                notLikes.append(")");
                condition.append(notLikes);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        // Return boolean indicating if AND operator is needed next
        return addFirstAND;
    }

    /**
     * Adds a condition for filtering by phone number in the SQL query.
     *
     * This method builds a condition for the SQL query to filter results based on
     * the specified phone numbers. It considers dialed numbers starting with 0,
     * country codes, area codes and telephone numbers, each either included or
     * excluded ("!" prefix), exact or with wildcards. Only phone numbers whose
     * telephone number and area code pass the regular expression filter are used.
     *
     * @param request A CallListReportNuxtRequest object, which contains details and parameters
     *                related to the user's request for call logs
     * @param tableAlias A TableAliasEnums object, which contains the table alias
     *                   to be used in the SQL query
     * @param condition A StringBuilder object to which the SQL conditions are appended
     * @param addFirstAND A boolean indicating whether to add an initial "AND" operator
     *                    in the SQL condition. If true, the "AND" operator is added.
     *
     * @return A boolean that indicates whether a following condition needs a leading "AND".
     */
    protected static boolean clausePhoneNumber(CallListReportNuxtRequest request,
                                               TableAliasEnums tableAlias,
                                               StringBuilder condition,
                                               boolean addFirstAND){

        List<PhoneNumber> phoneNumbers = new ArrayList<>();
        if(!CollectionUtils.isEmpty(request.getPhoneNumbers())){
            // Filter phone numbers based on regular expressions
            phoneNumbers = request.getPhoneNumbers().stream()
                    .filter(number -> number.getTelNo()
                    .matches("^(!.*![0-9]{1,10}\\*|.*!(\\d{1,10})\\*.*|.*\\*(\\d{1,10})\\*?.*|.*\\*?.[\\d?+].*|.*\\*|.*\\??.[\\d?+]?\\*.*$|^[0-9]*$)"))
                    .filter(number -> number.getAreaCode()
                    .matches("^(!.*![0-9]{1,10}\\*|.*!(\\d{1,10})\\*.*|.*\\*(\\d{1,10})\\*?.*|.*\\*?.[\\d?+].*|.*\\*|.*\\??.[\\d?+]?\\*.*$|^[0-9]*$)"))
                    .collect(Collectors.toList());
        }
        if(!CollectionUtils.isEmpty(phoneNumbers)){

            condition.append(addFirstAND ? " AND " : "");

            StringBuilder like = new StringBuilder("(");
            StringBuilder notLikes = new StringBuilder("(");
            // Iterate through each phone number
            for (int i = 0; i < phoneNumbers.size(); i++) {
                boolean addAnd = false;

                if(Objects.nonNull(phoneNumbers.get(i).getTelNo()) && phoneNumbers.get(i).getTelNo().startsWith("!0")){
                    if (notLikes.length()>1) {
                        notLikes.append(" AND ");
                    }
                    notLikes.append("(")
                            .append(tableAlias.getValue())
                            .append("DIALEDTELNO  NOT LIKE '%")
                            .append(replaceParams(phoneNumbers.get(i).getTelNo().substring(1)))
                            .append("%')");

                } else if(Objects.nonNull(phoneNumbers.get(i).getTelNo()) && phoneNumbers.get(i).getTelNo().startsWith("0")) {
                    if (like.length()>1) {
                        like.append(" OR ");
                    }
                    like.append("(")
                            .append(tableAlias.getValue())
                            .append("DIALEDTELNO LIKE '%")
                            .append(replaceParams(phoneNumbers.get(i).getTelNo()))
                            .append("%')");
                } else {
                    if(!Objects.equals(phoneNumbers.get(i).getCountryCode(), "")){
                        if(!phoneNumbers.get(i).getCountryCode().contains("*") && !phoneNumbers.get(i).getCountryCode().contains("?")){
                            //check if starts with ! and append NOT LIKE condition
                            if (phoneNumbers.get(i).getCountryCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE NOT LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getCountryCode().substring(1)))
                                        .append("')");
                            } else {
                                if (like.length()>1) {
                                    like.append(" OR ");
                                }
                                like.append("(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getCountryCode()))
                                        .append("')");
                            }
                        } else {
                            //check if starts with ! and append NOT LIKE condition
                            if (phoneNumbers.get(i).getCountryCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE AS NVARCHAR)  NOT LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getCountryCode().substring(1)))
                                        .append("')");
                            } else {
                                if (like.length()>1) {
                                    like.append(" OR ");
                                }
                                like.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("COUNTRYCODE AS NVARCHAR) LIKE '")
                                        .append(replaceParams( phoneNumbers.get(i).getCountryCode()))
                                        .append("')");
                            }
                        }
                        addAnd = Boolean.TRUE;
                    }
                    if(!Objects.equals(phoneNumbers.get(i).getAreaCode(), "")){
                        if(!phoneNumbers.get(i).getAreaCode().contains("*") && !phoneNumbers.get(i).getAreaCode().contains("?")){

                            if (phoneNumbers.get(i).getAreaCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE NOT LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getAreaCode().substring(1)))
                                        .append("')");
                            } else {
                                if(like.length()>1 && !addAnd){
                                    like.append(" OR ");
                                } else if(addAnd){
                                    like.append(" AND ");
                                }
                                like.append("(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE LIKE '")
                                        .append(quoteLiteral(phoneNumbers.get(i).getAreaCode()))
                                        .append("')");
                            }
                        } else {

                            if (phoneNumbers.get(i).getAreaCode().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE AS NVARCHAR)  NOT LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getAreaCode().substring(1)))
                                        .append("')");
                            } else {
                                if(like.length()>1 && !addAnd){
                                    like.append(" OR ");
                                } else if(addAnd){
                                    like.append(" AND ");
                                }
                                like.append("(CAST(")
                                        .append(tableAlias.getValue())
                                        .append("AREACODE AS NVARCHAR) LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getAreaCode()))
                                        .append("')");
                            }
                        }
                        addAnd = Boolean.TRUE;
                    }

                    if(!Objects.equals(phoneNumbers.get(i).getTelNo(), "")){
                        if(!phoneNumbers.get(i).getTelNo().contains("*") && !phoneNumbers.get(i).getTelNo().contains("?")){
                            try {
                                if (phoneNumbers.get(i).getTelNo().startsWith("!")) {

                                    String [] parts = phoneNumbers.get(i).getTelNo().substring(1).split("!");

                                    Long telNumber = Long.parseLong(parts[0]);

                                    if (notLikes.length()>1) {
                                        notLikes.append(" AND ");
                                    }
                                    notLikes.append("(LTRIM(RTRIM(")
                                            .append(tableAlias.getValue())
                                            .append("TELNO)) NOT LIKE '")
                                            .append(telNumber.toString())
                                            .append("') ");
                                } else {
                                    Long telNumber = Long.parseLong(phoneNumbers.get(i).getTelNo());

                                    if (like.length()>1 && !addAnd) {
                                        like.append(" OR ");
                                    } else if(addAnd){
                                        like.append(" AND ");
                                    }
                                    like.append("(LTRIM(RTRIM(")
                                            .append(tableAlias.getValue())
                                            .append("TELNO)) LIKE '")
                                            .append(telNumber.toString())
                                            .append("') ");
                                }
                            } catch (NumberFormatException e) {
                                // Non-numeric number: fall back to matching an empty TELNO
                                LoggerSupport.getLogger("FilterSelector").trace(e.getMessage());
                                like.append("(LTRIM(RTRIM(")
                                        .append(tableAlias.getValue())
                                        .append("TELNO)) LIKE '")
                                        .append("')");
                            }
                        }else {
                            if (phoneNumbers.get(i).getTelNo().startsWith("!")) {
                                if (notLikes.length()>1) {
                                    notLikes.append(" AND ");
                                }
                                notLikes.append("(")
                                        .append(tableAlias.getValue())
                                        .append("TELNO NOT LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getTelNo().substring(1)))
                                        .append("')");
                            } else {
                                if(like.length()>1 && !addAnd){
                                    like.append(" OR ");
                                } else if(addAnd){
                                    like.append(" AND ");
                                }
                                like.append("(")
                                        .append(tableAlias.getValue())
                                        .append("TELNO LIKE '")
                                        .append(replaceParams(phoneNumbers.get(i).getTelNo()))
                                        .append("')");
                            }
                        }
                    }
                }
            }

            // Append LIKE and NOT LIKE conditions to the main condition
            if (like.length()>1 && notLikes.length()>1) {
                like.append(")");
                notLikes.append(")");
                condition.append(like);
                condition.append(" AND ");
                condition.append(notLikes);
            } else if (like.length()>1) {
                like.append(")");
                condition.append(like);
            } else if (notLikes.length()>1) {
                notLikes.append(")");
                condition.append(notLikes);
            }
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Doubles single quotes so that the value stays inside an SQL string literal.
     *
     * @param value The value to be placed between single quotes.
     * @return      The value with every single quote doubled.
     */
    private static String quoteLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Adds a condition to the WHERE clause of an SQL query for filtering calls whose
     * 'CALLTYPE' is 3 or 5. An 'AND' is prepended when the condition built so far is not blank.
     *
     * @param request       The CallListReportNuxtRequest containing request parameters.
     * @param tableAlias    The TableAliasEnums representing the table alias used in the SQL query.
     * @param condition     StringBuilder object to which the condition is appended.
     * @param addFirstAND   Not used to decide the leading 'AND'; overwritten with true.
     * @return              Always true.
     */
    private static boolean clauseInternalCallGivenValueForOC(CallListReportNuxtRequest request,
                                                            TableAliasEnums tableAlias,
                                                            StringBuilder condition,
                                                            boolean addFirstAND){

        condition.append(!StringUtils.isBlank(condition) ? " AND " : "");
        condition.append("(")
                .append(tableAlias.getValue())
                .append("CALLTYPE").append(" = 3 OR ").append(tableAlias.getValue())
                .append("CALLTYPE").append(" = 5) ");
        addFirstAND = Boolean.TRUE;
        return addFirstAND;
    }

    /**
     * Constructs an SQL condition for the 'Waiting For Callback' report.
     * This method appends various filters based on the request parameters to build a comprehensive
     * SQL condition for querying waiting for callback data.
     *
     * @param request   The CallListReportNuxtRequest containing the filter criteria for the query.
     * @return          The constructed SQL condition as a StringBuilder for the 'Waiting For Callback'.
     */
    public static StringBuilder waitingForCallback(final CallListReportNuxtRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = false;
        // Add various filters for the SQL query
        addFirstAND = clauseDateTime(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseDateRanges(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseTimeType(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseDays(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND,
                " FirstDateTime ");
        addFirstAND = clauseDirectionForW4CB(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition, addFirstAND);
        // Add unitId filters if valid
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            addFirstAND = clauseUnitIdPerson(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                    addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getDepartments()) &&
                (CollectionUtils.isEmpty(request.getUsers())
                        || (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 1))) {
            addFirstAND = clauseUnitIdDepartment(request, TableAliasEnums.WAITING_FOR_CALLBACK,
                    condition, addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getSites()) &&
                (CollectionUtils.isEmpty(request.getUsers())
                        || (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 1))) {
            addFirstAND = clauseUnitIdSite(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                    addFirstAND);
        }
        if (!CollectionUtils.isEmpty(request.getCompanies()) && CollectionUtils.isEmpty(request.getDepartments()) &&
                (CollectionUtils.isEmpty(request.getUsers())
                        || (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 1))
                && CollectionUtils.isEmpty(request.getSites())) {
            addFirstAND = clauseUnitIdCompany(request, TableAliasEnums.WAITING_FOR_CALLBACK,
                    condition, addFirstAND);
        }

        addFirstAND = clauseUnitIdSubscribers(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                    addFirstAND);

        // Add personnel information
        personnelInfo(request, TableAliasEnums.WAITING_FOR_CALLBACK, condition,
                addFirstAND);

        // Replace the :USERID placeholder with the UnitID column
        condition = new StringBuilder(condition.toString()
                .replace(":USERID", "UnitID"));
        LoggerSupport.getLogger("FilterSelector").trace("WaitingForCallback:" + condition);

        return condition;
    }

    /**
     * Adds a date time filter clause to the SQL condition.
     * This method constructs a condition to filter results based on the start and end datetime of the call list.
     * It appends the condition to the provided StringBuilder and updates the addFirstAND flag.
     *
     * @param request       The CallListReportNuxtRequest containing the date range filter parameters.
     * @param tableAlias    The TableAliasEnums representing the table alias used in the SQL query.
     * @param condition     The StringBuilder to append the date time filter condition to.
     * @param addFirstAND   A boolean indicating whether to prepend an 'AND' operator to the condition.
     * @param columnName    The column name in the database to which the condition applies.
     * @return              The updated value of addFirstAND flag after appending the condition.
     */
    protected static boolean clauseDateTime(CallListReportNuxtRequest request,
                                                   TableAliasEnums tableAlias,
                                                   StringBuilder condition,
                                                   boolean addFirstAND,
                                                   String columnName){
        // Check if date range is provided
        if(Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())){
            // Append AND operator if required
            condition.append(addFirstAND ? " AND " : "");

            // Handle different report IDs
            if(!StringUtils.isBlank(request.getReportId()) &&
                    (request.getReportId().equals("concurrent-report-all") || request.getReportId().equals("concurrent-report-site")
                            || request.getReportId().equals("concurrent-report-company"))) {

                // Build condition for concurrent report
                condition.append(" ((").append(tableAlias.getValue()).append("STARTDATETIME" + " BETWEEN '")
                        .append(request.getDateStart())
                        .append("' AND '")
                        .append(request.getDateEnd()).append("') OR (")
                        .append(tableAlias.getValue()).append("ENDDATETIME" + " BETWEEN '")
                        .append(request.getDateStart())
                        .append("' AND '")
                        .append(request.getDateEnd()).append("')")
                        .append("OR (").append(tableAlias.getValue()).append("STARTDATETIME" + " < '")
                        .append(request.getDateStart())
                        .append("' AND ").append(tableAlias.getValue()).append("ENDDATETIME" + " > '")
                        .append(request.getDateEnd()).append("')")
                        .append(")");

                addFirstAND = Boolean.TRUE;
            } else {
                // Build condition for non-concurrent report
                condition.append(" (").append(tableAlias.getValue()).append(columnName.trim())
                        .append(" BETWEEN '")
                        .append(request.getDateStart())
                        .append("' AND '")
                        .append(request.getDateEnd())
                        .append("') ");

                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

}
