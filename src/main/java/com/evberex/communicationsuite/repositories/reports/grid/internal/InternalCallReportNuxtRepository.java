/*
 * Builds SQL Server query text for a grid report over internal calls. The static fragments hold
 * nested SELECTs that do four things: compute per-call flags, sum them per pair of :rowIdentifier
 * and :rowDetailIdentifier values, add totals per row identifier, and cap detail rows at @limit
 * with grand totals on top. The instance methods build the WHERE and ORDER BY pieces that complete
 * those fragments. The fragments carry :rowIdentifier, :rowDetailIdentifier and :sort tokens and
 * read @limit, so the final text needs the tokens filled in and DECLARE_START with a value in the
 * same batch. Each method reads only its arguments and returns a fresh StringBuilder, so the
 * methods can be called in any order.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.Internal.IInternalCallReportNuxtRepository;

import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Has no instance fields. Being abstract, it is used through a subclass, which inherits the SQL
 * fragments and the clause builders below.
 */
public abstract class InternalCallReportNuxtRepository implements IInternalCallReportNuxtRepository {
    public static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");
    /**
     * The three order builders below return only a column list or expression without this keyword,
     * so it has to come from here.
     */
    public static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");
    public static final StringBuilder DETAIL_TOTAL_SELECTOR = new StringBuilder(
            " SELECT * FROM (SELECT :rowIdentifier, " +
                    "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE :rowDetailIdentifier END             :rowDetailIdentifier, " +
                    "SUM(LEG)                                                            DETAILLEG, " +
                    "SUM(DURATION)                                                       DETAILDURATION, " +
                    "SUM(RESPONSEDURATION)                                               DETAILRESPONSEDURATION, " +
                    "SUM(RINGDURATION)                                                   DETAILRINGDURATION, " +
                    "SUM(ANSWERED)                                                       DETAILANSWERED, " +
                    "SUM(FAULT)                                                          DETAILFAULT, " +
                    "SUM(BUSY)                                                           DETAILBUSY, " +
                    "SUM(MISSED)                                                         DETAILMISSED, " +
                    "SUM(SHORTDURATION)                                                  DETAILSHORTDURATION, " +
                    "SUM(UNANSWERED)                                                     DETAILUNANSWERED, " +
                    "SUM(INDEPARTMENTCALL)                                               DETAILINDEPARTMENTCALL,"
                    + "SUM(INSITECALL)                                                     DETAILINSITECALL,"
                    + "SUM(INTERSITECALL)                                                  DETAILINTERSITECALL,"
                    + "CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 " +
                    "THEN CAST(SUM(DURATION) / CAST((SUM(LEG) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
                    "ELSE 0 END AS                                                   DETAILAVGDURATION, " +
                    "CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 " +
                    "THEN CAST(SUM(RESPONSEDURATION) / CAST((SUM(LEG) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS                                                   DETAILAVGRESPONSEDURATION, " +
                    "CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 " +
                    "THEN CAST(SUM(RINGDURATION) / CAST((SUM(LEG) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS                                                   DETAILAVGRINGDURATION, " +
                    "CASE WHEN (SUM(LEG) - SUM(ANSWERED)) > 0 " +
                    "THEN CAST(SUM(ANSWERED) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                   DETAILANSWEREDRATIO, " +
                    "CASE WHEN (SUM(LEG) - SUM(FAULT)) > 0 " +
                    "THEN CAST(SUM(FAULT) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                   DETAILFAULTRATIO, " +
                    "CASE WHEN (SUM(LEG) - SUM(BUSY)) > 0 " +
                    "THEN CAST(SUM(BUSY) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                   DETAILBUSYRATIO, " +
                    "CASE WHEN (SUM(LEG) - SUM(MISSED)) > 0 " +
                    "THEN CAST(SUM(MISSED) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                   DETAILMISSEDRATIO, " +
                    "CASE WHEN (SUM(LEG) - SUM(SHORTDURATION)) > 0 " +
                    "THEN CAST(SUM(SHORTDURATION) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                   DETAILSHORTDURATIONRATIO, " +
                    "CASE WHEN (SUM(LEG) - SUM(UNANSWERED)) > 0 " +
                    "THEN CAST(SUM(UNANSWERED) / CAST(SUM(LEG) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                   DETAILUNANSWEREDRATIO, " +
                    "TOTALLEG, " +
                    "TOTALDURATION, " +
                    "TOTALRESPONSEDURATION, " +
                    "TOTALRINGDURATION, " +
                    "TOTALANSWERED, " +
                    "TOTALFAULT, " +
                    "TOTALBUSY, " +
                    "TOTALMISSED, " +
                    "TOTALSHORTDURATION, " +
                    "TOTALUNANSWERED, " +
                    "TOTALAVGDURATION, " +
                    "TOTALAVGRESPONSEDURATION, " +
                    "TOTALAVGRINGDURATION, " +
                    "TOTALANSWEREDRATIO, " +
                    "TOTALFAULTRATIO, " +
                    "TOTALBUSYRATIO, " +
                    "TOTALMISSEDRATIO, " +
                    "TOTALSHORTDURATIONRATIO," +
                    "TOTALUNANSWEREDRATIO, " +
                    "TOTALINDEPARTMENTCALL, " +
                    "TOTALINSITECALL, " +
                    "TOTALINTERSITECALL, ");
    /**
     * The TOTAL columns in DETAIL_TOTAL_SELECTOR are not aggregated there, so each must be a
     * grouping key. This list names all 22 of them in a different order, and a TOTAL column added
     * to one constant has to be added to the other. The trailing comma means the remaining
     * non-aggregated selected columns must be appended before the clause is valid.
     */
    public static final StringBuilder CLOSE_DETAIL_TOTAL_SELECTOR = new StringBuilder(" GROUP BY " +
            "TOTALLEG, " +
            "TOTALDURATION, " +
            "TOTALRESPONSEDURATION, " +
            "TOTALRINGDURATION, " +
            "TOTALANSWERED, " +
            "TOTALFAULT, " +
            "TOTALBUSY, " +
            "TOTALMISSED, " +
            "TOTALUNANSWERED, " +
            "TOTALAVGDURATION, " +
            "TOTALAVGRESPONSEDURATION, " +
            "TOTALAVGRINGDURATION, " +
            "TOTALANSWEREDRATIO, " +
            "TOTALFAULTRATIO, " +
            "TOTALBUSYRATIO, " +
            "TOTALMISSEDRATIO, " +
            "TOTALSHORTDURATION, " +
            "TOTALSHORTDURATIONRATIO, " +
            "TOTALINDEPARTMENTCALL, " +
            "TOTALINSITECALL, " +
            "TOTALINTERSITECALL, " +
            "TOTALUNANSWEREDRATIO, ");

    public static final StringBuilder TOTAL_SELECTOR =
            new StringBuilder(
                    " ) DENSERANK FROM (SELECT *, " +
                            "SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)                   TOTALLEG, " +
                            "SUM(DURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)              TOTALDURATION, " +
                            "SUM(RESPONSEDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)      TOTALRESPONSEDURATION, " +
                            "SUM(RINGDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)          TOTALRINGDURATION, " +
                            "SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)              TOTALANSWERED, " +
                            "SUM(FAULT) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)                 TOTALFAULT, " +
                            "SUM(BUSY) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)                  TOTALBUSY, " +
                            "SUM(MISSED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)                TOTALMISSED, " +
                            "SUM(SHORTDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)         TOTALSHORTDURATION, " +
                            "SUM(UNANSWERED) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)           TOTALUNANSWERED, " +
                            "SUM(INDEPARTMENTCALL) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)     TOTALINDEPARTMENTCALL, " +
                            "SUM(INSITECALL) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)           TOTALINSITECALL, " +
                            "SUM(INTERSITECALL) OVER ( PARTITION BY :rowIdentifier, DISTINCTCOUNT)        TOTALINTERSITECALL, " +

                            "CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 "
                            + "THEN CAST(SUM(DURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / "
                            + "CAST((SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) "
                            + "AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 0 END AS                                                      TOTALAVGDURATION, "

                            + "CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 "
                            + "THEN CAST(SUM(RESPONSEDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / "
                            + "CAST((SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) "
                            + "ELSE 0 END AS                                                      TOTALAVGRESPONSEDURATION, "

                            + "CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 "
                            + "THEN CAST(SUM(RINGDURATION) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / "
                            + "CAST((SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) "
                            + "ELSE 0 END AS                                                      TOTALAVGRINGDURATION, "

                            + "CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 "
                            + "THEN CAST(SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / "
                            + "CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) "
                            + "AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                      TOTALANSWEREDRATIO,"
                            + " CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(FAULT) "
                            + "OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 THEN CAST(SUM(FAULT) "
                            + "OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER "
                            + "(PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                      "
                            + "TOTALFAULTRATIO, "
                            + "CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(BUSY) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 THEN CAST(SUM(BUSY) "
                            + "OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY "
                            + ":rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) "
                            + "ELSE 1 END AS                                                      "
                            + "TOTALBUSYRATIO, CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) "
                            + "- SUM(MISSED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 THEN CAST(SUM(MISSED) "
                            + "OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY :rowIdentifier, "
                            + "DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                      TOTALMISSEDRATIO, "
                            + "CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - SUM(SHORTDURATION) "
                            + "OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 THEN CAST(SUM(SHORTDURATION) "
                            + "OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER "
                            + "(PARTITION BY :rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                      TOTALSHORTDURATIONRATIO, "
                            + "CASE WHEN (SUM(LEG) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) - "
                            + "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT)) > 0 THEN CAST(SUM(UNANSWERED) "
                            + "OVER (PARTITION BY :rowIdentifier, DISTINCTCOUNT) / CAST(SUM(LEG) OVER (PARTITION BY "
                            + ":rowIdentifier, DISTINCTCOUNT) AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS                                                      "
                            + "TOTALUNANSWEREDRATIO "
                            + "FROM (SELECT *, CASE WHEN ROWNO > @limit " +
                            "THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY :rowIdentifier)        AS DISTINCTCOUNT  " +
                            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY :rowIdentifier ORDER BY :rowDetailIdentifier) AS ROWNO  " +
                            "FROM (SELECT DISTINCT STARTERNAME, ENDNAME, SUM(LEG) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)              AS LEG, " +
                            "SUM(DURATION) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)         AS DURATION, " +
                            "SUM(RESPONSEDURATION) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier) AS RESPONSEDURATION, " +
                            "SUM(RINGDURATION) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)     AS RINGDURATION, " +
                            "SUM(ANSWERED) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)         AS ANSWERED, SUM(ISFAULT)" +
                            " OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)          AS FAULT, " +
                            "SUM(BUSY) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)             AS BUSY, " +
                            "SUM(MISSED) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)           AS MISSED, " +
                            "SUM(SHORTDURATION) OVER ( PARTITION BY :rowIdentifier, :rowDetailIdentifier)   AS SHORTDURATION, " +
                            "SUM(UNANSWERED) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)       AS UNANSWERED, " +
                            "SUM(INDEPARTMENTCALL) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier) AS INDEPARTMENTCALL, " +
                            "SUM(INSITECALL) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)       AS INSITECALL, " +
                            "SUM(INTERSITECALL) OVER (PARTITION BY :rowIdentifier, :rowDetailIdentifier)    AS INTERSITECALL, ");
    /**
     * Closes four derived-table levels under the aliases A to D and starts a GROUP BY on the
     * per-pair measures. The trailing comma means more grouping keys must be appended before the
     * clause is complete.
     */
    public static final StringBuilder CLOSE_TOTAL_SELECTOR =
            new StringBuilder(
                    " ) A) B) C) D GROUP BY " +
                            "LEG, " +
                            "DURATION, " +
                            "RESPONSEDURATION, " +
                            "RINGDURATION, " +
                            "ANSWERED, " +
                            "FAULT, " +
                            "BUSY, " +
                            "MISSED, " +
                            "UNANSWERED, " +
                            "SHORTDURATION, " +
                            "INDEPARTMENTCALL, " +
                            "INSITECALL, " +
                            "INTERSITECALL, ");
    /**
     * Continues a select list with DISTINCTCOUNT and an open DENSE_RANK window. Its ordering text
     * must be placed between this and the " ) DENSERANK" at the start of TOTAL_SELECTOR.
     */
    public static final StringBuilder DISTINCT_AND_RANK_OVER = new StringBuilder(
            "             DISTINCTCOUNT, DENSE_RANK() OVER ( ");
    /**
     * Select-list tail with no SELECT keyword, giving one row per call with LEG fixed at 1, so
     * that a later SUM(LEG) counts calls. The three scope columns yield the :sort token's value
     * when they apply. Because the joins are LEFT JOINs, a call with no matching site row has NULL
     * site ids, every comparison is unknown, and the call lands in none of the three. MISSED needs
     * the explicit IS NULL test because NOT IN on a NULL cause code is unknown, not true.
     * RESPONSEDURATION counts seconds between the two timestamps and RINGDURATION subtracts
     * DURATION: 120 seconds with DURATION 90 gives 30.
     */
    public static final StringBuilder INTERNAL_CORE = new StringBuilder(" " +
            "CASE " +
            "WHEN (ss.SITEID = se.SITEID) AND (ds.DEPARTMENTID = de.DEPARTMENTID) THEN :sort " +
            "ELSE 0 END" +
            " INDEPARTMENTCALL, " +
            "CASE " +
            "WHEN (ss.SITEID = se.SITEID) AND (ds.DEPARTMENTID != de.DEPARTMENTID) THEN :sort " +
            "ELSE 0 END" +
            "         INSITECALL, " +
            "CASE " +
            "WHEN (ss.SITEID != se.SITEID) THEN :sort " +
            "ELSE 0 END" +
            "         INTERSITECALL, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END         ANSWERED, " +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS   UNANSWERED, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END             ISFAULT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (SELECT TOP 1 PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') THEN 1 ELSE 0 END                                      BUSY, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 " +
            "AND (CAST(CAUSECODE AS BIGINT) NOT IN (SELECT TOP 1 PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') " +
            "OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                      MISSED, " +
            "CASE WHEN ANSWERCODE = 30 AND ISFAULT = 0 THEN 1 ELSE 0 END SHORTDURATION," +
            "1                                                   LEG, " +
            "DURATION                                            DURATION, " +
            "DATEDIFF(SS, STARTDATETIME, ENDDATETIME)            RESPONSEDURATION, " +
            "DATEDIFF(SS, STARTDATETIME, ENDDATETIME) - DURATION RINGDURATION, " +
            "us.USERID                                           STARTERUSERID, " +
            "us.EMPLOYEERECORDNUMBER                             STARTEREMPLOYEERECORDNUMBER, " +
            "us.TITLE                                            STARTERTITLE, " +
            "ds.DEPARTMENTNAME                                   STARTERDEPARTMENTNAME, " +
            "ss.SITENAME                                         STARTERSITENAME, " +
            "cs.COMPANYNAME                                      STARTERCOMPANYNAME, " +
            "ds.DEPARTMENTID                                     STARTERDEPARTMENTID, " +
            "ss.SITEID                                           STARTERSITEID, " +
            "cs.COMPANYID                                        STARTERCOMPANYID, " +
            "ut.ID                                               STARTERUSERTYPEID, " +
            "ue.USERID                                           ENDUSERID, " +
            "ue.EMPLOYEERECORDNUMBER                             ENDEMPLOYEERECORDNUMBER, " +
            "ue.TITLE                                            ENDTITLE, " +
            "de.DEPARTMENTNAME                                   ENDDEPARTMENTNAME, " +
            "se.SITENAME                                         ENDSITENAME, " +
            "ce.COMPANYNAME                                      ENDCOMPANYNAME, " +
            "de.DEPARTMENTID                                     ENDDEPARTMENTID, " +
            "se.SITEID                                           ENDSITEID, " +
            "ce.COMPANYID                                        ENDCOMPANYID, " +
            "ute.ID                                              ENDUSERTYPEID " +
            "FROM Internalcalls int WITH (NOLOCK) " +
            "LEFT JOIN Users us ON us.USERID = int.STARTERUSERID LEFT JOIN UserTypes ut ON ut.ID=us.USERTYPE " +
            "LEFT JOIN Department ds ON ds.DEPARTMENTID = int.STARTERDEPTID " +
            "LEFT JOIN Sites ss ON ss.SITEID = int.STARTERSITEID " +
            "LEFT JOIN Company cs ON cs.COMPANYID = int.STARTERCOMPANYID " +
            "LEFT JOIN Users ue ON ue.USERID = int.ENDUSERID " +
            "LEFT JOIN UserTypes ute ON ute.ID = ue.USERTYPE " +
            "LEFT JOIN Department de ON de.DEPARTMENTID = int.ENDDEPTID " +
            "LEFT JOIN Sites se ON se.SITEID = int.ENDSITEID " +
            "LEFT JOIN Company ce ON ce.COMPANYID = int.ENDCOMPANYID ");

    /**
     * Wraps the whole detail result as G and reduces it to one row. RCOUNT is the highest
     * DENSERANK; dense ranks run from 1 with no gaps, so ranks 1,1,2,3,3 give RCOUNT 3. Averages
     * divide by LEG minus UNANSWERED and fall back to 0 when that is not positive: DURATION 300,
     * LEG 5 and UNANSWERED 2 give 100.0000. Ratios divide by LEG and return 1 when the counted
     * legs equal LEG: 3 of 4 answered gives 0.7500, while 4 of 4 and 0 of 0 both give 1. The
     * DETAIL and TOTAL columns above follow the same rules.
     */
    public static final StringBuilder GRAND_TOTAL_SELECTOR =
            new StringBuilder(" SELECT MAX(DENSERANK) AS           RCOUNT, " +
                    "SUM(DETAILLEG)              GRANDTOTALLEG, " +
                    "SUM(DETAILDURATION)         GRANDTOTALDURATION, " +
                    "SUM(DETAILRESPONSEDURATION) GRANDTOTALRESPONSEDURATION, " +
                    "SUM(DETAILRINGDURATION)     GRANDTOTALRINGDURATION, " +
                    "SUM(DETAILANSWERED)         GRANDTOTALANSWERED, " +
                    "SUM(DETAILFAULT)            GRANDTOTALFAULT, " +
                    "SUM(DETAILBUSY)             GRANDTOTALBUSY, " +
                    "SUM(DETAILMISSED)           GRANDTOTALMISSED, " +
                    "SUM(DETAILSHORTDURATION)    GRANDTOTALSHORTDURATION, " +
                    "SUM(DETAILUNANSWERED)       GRANDTOTALUNANSWERED, " +
                    "SUM(DETAILINDEPARTMENTCALL) GRANDTOTALINDEPARTMENTCALL, " +
                    "SUM(DETAILINSITECALL)       GRANDTOTALINSITECALL, " +
                    "SUM(DETAILINTERSITECALL)    GRANDTOTALINTERSITECALL, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 " +
                    "THEN CAST(SUM(DETAILDURATION) / CAST((SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) " +
                    "ELSE 0 END AS           GRANDTOTALAVGDURATION, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 " +
                    "THEN CAST(SUM(DETAILRESPONSEDURATION) / CAST((SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) " +
                    "AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
                    "ELSE 0 END AS           GRANDTOTALAVGRESPONSEDURATION, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 " +
                    "THEN CAST(SUM(DETAILRINGDURATION) / CAST((SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) " +
                    "ELSE 0 END AS           GRANDTOTALAVGRINGDURATION, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILANSWERED)) > 0 " +
                    "THEN CAST(SUM(DETAILANSWERED) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) " +
                    "ELSE 1 END AS           GRANDTOTALANSWEREDRATIO, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILFAULT)) > 0 " +
                    "THEN CAST(SUM(DETAILFAULT) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) " +
                    "ELSE 1 END AS           GRANDTOTALFAULTRATIO, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILBUSY)) > 0 " +
                    "THEN CAST(SUM(DETAILBUSY) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) " +
                    "ELSE 1 END AS           GRANDTOTALBUSYRATIO, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILMISSED)) > 0 " +
                    "THEN CAST(SUM(DETAILMISSED) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) " +
                    "ELSE 1 END AS           GRANDTOTALMISSEDRATIO, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILSHORTDURATION)) > 0 " +
                    "THEN CAST(SUM(DETAILSHORTDURATION) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) ELSE 1 END AS           GRANDTOTALSHORTDURATIONRATIO, " +
                    "CASE WHEN (SUM(DETAILLEG) - SUM(DETAILUNANSWERED)) > 0 " +
                    "THEN CAST(SUM(DETAILUNANSWERED) / CAST(SUM(DETAILLEG) AS DECIMAL(19, 4)) " +
                    "AS DECIMAL(19, 4)) " +
                    "ELSE 1 END AS           GRANDTOTALUNANSWEREDRATIO " +
                    "FROM (" + " ");
    /**
     * Closes the "FROM (" left open at the end of GRAND_TOTAL_SELECTOR and names the derived table
     * G, since SQL Server requires an alias on a derived table.
     */
    public static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(") G");

    /**
     * Filters ranked rows by DISTINCTCOUNT, the number of detail values under a row identifier,
     * with both bounds inclusive. Example: unitMin 2 and unitMax 5 give " WHERE  DISTINCTCOUNT >=
     * 2 AND  DISTINCTCOUNT <= 5", while unitMax 5 alone gives " WHERE  DISTINCTCOUNT <= 5". The
     * text only works at a query level where DISTINCTCOUNT is a column.
     */
    public StringBuilder unitMinMaxWhereString(CallListReportNuxtRequest request) {
        var whereClause = new StringBuilder();

        // nothing to filter when neither unitMin nor unitMax is present
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            // An empty builder can be appended unconditionally and adds nothing to the query.
            return whereClause;
        }

        // The keyword is written only after at least one bound is known to be present, so a bare
        // WHERE never results.
        whereClause.append(" WHERE ");

        if (request.getUnitMin() != null) {
            // A row identifier with three detail values has DISTINCTCOUNT 3, so unitMin 4 drops
            // it.
            whereClause.append(" DISTINCTCOUNT").append(" >= ").append(request.getUnitMin());
        }

        if (request.getUnitMax() != null) {
            // AND is needed only when the lower bound was written first; unitMax alone follows
            // WHERE directly.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT").append(" <= ").append(request.getUnitMax());
        }

        return whereClause;
    }

    // only plain numbers may be written into the SQL text; anything else becomes NULL
    private static String numericOrNull(String value) {
        // The whole string must match. "12", "-3.5", ".5" and "7." pass unchanged, while "1e3",
        // "", " 5" and null yield NULL. In the BETWEEN tests below, a NULL bound makes the test
        // unknown or false, so no row meets that filter.
        return value != null && value.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)") ? value : "NULL";
    }

    /**
     * Turns each value filter into a BETWEEN test on one TOTAL column, chosen by filter id 1 to
     * 15, and joins the tests with AND after the whereOrAnd prefix. Example: prefix " WHERE " with
     * filters (1, "10", "20") and (3, "50", "80") gives " WHERE  (TOTALLEG BETWEEN 10 AND 20) AND
     * (TOTALANSWEREDRATIO BETWEEN 0.5 AND 0.8)".
     */
    public StringBuilder addFilterValuesToCount(CallListReportNuxtRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // The first id outside 1 to 15 ends the loop, so that filter and every later one
                // are ignored, even valid ones after it.
                if (request.getValueFilters().get(i).getId() <= 0 ||
                        request.getValueFilters().get(i).getId() >= 16) {
                    break;
                }
                // The loop stops at the first bad id, so every filter before index i has appended
                // a clause. That makes i > 0 a reliable sign that a clause precedes this one.
                result.append(i > 0 ? " AND " : "");
                if (request.getValueFilters().get(i).getId() == 1) {
                    // Count and duration ids pass their bounds through numericOrNull, so only
                    // plain numbers reach the SQL text.
                    result.append(" (" + "TOTALLEG" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (" + "TOTALANSWERED" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    // Ratio ids 3, 6, 8, 11 and 13 take percentages and divide by 100 to match the
                    // 0 to 1 ratio columns, so "75" becomes 0.75. These bounds go through
                    // Double.parseDouble instead of numericOrNull. A null bound therefore throws
                    // NullPointerException, a non-numeric one throws NumberFormatException, and
                    // the whole call fails.
                    result.append(" (" + "TOTALANSWEREDRATIO" + " BETWEEN ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMin()) / 100))
                            .append(" AND ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMax()) / 100))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (" + "TOTALAVGRESPONSEDURATION" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (" + "TOTALUNANSWERED" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (" + "TOTALUNANSWEREDRATIO" + " BETWEEN ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMin()) / 100))
                            .append(" AND ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMax()) / 100))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (" + "TOTALMISSED" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (" + "TOTALMISSEDRATIO" + " BETWEEN ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMin()) / 100))
                            .append(" AND ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMax()) / 100))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (" + "TOTALAVGRINGDURATION" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (" + "TOTALBUSY" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (" + "TOTALBUSYRATIO" + " BETWEEN ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMin()) / 100))
                            .append(" AND ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMax()) / 100))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (" + "TOTALFAULT" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (" + "TOTALFAULTRATIO" + " BETWEEN ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMin()) / 100))
                            .append(" AND ")
                            .append((Double
                                    .parseDouble(request.getValueFilters().get(i)
                                            .getMax()) / 100))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 14) {
                    result.append(" (" + "TOTALDURATION" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 15) {
                    result.append(" (" + "TOTALAVGDURATION" + " BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax())).append(")");
                }
            }
        }
        // When nothing was appended, for example with no filters or with a first filter whose id
        // is out of range, an empty builder comes back. This keeps a bare WHERE or AND out of the
        // query.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Maps a grid sort key, optionally prefixed by "-" for descending, to an ordering list: the
     * TOTAL column, then defaultColumn, then the matching DETAIL column. Ordering by the total
     * first keeps all detail rows of one row identifier together, since the total is the same on
     * each of them. defaultColumn breaks ties between equal totals, and the detail column orders
     * rows within a group. Example: "-legCount" with defaultColumn X gives " TOTALLEG DESC, X,
     * DETAILLEG DESC".
     */
    public StringBuilder setOrderAndSort(String sort, String defaultColumn) {
        String tempSort = sort;
        StringBuilder orderKey = new StringBuilder();

        // if sort is not null
        if (Objects.nonNull(sort)) {

            // check sort sign
            String sortDirection = sort.startsWith("-") ? "DESC" : "ASC";

            // strip sort sign from string
            if (sort.startsWith("-")) {
                // Only one leading "-" is removed, so "--legCount" leaves "-legCount", which
                // matches no case and falls to the default.
                tempSort = sort.substring(1);
            }

            // Keys are matched exactly and case-sensitively, so "LegCount" also takes the default
            // branch.
            switch (tempSort) {
                // Sorting by name uses defaultColumn alone in the requested direction.
                case "callerCalleeName" -> orderKey.append(defaultColumn).append(" ").append(sortDirection);
                case "legCount" -> {
                    orderKey.append(" TOTALLEG").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    // defaultColumn carries no direction of its own, so it sorts ascending even
                    // when the key asked for descending.
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILLEG").append(" ");
                    orderKey.append(sortDirection);
                }
                case "answeredCount" -> {
                    orderKey.append(" TOTALANSWERED").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILANSWERED").append(" ");
                    orderKey.append(sortDirection);
                }
                case "answeredRatio" -> {
                    orderKey.append(" TOTALANSWEREDRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILANSWEREDRATIO").append(" ");
                    orderKey.append(sortDirection);
                }
                case "avgResponseDuration" -> {
                    orderKey.append(" TOTALAVGRESPONSEDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILAVGRESPONSEDURATION").append(" ");
                    orderKey.append(sortDirection);
                }
                case "unansweredCount" -> {
                    orderKey.append(" TOTALUNANSWERED").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILUNANSWERED").append(" ");
                    orderKey.append(sortDirection);
                }
                case "unansweredRatio" -> {
                    orderKey.append(" TOTALUNANSWEREDRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILUNANSWEREDRATIO").append(" ");
                    orderKey.append(sortDirection);
                }
                case "missedCount" -> {
                    orderKey.append(" TOTALMISSED").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILMISSED").append(" ");
                    orderKey.append(sortDirection);
                }
                case "missedRatio" -> {
                    orderKey.append(" TOTALMISSEDRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILMISSEDRATIO").append(" ");
                    orderKey.append(sortDirection);
                }
                case "avgRingDuration" -> {
                    orderKey.append(" TOTALAVGRINGDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILAVGRINGDURATION").append(" ");
                    orderKey.append(sortDirection);
                }
                case "busyCount" -> {
                    orderKey.append(" TOTALBUSY").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILBUSY").append(" ");
                    orderKey.append(sortDirection);
                }
                case "busyRatio" -> {
                    orderKey.append(" TOTALBUSYRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILBUSYRATIO").append(" ");
                    orderKey.append(sortDirection);
                }
                case "faultCount" -> {
                    orderKey.append(" TOTALFAULT").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILFAULT").append(" ");
                    orderKey.append(sortDirection);
                }
                case "faultRatio" -> {
                    orderKey.append(" TOTALFAULTRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILFAULTRATIO").append(" ");
                    orderKey.append(sortDirection);
                }
                case "duration" -> {
                    orderKey.append(" TOTALDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILDURATION").append(" ");
                    orderKey.append(sortDirection);
                }
                case "avgDuration" -> {
                    orderKey.append(" TOTALAVGDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn).append(", ");
                    orderKey.append("DETAILAVGDURATION").append(" ");
                    orderKey.append(sortDirection);
                }
                // An unknown key or a bare "-" gives defaultColumn with no direction, so ascending
                // order applies and any sign is ignored.
                default -> orderKey.append(defaultColumn);
            }
        } else {
            // sort is null
            orderKey.append(" TOTALAVGDURATION").append(", ");
            orderKey.append(defaultColumn).append(", ");
            orderKey.append("DETAILAVGDURATION").append(" ");
        }
        return orderKey;
    }

    /**
     * Builds the ordering for the DENSE_RANK window from the same keys as setOrderAndSort but
     * leaves out the DETAIL column. Every row with the same total and defaultColumn value
     * therefore shares one rank, so ranks count groups rather than detail rows. Example:
     * "-busyCount" with X gives " TOTALBUSY DESC, X". A key added to only one of the two methods
     * falls to the default branch in the other.
     */
    public StringBuilder setDenseRankOrderAndSort(String sort, String defaultColumn) {
        String tempSort = sort;
        StringBuilder orderKey = new StringBuilder();

        // if sort is not null
        if (Objects.nonNull(sort)) {
            // check sort sign
            String sortDirection = sort.startsWith("-") ? "DESC" : "ASC";

            // strip sort sign from string
            if (sort.startsWith("-")) {
                // As in setOrderAndSort, only one leading "-" is stripped before the key is
                // matched.
                tempSort = sort.substring(1);
            }

            switch (tempSort) {
                case "callerCalleeName" -> orderKey.append(defaultColumn).append(" ").append(sortDirection);
                case "legCount" -> {
                    orderKey.append(" TOTALLEG").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "answeredCount" -> {
                    orderKey.append(" TOTALANSWERED").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }

                case "answeredRatio" -> {
                    orderKey.append(" TOTALANSWEREDRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "avgResponseDuration" -> {
                    orderKey.append(" TOTALAVGRESPONSEDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "unansweredCount" -> {
                    orderKey.append(" TOTALUNANSWERED").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "unansweredRatio" -> {
                    orderKey.append(" TOTALUNANSWEREDRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "missedCount" -> {
                    orderKey.append(" TOTALMISSED").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "missedRatio" -> {
                    orderKey.append(" TOTALMISSEDRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "avgRingDuration" -> {
                    orderKey.append(" TOTALAVGRINGDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "busyCount" -> {
                    orderKey.append(" TOTALBUSY").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "busyRatio" -> {
                    orderKey.append(" TOTALBUSYRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "faultCount" -> {
                    orderKey.append(" TOTALFAULT").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "faultRatio" -> {
                    orderKey.append(" TOTALFAULTRATIO").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "duration" -> {
                    orderKey.append(" TOTALDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                case "avgDuration" -> {
                    orderKey.append(" TOTALAVGDURATION").append(" ");
                    orderKey.append(sortDirection).append(", ");
                    orderKey.append(defaultColumn);
                }
                // An unknown key ranks by defaultColumn alone and drops the direction.
                default -> orderKey.append(defaultColumn);
            }
        } else {
            // sort is null
            orderKey.append(defaultColumn);
        }
        return orderKey;
    }

    /**
     * Returns an ordering expression over raw per-call columns rather than report aliases. It fits
     * only a level where ANSWERCODE, ISFAULT, CAUSECODE and DURATION are in scope. No ASC or DESC
     * is ever emitted.
     */
    public StringBuilder setOrderAndSortForUnitDistribution(String sort) {
        String tempSort = sort;
        StringBuilder orderKey = new StringBuilder();

        // if sort is not null
        if (Objects.nonNull(sort)) {

            // strip sort sign from string
            if (sort.startsWith("-")) {
                // The sign is dropped and otherwise unused, so "-duration" and "duration" give the
                // same text.
                tempSort = sort.substring(1);
            }

            switch (tempSort) {
                // Keys without a per-call expression map to the literal 1. SQL Server reads an
                // integer placed right after a plain ORDER BY as a select-list position, not as a
                // constant.
                case "legCount", "avgResponseDuration", "avgRingDuration" -> orderKey.append(1);
                // These CASE texts repeat the flag definitions in INTERNAL_CORE, so a change to
                // how a flag is counted there has to be repeated here to keep this order
                // consistent.
                case "answeredCount", "answeredRatio" ->
                        orderKey.append(" CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END ");
                case "unansweredCount", "unansweredRatio" ->
                        orderKey.append(" CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END ");
                case "missedCount", "missedRatio" ->
                        orderKey.append(" CASE WHEN (ANSWERCODE >= 20 AND " +
                                "ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) " +
                                "NOT IN (SELECT TOP 1 PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') " +
                                "OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END ");
                // The cause code is compared with a single PVALUE, the one row TOP 1 returns for
                // the key 'BusyCauseCodes'; a NULL cause code gives 0.
                case "busyCount", "busyRatio" ->
                        orderKey.append(" CASE WHEN CAST(CAUSECODE AS BIGINT) IN " +
                                "(SELECT TOP 1 PVALUE FROM Properties WHERE PKEY = 'BusyCauseCodes') " +
                                "THEN 1 " +
                                " ELSE 0 END ");
                case "faultCount", "faultRatio" -> orderKey.append(" CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END  ");
                // Both duration keys order by the raw per-call DURATION, not by a sum or an
                // average.
                case "duration", "avgDuration" -> orderKey.append(" DURATION ");
                // Unknown keys and a bare "-" also fall back to the literal 1.
                default -> orderKey.append(1);
            }
        } else {
            // sort is null
            orderKey.append(1);
        }
        return orderKey;
    }
}
