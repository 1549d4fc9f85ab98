/*
 * SQL Server queries over favourite reports. One ranks a user's most-opened favourite reports from
 * the past month. The others find global reports shared by other users through the JSON in
 * VIEWAUTHORISATION, which they expect to be an object whose keys map to arrays.
 */
package com.evberex.communicationsuite.persistence.statements.frequents;

public class ReportSearchSqlStatements {
    /**
     * URL_PARAM must start with 'id=' and a digit; SUBSTRING from position 4 drops those three
     * characters, so 'id=42' gives 42. Log rows are counted per URL_PARAM and joined to
     * FavouriteReport. Reports used in comparison reports, executive summaries or custom dashboard
     * items, and deleted ones, are filtered out before ROW_NUMBER runs, so they take no slot. Rows
     * 1 to :pagination come back, highest count first; equal counts have no fixed order.
     */
    public static final String GET_SEARCH_RESPONSE = "SELECT * FROM " +
            "(" +
            "SELECT " +
            "ROW_NUMBER() OVER (ORDER BY count DESC) AS row," +
            " tb.*, fr.NAME AS name, fr.URL AS url, fr.ID AS ID " +
            "FROM ( " +
            "SELECT CAST(SUBSTRING(URL_PARAM, 4, LEN(URL_PARAM) - 3) AS BIGINT) AS URL_PARAM, COUNT(*) AS count " +
            "FROM NewReportingLogs " +
            "WHERE USERID = :userId " +
            " AND  PATINDEX('id=[0-9]%', URL_PARAM) = 1 " +
            " AND ISNUMERIC(SUBSTRING(URL_PARAM, 4, LEN(URL_PARAM) - 3)) = 1 " +
            " AND URL LIKE '%report.favourite%' collate Latin1_General_CI_AI " +
            " AND LOGDATE > DATEADD(MONTH, -1, GETDATE()) " +
            "GROUP BY URL_PARAM" +
            ") tb " +
            " INNER JOIN FavouriteReport fr on fr.ID = URL_PARAM WHERE NOT EXISTS (SELECT 1 FROM ComparisonReportContents cr WHERE cr.FAVOURITEREPORTID = fr.ID) " +
            "AND NOT EXISTS (SELECT 1 FROM ExecutiveSummaryRows es WHERE es.FAVOURITEREPORTID = fr.ID) " +
            "AND NOT EXISTS (SELECT 1 FROM CustomDashboardItem cd WHERE cd.FAVOURITEREPORTID = fr.ID) AND DELETEUSERID IS NULL " +
            ") tb2 " +
            "WHERE row BETWEEN 1 AND :pagination";

    /**
     * Finds global reports last edited, or else added, by another user whose VIEWAUTHORISATION
     * JSON has :value in the array under :key. The table variable is scoped to the batch, so it is
     * not visible to other sessions.
     */
    public static final String GET_AUTHORISED_ORGANISATION_REPORTS = " DECLARE @temp_global_fav TABLE(ID int); " +
            "INSERT INTO @temp_global_fav(ID) " +
            "(SELECT ID FROM (SELECT ID,  CAST(VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION FROM FavouriteReport " +
            "WHERE GLOBALREPORT = 1 " +
            "AND (SELECT COALESCE(EDITUSERID, ADDUSERID)) != :userId " +
            "AND VIEWAUTHORISATION IS NOT NULL " +
            "AND DELETEUSERID IS NULL " +
            "AND ISJSON(cast(VIEWAUTHORISATION AS NVARCHAR(MAX))) > 0) " +
            "r CROSS APPLY OPENJSON(JSON_QUERY(CAST (VIEWAUTHORISATION AS NVARCHAR(MAX)), '$')) AS X " +
            "CROSS APPLY OPENJSON(X.[value], '$') AS Y " +
            "WHERE (X.[key] = :key AND Y.[value] = :value)) " +
            "SELECT * FROM @temp_global_fav";

    /**
     * Each report's top-level key/value pairs become rows in cte. list keeps reports whose
     * 'profile' value, with brackets removed, is NOT LIKE :profileId, and takes their :key value
     * with brackets removed; STRING_SPLIT then matches :value. For '[7,9]' the split gives '7' and
     * '9', so :value 9 matches. Spaces or JSON quotes around elements stay in the split parts.
     */
    public static final String GET_UNAUTHORISED_REPORTS_BY_PROFILE_ID = "WITH cte AS ( " +
            "SELECT * FROM (SELECT ID,  CAST(VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION FROM FavouriteReport " +
            "WHERE GLOBALREPORT = 1 " +
            "AND (SELECT COALESCE(EDITUSERID, ADDUSERID)) != :userId " +
            "AND VIEWAUTHORISATION IS NOT NULL " +
            "AND DELETEUSERID IS NULL " +
            "AND ISJSON(cast(VIEWAUTHORISATION AS NVARCHAR(MAX))) > 0) r CROSS APPLY OPENJSON(CAST(r.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$')), list AS " +
            "(SELECT ID, REPLACE(REPLACE([value], '[', ''), ']', '') AS [value] " +
            "FROM cte WHERE ID IN (SELECT ID FROM cte WHERE [key] = 'profile' AND REPLACE(REPLACE([value], '[', ''), ']', '') NOT LIKE :profileId) AND [key] = :key) " +
            "SELECT ID FROM list CROSS APPLY STRING_SPLIT(list.[value], ',') s WHERE s.value = :value";
}
