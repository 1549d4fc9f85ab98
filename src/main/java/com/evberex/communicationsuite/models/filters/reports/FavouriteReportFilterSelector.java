/*
 * Builds the WHERE text for listing saved favourite reports, either those the current user added
 * or edited, or those owned by others that the user is allowed to view. Values are not inlined.
 * The text uses named parameters (:desc, :isScheduled, :userId, :app1, :app2) that the caller
 * binds, and the aliases f, s and FF, plus tmpFav in the second form. Each optional fragment
 * starts with " AND ", and the first AND is stripped afterwards.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Objects;

public class FavouriteReportFilterSelector implements LoggerSupport {
    /**
     * :desc is only present when description is non-empty, and :isScheduled only when isScheduled
     * is non-null. The caller must bind exactly those.
     */
    public static StringBuilder createWhereClause(String description, Integer isScheduled, Integer hide) {
        StringBuilder condition = new StringBuilder();
        condition.append(" WHERE ");

        if (Objects.nonNull(description) && !description.isEmpty())
            condition.append(" AND  (LOWER(CAST(f.NAME as NVarchar(MAX))) like LOWER(CAST(:desc as NVarchar(MAX))) COLLATE " +
                    "SQL_Latin1_General_CP1_CI_AI OR LOWER(CAST(f.DESCRIPTION as NVarchar(MAX))) like LOWER(CAST(:desc as " +
                    "NVarchar(MAX)))" +
                    " COLLATE SQL_Latin1_General_CP1_CI_AI) ");

        if (isScheduled != null)
            condition.append(" AND f.SCHEDULEDREPORT = :isScheduled ");

        condition.append(" AND (f.ADDUSERID = :userId OR (f.EDITUSERID IS NOT NULL AND f.EDITUSERID = :userId)) ");

        // Only the value 1 adds the FF.HIDE filter; null or any other value adds nothing.
        if (Objects.nonNull(hide) && hide.equals(1))
            condition.append(" AND FF.HIDE = 0");

        // AND binds tighter than OR here, so scheduled reports pass only when s.STATUS is null or
        // not 2, while unscheduled reports always pass.
        condition.append(" AND  (f.SCHEDULEDREPORT = 1 AND (s" +
                ".STATUS IS NULL OR s.STATUS != 2) OR (f.SCHEDULEDREPORT = 0)) A" +
                "ND (f.APPLICATION = :app1" +
                " OR " +
                "f.APPLICATION = :app2) AND (f.DELETEUSERID IS null) ");


        // " WHERE " followed by " AND" gives "WHERE  AND" with two spaces, which the second
        // replace removes. The ownership fragment is always appended, so an AND always follows
        // WHERE.
        String tempStr = condition.toString().replace("WHERE AND", "WHERE").replace("WHERE  AND", "WHERE");
        condition = new StringBuilder(tempStr);
        return condition;
    }

    public static StringBuilder createWhereClauseWithAuth(String description, Integer isScheduled, Integer hide) {
        StringBuilder condition = new StringBuilder();
        condition.append(" WHERE ");

        if (Objects.nonNull(description) && !description.isEmpty())
            condition.append(" AND  (LOWER(CAST(f.NAME as NVarchar(MAX))) like LOWER(CAST(:desc as NVarchar(MAX))) COLLATE " +
                    "SQL_Latin1_General_CP1_CI_AI OR LOWER(CAST(f.DESCRIPTION as NVarchar(MAX))) like LOWER(CAST(:desc as " +
                    "NVarchar(MAX)))" +
                    " COLLATE SQL_Latin1_General_CP1_CI_AI) ");

        if (isScheduled != null) {
            condition.append(" AND f.SCHEDULEDREPORT = :isScheduled ");
        }

        if (Objects.nonNull(hide) && hide.equals(1))
            condition.append(" AND FF.HIDE = 0");

        // Excludes reports the user added or edited, leaving reports shared by others.
        condition.append(" AND f.ADDUSERID != :userId AND (f.EDITUSERID IS NULL OR f.EDITUSERID != :userId) " +
                " AND  (f.SCHEDULEDREPORT = 1 AND (s" +
                ".STATUS IS NULL OR s.STATUS != 2) OR (f.SCHEDULEDREPORT = 0)) A" +
                "ND (f.APPLICATION = :app1" +
                " OR f.APPLICATION = :app2) AND f.VIEWAUTHORISATION IS NOT NULL ");

        // An empty VIEWAUTHORISATION passes outright, because AND binds before OR. Otherwise all
        // five checks must hold. For each JSON array (user, profile, site, department, company),
        // either it has no elements or one matches :userId or the ids in tmpFav.
        condition.append(" AND ((CAST(f.VIEWAUTHORISATION as nvarchar(max)) ='') OR "
                + "(NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' )) "
                + "OR EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) WHERE users IN " +
                "(:userId))) AND "
                + " ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) OR " +
                "EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN " +
                "(SELECT PROFILEID FROM tmpFav))) "
                + "AND  ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) OR " +
                "EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) WHERE site IN " +
                "(SELECT SITEID FROM tmpFav))) "
                + "AND  ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )" +
                ")" +
                " OR  EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) WHERE " +
                "department IN (SELECT DEPARTMENTID FROM tmpFav))) "
                + "AND  ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) OR " +
                "EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) WHERE company IN " +
                "(SELECT COMPANYID FROM tmpFav)))) "
        );

        condition.append(" AND (f.DELETEUSERID IS null) ");


        String tempStr = condition.toString().replace("WHERE AND", "WHERE").replace("WHERE  AND", "WHERE");
        condition = new StringBuilder(tempStr);
        return condition;
    }
}
