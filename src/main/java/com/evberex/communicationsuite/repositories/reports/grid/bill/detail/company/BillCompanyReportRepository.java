package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring keeps this repository as a single shared instance, and its fragments are mutable
 * StringBuilders. Appending to one changes every later query, so copy a fragment before extending
 * it.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

	/**
	 * The select list starts without SELECT and ends mid-list, so it needs a prefix supplying
	 * SELECT DISTINCT. It also needs a suffix supplying BILLCOST and DISCOUNTEDCOST, because the
	 * outer sums read those names and the inner list never defines them. Window sums keep every
	 * input row and copy the partition total onto each one. Rows reduce to one per company and
	 * date only through DISTINCT.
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
	 * Opens a subquery that closeInnerQuery must close as T1. BILLCOUNT is the number of Lines
	 * rows for the same company and bill date.
	 */
	private final StringBuilder fromTables = new StringBuilder()
			.append(" FROM Lines L WITH (NOLOCK) ")
			.append(" LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID,BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");

	/**
	 * Same as fromTables, but BILLCOUNT counts a company's Lines rows across all dates.
	 */
	private final StringBuilder fromTablesWithoutDate = new StringBuilder()
			.append(" FROM Lines L WITH (NOLOCK) ")
			.append(" LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");

	/**
	 * LEFT JOIN keeps lines that have no bill items, whose item costs then come out NULL. Each
	 * item adds a row, repeating the line's own columns.
	 */
	private final StringBuilder joinBillItems = new StringBuilder()
			.append(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID ")
			.append("   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

	/**
	 * Mixes SUM with plain L columns, so the enclosing select needs a GROUP BY covering the
	 * non-aggregated columns. The ITEM* names feed queryItem and queryBillItem.
	 */
	private final StringBuilder itemsBillCost = new StringBuilder()
			.append(", SUM(BI.COST) ITEMBILLCOST, ")
			.append(" SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , ")
			.append(" L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");

	/**
	 * Bill cost comes from summed items instead of the line's own cost, under the same names the
	 * outer sums read.
	 */
	private final StringBuilder itemsBillCostitem = new StringBuilder()
			.append(", SUM(BI.COST)  BILLCOST, ")
			.append(" SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOST  ");

	private final StringBuilder itemsBillCostLines = new StringBuilder()
			.append(", L.COST  BILLCOST, ")
			.append(" L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");


	/**
	 * Reads costs from the alias linesValue, which the FROM clause must define.
	 */
	private final StringBuilder itemsValueBillCost = new StringBuilder()
			.append(", SUM(BI.COST) ITEMBILLCOST, ")
			.append(" SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , ")
			.append(" linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");

	/**
	 * Partitions by COMPANYID only, and the inner list has no BILLDATE, so totals span all bill
	 * dates.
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
	 * Produces one all-zero row per company from Company, so companies without bills still appear.
	 * TYPE1NULLCHECK is 0 here, not 1 or NULL as in the other queries.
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
	 * Closes the subquery opened by fromTables or fromTablesWithoutDate. The inner JOIN drops
	 * lines whose COMPANYID has no Company row.
	 */
	private final StringBuilder closeInnerQuery = new StringBuilder()
			.append(" ) T1 ON L.ID = T1.ID ")
			.append("JOIN Company C on C.COMPANYID = L.COMPANYID ");

	private final StringBuilder closeCountQuery = new StringBuilder()
			.append(" ) C ");

	/**
	 * DISTINCT over a window count gives one row per company, with itemBillCount set to its number
	 * of Lines rows. It is left open for filters and closed by closeSelectItemCounts.
	 */
	private final StringBuilder leftJoinSelectedBillCount = new StringBuilder()
			.append("LEFT JOIN (SELECT DISTINCT L.COMPANYID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS itemBillCount FROM Lines L WITH (NOLOCK) ");

	private final StringBuilder closeSelectItemCounts = new StringBuilder()
			.append(" ) T3 ON L.COMPANYID = T3.COMPANYID ");

	/**
	 * Builds per-company line counts. The innermost DISTINCT keeps one row per (GSMNO, company,
	 * site, department, user), and the GROUP BY in closeLineCountJoin reduces that to one row per
	 * company and GSMNO, so a number under several departments counts once. Example: company A
	 * with numbers x and y and company B with z gives LINECOUNT 2 and 1, and GRANDTOTALLINECOUNT 3
	 * on every row. The subquery is left open so filters on L can be appended before it is closed.
	 */
	private final StringBuilder joinLineCountHideDate = new StringBuilder()
			.append(" LEFT JOIN (SELECT DISTINCT COMPANYID, ")
			.append("COUNT(GSMNO) OVER (PARTITION BY COMPANYID) LINECOUNT, COUNT(GSMNO) OVER () ")
			.append("GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, L.COMPANYID, SITEID, DEPARTMENTID, USERID ")
			.append("      FROM Lines L WITH (NOLOCK) ");


	/**
	 * Closes the derived tables opened by joinLineCountHideDate as LTEMP and LC, so it must follow
	 * that fragment exactly once.
	 */
	private final StringBuilder closeLineCountJoin = new StringBuilder()
			.append(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");

	/**
	 * A one-row table joined ON 1=1 adds LINECOUNT and GRANDTOTALLINECOUNT as NULL to every row
	 * without multiplying rows. When dates are shown, line counts stay empty.
	 */
	private final StringBuilder joinLineCountShowDate = new StringBuilder()
			.append(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

	private final StringBuilder selectDistinct = new StringBuilder()
			.append(" FROM ( SELECT DISTINCT ");

	/**
	 * Moves each date to the first of its month: a date on the 17th gets 1-17 = -16 days added and
	 * lands on the 1st. Any time-of-day part is kept. The alias stays BILLDATE, so the PARTITION
	 * BY BILLDATE sums then total per month instead of per day.
	 */
	private final StringBuilder monthDate =new StringBuilder()
			.append(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS ")
			.append("BILLDATE, ");

	private final StringBuilder fullDate = new StringBuilder()
			.append(" BILLDATE, ");

	/**
	 * RCOUNT and the GRANDTOTAL columns total the whole final result and repeat on every row. The
	 * inner result must expose CALCULATEDDIFF, ABROADCALL and INTERCOMPANY under those names.
	 * ITEM* costs get no grand total.
	 */
	private final StringBuilder outerCountSelect = new StringBuilder()
			.append(" SELECT *, ")
			.append("COUNT(*) OVER () RCOUNT, SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY  ");

	private NamedParameterJdbcTemplate jdbcTemplate;

}
