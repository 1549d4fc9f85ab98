/*
 * Builds and runs the internal-call grid report that pairs each calling company with each called
 * department, plus a matching grand-total query. getCallList and getTotal each hand a request to a
 * private builder and map the rows that come back. Both builders assemble one long SQL string from
 * the same ordered fragments: fragments from the parent, this class's selector and closer fields,
 * the where clause from FilterSelector, and a filter built from the request. Within one ranked
 * group, a row whose RROWNO equals @limit has its starter name replaced with 'DIGER' and its
 * starter company name and id replaced with '0'. The list query pages on DENSERANK, while the
 * total query wraps the same body in the grand-total selector, so both count the same grouping.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department;

import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * @see InternalCalleeDepartmentCompanyRepository#getCallList(CallListReportRequest)
 * @see InternalCalleeDepartmentCompanyRepository#getTotal(CallListReportRequest)
 **/
@Repository
public class InternalCalleeDepartmentCompanyRepository extends InternalCallReportRepository implements LoggerSupport {

    /**
     * Database connection
     **/
    private JdbcTemplate jdbcTemplate;

    /**
     * Arama yapan şirket ve aranan departman isimleri ve idleri için seçicimiz
     **/
    private final StringBuilder topOrgSelector = new StringBuilder(
            " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END STARTERCOMPANYNAME, " +
                    "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END STARTERCOMPANYID, " +
                    "ENDDEPARTMENTNAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDCOMPANYID, "
    );
    private final StringBuilder orgSelector = new StringBuilder(
            " STARTERCOMPANYNAME, STARTERCOMPANYID, ENDDEPARTMENTNAME, " +
                    "ENDCOMPANYNAME, ENDDEPARTMENTID, ENDCOMPANYID "
    );

    /**
     * Ana yapı selection text
     **/
    private final StringBuilder mainDetailRowSelector = new StringBuilder(
            " FROM " +
                    "(SELECT cs.COMPANYNAME STARTERNAME, de.DEPARTMENTNAME ENDNAME, "
    );

    /**
     * Yapı sonlandırıcım için gerekli selection text
     **/
    private final StringBuilder closeTotalSelector = new StringBuilder(
            " ) A) B) C) D GROUP BY LEG, DURATION, RESPONSEDURATION, RINGDURATION, " +
                    "ANSWERED, FAULT, BUSY, MISSED, UNANSWERED, SHORTDURATION," +
                    " INDEPARTMENTCALL, INSITECALL, INTERSITECALL, STARTERNAME, " +
                    "STARTERCOMPANYNAME, STARTERCOMPANYID, ENDNAME, ENDDEPARTMENTNAME, " +
                    "ENDCOMPANYNAME, ENDDEPARTMENTID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E "
    );

    /**
     * Yapı sonlandırıcım için gerekli selection text
     **/
    private final StringBuilder closeDetailTotalSelector = new StringBuilder(
            " GROUP BY TOTALLEG, TOTALDURATION, TOTALRESPONSEDURATION, TOTALRINGDURATION, TOTALANSWERED, " +
                    "TOTALFAULT, TOTALBUSY, TOTALMISSED, " +
                    "TOTALUNANSWERED, TOTALAVGDURATION, TOTALAVGRESPONSEDURATION, TOTALAVGRINGDURATION, " +
                    "TOTALANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO, TOTALMISSEDRATIO, TOTALSHORTDURATION, " +
                    "TOTALSHORTDURATIONRATIO, TOTALINDEPARTMENTCALL, TOTALINSITECALL, TOTALINTERSITECALL, " +
                    "TOTALUNANSWEREDRATIO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE STARTERNAME END, " +
                    "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END, " +
                    "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END, " +
                    "ENDNAME, ENDDEPARTMENTNAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDCOMPANYID," +
                    " RROWNO, DISTINCTCOUNT) F "
    );

    /**
     * 1. initial sorgu/Veri satırlarını getir
     * <p>
     * Ana repoda ön tanımlı satırları getirme sorgu metodu
     *
     * @param reportInput nesnesidir
     */
    @Override
    public List<InternalCallReportEntity> getCallList(CallListReportRequest reportInput) {
        // The query is built fresh on every call, so the selector fields are only appended and
        // never changed.
        StringBuilder query = reportBuilder(reportInput);
        // Runs the SQL with no bind parameters, because every request value is already written
        // into the query text.
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> {
                    // STARTERCOMPANYID is read into both starterId and starterComId, and
                    // ENDDEPARTMENTID into both endId and endDeptId. On a row where RROWNO equals
                    // @limit, STARTERCOMPANYID comes back as '0', so those ids become 0. Under
                    // JDBC, getLong, getDouble and getFloat also return 0 for SQL NULL.
                    return InternalCallReportEntity.builder()
                            .starterName(rs.getString("STARTERNAME"))
                            .endName(rs.getString("ENDNAME"))
                            .starterId(rs.getLong("STARTERCOMPANYID"))
                            .endId(rs.getLong("ENDDEPARTMENTID"))
                            .legCount(rs.getLong("DETAILLEG"))
                            .duration(rs.getLong("DETAILDURATION"))
                            .answeredCount(rs.getLong("DETAILANSWERED"))
                            .faultCount(rs.getLong("DETAILFAULT"))
                            .busyCount(rs.getLong("DETAILBUSY"))
                            .missedCount(rs.getLong("DETAILMISSED"))
                            .unansweredCount(rs.getLong("DETAILUNANSWERED"))
                            .avgDuration(rs.getDouble("DETAILAVGDURATION"))
                            .avgResponseDuration(rs.getDouble("DETAILAVGRESPONSEDURATION"))
                            .avgRingDuration(rs.getDouble("DETAILAVGRINGDURATION"))
                            .answeredRatio(rs.getFloat("DETAILANSWEREDRATIO"))
                            .faultRatio(rs.getFloat("DETAILFAULTRATIO"))
                            .busyRatio(rs.getFloat("DETAILBUSYRATIO"))
                            .missedRatio(rs.getFloat("DETAILMISSEDRATIO"))
                            .unansweredRatio(rs.getFloat("DETAILUNANSWEREDRATIO"))
                            .totalLegCount(rs.getLong("TOTALLEG"))
                            .totalDuration(rs.getLong("TOTALDURATION"))
                            .totalAnsweredCount(rs.getLong("TOTALANSWERED"))
                            .totalFaultCount(rs.getLong("TOTALFAULT"))
                            .totalBusyCount(rs.getLong("TOTALBUSY"))
                            .totalMissedCount(rs.getLong("TOTALMISSED"))
                            .totalUnansweredCount(rs.getLong("TOTALUNANSWERED"))
                            .totalAvgDuration(rs.getDouble("TOTALAVGDURATION"))
                            .totalAvgResponseDuration(rs.getDouble("TOTALAVGRESPONSEDURATION"))
                            .totalAvgRingDuration(rs.getDouble("TOTALAVGRINGDURATION"))
                            .totalAnsweredRatio(rs.getFloat("TOTALANSWEREDRATIO"))
                            .totalFaultRatio(rs.getFloat("TOTALFAULTRATIO"))
                            .totalBusyRatio(rs.getFloat("TOTALBUSYRATIO"))
                            .totalMissedRatio(rs.getFloat("TOTALMISSEDRATIO"))
                            .totalUnansweredRatio(rs.getFloat("TOTALUNANSWEREDRATIO"))
                            .starterComId(rs.getLong("STARTERCOMPANYID"))
                            .starterComName(rs.getString("STARTERCOMPANYNAME"))
                            .endDeptId(rs.getLong("ENDDEPARTMENTID"))
                            .endComId(rs.getLong("ENDCOMPANYID"))
                            .endDeptName(rs.getString("ENDDEPARTMENTNAME"))
                            .endComName(rs.getString("ENDCOMPANYNAME"))
                            .distinctEntityCount(rs.getInt("DISTINCTCOUNT"))
                            .build();
                });
    }

    /**
     * 2. Toplam bilgisini getirelim.
     * <p>
     * Ana repoda ön tanımlı toplam bilgisini getirme sorgu metodu
     * Toplam bilgisini getirir
     *
     * @param reportInput nesnesidir
     */
    @Override
    public CountsOfInternalCallReports getTotal(CallListReportRequest reportInput) {
        // Uses the same filter, ranking and grouping fragments as reportBuilder, but adds no
        // paging, so the grand totals cover every ranked row and not only one page.
        StringBuilder query = reportTotalBuilder(reportInput);
        // Spring's queryForObject expects exactly one row and throws if the query returns none or
        // several, so the grand-total wrapper must always collapse to a single row.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
                CountsOfInternalCallReports.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .totalLegCount(rs.getLong("GRANDTOTALLEG"))
                        .totalDuration(rs.getLong("GRANDTOTALDURATION"))
                        .totalAnsweredCount(rs.getLong("GRANDTOTALANSWERED"))
                        .totalFaultCount(rs.getLong("GRANDTOTALFAULT"))
                        .totalBusyCount(rs.getLong("GRANDTOTALBUSY"))
                        .totalMissedCount(rs.getLong("GRANDTOTALMISSED"))
                        .totalUnansweredCount(rs.getLong("GRANDTOTALUNANSWERED"))
                        .totalInDepartmentCall(rs.getDouble("GRANDTOTALINDEPARTMENTCALL"))
                        .totalInSiteCall(rs.getDouble("GRANDTOTALINSITECALL"))
                        .totalInterSiteCall(rs.getDouble("GRANDTOTALINTERSITECALL"))
                        .totalShortDurationCount(rs.getLong("GRANDTOTALSHORTDURATION"))
                        .totalAvgDuration(rs.getDouble("GRANDTOTALAVGDURATION"))
                        .totalAvgResponseDuration(rs.getDouble("GRANDTOTALAVGRESPONSEDURATION"))
                        .totalAvgRingDuration(rs.getDouble("GRANDTOTALAVGRINGDURATION"))
                        .totalAnsweredRatio(rs.getFloat("GRANDTOTALANSWEREDRATIO"))
                        .totalFaultRatio(rs.getFloat("GRANDTOTALFAULTRATIO"))
                        .totalBusyRatio(rs.getFloat("GRANDTOTALBUSYRATIO"))
                        .totalMissedRatio(rs.getFloat("GRANDTOTALMISSEDRATIO"))
                        .totalShortDurationRatio(rs.getFloat("GRANDTOTALSHORTDURATIONRATIO"))
                        .totalUnansweredRatio(rs.getFloat("GRANDTOTALUNANSWEREDRATIO"))
                        .build()
        );
    }

    /**
     * Request nesnesinden satır sorgusunu oluşturur
     * <p>
     * Verdiğimiz nesnedeki filtre, sıralama ve sayfalama değerlerini sorguya ekler
     * <p>
     * Private method
     *
     * @param request nesnesidir
     * @return oluşturulan sorgu
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        // One clause object feeds the where text that goes into the innermost subquery, right
        // after INTERNAL_CORE.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // The order of the appends below matters. closeTotalSelector closes subqueries A to D and
        // names E, and closeDetailTotalSelector names F. Their GROUP BY lists repeat the column
        // names from topOrgSelector and orgSelector, so reordering fragments or renaming a column
        // breaks the parentheses or the grouping.
        StringBuilder query = new StringBuilder();

        // ENDNAME is the default column passed in. The same index, keyword and default also go to
        // setDenseRankOrderAndSort below, so the final ORDER BY and the ranking that drives paging
        // are built from the same request values.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "ENDNAME").toString();
        // Kept as a StringBuilder so its emptiness can be tested below. If there is no min/max
        // filter text, the count filter must open its own WHERE; otherwise it joins the existing
        // one with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // The row value is written straight after DECLARE_START and ends with a semicolon, and
        // defaults to 5 when getRow() is null. The outer detail level fills its placeholders with
        // the names ENDNAME/STARTERNAME, while the inner total level uses the ids
        // ENDDEPARTMENTID/STARTERCOMPANYID. Paging is 1-based and inclusive: with start 20 and
        // length 10, the query keeps DENSERANK 21 to 30. getStart() and getLength() must be
        // non-null here, because intValue() is called on them.
        query.append(DECLARE_START) // declare param
                .append((Objects.nonNull(request.getRow())) ? request.getRow().intValue() : 5) // default
                .append(";")
                .append(DETAIL_TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDNAME")    // ENDNAME
                        .replace(":rowDetailIdentifier", "STARTERNAME") // STARTERNAME
                )
                // Arama yapan
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER) // over tanım bloğu
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "ENDNAME"))
                // INITIAL PART
                .append(TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDDEPARTMENTID")   // ENDDEPARTMENTID
                        .replace(":rowDetailIdentifier", "STARTERCOMPANYID") // STARTERCOMPANYID
                )
                .append(orgSelector)
                // main where from part
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE) // core part
                .append(clauses.getInternal()) // where ifadesi ekleniyor
                // sub clause close part
                .append(closeTotalSelector)
                // outer selector seçicisi filtrelere göre belirlenir
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                // close part
                .append(closeDetailTotalSelector)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart().intValue() + 1)
                .append(" AND ")
                .append(request.getStart().intValue() + request.getLength().intValue())
                // sıralama için order by belirtilir
                .append(ORDER_BY)
                .append(order);

        // The guard means the whole query is only formatted into a string when debug logging is
        // on.
        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("QUERY:: %s", query));
        // Returns the builder itself, and callers call toString() on it just once, when they
        // execute the query.
        return query;
    }

    /**
     * Request nesnesinden toplam sorgusunu oluşturur
     * <p>
     * Verdiğimiz nesnedeki filtre ve sıralama değerlerini sorguya ekler
     * <p>
     * Private method
     *
     * @param request nesnesidir
     * @return oluşturulan sorgu
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        // Builds the same where clause as reportBuilder from the same request, so the totals match
        // the rows the list query can page through.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Unlike reportBuilder, this builds no final ORDER BY or DENSERANK range, because a single
        // aggregate row needs neither.
        StringBuilder query = new StringBuilder();

        // The WHERE/AND choice below works the same way as in reportBuilder: an empty min/max
        // filter means the count filter starts with WHERE.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // GRAND_TOTAL_SELECTOR is appended before the detail body and CLOSE_GRAND_TOTAL after
        // closeDetailTotalSelector, so the whole row query, subquery F included, sits inside the
        // aggregate. The ranking clause and the @limit default stay the same as in the list query,
        // so the rows folded into the 'DIGER' entry are the same in both.
        query.append(DECLARE_START) // declare param
                .append((Objects.nonNull(request.getRow())) ? request.getRow().intValue() : 5) // default
                .append(";")
                .append(GRAND_TOTAL_SELECTOR)// category initial part
                // INITIAL PART
                .append(DETAIL_TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDNAME")    // ENDNAME
                        .replace(":rowDetailIdentifier", "STARTERNAME") // STARTERNAME
                )
                // Arama yapan
                .append(topOrgSelector)
                // over tanım bloğu
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "ENDNAME"))
                // INITIAL PART
                .append(TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDDEPARTMENTID")   // ENDDEPARTMENTID
                        .replace(":rowDetailIdentifier", "STARTERCOMPANYID") // STARTERCOMPANYID
                )
                .append(orgSelector)
                // main where from part
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE) // core part
                .append(clauses.getInternal()) // where ifadesi ekleniyor
                // sub clause close part
                .append(closeTotalSelector)
                // outer selector seçicisi filtrelere göre belirlenir
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                // close part
                .append(closeDetailTotalSelector)
                .append(CLOSE_GRAND_TOTAL);

        // The logged label is different from the row query's, so the two statements can be told
        // apart in debug output.
        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("COUNT QUERY:: %s", query));
        // getTotal runs the returned builder as one statement, and the selector fields are left
        // unchanged.
        return query;
    }

    /**
     * Constructor
     */
    public InternalCalleeDepartmentCompanyRepository(final JdbcTemplate jdbcTemplate) {
        // This is the only constructor, so Spring passes the JdbcTemplate in when it creates this
        // repository bean. Both query methods use it.
        this.jdbcTemplate = jdbcTemplate;
    }

}
