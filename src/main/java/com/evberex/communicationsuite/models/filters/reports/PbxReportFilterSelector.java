/*
 * Produces the same PBX filter fragment as PbxReportFilterNuxtSelector, but reads its filters from
 * a PbxReportRequest. getClauseString appends optional clauses to one StringBuilder in this order:
 * date range, company patterns, company ids, site patterns, site ids. Each clause begins with "
 * AND " and is skipped when its input is null or empty. Company and site restrictions select p.ID
 * values through Pbxsites and Sites subqueries, and FilterSelector supplies the LIKE predicates
 * for text patterns.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class PbxReportFilterSelector implements LoggerSupport {
    /**
     * Returns a fresh builder each time, empty when no filter is set. isSummary only controls
     * whether the LASTCDRDATETIME range is written.
     */
    public static StringBuilder getClauseString(PbxReportRequest request, boolean isSummary) {
        StringBuilder condition = new StringBuilder();
        if (!isSummary) {
            clauseDateTime(request, condition);
        }

        clauseCompanySrc(request, condition);

        clauseCompanies(request, condition);

        clauseSiteSrc(request, condition);

        clauseSites(request, condition);

        return condition;
    }

    /**
     * For sites [5] the result is " AND p.ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID IN
     * (SELECT SITEID FROM Sites WHERE SITEID IN (5 ))) ".
     */
    private static void clauseSites(PbxReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(request.getSites().stream().map(integer -> integer + "").collect(Collectors.joining(",", " AND p.ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID IN (SELECT SITEID FROM Sites WHERE SITEID IN (", " ))) ")));
        }
    }

    /**
     * A leading "!" marks an exclusion pattern and any other entry is an inclusion pattern. Each
     * pattern is checked against SITENAME and SITECODE. Both group builders begin with "(", so a
     * length greater than 1 shows that something was appended. Only the groups that are present
     * are closed and emitted, with AND between them when there are two.
     */
    private static void clauseSiteSrc(PbxReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(" AND P.ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID IN (SELECT SITEID FROM Sites WHERE ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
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
            // Closes the Sites and Pbxsites subqueries opened at the top of this clause.
            condition.append("))");
        }
    }

    /**
     * The ids are joined with commas inside four nested IN lists, and " )))) " closes all four.
     */
    private static void clauseCompanies(PbxReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            condition.append(request.getCompanies().stream().map(integer -> integer + "").collect(Collectors.joining(",", " AND p.ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Company WHERE COMPANYID IN  (", " )))) ")));
        }
    }

    /**
     * Works the same way as the site pattern clause, but matches COMPANYNAME and COMPANYCODE with
     * the last flag true. It adds a Company subquery level, so three closing parentheses follow.
     */
    private static void clauseCompanySrc(PbxReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(" AND p.ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM Company WHERE ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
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
            condition.append(")))");
        }
    }

    /**
     * Nothing is written unless both T1 bounds are non-null. The bounds are written as quoted
     * strings after quote doubling, and BETWEEN keeps both endpoints.
     */
    private static void clauseDateTime(PbxReportRequest request, StringBuilder condition) {
        if (Objects.nonNull(request.getT1DateStart()) && Objects.nonNull(request.getT1DateEnd())) {
            condition.append(" AND (")
                    .append(" p.LASTCDRDATETIME BETWEEN '")
                    .append(quoteLiteral(request.getT1DateStart()))
                    .append("' AND '")
                    .append(quoteLiteral(request.getT1DateEnd())).append("') ");
        }
    }

    /**
     * Doubles single quotes so the value cannot end the surrounding SQL literal early, for example
     * it's becomes it''s.
     */
    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

}
