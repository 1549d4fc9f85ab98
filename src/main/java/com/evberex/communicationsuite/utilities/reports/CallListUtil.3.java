package com.evberex.communicationsuite.utilities.reports;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Holds constant maps that translate call-detail report keys into SQL column names,
 * formulas and row-detail expressions for the person, graph and grand-total views.
 */
@Component
public class CallListUtil implements LoggerSupport {

    /**
     * Report field keys mapped to bare column names for the person view. Every value is padded
     * with a space on each side, so it can be joined straight into SQL text without adding
     * separators. The optional1 to optional5 keys exist only in this map, so looking them up in
     * the formula or row-detail maps returns null. Map.ofEntries rejects duplicate keys when the
     * class loads and refuses changes at run time. get(null) throws NullPointerException rather
     * than returning null.
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " LEGCOUNT "),
            Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("answeredCallRatioStr", " answeredcallratio "),
            Map.entry("avgResponseTime", " ANSWER10CALLSUM "),
            Map.entry("missedCallCount", " missedcount "),
            Map.entry("missedCallRatioStr", " missedcallratio "),
            Map.entry("unansweredCallCount", " usermissedcount "),
            Map.entry("unansweredCallRatioStr", " usermissedcallratio "),
            Map.entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),

            Map.entry("shortDurationCallCount", " shortAnsweredCount "),
            Map.entry("shortDurationCallRatioStr", " shortdurationratio "),
            Map.entry("busyCount", " busycount "),
            Map.entry("busyRatioStr", " busyratio" + " "),
            Map.entry("faultCount", " faultcount "),
            Map.entry("faultRatioStr", " faultratio" + " "),

            Map.entry("duration", " duration" + " "),
            Map.entry("avgDuration", " avgduration" + " "),
            Map.entry("cost", " cost" + " "),
            Map.entry("avgCost", " avgcost" + " "),
            Map.entry("optional1", " optional1" + " "),
            Map.entry("optional2", " optional2" + " "),
            Map.entry("optional3", " optional3" + " "),
            Map.entry("optional4", " optional4" + " "),
            Map.entry("optional5", " optional5" + " ")
    );

    // AVOID DIVISION BY ZERO ERRORS
    public static final Map<String, String> CALL_DETAILS_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " SUM(LEGCOUNT) "),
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

            Map.entry("shortDurationCallCount", " SUM(scount) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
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
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END ")

    );

    /**
     * Same keys and SQL as the formula map above, except shortDurationCallCount and its ratio,
     * which sum shortAnsweredCount here and scount there; keep the two maps in step when either
     * changes. Each ratio casts both sums to float before dividing so the division is not done on
     * whole numbers, then keeps four decimal places. For example, 3 answered of 8 legs gives
     * 0.3750, and 0 legs gives 0 instead of a division error. avgDuration divides by legs minus
     * missed calls: 400 seconds over 10 legs with 2 missed gives 50.0000.
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " SUM(LEGCOUNT) "),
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
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END ")
    );

    /**
     * Row-detail view. Reads columns that already hold per-row totals and ratios (the SUM* names)
     * instead of aggregating. Each one is cast to DECIMAL(19, 2), so ratios here keep two decimal
     * places against four in the formula maps. The 19 keys match the formula maps, and a key added
     * there needs an entry here too.
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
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
            Map.entry("avgCost", " CAST(SUMAVGCOST AS DECIMAL (19, 2)) ")

    );

    /**
     * Finer-grained row-detail view. It has the same 19 keys as the map above, but reads the
     * *DETAIL count columns and the unprefixed ratio and average columns. Values are likewise cast
     * to DECIMAL(19, 2).
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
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
            Map.entry("avgCost", " CAST(AVGCOST AS DECIMAL (19, 2)) ")

    );

    /**
     * Grand-total view. Counts, durations, cost and the two averages come from precomputed
     * GRANDTOTAL columns cast to DECIMAL(19, 2). The ratios are worked out in SQL from those
     * columns and give 0 when GRANDTOTALLEGCOUNT is 0. For example, 5 missed of 20 legs gives
     * 0.2500.
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " CAST(GRANDTOTALLEGCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallCount", " CAST(GRANDTOTALANSWEREDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(SUM(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) end "),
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
            Map.entry("avgCost", " CAST(GRANDTOTALAVGCOST AS DECIMAL (19, 2)) ")

    );

    /**
     * Graph view keys differ from the person-view keys. callCount, userUnansweredCallCount,
     * shortDurationCount, faultCounts and uniquePersonnelCount appear only here. missedCallCount
     * maps to unansweredcount, while the person maps use missedcount, so a key cannot be carried
     * between the two families unchanged.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " CALLCOUNT "),
            Map.entry("legCount", " COUNT "),
            Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("missedCallCount", " unansweredcount "),
            Map.entry("userUnansweredCallCount", " notansweredcount "),
            Map.entry("shortDurationCount", " shortansweredcount "),
            Map.entry("busyCount", " bcount" + " "),
            Map.entry("faultCounts", " isfault" + " "),
            Map.entry("duration", " duration" + " "),
            Map.entry("cost", " cost" + " "),
            Map.entry("uniquePersonnelCount", " UNIQUEPERSONCOUNTBYORGANIZATION" + " ")
    );

    /**
     * Sub-detail version of the graph map. Each column takes a "sum" prefix, except
     * uniquePersonnelCount, which reads the same UNIQUEPERSONCOUNTBYORGANIZATION column in both
     * maps. Keys must stay identical to the graph map so a chosen field resolves in either.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " sumcallCount "),
            Map.entry("legCount", " sumCOUNT "),
            Map.entry("answeredCallCount", " sumansweredcount "),
            Map.entry("missedCallCount", " sumunansweredcount "),
            Map.entry("userUnansweredCallCount", " sumnotansweredcount "),
            Map.entry("shortDurationCount", " sumshortansweredcount "),
            Map.entry("busyCount", " sumbcount" + " "),
            Map.entry("faultCounts", " sumisfault" + " "),
            Map.entry("duration", " sumduration" + " "),
            Map.entry("cost", " sumcost" + " "),
            Map.entry("uniquePersonnelCount", " UNIQUEPERSONCOUNTBYORGANIZATION" + " ")
    );

    /**
     * Person-level graph map. It is the graph map without callCount and uniquePersonnelCount, so
     * those two keys return null here.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " COUNT "),
            Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("missedCallCount", " unansweredcount "),
            Map.entry("userUnansweredCallCount", " notansweredcount "),
            Map.entry("shortDurationCount", " shortansweredcount "),
            Map.entry("busyCount", " bcount" + " "),
            Map.entry("faultCounts", " isfault" + " "),
            Map.entry("duration", " duration" + " "),
            Map.entry("cost", " cost" + " ")
    );

    /**
     * Sub-detail version of the person graph map, with "sum"-prefixed columns. Its keys must match
     * the map above one for one.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_PERSON_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " sumCOUNT "),
            Map.entry("answeredCallCount", " sumansweredcount "),
            Map.entry("missedCallCount", " sumunansweredcount "),
            Map.entry("userUnansweredCallCount", " sumnotansweredcount "),
            Map.entry("shortDurationCount", " sumshortansweredcount "),
            Map.entry("busyCount", " sumbcount" + " "),
            Map.entry("faultCounts", " sumisfault" + " "),
            Map.entry("duration", " sumduration" + " "),
            Map.entry("cost", " sumcost" + " ")
    );

}
