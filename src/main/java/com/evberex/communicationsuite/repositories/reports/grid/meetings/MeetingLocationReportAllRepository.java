/*
 * Builds and runs a paged SQL report that counts meetings between each meeting's starter site and
 * the other site of the internal calls linked to it. getMeetingList asks queryBuilder for the SQL
 * text, runs it through JdbcTemplate and maps each row to a MeetingListReportEntity. queryBuilder
 * joins the fixed innerQuery, the WHERE conditions from filter, closeQuery, an ORDER BY clause and
 * an OFFSET/FETCH page, then lets ReportUtility rewrite the result for archive tables. Window
 * functions in the outer select report the total number of site pairs and the grand total of
 * meetings, so these totals are the same on every row of a page.
 */
package com.evberex.communicationsuite.repositories.reports.grid.meetings;

import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class MeetingLocationReportAllRepository implements LoggerSupport {

    /**
     * Both collaborators are set only by the constructor, which Spring uses for injection.
     */
    private JdbcTemplate jdbcTemplate;
    private ReportUtility reportUtility;

    /**
     * The innermost select is distinct on meeting ID and site pair, so a meeting linked to several
     * calls toward the same site is counted once; for example, meeting 5 from site A with two
     * calls to B yields one (5, A, B) row and adds 1 to the A–B callCount. The other site is the
     * call's ENDSITEID when TYPE is 1, otherwise its STARTERSITEID, and pairs where it equals the
     * starter site are dropped. The WHERE clause is left open so filter can append AND conditions.
     */
    private final StringBuilder innerQuery = new StringBuilder(
    " select *, count (*) over () as rCount, sum(callCount) over () grandTotalCallCount "
    + "from (select distinct STARTERSITEID, STARTERSITENAME, ENDSITEID, ENDSITENAME, "
    + "count(*) over (partition by STARTERSITEID, ENDSITEID) callCount from ("
    + "select distinct m.ID, m.STARTERSITEID, s.SITENAME as STARTERSITENAME, "
    + "IIF(TYPE = 1, intc.ENDSITEID, intc.STARTERSITEID) as ENDSITEID, s2.SITENAME ENDSITENAME "
    + "    from Meetings m "
    + "    left join Meetingxcalls mx on m.ID = mx.MEETINGID "
    + "    left join Internalcalls intc on mx.XXCALLSID = intc.ID "
    + "    left join Sites s on s.SITEID = m.STARTERSITEID "
    + "    left join Sites s2 on s2.SITEID = IIF(TYPE = 1, intc.ENDSITEID, intc.STARTERSITEID) "
    + "where m.STARTERSITEID is not null and intc.ID is not null and m.STARTERSITEID != IIF(TYPE = 1, intc.ENDSITEID, intc.STARTERSITEID) ");

    /**
     * Closes the two derived tables opened by innerQuery; it must follow the filter text, because
     * those conditions belong to the innermost WHERE.
     */
    private final StringBuilder closeQuery = new StringBuilder(
            " ) Meeting) T ");

    public MeetingLocationReportAllRepository(final JdbcTemplate jdbcTemplate, final ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.reportUtility = reportUtility;
    }

    /**
     * rCount and grandTotalCallCount repeat the same values on every mapped row, since they come
     * from window functions over the whole result.
     */
    public List<MeetingListReportEntity> getMeetingList(CallListReportRequest request) {
        return jdbcTemplate.query(queryBuilder(request),
            (resultSet, rowNum) -> MeetingListReportEntity.builder()
                .starterSiteName(resultSet.getString("STARTERSITENAME"))
                .endSiteName(resultSet.getString("ENDSITENAME"))
                .callCount(resultSet.getInt("callCount"))
                .rCount(resultSet.getLong("rCount"))
                .grandTotalCallCount(resultSet.getInt("grandTotalCallCount"))
                .build());
    }

    public String queryBuilder(CallListReportRequest request){
        StringBuilder query = new StringBuilder();
        // Order matters: filter conditions must land inside the innermost subquery, and ORDER BY
        // must precede OFFSET/FETCH, which SQL Server requires for paging;
        // orderByClauseForListReport always emits a column, so that requirement is met.
        query.append(innerQuery).append(filter(request)).append(closeQuery);
        query.append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        // start and length are appended as given; for example, start 20 and length 10 returns rows
        // 21 to 30 of the sorted pairs.
        query.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
        // Rewrites the query to read from the archive tables when the request asks for it
        query = reportUtility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: {}", query);

        return query.toString();
    }

    /**
     * Every enabled criterion is prefixed with AND, because addFirstAND starts true and is set
     * true after each block, and innerQuery already ends in a WHERE condition; criteria therefore
     * combine by AND, and with none set the result is empty.
     */
    private String filter(CallListReportRequest request) {
        StringBuilder clause = new StringBuilder();
        Boolean addFirstAND = true;

        // Applies only when both bounds are set; BETWEEN includes both ends.
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" (").append(" m.STARTDATETIME BETWEEN ")
                .append(quoted(request.getDateStart()))
                .append(" AND ")
                .append(quoted(request.getDateEnd()))
                .append(") ");
            addFirstAND = true;
        }
        // The ranges are ORed together inside one parenthesis so that the OR cannot escape the
        // surrounding AND chain; a null or empty list adds nothing.
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0) {
                    clause.append(" OR ");
                }
                clause.append(" m.STARTDATETIME BETWEEN ")
                    .append(quoted(request.getDateRanges().get(i).getStartDate()))
                    .append(" AND ")
                    .append(quoted(request.getDateRanges().get(i).getEndDate()));
            }
            clause.append(") ");
            addFirstAND = true;
        }

        if (!CollectionUtils.isEmpty(request.getDays())) {
            clause.append(addFirstAND ? " AND " : "");
            // Shifts the weekday number by ((w + 5) % 7) + 1: w 2 becomes 1, w 7 becomes 6 and w 1
            // becomes 7, so with Sunday counted as 1 the requested days run Monday 1 to Sunday 7.
            clause.append(" ((((DATEPART(WEEKDAY, m.STARTDATETIME) + 6 - 1 ) % 7) + 1) IN ( ");
            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(request.getDays().get(i));
            }
            clause.append(")) ");
            addFirstAND = true;
        }

        // A null time type or -1 adds no time condition; the other handled values write inside the
        // parenthesis opened here.
        if (Objects.nonNull(request.getTimeType()) && request.getTimeType() != -1) {

            clause.append(addFirstAND ? " AND " : "");
            clause.append(" (");

            switch (request.getTimeType()) {
                // From the start hour through hour 23, ignoring the end hour.
                case -2:
                    clause.append("DATEPART(hh, ")
                        .append("m.STARTDATETIME")
                        .append(") BETWEEN ")
                        .append("'").append(request.getTimeStartHour().toString())
                        .append("' AND ")
                        .append("'").append("23").append(" ')");
                    break;
                case 0:

                    // For example, start 9 and end 17 gives one BETWEEN from 9 to 17, while start
                    // 22 and end 3 takes the else branch and matches hours 22–23 or 0–3.
                    if (request.getTimeStartHour() <= request.getTimeEndHour()) {
                        clause.append("DATEPART(hh, ")
                            .append("m.STARTDATETIME")
                            .append(") BETWEEN ")
                            .append("'").append(request.getTimeStartHour().toString())
                            .append("' AND ")
                            .append("'").append(request.getTimeEndHour().toString()).append(" ')");
                    } else {
                        // Hour range wraps past midnight: split into start..23 and 0..end
                        clause.append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN ")
                            .append("'").append(request.getTimeStartHour().toString())
                            .append("' AND ")
                            .append("'23') OR (DATEPART(hh, ")
                            .append("m.STARTDATETIME")
                            .append(") BETWEEN ")
                            .append("'0' AND ")
                            .append("' ").append(request.getTimeEndHour().toString()).append(" ')");
                        // Closes the group opened before the switch, keeping the two ORed hour
                        // ranges together under the preceding AND.
                        clause.append(" ) ");
                    }
                    break;
                case 1:

                    // Hours 8-11 and 13-17 for week days 2 to 7
                    for (int i = 2; i <= 7; i++) {
                        // Each day adds two ORed terms, one per hour block, so days after the
                        // first need an OR before them.
                        if (i != 2) {
                            clause.append(" OR ");
                        }
                        clause.append("(dbo.getWeekDay(").append("m.STARTDATETIME").append(") = ").append(i)
                            .append(" AND ")
                            .append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN 8 AND 11))")
                            .append(" OR ")
                            .append("(dbo.getWeekDay(").append("m.STARTDATETIME").append(") = ").append(i).append(" AND ")
                            .append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN 13 AND 17))");
                    }
                    // Closes the group opened before the switch.
                    clause.append(" )");
                    break;
                case 2:
                    // Hours 0-7, 12 and 18-23 for every week day (2 to 7, then 1)
                    for (int i = 2; i <= 8; i++) {
                        if (i != 2) {
                            clause.append(" OR ");
                        }
                        // (i - 1) % 7 + 1 maps i from 2 to 7 onto itself and 8 onto 1, so the loop
                        // covers all seven weekday numbers.
                        clause.append("(dbo.getWeekDay(").append("m.STARTDATETIME").append(") = ").append((i - 1) % 7 + 1).append(" AND ")
                            .append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN 0 AND 7))")
                            .append(" OR ")
                            .append("(dbo.getWeekDay(").append("m.STARTDATETIME").append(") = ").append((i - 1) % 7 + 1).append(" AND ")
                            .append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN 12 AND 12))")
                            .append(" OR ")
                            .append("(dbo.getWeekDay(").append("m.STARTDATETIME").append(") = ").append((i - 1) % 7 + 1).append(" AND ")
                            .append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN 18 AND 23))");
                    }
                    clause.append(" )");
                    break;
                // The last of the three closing parentheses on this clause ends the group opened
                // before the switch, so no separate append follows.
                case 3:
                    // Whole day for week days 7 and 1
                    clause.append("(dbo.getWeekDay(").append("m.STARTDATETIME").append(") = ").append(7)
                        .append(" AND ")
                        .append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN 0 AND 23))")
                        .append(" OR ")
                        .append("(dbo.getWeekDay(").append("m.STARTDATETIME").append(") = ").append(1)
                        .append(" AND ")
                        .append("(DATEPART(hh, ").append("m.STARTDATETIME").append(") BETWEEN 0 AND 23)))");
                    break;
            }
            addFirstAND = true;
        }
        return clause.toString();
    }

    /**
     * Wraps the value's string form in single quotes and doubles any embedded quote so it stays
     * one SQL literal; for example, O'Brien becomes 'O''Brien', and null becomes 'null'.
     */
    private static String quoted(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Defaults to STARTERSITENAME with no direction, so ascending, when the index is null or the
     * keyword is not asc or desc in any case; only those two keywords reach the SQL, as written.
     * Index 0, 1 and 2 choose starter site, end site and callCount, and any other index falls back
     * to the starter site with the given direction; for example, index 2 with "desc" gives order
     * by callCount desc.
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder(" order by ");
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" STARTERSITENAME ");
        } else {
            if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
                switch(orderColumnIndex) {
                    case 0:
                        orderByBuild.append(" STARTERSITENAME ").append(orderSortKeyword);
                        break;
                    case 1:
                        orderByBuild.append(" ENDSITENAME ").append(orderSortKeyword);
                        break;
                    case 2:
                        orderByBuild.append(" callCount ").append(orderSortKeyword);
                        break;
                    default:
                        orderByBuild.append(" STARTERSITENAME ").append(orderSortKeyword);
                        break;
                }
            } else {
                orderByBuild.append(" STARTERSITENAME ");
            }
        }

        return orderByBuild;
    }

}
