/*
 * Holds SQL Server update statements as text in shared StringBuilder constants. They recompute
 * derived columns on the Incomingcalls, Outgoingcalls and Internalcalls tables. One group numbers
 * the legs of each call, grouped by SOURCEID and PBXCALLID within one calendar day, and sets
 * LEGORDER, LEGCOUNT and first-leg flags per company, starter site and department. Another sets
 * USER1ST from the gap to the previous call of the same user pair. Statements with :startDate and
 * :endDate need both bound by name; the rest take their window from GETDATE(). Every statement
 * compares computed values with stored ones and writes only rows where they differ. The builders
 * are filled once at class initialization and shared, so appending to one changes that statement
 * for every later user.
 */
package com.evberex.communicationsuite.persistence.statements;

/**
 * The class has only static constants and no methods. For each direction there are three
 * leg-numbering variants. One is bounded by :startDate and :endDate and renumbers every call with
 * a leg in that window. A daily one renumbers only calls that have a leg still missing LEGORDER or
 * LEGCOUNT. A monthly one covers the rolling month before GETDATE(). The USER1ST statements come
 * in daily and monthly forms for all three tables. Incoming and outgoing calls are paired by
 * USERID and GROUPID, internal calls by STARTERUSERID and ENDUSERID. The CTE reads use NOLOCK
 * hints, so they don't wait on other writers' locks and can see rows those writers haven't
 * committed.
 */
public class UpdateCallTableSqlStatements {

    /**
     * LASTCHANGES collects each SOURCEID and PBXCALLID with a leg whose STARTDATETIME lies in the
     * inclusive :startDate to :endDate range. ORDERS then numbers only the legs of those calls
     * inside the same range, so legs outside it are neither counted nor updated. Partitions are
     * per calendar day, so legs at 23:59 and 00:01 form two one-leg groups. Example: legs at 10:00
     * for company A, 10:05 for B and 10:07 for A give LEGCOUNT 3, LEGORDER 1, 2, 3 and COMPANY1ST
     * 1, 1, 0. The final WHERE reads stored NULLs as 0, so a NULL flag whose computed value is 0
     * does not by itself cause a write.
     */
    public static final StringBuilder INCOMING_FOR_CALL_TRANSFER =
            new StringBuilder()
                    .append("WITH LASTCHANGES AS ")
                    .append("( ")
                    .append("SELECT DISTINCT SOURCEID, PBXCALLID ")
                    .append("FROM Incomingcalls IC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME BETWEEN :startDate AND :endDate")
                    .append("), ")
                    .append("ORDERS AS ")
                    .append("( ")
                    .append("SELECT IC.ID, IC.SOURCEID, IC.PBXCALLID, IC.STARTDATETIME, COMPANYID, STARTERSITEID, DEPARTMENTID, ")
                    .append("COUNT(*) OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID) LEGCOUNT, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID ")
                    .append("ORDER BY STARTDATETIME, DURATION) LEGORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID, COMPANYID ")
                    .append("ORDER BY STARTDATETIME, DURATION) COMPANYORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID, STARTERSITEID ")
                    .append("ORDER BY STARTDATETIME, DURATION) SITEORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID, DEPARTMENTID ")
                    .append("ORDER BY STARTDATETIME, DURATION) DEPARTMENTORDER ")
                    .append("FROM Incomingcalls IC WITH (NOLOCK) ")
                    .append("JOIN LASTCHANGES LC ON IC.SOURCEID = LC.SOURCEID AND IC.PBXCALLID = LC.PBXCALLID ")
                    .append("WHERE STARTDATETIME BETWEEN :startDate AND :endDate")
                    .append(") ")
                    .append("UPDATE IC ")
                    .append("SET IC.LEGORDER = O.LEGORDER, IC.LEGCOUNT = O.LEGCOUNT, ")
                    .append("IC.COMPANY1ST = CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("IC.SITE1ST = CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("IC.DEPARTMENT1ST = CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END ")
                    .append("FROM Incomingcalls IC ")
                    .append("JOIN ORDERS O ON IC.ID = O.ID ")
                    .append("WHERE ")
                    .append("ISNULL(IC.LEGORDER, 0) != O.LEGORDER ")
                    .append("OR ISNULL(IC.LEGCOUNT, 0) != O.LEGCOUNT ")
                    .append("OR ISNULL(IC.COMPANY1ST, 0) != CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(IC.SITE1ST, 0) != CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(IC.DEPARTMENT1ST, 0) != CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END ");

    /**
     * Same computation as the incoming transfer statement, but on Outgoingcalls, with the CTEs
     * named LASTCHANGES2 and ORDERS2. ROW_NUMBER and COUNT start at 1, so a leg whose LEGORDER or
     * LEGCOUNT is NULL (read as 0) always differs and is always written. SITE1ST works like
     * COMPANY1ST but on STARTERSITEID. Example: two same-day legs at 09:00 and 09:03 from the same
     * site give SITE1ST 1 and 0, and LEGORDER 1 and 2. Legs with equal STARTDATETIME are ordered
     * by DURATION. Unlike the incoming text, this one ends without a trailing space, so any clause
     * appended to it needs a leading space.
     */
    public static final StringBuilder OUTGOING_FOR_CALL_TRANSFER =
            new StringBuilder()
                    .append("WITH LASTCHANGES2 AS ")
                    .append("( ")
                    .append("SELECT DISTINCT SOURCEID, PBXCALLID ")
                    .append("FROM Outgoingcalls OC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME BETWEEN :startDate AND :endDate")
                    .append("), ")
                    .append("ORDERS2 AS ")
                    .append("( ")
                    .append("SELECT OC.ID, OC.SOURCEID, OC.PBXCALLID, OC.STARTDATETIME, COMPANYID, STARTERSITEID, DEPARTMENTID, ")
                    .append("COUNT(*) OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID) LEGCOUNT, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID ")
                    .append("ORDER BY STARTDATETIME, DURATION) LEGORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID, COMPANYID ")
                    .append("ORDER BY STARTDATETIME, DURATION) COMPANYORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID, STARTERSITEID ")
                    .append("ORDER BY STARTDATETIME, DURATION) SITEORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID, DEPARTMENTID ")
                    .append("ORDER BY STARTDATETIME, DURATION) DEPARTMENTORDER ")
                    .append("FROM Outgoingcalls OC WITH (NOLOCK) ")
                    .append("JOIN LASTCHANGES2 LC ON OC.SOURCEID = LC.SOURCEID AND OC.PBXCALLID = LC.PBXCALLID ")
                    .append("WHERE STARTDATETIME BETWEEN :startDate AND :endDate")
                    .append(") ")
                    .append("UPDATE OC ")
                    .append("SET OC.LEGORDER = O.LEGORDER, OC.LEGCOUNT = O.LEGCOUNT, ")
                    .append("OC.COMPANY1ST = CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("OC.SITE1ST = CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("OC.DEPARTMENT1ST = CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END ")
                    .append("FROM Outgoingcalls OC ")
                    .append("JOIN ORDERS2 O ON OC.ID = O.ID ")
                    .append("WHERE ")
                    .append("ISNULL(OC.LEGORDER, 0) != O.LEGORDER ")
                    .append("OR ISNULL(OC.LEGCOUNT, 0) != O.LEGCOUNT ")
                    .append("OR ISNULL(OC.COMPANY1ST, 0) != CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(OC.SITE1ST, 0) != CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(OC.DEPARTMENT1ST, 0) != CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END");


    /**
     * Only calls with at least one leg inside the window whose LEGORDER or LEGCOUNT is still NULL
     * are renumbered. For those calls, every leg from the start of the day before their earliest
     * such leg up to GETDATE() is included, even legs after :endDate. For example, a MIN_TIME of
     * 14:00 gives a lower bound of 00:00 the day before, so all legs on that date and all earlier
     * legs on MIN_TIME's own date are counted.
     * ID is the last ORDER BY key, so legs with equal STARTDATETIME and DURATION still get a fixed
     * order. EXISTS (new EXCEPT old) is true when any of the five values differs. EXCEPT treats
     * NULLs as equal to each other, so a stored NULL against a computed value counts as a
     * difference without needing ISNULL.
     */
    public static final StringBuilder INCOMING_DAILY =
            new StringBuilder()
                    // 1- Get the min startDateTime per sourceId, pbxcallid for records where legOrder or legCount is null:
                    .append("WITH LASTCHANGES2 AS ( ")
                    .append("SELECT SOURCEID, PBXCALLID, MIN(STARTDATETIME) AS MIN_TIME ")
                    .append("FROM Incomingcalls WITH (NOLOCK) ")
                    .append("WHERE (STARTDATETIME BETWEEN :startDate AND :endDate) AND (LEGORDER IS NULL OR LEGCOUNT IS NULL) ")
                    .append("GROUP BY SOURCEID, PBXCALLID")
                    .append(")")
                    // 2- Join with all calls that share the sourceId, pbxcallid and start from the beginning of the day before the time found in step 1 up to now.
                    .append(", ORDERS2 AS ")
                    .append("(SELECT IC.ID, ")
                    .append("COUNT(*) OVER (PARTITION BY CAST( IC.STARTDATETIME AS DATE),  IC.SOURCEID,  IC.PBXCALLID) AS NEW_LEGCOUNT, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( IC.STARTDATETIME AS DATE),  IC.SOURCEID,  IC.PBXCALLID ORDER BY ")
                    .append(" IC.STARTDATETIME,  IC.DURATION,  IC.ID) AS NEW_LEGORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( IC.STARTDATETIME AS DATE),  IC.SOURCEID,  IC.PBXCALLID,  IC.COMPANYID ORDER BY ")
                    .append(" IC.STARTDATETIME,  IC.DURATION,  IC.ID) AS NEW_CORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( IC.STARTDATETIME AS DATE),  IC.SOURCEID,  IC.PBXCALLID,  IC.STARTERSITEID ORDER BY ")
                    .append(" IC.STARTDATETIME,  IC.DURATION,  IC.ID) AS NEW_SORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( IC.STARTDATETIME AS DATE),  IC.SOURCEID,  IC.PBXCALLID,  IC.DEPARTMENTID ORDER BY ")
                    .append(" IC.STARTDATETIME,  IC.DURATION,  IC.ID) AS NEW_DORDER ")
                    .append("FROM Incomingcalls  IC WITH (NOLOCK) ")
                    .append("INNER JOIN LASTCHANGES2 LC ON  IC.SOURCEID = LC.SOURCEID AND  IC.PBXCALLID = LC.PBXCALLID ")
                    .append("WHERE  IC.STARTDATETIME >= DATEADD(DAY, -1, CAST(LC.MIN_TIME AS DATE)) ")
                    .append("AND  IC.STARTDATETIME <= GETDATE()) ")
                    .append("UPDATE IC ")
                    .append("SET IC.LEGORDER = O.NEW_LEGORDER, ")
                    .append("IC.LEGCOUNT = O.NEW_LEGCOUNT, ")
                    .append("IC.COMPANY1ST = CASE WHEN O.NEW_CORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("IC.SITE1ST = CASE WHEN O.NEW_SORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("IC.DEPARTMENT1ST = CASE WHEN O.NEW_DORDER = 1 THEN 1 ELSE 0 END ")
                    .append("FROM Incomingcalls IC ")
                    .append("JOIN ORDERS2 O ON  IC.ID = O.ID ")
                    .append("WHERE EXISTS ")
                    .append("(SELECT O.NEW_LEGORDER, O.NEW_LEGCOUNT, ")
                    .append("CAST(CASE WHEN O.NEW_CORDER = 1 THEN 1 ELSE 0 END AS TINYINT), ")
                    .append("CAST(CASE WHEN O.NEW_SORDER = 1 THEN 1 ELSE 0 END AS TINYINT), ")
                    .append("CAST(CASE WHEN O.NEW_DORDER = 1 THEN 1 ELSE 0 END AS TINYINT) ")
                    .append("EXCEPT ")
                    .append("SELECT  IC.LEGORDER,  IC.LEGCOUNT,  IC.COMPANY1ST,  IC.SITE1ST,  IC.DEPARTMENT1ST); ");

    /**
     * Outgoingcalls form of the daily statement above; CTE and column names match. LASTCHANGES2
     * groups by SOURCEID and PBXCALLID, so the join yields each leg once. The lower bound is a day
     * start and partitions are calendar days, so every included day is numbered in full; today
     * stops at GETDATE(). Example: a leg with NULL LEGCOUNT at 00:30 whose call also had legs at
     * 22:00 the day before and at 09:00 two days before. The 09:00 leg is excluded; the 22:00 and
     * 00:30 legs each get LEGCOUNT 1 in their own day. The flags are cast to TINYINT before EXCEPT
     * compares them with the stored columns.
     */
    public static final StringBuilder OUTGOING_DAILY =
            new StringBuilder()
                    .append("WITH LASTCHANGES2 AS ( ")
                    .append("SELECT SOURCEID, PBXCALLID, MIN(STARTDATETIME) AS MIN_TIME ")
                    .append("FROM Outgoingcalls WITH (NOLOCK) ")
                    .append("WHERE (STARTDATETIME BETWEEN :startDate AND :endDate) AND (LEGORDER IS NULL OR LEGCOUNT IS NULL) ")
                    .append("GROUP BY SOURCEID, PBXCALLID")
                    .append(")")
                    .append(", ORDERS2 AS ")
                    .append("(SELECT OC.ID, ")
                    .append("COUNT(*) OVER (PARTITION BY CAST( OC.STARTDATETIME AS DATE),  OC.SOURCEID,  OC.PBXCALLID) AS NEW_LEGCOUNT, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( OC.STARTDATETIME AS DATE),  OC.SOURCEID,  OC.PBXCALLID ORDER BY ")
                    .append(" OC.STARTDATETIME,  OC.DURATION,  OC.ID) AS NEW_LEGORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( OC.STARTDATETIME AS DATE),  OC.SOURCEID,  OC.PBXCALLID,  OC.COMPANYID ORDER BY ")
                    .append(" OC.STARTDATETIME,  OC.DURATION,  OC.ID) AS NEW_CORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( OC.STARTDATETIME AS DATE),  OC.SOURCEID,  OC.PBXCALLID,  OC.STARTERSITEID ORDER BY ")
                    .append(" OC.STARTDATETIME,  OC.DURATION,  OC.ID) AS NEW_SORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST( OC.STARTDATETIME AS DATE),  OC.SOURCEID,  OC.PBXCALLID,  OC.DEPARTMENTID ORDER BY ")
                    .append(" OC.STARTDATETIME,  OC.DURATION,  OC.ID) AS NEW_DORDER ")
                    .append("FROM  Outgoingcalls  OC WITH (NOLOCK) ")
                    .append("INNER JOIN LASTCHANGES2 LC ON  OC.SOURCEID = LC.SOURCEID AND OC.PBXCALLID = LC.PBXCALLID ")
                    .append("WHERE  OC.STARTDATETIME >= DATEADD(DAY, -1, CAST(LC.MIN_TIME AS DATE)) ")
                    .append("AND OC.STARTDATETIME <= GETDATE()) ")
                    .append("UPDATE OC ")
                    .append("SET OC.LEGORDER = O.NEW_LEGORDER, ")
                    .append("OC.LEGCOUNT = O.NEW_LEGCOUNT, ")
                    .append("OC.COMPANY1ST = CASE WHEN O.NEW_CORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("OC.SITE1ST = CASE WHEN O.NEW_SORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("OC.DEPARTMENT1ST = CASE WHEN O.NEW_DORDER = 1 THEN 1 ELSE 0 END ")
                    .append("FROM  Outgoingcalls  OC ")
                    .append("JOIN ORDERS2 O ON  OC.ID = O.ID ")
                    .append("WHERE EXISTS ")
                    .append("(SELECT O.NEW_LEGORDER, O.NEW_LEGCOUNT, ")
                    .append("CAST(CASE WHEN O.NEW_CORDER = 1 THEN 1 ELSE 0 END AS TINYINT), ")
                    .append("CAST(CASE WHEN O.NEW_SORDER = 1 THEN 1 ELSE 0 END AS TINYINT), ")
                    .append("CAST(CASE WHEN O.NEW_DORDER = 1 THEN 1 ELSE 0 END AS TINYINT) ")
                    .append("EXCEPT ")
                    .append("SELECT  OC.LEGORDER,  OC.LEGCOUNT,  OC.COMPANY1ST,  OC.SITE1ST,  OC.DEPARTMENT1ST); ");

    /**
     * Same numbering as the :startDate/:endDate statement, but the window is the rolling month
     * from DATEADD(MONTH,-1,GETDATE()) to GETDATE(), with no parameters to bind. Both CTEs use
     * this window, so the oldest day is cut at the current time of day. Example: run at 10:00 with
     * a call that has legs at 09:00 and 11:00 on the day a month earlier. Only the 11:00 leg is
     * counted and gets LEGCOUNT 1 and LEGORDER 1. The 09:00 leg keeps its stored values. As in the
     * transfer form, stored NULLs are read as 0 when deciding whether to write.
     */
    public static final StringBuilder INCOMING_MONTHLY =
            new StringBuilder()
                    .append("WITH LASTCHANGES AS ")
                    .append("( ")
                    .append("SELECT DISTINCT SOURCEID, PBXCALLID ")
                    .append("FROM Incomingcalls IC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME BETWEEN DATEADD(MONTH,-1,GETDATE()) AND getdate()")
                    .append("), ")
                    .append("ORDERS AS ")
                    .append("( ")
                    .append("SELECT IC.ID, IC.SOURCEID, IC.PBXCALLID, IC.STARTDATETIME, COMPANYID, STARTERSITEID, DEPARTMENTID, ")
                    .append("COUNT(*) OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID) LEGCOUNT, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID ")
                    .append("ORDER BY STARTDATETIME, DURATION) LEGORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID, COMPANYID ")
                    .append("ORDER BY STARTDATETIME, DURATION) COMPANYORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID, STARTERSITEID ")
                    .append("ORDER BY STARTDATETIME, DURATION) SITEORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), IC.SOURCEID, IC.PBXCALLID, DEPARTMENTID ")
                    .append("ORDER BY STARTDATETIME, DURATION) DEPARTMENTORDER ")
                    .append("FROM Incomingcalls IC WITH (NOLOCK) ")
                    .append("JOIN LASTCHANGES LC ON IC.SOURCEID = LC.SOURCEID AND IC.PBXCALLID = LC.PBXCALLID ")
                    .append("WHERE STARTDATETIME BETWEEN DATEADD(MONTH,-1,GETDATE()) AND getdate()")
                    .append(") ")
                    .append("UPDATE IC ")
                    .append("SET IC.LEGORDER = O.LEGORDER, IC.LEGCOUNT = O.LEGCOUNT, ")
                    .append("IC.COMPANY1ST = CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("IC.SITE1ST = CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("IC.DEPARTMENT1ST = CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END ")
                    .append("FROM Incomingcalls IC ")
                    .append("JOIN ORDERS O ON IC.ID = O.ID ")
                    .append("WHERE ")
                    .append("ISNULL(IC.LEGORDER, 0) != O.LEGORDER ")
                    .append("OR ISNULL(IC.LEGCOUNT, 0) != O.LEGCOUNT ")
                    .append("OR ISNULL(IC.COMPANY1ST, 0) != CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(IC.SITE1ST, 0) != CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(IC.DEPARTMENT1ST, 0) != CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END ");

    /**
     * Outgoingcalls form of the rolling-month statement. GETDATE() is evaluated at each run, so
     * two runs an hour apart use windows shifted by an hour. A leg that drops out of the window
     * keeps whatever values were last written to it. DATEADD with MONTH clamps to the end of a
     * shorter month. On the 31st after a 30-day month, for example, the lower bound falls on the
     * 30th at the current time. Writes still happen only where LEGORDER, LEGCOUNT or a first-leg
     * flag differs after NULLs are read as 0.
     */
    public static final StringBuilder OUTGOING_MONTHLY =
            new StringBuilder()
                    .append("WITH LASTCHANGES2 AS ")
                    .append("( ")
                    .append("SELECT DISTINCT SOURCEID, PBXCALLID ")
                    .append("FROM Outgoingcalls OC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME BETWEEN DATEADD(MONTH,-1,GETDATE()) AND getdate()")
                    .append("), ")
                    .append("ORDERS2 AS ")
                    .append("( ")
                    .append("SELECT OC.ID, OC.SOURCEID, OC.PBXCALLID, OC.STARTDATETIME, COMPANYID, STARTERSITEID, DEPARTMENTID, ")
                    .append("COUNT(*) OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID) LEGCOUNT, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID ")
                    .append("ORDER BY STARTDATETIME, DURATION) LEGORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID, COMPANYID ")
                    .append("ORDER BY STARTDATETIME, DURATION) COMPANYORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID, STARTERSITEID ")
                    .append("ORDER BY STARTDATETIME, DURATION) SITEORDER, ")
                    .append("ROW_NUMBER() OVER (PARTITION BY CAST(STARTDATETIME AS DATE), OC.SOURCEID, OC.PBXCALLID, DEPARTMENTID ")
                    .append("ORDER BY STARTDATETIME, DURATION) DEPARTMENTORDER ")
                    .append("FROM Outgoingcalls OC WITH (NOLOCK) ")
                    .append("JOIN LASTCHANGES2 LC ON OC.SOURCEID = LC.SOURCEID AND OC.PBXCALLID = LC.PBXCALLID ")
                    .append("WHERE STARTDATETIME BETWEEN DATEADD(MONTH,-1,GETDATE()) AND getdate()")
                    .append(") ")
                    .append("UPDATE OC ")
                    .append("SET OC.LEGORDER = O.LEGORDER, OC.LEGCOUNT = O.LEGCOUNT, ")
                    .append("OC.COMPANY1ST = CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("OC.SITE1ST = CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END, ")
                    .append("OC.DEPARTMENT1ST = CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END ")
                    .append("FROM Outgoingcalls OC ")
                    .append("JOIN ORDERS2 O ON OC.ID = O.ID ")
                    .append("WHERE ")
                    .append("ISNULL(OC.LEGORDER, 0) != O.LEGORDER ")
                    .append("OR ISNULL(OC.LEGCOUNT, 0) != O.LEGCOUNT ")
                    .append("OR ISNULL(OC.COMPANY1ST, 0) != CASE WHEN O.COMPANYORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(OC.SITE1ST, 0) != CASE WHEN O.SITEORDER = 1 THEN 1 ELSE 0 END ")
                    .append("OR ISNULL(OC.DEPARTMENT1ST, 0) != CASE WHEN O.DEPARTMENTORDER = 1 THEN 1 ELSE 0 END");


    // A call is marked USER1ST when there is no earlier call in its partition, the earlier one
    // started more than 180 seconds before, or the earlier one had a duration.
    public static final StringBuilder INCOMING_USER1ST_DAILY =
            new StringBuilder()
                    .append("WITH DIFFS AS ( ")
                    .append("SELECT *, DATEDIFF(SECOND, LAGTIME, STARTDATETIME) DIFF ")
                    .append("FROM ( ")
                    .append("SELECT ID, USERID, GROUPID, STARTDATETIME, DURATION ")
                    .append(", LAG(STARTDATETIME) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGTIME ")
                    .append(", LAG(DURATION) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGDURATION ")
                    .append("FROM Incomingcalls IC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME >= cast(getdate() as date) ")
                    .append(") A ")
                    .append(") ")
                    .append("UPDATE IC ")
                    .append("SET USER1ST = CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ")
                    .append("FROM DIFFS D ")
                    .append("JOIN Incomingcalls IC ON D.ID = IC.ID ")
                    .append("WHERE USER1ST IS NULL OR USER1ST != CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ");

    /**
     * Outgoingcalls form of the daily USER1ST statement. The window starts at midnight today, and
     * LAG sees only rows inside it. The first call of the day for each USERID and GROUPID pair
     * therefore has a NULL DIFF, which becomes 10000, so it gets 1 whatever happened yesterday.
     * Example: a previous call at 10:00:00 with duration 0, then this one at 10:02:00, gives DIFF
     * 120 and USER1ST 0. At 10:04:00 it would give 240 and 1. If the previous DURATION is NULL,
     * LAGDURATION > 0 is not true, so only the gap decides.
     */
    public static final StringBuilder OUTGOING_USER1ST_DAILY =
            new StringBuilder()
                    .append("WITH DIFFS AS ( ")
                    .append("SELECT *, DATEDIFF(SECOND, LAGTIME, STARTDATETIME) DIFF ")
                    .append("FROM ( ")
                    .append("SELECT ID, USERID, GROUPID, STARTDATETIME, DURATION ")
                    .append(", LAG(STARTDATETIME) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGTIME ")
                    .append(", LAG(DURATION) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGDURATION ")
                    .append("FROM Outgoingcalls OC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME >= cast(getdate() as date) ")
                    .append(") A ")
                    .append(") ")
                    .append("UPDATE OC ")
                    .append("SET USER1ST = CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ")
                    .append("FROM DIFFS D ")
                    .append("JOIN Outgoingcalls OC ON D.ID = OC.ID ")
                    .append("WHERE USER1ST IS NULL OR USER1ST != CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ");

    /**
     * Internalcalls form of the daily USER1ST statement. Calls are partitioned by the ordered pair
     * STARTERUSERID, ENDUSERID, so calls from A to B and from B to A are tracked separately.
     * DATEDIFF with SECOND counts second boundaries crossed, so 10:00:00.900 to 10:00:01.100 gives
     * 1. The comparison is strict: a gap of exactly 180 seconds with a zero previous duration
     * yields 0, and 181 yields 1. Rows whose USER1ST is NULL are always written; others only when
     * the recomputed flag changes.
     */
    public static final StringBuilder INTERNAL_USER1ST_DAILY =
            new StringBuilder()
                    .append("WITH DIFFS AS ( ")
                    .append("SELECT *, DATEDIFF(SECOND, LAGTIME, STARTDATETIME) DIFF ")
                    .append("FROM ( ")
                    .append("SELECT ID, STARTERUSERID, ENDUSERID, STARTDATETIME, DURATION ")
                    .append(", LAG(STARTDATETIME) OVER (PARTITION BY STARTERUSERID, ENDUSERID ORDER BY STARTDATETIME) LAGTIME ")
                    .append(", LAG(DURATION) OVER (PARTITION BY STARTERUSERID, ENDUSERID ORDER BY STARTDATETIME) LAGDURATION ")
                    .append("FROM Internalcalls INTC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME >= cast(getdate() as date) ")
                    .append(") A ")
                    .append(") ")
                    .append("UPDATE INTC ")
                    .append("SET USER1ST = CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ")
                    .append("FROM DIFFS D ")
                    .append("JOIN Internalcalls INTC ON D.ID = INTC.ID ")
                    .append("WHERE USER1ST IS NULL OR USER1ST != CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ");


    /**
     * Monthly form of the incoming USER1ST statement. DATEDIFF(month, 0, getdate()) counts month
     * boundaries from the base date 0 to now. Adding that count back to 0 gives midnight on the
     * first of the current month, which is the lower bound. On the first day of a month this
     * covers the same rows as the daily form. Within the month, LAG can reach back across
     * midnight, so the results can differ from the daily run. Example: a call at 00:01 after one
     * at 23:59:30 the night before with duration 0. The daily run sets 1 (no earlier row), this
     * run sets 0 (DIFF 90), and whichever runs later wins.
     */
    public static final StringBuilder INCOMING_USER1ST_MONTHLY =
            new StringBuilder()
                    .append("WITH DIFFS AS ( ")
                    .append("SELECT *, DATEDIFF(SECOND, LAGTIME, STARTDATETIME) DIFF ")
                    .append("FROM ( ")
                    .append("SELECT ID, USERID, GROUPID, STARTDATETIME, DURATION ")
                    .append(", LAG(STARTDATETIME) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGTIME ")
                    .append(", LAG(DURATION) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGDURATION ")
                    .append("FROM Incomingcalls IC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME >= DATEADD(month, DATEDIFF(month, 0, getdate()), 0) ")
                    .append(") A ")
                    .append(") ")
                    .append("UPDATE IC ")
                    .append("SET USER1ST = CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ")
                    .append("FROM DIFFS D ")
                    .append("JOIN Incomingcalls IC ON D.ID = IC.ID ")
                    .append("WHERE USER1ST IS NULL OR USER1ST != CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ");

    /**
     * Monthly form for Outgoingcalls, with calls paired by USERID and GROUPID. The value 10000
     * only has to exceed 180, so a first call in its partition always gets 1. The WHERE clause
     * repeats the same CASE as the SET, so a row is written only when USER1ST is NULL or the
     * recomputed value differs. An unchanged rerun within the same month writes nothing. Rows with
     * a NULL USERID or GROUPID fall into a partition with each other, because window partitions
     * group NULLs together.
     */
    public static final StringBuilder OUTGOING_USER1ST_MONTHLY =
            new StringBuilder()
                    .append("WITH DIFFS AS ( ")
                    .append("SELECT *, DATEDIFF(SECOND, LAGTIME, STARTDATETIME) DIFF ")
                    .append("FROM ( ")
                    .append("SELECT ID, USERID, GROUPID, STARTDATETIME, DURATION ")
                    .append(", LAG(STARTDATETIME) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGTIME ")
                    .append(", LAG(DURATION) OVER (PARTITION BY USERID, GROUPID ORDER BY STARTDATETIME) LAGDURATION ")
                    .append("FROM Outgoingcalls OC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME >= DATEADD(month, DATEDIFF(month, 0, getdate()), 0) ")
                    .append(") A ")
                    .append(") ")
                    .append("UPDATE OC ")
                    .append("SET USER1ST = CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ")
                    .append("FROM DIFFS D ")
                    .append("JOIN Outgoingcalls OC ON D.ID = OC.ID ")
                    .append("WHERE USER1ST IS NULL OR USER1ST != CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ");

    /**
     * Monthly form for Internalcalls, partitioned by STARTERUSERID and ENDUSERID, from midnight on
     * the first of the current month. Example: calls from the same starter to the same end user at
     * 14:00:00 (duration 30), 14:01:00 (duration 0) and 14:02:30. The first gets 1 because it has
     * no earlier row. The second gets 1 because the previous duration is positive. The third gets
     * 0 because the gap is 90 seconds and the previous duration is 0. Only rows whose stored
     * USER1ST is NULL or different are updated.
     */
    public static final StringBuilder INTERNAL_USER1ST_MONTHLY =
            new StringBuilder()
                    .append("WITH DIFFS AS ( ")
                    .append("SELECT *, DATEDIFF(SECOND, LAGTIME, STARTDATETIME) DIFF ")
                    .append("FROM ( ")
                    .append("SELECT ID, STARTERUSERID, ENDUSERID, STARTDATETIME, DURATION ")
                    .append(", LAG(STARTDATETIME) OVER (PARTITION BY STARTERUSERID, ENDUSERID ORDER BY STARTDATETIME) LAGTIME ")
                    .append(", LAG(DURATION) OVER (PARTITION BY STARTERUSERID, ENDUSERID ORDER BY STARTDATETIME) LAGDURATION ")
                    .append("FROM Internalcalls INTC WITH (NOLOCK) ")
                    .append("WHERE STARTDATETIME >= DATEADD(month, DATEDIFF(month, 0, getdate()), 0) ")
                    .append(") A ")
                    .append(") ")
                    .append("UPDATE INTC ")
                    .append("SET USER1ST = CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ")
                    .append("FROM DIFFS D ")
                    .append("JOIN Internalcalls INTC ON D.ID = INTC.ID ")
                    .append("WHERE USER1ST IS NULL OR USER1ST != CASE WHEN ISNULL(DIFF,10000) > 180 OR LAGDURATION > 0  THEN 1 ELSE 0 END ");
}
