/*
 * Builds the SQL Server text of a query that lists active mobile tokens with their user, site and
 * department, filtered, sorted and paged by a MobileStatusRequest. createQuery is the entry point:
 * it puts the fixed SELECT in front of the WHERE text from createWhereClause and the ORDER
 * BY/OFFSET text from createOrderByClause, then adds FETCH NEXT. createWhereClause calls five
 * helpers that each return an empty builder or a fragment ending in " AND ", adds its own
 * conditions the same way, and cuts off the last " AND " at the end. Every method is static and
 * keeps no state, so each call builds a new string from the request alone.
 */
package com.evberex.communicationsuite.models.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class MobileStatusFilterSelector implements LoggerSupport {


    /**
     * DISTINCT drops the duplicate rows the joins can produce. MobileToken.EXTENSION is cast to
     * VARCHAR so it can be compared with Userextension.EXTENSION. Only active Userextension rows
     * are joined. Company is joined only so the permission condition in createWhereClause can
     * filter on Company.COMPANYID. Style 121 in CONVERT gives LASTSEENDATE as yyyy-mm-dd
     * hh:mi:ss.mmm text.
     */
    private static final String SELECT = " " + 
    		"select DISTINCT " +
                    "MobileToken.USERID, MobileToken.RINGLEVEL, MobileToken.VERSION, MobileToken.BACKGROUNDENABLED ,MobileToken.CDRENABLED, " +
                    "MobileToken.EXTENSION, users.FIRSTNAME, sites.SITENAME, Department.DEPARTMENTNAME, MobileToken.TOKENGETDATETIME, MobileToken.LASTSEENDATE, " +
                    "CONVERT(VARCHAR(30), MobileToken.LASTSEENDATE, 121) LASTSEENDATESTRING, " +
                    "MobileToken.BATTERY  " +
                    "from MobileToken " +
                    "inner join Userextension  on Userextension.EXTENSION = CAST( MobileToken.EXTENSION as VARCHAR) and Userextension.STATUS = 1  " +
                    "inner join Department  on Department.DEPARTMENTID = Userextension.DEPARTMENTID and Userextension.STATUS = 1  " +
                    "inner join sites  on sites.SITEID = Userextension.SITEID and Userextension.STATUS = 1  " +
                    "inner join users on users.USERID = Userextension.USERID and Userextension.STATUS = 1 " +
                    "INNER JOIN Company ON Company.COMPANYID = Department.COMPANYID ";


    /**
     * Base filter present in every query: only tokens with STATUS 1 and a non-empty TOKEN.
     */
    private static final String WHERE = " WHERE MobileToken.STATUS = 1 AND MobileToken.TOKEN != '' ";
    
    /**
     * Both separators are padded with a space on each side so fragments can be joined directly.
     * The trimming code hard-codes their lengths (11 and 5), so changing the padding breaks it.
     */
    private static final String INTERSECT = " INTERSECT ";
    private static final String AND = " AND ";


    /**
     * Doubles single quotes so a value can sit safely inside a quoted SQL literal.
     */
    private static String escapeQuotes(Object value) {
        // String.valueOf turns null into the text "null". For example, O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Joins the values for use inside a quoted SQL list, doubling single quotes in each value.
     */
    private static String joinQuoted(Object values) {
        // Accepts an Object[] or any Iterable; any other type fails the cast with
        // ClassCastException.
        Iterable<?> items = values instanceof Object[] ? Arrays.asList((Object[]) values) : (Iterable<?>) values;
        // The delimiter carries the inner quotes, so the caller supplies only the outer ones:
        // ["12","O'B"] becomes 12','O''B, which is then wrapped as ('12','O''B').
        StringJoiner joiner = new StringJoiner("','");
        for (Object item : items) {
            // A null element becomes an empty literal '' rather than the text null.
            joiner.add(item == null ? "" : escapeQuotes(item));
        }
        return joiner.toString();
    }

    /**
     * Maps the requested sort keyword to an SQL sort direction.
     */
    private static String sortDirection(Object keyword) {
        // Anything other than DESC in any case, after trimming, falls back to ASC: " desc " gives
        // DESC, while null (read as "null") gives ASC.
        return "DESC".equalsIgnoreCase(String.valueOf(keyword).trim()) ? "DESC" : "ASC";
    }

    /**
     * Each non-empty filter list adds a subquery of USERIDs, and the subqueries are joined with
     * INTERSECT, so a user must pass every filter given. The result is empty when no list has
     * entries; otherwise it is one "MobileToken.USERID in ( ... ) AND " condition.
     */
    private static StringBuilder createOrganizationConditionClause(MobileStatusRequest form) {

        StringBuilder tempCondition = new StringBuilder();
        StringBuilder condition = new StringBuilder();


        // Extensions are quoted through joinQuoted. The company, site, department and user lists
        // below are joined with commas and no quotes, so their values go in as bare literals.
        if (!CollectionUtils.isEmpty(form.getGsmNo())) {
            tempCondition.append(" " + 
                    "(select distinct USERID from Userextension where STATUS = 1 and EXTENSION in ('").
                    append(joinQuoted(form.getGsmNo())).append("'))").append(INTERSECT);
        }
        

        // Company filter goes through Sites: users whose default site belongs to one of the listed
        // companies.
        if (!CollectionUtils.isEmpty(form.getCompanies())) {
            tempCondition.append(" " + 
                    "(select USERID from Users where STATUS = 1 and DEFAULTSITEID in ( " +
                    "select SITEID from Sites where COMPANYID in (").
                    append(StringUtils.join(form.getCompanies(), ",")).
                    append(")))").
                    append(INTERSECT);
        }

        if (!CollectionUtils.isEmpty(form.getSites())) {
            tempCondition.append(" " + 
                    "(select USERID from Users where STATUS = 1 and DEFAULTSITEID in (").
                    append(StringUtils.join(form.getSites(), ",")).
                    append(")) ")
                    .append(INTERSECT);
        }

        if (!CollectionUtils.isEmpty(form.getDepartments())) {
            tempCondition.append(" " + 
                    "(select USERID from Users where STATUS = 1 and DEFAULTDEPARTMENTID in (").
                    append(StringUtils.join(form.getDepartments(), ",")).
                    append(")) ")
                    .append(INTERSECT);
        }

        if (!CollectionUtils.isEmpty(form.getUsers())) {
            tempCondition.append(" " + 
                    "(select USERID from Users where STATUS = 1 and USERID in (")
                    .append(StringUtils.join(form.getUsers(), ",")).
                    append("))")
                    .append(INTERSECT);
        }


        // Drop the trailing " INTERSECT " (11 characters)
        if (tempCondition.toString().endsWith(INTERSECT)) {
            // With a site filter and a user filter, the text is "(...sites...) INTERSECT
            // (...users...) INTERSECT "; cutting 11 characters removes only the last separator.
            String tempStr = tempCondition.toString().substring(0, tempCondition.length() - 11);
            tempCondition = new StringBuilder(tempStr);
        }


        // The wrapping IN condition is added only when at least one filter produced a subquery.
        if (Objects.nonNull(tempCondition) && !tempCondition.toString().equals(""))
            condition.append(" MobileToken.USERID in ( ").append(tempCondition).append(" )").append(AND);

        return condition;
    }


    /**
     * Builds the complete WHERE text, including the keyword, for createQuery.
     */
    public static StringBuilder createWhereClause(MobileStatusRequest form) {

        StringBuilder condition = new StringBuilder();


        // The base filter is always followed by AND. If nothing else is added, the trim at the end
        // removes that AND and leaves only the base WHERE.
        condition.append(WHERE).append(AND);
        
        StringBuilder orgQuery = createOrganizationConditionClause(form);
        StringBuilder tokenTime = createTokenDateClause(form);
        StringBuilder lastseenTime = createLastSeenDateClause(form);
        StringBuilder t1DateRanges = clauseT1DateRanges(form);
        StringBuilder t2DateRanges = clauseT2DateRanges(form);
        // Each helper returns either an empty builder or a fragment that already ends in " AND ",
        // so the fragments can be appended in sequence.
        if (orgQuery != null && !orgQuery.toString().equals(""))
            condition.append(orgQuery);

        if (Objects.nonNull(tokenTime) && !tokenTime.toString().equals(""))
            condition.append(tokenTime);

        if (Objects.nonNull(lastseenTime) && !lastseenTime.toString().equals(""))
            condition.append(lastseenTime);
        
        if (Objects.nonNull(t1DateRanges) && !t1DateRanges.toString().equals(""))
            condition.append(t1DateRanges);
        
        if (Objects.nonNull(t2DateRanges) && !t2DateRanges.toString().equals(""))
            condition.append(t2DateRanges);
        
         // A missing bound is filled with 0 or 100. For example, min 20 with no max gives "BATTERY
         // between 20 and 100". With neither bound set, no condition is added.
         if (form.getBatteryMin() != null && form.getBatteryMax() == null) {
            condition.append(" MobileToken.BATTERY between ").append(form.getBatteryMin()).append(" and 100").append(AND);
        } else if (form.getBatteryMin() == null && form.getBatteryMax() != null) {
            condition.append(" MobileToken.BATTERY between 0" + " and ").append(form.getBatteryMax()).append(AND);
        } else if (form.getBatteryMin() != null && form.getBatteryMax() != null) {
            condition.append(" MobileToken.BATTERY between ").append(form.getBatteryMin()).append(" and ").
                    append(form.getBatteryMax()).
                    append(AND);

        }
        
        // Same bound handling as battery: max 50 with no min gives "RINGLEVEL between 0 and 50".
        if (form.getRingMin() != null && form.getRingMax() == null) {
            condition.append(" MobileToken.RINGLEVEL between ").append(form.getRingMin()).append(" and 100").append(AND);
        } else if (form.getRingMin() == null && form.getRingMax() != null) {
            condition.append(" MobileToken.RINGLEVEL between 0" + " and ").append(form.getRingMax()).append(AND);
        } else if (form.getRingMin() != null && form.getRingMax() != null) {
            condition.append(" MobileToken.RINGLEVEL between ").append(form.getRingMin()).append(" and ").
                    append(form.getRingMax()).
                    append(AND);

        }

        if (form.getBackground() != null) {
            condition.append(" MobileToken.BACKGROUNDENABLED = ").append(form.getBackground()).append(AND);
        }

        if (form.getCdr() != null) {
            condition.append(" MobileToken.CDRENABLED = ").append(form.getCdr()).append(AND);
        }
        if (form.getVersion() != null) {
            // Substring match on VERSION; quotes are doubled, but % and _ in the value still act
            // as LIKE wildcards.
            condition.append(" MobileToken.VERSION like '%").append(escapeQuotes(form.getVersion())).append("%'").append(AND);
        }

        // A subscribers value of 2 limits rows to the viewer's own USERID; any other value adds
        // nothing.
        if (form.getSubscribers() != null && form.getSubscribers() == 2) {
            condition.append(" MobileToken.USERID = ").append(form.getViewerId()).
                    append(AND).
                    append("MobileToken.STATUS = 1")
                    .append(AND);

        }


        if (form.getPermissionType() != null) {
            // The integer permission type is compared with the enum's ordinal, so the match
            // depends on the declaration order of PermissionTypeEnums. The administrator branch
            // allows any company that has a department with an active extension. Every other type
            // allows only companies of departments where the viewer has an active extension.
            if (form.getPermissionType() == PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
                condition.append(" Company.COMPANYID in (select  COMPANYID from Department where DEPARTMENTID in ( select DEPARTMENTID from Userextension where STATUS = 1))").append(AND);
            } else {
                condition.append(" Company.COMPANYID in (select  COMPANYID from Department where " +
                        "DEPARTMENTID in ( select DEPARTMENTID from Userextension where USERID in (").append(form.getViewerId()).
                        append(") and STATUS = 1))").append(AND);
            }
        }

        // Drop the trailing " AND " (5 characters)
        if (condition.toString().endsWith(AND)) {
            // For example, " WHERE ... AND  MobileToken.CDRENABLED = 1 AND " loses its last 5
            // characters, so the text ends at the CDRENABLED condition.
            String tempStr = condition.toString().substring(0, condition.length() - 5);
            condition = new StringBuilder(tempStr);
        }


        return condition;
    }

    /**
     * Returns an empty builder unless start, length, sort keyword and column index are all set.
     * Indexes 0 to 10 pick the sort column, and the clause always ends with "offset <start>" so
     * that createQuery can complete the paging.
     */
    private static StringBuilder createOrderByClause(MobileStatusRequest form) {


        StringBuilder condition = new StringBuilder();


        if (
                form.getStart() != null &&
                        form.getLength() != null &&
                        form.getOrderSortKeyword() != null &&
                        form.getOrderColumnIndex() != null) {


            String direction = sortDirection(form.getOrderSortKeyword());

            switch (form.getOrderColumnIndex()) {
                case 0:
                    condition.append(" ORDER BY MobileToken.EXTENSION ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;
                    
                case 1:
                    condition.append(" ORDER BY users.FIRSTNAME ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;
                    
                case 2:
                    condition.append(" ORDER BY sites.SITENAME ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;  
                    
                case 3:
                    condition.append(" ORDER BY Department.DEPARTMENTNAME ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;    
                    
                case 4:
                	condition.append(" ORDER BY MobileToken.TOKENGETDATETIME ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;

                case 5:
                	condition.append(" ORDER BY MobileToken.LASTSEENDATE ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;

                case 6:
                	condition.append(" ORDER BY MobileToken.BATTERY ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;
                    
                case 7:
                	condition.append(" ORDER BY MobileToken.RINGLEVEL ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;
                
                case 8:
                	condition.append(" ORDER BY MobileToken.BACKGROUNDENABLED ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;

                case 9:
                	condition.append(" ORDER BY MobileToken.CDRENABLED ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;

                case 10:
                	condition.append(" ORDER BY MobileToken.VERSION ").
                            append(direction).
                            append(" offset ").append(form.getStart());
                    break;

                    
                // An unknown index sorts by extension with no direction, so the database default,
                // ascending, applies.
                default:
                	condition.append(" ORDER BY MobileToken.EXTENSION ").
                    append(" offset ").append(form.getStart());
                    break;

            }

        }

        return condition;
    }


    /**
     * Filters LASTSEENDATE using the T2 start and end fields. Both must be non-empty; with only
     * one given, no condition is added. The AND constant also serves as the BETWEEN separator.
     */
    private static StringBuilder createLastSeenDateClause(MobileStatusRequest form) {

        StringBuilder condition = new StringBuilder();

        String startDate = form.getT2DateStart();
        String endDate = form.getT2DateEnd();


        if (Objects.nonNull(startDate) && !startDate.equals("") && Objects.nonNull(endDate) && !endDate.equals("")) {

            condition.append(" MobileToken.LASTSEENDATE between ");
            // The trailing " " before AND leaves a double space, which the fragment joining
            // tolerates.
            condition.append("'").append(escapeQuotes(startDate)).append("'").append(AND).append("'").append(escapeQuotes(endDate)).append("'").append(" ").append(AND);
        }

        return condition;
    }
    
    /**
     * Same pattern as createLastSeenDateClause, but TOKENGETDATETIME is filtered with the T1 start
     * and end fields.
     */
    private static StringBuilder createTokenDateClause(MobileStatusRequest form) {

        StringBuilder condition = new StringBuilder();

        String startDate = form.getT1DateStart();
        String endDate = form.getT1DateEnd();


        if (Objects.nonNull(startDate) && !startDate.equals("") && Objects.nonNull(endDate) && !endDate.equals("")) {

            condition.append(" MobileToken.TOKENGETDATETIME between  ");
            condition.append("'").append(escapeQuotes(startDate)).append("'").append(AND).append("'").append(escapeQuotes(endDate)).append("'").append(" ").append(AND);

        }

        return condition;
    }
    
    /**
     * Each T1 range becomes a BETWEEN on TOKENGETDATETIME, and the ranges are joined with OR
     * inside one set of parentheses, so a row matching any range passes. Two ranges give "( ...
     * BETWEEN 'a' AND 'b' OR ... BETWEEN 'c' AND 'd') AND ".
     */
    private static StringBuilder clauseT1DateRanges(MobileStatusRequest request) {

        StringBuilder condition = new StringBuilder();
        if (!CollectionUtils.isEmpty(request.getT1DateRanges())) {
            condition.append("(");
            for (int i = 0; i < request.getT1DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }

                condition.append(" MobileToken.TOKENGETDATETIME BETWEEN '")
                        .append(escapeQuotes(request.getT1DateRanges().get(i).getStartDate()))
                        .append("' AND '")
                        .append(escapeQuotes(request.getT1DateRanges().get(i).getEndDate()))
                        .append("'");
            }
            condition.append(") ");
            condition.append(AND);
        }

        return condition;
    }
    
    /**
     * Same as clauseT1DateRanges, applied to the T2 ranges and LASTSEENDATE.
     */
    private static StringBuilder clauseT2DateRanges(MobileStatusRequest request) {

        StringBuilder condition = new StringBuilder();
        if (!CollectionUtils.isEmpty(request.getT2DateRanges())) {
            condition.append("(");
            for (int i = 0; i < request.getT2DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
            
                condition.append(" MobileToken.LASTSEENDATE BETWEEN '")
                        .append(escapeQuotes(request.getT2DateRanges().get(i).getStartDate()))
                        .append("' AND '")
                        .append(escapeQuotes(request.getT2DateRanges().get(i).getEndDate()))
                        .append("'");
            }
            condition.append(") ");
            condition.append(AND);
        }

        return condition;
    }
    

    /**
     * Puts together the full query text: SELECT, then WHERE, then the optional ORDER BY with
     * paging.
     */
    public static StringBuilder createQuery(MobileStatusRequest form) {

        StringBuilder condition = new StringBuilder();

        StringBuilder where = createWhereClause(form);
        StringBuilder orderBy = createOrderByClause(form);


        condition.append(SELECT).
        append(where).
        append(orderBy);



        // FETCH is added only after a non-empty ORDER BY, because SQL Server's OFFSET/FETCH needs
        // one. The ORDER BY already ends in "offset <start>". For example, start 20 and length 10
        // finish as "offset 20 rows fetch next 10 rows only".
        if (orderBy.length() > 0 && form != null && form.getLength() != null) {
            condition.append(" rows fetch next ").append(form.getLength()).append(" rows only ");
        }


        // The query and the WHERE text are logged only at trace level.
        LoggerSupport.getLogger("MobileStatusFilterSelector").trace("QUERY:" + condition);
        LoggerSupport.getLogger("MobileStatusFilterSelector").trace("WHERE:" + where);

        return condition;

    }

}
