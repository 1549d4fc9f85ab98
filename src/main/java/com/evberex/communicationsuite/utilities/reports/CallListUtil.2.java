package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Map;

import org.springframework.stereotype.Component;

// Constant maps that translate call-list keys into SQL column names and formulas for
// person rows, organization rows, counts and grand totals.
@Component
public class CallListUtil implements LoggerSupport {
	/**
	 * Person-row columns for the three metrics; the leading and trailing spaces keep the fragment
	 * separated when it is concatenated into a query.
	 */
	public static final Map<String, String> CALL_LIST_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("legCount", " LEGCOUNT "), Map.entry("duration", " DURATION "),
					Map.entry("cost", " COST "));
	/**
	 * This is the detail counterpart of the map above, using the same three keys mapped to the
	 * *DETAIL columns.
	 */
	public static final Map<String, String> CALL_LIST_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("legCount", " LEGCOUNTDETAIL "), Map.entry("duration", " DURATIONDETAIL "),
					Map.entry("cost", " COSTDETAIL "));
	/**
	 * SUM(...) OVER() with an empty window gives every row the total over the whole result set
	 * without collapsing rows the way GROUP BY would. For example, three rows with COSTDETAIL 2, 3
	 * and 5 each get 10. The keys match the other two person maps, so a caller can pick the row,
	 * detail or grand-total variant with the same key.
	 */
	public static final Map<String, String> CALL_LIST_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("legCount", " SUM(LEGCOUNTDETAIL) OVER() "),
					Map.entry("duration", " SUM(DURATIONDETAIL) OVER() "), Map.entry("cost", " SUM(COSTDETAIL) OVER() "));
    /**
     * Values are bare column names padded with spaces so they can be concatenated straight into
     * SQL text. Map.ofEntries builds an immutable map: a duplicate key fails class initialization,
     * and any key not listed returns null from get.
     */
    public static final Map<String, String> CALL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(Map.entry("callCount", " CALLCOUNT "),
            Map.entry("legCount", " LEGCOUNT "), Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("answeredCallRatioStr", " answeredcallratio "), Map.entry("avgResponseTime", " ANSWER10CALLSUM "),
            Map.entry("missedCallCount", " missedcount "), Map.entry("missedCallRatioStr", " missedcallratio "),
            Map.entry("unansweredCallCount", " usermissedcount "),
            Map.entry("unansweredCallRatio", " usermissedcallratio "),
            Map.entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),
            Map.entry("shortDurationCallCount", " shortAnsweredCount "),
            Map.entry("shortDurationCallRatioStr", " shortAnsweredRatio "), Map.entry("busyCount", " busycount "),
            Map.entry("busyRatioStr", " busyratio "), Map.entry("faultCounts", " faultcount "),
            Map.entry("faultRatioStr", " faultratio "), Map.entry("duration", " duration "),
            Map.entry("avgDuration", " avgduration "), Map.entry("cost", " cost "), Map.entry("avgCost", " avgcost "),
            Map.entry("uniquePersonnelCount", " uniquePersonnelCount "),
            Map.entry("avgDurationPerPerson", "avgDurationPersonnel "), Map.entry("optional1", " optional1 "),
            Map.entry("optional2", " optional2 "), Map.entry("optional3", " optional3 "),
            Map.entry("optional4", " optional4 "), Map.entry("optional5", " optional5 "));
    /**
     * Ratios are computed from summed counts, not by averaging per-row ratios. Each CASE returns 0
     * when the denominator is 0, so an empty group never divides by zero. Both operands are cast
     * to float so that integer columns are not divided as integers, which would truncate 3/8 to 0.
     * The result is then cast to DECIMAL(19, 4): with answeredcount 3 over LEGCOUNT 8 this gives
     * 0.3750. avgDuration divides by answered legs only, counted as legs minus missed. For
     * example, 400 duration over 10 legs with 2 missed gives 50.0000.
     */
    public static final Map<String, String> CALL_DETAILS_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " SUM(CALLCOUNT) "), Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("answeredCallCount", " SUM(answeredcount) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
            Map.entry("missedCallCount", " SUM(missedcount) "),
            Map.entry("missedCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("unansweredCallCount", " SUM(usermissedcount) "),
            Map.entry("unansweredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgUnansweredTime",
                    " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),
            Map.entry("shortDurationCallCount", " SUM(shortAnsweredCount) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("busyCount", " SUM(busycount) "),
            Map.entry("busyRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("faultCount", " SUM(faultcount) "),
            Map.entry("faultRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("duration", " SUM(duration) "),
            Map.entry("avgDuration",
                    " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
            Map.entry("cost", " SUM(cost) "),
            Map.entry("avgCost",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "),
            Map.entry("uniquePersonnelCount", " COUNT(DISTINCT USERID) "),
            Map.entry("avgDurationPerPerson",
                    " CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END "));
    /**
     * This matches the map above except for uniquePersonnelCount and avgDurationPerPerson, which
     * sum an already counted uniquePersonnelCount column instead of counting distinct USERID. A
     * person who appears in two summed rows therefore adds 2 here but only 1 in the COUNT(DISTINCT
     * USERID) form.
     */
    public static final Map<String, String> CALL_DETAILS_ORG_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " SUM(CALLCOUNT) "), Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("answeredCallCount", " SUM(answeredcount) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
            Map.entry("missedCallCount", " SUM(missedcount) "),
            Map.entry("missedCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("unansweredCallCount", " SUM(usermissedcount) "),
            Map.entry("unansweredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgUnansweredTime",
                    " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),
            Map.entry("shortDurationCallCount", " SUM(shortAnsweredCount) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("busyCount", " SUM(busycount) "),
            Map.entry("busyRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("faultCount", " SUM(faultcount) "),
            Map.entry("faultRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("duration", " SUM(duration) "),
            Map.entry("avgDuration",
                    " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
            Map.entry("cost", " SUM(cost) "),
            Map.entry("avgCost",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "),
            Map.entry("uniquePersonnelCount", " SUM(uniquePersonnelCount) "),
            Map.entry("avgDurationPerPerson",
                    " CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) END "));
	/**
	 * Every value is cast to DECIMAL(19, 2), so row values carry two decimal places. A ratio
	 * computed at four places, such as 0.3750, is rounded to 0.38 on this cast. Keys must stay
	 * identical to the detail and grand-total maps, because the same key selects the matching
	 * column in each.
	 */
	public static final Map<String, String> CALL_DETAILS_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("callCount", " CAST(CALLCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("legCount", " CAST(LEGCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallCount", " CAST(ANSWEREDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallRatioStr", " CAST(SUMANSWEREDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgResponseTime", " CAST(AVGANSWERCALL AS DECIMAL (19, 2)) "),
					Map.entry("missedCallCount", " CAST(MISSEDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("missedCallRatioStr", " CAST(SUMMISSEDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallCount", " CAST(USERMISSED AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallRatioStr", " CAST(SUMUSERMISSEDRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgUnansweredTime", " CAST(NOTANSWERCALL AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallCount", " CAST(SHORTDURATION AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallRatioStr", " CAST(SUMSHORTDURATIONRATIO AS DECIMAL (19, 2)) "),
					Map.entry("busyCount", " CAST(BUSYCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("busyRatioStr", " CAST(SUMBUSYRATIO AS DECIMAL (19, 2)) "),
					Map.entry("faultCount", " CAST(FAULTCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("faultRatioStr", " CAST(SUMFAULTRATIO AS DECIMAL (19, 2)) "),
					Map.entry("duration", " CAST(DURATION AS DECIMAL (19, 2)) "),
					Map.entry("avgDuration", " CAST(SUMAVGDURATION AS DECIMAL (19, 2)) "),
					Map.entry("cost", " CAST(COST AS DECIMAL (19, 2)) "),
					Map.entry("avgCost", " CAST(SUMAVGCOST AS DECIMAL (19, 2)) "),
					Map.entry("uniquePersonnelCount", " CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS DECIMAL (19, 2)) "),
					Map.entry("avgDurationPerPerson", " CAST(AVGDURATIONPERSONNELMAIN AS DECIMAL (19, 2)) "));
	/**
	 * This is the detail-level counterpart of the row map above: same keys, same DECIMAL(19, 2)
	 * cast, *DETAIL or per-detail ratio columns.
	 */
	public static final Map<String, String> CALL_DETAILS_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("callCount", " CAST(CALLCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("legCount", " CAST(LEGCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallCount", " CAST(ANSWEREDCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallRatioStr", " CAST(ANSWEREDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgResponseTime", " CAST(AVGANSWERCALLDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("missedCallCount", " CAST(MISSEDCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("missedCallRatioStr", " CAST(MISSEDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallCount", " CAST(USERMISSEDDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallRatioStr", " CAST(USERMISSEDRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgUnansweredTime", " CAST(NOTANSWERCALLDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallCount", " CAST(SHORTDURATIONDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallRatioStr", " CAST(SHORTDURATIONRATIO AS DECIMAL (19, 2)) "),
					Map.entry("busyCount", " CAST(BUSYCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("busyRatioStr", " CAST(BUSYRATIO AS DECIMAL (19, 2)) "),
					Map.entry("faultCount", " CAST(FAULTCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("faultRatioStr", " CAST(FAULTRATIO AS DECIMAL (19, 2)) "),
					Map.entry("duration", " CAST(DURATIONDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("avgDuration", " CAST(AVGDURATION AS DECIMAL (19, 2)) "),
					Map.entry("cost", " CAST(COSTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("avgCost", " CAST(AVGCOST AS DECIMAL (19, 2)) "),
					Map.entry("uniquePersonnelCount", " CAST(USERIDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("avgDurationPerPerson", " CAST(AVGDURATIONPERSONNEL AS DECIMAL (19, 2)) "));
	/**
	 * Ratios here are recomputed from the grand-total counts rather than summed from row ratios.
	 * Each is guarded so a GRANDTOTALLEGCOUNT of 0 yields 0 instead of a division error. Plain
	 * totals are cast to DECIMAL(19, 2) like the row maps, so they line up in the same output
	 * column.
	 */
	public static final Map<String, String> CALL_DETAILS_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("callCount", " CAST(GRANDTOTALCALLCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("legCount", " CAST(GRANDTOTALLEGCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallCount", " CAST(GRANDTOTALANSWEREDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("avgResponseTime",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) end "),
					Map.entry("missedCallCount", " CAST(GRANDTOTALMISSEDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("missedCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALMISSEDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("unansweredCallCount", " CAST(GRANDTOTALUSERMISSED AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALUSERMISSED AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("avgUnansweredTime",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(GRANDTOTALUSERMISSED AS float) / CAST(GRANDTOTALLEGCOUNT AS float) end "),
					Map.entry("shortDurationCallCount", " CAST(GRANDTOTALSHORTDURATION AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALSHORTDURATION AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("busyCount", " CAST(GRANDTOTALBUSYCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("busyRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALBUSYCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("faultCount", " CAST(GRANDTOTALFAULTCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("faultRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALFAULTCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("duration", " CAST(GRANDTOTALDURATION AS DECIMAL (19, 2)) "),
					Map.entry("avgDuration", " CAST(GRANDTOTALAVGDURATION AS DECIMAL (19, 2)) "),
					Map.entry("cost", " CAST(GRANDTOTALCOST AS DECIMAL (19, 2)) "),
					Map.entry("avgCost", " CAST(GRANDTOTALAVGCOST AS DECIMAL (19, 2)) "),
					Map.entry("uniquePersonnelCount", " CAST(GRANDTOTALPERSONNELCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("avgDurationPerPerson", " CAST(GRANDTOTALAVGDURATIONPERSONNEL AS DECIMAL (19, 2)) "));
}
