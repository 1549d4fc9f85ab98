/*
 * Builds and runs the SQL Server queries behind a bill item report, where each row is a line
 * joined to its bill items, user, site, department, company, item type and discount definition.
 * queryBuilder assembles a paged detail query, and getBillDetails maps its rows into report
 * entries. reportCountDirectionQueryDelegator builds the same selection without paging but with
 * window totals, and getTotal reads those totals. getRowCount runs a lighter count over bill
 * items. The final StringBuilder fields are shared fragments that are only ever appended into a
 * fresh builder, so they must never be modified in place.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillAllDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.IBillAllListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository implementation for report service related to bill detail report purpose.
 * <p>
 * It has some utility methods firstly to build the query by the parameters given from
 * request part and get the data from the database by given query.
 */
@Repository
public class BillAllListReportRepository implements IBillAllListReportRepository, LoggerSupport {

    /**
     * Injected through the constructor and used by all three public queries.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    private final StringBuilder select = new StringBuilder(" SELECT * FROM (SELECT ");
    /**
     * COUNT and SUM with an empty OVER () repeat the total row count and both cost totals on every
     * returned row, so any one row carries the grand totals.
     */
    private final StringBuilder selectGrand = new StringBuilder(" SELECT *, COUNT(*) OVER () RCOUNT, SUM(COST) OVER () GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST  FROM (SELECT ");
    /**
     * Moves the date back to the first day of its month: for a day of 17, DAY gives 17 and 1 - 17
     * = -16 days are added, so rows of the same month share one BILLDATE value.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    /**
     * The line type CASE is split into quote-ending fragments so that a localized label from the
     * bundle can be placed between each pair; the labels therefore become SQL string literals.
     */
    private final StringBuilder queryUpToLineType1 = new StringBuilder("L.GSMNO, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder lineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    /**
     * Lines is left joined to BillItems, so a line without items still yields a row with null item
     * columns. The comma case keeps the site name plus the department text from two characters
     * after the first comma, so "A, B" gives CHARINDEX 2, start 4, and yields "B". The TYPE3
     * discount labels come in through the :discount and :bulkDiscount parameters instead of being
     * spliced in.
     */
    private final StringBuilder remainingQuery = new StringBuilder("' END AS LINETYPE, CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '???' ELSE U.FIRSTNAME END AS FIRSTNAME,  U.TITLE  AS TITLE, CASE WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME)))" +
            "   WHEN (L.COMPANYID = 0 OR L.COMPANYID IS NULL) OR ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) THEN C.COMPANYNAME ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION, " +
            "BI.LEVEL3, CASE WHEN BIT.TYPE2=0 THEN '-' " +
            " WHEN BIT.TYPE2=1 THEN 'Otomatik Paket' WHEN BIT.TYPE2=2 THEN 'Paket' WHEN BIT.TYPE2=3 THEN 'Ek Paket' WHEN BIT.TYPE2=4 THEN 'Paket Dışı Kullanım / Aşım' " +
            " WHEN BIT.TYPE2=6 THEN 'Diğer' ELSE '?' END AS TYPE2, CASE WHEN BIT.TYPE1=1 THEN 'Yurtiçi' WHEN BIT.TYPE1=2 THEN 'TR -> YD' WHEN BIT.TYPE1=3 THEN 'Roaming' " +
            " WHEN BIT.TYPE1=11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1=12 THEN 'Özel' WHEN BIT.TYPE1=4 THEN 'Diğer' ELSE '?' END AS TYPE1, CASE WHEN BIT.TYPE3=0 THEN '-' " +
            " WHEN BIT.TYPE3=1 THEN 'Bundle' WHEN BIT.TYPE3=2 THEN 'Ses' WHEN BIT.TYPE3=3 THEN 'SMS' WHEN BIT.TYPE3=4 THEN 'Internet' WHEN BIT.TYPE3=6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3=8 THEN :bulkDiscount ELSE '?' END AS TYPE3, BI.COST, CASE WHEN DD.DEFINITION IS NULL AND BI.DISCOUNTID != 0 THEN '?' WHEN BI.DISCOUNTID = 0 THEN '-' ELSE DD.DEFINITION END AS DISCOUNTPROFILE," +
            "DISCOUNTID, CASE WHEN DD.DISCOUNTTYPE=1 THEN CONCAT(CAST(DD.RATIO * 100 AS NVARCHAR), '%') WHEN DD.DISCOUNTTYPE=2 THEN CONCAT(CAST(DD.VALUE AS NVARCHAR), '\u20BA') WHEN BI.DISCOUNTID = 0 THEN '-' ELSE '?' END AS DISCOUNTVALUE, " +
            "BI.DISCOUNTEDCOST FROM Lines L LEFT JOIN BillItems BI ON L.ID = BI.LINEID LEFT JOIN Users U ON L.USERID=U.USERID LEFT JOIN Sites S ON L.SITEID=S.SITEID LEFT JOIN Department D ON L.DEPARTMENTID=D.DEPARTMENTID LEFT JOIN Company C on L.COMPANYID = C.COMPANYID LEFT JOIN BillItemTypes BIT ON BI.ITEMTYPEID=BIT.ID LEFT JOIN DiscountDefinitions DD ON BI.DISCOUNTID=DD.ID ");
    /**
     * Closes the derived table and names it A, so the outer ORDER BY and OFFSET work on the inner
     * aliases.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A  ");

    /**
     * This count joins only BI, L and BIT, while the detail queries also join U, S, D, C and DD,
     * yet the same filter clause is appended to both.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) FROM BillItems BI LEFT JOIN Lines L ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");


    @Override
    public List<BillAllDetailReport> getBillDetails(ResourceBundle bundle, BillListReportRequest request) {
        // Both named parameters must be bound because remainingQuery always contains :discount and
        // :bulkDiscount.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));
          // Each column is checked with getObject first because getString and getDouble cannot
          // tell a SQL NULL apart from a real value. COST is passed through
          // Formatter.formatFloatingPoint with the request's digit count and then parsed back to
          // Double. The discount columns fall back to "?" rather than null.
          return jdbcTemplate.query(
                queryBuilder(request, bundle).toString(),
                mapParams,
                (rs, rowNum) -> BillAllDetailReport.builder()
                        .firstName(rs.getObject("FIRSTNAME") == null ? null : rs.getString("FIRSTNAME") )
                        .lineType(rs.getObject("LINETYPE") == null ? null : rs.getString("LINETYPE"))
                        .title(rs.getObject("TITLE") == null ? null : rs.getString("TITLE"))
                        .telNo(rs.getObject("GSMNO") == null ? null : rs.getString("GSMNO"))
                        .billItem(rs.getObject("LEVEL3") == null ? null : rs.getString("LEVEL3"))
                        .type1(rs.getObject("TYPE1") == null ? null : rs.getString("TYPE1"))
                        .type2(rs.getObject("TYPE2") == null ? null : rs.getString("TYPE2"))
                        .type3(rs.getObject("TYPE3") == null ? null : rs.getString("TYPE3"))
                        .cost(rs.getObject("COST") == null ? null :
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), request.getDigitsAfterFloatPoint())))
                        .organization(rs.getObject("ORGANIZATION") == null ? null : rs.getString("ORGANIZATION"))
                            .discountProfile(rs.getObject("DISCOUNTPROFILE") == null ? "?" : rs.getString("DISCOUNTPROFILE"))
                        .calculatedCost(rs.getObject("DISCOUNTEDCOST") == null ? "?" :  Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                        .discountRatio(rs.getObject("DISCOUNTVALUE") == null ? "?" : rs.getString("DISCOUNTVALUE"))
                        .billDate(rs.getObject("BILLDATE") == null ? null : rs.getString("BILLDATE"))
                        .build()
        );
    }

    @Override
    public List<BillAllDetailReport> getTotal(ResourceBundle bundle, BillListReportRequest request) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        // Every row of the totals query carries the same grand totals and RCOUNT, and DISCOUNTID
        // is its only per-row value. getDouble returns 0 for a SQL NULL sum, so an empty total
        // reads as 0.
        return jdbcTemplate.query(
                reportCountDirectionQueryDelegator(request, bundle).toString(),
                mapParams,
                (rs, rowNum) -> BillAllDetailReport.builder()
                        .grandTotalCost(Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint())))
                        .grandTotalDiscountedCost(Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                        .discountId( rs.getObject("DISCOUNTID") == null ? null : rs.getString("DISCOUNTID"))
                        .rCount(rs.getLong("RCOUNT"))
                        .build()
        );
    }

    @Override
    public Long getRowCount(BillListReportRequest request) {
        // No named parameters are supplied, so the SQL built by countQueryBuilder runs with an
        // empty parameter source.
        return jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), new MapSqlParameterSource(), Long.class);
    }

    private StringBuilder countQueryBuilder(BillListReportRequest request) {
        StringBuilder result = new StringBuilder();
        BillReportsFilter filter = new BillReportsFilter();
        result.append(countQuery).append(filter.getWhereClause(request));

        return result;
    }

    /**
     * When top is null, the inner TOP is page * perPage: page 3 with perPage 20 gives TOP 60. The
     * outer OFFSET of (3 - 1) * 20 = 40 then fetches the next 20 rows, which are rows 41 to 60 of
     * that set.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, ResourceBundle bundle) {
        final BillReportsFilter filter = new BillReportsFilter();
        final StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        result.append(select)
                .append(" TOP ")
                .append(Objects.isNull(request.getTop()) ? request.getPage().intValue() * request.getPerPage().intValue() : request.getTop().intValue());
        // Only a fullDate equal to 1 keeps the exact bill date; null or any other value groups
        // rows by month.
        if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
            result.append(fullDate);

        else
            result.append(monthDate);
        result.append(
                        queryUpToLineType1)
                .append(bundle.getString("Voice"))
                .append(lineType2)
                .append(bundle.getString("Data_Line"))
                .append(lineType3)
                .append(bundle.getString("M2M"))
                .append(lineType4)
                .append(bundle.getString("Pos_Line"))
                .append(lineType5)
                .append(bundle.getString("FCT_Line"))
                .append(remainingQuery).append(filter.getWhereClause(request));
        // tempSort holds the field name without a leading minus, while sort still reads the
        // original sort value to pick DESC.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
        // SQL Server accepts ORDER BY inside a derived table only together with TOP, which is why
        // this inner sort follows the TOP clause. It decides which rows fall inside the TOP limit.
        sort(request, result, tempSort);
        result.append(closeSelect);
        // The outer sort is repeated because a derived table's order is not kept, and OFFSET/FETCH
        // needs its own ORDER BY.
        sort(request, result, tempSort);
        // No null check is made here, so page and perPage must be non-null for the query to be
        // built.
        result.append(" OFFSET ")
                .append((request.getPage() - 1) * request.getPerPage())
                .append(" ROWS FETCH NEXT ")
                .append(request.getPerPage())
                .append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Uses the same selection as queryBuilder but without TOP or paging, so the window totals
     * cover every matching row rather than a single page.
     */
    private StringBuilder reportCountDirectionQueryDelegator(BillListReportRequest request, ResourceBundle bundle) {
        final BillReportsFilter filter = new BillReportsFilter();
        final StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        result.append(selectGrand);
        if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
            result.append(fullDate);

        else
            result.append(monthDate);
        result.append(queryUpToLineType1)
                .append(bundle.getString("Voice"))
                .append(lineType2)
                .append(bundle.getString("Data_Line"))
                .append(lineType3)
                .append(bundle.getString("M2M"))
                .append(lineType4)
                .append(bundle.getString("Pos_Line"))
                .append(lineType5)
                .append(bundle.getString("FCT_Line"))
                .append(remainingQuery).append(filter.getWhereClause(request));
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
        // There is no TOP here, so sorting is applied only after the derived table is closed.
        result.append(closeSelect);
        sort(request, result, tempSort);
        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Maps a report field name onto its result column alias, so only known field names reach ORDER
     * BY. For example, "-cost" reaches this method as tempSort "cost" and produces ORDER BY COST
     * DESC. A null sort becomes "" through Objects.toString and takes the default branch.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort) {
        switch (Objects.toString(tempSort, "")) {
            case "telNo": {
                result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "firstName": {
                result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "title": {
                result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "organization": {
                result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "billDate": {
                result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "billItem": {
                result.append(" ORDER BY LEVEL3 ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "type1": {
                result.append(" ORDER BY TYPE1 ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "type2": {
                result.append(" ORDER BY TYPE2 ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "type3": {
                result.append(" ORDER BY TYPE3 ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "cost": {
                result.append(" ORDER BY COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "calculatedCost": {
                result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "discountProfile": {
                result.append(" ORDER BY DISCOUNTPROFILE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "discountRatio": {
                result.append(" ORDER BY DISCOUNTVALUE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            case "lineType": {
                result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }
            default: {
                result.append("ORDER BY FIRSTNAME ASC");
                break;
            }
        }
    }



    /**
     * The template is supplied by constructor injection, and the class holds no other mutable
     * state.
     */
    public BillAllListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
