/*
 * Builds SQL Server text for the company bill report and maps each result row to a
 * BillDetailReport. getBillList runs the flat query from queryBuilder, with one row per company or
 * per company and bill date, paged with OFFSET and FETCH. getBillDetail runs the nested query from
 * detailQueryBuilder, which splits each company into TYPE rows, folds the rows from @limit on into
 * one 'DIGER' row, and pages by a per-company DENSE_RANK. Both builders start a new StringBuilder
 * on each call and append the fragment fields from the outermost select inward, so each opening
 * fragment must meet its closing fragment later in the same call.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

// Column-name builders and helpers that append detail filter clauses (min, max, average, delta) to a query.
/**
 * Spring keeps this repository as a single shared instance, and its fragments are mutable
 * StringBuilders. Appending to one changes every later query, so copy a fragment before extending
 * it.
 *
 * Reusable SQL text fragments, held as string builders, that are assembled into
 * the company bill detail report queries.
 *
 * Holds the SQL text fragments, kept in string builders, used to assemble
 * the company bill report grid query.
 *
 * Holds reusable SQL fragment builders for the company bill detail grid: window-function
 * select clauses, row numbering, and per-company max, min and lead helpers over the delta columns.
 *
 * Spring repository holding SQL Server text fragments for the company bill report; it uses IIF and
 * ISNULL. Spring creates one shared instance by default, so these mutable builders are shared by
 * every call. Text appended to one of them stays in it for all later queries.
 *
 * Reusable SQL text fragments that are assembled into the bill detail report queries.
 *
 * Spring repository that runs the company-level bill detail query and maps each result row to a
 * BillDetailReport. Grid display fields get rounding, duration, data-unit and count formatting,
 * while the grand totals repeat on every row.
 *
 * Repository that builds bill detail report queries for companies.
 *
 * Builds ORDER BY clauses for the company bill report. Both methods only append to the caller's
 * StringBuilder, and each call adds one ORDER BY clause. ASC or DESC comes from a leading "-" on
 * the request sort.
 *
 * Builds the ordering and cell formatting for the company-level bill report, using the injected
 * NamedParameterJdbcTemplate for queries.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

	/**
	 * Middle layer of the bill-date list query, placed after the BILLDATE expression of a SELECT
	 * DISTINCT. It sums each per-line measure over all lines that share a company and bill date.
	 * It renames INTERNALVOICE to INTERCOMPANY, INTERNATIONALVOICE to ABROADCALL and
	 * INTERNATIONALSMS to ABROADSMS, then opens the per-line subquery. The text stops inside that
	 * inner select list after BILLCOUNT, so itemsBillCostLines or itemsBillCost must come next to
	 * supply BILLCOST and DISCOUNTEDCOST, and fromTables must follow for the FROM.
	 */
	private final StringBuilder query =  new StringBuilder()
			.append(" COMPANYNAME,")
			.append("COMPANYCODE,")
			.append(" COMPANYID,")
			.append(" TYPE1NULLCHECK,")
			.append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE)              ")
			.append(" BILLCOST,")

			.append(" SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE)    ")
			.append(" DISCOUNTEDCOST,")

			.append(" IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE)) AS CALCULATEDDIFF,")

			.append(" SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE)     ")
			.append(" INTERCOMPANY,")

			.append(" SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE)      ")
			.append(" DOMESTICCALL,")

			.append(" SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE)       ")
			.append(" DOMESTICSMS,")

			.append(" SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE)  ")
			.append(" DOMESTICINTERNET,")

			.append(" SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE)")
			.append(" ABROADCALL,")

			.append(" SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, BILLDATE)  ")
			.append(" ABROADSMS,")

			.append(" SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE)       ")
			.append(" ROAMINGCALL,")

			.append(" SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE)        ")
			.append(" ROAMINGSMS,")

			.append(" SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE)   ")
			.append(" ROAMINGINTERNET,")

			.append(" SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE)   ")
			.append(" DAYSABROAD,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT,")

			.append(" BILLCOUNT")

			.append(" FROM (")
			.append("SELECT BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE,")

			.append(" INTERNALVOICE                                      INTERNALVOICE,")

			.append(" ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL,")

			.append(" ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS,")

			.append(" DOMESTICINTERNET                                   DOMESTICINTERNET,")

			.append(" INTERNATIONALVOICE                                 INTERNATIONALVOICE,")

			.append(" INTERNATIONALSMS                                   INTERNATIONALSMS,")

			.append(" ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL,")

			.append(" ROAMINGSMS                                         ROAMINGSMS,")

			.append(" ROAMINGINTERNET                                    ROAMINGINTERNET,")

			.append(" DAYSABROAD,")

			.append(" CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT, ")

			.append("BILLCOUNT ");

	/**
	 * Same layers as query, plus company-date sums of ITEMBILLCOST and ITEMDISCOUNTEDCOST for
	 * requests with a type filter. It must be followed by itemsBillCost, the only cost fragment
	 * that names those columns. CALCULATEDDIFF is the billed sum minus the discounted sum, and IIF
	 * makes it NULL when the discounted sum is NULL. So 300 billed and 250 discounted give 50,
	 * while 300 billed with no discounted value at all gives NULL rather than 300.
	 */
	private final StringBuilder queryItem =  new StringBuilder()
			.append(" COMPANYNAME,")
			.append("COMPANYCODE,")
			.append(" COMPANYID,")
			.append(" TYPE1NULLCHECK,")
			.append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE)              ")
			.append(" BILLCOST,")

			.append(" SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE)    ")
			.append(" DISCOUNTEDCOST,")

			.append(" IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE)) AS CALCULATEDDIFF,")

			.append(" SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE)              ")
			.append(" ITEMBILLCOST,")

			.append(" SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE)    ")
			.append(" ITEMDISCOUNTEDCOST,")

			.append(" SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE)     ")
			.append(" INTERCOMPANY,")

			.append(" SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE)      ")
			.append(" DOMESTICCALL,")

			.append(" SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE)       ")
			.append(" DOMESTICSMS,")

			.append(" SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE)  ")
			.append(" DOMESTICINTERNET,")

			.append(" SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE)")
			.append(" ABROADCALL,")

			.append(" SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, BILLDATE)  ")
			.append(" ABROADSMS,")

			.append(" SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE)       ")
			.append(" ROAMINGCALL,")

			.append(" SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE)        ")
			.append(" ROAMINGSMS,")

			.append(" SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE)   ")
			.append(" ROAMINGINTERNET,")

			.append(" SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE)   ")
			.append(" DAYSABROAD,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT,")

			.append(" BILLCOUNT")

			.append(" FROM (")
			.append("SELECT BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE,")

			.append(" INTERNALVOICE                                      INTERNALVOICE,")

			.append(" ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL,")

			.append(" ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS,")

			.append(" DOMESTICINTERNET                                   DOMESTICINTERNET,")

			.append(" INTERNATIONALVOICE                                 INTERNATIONALVOICE,")

			.append(" INTERNATIONALSMS                                   INTERNATIONALSMS,")

			.append(" ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL,")

			.append(" ROAMINGSMS                                         ROAMINGSMS,")

			.append(" ROAMINGINTERNET                                    ROAMINGINTERNET,")

			.append(" DAYSABROAD,")

			.append(" CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT, ")

			.append("BILLCOUNT ");

	/**
	 * Opens the FROM of the bill-date list query. The left-joined subquery counts Lines rows per
	 * company and bill date and tags each line id with that count as BILLCOUNT. queryBuilder
	 * appends getLinesWhereClause inside the subquery, and closeInnerQuery closes it as T1 joined
	 * on L.ID. A company with 40 filtered lines on one bill date therefore carries BILLCOUNT 40 on
	 * each of those lines. Lines dropped by the inner filter keep a NULL BILLCOUNT through the
	 * LEFT JOIN.
	 */
	private final StringBuilder fromTables = new StringBuilder()
			.append(" FROM Lines L WITH (NOLOCK) ")
			.append(" LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID,BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");

	/**
	 * Same as fromTables, but BILLCOUNT counts a company's filtered lines across every bill date,
	 * matching the company-only partitions of queryBill and queryBillItem. 40 lines on one bill
	 * date and 35 on another give 75 on each line.
	 */
	private final StringBuilder fromTablesWithoutDate = new StringBuilder()
			.append(" FROM Lines L WITH (NOLOCK) ")
			.append(" LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");

	/**
	 * Joins bill items and their types to each line. A line with several items becomes several
	 * rows, so item costs are SUM-ed and the GROUP BY fragments list L.ID to fold the rows back
	 * into one row per line. Lines without items keep NULL item and type columns through the LEFT
	 * JOIN.
	 */
	private final StringBuilder joinBillItems = new StringBuilder()
			.append(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID ")
			.append("   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

	/**
	 * Per-line cost columns under a type filter: the sum of the line's bill items next to the
	 * line's own COST and DISCOUNTEDCOST. A line costing 30 with items of 10 and 15 gives
	 * ITEMBILLCOST 25 and BILLCOST 30. L.COST is not aggregated, so the GROUP BY must also list
	 * L.COST and L.DISCOUNTEDCOST; linesBillCostGroupBy and innerGroupByLinesDate supply them.
	 */
	private final StringBuilder itemsBillCost = new StringBuilder()
			.append(", SUM(BI.COST) ITEMBILLCOST, ")
			.append(" SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , ")
			.append(" L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");

	/**
	 * Takes BILLCOST and DISCOUNTEDCOST from the bill items alone, so a breakdown row counts only
	 * the items of its own TYPE. detailQueryBuilder picks it for the bill item breakdowns when the
	 * request has no type filter.
	 */
	private final StringBuilder itemsBillCostitem = new StringBuilder()
			.append(", SUM(BI.COST)  BILLCOST, ")
			.append(" SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOST  ");

	/**
	 * Takes BILLCOST and DISCOUNTEDCOST straight from the line, for lists and breakdowns without a
	 * type filter. The surrounding GROUP BY must name L.COST and L.DISCOUNTEDCOST.
	 */
	private final StringBuilder itemsBillCostLines = new StringBuilder()
			.append(", L.COST  BILLCOST, ")
			.append(" L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");


	/**
	 * Variant of itemsBillCost whose BILLCOST and DISCOUNTEDCOST come from the linesValue derived
	 * table, which sums line costs per company over the request dates. Every row of a company then
	 * holds the same company figure. The remainingInnerSelectLines join must be in the FROM, and
	 * the GROUP BY must end with innerGroupByLines. detailQueryBuilder picks it under a type
	 * filter when dates are not shown.
	 */
	private final StringBuilder itemsValueBillCost = new StringBuilder()
			.append(", SUM(BI.COST) ITEMBILLCOST, ")
			.append(" SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , ")
			.append(" linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");

	/**
	 * Company-only version of query, for lists without bill dates. Every window sum partitions by
	 * COMPANYID alone and the inner select has no BILLDATE, so it pairs with fromTablesWithoutDate
	 * and groupByBill. The inner DOMESTICCALL wraps each part in ISNULL so that one missing part
	 * does not null the total: in-network 10, cross-network NULL and fixed 5 give 15. DOMESTICSMS
	 * and ROAMINGCALL are built the same way.
	 */
	private final StringBuilder queryBill = new StringBuilder()
			.append(" COMPANYNAME,")
			.append("COMPANYCODE,")
			.append(" COMPANYID,")
			.append(" TYPE1NULLCHECK,")
			.append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID)              ")
			.append(" BILLCOST,")

			.append(" SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID)    ")
			.append(" DISCOUNTEDCOST,")

			.append(" IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY COMPANYID) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID)) AS CALCULATEDDIFF,")

			.append(" SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID)     ")
			.append(" INTERCOMPANY,")

			.append(" SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID)      ")
			.append(" DOMESTICCALL,")

			.append(" SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID)       ")
			.append(" DOMESTICSMS,")

			.append(" SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID)  ")
			.append(" DOMESTICINTERNET,")

			.append(" SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID)")
			.append(" ABROADCALL,")

			.append(" SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID)  ")
			.append(" ABROADSMS,")

			.append(" SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID)       ")
			.append(" ROAMINGCALL,")

			.append(" SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID)        ")
			.append(" ROAMINGSMS,")

			.append(" SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID)   ")
			.append(" ROAMINGINTERNET,")

			.append(" SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID)   ")
			.append(" DAYSABROAD,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT,")

			.append(" BILLCOUNT")

			.append(" FROM (")
			.append("SELECT L.COMPANYID, COMPANYNAME,COMPANYCODE,")

			.append(" INTERNALVOICE                                      INTERNALVOICE,")

			.append(" ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL,")

			.append(" ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS,")

			.append(" DOMESTICINTERNET                                   DOMESTICINTERNET,")

			.append(" INTERNATIONALVOICE                                 INTERNATIONALVOICE,")

			.append(" INTERNATIONALSMS                                   INTERNATIONALSMS,")

			.append(" ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL,")

			.append(" ROAMINGSMS                                         ROAMINGSMS,")

			.append(" ROAMINGINTERNET                                    ROAMINGINTERNET,")

			.append(" DAYSABROAD,")

			.append(" CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT, ")

			.append("BILLCOUNT ");


	/**
	 * Replacement middle layer used when the request asks for companies without data (subscribers
	 * equal to NO_DATA). It reads only Company and gives every measure and count a literal 0, so
	 * the outer window sums stay 0. queryBuilder appends filter.getWhereClause and groupByNoData
	 * after it, which leaves one row per matching company. Here TYPE1NULLCHECK is 0, not the
	 * BillItemTypes check that the other layers use.
	 */
	private final StringBuilder queryNoData = new StringBuilder()
			.append(" COMPANYNAME,")
			.append("COMPANYCODE,")
			.append(" COMPANYID,")
			.append(" TYPE1NULLCHECK,")
			.append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID)              ")
			.append(" BILLCOST,")

			.append(" SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID)    ")
			.append(" DISCOUNTEDCOST,")

			.append(" IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY COMPANYID) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID)) AS CALCULATEDDIFF,")

			.append(" SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID)     ")
			.append(" INTERCOMPANY,")

			.append(" SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID)      ")
			.append(" DOMESTICCALL,")

			.append(" SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID)       ")
			.append(" DOMESTICSMS,")

			.append(" SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID)  ")
			.append(" DOMESTICINTERNET,")

			.append(" SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID)")
			.append(" ABROADCALL,")

			.append(" SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID)  ")
			.append(" ABROADSMS,")

			.append(" SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID)       ")
			.append(" ROAMINGCALL,")

			.append(" SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID)        ")
			.append(" ROAMINGSMS,")

			.append(" SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID)   ")
			.append(" ROAMINGINTERNET,")

			.append(" SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID)   ")
			.append(" DAYSABROAD,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT,")

			.append(" BILLCOUNT")

			.append(" FROM (")
			.append("SELECT COMPANYID, COMPANYNAME,COMPANYCODE, 0 BILLCOST, 0 DISCOUNTEDCOST,")

			.append(" 0                                      INTERNALVOICE,")

			.append(" 0 AS DOMESTICCALL,")

			.append(" 0       AS DOMESTICSMS,")

			.append(" 0                                   DOMESTICINTERNET,")

			.append(" 0                                 INTERNATIONALVOICE,")

			.append(" 0                                   INTERNATIONALSMS,")

			.append(" 0              AS ROAMINGCALL,")

			.append(" 0                                         ROAMINGSMS,")

			.append(" 0                                    ROAMINGINTERNET,")

			.append(" 0        AS DAYSABROAD,")

			.append(" 0           AS TYPE1NULLCHECK,")

			.append(" 0 AS LINECOUNT, 0 AS GRANDTOTALLINECOUNT, ")

			.append("0 AS BILLCOUNT FROM Company C  WITH (NOLOCK) ");


	/**
	 * Company-only counterpart of queryItem, used by getBillList under a type filter when there
	 * are no bill dates; itemsBillCost must follow it. TYPE1NULLCHECK, here and in the other list
	 * layers, is 1 on every row when any BillItemTypes row has a NULL TYPE1 and NULL otherwise.
	 * The subquery is not tied to the current line, so the flag is the same on every row.
	 */
	private final StringBuilder queryBillItem = new StringBuilder()
			.append(" COMPANYNAME,")
			.append("COMPANYCODE,")
			.append(" COMPANYID,")
			.append(" TYPE1NULLCHECK,")
			.append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID)              ")
			.append(" BILLCOST,")

			.append(" SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID)    ")
			.append(" DISCOUNTEDCOST,")

			.append(" IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY COMPANYID) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID)) AS CALCULATEDDIFF,")

			.append(" SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID)              ")
			.append(" ITEMBILLCOST,")

			.append(" SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID)    ")
			.append(" ITEMDISCOUNTEDCOST,")

			.append(" SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID)     ")
			.append(" INTERCOMPANY,")

			.append(" SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID)      ")
			.append(" DOMESTICCALL,")

			.append(" SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID)       ")
			.append(" DOMESTICSMS,")

			.append(" SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID)  ")
			.append(" DOMESTICINTERNET,")

			.append(" SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID)")
			.append(" ABROADCALL,")

			.append(" SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID)  ")
			.append(" ABROADSMS,")

			.append(" SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID)       ")
			.append(" ROAMINGCALL,")

			.append(" SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID)        ")
			.append(" ROAMINGSMS,")

			.append(" SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID)   ")
			.append(" ROAMINGINTERNET,")

			.append(" SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID)   ")
			.append(" DAYSABROAD,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT,")

			.append(" BILLCOUNT")

			.append(" FROM (")
			.append("SELECT L.COMPANYID, COMPANYNAME,COMPANYCODE,")

			.append(" INTERNALVOICE                                      INTERNALVOICE,")

			.append(" ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL,")

			.append(" ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS,")

			.append(" DOMESTICINTERNET                                   DOMESTICINTERNET,")

			.append(" INTERNATIONALVOICE                                 INTERNATIONALVOICE,")

			.append(" INTERNATIONALSMS                                   INTERNATIONALSMS,")

			.append(" ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL,")

			.append(" ROAMINGSMS                                         ROAMINGSMS,")

			.append(" ROAMINGINTERNET                                    ROAMINGINTERNET,")

			.append(" DAYSABROAD,")

			.append(" CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK,")

			.append(" LINECOUNT, GRANDTOTALLINECOUNT, ")

			.append("BILLCOUNT ");

	/**
	 * Closes the BILLCOUNT subquery opened by fromTables or fromTablesWithoutDate and joins it
	 * back per line. It also adds Company for COMPANYNAME and COMPANYCODE; this inner join drops
	 * lines whose company has no Company row.
	 */
	private final StringBuilder closeInnerQuery = new StringBuilder()
			.append(" ) T1 ON L.ID = T1.ID ")
			.append("JOIN Company C on C.COMPANYID = L.COMPANYID ");

	/**
	 * Closes the FROM opened by fromSelectList and names it C. The unit min-max WHERE and the
	 * ORDER BY that follow then apply to the computed columns of the outer layer.
	 */
	private final StringBuilder closeCountQuery = new StringBuilder()
			.append(" ) C ");

	/**
	 * Left join that counts each company's Lines rows into itemBillCount, with DISTINCT leaving
	 * one row per company. closeSelectItemCounts closes it as T3 joined on COMPANYID, and any
	 * WHERE text must come between the two.
	 */
	private final StringBuilder leftJoinSelectedBillCount = new StringBuilder()
			.append("LEFT JOIN (SELECT DISTINCT L.COMPANYID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS itemBillCount FROM Lines L WITH (NOLOCK) ");

	private final StringBuilder closeSelectItemCounts = new StringBuilder()
			.append(" ) T3 ON L.COMPANYID = T3.COMPANYID ");

	/**
	 * Line counts for lists without bill dates. The innermost DISTINCT reads Lines using the WHERE
	 * text that queryBuilder appends next. LINECOUNT counts numbers per company and
	 * GRANDTOTALLINECOUNT counts them across all companies. The outer DISTINCT keeps one row per
	 * company holding those two values.
	 */
	private final StringBuilder joinLineCountHideDate = new StringBuilder()
			.append(" LEFT JOIN (SELECT DISTINCT COMPANYID, ")
			.append("COUNT(GSMNO) OVER (PARTITION BY COMPANYID) LINECOUNT, COUNT(GSMNO) OVER () ")
			.append("GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, L.COMPANYID, SITEID, DEPARTMENTID, USERID ")
			.append("      FROM Lines L WITH (NOLOCK) ");


	/**
	 * Closes joinLineCountHideDate. Grouping the distinct rows by COMPANYID and GSMNO leaves one
	 * row per number, so the window counts run over numbers rather than over site, department or
	 * user rows: a number listed under two sites counts once. The LC result joins back on company,
	 * so each line gets its company's LINECOUNT.
	 */
	private final StringBuilder closeLineCountJoin = new StringBuilder()
			.append(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");

	/**
	 * Line counts are left out of bill-date queries. A one-row table of NULLs joined ON 1=1 keeps
	 * LINECOUNT and GRANDTOTALLINECOUNT in the select lists without changing the row count, and
	 * the mappers turn those NULLs into empty strings.
	 */
	private final StringBuilder joinLineCountShowDate = new StringBuilder()
			.append(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

	/**
	 * Opens the DISTINCT layer over the per-line subquery. After the window sums, every line of
	 * the same company (and bill date) carries identical values, so DISTINCT reduces them to one
	 * row; 40 lines of a company on one bill date become one row.
	 */
	private final StringBuilder selectDistinct = new StringBuilder()
			.append(" FROM ( SELECT DISTINCT ");

	/**
	 * Shows each bill date as the first day of its month. DATEADD moves the date back
	 * DAY(BILLDATE) - 1 days, so a bill on day 17 moves back 16 days to day 1. queryBuilder and
	 * detailQueryBuilder use it unless the request's fullDate is 1.
	 */
	private final StringBuilder monthDate =new StringBuilder()
			.append(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS ")
			.append("BILLDATE, ");

	/**
	 * Keeps the raw bill date. It is chosen when fullDate is 1, and detailQueryBuilder also uses
	 * it in the upper DISTINCT layer whenever dates are shown.
	 */
	private final StringBuilder fullDate = new StringBuilder()
			.append(" BILLDATE, ");

	/**
	 * Outermost layer of the list query. The OVER () windows run after the WHERE but before OFFSET
	 * and FETCH. So RCOUNT is the number of rows across all pages, each GRANDTOTAL column sums
	 * every row and not just the page, and every returned row carries the same totals.
	 * queryBuilder appends the dynamic and custom grand totals right after it, each starting with
	 * a comma.
	 */
	private final StringBuilder outerCountSelect = new StringBuilder()
			.append(" SELECT *, ")
			.append("COUNT(*) OVER () RCOUNT, SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY  ");

	/**
	 * Set once by the constructor and used only to run the two report queries.
	 */
	private NamedParameterJdbcTemplate jdbcTemplate;


    /**
     * Outer layer used when the request has a type filter. It adds grand totals of ITEMBILLCOST
     * and ITEMDISCOUNTEDCOST, so it must sit over queryItem or queryBillItem, whose layers define
     * those columns.
     */
    private final StringBuilder outerCountSelectItem = new StringBuilder(
            " SELECT *, COUNT(*) OVER () RCOUNT, "
            + "SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, "
            + "SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, "
            + "SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, "
            + "SUM(ITEMBILLCOST) OVER ()          GRANDTOTALITEMBILLCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER ()    GRANDTOTALITEMDISCOUNTEDCOST, "
            + "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, "
            + "SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, "
            + "SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, "
            + "SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, "
            + "SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, "
            + "SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, "
            + "SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, "
            + "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, "
            + "SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, "
            + "SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, "
            + "SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY  ");

    /**
     * Opens the subquery that sits between the outer count layer and the column layer;
     * closeCountQuery closes it.
     */
    private final StringBuilder fromSelectList = new StringBuilder(
            " FROM "
            + "(SELECT ");

    /**
     * Column layer of the bill-date list query. AVG(...) OVER () averages each measure over all
     * company-date rows of the result, so every row holds the same averages; three rows costing
     * 10, 20 and 60 give AVGBILLCOST 30 on each. The dynamic alias columns and custom formulas are
     * appended right after this list, before selectDistinct opens the layer beneath.
     */
    private final StringBuilder outerSelect = new StringBuilder(
            " BILLDATE, "
            +"COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
            + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");
    
    /**
     * Type-filter variant of outerSelect that adds ITEMBILLCOST, ITEMDISCOUNTEDCOST and their
     * averages over all rows.
     */
    private final StringBuilder outerSelectItem = new StringBuilder(
            " BILLDATE, "
            +"COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
            + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "ITEMBILLCOST, "
            + "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, "
            + "CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
           + "AVG(ITEMBILLCOST) OVER () AVGITEMBILLCOST, "
            + "AVG(ITEMDISCOUNTEDCOST) OVER () AVGITEMDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");

    /**
     * Column layer for lists without bill dates and for the NO_DATA list. It selects no BILLDATE,
     * which matches queryBill, queryBillItem and queryNoData, whose partitions ignore dates.
     */
    private final StringBuilder outerSelectBill = new StringBuilder(
		 " COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
                + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "CALCULATEDDIFF AS CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");

       
    /**
     * Type-filter variant of outerSelectBill that adds the item cost columns and their averages.
     */
    private final StringBuilder outerSelectBillItem = new StringBuilder(
		 " COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
                + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "ITEMBILLCOST, "
            + "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, "
            + "CALCULATEDDIFF AS CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(ITEMBILLCOST) OVER () AVGITEMBILLCOST, "
            + "AVG(ITEMDISCOUNTEDCOST) OVER () AVGITEMDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");

    /**
     * Closes the per-line subquery of the bill-date list. L.ID keeps one row per line even when
     * joinBillItems fans lines out into item rows. Each computed select expression is repeated
     * here because SQL Server only accepts select-list expressions that appear in the GROUP BY or
     * inside an aggregate. A column added to the inner select list without an aggregate must also
     * be added here.
     */
    private final StringBuilder groupBy = new StringBuilder(
            " GROUP BY BILLDATE, L.ID, L.COMPANYID, COMPANYNAME,COMPANYCODE, INTERNALVOICE, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), "
            + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), "
            + "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) "
            + "+ ISNULL(ROAMINGINCOMING, 0), "
            + "ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, LINECOUNT, "
            + "GRANDTOTALLINECOUNT, BILLCOUNT ");

    // Same grouping as groupBy, without BILLDATE
    private final StringBuilder groupByBill = new StringBuilder(
            " GROUP BY L.ID, L.COMPANYID, COMPANYNAME,COMPANYCODE, INTERNALVOICE, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), "
            + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), "
            + "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) "
            + "+ ISNULL(ROAMINGINCOMING, 0), "
            + "ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, LINECOUNT, "
            + "GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Groups the NO_DATA layer to one row per company.
     */
    private final StringBuilder groupByNoData = new StringBuilder(
            " GROUP BY COMPANYID, COMPANYNAME, COMPANYCODE ");
    
    /**
     * Closes the per-line subquery as A and the DISTINCT layer as B, returning to the column layer
     * opened by fromSelectList.
     */
    private final StringBuilder closeSelect = new StringBuilder(
            "  ) A ) B ");
    
    /**
     * Adds the ungrouped line cost columns that itemsBillCost and itemsBillCostLines select. It is
     * appended after groupBy or groupByBill in both the dated and undated lists.
     */
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(
            ", L.COST, L.DISCOUNTEDCOST ");
    
    private final StringBuilder declareLimit = new StringBuilder(
            " DECLARE @limit int = ");
    
    /**
     * Outermost layer of the breakdown query for a date breakdown or no breakdown. Each company
     * holds one DENSERANK, so MAX(DENSERANK) gives the number of ranked companies as RCOUNT. The
     * grand totals are plain sums over every row. The page filter on DENSERANK is appended only
     * after this layer closes, so RCOUNT and the totals cover all pages.
     */
    private final StringBuilder outerOuterSelectDetail = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT, "
            + " SUM(BILLCOUNT) OVER ()    GRANDTOTALBILLCOUNT, "
            + " SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, "
            + " SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, "
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");
            
    /**
     * Type-filter variant of outerOuterSelectDetail that also totals ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder outerOuterSelectDetailItem = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT, "
            + " SUM(BILLCOUNT) OVER ()    GRANDTOTALBILLCOUNT, "
            + " SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, "
            + " SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, "
            + " SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST, "
            + " SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST, "
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");
            
    private final StringBuilder outerOuterSelectDetailWithoutDateDetail = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT,"
            + " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,"
            + " SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST,"
            + " SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL,"
            + " ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS,"
            + " SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL,"
            + " ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS,"
            + " SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL,"
            + " ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS,"
            + " SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");
        
     /**
      * Item variant of outerOuterSelectDetailWithoutDateDetail. Bill cost and discounted cost are
      * also divided by the capped DISTINCTCOUNT, using the same DECIMAL cast and round as the bill
      * count, to two decimals. The item cost totals are plain sums. A DISTINCTCOUNT of 0 would
      * fail the division, so every row must carry a positive value.
      */
     private final StringBuilder outerOuterSelectDetailWithoutDateDetailItem = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT,"
            + " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,"
            + " CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) AS GRANDTOTALBILLCOST,"
            + " CAST(ROUND(SUM(CAST(TOTALDISCOUNTEDCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) AS GRANDTOTALDISCOUNTEDCOST,"
            + " SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL,"
            + " ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS,"
            + " SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL,"
            + " ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS,"
            + " SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL,"
            + " ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS,"
            + " SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");
        
    /**
     * Used only when dates are shown. The folded 'DIGER' row gets a NULL BILLDATE, which
     * getBillDetail shows as "-" when it reads dates.
     */
    private final StringBuilder selectBillDateLimit = new StringBuilder(
            " CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");


    /* GET QUERY CONSTANTS */
    private final StringBuilder outerSelectDetail = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS ")
            .append("                      TYPE, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS ")
            .append("                      BILLCOUNT,   CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,")
            .append(" SUM(BILLCOST) BILLCOST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) CALCULATEDDIFF, SUM(INTERCOMPANY) INTERCOMPANY, SUM(DOMESTICCALL) DOMESTICCALL, SUM(DOMESTICSMS) DOMESTICSMS, SUM(DOMESTICINTERNET) DOMESTICINTERNET,")
            .append(" SUM(ABROADCALL) ABROADCALL, SUM(ABROADSMS) ABROADSMS,")
            .append(" SUM(ROAMINGCALL) ROAMINGCALL, SUM(ROAMINGSMS) ROAMINGSMS,")
            .append(" SUM(ROAMINGINTERNET) ROAMINGINTERNET, SUM(DAYSABROAD) DAYSABROAD,")
            .append(" TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST,")
            .append(" AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF,")
            .append(" AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS,")
            .append(" AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS,")
            .append(" AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS,")
            .append(" AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD,")
            .append(" DISTINCTCOUNT ");


    private final StringBuilder outerSelectDetailItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS ")
            .append("                      TYPE, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS ")
            .append("                      BILLCOUNT,   CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,")
            .append(" SUM(BILLCOST) BILLCOST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(ITEMBILLCOST) ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) CALCULATEDDIFF, SUM(INTERCOMPANY) INTERCOMPANY, SUM(DOMESTICCALL) DOMESTICCALL, SUM(DOMESTICSMS) DOMESTICSMS, SUM(DOMESTICINTERNET) DOMESTICINTERNET,")
            .append(" SUM(ABROADCALL) ABROADCALL, SUM(ABROADSMS) ABROADSMS,")
            .append(" SUM(ROAMINGCALL) ROAMINGCALL, SUM(ROAMINGSMS) ROAMINGSMS,")
            .append(" SUM(ROAMINGINTERNET) ROAMINGINTERNET, SUM(DAYSABROAD) DAYSABROAD,")
            .append(" TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, TOTALITEMBILLCOST, TOTALITEMDISCOUNTEDCOST,")
            .append(" AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, AVG(TOTALITEMBILLCOST) OVER () AVGTOTALITEMBILLCOST, AVG(TOTALITEMDISCOUNTEDCOST) OVER () AVGTOTALITEMDISCOUNTEDCOST, AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF,")
            .append(" AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS,")
            .append(" AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS,")
            .append(" AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS,")
            .append(" AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD,")
            .append(" DISTINCTCOUNT ");

    /**
     * Column layer for non-date breakdowns: the detail is set and is none of title, linetype,
     * userType or date. The same folding into 'DIGER' applies.
     */
    private final StringBuilder outerSelectDetailWithoutDate = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS ")
            .append("                      TYPE, TYPE1NULLCHECK, TOTALBILLCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE  BILLCOUNT  END AS BILLCOUNT,  ")
            .append(" CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,")
            .append(" SUM(BILLCOST) BILLCOST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) CALCULATEDDIFF, SUM(INTERCOMPANY) INTERCOMPANY, SUM(DOMESTICCALL) DOMESTICCALL, SUM(DOMESTICSMS) DOMESTICSMS, SUM(DOMESTICINTERNET) DOMESTICINTERNET,")
            .append(" SUM(ABROADCALL) ABROADCALL, SUM(ABROADSMS) ABROADSMS,")
            .append(" SUM(ROAMINGCALL) ROAMINGCALL, SUM(ROAMINGSMS) ROAMINGSMS,")
            .append(" SUM(ROAMINGINTERNET) ROAMINGINTERNET, SUM(DAYSABROAD) DAYSABROAD,")
            .append(" TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST,")
            .append(" AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF,")
            .append(" AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS,")
            .append(" AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS,")
            .append(" AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS,")
            .append(" AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, DISTINCTCOUNT ");


    /**
     * Type-filter variant of outerSelectDetailWithoutDate that adds the item costs and their
     * company totals.
     */
    private final StringBuilder outerSelectDetailWithoutDateItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS ")
            .append("                      TYPE, TYPE1NULLCHECK, TOTALBILLCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE  BILLCOUNT  END AS BILLCOUNT,  ")
            .append(" CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,")
            .append(" SUM(BILLCOST) BILLCOST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(ITEMBILLCOST) ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) CALCULATEDDIFF, SUM(INTERCOMPANY) INTERCOMPANY, SUM(DOMESTICCALL) DOMESTICCALL, SUM(DOMESTICSMS) DOMESTICSMS, SUM(DOMESTICINTERNET) DOMESTICINTERNET,")
            .append(" SUM(ABROADCALL) ABROADCALL, SUM(ABROADSMS) ABROADSMS,")
            .append(" SUM(ROAMINGCALL) ROAMINGCALL, SUM(ROAMINGSMS) ROAMINGSMS,")
            .append(" SUM(ROAMINGINTERNET) ROAMINGINTERNET, SUM(DAYSABROAD) DAYSABROAD,")
            .append(" TOTALDISCOUNTEDCOST, TOTALITEMDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, TOTALITEMBILLCOST,")
            .append(" AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, AVG(TOTALITEMBILLCOST) OVER () AVGTOTALITEMBILLCOST, AVG(TOTALITEMDISCOUNTEDCOST) OVER () AVGTOTALITEMDISCOUNTEDCOST, AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF,")
            .append(" AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS,")
            .append(" AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS,")
            .append(" AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS,")
            .append(" AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, DISTINCTCOUNT ");


    /**
     * DENSE_RANK gives rows with equal ORDER BY keys the same rank and leaves no gaps.
     * sortDenseRank orders by company-level values and COMPANYID, plus BILLDATE when dates split
     * companies, so all type rows of one company share a rank. Three companies with five rows each
     * get ranks 1, 2 and 3, so paging by rank never splits a company across pages.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");

    /**
     * Closes the DENSE_RANK window and names it DENSERANK, the column that detailQueryBuilder
     * pages by and that sortDetails sorts by first.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");


    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALDISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF,")
            .append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALBILLCOST, ")
            .append("SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("     TOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("      TOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("       TOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("  TOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER (PARTITION BY COMPANYID) TOTALABROADCALL, SUM(ABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("  TOTALABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("       TOTALROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("        TOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("   TOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID) ")
            .append(" TOTALDAYSABROAD, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID) ")
            .append("               AS DISTINCTCOUNT ");


    /**
     * Date-split form of selectSum. Totals, RROWNO and DISTINCTCOUNT are computed per company and
     * bill date, so each date keeps its own rows and its own 'DIGER' row; it pairs with
     * selectLimitRowNumberWithBillDate.
     */
    private final StringBuilder selectSumDate = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALDISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALCALCULATEDDIFF,")
            .append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALBILLCOST, ")
            .append("SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("     TOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("      TOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("       TOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("  TOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, BILLDATE) TOTALABROADCALL, SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("  TOTALABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("       TOTALROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("        TOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("   TOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append(" TOTALDAYSABROAD, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("               AS DISTINCTCOUNT ");


    /**
     * Type-filter form of selectSum that also totals ITEMBILLCOST and ITEMDISCOUNTEDCOST per
     * company.
     */
    private final StringBuilder selectSumItem = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALDISCOUNTEDCOST,")
            .append(" SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMDISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF,")
            .append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMBILLCOST, ")
            .append("SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("     TOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("      TOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("       TOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("  TOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER (PARTITION BY COMPANYID) TOTALABROADCALL, SUM(ABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("  TOTALABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("       TOTALROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("        TOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("   TOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID) ")
            .append(" TOTALDAYSABROAD, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID) ")
            .append("               AS DISTINCTCOUNT ");


    /**
     * Type-filter form of selectSumDate, with the item cost totals per company and bill date.
     */
    private final StringBuilder selectSumItemDate = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALDISCOUNTEDCOST,")
            .append(" SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALITEMDISCOUNTEDCOST,")
            .append(" SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALCALCULATEDDIFF,")
            .append(" SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE) AS TOTALITEMBILLCOST, ")
            .append("SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("     TOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("      TOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("       TOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("  TOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, BILLDATE) TOTALABROADCALL, SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("  TOTALABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("       TOTALROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("        TOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("   TOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append(" TOTALDAYSABROAD, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID, BILLDATE) ")
            .append("               AS DISTINCTCOUNT ");


    // region Private Fields --------------------------------------------------------------------------------------
    private final StringBuilder selectSumWithoutDateDetail =new StringBuilder(" FROM (SELECT *, MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID)      TOTALINTERCOMPANY, ")
            .append("MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID)       TOTALDOMESTICCALL, ")
            .append("MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID)        TOTALDOMESTICSMS, ")
            .append("MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID)   TOTALDOMESTICINTERNET, ")
            .append("MAX(ABROADCALL) OVER (PARTITION BY COMPANYID) TOTALABROADCALL, ")
            .append("MAX(ABROADSMS) OVER (PARTITION BY COMPANYID)   TOTALABROADSMS, ")
            .append("MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID)        TOTALROAMINGCALL, ")
            .append("MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID)         TOTALROAMINGSMS, ")
            .append("MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID)    TOTALROAMINGINTERNET, ")
            .append("MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID)  TOTALDAYSABROAD ");

    /**
     * Date-split form of selectSumWithoutDateDetail: the largest per-type usage value in each
     * company and bill date stands as that group's total.
     */
    private final StringBuilder selectSumWithoutDateDetailWithBillDate =new StringBuilder(" FROM (SELECT *, MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID,BILLDATE)      TOTALINTERCOMPANY, ")
            .append("MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALDOMESTICCALL, ")
            .append("MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID,BILLDATE)        TOTALDOMESTICSMS, ")
            .append("MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID,BILLDATE)   TOTALDOMESTICINTERNET, ")
            .append("MAX(ABROADCALL) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALABROADCALL, ")
            .append("MAX(ABROADSMS) OVER (PARTITION BY COMPANYID,BILLDATE)   TOTALABROADSMS, ")
            .append("MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID,BILLDATE)        TOTALROAMINGCALL, ")
            .append("MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID,BILLDATE)         TOTALROAMINGSMS, ")
            .append("MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID,BILLDATE)    TOTALROAMINGINTERNET, ")
            .append("MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID,BILLDATE)  TOTALDAYSABROAD ");

    /**
     * Cost totals, RROWNO and DISTINCTCOUNT per company including item costs, held in a separate
     * layer below the usage totals.
     */
    private final StringBuilder selectInnerSumWithoutDateDetail=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Inner half of the non-date breakdown totals when there is no type filter.
     * selectSumWithoutDateDetail, written just before it, takes the usage totals as per-company
     * MAX values, while this layer sums the costs per company and adds RROWNO and DISTINCTCOUNT.
     * The extra layer it opens is closed by the " ) K " that detailQueryBuilder appends for
     * non-date breakdowns.
     */
    private final StringBuilder innerSumWithoutDateDetail=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Date-split form of selectInnerSumWithoutDateDetail, partitioned by COMPANYID and BILLDATE.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDate=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Date-split form of innerSumWithoutDateDetail, partitioned by COMPANYID and BILLDATE.
     */
    private final StringBuilder innerSumWithoutDateDetailWithBillDate=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Type-filter layer without dates. TOTALBILLCOST and TOTALDISCOUNTEDCOST copy the row's own
     * BILLCOST and DISCOUNTEDCOST instead of summing them, while the item costs and CALCULATEDDIFF
     * are summed per company. The grand totals in outerOuterSelectDetailWithoutDateDetailItem
     * divide these by the capped DISTINCTCOUNT and sum them. That counts each company once only
     * when every row of the company holds the same value.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailItem=new StringBuilder(" FROM (SELECT *, DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, ")
            .append("BILLCOST AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Date-split type-filter layer. The company-date totals of BILLCOST and DISCOUNTEDCOST are the
     * largest row value in the group rather than a sum, while the item costs and CALCULATEDDIFF
     * are summed.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDateItem=new StringBuilder(" FROM (SELECT *, MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) ")
            .append("    AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, ")
            .append(" MAX(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)           AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Numbers the type rows inside each company. COMPANYID is constant within the partition, so
     * the order is BILLCOST ascending, then TYPE: types costing 5, 9 and 2 get ROWNO 2, 3 and 1.
     * The text ends with an open SELECT *, so the custom detail formulas and the delta columns
     * that follow join that select list.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID ,BILLCOST, TYPE) ")
            .append("ROWNO  FROM (SELECT * ");

    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY COMPANYID ,BILLCOST, TYPE) ")
            .append("ROWNO  FROM (SELECT * ");

    /**
     * Largest DELTABILLCOUNT of the company. appendRangeDetailColumns adds it for a billCount
     * filter using MAX_DELTA, one layer outside the LEADDELTABILLCOUNT column, because a window
     * function cannot read an alias defined in its own SELECT. appendMinMaxDeltaClause then tests
     * MAXDELTABILLCOUNT with BETWEEN.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTABILLCOUNT ");

    /**
     * Largest LEADDELTABILLCOUNT of the company, added together with setMaxDeltaBillCount, so a
     * MAX_DELTA filter passes when either maximum falls in the range.
     */
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTABILLCOUNT ");

    /**
     * Largest DELTABILLCOST per company, for a cost filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTABILLCOST ");

    /**
     * Largest LEADDELTABILLCOST per company, paired with setMaxDeltaBillCost.
     */
    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTABILLCOST ");

    /**
     * Largest DELTAITEMBILLCOST per company, for an itemCost filter using MAX_DELTA; the delta
     * only exists under a type filter.
     */
    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAITEMBILLCOST ");

    /**
     * Largest LEADDELTAITEMBILLCOST per company, paired with setMaxDeltaItemBillCost.
     */
    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAITEMBILLCOST ");

    /**
     * Largest DELTAITEMDISCOUNTEDCOST per company, for an itemDiscountedCost filter using
     * MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAITEMDISCOUNTEDCOST ");

    /**
     * Largest LEADDELTAITEMDISCOUNTEDCOST per company, paired with setMaxDeltaItemDiscountedCost.
     */
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAITEMDISCOUNTEDCOST ");

    /**
     * Largest DELTADISCOUNTEDCOST per company, for a calculatedCost filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADISCOUNTEDCOST ");

    /**
     * Largest LEADDELTADISCOUNTEDCOST per company, paired with setMaxDeltaDiscountedCost.
     */
    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADISCOUNTEDCOST ");

    /**
     * Largest DELTACALCULATEDDIFF per company, for a calculatedDiff filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTACALCULATEDDIFF ");

    /**
     * Largest LEADDELTACALCULATEDDIFF per company, paired with setMaxDeltaCalculatedDiff.
     */
    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTACALCULATEDDIFF ");

    /**
     * Largest DELTAINTERCOMPANY per company, for an interCompany filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaInterCompany = new StringBuilder(", MAX(DELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAINTERCOMPANY ");

    /**
     * Largest LEADDELTAINTERCOMPANY per company, paired with setMaxDeltaInterCompany.
     */
    private final StringBuilder setMaxLeadDeltaInterCompany = new StringBuilder(", MAX(LEADDELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAINTERCOMPANY ");

    /**
     * Largest DELTADOMESTICCALL per company, for a domesticCall filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaDomesticCall = new StringBuilder(", MAX(DELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADOMESTICCALL ");

    /**
     * Largest LEADDELTADOMESTICCALL per company, paired with setMaxDeltaDomesticCall.
     */
    private final StringBuilder setMaxLeadDeltaDomesticCall = new StringBuilder(", MAX(LEADDELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADOMESTICCALL ");

    /**
     * Largest DELTADOMESTICSMS per company, for a domesticSms filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaDomesticSms = new StringBuilder(", MAX(DELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADOMESTICSMS ");

    /**
     * Largest LEADDELTADOMESTICSMS per company, paired with setMaxDeltaDomesticSms.
     */
    private final StringBuilder setMaxLeadDeltaDomesticSms = new StringBuilder(", MAX(LEADDELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADOMESTICSMS ");

    /**
     * Largest DELTADOMESTICINTERNET per company, for a domesticInternet filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaDomesticInternet = new StringBuilder(", MAX(DELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADOMESTICINTERNET ");

    /**
     * Largest LEADDELTADOMESTICINTERNET per company, paired with setMaxDeltaDomesticInternet.
     */
    private final StringBuilder setMaxLeadDeltaDomesticInternet = new StringBuilder(", MAX(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADOMESTICINTERNET ");

    /**
     * Largest DELTAABROADCALL per company, for an abroadCall filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaAbroadCall = new StringBuilder(", MAX(DELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAABROADCALL ");

    /**
     * Largest LEADDELTAABROADCALL per company, paired with setMaxDeltaAbroadCall.
     */
    private final StringBuilder setMaxLeadDeltaAbroadCall = new StringBuilder(", MAX(LEADDELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAABROADCALL ");

    /**
     * Largest DELTAABROADSMS per company, for an abroadSms filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaAbroadSms = new StringBuilder(", MAX(DELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAABROADSMS ");

    /**
     * Largest LEADDELTAABROADSMS per company, paired with setMaxDeltaAbroadSms.
     */
    private final StringBuilder setMaxLeadDeltaAbroadSms = new StringBuilder(", MAX(LEADDELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAABROADSMS ");

    /**
     * Largest DELTAROAMINGCALL per company, for a roamingCall filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaRoamingCall = new StringBuilder(", MAX(DELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAROAMINGCALL ");

    /**
     * Largest LEADDELTAROAMINGCALL per company, paired with setMaxDeltaRoamingCall.
     */
    private final StringBuilder setMaxLeadDeltaRoamingCall = new StringBuilder(", MAX(LEADDELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAROAMINGCALL ");

    /**
     * Largest DELTAROAMINGSMS per company, for a roamingSms filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaRoamingSms = new StringBuilder(", MAX(DELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAROAMINGSMS ");

    /**
     * Largest LEADDELTAROAMINGSMS per company, paired with setMaxDeltaRoamingSms.
     */
    private final StringBuilder setMaxLeadDeltaRoamingSms = new StringBuilder(", MAX(LEADDELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAROAMINGSMS ");

    /**
     * Largest DELTAROAMINGINTERNET per company, for a roamingInternet filter using MAX_DELTA.
     */
    private final StringBuilder setMaxDeltaRoamingInternet = new StringBuilder(", MAX(DELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAROAMINGINTERNET ");

    /**
     * Largest LEADDELTAROAMINGINTERNET per company, paired with setMaxDeltaRoamingInternet.
     */
    private final StringBuilder setMaxLeadDeltaRoamingInternet = new StringBuilder(", MAX(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAROAMINGINTERNET ");

    /**
     * Smallest DELTABILLCOUNT per company, for a billCount filter using MIN_DELTA. With deltas
     * NULL, 3 and -2, MIN skips the NULL of the first row and gives -2.
     */
    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTABILLCOUNT ");

    /**
     * Smallest LEADDELTABILLCOUNT per company; appendMinMaxDeltaClause lets a row pass when this
     * value or MINDELTABILLCOUNT is in range.
     */
    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTABILLCOUNT ");

    /**
     * Smallest DELTABILLCOST per company, for a cost filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTABILLCOST ");

    /**
     * Smallest LEADDELTABILLCOST per company, paired with setMinDeltaBillCost.
     */
    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTABILLCOST ");

    /**
     * Smallest DELTAITEMBILLCOST per company, for an itemCost filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAITEMBILLCOST ");

    /**
     * Smallest LEADDELTAITEMBILLCOST per company, paired with setMinDeltaItemBillCost.
     */
    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAITEMBILLCOST ");

    /**
     * Smallest DELTAITEMDISCOUNTEDCOST per company, for an itemDiscountedCost filter using
     * MIN_DELTA.
     */
    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAITEMDISCOUNTEDCOST ");

    /**
     * Smallest LEADDELTAITEMDISCOUNTEDCOST per company, paired with setMinDeltaItemDiscountedCost.
     */
    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAITEMDISCOUNTEDCOST ");

    /**
     * Smallest DELTADISCOUNTEDCOST per company, for a calculatedCost filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADISCOUNTEDCOST ");

    /**
     * Smallest LEADDELTADISCOUNTEDCOST per company, paired with setMinDeltaDiscountedCost.
     */
    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADISCOUNTEDCOST ");

    /**
     * Smallest DELTACALCULATEDDIFF per company, for a calculatedDiff filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTACALCULATEDDIFF ");

    /**
     * Smallest LEADDELTACALCULATEDDIFF per company, paired with setMinDeltaCalculatedDiff.
     */
    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTACALCULATEDDIFF ");

    /**
     * Smallest DELTAINTERCOMPANY per company, for an interCompany filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaInterCompany = new StringBuilder(", MIN(DELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAINTERCOMPANY ");

    /**
     * Smallest LEADDELTAINTERCOMPANY per company, paired with setMinDeltaInterCompany.
     */
    private final StringBuilder setMinLeadDeltaInterCompany = new StringBuilder(", MIN(LEADDELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAINTERCOMPANY ");

    /**
     * Smallest DELTADOMESTICCALL per company, for a domesticCall filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaDomesticCall = new StringBuilder(", MIN(DELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADOMESTICCALL ");

    /**
     * Smallest LEADDELTADOMESTICCALL per company, paired with setMinDeltaDomesticCall.
     */
    private final StringBuilder setMinLeadDeltaDomesticCall = new StringBuilder(", MIN(LEADDELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADOMESTICCALL ");

    /**
     * Smallest DELTADOMESTICSMS per company, for a domesticSms filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaDomesticSms = new StringBuilder(", MIN(DELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADOMESTICSMS ");

    /**
     * Smallest LEADDELTADOMESTICSMS per company, paired with setMinDeltaDomesticSms.
     */
    private final StringBuilder setMinLeadDeltaDomesticSms = new StringBuilder(", MIN(LEADDELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADOMESTICSMS ");

    /**
     * Smallest DELTADOMESTICINTERNET per company, for a domesticInternet filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaDomesticInternet = new StringBuilder(", MIN(DELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADOMESTICINTERNET ");

    /**
     * Smallest LEADDELTADOMESTICINTERNET per company, paired with setMinDeltaDomesticInternet.
     */
    private final StringBuilder setMinLeadDeltaDomesticInternet = new StringBuilder(", MIN(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADOMESTICINTERNET ");

    /**
     * Smallest DELTAABROADCALL per company, for an abroadCall filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaAbroadCall = new StringBuilder(", MIN(DELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAABROADCALL ");

    /**
     * Smallest LEADDELTAABROADCALL per company, paired with setMinDeltaAbroadCall.
     */
    private final StringBuilder setMinLeadDeltaAbroadCall = new StringBuilder(", MIN(LEADDELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAABROADCALL ");

    /**
     * Smallest DELTAABROADSMS per company, for an abroadSms filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaAbroadSms = new StringBuilder(", MIN(DELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAABROADSMS ");

    /**
     * Smallest LEADDELTAABROADSMS per company, paired with setMinDeltaAbroadSms.
     */
    private final StringBuilder setMinLeadDeltaAbroadSms = new StringBuilder(", MIN(LEADDELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAABROADSMS ");

    /**
     * Smallest DELTAROAMINGCALL per company, for a roamingCall filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaRoamingCall = new StringBuilder(", MIN(DELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAROAMINGCALL ");

    /**
     * Smallest LEADDELTAROAMINGCALL per company, paired with setMinDeltaRoamingCall.
     */
    private final StringBuilder setMinLeadDeltaRoamingCall = new StringBuilder(", MIN(LEADDELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAROAMINGCALL ");

    /**
     * Smallest DELTAROAMINGSMS per company, for a roamingSms filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaRoamingSms = new StringBuilder(", MIN(DELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAROAMINGSMS ");

    /**
     * Smallest LEADDELTAROAMINGSMS per company, paired with setMinDeltaRoamingSms.
     */
    private final StringBuilder setMinLeadDeltaRoamingSms = new StringBuilder(", MIN(LEADDELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAROAMINGSMS ");

    /**
     * Smallest DELTAROAMINGINTERNET per company, for a roamingInternet filter using MIN_DELTA.
     */
    private final StringBuilder setMinDeltaRoamingInternet = new StringBuilder(", MIN(DELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAROAMINGINTERNET ");

    /**
     * Smallest LEADDELTAROAMINGINTERNET per company, paired with setMinDeltaRoamingInternet.
     */
    private final StringBuilder setMinLeadDeltaRoamingInternet = new StringBuilder(", MIN(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAROAMINGINTERNET ");

    /**
     * The next row's DELTAITEMBILLCOST in TYPE order within the company, NULL on the last row. It
     * is added once for an itemCost filter using DELTA, MIN_DELTA or MAX_DELTA, so a row also
     * passes when the change that follows it is in range.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY ")
            .append("COMPANYID ORDER BY TYPE) ")
            .append("LEADDELTAITEMBILLCOST ");

    /**
     * The next row's DELTAITEMDISCOUNTEDCOST in TYPE order, added once for itemDiscountedCost
     * delta filters.
     */
    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY ")
            .append("COMPANYID ORDER BY TYPE) ")
            .append("LEADDELTAITEMDISCOUNTEDCOST ");


    /* SQL text fragments (select, lead, lag, min, max, avg and sum clauses) used to build the company bill report queries */

    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");
    /**
     * The next row's DELTABILLCOST in TYPE order within the company, added once for cost delta
     * filters; the delta itself comes from the layer below.
     */
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");
    /**
     * The next row's DELTADISCOUNTEDCOST, for calculatedCost delta filters.
     */
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    /**
     * The next row's DELTACALCULATEDDIFF, for calculatedDiff delta filters.
     */
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    /**
     * The next row's DELTAINTERCOMPANY, for interCompany delta filters.
     */
    private final StringBuilder setLeadDeltaInterCompany = new StringBuilder(", LEAD(DELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAINTERCOMPANY ");
    /**
     * The next row's DELTADOMESTICCALL, for domesticCall delta filters.
     */
    private final StringBuilder setLeadDeltaDomesticCall = new StringBuilder(", LEAD(DELTADOMESTICCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADOMESTICCALL ");
    /**
     * The next row's DELTADOMESTICSMS, for domesticSms delta filters.
     */
    private final StringBuilder setLeadDeltaDomesticSms = new StringBuilder(", LEAD(DELTADOMESTICSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADOMESTICSMS ");
    /**
     * The next row's DELTADOMESTICINTERNET, for domesticInternet delta filters.
     */
    private final StringBuilder setLeadDeltaDomesticInternet = new StringBuilder(", LEAD(DELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADOMESTICINTERNET ");
    /**
     * The next row's DELTAABROADCALL, for abroadCall delta filters.
     */
    private final StringBuilder setLeadDeltaAbroadCall = new StringBuilder(", LEAD(DELTAABROADCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAABROADCALL ");
    /**
     * The next row's DELTAABROADSMS, for abroadSms delta filters.
     */
    private final StringBuilder setLeadDeltaAbroadSms = new StringBuilder(", LEAD(DELTAABROADSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAABROADSMS ");
    /**
     * The next row's DELTAROAMINGCALL, for roamingCall delta filters.
     */
    private final StringBuilder setLeadDeltaRoamingCall = new StringBuilder(", LEAD(DELTAROAMINGCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAROAMINGCALL ");
    /**
     * The next row's DELTAROAMINGSMS, for roamingSms delta filters.
     */
    private final StringBuilder setLeadDeltaRoamingSms = new StringBuilder(", LEAD(DELTAROAMINGSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAROAMINGSMS ");
    /**
     * The next row's DELTAROAMINGINTERNET, for roamingInternet delta filters.
     */
    private final StringBuilder setLeadDeltaRoamingInternet = new StringBuilder(", LEAD(DELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAROAMINGINTERNET ");

    /**
     * Opens a layer with an explicit select list; detailQueryBuilder follows it with distinct.
     */
    private final StringBuilder fromSelect=new StringBuilder(" FROM (SELECT ");
    /**
     * Opens a pass-through layer whose SELECT * keeps every inner column, so only extra window
     * columns need to be listed after it.
     */
    private final StringBuilder fromSelectAll=new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct=new StringBuilder(" DISTINCT ");
    /**
     * Select list of the layer that holds one row per company and TYPE (and bill date).
     * TYPE1NULLCHECK becomes the number of flagged rows in the whole result. LINECOUNT counts the
     * numbers per company and TYPE from the distinct number rows below: three numbers carrying
     * items of one TYPE give LINECOUNT 3. CALCULATEDDIFF is BILLCOST minus DISCOUNTEDCOST, or NULL
     * when DISCOUNTEDCOST is NULL.
     */
    private final StringBuilder selectAndRowNumber =new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, BILLCOST, BILLCOUNT, INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, TOTALBILLCOUNT,  COUNT(GSMNO) OVER (PARTITION BY COMPANYID, TYPE)   LINECOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE, DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS                       CALCULATEDDIFF ");
    /**
     * Item columns added to that select list under a type filter.
     */
    private final StringBuilder selectAndRowNumberItem =new StringBuilder(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

  ///////////////* Bill count *///////////////////
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY COMPANYID) MINBILLCOUNT ");
    /**
     * Company maximum of the per-TYPE BILLCOUNT, added by setDetailColumns for a billCount filter
     * using MAX and tested as MAXBILLCOUNT.
     */
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY COMPANYID) MAXBILLCOUNT ");
    /**
     * Company average of the per-TYPE BILLCOUNT, for a billCount filter using AVERAGE.
     */
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY COMPANYID) AVGBILLCOUNT ");

    /**
     * Change in BILLCOUNT from the previous row in TYPE order within the company; the first row's
     * LAG is NULL, so its delta is NULL. Types A with 5 and B with 8 give NULL and 3.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");

    ///////////* Bill Cost *///////////////////
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY COMPANYID) MINBILLCOST ");
    /**
     * Company maximum of BILLCOST across TYPE rows, for a cost filter using MAX.
     */
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY COMPANYID) MAXBILLCOST ");
    /**
     * Company average of BILLCOST across TYPE rows, for a cost filter using AVERAGE.
     */
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY COMPANYID) AVGBILLCOST ");

    /**
     * Change in BILLCOST from the previous TYPE row of the company; the first row gets NULL.
     */
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTABILLCOST ");

    ///////////* Item Bill Cost *///////////////////
    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) MINITEMBILLCOST ");
    /**
     * Company maximum of ITEMBILLCOST, for an itemCost filter using MAX; the column exists only
     * under a type filter.
     */
    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXITEMBILLCOST ");
    /**
     * Company average of ITEMBILLCOST, for an itemCost filter using AVERAGE.
     */
    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AVGITEMBILLCOST ");

    /**
     * Change in ITEMBILLCOST from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");

    ///////////* Item Discounted Cost *///////////////////
    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINITEMDISCOUNTEDCOST ");
    /**
     * Company maximum of ITEMDISCOUNTEDCOST, for an itemDiscountedCost filter using MAX.
     */
    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXITEMDISCOUNTEDCOST ");
    /**
     * Company average of ITEMDISCOUNTEDCOST, for an itemDiscountedCost filter using AVERAGE.
     */
    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AVGITEMDISCOUNTEDCOST ");

    /**
     * Change in ITEMDISCOUNTEDCOST from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    ///////////* Discounted Cost *///////////////////
    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINDISCOUNTEDCOST ");
    /**
     * Company maximum of DISCOUNTEDCOST, for a calculatedCost filter using MAX.
     */
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDISCOUNTEDCOST ");
    /**
     * Company average of DISCOUNTEDCOST, for a calculatedCost filter using AVERAGE; NULL values
     * are left out of the average.
     */
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AVGDISCOUNTEDCOST ");

    /**
     * Change in DISCOUNTEDCOST from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    ///////////* Calculated Diff *///////////////////
    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MINCALCULATEDDIFF ");
    /**
     * Company maximum of CALCULATEDDIFF, for a calculatedDiff filter using MAX.
     */
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXCALCULATEDDIFF ");
    /**
     * Company average of CALCULATEDDIFF, for a calculatedDiff filter using AVERAGE.
     */
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AVGCALCULATEDDIFF ");

    /**
     * Change in BILLCOST - DISCOUNTEDCOST from the previous TYPE row. Rows with differences of 20
     * and then 35 give NULL and then 15. A row whose own DISCOUNTEDCOST is NULL gets NULL through
     * IIF.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");

    ///////////* Inter Company *///////////////////
    private final StringBuilder setMinInterCompany = new StringBuilder(", MIN(INTERCOMPANY) OVER (PARTITION BY COMPANYID) MININTERCOMPANY ");
    /**
     * Company maximum of INTERCOMPANY, for an interCompany filter using MAX.
     */
    private final StringBuilder setMaxInterCompany = new StringBuilder(", MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID) MAXINTERCOMPANY ");
    /**
     * Company average of INTERCOMPANY, for an interCompany filter using AVERAGE.
     */
    private final StringBuilder setAvgInterCompany = new StringBuilder(", AVG(INTERCOMPANY) OVER (PARTITION BY COMPANYID) AVGINTERCOMPANY ");

    /**
     * Change in INTERCOMPANY from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaInterCompany = new StringBuilder(", INTERCOMPANY - LAG(INTERCOMPANY) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAINTERCOMPANY ");

    ///////////* Domestic Call *///////////////////
    private final StringBuilder setMinDomesticCall = new StringBuilder(", MIN(DOMESTICCALL) OVER (PARTITION BY COMPANYID) MINDOMESTICCALL ");
    /**
     * Company maximum of DOMESTICCALL, for a domesticCall filter using MAX.
     */
    private final StringBuilder setMaxDomesticCall = new StringBuilder(", MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID) MAXDOMESTICCALL ");
    /**
     * Company average of DOMESTICCALL, for a domesticCall filter using AVERAGE.
     */
    private final StringBuilder setAvgDomesticCall = new StringBuilder(", AVG(DOMESTICCALL) OVER (PARTITION BY COMPANYID) AVGDOMESTICCALL ");

    /**
     * Change in DOMESTICCALL from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaDomesticCall = new StringBuilder(", DOMESTICCALL - LAG(DOMESTICCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADOMESTICCALL ");

    ///////////* Domestic Sms *///////////////////
    private final StringBuilder setMinDomesticSms = new StringBuilder(", MIN(DOMESTICSMS) OVER (PARTITION BY COMPANYID) MINDOMESTICSMS ");
    /**
     * Company maximum of DOMESTICSMS, for a domesticSms filter using MAX.
     */
    private final StringBuilder setMaxDomesticSms = new StringBuilder(", MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID) MAXDOMESTICSMS ");
    /**
     * Company average of DOMESTICSMS, for a domesticSms filter using AVERAGE.
     */
    private final StringBuilder setAvgDomesticSms = new StringBuilder(", AVG(DOMESTICSMS) OVER (PARTITION BY COMPANYID) AVGDOMESTICSMS ");

    /**
     * Change in DOMESTICSMS from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaDomesticSms = new StringBuilder(", DOMESTICSMS - LAG(DOMESTICSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADOMESTICSMS ");

    ///////////* Domestic Internet *///////////////////
    private final StringBuilder setMinDomesticInternet = new StringBuilder(", MIN(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) MINDOMESTICINTERNET ");
    /**
     * Company maximum of DOMESTICINTERNET, for a domesticInternet filter using MAX.
     */
    private final StringBuilder setMaxDomesticInternet = new StringBuilder(", MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) MAXDOMESTICINTERNET ");
    /**
     * Company average of DOMESTICINTERNET, for a domesticInternet filter using AVERAGE.
     */
    private final StringBuilder setAvgDomesticInternet = new StringBuilder(", AVG(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) AVGDOMESTICINTERNET ");

    /**
     * Change in DOMESTICINTERNET from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaDomesticInternet = new StringBuilder(", DOMESTICINTERNET - LAG(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADOMESTICINTERNET ");

    ///////////* Abroad Call *///////////////////
    private final StringBuilder setMinAbroadCall = new StringBuilder(", MIN(ABROADCALL) OVER (PARTITION BY COMPANYID) MINABROADCALL ");
    /**
     * Company maximum of ABROADCALL, for an abroadCall filter using MAX.
     */
    private final StringBuilder setMaxAbroadCall = new StringBuilder(", MAX(ABROADCALL) OVER (PARTITION BY COMPANYID) MAXABROADCALL ");
    /**
     * Company average of ABROADCALL, for an abroadCall filter using AVERAGE.
     */
    private final StringBuilder setAvgAbroadCall = new StringBuilder(", AVG(ABROADCALL) OVER (PARTITION BY COMPANYID) AVGABROADCALL ");

    /**
     * Change in ABROADCALL from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaAbroadCall = new StringBuilder(", ABROADCALL - LAG(ABROADCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAABROADCALL ");

    ///////////* Abroad Sms *///////////////////
    private final StringBuilder setMinAbroadSms = new StringBuilder(", MIN(ABROADSMS) OVER (PARTITION BY COMPANYID) MINABROADSMS ");
    /**
     * Company maximum of ABROADSMS, for an abroadSms filter using MAX.
     */
    private final StringBuilder setMaxAbroadSms = new StringBuilder(", MAX(ABROADSMS) OVER (PARTITION BY COMPANYID) MAXABROADSMS ");
    /**
     * Company average of ABROADSMS, for an abroadSms filter using AVERAGE.
     */
    private final StringBuilder setAvgAbroadSms = new StringBuilder(", AVG(ABROADSMS) OVER (PARTITION BY COMPANYID) AVGABROADSMS ");

    /**
     * Change in ABROADSMS from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaAbroadSms = new StringBuilder(", ABROADSMS - LAG(ABROADSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAABROADSMS ");

    ///////////* Roaming Call *///////////////////
    private final StringBuilder setMinRoamingCall = new StringBuilder(", MIN(ROAMINGCALL) OVER (PARTITION BY COMPANYID) MINROAMINGCALL ");
    /**
     * Company maximum of ROAMINGCALL, for a roamingCall filter using MAX.
     */
    private final StringBuilder setMaxRoamingCall = new StringBuilder(", MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID) MAXROAMINGCALL ");
    /**
     * Company average of ROAMINGCALL, for a roamingCall filter using AVERAGE.
     */
    private final StringBuilder setAvgRoamingCall = new StringBuilder(", AVG(ROAMINGCALL) OVER (PARTITION BY COMPANYID) AVGROAMINGCALL ");

    /**
     * Change in ROAMINGCALL from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaRoamingCall = new StringBuilder(", ROAMINGCALL - LAG(ROAMINGCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAROAMINGCALL ");

    ///////////* Roaming Sms *///////////////////
    private final StringBuilder setMinRoamingSms = new StringBuilder(", MIN(ROAMINGSMS) OVER (PARTITION BY COMPANYID) MINROAMINGSMS ");
    /**
     * Company maximum of ROAMINGSMS, for a roamingSms filter using MAX.
     */
    private final StringBuilder setMaxRoamingSms = new StringBuilder(", MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID) MAXROAMINGSMS ");
    /**
     * Company average of ROAMINGSMS, for a roamingSms filter using AVERAGE.
     */
    private final StringBuilder setAvgRoamingSms = new StringBuilder(", AVG(ROAMINGSMS) OVER (PARTITION BY COMPANYID) AVGROAMINGSMS ");

    /**
     * Change in ROAMINGSMS from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaRoamingSms = new StringBuilder(", ROAMINGSMS - LAG(ROAMINGSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAROAMINGSMS ");

    ///////////* Roaming Internet *///////////////////
    private final StringBuilder setMinRoamingInternet = new StringBuilder(", MIN(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) MINROAMINGINTERNET ");
    /**
     * Company maximum of ROAMINGINTERNET, for a roamingInternet filter using MAX.
     */
    private final StringBuilder setMaxRoamingInternet = new StringBuilder(", MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) MAXROAMINGINTERNET ");
    /**
     * Company average of ROAMINGINTERNET, for a roamingInternet filter using AVERAGE.
     */
    private final StringBuilder setAvgRoamingInternet = new StringBuilder(", AVG(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) AVGROAMINGINTERNET ");

    /**
     * Change in ROAMINGINTERNET from the previous TYPE row of the company.
     */
    private final StringBuilder setDeltaRoamingInternet = new StringBuilder(", ROAMINGINTERNET - LAG(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAROAMINGINTERNET ");

    /**
     * Per-TYPE sums for shown dates, partitioned by company, bill date and TYPE. BILLCOUNT counts
     * line rows of that TYPE. TOTALBILLCOUNT is the largest DENSE_RANK of LINEID, which is the
     * number of distinct lines: ids 11, 11, 14 and 20 rank 1, 1, 2, 3, giving 3. TOTALLINECOUNT
     * counts distinct GSMNO the same way. The text ends inside the inner select list, so the TYPE
     * expression must follow, then asTypeAndInnerSelectStart.
     */
    private final StringBuilder selectSumDetailsShowDate =new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ,"+
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "          BILLCOST, "+
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "DISCOUNTEDCOST, "+
            "SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "     INTERCOMPANY, "+
            "SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "      DOMESTICCALL, "+
            "SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       DOMESTICSMS, "+
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  DOMESTICINTERNET, "+
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "ABROADCALL, "+
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  ABROADSMS, "+
            "SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       ROAMINGCALL, "+
            "SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        ROAMINGSMS, "+
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "   ROAMINGINTERNET, "+
            "SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        DAYSABROAD, "+
            "COUNT(LINEID) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) BILLCOUNT, "+
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALBILLCOUNT,  "+
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, "+
            "TYPE "+
            "FROM (SELECT *, "+
            "DENSE_RANK() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,  "+
            "DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, " );

    /**
     * Same as selectSumDetailsShowDate with ITEMBILLCOST and ITEMDISCOUNTEDCOST sums added;
     * detailQueryBuilder uses it under a type filter when dates are shown.
     */
    private final StringBuilder selectSumDetailsShowDateWithItem =new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ,"+
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "          BILLCOST,"+
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "DISCOUNTEDCOST,"+
            "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "          ITEMBILLCOST, "+
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "ITEMDISCOUNTEDCOST, "+
            "SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "     INTERCOMPANY, "+
            "SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "      DOMESTICCALL, "+
            "SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       DOMESTICSMS, "+
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  DOMESTICINTERNET, "+
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "ABROADCALL, "+
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  ABROADSMS, "+
            "SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       ROAMINGCALL, "+
            "SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        ROAMINGSMS, "+
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "   ROAMINGINTERNET, "+
            "SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        DAYSABROAD, "+
            "COUNT(LINEID) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) BILLCOUNT, "+
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALBILLCOUNT,  "+
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, "+
            "TYPE "+
            "FROM (SELECT *, "+
            "DENSE_RANK() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,  "+
            "DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, " );

    /**
     * Per-TYPE sums without dates, partitioned by company and TYPE, including the item cost sums.
     * detailQueryBuilder picks it under a type filter when dates are not shown. BILLCOUNT,
     * TOTALBILLCOUNT and TOTALLINECOUNT are derived as in selectSumDetailsShowDate.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           BILLCOST," +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) DISCOUNTEDCOST," +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST," +
            " SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, TYPE)      INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, TYPE)       DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, TYPE)        DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, TYPE)   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, TYPE) ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, TYPE)   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, TYPE)        ROAMINGCALL," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, TYPE)         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, TYPE)    ROAMINGINTERNET," +
            " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, TYPE)         DAYSABROAD," +
            " COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT," +
            " MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT," +
            "  MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE" +
            " FROM (SELECT *," +
            " DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT," +
            "   DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");
    /**
     * Undated per-TYPE sums that pass BILLCOST and DISCOUNTEDCOST through unsummed while summing
     * the item costs and usage per company and TYPE.
     */
    private final StringBuilder selectSumDetailsHideDateItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ," +
            "BILLCOST           BILLCOST," +
            " DISCOUNTEDCOST DISCOUNTEDCOST," +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST," +
            " SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, TYPE)      INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, TYPE)       DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, TYPE)        DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, TYPE)   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, TYPE) ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, TYPE)   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, TYPE)        ROAMINGCALL," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, TYPE)         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, TYPE)    ROAMINGINTERNET," +
            " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, TYPE)         DAYSABROAD," +
            " COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT," +
            " MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT," +
            "  MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE" +
            " FROM (SELECT *," +
            " DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT," +
            "   DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");
    /**
     * Undated per-TYPE sums without ITEMBILLCOST and ITEMDISCOUNTEDCOST; detailQueryBuilder picks
     * it when the request has no type filter and dates are not shown.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           BILLCOST," +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) DISCOUNTEDCOST," +
            " SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, TYPE)      INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, TYPE)       DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, TYPE)        DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, TYPE)   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, TYPE) ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, TYPE)   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, TYPE)        ROAMINGCALL," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, TYPE)         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, TYPE)    ROAMINGINTERNET," +
            " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, TYPE)         DAYSABROAD," +
            " COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT," +
            " MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT," +
            "  MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE" +
            " FROM (SELECT *," +
            " DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT," +
            "  DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");
    /**
     * TYPE for the level-one breakdown: the TYPE1 label produced by innerSelectType1.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * Combined level-two label. It is '?' when TYPE1 is unknown, TYPE2 alone when both are
     * 'Diğer', and TYPE1 alone when TYPE2 is '-'. Otherwise both are joined by " + ", so TYPE1
     * 'Roaming' and TYPE2 'Paket' give 'Roaming + Paket'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN" +
            " TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Used when a single TYPE1 value is filtered: every row shares that TYPE1, so only TYPE2 is
     * shown, or '?' for unknown TYPE1.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Used when a single TYPE2 value is filtered: only TYPE1 is shown.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * Combined level-three label. It is '?' for an unknown TYPE1 and TYPE3 alone when TYPE1 and
     * TYPE2 are 'Diğer'. Otherwise the labels that are not '-' are joined by " + ": TYPE1
     * 'Roaming' with TYPE2 '-' and TYPE3 'SMS' gives 'Roaming + SMS', and all three set gives
     * three parts.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE3" +
            " WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-'" +
            " AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * Used when only TYPE1 is filtered to one value: TYPE1 is dropped from the label. It shows
     * TYPE3 when TYPE2 and TYPE3 are both 'Diğer' or both '-', otherwise TYPE2 + TYPE3.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' " +
            "AND TYPE3 =" +
            " '-') THEN TYPE3 " +
            " ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    /**
     * Used when only TYPE2 is filtered to one value: the label is TYPE1 + TYPE3, or TYPE3 alone
     * when both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    /**
     * Used when only TYPE3 is filtered to one value: the label is TYPE1 + TYPE2, or TYPE2 alone
     * when both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Used when TYPE1 and TYPE2 each have one filtered value, leaving TYPE3 as the only varying
     * part.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    /**
     * Used when TYPE1 and TYPE3 each have one filtered value, leaving TYPE2.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Used when TYPE2 and TYPE3 each have one filtered value, leaving TYPE1.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * TYPE for the bill item breakdown: the LEVEL3 value of the bill item, added to the inner
     * select by innerSelectLevel3.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    /**
     * TYPE for the line type breakdown, filled by the LINETYPE CASE in the inner select.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    /**
     * TYPE for the title breakdown, from innerSelectTitle.
     */
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    /**
     * TYPE for the user type breakdown, from innerSelectUserType.
     */
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");
    /**
     * TYPE for the date breakdown when fullDate is not 1: the month start as NVARCHAR text, so
     * every bill of one month shares one TYPE row.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    /**
     * TYPE for the date breakdown when fullDate is 1: the raw bill date as NVARCHAR text.
     */
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    /**
     * Names the preceding expression TYPE and opens the innermost SELECT DISTINCT over the joined
     * tables.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT  DISTINCT ");
    /**
     * Shared innermost columns: each line's id as LINEID, its number, its company and the usage
     * columns, with DOMESTICCALL, DOMESTICSMS and ROAMINGCALL summed from parts with ISNULL as in
     * the list query. A cost fragment follows it and starts with a comma.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID, COMPANYNAME,COMPANYCODE, GSMNO," +
            " GRANDTOTALLINECOUNT," +
            " INTERNALVOICE                                      INTERNALVOICE," +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, " +
            "0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL," +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, " +
            "0)       AS DOMESTICSMS," +
            " DOMESTICINTERNET                                   DOMESTICINTERNET," +
            " INTERNATIONALVOICE                                 INTERNATIONALVOICE," +
            " INTERNATIONALSMS                                   INTERNATIONALSMS," +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL," +
            " ROAMINGSMS                                         ROAMINGSMS," +
            " ROAMINGINTERNET                                    ROAMINGINTERNET," +
            " DAYSABROAD ");
    /**
     * Left-joined per-company sums of line COST and DISCOUNTEDCOST, named linesValue and feeding
     * itemsValueBillCost. detailQueryBuilder writes the BILLDATE range WHERE between this fragment
     * and remainingInnerSelectGroupBy.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
            "COMPANYID FROM Lines Li ");
    /**
     * Groups linesValue by company and joins it on COMPANYID, so each line row gets its company's
     * summed costs.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY COMPANYID ) linesValue ON linesValue.COMPANYID =L.COMPANYID");
    /**
     * GROUP BY tail that goes with itemsValueBillCost, which selects the ungrouped linesValue
     * costs.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * GROUP BY tail that goes with the other cost fragments, which select the ungrouped line
     * costs.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    /**
     * Adds the bill item's LEVEL3 for the bill item breakdown.
     */
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Opens a CASE that labels LINETYPE 1 to 5. detailQueryBuilder writes a bundle label between
     * each pair of these fragments, inside the quotes, so LINETYPE 2 shows the Data_Line label;
     * other values give NULL. TYPE1NULLCHECK is set to NULL here.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");
    /**
     * Maps TYPE1 codes to fixed labels. Any other code, NULL included, becomes '?'. TYPE1NULLCHECK
     * is 1 exactly when TYPE1 is NULL. The type2 and type3 label fragments test for '?' first.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK," +
            " CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi'" +
            " WHEN BIT.TYPE1 = 2 THEN 'TR -> YD'" +
            " WHEN BIT.TYPE1 = 3 THEN 'Roaming'" +
            " WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler'" +
            " WHEN BIT.TYPE1 = 12 THEN 'Özel'" +
            " WHEN BIT.TYPE1 = 4 THEN 'Diğer'" +
            " ELSE '?' END                           AS TYPE1 ");
    /**
     * Maps TYPE2 codes to labels. Code 0 gives '-', which the combined labels skip, and codes not
     * listed give '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-'" +
            " WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket'" +
            " WHEN BIT.TYPE2 = 2 THEN 'Paket'" +
            " WHEN BIT.TYPE2 = 3 THEN 'Ek Paket'" +
            " WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım'" +
            " WHEN BIT.TYPE2 = 6 THEN 'Diğer'" +
            " ELSE '?' END                           AS TYPE2 ");
    /**
     * Maps TYPE3 codes to labels. Codes 7 and 8 take the :discount and :bulkDiscount parameters
     * that getBillDetail binds from the bundle.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-'" +
            " WHEN BIT.TYPE3 = 1 THEN 'Bundle'" +
            " WHEN BIT.TYPE3 = 2 THEN 'Ses'" +
            " WHEN BIT.TYPE3 = 3 THEN 'SMS'" +
            " WHEN BIT.TYPE3 = 4 THEN 'Internet'" +
            " WHEN BIT.TYPE3 = 6 THEN 'Diğer'" +
            " WHEN BIT.TYPE3 = 7 THEN :discount" +
            " WHEN BIT.TYPE3 = 8 THEN :bulkDiscount" +
            " ELSE '?' END                           AS TYPE3 ");
    /**
     * Users title, or '-' for lines with USERID 0 or NULL; it needs joinTitle in the FROM.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END" +
            " TITLE ");
    /**
     * User type name, or '-' for lines without a user; it needs joinUserType in the FROM.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END" +
            " TYPENAME ");
    /**
     * Breakdowns that do not read BillItemTypes set TYPE1NULLCHECK to NULL.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * FROM of the innermost select: Lines joined to Company, after which the optional joins are
     * appended.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM Lines L WITH (NOLOCK) JOIN Company C WITH (NOLOCK)" +
            " on C.COMPANYID = L.COMPANYID ");
    /**
     * Grand total of numbers for undated breakdowns, built like joinLineCountHideDate but without
     * a per-company LINECOUNT. The WHERE text goes between it and closeTotalLineCountJoin.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT COMPANYID, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT" +
            " FROM (SELECT DISTINCT GSMNO, L.COMPANYID, SITEID, DEPARTMENTID, USERID" +
            "       FROM Lines L WITH (NOLOCK) ");
    /**
     * Closes the number-count subquery, grouped per company and number so each number counts once
     * per company, and joins it on COMPANYID.
     */
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");
    /**
     * Dated breakdowns get a NULL grand total of numbers through a one-row table joined ON 1=1.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    /**
     * Joins the line's user for the title breakdown.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    /**
     * Joins the line's user and that user's type for the user type breakdown.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");
    /**
     * GROUP BY of the innermost select. L.ID keeps one row per line, the repeated expressions
     * match the select list, and each breakdown appends its TYPE source columns so that every line
     * yields one row per type value.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE, GSMNO," +
            " GRANDTOTALLINECOUNT, INTERNALVOICE," +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE," +
            " 0),  " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)," +
            " DOMESTICINTERNET," +
            " INTERNATIONALVOICE, INTERNATIONALSMS,  " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET," +
            " DAYSABROAD ");
    /**
     * Adds LEVEL3 to the GROUP BY of the bill item breakdown.
     */
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Adds LINETYPE to the GROUP BY of the line type breakdown.
     */
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    /**
     * Adds TYPE1 to the GROUP BY of every bill item type breakdown.
     */
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    /**
     * Adds TYPE2 to the GROUP BY of the level two and level three breakdowns.
     */
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    /**
     * Adds TYPE3 to the GROUP BY of the level three breakdown.
     */
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    /**
     * Adds the title and USERID to the GROUP BY, because the title CASE reads both.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    /**
     * Adds the type name and USERID to the GROUP BY, because the user type CASE reads both.
     */
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");

    /**
     * Closes the five innermost breakdown layers as A, AB, B, C and D.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");
    /**
     * Keyword fragment used by appendBetweenClause and the delta clauses.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    /**
     * Joins the two bounds of a BETWEEN, and also separates filter clauses in the WHERE lists.
     */
    private final StringBuilder and = new StringBuilder(" AND ");
    /**
     * Joins the delta and lead-delta tests, so either one can let a row pass.
     */
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * GROUP BY used when range delta filters exist. It lists each plain column of the layer, and
     * buildBetweenClause appends the columns each filter tests, so that the layer above can filter
     * on them.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, TYPE, TYPE1NULLCHECK, " +
            "BILLCOUNT, " +
            "TOTALBILLCOUNT, " +
            "TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF," +
            "  INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET," +
            " ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");


    /**
     * Column names tested in WHERE clauses for billCount filters. Each must match the alias of its
     * set fragment, such as MINBILLCOUNT in setMinBillCount, or the WHERE refers to a missing
     * column.
     */
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    /**
     * Maximum of the per-TYPE bill count, tested for billCount MAX filters.
     */
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    /**
     * Average bill count, tested for billCount AVERAGE filters.
     */
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    /**
     * Bill count delta, tested for billCount DELTA filters together with its lead.
     */
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    /**
     * Lead of the bill count delta; appendMinMaxDeltaClause prefixes it with MIN or MAX.
     */
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    /**
     * Names for cost filters, matching the aliases in setMinBillCost and the related fragments.
     */
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");

    /**
     * Names for itemCost filters, matching the ITEMBILLCOST window fragments.
     */
    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");

    /**
     * Names for itemDiscountedCost filters, matching the ITEMDISCOUNTEDCOST window fragments.
     */
    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");

    /**
     * Names for calculatedCost filters, which test the DISCOUNTEDCOST windows.
     */
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");

    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    /**
     * Names for calculatedDiff filters, matching the CALCULATEDDIFF windows.
     */
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    /**
     * Names for interCompany filters.
     */
    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    private final StringBuilder columnMaxInterCompany = new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");
    /**
     * Names for domesticCall filters.
     */
    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");
    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");
    /**
     * Names for domesticSms filters.
     */
    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");
    private final StringBuilder columnAvgDomesticSms = new StringBuilder(" AVGDOMESTICSMS ");
    private final StringBuilder columnDeltaDomesticSms = new StringBuilder(" DELTADOMESTICSMS ");
    private final StringBuilder columnLeadDeltaDomesticSms = new StringBuilder(" LEADDELTADOMESTICSMS ");
    /**
     * Names for domesticInternet filters.
     */
    private final StringBuilder columnMinDomesticInternet = new StringBuilder(" MINDOMESTICINTERNET ");
    private final StringBuilder columnMaxDomesticInternet = new StringBuilder(" MAXDOMESTICINTERNET ");
    private final StringBuilder columnAvgDomesticInternet = new StringBuilder(" AVGDOMESTICINTERNET ");
    private final StringBuilder columnDeltaDomesticInternet = new StringBuilder(" DELTADOMESTICINTERNET ");
    private final StringBuilder columnLeadDeltaDomesticInternet = new StringBuilder(" LEADDELTADOMESTICINTERNET ");
    /**
     * Names for abroadCall filters.
     */
    private final StringBuilder columnMinAbroadCall = new StringBuilder(" MINABROADCALL ");
    private final StringBuilder columnMaxAbroadCall = new StringBuilder(" MAXABROADCALL ");
    private final StringBuilder columnAvgAbroadCall = new StringBuilder(" AVGABROADCALL ");
    private final StringBuilder columnDeltaAbroadCall = new StringBuilder(" DELTAABROADCALL ");
    private final StringBuilder columnLeadDeltaAbroadCall = new StringBuilder(" LEADDELTAABROADCALL ");
    /**
     * Names for abroadSms filters.
     */
    private final StringBuilder columnMinAbroadSms = new StringBuilder(" MINABROADSMS ");
    private final StringBuilder columnMaxAbroadSms = new StringBuilder(" MAXABROADSMS ");
    private final StringBuilder columnAvgAbroadSms = new StringBuilder(" AVGABROADSMS ");
    private final StringBuilder columnDeltaAbroadSms = new StringBuilder(" DELTAABROADSMS ");
    private final StringBuilder columnLeadDeltaAbroadSms = new StringBuilder(" LEADDELTAABROADSMS ");
    /**
     * Names for roamingCall filters.
     */
    private final StringBuilder columnMinRoamingCall = new StringBuilder(" MINROAMINGCALL ");
    private final StringBuilder columnMaxRoamingCall = new StringBuilder(" MAXROAMINGCALL ");
    private final StringBuilder columnAvgRoamingCall = new StringBuilder(" AVGROAMINGCALL ");
    private final StringBuilder columnDeltaRoamingCall = new StringBuilder(" DELTAROAMINGCALL ");
    private final StringBuilder columnLeadDeltaRoamingCall = new StringBuilder(" LEADDELTAROAMINGCALL ");
    /**
     * Names for roamingSms filters.
     */
    private final StringBuilder columnMinRoamingSms = new StringBuilder(" MINROAMINGSMS ");
    private final StringBuilder columnMaxRoamingSms = new StringBuilder(" MAXROAMINGSMS ");
    private final StringBuilder columnAvgRoamingSms = new StringBuilder(" AVGROAMINGSMS ");
    private final StringBuilder columnDeltaRoamingSms = new StringBuilder(" DELTAROAMINGSMS ");
    private final StringBuilder columnLeadDeltaRoamingSms = new StringBuilder(" LEADDELTAROAMINGSMS ");
    /**
     * Names for roamingInternet filters.
     */
    private final StringBuilder columnMinRoamingInternet = new StringBuilder(" MINROAMINGINTERNET ");
    private final StringBuilder columnMaxRoamingInternet = new StringBuilder(" MAXROAMINGINTERNET ");
    private final StringBuilder columnAvgRoamingInternet = new StringBuilder(" AVGROAMINGINTERNET ");
    private final StringBuilder columnDeltaRoamingInternet = new StringBuilder(" DELTAROAMINGINTERNET ");
    private final StringBuilder columnLeadDeltaRoamingInternet = new StringBuilder(" LEADDELTAROAMINGINTERNET ");
    /**
     * Closes the range-filter layer as E; the WHERE on the MIN or MAX delta columns follows it.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes the ROW_NUMBER layer as F and the totals layer around it as G. detailQueryBuilder
     * appends it whether or not detail filters exist.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,COMPANYNAME,COMPANYCODE, COMPANYID,BILLDATE, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,  RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Undated form of outerGroupByShowDate: the same folding without BILLDATE, so each company's
     * types above the limit become one 'DIGER' row.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Item totals added to the outer GROUP BY under a type filter, because the item column lists
     * select them ungrouped.
     */
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");
    /**
     * Closes the grouped layer, which also holds DENSERANK, as H; the unit min-max WHERE that
     * follows filters its rows.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    /**
     * Receives the template that Spring injects; the repository has no other dependencies.
     */
    public BillCompanyReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

    /**
     * Appends the final ORDER BY of the breakdown query, after the DENSERANK page filter. Each
     * order starts with DENSERANK, which already carries the requested company order from
     * sortDenseRank, so company blocks stay in page order. Next come the company total and then
     * the row value, both in the direction set by a leading "-" on the request sort, with
     * COMPANYID last. For "-cost" the text is " ORDER BY DENSERANK,TOTALBILLCOST DESC, BILLCOST
     * DESC, COMPANYID ".
     */
    private void sortDetails(final BillListReportRequest request, final StringBuilder result,
            final String tempSort, boolean showDate) {
        // tempSort is the sort key already stripped of its "-"; the direction is read again from
        // request.getSort().
        switch (tempSort) {
        case "organizationCode":
            result.append(" ORDER BY DENSERANK,COMPANYCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", COMPANYID ");
            break;
        case "organization":
        // "billDate" shares the organization order: company name, then TYPE, then BILLDATE when
        // dates are shown, all in the requested direction.
        case "billDate":
            result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            if (showDate) {
                result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            result.append(", COMPANYID ");
            break;
        // Line counts sort only by the company TOTALLINECOUNT after DENSERANK.
        case "lineCount":
            result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "billCount":
            result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", BILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "cost":
            result.append(" ORDER BY DENSERANK,TOTALBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", BILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "calculatedCost":
            result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "calculatedDiff":
            result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", CALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "interCompany":
            result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", INTERCOMPANY ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "domesticCall":
            result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "domesticSms":
            result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "domesticInternet":
            result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "roamingCall":
            result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "roamingSms":
            result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "roamingInternet":
            result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGINTERNET ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "daysAbroad":
            result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DAYSABROAD ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "abroadCall":
            result.append(" ORDER BY DENSERANK,TOTALABROADCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADCALL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "abroadSms":
            result.append(" ORDER BY DENSERANK,TOTALABROADSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADSMS ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID");
            break;
        case "itemCost":
            result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        case "itemDiscountedCost":
            result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
            break;
        default:
            // A custom column sorts by its company value optionalN and then its row value
            // optionalNDETAIL, but only when a definition has that placeholder. Otherwise the
            // request falls through to the alias or default order below.
            if (request.isHasCustomColumnDefinitions()) {
                if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional1")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional1").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional2")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional2").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional3")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional3").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional4")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional4").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                    result.append(" ORDER BY DENSERANK, ").append("optional5")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                            .append("optional5").append("DETAIL")
                            .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                            .append(", COMPANYID ");
                } else {
                    // With no bill item type filter the default order is company name, TYPE and,
                    // when dates are shown, BILLDATE, all ascending whatever the sort sign.
                    if (request.getBillItemTypeFilter() == null) {
                        result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                        if (showDate) {
                            result.append(", BILLDATE ");
                        }
                        result.append(", COMPANYID ");
                    } else {
                        // A bill item type alias sorts by its company total total_<alias> and then
                        // by the row value <alias>.
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        final int sortStart = result.length();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY DENSERANK, ").append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(", ")
                                        .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",COMPANYID ");
                                break;
                            }
                        }
                        // The fallback is added only when this call wrote no "ORDER BY", which
                        // means no alias matched tempSort.
                        result.append(result.indexOf("ORDER BY", sortStart) < 0
                                ? " ORDER BY DENSERANK, COMPANYNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    }
                }
            } else if (request.getBillItemTypeFilter() == null) {
                // Same default order as in the custom-column branch, used when the request has no
                // custom columns.
                result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                if (showDate) {
                    result.append(", BILLDATE ");
                }
                result.append(", COMPANYID ");
            } else {
                // Alias order without custom columns, with the same fallback as the branch above.
                final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                final int sortStart = result.length();
                for (final String alias : billItemTypeFilter.getAliases()) {
                    if (alias.equals(tempSort)) {
                        result.append(" ORDER BY DENSERANK, ").append("total_").append(alias)
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(", ")
                                .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",COMPANYID ");
                        break;
                    }
                }
                result.append(result.indexOf("ORDER BY", sortStart) < 0
                        ? " ORDER BY DENSERANK, COMPANYNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
            }
            break;
        }
    }

    /**
     * Reads one dynamic column for a mapper. Type "d" formats a double with decimalPosition, and
     * any other type returns the raw int. A NULL becomes a formatted 0.0 for "d" columns. For
     * count columns it becomes "" on a folded 'DIGER' row, so the merged row shows no count, and
     * "0" otherwise.
     */
    private Object getFormattedValue(final ResultSet resultSet, final String columnName, final String columnType,
                                     final Integer decimalPosition) throws SQLException {
        // getObject is read first because getDouble and getInt return 0 for SQL NULL, which would
        // hide the difference between missing and zero.
        final Object columnValue = resultSet.getObject(columnName);
        if (columnValue == null) {
            if (columnType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimalPosition);
            } else {
                // The list query has no TYPE column, so the lookup fails there and its count
                // columns fall back to "0".
                Object type = null;
                try {
                    type = resultSet.getObject("TYPE");
                } catch (final Exception e) {
                    // the result set may have no TYPE column
                }
                return (Objects.nonNull(type) && type.toString().equals("DIGER")) ? "" : "0";
            }

        }

        // The same formatting path as the fixed cost columns.
        if (columnType.equals("d")) {
            return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPosition);
        } else {
            return resultSet.getInt(columnName);
        }
    }
    // Lets an inline lambda that reads the result set compute a single value.
    @FunctionalInterface
    interface ResultSetProcessor {
        /**
         * Declared to throw SQLException so the lambdas can call ResultSet getters, which a
         * java.util.function.Supplier could not do without wrapping the checked exception.
         */
        Object process() throws SQLException;
    }
    /**
     * Runs the breakdown query and maps each row. The query is built with showBillDate, while the
     * mapper reads dates only through showDate, which is false for the "date" detail because that
     * breakdown already puts the date into TYPE. The :discount and :bulkDiscount values come from
     * the bundle keys Discount and Bulk_discount and fill two TYPE3 labels; no other value is
     * bound as a named parameter.
     */
    @Override
    public List<BillDetailReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {

        boolean showDate = showBillDate && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // isBreakdown is true for the title, linetype, userType and date details; under a type
        // filter only these keep their cost detail cells.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // Rounding digits for durations, defaulting to 0 when the request gives none; cost cells
        // pass the raw request value instead.
        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("discount",  bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount",  bundle.getString("Bulk_discount"));
        // The row mapper runs once per result row; its row index is unused.
        return jdbcTemplate.query(detailQueryBuilder(request, showBillDate, bundle).toString(), mapParams, (RowMapper<BillDetailReport>) (resultSet, i) -> {
            // A NULL company name stays null, and a NULL COMPANYID gives a null organizationId.
            final String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            final Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
            // The bill date captured once for the organization link: "-" when NULL, "" when dates
            // are not shown.
            final String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
            // At most five optional slots exist on the report, so seven custom definitions still
            // map five columns.
            final int numOptionalColumns =
                    request.isHasCustomColumnDefinitions()
                            ? Math.min(request.getCustomColumnDefinitions().size(), 5)
                            : 0;

            // tmp is a scratch report that only carries the three arrays filled by
            // resolveOptionalColumnValues. Index k is read below only when numOptionalColumns
            // exceeds k, and the arrays are created with that same capped length.
            final BillDetailReport tmp = new BillDetailReport();
            resolveOptionalColumnValues(request, tmp, resultSet);

            // LinkedHashMap keeps the alias order of the filter, so the dynamic columns come out
            // in the order requested.
            final Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
            final Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                // For each alias the row value, the company total total_<alias> and the grand
                // total grand_total_<alias> are read; aliases naming itemBillCount are integer
                // counts, the others doubles.
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    String totalPlaceholder = "total_" + alias;

                    Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());

                    dynamicDetailValues.put(alias, detailValue);
                    dynamicValues.put(alias, columnValue);
                    // Grand totals are keyed by the grand_total_ name rather than the bare alias.
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }


            // Builds one report row from two levels of the result: the *Detail fields hold the
            // TYPE row's values, the plain fields hold company TOTAL columns, and the grandTotal
            // fields repeat on every row. Usage cells give null for 0 as well as for NULL.
            // Durations are rounded to digit places before DateTimeUtility formats them, and data
            // volumes go through readableInternetSize. Under a type filter the cost detail cells
            // are null unless the detail is a breakdown, and the item cost cells appear only under
            // a type filter.
            return BillDetailReport.builder()
                    .organization(((ResultSetProcessor) () -> {

                        // Exports get the plain name. When dates are shown the cell is a
                        // MultipleActionableData linking to the company with the row's bill date;
                        // otherwise it is an ActionableData link to the company.
                        if (Objects.nonNull(request.getExportDefinition()))
                            return (name);
                        else if (showDate)
                            return MultipleActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "company", name, value, billDate))
                                    .build();
                        else
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
                                    .build();
                    }).process())

                    .organizationId(value)
                    .organizationCode(
                            resultSet.getObject("COMPANYCODE") == null ? ""
                                    : resultSet.getString("COMPANYCODE")
                    )
                    .lineCountDetail(
                            resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                    .billCountDetail(
                            resultSet.getObject("BILLCOUNT") == null ? "-1"
                                    : String.valueOf(resultSet.getInt("BILLCOUNT"))
                    )
                    .costDetail(request.getHasTypeFilter() && !isBreakdown ? null
                            : resultSet.getObject("BILLCOST") == null ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .itemCostDetail(
                            request.getHasTypeFilter() ? (
                                    resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())
                            ) : null
                    )
                    .itemDiscountedCostDetail(
                            request.getHasTypeFilter() ? (
                                    resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                            ) : null
                    )

                    .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null
                            : resultSet.getObject("CALCULATEDDIFF") == null ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null
                            : resultSet.getObject("DISCOUNTEDCOST") == null ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .interCompanyDetail(
                            resultSet.getObject("INTERCOMPANY") == null || (resultSet.getDouble("INTERCOMPANY") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit)
                    )
                    .domesticCallDetail(
                            resultSet.getObject("DOMESTICCALL") == null || (resultSet.getDouble("DOMESTICCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit)
                    )
                    .domesticSmsDetail(
                            resultSet.getObject("DOMESTICSMS") == null || (resultSet.getInt("DOMESTICSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("DOMESTICSMS")))

                    .itemCost(request.getHasTypeFilter() ? (
                            resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())
                    ) : null)

                    .itemDiscountedCost(request.getHasTypeFilter() ? (
                            resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                    ) : null)

                    .domesticInternetDetail(
                            resultSet.getObject("DOMESTICINTERNET") == null || (resultSet.getDouble("DOMESTICINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )
                    .roamingCallDetail(
                            resultSet.getObject("ROAMINGCALL") == null || (resultSet.getDouble("ROAMINGCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit)
                    )
                    .roamingSmsDetail(
                            resultSet.getObject("ROAMINGSMS") == null || (resultSet.getInt("ROAMINGSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("ROAMINGSMS")))
                    .roamingInternetDetail(
                            resultSet.getObject("ROAMINGINTERNET") == null || (resultSet.getDouble("ROAMINGINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )
                    .daysAbroadDetail(
                            String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCallDetail(
                            resultSet.getObject("ABROADCALL") == null || (resultSet.getDouble("ABROADCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit)
                    )
                    .abroadSmsDetail(resultSet.getObject("ABROADSMS") == null || (resultSet.getInt("ABROADSMS") == 0) ? null
                            : String.valueOf(resultSet.getInt("ABROADSMS")))
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .dynamicValuesDetail(dynamicDetailValues)
                    .type1NullCheck(
                            resultSet.getInt("TYPE1NULLCHECK")
                    )
                    .type(
                            resultSet.getObject("TYPE") == null ? "-"
                                    : resultSet.getString("TYPE")
                    )
                    .billDate(((ResultSetProcessor) () -> {
                        // BILLDATE is read only when dates are shown, with "-" for NULL, matching
                        // the value used in the organization link.
                        if (showDate)
                            return (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE"));
                        else
                            return "";
                    }).process().toString())
                    .lineCount(
                            resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                    .billCount(
                            resultSet.getObject("TOTALBILLCOUNT") == null ? "-1"
                                    : String.valueOf(resultSet.getInt("TOTALBILLCOUNT"))
                    )
                    .cost(
                            resultSet.getObject("TOTALBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .calculatedDiff(
                            resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint())
                    )


                    .calculatedCost(
                            resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                    )
                    .interCompany(
                            resultSet.getObject("TOTALINTERCOMPANY") == null || (resultSet.getDouble("TOTALINTERCOMPANY") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")), digit)), request.getDurationType(), digit)
                    )
                    .domesticCall(
                            resultSet.getObject("TOTALDOMESTICCALL") == null || (resultSet.getDouble("TOTALDOMESTICCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")), digit)), request.getDurationType(), digit)
                    )
                    .domesticSms(
                            resultSet.getObject("TOTALDOMESTICSMS") == null || (resultSet.getInt("TOTALDOMESTICSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")))
                    .domesticInternet(
                            resultSet.getObject("TOTALDOMESTICINTERNET") == null || (resultSet.getDouble("TOTALDOMESTICINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )

                    .roamingCall(
                            resultSet.getObject("TOTALROAMINGCALL") == null || (resultSet.getDouble("TOTALROAMINGCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALROAMINGCALL")), digit)), request.getDurationType(), digit)
                    )
                    .roamingSms(
                            resultSet.getObject("TOTALROAMINGSMS") == null || (resultSet.getInt("TOTALROAMINGSMS") == 0) ? null
                                    : String.valueOf(resultSet.getInt("TOTALROAMINGSMS")))
                    .roamingInternet(
                            resultSet.getObject("TOTALROAMINGINTERNET") == null || (resultSet.getDouble("TOTALROAMINGINTERNET") == 0) ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                    )
                    .daysAbroad(
                            String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
                    .abroadCall(
                            resultSet.getObject("TOTALABROADCALL") == null || (resultSet.getDouble("TOTALABROADCALL") == 0) ? null
                                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALABROADCALL")), digit)), request.getDurationType(), digit)
                    )
                    .abroadSms(resultSet.getObject("TOTALABROADSMS") == null || (resultSet.getInt("TOTALABROADSMS") == 0) ? null
                            : String.valueOf(resultSet.getInt("TOTALABROADSMS")))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalItemBillCost(request.getHasTypeFilter() ? (Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? (Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .grandTotalBillCost((Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint())))
                    .grandTotalDiscountedCost((Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();

        });
    }

    /**
     * Runs the flat list query from queryBuilder and maps each row. There is no TYPE level: each
     * row is one company, or one company and bill date when isBillDate is set, and no named
     * parameters are bound. Paging happens in SQL with OFFSET and FETCH, so the returned list
     * holds one page, while RCOUNT and the GRANDTOTAL columns still describe every row.
     */
    @Override
    public List<BillDetailReport> getBillList(BillListReportRequest request, boolean isBillDate) {

        var billList = jdbcTemplate.query(
                queryBuilder(request, isBillDate).toString(), new MapSqlParameterSource(), (rs, rowNum) -> {
                    // COMPANYID falls back to 0 rather than null, so organizationId and the link
                    // value are never null in this list.
                    Long entityId = rs.getObject("COMPANYID") == null ? 0L : rs.getLong("COMPANYID");
                    var organizationName = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");

                    // Rounding digits for the duration columns, defaulting to 0.
                    int digitsAfterFloatPoint =
                            Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
                    // The bill date for the organization link: "-" when NULL, "" when the list is
                    // not by bill date.
                    String billDate = (isBillDate) ?
                            (rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE"))
                            : "";

                    // The same five-slot cap as in getBillDetail.
                    int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
                    BillDetailReport tmp = new BillDetailReport();
                    // Fills the optional arrays on the scratch report, read back below by index.
                    resolveOptionalColumnValues(request, tmp, rs);
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
                    // DYNAMIC VALUES HANDLE
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    if (billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {

                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // List rows read only the alias and its grand total; no total_ column
                            // exists at this level.
                            Object columnValue = getFormattedValue(rs, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(rs, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }
                    // The field rules follow getBillDetail's plain fields with these differences:
                    // a NULL BILLCOUNT stays null instead of "-1", LINECOUNT is read in both date
                    // modes and shows "" for NULL, and costs are shown even under a type filter.
                    // GRANDTOTALBILLCOUNT is read with getString, so it is neither formatted nor
                    // turned into 0.
                    return BillDetailReport.builder()
                            .organization(((ResultSetProcessor) () -> {

                                // Same three cell forms as in getBillDetail, chosen by export and
                                // bill-date mode.
                                if (Objects.nonNull(request.getExportDefinition()))
                                    return organizationName;
                                else if (isBillDate)
                                    return MultipleActionableData.builder()
                                            .text(organizationName)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                                    "organization",
                                                    "company",
                                                    organizationName,
                                                    entityId,
                                                    billDate)
                                            )
                                            .build();
                                else
                                    return ActionableData.builder()
                                            .text(organizationName)
                                            .values(ReportUtility.buildActionableDataValue(
                                                    "organization",
                                                    "company",
                                                    organizationName,
                                                    entityId))
                                            .build();
                            }).process())
                            .organizationId(entityId)
                            .lineCount((rs.getObject("LINECOUNT") == null ? "" : String.valueOf(rs.getInt("LINECOUNT"))))
                            .organizationCode((rs.getObject("COMPANYCODE") == null ? "" : rs.getString("COMPANYCODE")))
                            .billCount(
                                    (rs.getObject("BILLCOUNT") == null) ?
                                            null : String.valueOf(rs.getInt("BILLCOUNT"))
                            )
                            .cost(
                                    (rs.getObject("BILLCOST") == null) ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("BILLCOST")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .billDate(
                                    (((ResultSetProcessor) () -> {
                                        // Re-reads BILLDATE on each row for the cell text, "-" for
                                        // NULL.
                                        if (isBillDate) return rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE");
                                        return "";
                                    }).process()).toString()

                            )
                            .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

                            .dynamicValues(dynamicValues)
                            .interCompany(
                                    (rs.getObject("INTERCOMPANY") == null
                                            || rs.getDouble("INTERCOMPANY") == 0) ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(
                                            Double.toString(rs.getDouble("INTERCOMPANY")),
                                            digitsAfterFloatPoint
                                    )), request.getDurationType(), digitsAfterFloatPoint)
                            )
                            .domesticCall(
                                    (rs.getObject("DOMESTICCALL") == null
                                            || rs.getDouble("DOMESTICCALL") == 0) ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(
                                            Double.toString(rs.getDouble("DOMESTICCALL")),
                                            digitsAfterFloatPoint
                                    )), request.getDurationType(), digitsAfterFloatPoint)
                            )
                            .domesticSms(
                                    (rs.getObject("DOMESTICSMS") == null || rs.getInt("DOMESTICSMS") == 0) ?
                                            null : String.valueOf(rs.getInt("DOMESTICSMS"))
                            )
                            .domesticInternet(
                                    (rs.getObject("DOMESTICINTERNET") == null
                                            || rs.getDouble("DOMESTICINTERNET") == 0) ?
                                            null : ReportUtility.readableInternetSize(
                                            Double.valueOf(rs.getDouble("DOMESTICINTERNET")),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint())
                            )
                            .itemCost(request.getHasTypeFilter() ?
                                    (rs.getObject("ITEMBILLCOST") == null ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("ITEMBILLCOST")),
                                            request.getDigitsAfterFloatPoint())) : null
                            )
                            .itemDiscountedCost(request.getHasTypeFilter() ?
                                    (rs.getObject("ITEMDISCOUNTEDCOST") == null ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("ITEMDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint())) : null
                            )
                            .roamingCall(
                                    rs.getObject("ROAMINGCALL") == null
                                            || rs.getDouble("ROAMINGCALL") == 0 ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ROAMINGCALL")),
                                            digitsAfterFloatPoint)),
                                            request.getDurationType(), digitsAfterFloatPoint
                                    )
                            )
                            .roamingSms(
                                    rs.getObject("ROAMINGSMS") == null || rs.getInt("ROAMINGSMS") == 0 ?
                                            null : String.valueOf(rs.getInt("ROAMINGSMS"))
                            )
                            .roamingInternet(
                                    rs.getObject("ROAMINGINTERNET") == null
                                            || rs.getDouble("ROAMINGINTERNET") == 0 ?
                                            null : ReportUtility.readableInternetSize(
                                            Double.valueOf(rs.getDouble("ROAMINGINTERNET")),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .daysAbroad(
                                    String.valueOf(rs.getInt("DAYSABROAD"))
                            )
                            .abroadCall(
                                    rs.getObject("ABROADCALL") == null || rs.getDouble("ABROADCALL") == 0 ?
                                            null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ABROADCALL")),
                                            digitsAfterFloatPoint)),
                                            request.getDurationType(), digitsAfterFloatPoint
                                    )
                            )
                            .abroadSms(
                                    rs.getObject("ABROADSMS") == null || rs.getInt("ABROADSMS") == 0 ?
                                            null : String.valueOf(rs.getInt("ABROADSMS"))
                            )
                            .calculatedDiff(
                                    (rs.getObject("CALCULATEDDIFF") == null) ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("CALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .calculatedCost(
                                    (rs.getObject("DISCOUNTEDCOST") == null) ?
                                            null : Formatter.formatFloatingPoint(
                                            String.valueOf(rs.getDouble("DISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .type1NullCheck(rs.getInt("TYPE1NULLCHECK"))
                            .rCount(rs.getLong("RCOUNT"))

                            .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                            .grandTotalLineCount((rs.getObject("GRANDTOTALLINECOUNT") == null ? ""
                                    : String.valueOf(rs.getInt("GRANDTOTALLINECOUNT"))))
                            .grandTotalBillCount(rs.getString("GRANDTOTALBILLCOUNT"))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(
                                    String.valueOf(rs.getDouble("GRANDTOTALBILLCOST")),
                                    request.getDigitsAfterFloatPoint()
                            ))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(
                                    String.valueOf(rs.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()
                            ))
                            .grandTotalCalculatedDiff(
                                    Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            )
                            .grandTotalInternationalSms(String.valueOf(rs.getInt("GRANDTOTALABROADSMS")))
                            .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALABROADCALL")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALROAMINGCALL")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalRoamingSms(String.valueOf(rs.getInt("GRANDTOTALROAMINGSMS")))
                            .grandTotalRoamingInternet(
                                    ReportUtility.readableInternetSize(
                                            rs.getDouble("GRANDTOTALROAMINGINTERNET"),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint())
                            )
                            .grandTotalDaysAbroad(String.valueOf(rs.getInt("GRANDTOTALDAYSABROAD")))
                            .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALDOMESTICCALL")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMBILLCOST")),
                                    request.getDigitsAfterFloatPoint()) : null)
                            .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()) : null)
                            .grandTotalDomesticSms(String.valueOf(rs.getInt("GRANDTOTALDOMESTICSMS")))
                            .grandTotalDomesticInternet(
                                    ReportUtility.readableInternetSize(
                                            rs.getDouble("GRANDTOTALDOMESTICINTERNET"),
                                            request.getDataUnit(),
                                            request.getDigitsAfterFloatPoint())
                            )
                            .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALINTERCOMPANY")),
                                    digitsAfterFloatPoint)),
                                    request.getDurationType(), digitsAfterFloatPoint
                            ))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                }
        );
        return billList;
    }

/**
 * Fills the three optional-value arrays of report from the current row. For each of at most five
 * custom column definitions it reads the company value <placeholder>, the grand total
 * GRANDTOTAL<placeholder> and, when the request has a detail, the row value <placeholder>DETAIL.
 * Each value is formatted by the definition's base data type. With no custom columns it returns
 * without setting any array, which the mappers never read in that case.
 */
private void resolveOptionalColumnValues(BillListReportRequest request, BillDetailReport report, ResultSet resultSet) throws SQLException {
    if (!request.isHasCustomColumnDefinitions()) return;
    Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
    // The same five-slot cap as the mappers, so the arrays and the mappers' index checks agree.
    int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
    // DETAIL columns are read only when a detail is set, since only the breakdown query names
    // them.
    boolean hasDetail = Objects.nonNull(request.getDetail());
    Object optionalValues[] = new Object[numOptionalColumns];
    Object optionalDetailValues[] = new Object[numOptionalColumns];
    Object grandTotalOptionalValues[] = new Object[numOptionalColumns];

    for (int j = 0; j < numOptionalColumns; j++) {
        String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
        // A missing data type is set to "" on the request itself, because a switch on a null
        // String throws NullPointerException; "" then takes the integer default branch.
        if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
            request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
        }
        switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
            case "double": {
                // Names containing % are rates and go through CustomColumnBuilder.formatRateValue,
                // which receives the raw object, NULL included.
                boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                if (isRate) {
                    optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName),
                            digit);
                    grandTotalOptionalValues[j] = CustomColumnBuilder
                            .formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName),
                                    digit);
                    if (hasDetail) {
                        optionalDetailValues[j] = CustomColumnBuilder
                                .formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), digit);
                    }
                } else {
                    // Plain doubles keep a zero company value and format it, but turn a zero or
                    // NULL grand total or detail value into null, as the other branches do.
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null ? null
                            : Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                    request.getDigitsAfterFloatPoint());
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null
                            && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0
                                    ? Formatter.formatFloatingPoint(
                                            String.valueOf(
                                                    resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                            request.getDigitsAfterFloatPoint())
                                    : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null
                                && resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0
                                        ? Formatter.formatFloatingPoint(
                                                String.valueOf(
                                                        resultSet.getDouble(columnPlaceholderName + "DETAIL")),
                                                request.getDigitsAfterFloatPoint())
                                        : null;
                    }
                }
            }
                break;
            case "duration":
                // Durations: NULL and 0 give null; other values are rounded to digit places and
                // then passed to setDurationOfBillReports with the request's duration type.
                optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null
                        && resultSet.getDouble(columnPlaceholderName) != 0
                                ? DateTimeUtility.setDurationOfBillReports(Double
                                        .valueOf(Formatter.formatFloatingPoint(
                                                Double.toString(resultSet.getDouble(columnPlaceholderName)),
                                                digit)),
                                        request.getDurationType(), digit)
                                : null;
                grandTotalOptionalValues[j] = resultSet
                        .getObject("GRANDTOTAL" + columnPlaceholderName) != null
                        && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0
                                ? DateTimeUtility.setDurationOfBillReports(Double
                                        .valueOf(Formatter.formatFloatingPoint(
                                                Double.toString(
                                                        resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                                digit)),
                                        request.getDurationType(), digit)
                                : null;
                if (hasDetail) {
                    optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null
                            && resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0
                                    ? DateTimeUtility.setDurationOfBillReports(Double
                                            .valueOf(Formatter.formatFloatingPoint(
                                                    Double.toString(
                                                            resultSet.getDouble(columnPlaceholderName + "DETAIL")),
                                                    digit)),
                                            request.getDurationType(), digit)
                                    : null;
                }
                break;

            case "byte":
                // Byte volumes go through readableInternetSize with the request's data unit; NULL
                // and 0 give null.
                optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null
                        && resultSet.getDouble(columnPlaceholderName) != 0
                                ? ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName),
                                        request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                : null;
                grandTotalOptionalValues[j] = resultSet
                        .getObject("GRANDTOTAL" + columnPlaceholderName) != null
                        && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0
                                ? ReportUtility.readableInternetSize(
                                        resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName),
                                        request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                : null;
                if (hasDetail) {
                    optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null
                            && resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0
                                    ? ReportUtility.readableInternetSize(
                                            resultSet.getDouble(columnPlaceholderName + "DETAIL"),
                                            request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                    : null;
                }
                break;

            default:
                // Any other type, including "" from above, is read as an int and shown as its
                // decimal text; NULL and 0 give null.
                optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null
                        && resultSet.getInt(columnPlaceholderName) != 0
                                ? String.valueOf(resultSet.getInt(columnPlaceholderName))
                                : null;
                grandTotalOptionalValues[j] = resultSet
                        .getObject("GRANDTOTAL" + columnPlaceholderName) != null
                        && resultSet.getInt("GRANDTOTAL" + columnPlaceholderName) != 0
                                ? String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName))
                                : null;
                if (hasDetail) {
                    optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null
                            && resultSet.getInt(columnPlaceholderName + "DETAIL") != 0
                                    ? String.valueOf(
                                            resultSet.getInt(columnPlaceholderName + "DETAIL"))
                                    : null;
                }
                break;
        }
    }

    // Stores the arrays on the scratch report, where the mapper copies index k into optional field
    // k + 1.
    report.setOptionalValueCollector(optionalValues);
    report.setOptionalDetailValueCollector(optionalDetailValues);
    report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
}

/**
 * Assembles the flat list SQL from the outside in: the count layer with grand totals, the column
 * layer with averages, a DISTINCT layer of company (and bill date) sums, and the per-line subquery
 * over Lines, Company, the BILLCOUNT join and the line-count join. The NO_DATA, bill-date and
 * company-only branches each pick a matching fragment set, since their partitions and GROUP BY
 * lists must agree. The unit min-max WHERE, the ORDER BY from sort and OFFSET/FETCH paging finish
 * the text.
 */
private StringBuilder queryBuilder(BillListReportRequest request, Boolean isBillDate) {

    // BillReportsFilter supplies the WHERE text: getLinesWhereClause goes inside the subqueries
    // that read Lines alone, and getWhereClause goes after the joined tables.
    BillReportsFilter filter = new BillReportsFilter();
    StringBuilder result = new StringBuilder();

    // tempSort is the sort key without a leading "-", and the "-" is read again from
    // request.getSort() wherever ASC or DESC is chosen; "-cost" gives tempSort "cost" and DESC.
    String tempSort = request.getSort();
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
        tempSort = request.getSort().substring(1);
    }
    // Both flags compare the key with every hyphen removed, so "-itemCost" matches "itemCost".
    boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
    boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
        tempSort = request.getSort().substring(1);
    }
    // Item-cost sorts need columns that only the type-filter fragments define, so without a type
    // filter the list sorts by organization instead.
    if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter())
        tempSort = "organization";

    // Each custom definition adds ", <formula> <placeholder>" to the column layer and ", <grand
    // total formula> GRANDTOTAL<placeholder>" to the count layer. resolveOptionalColumnValues
    // reads back the same names, such as optional1 and GRANDTOTALoptional1.
    StringBuilder customColumnFormulasAndNames = new StringBuilder();
    StringBuilder customColumnNames = new StringBuilder();
    StringBuilder customGrandTotalColumnNames = new StringBuilder();
    if (request.isHasCustomColumnDefinitions()) {
        for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
            customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ")
                    .append(customColumnDefinition.getColumnPlaceholderName());
            customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
            customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                    .append(" GRANDTOTAL")
                    .append(customColumnDefinition.getColumnPlaceholderName());
        }
    }

    // Bill item type filter fragments, built index by index from getInnerSelect, getAliases and
    // getAggregations, which must hold at least as many entries as getInnerSelect. For each index
    // they hold the alias for the column layer, the inner expression for the per-line subquery,
    // the aggregation windowed per company (and bill date) under the alias, and the aggregation
    // over all rows as grand_total_<alias>. Aggregation SUM(x) with alias a gives "SUM(x) OVER
    // (PARTITION BY COMPANYID, BILLDATE) a, ".
    StringBuilder billItemTypeFilterColumns = new StringBuilder();
    StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
    StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
    StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
    StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
    if (billItemTypeFilter != null) {
        for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
            billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
            billItemTypeFilterInnerColumns
                    .append(", ")
                    .append(billItemTypeFilter.getInnerSelect().get(idx));
            billItemTypeFilterSumPartitionByOrgDate.append(billItemTypeFilter.getAggregations().get(idx))
                    .append(" OVER (PARTITION BY COMPANYID, BILLDATE) ")
                    .append(billItemTypeFilter.getAliases().get(idx))
                    .append(", ");
            billItemTypeFilterSumPartitionByOrg.append(billItemTypeFilter.getAggregations().get(idx))
                    .append(" OVER (PARTITION BY COMPANYID) ")
                    .append(billItemTypeFilter.getAliases().get(idx))
                    .append(", ");
            billItemTypeFilterGrandTotal
                    .append(", ")
                    .append(billItemTypeFilter.getAggregations().get(idx))
                    .append(" OVER () ")
                    .append("grand_total_")
                    .append(billItemTypeFilter.getAliases().get(idx));
        }
    }
    // The count layer matches the type filter, so its item grand totals exist only where the inner
    // layers define the item columns.
    result.append(
            request.getHasTypeFilter() ? outerCountSelectItem
                    : outerCountSelect)
            .append(billItemTypeFilterGrandTotal)
            .append(customGrandTotalColumnNames)
            .append(fromSelectList);
    // Companies without data: zero measures straight from Company, one row per company after
    // groupByNoData.
    if (Objects.nonNull(request.getSubscribers())
            && request.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue())) {
        result.append(outerSelectBill)
                .append(customColumnFormulasAndNames)
                .append(selectDistinct)
                .append(queryNoData)
                .append(filter.getWhereClause(request))
                .append(groupByNoData);
    } else if (isBillDate) {
        // Bill-date list: date-partitioned sums, NULL line counts, and a BILLDATE that is either
        // the full date or the month start.
        result.append(
                request.getHasTypeFilter() ? outerSelectItem
                        : outerSelect)
                .append(billItemTypeFilterColumns)
                .append(customColumnFormulasAndNames)
                .append(selectDistinct);
        if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
            result.append(fullDate);
        } else {
            result.append(monthDate);
        }
        // The inner part, in order: item or plain sums, the cost columns, the dynamic inner
        // expressions, the Lines FROM with BILLCOUNT, the bill item joins under a type filter, the
        // NULL line counts, the WHERE, and the per-line GROUP BY.
        result
                .append(billItemTypeFilterSumPartitionByOrgDate)
                .append(request.getHasTypeFilter() ? queryItem : query)
            .append(request.getHasTypeFilter() ? itemsBillCost : itemsBillCostLines)
            .append(billItemTypeFilterInnerColumns)
            .append(fromTables)
            .append(filter.getLinesWhereClause(request))
            .append(closeInnerQuery)
            .append(request.getHasTypeFilter() ? joinBillItems : "")
            .append(joinLineCountShowDate)
                .append(filter.getWhereClause(request))
                .append(groupBy)
                .append(linesBillCostGroupBy);
    } else {
        // Company-only list: company-partitioned sums and real line counts. Under a type filter
        // the line-count subquery also joins the bill items and is filtered with getWhereClause;
        // otherwise it is filtered with getLinesWhereClause on Lines alone.
        result.append(
            request.getHasTypeFilter() ? outerSelectBillItem
                : outerSelectBill)
            .append(billItemTypeFilterColumns)
            .append(customColumnFormulasAndNames)
            .append(selectDistinct)
            .append(billItemTypeFilterSumPartitionByOrg)
            .append(request.getHasTypeFilter() ? queryBillItem : queryBill)
            .append(request.getHasTypeFilter() ? itemsBillCost : itemsBillCostLines)
                .append(billItemTypeFilterInnerColumns)
                .append(fromTablesWithoutDate)
                .append(filter.getLinesWhereClause(request))
                .append(closeInnerQuery)
            .append(request.getHasTypeFilter() ? joinBillItems : "")
            .append(joinLineCountHideDate)
                .append(request.getHasTypeFilter() ? joinBillItems : "")
            .append(
                request.getHasTypeFilter() ? filter.getWhereClause(request)
                    : filter.getLinesWhereClause(request))
                .append(closeLineCountJoin)
                .append(filter.getWhereClause(request))
                .append(groupByBill)
                .append(linesBillCostGroupBy);
    }
    // Closes the per-line subquery and the DISTINCT layer.
    result.append(closeSelect);
    // Closes the column layer as C and applies BillReportsUtility's unit min-max filter to the
    // computed values, passing false for both flags.
    result.append(closeCountQuery).append(BillReportsUtility
            .unitMinMaxValueFilterWhereClause(request, false, false));
    // SQL Server accepts OFFSET and FETCH only after an ORDER BY, which sort appends here.
    sort(request, result, tempSort, isBillDate);
    ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
    boolean existsTop = !request.getPage().equals(1)
            && Objects.nonNull(request.getTop())
            && (request.getPerPage() * request.getPage()) > request.getTop();
    // Pages by rows, with the offset and fetch size taken from ReportHelper for this request.
    result.append(" OFFSET ")
            .append(ReportHelper.resolveOffset(request))
            .append(" ROWS FETCH NEXT ")
            .append(ReportHelper.resolveFetch(request))
            .append(" ROWS ONLY");
    // Logs the full SQL at debug level.
    getLogger().debug("QUERY:: " + result);
    return result;

}

    /**
     * Writes a value into a quoted SQL literal by doubling each single quote, so a'b becomes a''b.
     * A null value becomes the text null.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    // Builds the paged detail query of the company bill report.
    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        // A new filter per call supplies the WHERE text for the main select and the count
        // subqueries.
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();

        // Hyphen-free comparison, as in queryBuilder, to spot item-cost sorts.
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort())) {
            if (request.getSort().startsWith("-")) {
                tempSort = request.getSort().substring(1);
            }
        }

        // Without a type filter the item columns do not exist, so item sorts fall back to
        // organization order.
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {

            tempSort = "organization";
        }

        // typeFilter selects the item variant of each layer fragment.
        boolean typeFilter = request.getHasTypeFilter();
        // True for any set detail except "date"; it selects the dated or undated grand-total and
        // column layers.
        boolean isNotDateDetail = Objects.nonNull(request.getDetail()) && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");

        // isBreakdown marks the details that split by line attributes or date rather than by bill
        // item type.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail())
                && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        // Five custom-column fragments: the row formula aliased <placeholder>DETAIL for the
        // ROW_NUMBER layer, SUM(<placeholder>DETAIL) for the grouped column layer, the bare
        // placeholder for the GROUP BY, the company total formula and the grand total formula.
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // Bill item type and bill item details replace each custom row formula with a literal
        // zero, giving ", 0 AS  optional1DETAIL". The detail cells are then zero, which
        // resolveOptionalColumnValues shows as null.
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3",
                "Billitem").contains(request.getDetail());
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                // ":detail" in the total formula becomes the partition list, for example PARTITION
                // BY :detail turns into PARTITION BY COMPANYID, BILLDATE when dates are shown.
                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail", "COMPANYID" + (showBillDate ? ", BILLDATE" : "")))
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        StringBuilder billItemTypeFilterDetail = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        // For each filter index this collects the alias and total alias for the column lists, the
        // aggregation per company, date and TYPE under the alias, the inner expression, and the
        // join text for dated or undated queries.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(idx));
                billItemTypeFilterSumPartition.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY COMPANYID").append(showBillDate ? ", BILLDATE" : "")
                        .append(", TYPE) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemFilterJoinColumns.append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx)
                        : billItemTypeFilter.getJoinWoBillDate().get(idx));
                // Aggregations that are not item bill counts get a company total total_<alias> and
                // a plain grand total over all rows.
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY COMPANYID").append(showBillDate ? ", BILLDATE" : "")
                            .append(") ").append("total_").append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    // Item bill counts are blanked on the folded 'DIGER' row. Their grand total
                    // divides the company total by the capped DISTINCTCOUNT before summing, as the
                    // undated outer layer does for TOTALBILLCOUNT.
                    billItemTypeFilterDetail.append(", ").append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ")
                            .append(billItemTypeFilter.getAggregations().get(idx)).append(" END ")
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(")
                            .append(billItemTypeFilter.getTotalAliases().get(idx)).append(" AS DECIMAL(19, 2)) / "
                                    + "(CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()"
                                    + ", 0) AS BIGINT) ").append("grand_total_").append(billItemTypeFilter.getAliases()
                                    .get(idx));
                }
            }
            // Total aliases that name item bill counts are carried through every layer, from the
            // inner select up to the column layer, so the grand total can read them.
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        // Starts with the @limit declaration and the outermost layer: divided grand totals for
        // non-date details and plain sums otherwise, each in its item form under a type filter.
        // The custom and dynamic grand totals follow, then two layers open, the second holding
        // DENSE_RANK.
        queryBuilder.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append("; ")
                .append(
                        isNotDateDetail
                                ? typeFilter ? outerOuterSelectDetailWithoutDateDetailItem :
                                outerOuterSelectDetailWithoutDateDetail
                                : typeFilter ? outerOuterSelectDetailItem : outerOuterSelectDetail)
                .append(customGrandTotalColumnNames).append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll).append(" FROM ( SELECT ").append(openDenseRank);

        // The rank also orders by BILLDATE only when dates are shown and the detail is not "date",
        // so each date of a company gets its own rank.
        sortDenseRank(request, queryBuilder, tempSort, showBillDate && isNotDateDetail);
        queryBuilder.append(closeDenseRank);
        if (showBillDate) {
            // Dated breakdowns blank the date of the folded 'DIGER' row.
            queryBuilder.append(selectBillDateLimit);
        }

        // Column layer: non-date, non-breakdown details use the WithoutDate lists; title,
        // linetype, userType, date and no detail use outerSelectDetail or its item form.
        queryBuilder.append(
                isNotDateDetail && !isBreakdown
                        ? typeFilter ? outerSelectDetailWithoutDateItem : outerSelectDetailWithoutDate
                        : typeFilter ? outerSelectDetailItem : outerSelectDetail).append(customDetailColumnNames)
                .append(customColumnNames).append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);

        // Totals layer: MAX-based usage totals for non-date, non-breakdown details, otherwise the
        // summed totals matching the date mode and the type filter.
        queryBuilder.append(
                isNotDateDetail && !isBreakdown
                        ? showBillDate ? selectSumWithoutDateDetailWithBillDate : selectSumWithoutDateDetail
                        : typeFilter
                                ? showBillDate ? selectSumItemDate : selectSumItem
                                : showBillDate ? selectSumDate : selectSum);

        // An extra cost-totals layer is added under a type filter unless the detail is a
        // breakdown, and without a type filter only for non-date, non-breakdown details.
        if (typeFilter) {
            queryBuilder.append(showBillDate
                    ? (isBreakdown ? "" : selectInnerSumWithoutDateDetailWithBillDateItem)
                    : (isBreakdown ? "" : selectInnerSumWithoutDateDetailItem));
        } else {
            queryBuilder.append(showBillDate
                    ? isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetailWithBillDate : ""
                    : isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetail : "");
        }

        // Company totals of custom and dynamic columns, then the ROW_NUMBER layer, whose open
        // SELECT * receives the custom row formulas.
        queryBuilder.append(customTotalColumnNames).append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithBillDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        // MIN_DELTA and MAX_DELTA filters need per-company MIN or MAX values over delta columns.
        // These go here, in the layer just outside the LEAD layer, which fromSelectAll then opens.
        // The text is written from the outermost select inward, so a column that reads another
        // layer's alias is written before that layer.
        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters()
                .stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) ||
                        DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                .collect(Collectors.toCollection(ArrayList::new));

        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                            setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());

                    case "cost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                            setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                    case "calculatedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                            setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                    case "calculatedDiff" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                            setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                    case "interCompany" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaInterCompany.toString(), setMinLeadDeltaInterCompany.toString(),
                            setMaxDeltaInterCompany.toString(), setMaxLeadDeltaInterCompany.toString());
                    case "domesticCall" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDomesticCall.toString(), setMinLeadDeltaDomesticCall.toString(),
                            setMaxDeltaDomesticCall.toString(), setMaxLeadDeltaDomesticCall.toString());
                    case "domesticSms" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDomesticSms.toString(), setMinLeadDeltaDomesticSms.toString(),
                            setMaxDeltaDomesticSms.toString(), setMaxLeadDeltaDomesticSms.toString());
                    case "domesticInternet" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDomesticInternet.toString(), setMinLeadDeltaDomesticInternet.toString(),
                            setMaxDeltaDomesticInternet.toString(), setMaxLeadDeltaDomesticInternet.toString());
                    case "roamingCall" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaRoamingCall.toString(), setMinLeadDeltaRoamingCall.toString(),
                            setMaxDeltaRoamingCall.toString(), setMaxLeadDeltaRoamingCall.toString());
                    case "roamingSms" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaRoamingSms.toString(), setMinLeadDeltaRoamingSms.toString(),
                            setMaxDeltaRoamingSms.toString(), setMaxLeadDeltaRoamingSms.toString());
                    case "roamingInternet" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaRoamingInternet.toString(), setMinLeadDeltaRoamingInternet.toString(),
                            setMaxDeltaRoamingInternet.toString(), setMaxLeadDeltaRoamingInternet.toString());
                    case "abroadCall" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaAbroadCall.toString(), setMinLeadDeltaAbroadCall.toString(),
                            setMaxDeltaAbroadCall.toString(), setMaxLeadDeltaAbroadCall.toString());
                    case "abroadSms" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaAbroadSms.toString(), setMinLeadDeltaAbroadSms.toString(),
                            setMaxDeltaAbroadSms.toString(), setMaxLeadDeltaAbroadSms.toString());
                    case "itemCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                            setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                            setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                    default -> {
                    }
                }
            }
            queryBuilder.append(fromSelectAll);
        }

        // Every delta-type filter needs the LEAD column of its delta; the indexOf check adds each
        // one once.
        if (request.isHasDetailValueFilters()) {
            // distinct() uses DetailValueFilters equality, so identical filters are handled once.
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1
                                        ? setLeadDeltaBillCount
                                        : "");

                        case "cost" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1
                                        ? setLeadDeltaBillCost
                                        : "");
                        case "calculatedCost" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1
                                        ? setLeadDeltaDiscountedCost
                                        : "");
                        case "calculatedDiff" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1
                                        ? setLeadDeltaCalculatedDiff
                                        : "");
                        case "interCompany" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaInterCompany.toString()) == -1
                                        ? setLeadDeltaInterCompany
                                        : "");
                        case "domesticCall" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaDomesticCall.toString()) == -1
                                        ? setLeadDeltaDomesticCall
                                        : "");
                        case "domesticSms" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaDomesticSms.toString()) == -1
                                        ? setLeadDeltaDomesticSms
                                        : "");
                        case "domesticInternet" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaDomesticInternet.toString()) == -1
                                        ? setLeadDeltaDomesticInternet
                                        : "");
                        case "roamingCall" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaRoamingCall.toString()) == -1
                                        ? setLeadDeltaRoamingCall
                                        : "");
                        case "roamingSms" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaRoamingSms.toString()) == -1
                                        ? setLeadDeltaRoamingSms
                                        : "");
                        case "roamingInternet" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaRoamingInternet.toString()) == -1
                                        ? setLeadDeltaRoamingInternet
                                        : "");
                        case "abroadCall" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaAbroadCall.toString()) == -1
                                        ? setLeadDeltaAbroadCall
                                        : "");
                        case "abroadSms" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaAbroadSms.toString()) == -1
                                        ? setLeadDeltaAbroadSms
                                        : "");
                        case "itemCost" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1
                                        ? setLeadDeltaItemBillCost
                                        : "");
                        case "itemDiscountedCost" -> queryBuilder.append(
                                queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1
                                        ? setLeadDeltaItemDiscountedCost
                                        : "");
                        default -> {
                        }
                    }
                }
            }
        }
        // Opens the DISTINCT layer that computes the min, max, average and delta windows over one
        // row per company and TYPE.
        queryBuilder.append(fromSelect).append(distinct);

        // Shown dates keep the raw BILLDATE here; monthDate can only be chosen one layer down.
        if (showBillDate) {
            queryBuilder.append(fullDate);
        }
        // The dynamic alias columns pass through this layer, and the item columns are added under
        // a type filter.
        queryBuilder.append(selectAndRowNumber).append(billItemTypeFilterColumns)
                .append(typeFilter ? selectAndRowNumberItem : "");

        // Adds one window column per filter column and function through setDetailColumns, so the
        // WHERE written later can test it.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(),
                            setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());

                    case "cost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(),
                            setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                    case "calculatedCost" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinDiscountedCost.toString(), setMaxDiscountedCost.toString(),
                            setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                    case "calculatedDiff" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinCalculatedDiff.toString(), setMaxCalculatedDiff.toString(),
                            setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());

                    case "interCompany" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinInterCompany.toString(), setMaxInterCompany.toString(),
                            setAvgInterCompany.toString(), setDeltaInterCompany.toString());
                    case "domesticCall" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinDomesticCall.toString(), setMaxDomesticCall.toString(),
                            setAvgDomesticCall.toString(), setDeltaDomesticCall.toString());
                    case "domesticSms" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinDomesticSms.toString(), setMaxDomesticSms.toString(),
                            setAvgDomesticSms.toString(), setDeltaDomesticSms.toString());

                    case "domesticInternet" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinDomesticInternet.toString(), setMaxDomesticInternet.toString(),
                            setAvgDomesticInternet.toString(), setDeltaDomesticInternet.toString());
                    case "roamingCall" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinRoamingCall.toString(), setMaxRoamingCall.toString(),
                            setAvgRoamingCall.toString(), setDeltaRoamingCall.toString());
                    case "roamingSms" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinRoamingSms.toString(), setMaxRoamingSms.toString(), setAvgRoamingSms.toString(),
                            setDeltaRoamingSms.toString());

                    case "roamingInternet" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinRoamingInternet.toString(), setMaxRoamingInternet.toString(),
                            setAvgRoamingInternet.toString(), setDeltaRoamingInternet.toString());
                    case "abroadCall" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinAbroadCall.toString(), setMaxAbroadCall.toString(), setAvgAbroadCall.toString(),
                            setDeltaAbroadCall.toString());
                    case "abroadSms" -> setDetailColumns(queryBuilder, detailValueFilters, setMinAbroadSms.toString(),
                            setMaxAbroadSms.toString(), setAvgAbroadSms.toString(), setDeltaAbroadSms.toString());
                    case "itemCost" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinItemBillCost.toString(), setMaxItemBillCost.toString(),
                            setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinItemDiscountedCost.toString(), setMaxItemDiscountedCost.toString(),
                            setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());
                    default -> {
                    }
                }
            }
        }

        // Next layer down: the date expression, the dynamic sums per company, date and TYPE, and
        // the per-TYPE sums. The text stops inside a select whose TYPE expression the switch below
        // writes.
        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate())
                    && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsShowDateWithItem : selectSumDetailsShowDate);
        } else {
            // Undated breakdowns pick the item-column sums under a type filter and the plain ones
            // otherwise.
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsHideDate : selectSumDetailsHideDateWithItem);
        }
        switch (request.getDetail()) {
            // Level-one bill item types: TYPE is the TYPE1 label, the inner select adds TYPE1 from
            // BillItemTypes, and the GROUP BY adds BIT.TYPE1.
            case "Billitemtype_L1" -> {
                queryBuilder.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns).append(innerSelectType1)
                        .append(remainingInnerSelect).append(billItemFilterJoinColumns);

                // Under a type filter without dates, BILLCOST comes from itemsValueBillCost, which
                // needs the linesValue join: line costs per company between the request's start
                // and end dates, quoted through escapeLiteral.
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                // The bill item joins are always added here, because TYPE comes from
                // BillItemTypes.
                queryBuilder.append(joinBillItems);

                // Number totals are NULL when dates are shown; otherwise they are counted over
                // lines filtered like the main select.
                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                // WHERE, then the per-line GROUP BY with the cost columns that match the chosen
                // cost fragment and the TYPE source column.
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines
                                : innerGroupByLinesDate).append(innerGroupByType1);
            }
            // Picks the level-two label: both level filters set give the combined label, a single
            // TYPE1 value shows only TYPE2, a single TYPE2 value shows only TYPE1, and anything
            // else gets the combined label.
            case "Billitemtype_L2" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder.append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter2);
                } else {
                    queryBuilder.append(type2RowDetail);
                }
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns).append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect).append(billItemFilterJoinColumns);

                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);

                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines
                                : innerGroupByLinesDate).append(innerGroupByType1).append(innerGroupByType2);
            }
            // Picks the level-three label: all three filters set give the full label; otherwise
            // the levels held to one value are dropped, so TYPE1 and TYPE3 each at one value leave
            // only TYPE2.
            case "Billitemtype_L3" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())
                        && Objects.nonNull(request.getType3())) {
                    queryBuilder.append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter12);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter23);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                    queryBuilder.append(type3RowDetailWithFilter3);
                } else {
                    queryBuilder.append(type3RowDetail);

                }
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns).append(innerSelectType1)
                        .append(innerSelectType2).append(innerSelectType3)
                        .append(remainingInnerSelect).append(billItemFilterJoinColumns);

                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);

                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines
                                : innerGroupByLinesDate).append(
                                innerGroupByType1)
                        .append(innerGroupByType2).append(innerGroupByType3);
            }
            // Bill item breakdown: TYPE is the item's LEVEL3, grouped with TYPE1.
            case "Billitem" -> {
                queryBuilder
                        .append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns).append(innerSelectType1)
                        .append(innerSelectLevel3).append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);

                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines
                                : innerGroupByLinesDate).append(innerGroupByType1).append(innerGroupByLevel3);
            }
            // Line type breakdown: the labels come from the bundle keys Voice, Data_Line, M2M,
            // Pos_Line and FCT_Line and are written into the CASE text.
            case "linetype" -> {
                queryBuilder.append(lineTypeRowDetail).append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType).append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                // The bill item joins are added only under a type filter, because the line type is
                // read from Lines.
                if (request.getHasTypeFilter()) {
                    queryBuilder
                            .append(joinBillItems);
                }

                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines
                                : innerGroupByLinesDate).append(innerGroupByLineType);
            }
            // Title breakdown: joinTitle brings in Users, and lines without a user group under
            // '-'.
            case "title" -> {
                queryBuilder.append(titleRowDetail).append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle).append(innerSelectNullType1Check)
                        .append(remainingInnerSelect).append(billItemFilterJoinColumns);

                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (request.getHasTypeFilter()) {
                    queryBuilder
                            .append(joinBillItems);
                }

                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                queryBuilder
                        .append(joinTitle).append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines
                                : innerGroupByLinesDate).append(innerGroupByTitle);
            }
            // User type breakdown: joinUserType brings in Users and UserTypes, and lines without a
            // user group under '-'.
            case "userType" -> {
                queryBuilder
                        .append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns).append(innerSelectUserType)
                        .append(innerSelectNullType1Check).append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (request.getHasTypeFilter()) {
                    queryBuilder
                            .append(joinBillItems);
                }

                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                queryBuilder
                        .append(joinUserType).append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByUserType);
            }
            // The "date" detail and any detail not listed above use the bill date text as TYPE,
            // either the month start or the full date.
            default -> {
                if (Objects.nonNull(request.getFullDate())
                        && request.getFullDate().equals(1)) {
                    queryBuilder
                            .append(fullBillDate);
                } else {
                    queryBuilder
                            .append(monthBillDate);
                }
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? itemsValueBillCost
                                : typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns).append(innerSelectNullType1Check)
                        .append(remainingInnerSelect).append(billItemFilterJoinColumns);

                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (request.getHasTypeFilter()) {
                    queryBuilder
                            .append(joinBillItems);
                }

                if (showBillDate) {
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }

                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                                ? innerGroupByLines
                                : innerGroupByLinesDate);
            }
        }

        // Carries the item bill count total aliases, then closes the five innermost layers.
        queryBuilder.append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);

        // Detail value filters become WHERE clauses on the layers just closed.
        if (request.isHasDetailValueFilters()) {
            // Works on a copy so that the shared rangeDeltaGroupBy fragment keeps its text for
            // later queries.
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters()
                    .stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) &&
                            !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                    .collect(Collectors.toCollection(ArrayList::new));

            // Plain filters (MIN, MAX, AVERAGE, DELTA) become one WHERE joined by AND over the
            // window columns passed up from the inner layers.
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "interCompany" -> handleInterCompanyDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "domesticCall" -> handleDomesticCallDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "domesticSms" -> handleDomesticSmsDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "domesticInternet" -> handleDomesticInternetDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "roamingCall" -> handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);

                        case "roamingSms" -> handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingInternet" -> handleRoamingInternetDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "abroadCall" -> handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadSms" -> handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf,
                                queryBuilder, rangeDeltaGroupByBuilder);
                        default -> {
                        }
                    }
                }
            }

            // Range filters test per-company MIN or MAX of deltas defined in the layer above. That
            // layer is grouped by the range GROUP BY, closed as E, and filtered there.
            if (!rangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(rangeDeltaGroupByBuilder).append(closeDetailFilters).append(" WHERE ");
                // Snapshot of the GROUP BY as written. The loop below appends each filter's delta
                // and lead-delta names to the builder, and the replace afterwards swaps the
                // written copy for the extended text, so a MIN_DELTA filter on cost adds
                // DELTABILLCOST and LEADDELTABILLCOST to the grouping.
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "interCompany" -> handleInterCompanyDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "domesticCall" -> handleDomesticCallDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "domesticSms" -> handleDomesticSmsDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "domesticInternet" -> handleDomesticInternetDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "roamingCall" -> handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);

                        case "roamingSms" -> handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingInternet" -> handleRoamingInternetDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "abroadCall" -> handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadSms" -> handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf,
                                queryBuilder, rangeDeltaGroupByBuilder);
                        default -> {
                        }
                    }
                }
                // Rebuilds the query with the extended GROUP BY in place of the snapshot.
                queryBuilder = new StringBuilder(queryBuilder.toString()
                        .replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder));
            }
        }
        // " ) K " closes the extra totals layer that non-date, non-breakdown details add.
        queryBuilder.append(closeAllDetailFilters).append(isNotDateDetail && !isBreakdown ? " ) K " : "");

        // Groups and folds the TYPE rows, keeping BILLDATE when dates are shown.
        if (showBillDate) {
            queryBuilder
                    .append(outerGroupByShowDate);
        } else {
            queryBuilder
                    .append(outerGroupByHideDate);
        }

        // Adds the item totals to the GROUP BY under a type filter.
        queryBuilder.append(typeFilter ? outerGroupByItem : "");

        queryBuilder
                .append(customColumnNames).append(billItemFilterTotalColumns)
                .append(closeGroupBy).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false,
                        true)).append(closeAll);
        // The number of ranks per page, from ReportHelper.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage(),
                request.getTop());

        final boolean existTop = Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop();
        // Pages by company rank, not by row. If count is 10, page 3 selects DENSERANK 21 to 30;
        // with top 25, 10 times 3 exceeds it, so the upper bound becomes 25. A page can hold many
        // more than 10 rows, since each rank covers all TYPE rows of a company.
        queryBuilder.append(" WHERE DENSERANK BETWEEN ").append((request.getPage() - 1) * count + 1).append(" AND ")
                .append(existTop ? request.getTop() : (count * request.getPage()));

        // The final ORDER BY keeps rank order and sorts rows within each company.
        sortDetails(request, queryBuilder, tempSort, showBillDate);
        // Logs the full SQL at debug level.
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }
    /**
     * Like setDetailColumns, except that a delta-type filter appends the delta and its lead column
     * as one string, which is checked for presence as a pair.
     */
    private void appendLimitedDetailColumns(StringBuilder queryBuilder,
                                            DetailValueFilters detailValueFilters,
                                            String min,
                                            String max,
                                            String avg,
                                            String delta,
                                            String leadDelta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {

            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }
    /**
     * Adds the per-company MIN or MAX columns over a delta and its lead for a MIN_DELTA or
     * MAX_DELTA filter. Each is skipped when already in the builder, and any other function adds
     * nothing.
     */
    private void appendRangeDetailColumns(StringBuilder queryBuilder,
                                          String function,
                                          String minDelta,
                                          String minLeadDelta,
                                          String maxDelta,
                                          String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }

    /**
     * Appends the window column for one filter function (MIN, MAX, AVERAGE, or the delta for any
     * delta kind), skipping it when the same text is already in the builder. Two filters on the
     * same column and function therefore add the column once; any other function adds nothing.
     */
    private void setDetailColumns(StringBuilder queryBuilder,
                                  DetailValueFilters detailValueFilters,
                                  String min,
                                  String max,
                                  String avg,
                                  String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {

            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
        }
    }
    /**
     * Passes the billCount column names to buildBetweenClause; each handle method below does the
     * same for its own column.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters,
                                             StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinBillCount.toString(),
                this.columnMaxBillCount.toString(),
                this.columnAvgBillCount.toString(),
                this.columnDeltaBillCount.toString(),
                this.columnLeadDeltaBillCount.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Cost filter: the BILLCOST column names.
     */
    private void handleCostDetailClause(DetailValueFilters detailValueFilters,
                                        StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinBillCost.toString(),
                this.columnMaxBillCost.toString(),
                this.columnAvgBillCost.toString(),
                this.columnDeltaBillCost.toString(),
                this.columnLeadDeltaBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * calculatedCost filter: the DISCOUNTEDCOST column names.
     */
    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters,
                                                  StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDiscountedCost.toString(),
                this.columnMaxDiscountedCost.toString(),
                this.columnAvgDiscountedCost.toString(),
                this.columnDeltaDiscountedCost.toString(),
                this.columnLeadDeltaDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * calculatedDiff filter: the CALCULATEDDIFF column names.
     */
    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters,
                                                  StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinCalculatedDiff.toString(),
                this.columnMaxCalculatedDiff.toString(),
                this.columnAvgCalculatedDiff.toString(),
                this.columnDeltaCalculatedDiff.toString(),
                this.columnLeadDeltaCalculatedDiff.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * interCompany filter: the INTERCOMPANY column names.
     */
    private void handleInterCompanyDetailClause(DetailValueFilters detailValueFilters,
                                                StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinInterCompany.toString(),
                this.columnMaxInterCompany.toString(),
                this.columnAvgInterCompany.toString(),
                this.columnDeltaInterCompany.toString(),
                this.columnLeadDeltaInterCompany.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * domesticCall filter: the DOMESTICCALL column names.
     */
    private void handleDomesticCallDetailClause(DetailValueFilters detailValueFilters,
                                                StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDomesticCall.toString(),
                this.columnMaxDomesticCall.toString(),
                this.columnAvgDomesticCall.toString(),
                this.columnDeltaDomesticCall.toString(),
                this.columnLeadDeltaDomesticCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * itemCost filter: the ITEMBILLCOST column names, present only under a type filter.
     */
    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters,
                                            StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinItemBillCost.toString(),
                this.columnMaxItemBillCost.toString(),
                this.columnAvgItemBillCost.toString(),
                this.columnDeltaItemBillCost.toString(),
                this.columnLeadDeltaItemBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * itemDiscountedCost filter: the ITEMDISCOUNTEDCOST column names.
     */
    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters,
                                                      StringBuilder queryBuilder,
                                                      StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinItemDiscountedCost.toString(),
                this.columnMaxItemDiscountedCost.toString(),
                this.columnAvgItemDiscountedCost.toString(),
                this.columnDeltaItemDiscountedCost.toString(),
                this.columnLeadDeltaItemDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * domesticSms filter: the DOMESTICSMS column names.
     */
    private void handleDomesticSmsDetailClause(DetailValueFilters detailValueFilters,
                                               StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDomesticSms.toString(),
                this.columnMaxDomesticSms.toString(),
                this.columnAvgDomesticSms.toString(),
                this.columnDeltaDomesticSms.toString(),
                this.columnLeadDeltaDomesticSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * domesticInternet filter: the DOMESTICINTERNET column names.
     */
    private void handleDomesticInternetDetailClause(DetailValueFilters detailValueFilters,
                                                    StringBuilder queryBuilder,
                                                    StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinDomesticInternet.toString(),
                this.columnMaxDomesticInternet.toString(),
                this.columnAvgDomesticInternet.toString(),
                this.columnDeltaDomesticInternet.toString(),
                this.columnLeadDeltaDomesticInternet.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * roamingCall filter: the ROAMINGCALL column names.
     */
    private void handleRoamingCallDetailClause(DetailValueFilters detailValueFilters,
                                               StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinRoamingCall.toString(),
                this.columnMaxRoamingCall.toString(),
                this.columnAvgRoamingCall.toString(),
                this.columnDeltaRoamingCall.toString(),
                this.columnLeadDeltaRoamingCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * roamingSms filter: the ROAMINGSMS column names.
     */
    private void handleRoamingSmsDetailClause(DetailValueFilters detailValueFilters,
                                              StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinRoamingSms.toString(),
                this.columnMaxRoamingSms.toString(),
                this.columnAvgRoamingSms.toString(),
                this.columnDeltaRoamingSms.toString(),
                this.columnLeadDeltaRoamingSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * roamingInternet filter: the ROAMINGINTERNET column names.
     */
    private void handleRoamingInternetDetailClause(DetailValueFilters detailValueFilters,
                                                   StringBuilder queryBuilder,
                                                   StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinRoamingInternet.toString(),
                this.columnMaxRoamingInternet.toString(),
                this.columnAvgRoamingInternet.toString(),
                this.columnDeltaRoamingInternet.toString(),
                this.columnLeadDeltaRoamingInternet.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * abroadCall filter: the ABROADCALL column names.
     */
    private void handleAbroadCallDetailClause(DetailValueFilters detailValueFilters,
                                              StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinAbroadCall.toString(),
                this.columnMaxAbroadCall.toString(),
                this.columnAvgAbroadCall.toString(),
                this.columnDeltaAbroadCall.toString(),
                this.columnLeadDeltaAbroadCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * abroadSms filter: the ABROADSMS column names.
     */
    private void handleAbroadSmsDetailClause(DetailValueFilters detailValueFilters,
                                             StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        this.buildBetweenClause(detailValueFilters,
                queryBuilder,
                this.columnMinAbroadSms.toString(),
                this.columnMaxAbroadSms.toString(),
                this.columnAvgAbroadSms.toString(),
                this.columnDeltaAbroadSms.toString(),
                this.columnLeadDeltaAbroadSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Writes the test for one filter and records the tested columns in the range GROUP BY. MIN,
     * MAX and AVERAGE test one column with BETWEEN, DELTA tests the delta or its lead, and
     * MIN_DELTA or MAX_DELTA test the company extremes of both.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters,
                                    StringBuilder queryBuilder,
                                    String columnMin,
                                    String columnMax,
                                    String columnAvg,
                                    String columnDelta,
                                    String columnLeadDelta,
                                    StringBuilder rangeDeltaGroupByBuilder) {
        // Matches the filter's function text against the DetailFilterFunctions values; text that
        // matches none maps to UNKNOWN and adds nothing.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst()
                .orElse(DetailFilterFunctions.UNKNOWN);
        // Text appended to the GROUP BY for delta filters, so both delta columns reach the layer
        // above.
        String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;
        switch (function) {
            case MIN:
                this.appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
                // The tested column is added to the range GROUP BY so it reaches the layer above.
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
                break;
            case MAX:
                this.appendBetweenClause(queryBuilder, columnMax, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
                break;
            case AVERAGE:
                this.appendBetweenClause(queryBuilder, columnAvg, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
                break;
            case DELTA:
                this.appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta, detailValueFilters.getMin(), detailValueFilters.getMax());
                // The pair is added only once, even when several delta filters use the same
                // column.
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            case MIN_DELTA:
            case MAX_DELTA:
                this.appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            default:
                break;
        }
    }

    /**
     * Turns a filter bound into plain numeric text. Surrounding spaces are trimmed, BigDecimal
     * throws NumberFormatException for text that is not a number, and toPlainString writes no
     * exponent: "1e3" becomes "1000" and " 2.50 " becomes "2.50". A null bound throws
     * NullPointerException.
     */
    private static String numericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Writes " (<column> BETWEEN <min> AND <max>) ", for example " ( MINBILLCOST  BETWEEN 10 AND
     * 20) "; BETWEEN includes both bounds.
     */
    private void appendBetweenClause(StringBuilder queryBuilder,
                                     String column,
                                     String min,
                                     String max) {
        queryBuilder.append(" (")
                .append(column)
                .append(between)
                .append(numericLiteral(min))
                .append(and)
                .append(numericLiteral(max))
                .append(") ");
    }

    /**
     * Keeps a row when its change from the previous TYPE or the next row's change falls in range,
     * so both sides of a jump survive. Costs of 10, 50 and 55 give deltas NULL, 40, 5 and lead
     * deltas 40, 5, NULL. With range 30 to 50 the first row passes through its lead, the second
     * through its delta, and the third fails.
     */
    private void appendDeltaClause(StringBuilder queryBuilder,
                                   String columnDelta,
                                   String columnLeadDelta,
                                   String min,
                                   String max) {
        String minValue = numericLiteral(min);
        String maxValue = numericLiteral(max);
        queryBuilder.append(" (")
                .append(" (")
                .append(columnDelta)
                .append(between)
                .append(minValue)
                .append(and)
                .append(maxValue)
                .append(") ")
                .append(or)
                .append(" (")
                .append(columnLeadDelta)
                .append(between)
                .append(minValue)
                .append(and)
                .append(maxValue)
                .append(") ")
                .append(") ");
    }

    /**
     * Builds the MIN_DELTA or MAX_DELTA test: MIN or MAX is joined to the stripped delta names,
     * giving MINDELTABILLCOST and MINLEADDELTABILLCOST, the columns that appendRangeDetailColumns
     * defined. A row passes when either company extreme is within the bounds. Any function other
     * than MIN_DELTA takes the MAX form.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder,
                                         DetailValueFilters dvf,
                                         String deltaColumn, String leadDeltaColumn) {
        String minValue = numericLiteral(dvf.getMin());
        String maxValue = numericLiteral(dvf.getMax());
        queryBuilder.append(" (");

        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()))
            queryBuilder.append(" MIN")
                    .append(deltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue)
                    .append(or)
                    .append(" MIN")
                    .append(leadDeltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue);
        else
            queryBuilder.append(" MAX")
                    .append(deltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue)
                    .append(or)
                    .append(" MAX")
                    .append(leadDeltaColumn.strip())
                    .append(between)
                    .append(minValue)
                    .append(and)
                    .append(maxValue);

        queryBuilder.append(") ");
    }


    /**
     * Appends the ORDER BY of the list query: the chosen column in the direction of a leading "-",
     * then COMPANYNAME and, for dated lists, BILLDATE as tie-breakers. "-cost" on a dated list
     * gives " ORDER BY BILLCOST DESC,COMPANYNAME ,BILLDATE ".
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // The NO_DATA list orders by name only; hasLength keeps an empty or null sort from being
        // read.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue())) {
            result.append(" ORDER BY COMPANYNAME ")
                    .append(StringUtils.hasLength(request.getSort()) && request.getSort().startsWith("-") ? "DESC" : "ASC");
        } else {
            switch (tempSort) {
                case "organization":
                    result.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(showDate ? ",BILLDATE " : "");
                    break;
                case "organizationCode":
                    result.append(" ORDER BY COMPANYCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "lineCount":
                    result.append(" ORDER BY LINECOUNT ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "billCount":
                    result.append(" ORDER BY BILLCOUNT ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                // Dated lists sort by BILLDATE first; undated lists have no date, so they sort by
                // name in the requested direction.
                case "billDate":
                    if (showDate) {
                        result.append(" ORDER BY BILLDATE ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
                    } else {
                        result.append(" ORDER BY COMPANYNAME ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    break;
                case "cost":
                    result.append(" ORDER BY BILLCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "calculatedCost":
                    result.append(" ORDER BY DISCOUNTEDCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "calculatedDiff":
                    result.append(" ORDER BY CALCULATEDDIFF ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "interCompany":
                    result.append(" ORDER BY INTERCOMPANY ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "domesticCall":
                    result.append(" ORDER BY DOMESTICCALL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "domesticSms":
                    result.append(" ORDER BY DOMESTICSMS ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "domesticInternet":
                    result.append(" ORDER BY DOMESTICINTERNET ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "roamingCall":
                    result.append(" ORDER BY ROAMINGCALL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "roamingSms":
                    result.append(" ORDER BY ROAMINGSMS ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "roamingInternet":
                    result.append(" ORDER BY ROAMINGINTERNET ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "daysAbroad":
                    result.append(" ORDER BY DAYSABROAD ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "abroadCall":
                    result.append(" ORDER BY ABROADCALL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "abroadSms":
                    result.append(" ORDER BY ABROADSMS ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "itemCost":
                    result.append(" ORDER BY ITEMBILLCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;
                case "itemDiscountedCost":
                    result.append(" ORDER BY ITEMDISCOUNTEDCOST ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                    break;

                // Custom columns sort by their placeholder alias when a definition has it; bill
                // item type aliases sort by the alias column; anything else sorts by name
                // ascending.
                default:
                    if (request.isHasCustomColumnDefinitions()) {
                        if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                            result.append(" ORDER BY ").append("optional1").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional2".equals(tempSort) &&
                                request.getCustomColumnDefinitions().stream()
                                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                                        .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                            result.append(" ORDER BY ").append("optional2").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional3".equals(tempSort)
                                && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                            result.append(" ORDER BY ").append("optional3").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional4".equals(tempSort)
                                && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                            result.append(" ORDER BY ").append("optional4").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if ("optional5".equals(tempSort)
                                && request.getCustomColumnDefinitions().stream()
                                .map(CustomColumnDefinition::getColumnPlaceholderName)
                                .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                            result.append(" ORDER BY ").append("optional5").
                                    append(request.getSort().startsWith("-") ?
                                            " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                        } else if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    result.append(" ORDER BY ").append(alias)
                                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            // no alias matched: fall back to ordering by company name
                            result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            result.append(" ORDER BY COMPANYNAME ASC").append(showDate ? ",BILLDATE " : "");
                        }
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",COMPANYNAME ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // no alias matched: fall back to ordering by company name
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY COMPANYNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                    break;
            }
        }
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK, which decides the company order of the pages. It uses
     * company-level columns (TOTAL values, name or code) plus COMPANYID, so each company, or each
     * company and date when showDate is set, gets exactly one rank.
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
                result.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                result.append(" ORDER BY COMPANYCODE ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            // The date order applies only when dates split the ranks; otherwise companies rank by
            // name.
            case "billDate":
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                } else {
                    result.append(" ORDER BY COMPANYNAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                }
                break;
            case "lineCount":
                result.append(" ORDER BY TOTALLINECOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY TOTALBILLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY TOTALINTERCOMPANY ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                result.append(" ORDER BY TOTALDOMESTICCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY TOTALDOMESTICSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY TOTALDOMESTICINTERNET ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY TOTALROAMINGCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY TOTALROAMINGSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY TOTALROAMINGINTERNET ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY TOTALDAYSABROAD ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY TOTALABROADCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY TOTALABROADSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;

            // Custom placeholders rank by their company value and aliases by total_<alias>; the
            // fallback is name and COMPANYID.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream()
                                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").
                                append(request.getSort().startsWith("-") ?
                                        " DESC " : " ASC ").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",COMPANYID ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // no alias matched: fall back to ordering by company name
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME, COMPANYID".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY COMPANYNAME ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            result.append(" ORDER BY ").append("total_").append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",COMPANYID ").append(showDate ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    // no alias matched: fall back to ordering by company name
                    result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY COMPANYNAME, COMPANYID".concat(showDate ? ",BILLDATE " : "") : "");
                } else {
                    result.append(" ORDER BY COMPANYNAME ASC").append(", COMPANYID ").append(showDate ? ",BILLDATE " : "");
                }
                break;
        }
    }

}
