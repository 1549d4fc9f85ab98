/*
 * Builds and runs the per-person call summary report against the call tables, returning one page
 * of per-user rows through getCallList and report-wide totals through getTotal. Each public method
 * asks a private delegator to assemble raw SQL text from fixed fragment fields, the where-clause
 * fragments returned by FilterSelector and the request's direction, internal-call, filter, order
 * and paging settings. Both delegators follow the same source selection per direction, so the
 * totals describe the same users that the list pages through. The assembled text is passed through
 * utility.turnQueryIntoArchive before it is logged and executed with the
 * NamedParameterJdbcTemplate.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryPersonCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SummaryPersonCallRepository implements ISummaryPersonCallRepository, LoggerSupport {

    /**
     * Direction codes compared against request.getDirection() in both delegator switches; any
     * other value falls to the default branch and yields an empty query.
     */
    private static final int ALL=0;

    private static final int OUTGOING=1;

    private static final int INCOMING=2;

    /**
     * Injected through the constructor and used for both the list query and the totals query.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    private ReportUtility utility;

    /**
     * These fragment builders are only ever appended into a fresh builder inside each call and
     * never modified, so repeated calls on this shared repository do not accumulate text.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");


    /**
     * Opens the totals query as three nested levels: tmp2 holds one row per user per call source,
     * tmp re-groups those by user, and the outer level counts users as rcount and sums their
     * calls. Example: user 7 with 3 outgoing and 2 incoming calls gives two tmp2 rows, one tmp row
     * with COUNT 5, and adds 1 to rcount.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT COUNT(*) AS rcount, SUM(tmp.count) AS COUNT, SUM(tmp.duration) AS duration, SUM(tmp.cost) AS cost FROM " +
            "(SELECT tmp2.userid, SUM(tmp2.count) AS COUNT, SUM(tmp2.duration) AS duration, SUM(tmp2.cost) AS cost FROM (");
    private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.USERID AS userid, COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost FROM Outgoingcalls oc WITH (NOLOCK)");
    private final StringBuilder countIncoming = new StringBuilder("SELECT ic.USERID AS userid, COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost FROM Incomingcalls ic WITH (NOLOCK)");
    private final StringBuilder countInts = new StringBuilder("SELECT ints.STARTERUSERID AS userid, COUNT(*) AS COUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost FROM Internalcalls ints WITH (NOLOCK)");
    private final StringBuilder countInte = new StringBuilder("SELECT inte.ENDUSERID AS userid, COUNT(*) AS COUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost FROM Internalcalls inte WITH (NOLOCK)");
    /**
     * Supplies a zero-valued row for every user matched by the non-contact clause, so users
     * without calls still count toward rcount while adding nothing to the call, duration and cost
     * sums.
     */
    private final StringBuilder countUserForNonContact = new StringBuilder("SELECT u.USERID AS userid, 0 AS COUNT, 0 AS duration, 0 AS cost FROM  Users u ");
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    /**
     * Closes the per-user grouping; the value filters from addFilterValuesToCount are appended
     * right after this, so they compare against tmp's per-user totals.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.userid) tmp");

    /**
     * Outer select list over the usr subquery; ISNULL turns missing last name, title and record
     * number into empty strings, while firstname is passed through as stored.
     */
    private final StringBuilder queryStart = new StringBuilder(" ISNULL(usr.LASTNAME, '') AS lastname, SUM(usr.count) AS COUNT, SUM(usr.duration) AS duration, SUM(usr.cost) AS cost, usr.userid AS userid, usr.defaultdepartmentid AS departmentcode, usr.defaultsiteid AS sites, " +
            "usr.firstname AS firstname, ISNULL(usr.usertitle, '') AS usertitle, ISNULL(usr.employeerecordnumber, '') AS employeerecordnumber FROM ( ");
    /**
     * Per-source branch of the list query, joined to Users so each row carries the person's
     * details; the caller's GROUP BY also includes the extension, so one user can yield several
     * rows here before usr merges them.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("  COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, oc.USERID AS userid, u.FIRSTNAME AS firstname, u.DEFAULTSITEID AS defaultsiteid, " +
            "u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Outgoingcalls oc WITH (NOLOCK) INNER JOIN Users u ON oc.USERID = u.USERID ");
    private final StringBuilder incomingQuery = new StringBuilder(" COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, ic.USERID AS userid, u.FIRSTNAME AS firstname, u.DEFAULTSITEID AS defaultsiteid, " +
            "u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Incomingcalls ic WITH (NOLOCK) INNER JOIN Users u ON ic.USERID = u.USERID ");
    /**
     * The internal branches count by ID and credit a call to the starting user (ints) or to the
     * ending user (inte), so an internal call between users 7 and 9 can add one call to each of
     * them.
     */
    private final StringBuilder intsQuery = new StringBuilder(" COUNT(ints.ID) AS COUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, ints.STARTERUSERID AS userid, u.FIRSTNAME AS firstname, u.DEFAULTSITEID AS defaultsiteid, " +
            "u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Internalcalls " +
            "ints WITH (NOLOCK) INNER JOIN Users u ON ints.STARTERUSERID = u.USERID ");
    private final StringBuilder inteQuery = new StringBuilder(" COUNT(inte.ID) AS COUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, inte.ENDUSERID AS userid, u.FIRSTNAME AS firstname, " +
            "u.DEFAULTSITEID AS defaultsiteid, u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber " +
            "FROM Internalcalls inte WITH (NOLOCK) INNER JOIN Users u ON inte.ENDUSERID = u.USERID ");
    /**
     * Zero-valued user rows with the same column order as the call branches, which UNION ALL
     * requires; they make users without calls appear in the list.
     */
    private final StringBuilder userForNonContact = new StringBuilder("  0 AS COUNT, 0 AS duration, 0 AS cost, u.USERID AS userid, u.FIRSTNAME AS firstname, u.DEFAULTSITEID AS defaultsiteid, " +
            "u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber FROM Users u ");

    /**
     * Collapses all source and extension rows into one row per user by summing them. Example: user
     * 7 with 3 calls on extension 100 and 2 on extension 101 gives inner rows of 3 and 2 and a
     * single usr row with COUNT 5.
     */
    private final StringBuilder queryEnd = new StringBuilder(") usr GROUP BY usr.userid, usr.firstname, usr.defaultdepartmentid, usr.lastname,  usr.usertitle, usr.EMPLOYEERECORDNUMBER,usr.defaultsiteid ");
    private final StringBuilder queryEnd2 = new StringBuilder(" ) person ");

    /**
     * Expects a column alias from the person subquery immediately after it, which setOrderAndSort
     * always supplies.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY person.");

    /**
     * Runs the paged list query and maps each row to a SummaryPersonCallEntity; departmentcode and
     * sites are the aliases given to the user's default department and site.
     */
    @Override
    public List<SummaryPersonCallEntity> getCallList(CallListReportRequest reportInput) {

        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        boolean companyName = reportInput.getCompanyNameTrim();

        // Only the date names are bound; the fixed fragments here do not reference them, so only
        // the clause text from FilterSelector can use :startDate and :endDate.
        MapSqlParameterSource mapParam = new MapSqlParameterSource();

        mapParam.addValue("startDate", reportInput.getDateStart());
        mapParam.addValue("endDate", reportInput.getDateEnd());

        // Cost is read as a string here but as a double in getTotal; JDBC getLong and getInt
        // return 0 for a SQL NULL.
        List<SummaryPersonCallEntity> result = jdbcTemplate.query(query.toString(), mapParam,
                (rs, rowNum) -> SummaryPersonCallEntity.builder()
                        .name(rs.getString("firstname"))
                        .userId(rs.getInt("userid"))
                        .employeeRecordNo(rs.getString("employeerecordnumber"))
                        .title(rs.getString("usertitle"))
                        .callCount(rs.getLong("COUNT"))
                        .duration(rs.getLong("duration"))
                        .cost(rs.getString("cost"))
                        .departmentId(rs.getInt("departmentcode"))
                        .siteId(rs.getInt("sites"))
                        .build());

        return result;
    }

    /**
     * Runs the totals query and maps its single row into CountsOfReports, where rCount is the
     * number of distinct users that survive the value filters.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);

        // No named parameters are bound here, unlike getCallList. The outer aggregate has no GROUP
        // BY, so it returns one row even when nothing matches, and its NULL sums then read as 0.
        CountsOfReports result = jdbcTemplate.queryForObject(query.toString(), (Map<String, ?>) null,
                (rs, rowNum) -> CountsOfReports.builder()
                        .callCount(rs.getLong("COUNT"))
                        .duration(rs.getLong("duration"))
                        .cost(rs.getDouble("cost"))
                        .rCount(rs.getLong("rcount"))
                        .build());
        return result;
    }

    /**
     * Assembles the totals query with the same direction rules as reportDirectionQueryDelegator
     * but without ordering or paging, since it must cover every user rather than one page.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {
        // Internal calls are included only when the request asks for them and
        // ReportHelper.includeInternalForEntry also agrees.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // Second clause set, used only to restrict the zero-valued user rows.
        CallReportWhereClauses clausesForNonContact = FilterSelector.createWhereClauseForNonContact(request);

        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()) {
            case ALL: {

                // ALL combines outgoing calls grouped by caller with incoming calls grouped by
                // receiving user in one UNION ALL, so a user active in both directions gets two
                // tmp2 rows that tmp adds together.
                countQuery.append(clauses.getWithData())
                        .append(countStart).append(countOutgoing).append(clauses.getOutgoing()).append(groupBy).append("oc.USERID")
                        .append(union)
                        .append(countIncoming).append(clauses.getIncoming()).append(groupBy).append("ic.USERID");
                // Both internal sides are added for ALL, crediting each call to its starter and to
                // its end user.
                if (includeInternal) {
                    countQuery.append(union).append(countInts).append(clauses.getInternalStarter()).append(groupBy).append("ints.STARTERUSERID")
                            .append(union).append(countInte).append(clauses.getInternalEnd()).append(groupBy).append("inte.ENDUSERID");
                }
                // The zero-valued user rows are added when either show-all flag is present,
                // whatever its value, since only null is tested.
                if(request.getShowAllExtensions()!=null || request.getShowAllPersonnel()!=null){
                    countQuery.append(union);
                    countQuery.append(countUserForNonContact);
                    countQuery.append(clausesForNonContact.getUser());
                }

                // Both closing fragments must come after every UNION ALL branch; the value filters
                // follow them so that they act on per-user totals.
                countQuery.append(countEnd).append(countEnd2);
                countQuery.append(addFilterValuesToCount(request));
                break;

            }

            // OUTGOING uses the caller side only, adding internal calls credited to their starter.
            case OUTGOING: {
                countQuery.append(clauses.getWithData())
                        .append(countStart).append(countOutgoing).append(clauses.getOutgoing()).append(groupBy).append("oc.USERID");
                if (includeInternal) {
                    countQuery.append(union).append(countInts).append(clauses.getInternalStarter()).append(groupBy).append("ints.STARTERUSERID");
                }
                if(request.getShowAllExtensions()!=null || request.getShowAllPersonnel()!=null){
                    countQuery.append(union);
                    countQuery.append(countUserForNonContact);
                    countQuery.append(clausesForNonContact.getUser());
                }

                countQuery.append(countEnd).append(countEnd2);
                countQuery.append(addFilterValuesToCount(request));
                break;
            }
            // INCOMING uses the receiving side only, adding internal calls credited to their end
            // user.
            case INCOMING: {
                countQuery.append(clauses.getWithData())
                        .append(countStart).append(countIncoming).append(clauses.getIncoming()).append(groupBy).append("ic.USERID");
                if (includeInternal) {
                    countQuery.append(union).append(countInte).append(clauses.getInternalEnd()).append(groupBy).append("inte.ENDUSERID");
                }
                if(request.getShowAllExtensions()!=null || request.getShowAllPersonnel()!=null){
                    countQuery.append(union);
                    countQuery.append(countUserForNonContact);
                    countQuery.append(clausesForNonContact.getUser());
                }

                countQuery.append(countEnd).append(countEnd2);
                countQuery.append(addFilterValuesToCount(request));
                break;
            }
            // An unrecognised direction leaves an empty builder, which still goes through the
            // archive step below.
            default: {
                countQuery = new StringBuilder();
            }
        }

        // The returned builder replaces the local one, so only what the utility returns is logged
        // and executed.
        countQuery = utility.turnQueryIntoArchive(countQuery, request);

        getLogger().debug("QUERY:: "+countQuery.toString());

        return countQuery;
    }

    /**
     * Assembles the paged list query: SELECT * over the person subquery, which sums usr rows per
     * user, where usr is a UNION ALL of per-source, per-extension rows chosen by direction.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        CallReportWhereClauses clausesForNonContact = FilterSelector.createWhereClauseForNonContact(request);

        StringBuilder query = new StringBuilder();

        // The clause set's withData text is placed ahead of everything else in the statement.
        query.append(clauses.getWithData());
        // Opens the outer SELECT * FROM ( and the person subquery's own SELECT before the
        // queryStart column list.
        query.append(select).append(" * FROM (").append(select);
        query.append(queryStart);
        switch (request.getDirection()) {
            // ALL adds outgoing and incoming branches, and internal ones when enabled, mirroring
            // the ALL branch of the totals query.
            case ALL: {

                query.append(select);
                // Grouping by oc.EXT as well as the user columns gives one row per user per
                // extension; queryEnd merges these back to one row per user.
                query.append(outgoingQuery).append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,oc.EXT ");
                query.append(union).append(select);
                query.append(incomingQuery).append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,ic.EXT ");
                // Starter and end branches are added together, so one internal call counts for
                // both participants.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery).append(clauses.getInternalStarter()).append(groupBy).append("ints.STARTERUSERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,ints.STARTEREXT");
                    query.append(union).append(select);
                    query.append(inteQuery).append(clauses.getInternalEnd()).append(groupBy).append("inte.ENDUSERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,inte.ENDEXT");
                }
                // The non-contact branch is prefixed with a literal SELECT because
                // userForNonContact, like the other branch fragments, starts at the column list.
                if(request.getShowAllExtensions()!=null || request.getShowAllPersonnel()!=null){
                    query.append(union).append(" SELECT ");
                    query.append(userForNonContact);
                    query.append(clausesForNonContact.getUser());
                }
                // queryEnd closes usr and groups it per user, and queryEnd2 closes and names the
                // person subquery that the filters and ORDER BY refer to.
                query.append(queryEnd);
                query.append(queryEnd2);
                // Filters, ordering and paging are applied to the person rows. OFFSET and FETCH
                // need an ORDER BY in SQL Server, which setOrderAndSort always provides. Example:
                // start 20 and length 10 return the 21st to 30th users in sort order.
                query.append(addFilterValuesToQuery(request)).append(queryEnd3).append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;

            }

            // OUTGOING includes only caller-side rows, plus starter-side internal rows when
            // enabled.
            case OUTGOING: {

                query.append(select);
                query.append(outgoingQuery).append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,oc.EXT");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery).append(clauses.getInternalStarter()).append(groupBy).append("ints.STARTERUSERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,ints.STARTEREXT");
                }
                if(request.getShowAllExtensions()!=null || request.getShowAllPersonnel()!=null){
                    query.append(union).append(" SELECT ");
                    query.append(userForNonContact);
                    query.append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request)).append(queryEnd3).append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;
            }
            // INCOMING includes only receiving-side rows, plus end-side internal rows when
            // enabled.
            case INCOMING: {

                query.append(select);
                query.append(incomingQuery).append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,ic.EXT");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(inteQuery).append(clauses.getInternalEnd()).append(groupBy).append("inte.ENDUSERID,u.FIRSTNAME,u.DEFAULTSITEID,u.DEFAULTDEPARTMENTID,u.TITLE,u.EMPLOYEERECORDNUMBER,u.LASTNAME,inte.ENDEXT");
                }
                if(request.getShowAllExtensions()!=null || request.getShowAllPersonnel()!=null){
                    query.append(union).append(" SELECT ");
                    query.append(userForNonContact);
                    query.append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request)).append(queryEnd3).append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;

            }
            // An unrecognised direction leaves an empty builder, discarding the withData and
            // opening text appended above.
            default: {
                query = new StringBuilder();
            }
        }

        // The returned builder replaces the local one, so only what the utility returns is logged
        // and executed.
        query = utility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY:: "+query.toString());

        return query;
    }

    /**
     * Maps a grid column index and a direction keyword to a person column alias with its
     * direction, never returning an empty string. Example: (3, "DESC") gives "COUNT DESC", which
     * becomes ORDER BY person.COUNT DESC.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        // A null or negative index falls back to "firstname asc".
        if (Objects.isNull(rowNo) || rowNo < 0) {
            orderKey.append("firstname asc");
        } else {
            // Only "asc" or "desc", in any letter case, are accepted and appended as given; any
            // other keyword, including null, falls back to "firstname asc".
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0: {
                        orderKey.append("firstname ").append(orderKeyword);
                        break;
                    }
                    case 1: {
                        orderKey.append("employeerecordnumber ").append(orderKeyword);
                        break;
                    }
                    case 2: {
                        orderKey.append("usertitle ").append(orderKeyword);
                        break;
                    }
                    case 3: {
                        orderKey.append("COUNT ").append(orderKeyword);
                        break;
                    }
                    case 4: {
                        orderKey.append("duration ").append(orderKeyword);
                        break;
                    }
                    case 5: {
                        orderKey.append("cost ").append(orderKeyword);
                        break;
                    }
                    // An index above 5 with a valid keyword sorts by firstname ascending, ignoring
                    // the requested direction.
                    default: {
                        orderKey.append("firstname ").append("asc");
                    }
                }
            } else {
                orderKey.append("firstname asc");
            }
        }

        return orderKey;
    }

    /**
     * Builds the WHERE clause placed after the person subquery, so filters compare per-user
     * totals: id 1 is call count, id 2 duration, id 3 cost, and other ids are skipped.
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();


        // With no filters, an empty builder is returned and no WHERE is appended.
        if(request.getValueFilters() == null || request.getValueFilters().size() == 0)
            return result;

        // WHERE is written as soon as the list is non-empty, before any entry is checked.
        result.append(" WHERE ");

        for (int i = 0; i < request.getValueFilters().size(); i++) {

            if (request.getValueFilters().get(i).getId() == 1) {
                // A non-blank max gives an inclusive BETWEEN min AND max range; a blank max gives
                // a != min test. Example: min 5 and max 10 give person.COUNT BETWEEN 5 AND 10 as
                // rendered by ReportUtility.setValueFilters.
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {


                    result.append(" (person.COUNT BETWEEN ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", true))
                            .append(" AND ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/person", true)).append(") ");

                } else {
                    result.append(" (person.COUNT != ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", true))
                            .append(") ");
                }
                // The AND separator depends only on this entry's position, being added after each
                // recognised filter unless it sits at the last index of the list.
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            } else if (request.getValueFilters().get(i).getId() == 2) {
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {

                    result.append(" (person.duration BETWEEN ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", true)).append(" AND ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/person", true))
                            .append(") ");

                } else {
                    result.append(" (person.duration != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", true)).append(") ");
                }
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            } else if (request.getValueFilters().get(i).getId() == 3) {
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                    result.append(" (person.cost BETWEEN ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", true))
                            .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/person", true)).append(") ");


                } else {
                    result.append(" (person.cost != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", true)).append(") ");
                }
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            }

        }

        return result;
    }

    /**
     * Same filter rules as addFilterValuesToQuery, but applied to the tmp aliases of the totals
     * query and calling setValueFilters with false instead of true.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();

        if(request.getValueFilters() == null || request.getValueFilters().size() == 0)
            return result;

        // WHERE is written as soon as the list is non-empty, before any entry is checked.
        result.append(" WHERE ");

        for (int i = 0; i < request.getValueFilters().size(); i++) {

            if (request.getValueFilters().get(i).getId() == 1) {
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {


                    result.append(" (tmp.COUNT BETWEEN ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", false)).append(" AND ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/person", false)).append(") ");

                } else {
                    result.append(" (tmp.COUNT != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", false)).append(") ");
                }
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            } else if (request.getValueFilters().get(i).getId() == 2) {
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {

                    result.append(" (tmp.duration BETWEEN ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", false))
                            .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/person", false)).append(") ");

                } else {
                    result.append(" (tmp.duration != ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", false))
                            .append(") ");
                }
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            } else if (request.getValueFilters().get(i).getId() == 3) {
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                    result.append(" (tmp.cost BETWEEN ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", false))
                            .append(" AND ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/person", false))
                            .append(") ");
                } else {
                    result.append(" (tmp.cost != ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/person", false))
                            .append(") ");
                }
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            }

        }

        return result;
    }

    /**
     * Returns true for a null or negative index and for indexes 0 to 2, which setOrderAndSort maps
     * to firstname, employeerecordnumber and usertitle; indexes 3 to 5 map to the numeric count,
     * duration and cost.
     */
    private boolean isStringOrder(Integer rowNo) {
        List<Integer> stringOrderIndexList = new ArrayList<>();
        stringOrderIndexList.add(0);
        stringOrderIndexList.add(1);
        stringOrderIndexList.add(2);

        if (Objects.isNull(rowNo) || rowNo < 0) {
            return true;
        }

        return stringOrderIndexList.contains(rowNo);
    }

    /**
     * Both collaborators are set only here and are used for every query this repository builds and
     * runs.
     */
    public SummaryPersonCallRepository(final NamedParameterJdbcTemplate jdbcTemplate, final ReportUtility utility) {
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
    }
}
