/*
 * Validates a site import in the SQL Server staging table TemporarySite, then applies the accepted
 * rows to Sites, Pbxsites, Telnumbers and Users. importControlSite builds one large T-SQL batch.
 * The batch claims the ImportHistory row, bulk-inserts the parsed rows and the rows Java already
 * rejected, runs the in-file and database checks held in the string fields, classifies each row
 * with a cursor and returns one totals row. The staged rows stay keyed by IMPORTID, and
 * getListByImportId, getErroneousListByImportId and getImportSite read them back; saveSite later
 * writes the eligible rows within 15 minutes of the control run, and deleteSiteImport marks an
 * import abandoned. IMPORTSTATUS in these statements means NULL unclassified, 1 eligible, 2
 * unchanged, 3 rejected, 4 already in the database and 5 merged into another row.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportSiteValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlSiteEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.table.TemporarySiteEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.persistence.statements.importOrganization.site.SaveImportSiteSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.importHistory.IImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportSiteRepository;
import com.evberex.communicationsuite.utilities.JSONUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class ImportSiteRepository implements IImportSiteRepository, LoggerSupport {


    private final String findUnchangeSite = " UPDATE d " +
            "  SET SITEID = C.SITEID " +
            "  FROM TemporarySite d " +
            "  JOIN ( " +
            " SELECT ts.IMPORTROWID,S.SITEID FROM Sites s WITH (NOLOCK) " +
            "JOIN TemporarySite ts WITH (NOLOCK) ON  " +
            "  s.SITENAME = CASE WHEN CHARINDEX(',', ts.SITENAME) > 0 THEN ts.SITENAME ELSE ts.COMPANYNAME + ', ' + ts.SITENAME END Collate SQL_Latin1_General_CP1_CI_AI AND (ts.SITECODE IS NULL OR s.SITECODE = ts.SITECODE COLLATE SQL_Latin1_General_CP1_CI_AI)  " +
            " WHERE ts.IMPORTID =@IMPORTID  " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID "  +

            " UPDATE d " +
            "  SET SITEID = C.SITEID " +
            "  FROM TemporarySite d " +
            "  JOIN ( " +
            " SELECT ts.IMPORTROWID,S.SITEID FROM Sites s WITH (NOLOCK) " +
            "JOIN TemporarySite ts WITH (NOLOCK) ON  " +
            "   ( ts.SITECODE IS NOT NULL AND s.SITECODE = ts.SITECODE COLLATE SQL_Latin1_General_CP1_CI_AI AND s.COMPANYID = ts.COMPANYID ) " +
            " WHERE ts.IMPORTID =@IMPORTID  " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +

            " IF (@process_type > 1)  " +
            " BEGIN  " +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 2, " +
            " RESULT = 'not eligible to update.', " +
            " SITEID = C.SITEID " +
            " FROM TemporarySite d " +
            " JOIN ( " +
            " SELECT s.*,ts.IMPORTROWID FROM TemporarySite ts WITH (NOLOCK) JOIN Sites s WITH (NOLOCK) ON s.SITEID = ts. SITEID " +
            " WHERE IMPORTID = @IMPORTID " +
            " :notReadyToUpdateFilter " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " END " +
            " ";
    private final String deleteSite = "IF (@process_type = 3) " +
            "    BEGIN " +
            " INSERT INTO TemporarySite " +
            " (RESULT, IMPORTSTATUS, IMPORTID, SITEID, SITENAME, DESCRIPTION, COMPANYID, STATUS, SITECODE, " +
            "                                  WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT,SITECOUNTRYCODE,SITEAREACODE, COMPANYNAME,UNIFIEDUNDEFINEDUSERID,UNIFIEDUNDEFINEDUSERS) " +
            " SELECT 'eligible to delete.', 1, @IMPORTID, s.SITEID, s.SITENAME, s.DESCRIPTION, s.COMPANYID, s.STATUS, s.SITECODE, s.WORKDAYS, s.STARTWORKHOUR, " +
            "        s.ENDWORKHOUR, s.TIMEOUT, s.SITECOUNTRYCODE, s.SITEAREACODE, c.COMPANYNAME, s.UNIFIEDUNDEFINEDUSERID, s.UNIFIEDUNDEFINEDUSERS " +
            " FROM Sites s WITH (NOLOCK) " +
            "          JOIN Company c WITH (NOLOCK) ON c.COMPANYID = s.COMPANYID " +
            " where s.STATUS = 1 AND s.COMPANYID in (SELECT value FROM STRING_SPLIT((SELECT COMPANIES FROM ImportHistory WITH (NOLOCK) WHERE IMPORTID = @IMPORTID), ',')) " +
            "   AND SITEID NOT IN (SELECT s.SITEID " +
            "                            FROM TemporarySite ts WITH (NOLOCK) " +
            "                                     JOIN Sites d ON (ts.SITENAME IS NOT NULL AND ts.SITENAME = s.SITENAME) OR (ts.SITECODE IS NOT NULL AND ts.SITECODE = s.SITECODE AND ts.COMPANYID = s.COMPANYID) " +
            "                            WHERE ts.IMPORTID = @IMPORTID) " +
            "   AND NOT EXISTS(SELECT * FROM Users u WITH (NOLOCK) WHERE DEFAULTSITEID = s.SITEID AND u.STATUS = 1 AND UPDATETYPE != 0 " +
            "   AND s.STATUS = 1 )  " +
            "  INSERT INTO TemporarySite " +
            " (RESULT, IMPORTSTATUS, IMPORTID, SITEID, SITENAME, DESCRIPTION, COMPANYID, STATUS, SITECODE, " +
            "                                  WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT,SITECOUNTRYCODE, SITEAREACODE, COMPANYNAME, UNIFIEDUNDEFINEDUSERID,UNIFIEDUNDEFINEDUSERS) " +
            " SELECT 'have active users', 3, @IMPORTID, s.SITEID, s.SITENAME, s.DESCRIPTION, s.COMPANYID, s.STATUS, s.SITECODE, s.WORKDAYS, " +
            "        s.STARTWORKHOUR, s.ENDWORKHOUR, s.TIMEOUT, s.SITECOUNTRYCODE, s.SITEAREACODE, c.COMPANYNAME, s.UNIFIEDUNDEFINEDUSERID, s.UNIFIEDUNDEFINEDUSERS " +
            " FROM Sites s WITH (NOLOCK) " +
            "          JOIN Company c WITH (NOLOCK) ON c.COMPANYID = s.COMPANYID " +
            " where s.COMPANYID in (SELECT value FROM STRING_SPLIT((SELECT COMPANIES FROM ImportHistory WITH (NOLOCK) WHERE IMPORTID = @IMPORTID), ',')) " +
            "   AND SITEID NOT IN (SELECT s.SITEID " +
            "                            FROM TemporarySite ts WITH (NOLOCK) " +
            "                                     JOIN Sites s WITH (NOLOCK) ON (ts.SITENAME IS NOT NULL AND ts.SITENAME = s.SITENAME) OR (ts.SITECODE IS NOT NULL AND ts.SITECODE = s.SITECODE AND ts.COMPANYID = s.COMPANYID) " +
            "                            WHERE ts.IMPORTID = @IMPORTID) " +
            "   AND EXISTS(SELECT * FROM Users u WITH (NOLOCK) WHERE DEFAULTSITEID = s.SITEID AND u.STATUS = 1 AND UPDATETYPE != 0 " +
            "   AND s.STATUS = 1) " +
            "INSERT INTO @deletedSites SELECT SITEID FROM TemporarySite WHERE IMPORTID = @IMPORTID AND RESULT = 'eligible to delete.' " +
            "    END ";

    /**
     * Marks exact repeats inside the file. COUNT over the column partition finds groups with more
     * than one row, and DENSE_RANK by IMPORTROWID keeps the first row of each group and marks the
     * rest status 3 'redundant site in the file'. For example, identical rows 10, 11 and 12 leave
     * 10 untouched and mark 11 and 12. The inner scan reads the whole table, but IMPORTID is part
     * of the partition, so rows of different imports never fall into one group.
     */
    private final String redundantSiteInTheFile = " UPDATE d  " +
            " SET IMPORTSTATUS = 3,  " +
            " RESULT  = 'redundant site in the file'  " +
            " from TemporarySite d   " +
            " JOIN (  " +
            "  SELECT IMPORTROWID FROM (" +
            " select *,DENSE_RANK() OVER (PARTITION BY SITENAME,COMPANYID,STATUS,SITECODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR," +
            "TIMEOUT,IMPORTID,SITECOUNTRYCODE,SITEAREACODE,FULLTELNO,CAST(DESCRIPTION AS nvarchar(MAX)) ORDER BY IMPORTROWID) as rowcounter2 from ( " +
            " SELECT *, COUNT(*) OVER (PARTITION BY SITENAME,COMPANYID,STATUS,SITECODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR," +
            "TIMEOUT,IMPORTID,SITECOUNTRYCODE,SITEAREACODE,FULLTELNO,CAST(DESCRIPTION AS nvarchar(MAX))) AS ROWCOUNTER " +
            " FROM TemporarySite WITH (NOLOCK) " +
            " )A WHERE ROWCOUNTER > 1 " +
            " AND IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) )B WHERE rowcounter2 > 1  " +
            "  ) C ON C.IMPORTROWID = d.IMPORTROWID ";

    /**
     * Merges the phone lists of rows that share SITENAME and SITECODE. For each row, the FOR XML
     * PATH subquery joins the TELWITHFORMAT values of its DENSE_RANK group with commas, and STUFF
     * removes the leading comma; every group member stores the result in TELWITHFORMATCONCAT. The
     * first row by IMPORTROWID has IMPORTSTATUS and RESULT cleared, and the rest become status 5.
     * Example: rows 20 ("90 212 1") and 21 ("90 212 2") for one site both receive "90 212 1,90 212
     * 2", and only row 21 becomes status 5. Rejected rows and delete candidates are left out.
     */
    private final String concatTelNumberWithOtherRecord = " UPDATE d " +
            " SET IMPORTSTATUS =  CASE WHEN rowcounter2 = 1 THEN NULL ELSE 5 END ,  " +
            " TELWITHFORMATCONCAT = FULLTELS, " +
            " RESULT = CASE WHEN rowcounter2 = 1 THEN NULL ELSE  'concat tel number with other record' END " +
            " from TemporarySite d" +
            " JOIN " +
            " ( " +
            " SELECT *," +
            " FULLTELS = stuff(( SELECT ',' + TELWITHFORMAT " +
            "  FROM " +
            " ( SELECT IMPORTROWID,SITENAME,SITECODE,COMPANYID,TELWITHFORMAT,rowcounter" +
            " FROM (" +
            " SELECT *, DENSE_RANK() OVER (ORDER BY SITENAME,SITECODE) as rowcounter" +
            " from TemporarySite WITH (NOLOCK) where IMPORTID = @IMPORTID AND SITENAME IS NOT NULL AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) and (RESULT IS NULL OR RESULT != 'eligible to delete.') " +
            " )A " +
            " )B " +
            "where B.rowcounter = c.rowcounter " +
            "for xml path('')), 1, 1, '') " +
            " FROM " +
            " ( SELECT IMPORTROWID,SITENAME,SITECODE,COMPANYID,TELWITHFORMAT,rowcounter,rowcounter2" +
            " FROM (" +
            " SELECT *, DENSE_RANK() OVER (ORDER BY SITENAME,SITECODE) as rowcounter, " +
            " ROW_NUMBER() OVER (PARTITION BY SITENAME,SITECODE ORDER BY IMPORTROWID ) as rowcounter2" +
            " from TemporarySite WITH (NOLOCK) " +
            " where IMPORTID = @IMPORTID AND SITENAME IS NOT NULL AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) and (RESULT IS NULL OR RESULT != 'eligible to delete.') " +
            " )A )C " +
            " )E ON E.IMPORTROWID = d.IMPORTROWID " +
            "";

    /**
     * Rejects both rows of any pair that share the import, site name and company but differ in
     * extension range, country, area, description, undefined-user text, workdays, work hours or
     * timeout. Rows already marked 'redundant site in the file' are left out on both sides, so
     * exact repeats are not counted twice. Each test uses !=, so a column that is NULL on one side
     * does not count as a difference.
     */
    private final String duplicateSiteNameInTheFile = "UPDATE d " +
            "SET IMPORTSTATUS = 3 , RESULT = 'duplicate site name in the file' " +
            " from TemporarySite d" +
            " join ( " +
            " SELECT ts1.* FROM TemporarySite ts1 WITH (NOLOCK) JOIN TemporarySite ts2 WITH (NOLOCK) " +
            " ON (ts1.IMPORTID = ts2.IMPORTID AND ts1.SITENAME = ts2.SITENAME AND ts1.COMPANYID = ts2.COMPANYID " +
            "  AND (ts1.EXTSTART != ts2.EXTSTART OR ts1.EXTEND != ts2.EXTEND OR ts1.SITECOUNTRYCODE != ts2.SITECOUNTRYCODE " +
            "OR CAST(ts1.DESCRIPTION AS nvarchar(MAX)) != CAST(ts2.DESCRIPTION AS nvarchar(MAX))  OR ts1.UNIFIEDUNDEFINEDUSERSASSTRING != ts2.UNIFIEDUNDEFINEDUSERSASSTRING " +
            "OR ts1.WORKDAYS != ts2.WORKDAYS OR ts1.STARTWORKHOUR != ts2.STARTWORKHOUR OR ts1.ENDWORKHOUR != ts2.ENDWORKHOUR OR ts1.TIMEOUT != ts2.TIMEOUT " +
            " OR ts1.WORKDAYS != ts2.WORKDAYS  OR ts1.SITEAREACODE != ts2.SITEAREACODE  OR ts1.SITECOUNTRYCODE != ts2.SITECOUNTRYCODE )  " +
            "    )" +
            " WHERE  ts1.IMPORTID = @IMPORTID AND ts2.IMPORTID = @IMPORTID AND (ts1.IMPORTSTATUS IS NULL OR ts1.IMPORTSTATUS != 3 or (ts1.IMPORTSTATUS = 3 AND ts1.RESULT != 'redundant site in the file' )) AND " +
            " (ts2.IMPORTSTATUS IS NULL OR ts2.IMPORTSTATUS != 3 or (ts2.IMPORTSTATUS = 3 AND ts2.RESULT != 'redundant site in the file' )) " +
            "  ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " ";

    /**
     * Rejects both rows of any pair that share a non-null site code and company but carry
     * different site names. Rows already rejected are ignored on both sides. For example, "Acme,
     * North" and "Acme, South" both with code "N1" are each marked 'duplicate site code in the
     * file'.
     */
    private final String duplicateSiteCodeInTheFile = " UPDATE " +
            "   d " +
            " SET " +
            "   IMPORTSTATUS = 3, " +
            "   RESULT = 'duplicate site code in the file' " +
            " from " +
            "   TemporarySite d " +
            "   join ( " +
            "      SELECT t1.* FROM TemporarySite t1 WITH (NOLOCK) JOIN TemporarySite t2 WITH (NOLOCK) ON (t1.SITECODE = t2.SITECODE AND t1.COMPANYID = t2.COMPANYID AND t1.SITENAME != t2.SITENAME)" +
            "            where " +
            "  t1.IMPORTID = @IMPORTID " +
            "  AND ( t1.IMPORTSTATUS != 3 " +
            "  OR t1.IMPORTSTATUS IS NULL " +
            " ) " +
            "  AND t1.SITECODE IS NOT NULL " +

            "  AND t2.IMPORTID = @IMPORTID " +
            "  AND ( t2.IMPORTSTATUS != 3 " +
            "  OR t2.IMPORTSTATUS IS NULL " +
            " ) " +
            "  AND t2.SITECODE IS NOT NULL " +
            "    ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "  ";

    private final String unknownPbx = " DECLARE @MAXIMPORTROWID BIGINT,@IMPORTCOUNTER BIGINT;" +
            " select @MAXIMPORTROWID = MAX(IMPORTROWID), @IMPORTCOUNTER =MIN(IMPORTROWID)  from TemporarySite where IMPORTID =@IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) WHILE(@IMPORTCOUNTER<=@MAXIMPORTROWID)" +
            " BEGIN " +
            "UPDATE d " +
            " SET IMPORTSTATUS = 3,  " +
            " RESULT = 'unknown pbx'" +
            " from TemporarySite d " +
            " JOIN ( SELECT * FROM ( SELECT DISTINCT value, CASE p.TYPE WHEN -1 THEN NULL ELSE p.ID END AS PBXID, IMPORTROWID " +
            "       FROM TemporarySite WITH (NOLOCK) " +
            "                CROSS APPLY STRING_SPLIT(REPLACE( LTRIM(RTRIM(REPLACE(REPLACE(PBXNAMES,',', ' '), ';', ' '))) ,'   ', ' ') , ' ') A" +
            " LEFT JOIN Pbxs p WITH (NOLOCK) ON p.NAME = LTRIM(RTRIM(value)) WHERE IMPORTROWID = @IMPORTCOUNTER AND (RESULT IS NULL OR RESULT != 'eligible to delete.' )  )B " +
            " WHERE PBXID  IS NULL " +
            "  )C ON C.IMPORTROWID = d.IMPORTROWID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +
            " SET @IMPORTCOUNTER = @IMPORTCOUNTER+1; " +
            " END" +
            " ";

    private final String conflictExtension = "SELECT @MAXIMPORTROWID = MAX(IMPORTROWID), @IMPORTCOUNTER =MIN(IMPORTROWID)  from TemporarySite where IMPORTID =@IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) WHILE(@IMPORTCOUNTER<=@MAXIMPORTROWID) " +
            "BEGIN " +
            "UPDATE d " +
            " SET IMPORTSTATUS = 3,  " +
            " RESULT = 'conflict extensions'" +
            " from TemporarySite d " +
            " JOIN (" +
            " SELECT DISTINCT t.IMPORTROWID FROM TemporarySite t WITH (NOLOCK) CROSS APPLY STRING_SPLIT(REPLACE( LTRIM(RTRIM(REPLACE(REPLACE(PBXNAMES," +
            "',', ' '), ';', ' '))) ,'   ', ' ') , ' ') A " +
            "RIGHT JOIN Pbxs p WITH (NOLOCK) ON p.NAME = LTRIM(RTRIM(A.value)) LEFT JOIN Pbxsites ps WITH (NOLOCK) ON p.ID = ps.PBXID LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = pS.SITEID " +
            " AND s.SITEID  NOT IN (SELECT DELETEDSITESID FROM @deletedSites)" +
            " WHERE IMPORTROWID = @IMPORTCOUNTER AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +
            " AND t.EXTSTART IS NOT NULL AND t.EXTEND IS NOT NULL AND (t.EXTSTART != '0' OR  t.EXTEND != '0' )" +
            " AND s.STATUS = 1 AND " +
            " (((CAST(s.EXTSTART as int) BETWEEN CAST(t.EXTSTART as int) AND CAST(t.EXTEND as int)) OR" +
            " (CAST(s.EXTEND as int) BETWEEN CAST(t.EXTSTART as int) AND CAST(t.EXTEND as int)))" +
            " OR (CAST(s.EXTSTART as int) <= CAST(t.EXTSTART as int) AND CAST(s.EXTEND as int) >= CAST(t.EXTEND as int))) and " +
            " ( (CAST(s.EXTSTART as int) != 0 OR CAST(s.EXTEND as int) != 0)) AND (t.SITEID IS NULL OR t.SITEID != S.SITEID) " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "SET @IMPORTCOUNTER = @IMPORTCOUNTER+1; " +
            "END " +
            " ";

    /**
     * Rejects every still-valid row whose per-row TELWITHFORMAT shares a number with another row
     * of the import. The lists are split on commas and counted per number, so "90 212 1" in rows
     * 40 and 41 marks both rows 'duplicate telnumbers'. It reads TELWITHFORMAT, not the merged
     * TELWITHFORMATCONCAT.
     */
    private final String duplicateTelNumbers = " UPDATE d" +
            " SET IMPORTSTATUS = 3, RESULT = 'duplicate telnumbers' from TemporarySite d JOIN ( SELECT * FROM ( SELECT *," +
            "count(*) over ( partition by value ) as Count FROM ( SELECT * FROM TemporarySite WITH (NOLOCK) " +
            " CROSS APPLY STRING_SPLIT(TELWITHFORMAT,',') A WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +

            " )B )C WHERE Count > 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            " ";

    private final String existsTelNumbers = " UPDATE d " +
            "SET IMPORTSTATUS = 3, RESULT = 'exists telnumbers' from TemporarySite d " +
            "JOIN ( SELECT B.* FROM (" +
            " SELECT * FROM TemporarySite WITH (NOLOCK) " +
            " CROSS APPLY STRING_SPLIT(TELWITHFORMATCONCAT,',') A WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS = 1 ))B " +
            " JOIN Telnumbers t WITH (NOLOCK) ON B.value = (CAST( t.COUNTRYCODE AS NVARCHAR(50)) " +
            "+ ' ' +CAST( t.AREACODE AS NVARCHAR(50))+ ' '+ CAST( t.TELNO AS NVARCHAR(50)))" +
            " AND ( B.SITEID IS NULL OR  t.SITEID != B.SITEID)" +
            " AND t.SITEID   NOT IN (SELECT DELETEDSITESID FROM @deletedSites)" +
            " AND t.TELNUMBERSID NOT IN (SELECT TELNUMBERSID FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID=@IMPORTID AND USERID != B.SITEID ) " +
            " WHERE t.TYPE != -1 AND t.TYPE != 6 ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            " ";

    private final String duplicateExtensionInFile = " SELECT @MAXIMPORTROWID = MAX(IMPORTROWID), @IMPORTCOUNTER = MIN(IMPORTROWID)" +
            "        from TemporarySite where IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)" +
            "        WHILE(@IMPORTCOUNTER <= @MAXIMPORTROWID)" +
            "  BEGIN " +
            " DECLARE @EXTSTART2 NVARCHAR(50), @EXTEND2 NVARCHAR(50), @PSNAME NVARCHAR(50), @TNAME NVARCHAR(50), @TCODE NVARCHAR(50)" +
            "  SET @EXTSTART2 = NULL " +
            " SELECT TOP 1 @EXTSTART2= t1.EXTSTART, @EXTEND2 = t1.EXTEND, @PSNAME = ps.NAME, @TNAME =t1.SITENAME, @TCODE = t1.SITECODE " +
            " FROM TemporarySite t1  " +
            " CROSS APPLY STRING_SPLIT(REPLACE(LTRIM(RTRIM(REPLACE(REPLACE(PBXNAMES, ',', ' '), ';', ' '))), '   ', ' '), ' ') A " +
            " JOIN Pbxs ps WITH (NOLOCK) ON ps.NAME = A.VALUE " +
            " WHERE IMPORTROWID = @IMPORTCOUNTER AND (t1.IMPORTSTATUS IS NULL OR t1.IMPORTSTATUS != 3) AND(t1.EXTSTART !=0 OR t1.EXTEND != 0)  " +
            " ORDER BY ps.ID asc " +
            " IF(@EXTSTART2 IS NOT NULL) " +
            " begin " +
            " update d  " +
            "  SET IMPORTSTATUS = 3,  " +
            "  RESULT       = 'conflict extensions in file' " +
            "  from TemporarySite d  " +
            "  JOIN ( " +
            " select  IMPORTROWID " +
            " from (SELECT t1.*, ps.NAME, VALUE, ps.ID, DENSE_RANK() OVER (PARTITION BY IMPORTROWID order by ID asc) as rowsort " +
            " FROM TemporarySite t1 " +
            " CROSS APPLY STRING_SPLIT(REPLACE(LTRIM(RTRIM(REPLACE(REPLACE(PBXNAMES, ',', ' '), ';', ' '))), '   ', ' '), ' ') A " +
            " JOIN Pbxs ps WITH (NOLOCK) ON ps.NAME = A.VALUE" +
            " WHERE IMPORTROWID != @IMPORTCOUNTER " +
            " AND IMPORTID = @IMPORTID " +
            " AND (t1.IMPORTSTATUS IS NULL OR t1.IMPORTSTATUS != 3) " +
            " AND (t1.EXTSTART != 0 OR t1.EXTEND != 0)) b " +
            " WHERE rowsort = 1 " +
            " AND @PSNAME = b.NAME " +
            " AND (((CAST(b.EXTSTART as int) BETWEEN CAST(@EXTSTART2 as int) AND CAST(@EXTEND2 as int)) " +
            " OR (CAST(b.EXTEND as int) BETWEEN CAST(@EXTSTART2 as int) AND CAST(@EXTEND2 as int))) " +
            " OR (CAST(b.EXTSTART as int) <= CAST(@EXTSTART2 as int) AND CAST(b.EXTEND as int) >= CAST(@EXTEND2 as int))) " +
            " )E ON E.IMPORTROWID = d.IMPORTROWID " +
            " end " +
            " SET @IMPORTCOUNTER = @IMPORTCOUNTER + 1; " +
            "  end ";

    /**
     * Collects the distinct company names in the parsed rows for the open-import check and for
     * ImportHistory.COMPANIES. An explicit company name is added as given. Otherwise the text
     * before the first comma of the site name is added in lower case, so "Acme, Main" yields
     * "acme". The SQL compares these names with a case- and accent-insensitive collation, so mixed
     * casing still matches.
     */
    public List<String> getCompanyListInImportData (LinkedList<TemporaryControlSiteEntity> siteList){
        List<String> data = new ArrayList<>();
        for (TemporaryControlSiteEntity dep : siteList) {

            // The continue runs only when the explicit name is new. contains is case-sensitive, so
            // a row with company "Acme" followed by one with only site "acme, North" leaves both
            // "Acme" and "acme" in the list. A repeated explicit name falls through to the
            // site-name branch.
            if (dep.getCompanyName() != null && !data.contains(dep.getCompanyName())) {
                data.add(dep.getCompanyName());
                continue;
            }
            if (dep.getSiteName() != null && dep.getSiteName().contains(",")) {
                // indexOf cuts at the first comma, so "Acme, Main, B" gives "acme".
                String companyName = dep.getSiteName().substring(0, dep.getSiteName().indexOf(',')).toLowerCase();
                if (!data.contains(companyName)) {
                    data.add(companyName);
                }
            }
        }
        return data;
    }
    /**
     * Set once by the constructor; every statement in this class runs through it.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Supplies an import's stored column headers to getImportSite and saveSite.
     */
    private IImportHistoryRepository importHistoryRepository;

    /**
     * Returns every staged row of the import as SiteEntity. Sorting by IMPORTSTATUS descending
     * puts higher codes first, so rejected rows (3) come before eligible rows (1), and SQL Server
     * sorts NULL status last. Numeric columns are checked with getObject first so that a database
     * NULL stays null instead of becoming 0.
     */
    @Override
    public List<SiteEntity> getListByImportId(Integer importId) {
        String myQuery = "select * from TemporarySite WHERE IMPORTID = :importId ORDER BY IMPORTSTATUS DESC ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + myQuery);
        final List<SiteEntity> list = namedParameterJdbcTemplate.query(myQuery, param,
                (resultSet, rowNum) -> SiteEntity.builder()
                        .siteName(resultSet.getString("SITENAME"))
                        .siteCode(resultSet.getString("SITECODE"))
                        .status(resultSet.getObject("STATUS") == null ? null : resultSet.getInt("STATUS"))
                        .result(resultSet.getString("RESULT"))
                        .workDays(resultSet.getString("WORKDAYS"))
                        .startWorkHour(resultSet.getString("STARTWORKHOUR"))
                        .endWorkHour(resultSet.getString("ENDWORKHOUR"))
                        .timeout(resultSet.getObject("TIMEOUT") == null ? null : resultSet.getInt("TIMEOUT"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .companyName(resultSet.getString("COMPANYNAME"))
                        .siteCountryCode(resultSet.getObject("SITECOUNTRYCODE") == null ? null : resultSet.getInt("SITECOUNTRYCODE"))
                        .siteAreaCode(resultSet.getObject("SITEAREACODE") == null ? null : resultSet.getInt("SITEAREACODE"))
                        .pbxId(resultSet.getObject("PBXID") == null ? null : resultSet.getInt("PBXID"))
                        .pbxName(resultSet.getString("PBXNAMES"))
                        .extStart(resultSet.getString("EXTSTART"))
                        .extEnd(resultSet.getString("EXTEND"))
                        .unifiedUnDefinedUserString(resultSet.getString("UNIFIEDUNDEFINEDUSERS"))
                        .telNumbersString(resultSet.getString("FULLTELNO"))
                        .build()


        );
        return list;
    }

    /**
     * Uses the same mapping as getListByImportId but keeps only rejected rows (IMPORTSTATUS 3). A
     * non-null top is written as TOP n, so 50 gives "SELECT TOP 50 * ..."; a null top returns
     * every rejected row.
     */
    @Override
    public List<SiteEntity> getErroneousListByImportId(Integer importId, Integer top) {
        StringBuilder query = new StringBuilder("SELECT ");
        if (Objects.nonNull(top)) {
            query.append("TOP ").append(top);
        }
        // Status 3 covers both the rows inserted by insertFailImportSites and the rows rejected by
        // the SQL checks.
        query.append(" * FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ");

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        final List<SiteEntity> list = namedParameterJdbcTemplate.query(query.toString(), param,
                (resultSet, rowNum) -> SiteEntity.builder()
                        .siteName(resultSet.getString("SITENAME"))
                        .siteCode(resultSet.getString("SITECODE"))
                        .status(resultSet.getObject("STATUS") == null ? null : resultSet.getInt("STATUS"))
                        .result(resultSet.getString("RESULT"))
                        .workDays(resultSet.getString("WORKDAYS"))
                        .startWorkHour(resultSet.getString("STARTWORKHOUR"))
                        .endWorkHour(resultSet.getString("ENDWORKHOUR"))
                        .timeout(resultSet.getObject("TIMEOUT") == null ? null : resultSet.getInt("TIMEOUT"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .companyName(resultSet.getString("COMPANYNAME"))
                        .siteCountryCode(resultSet.getObject("SITECOUNTRYCODE") == null ? null : resultSet.getInt("SITECOUNTRYCODE"))
                        .siteAreaCode(resultSet.getObject("SITEAREACODE") == null ? null : resultSet.getInt("SITEAREACODE"))
                        .pbxId(resultSet.getObject("PBXID") == null ? null : resultSet.getInt("PBXID"))
                        .pbxName(resultSet.getString("PBXNAMES"))
                        .extStart(resultSet.getString("EXTSTART"))
                        .extEnd(resultSet.getString("EXTEND"))
                        .unifiedUnDefinedUserString(resultSet.getString("UNIFIEDUNDEFINEDUSERS"))
                        .telNumbersString(resultSet.getString("FULLTELNO"))
                        .build()


        );
        return list;
    }

    public StringBuilder checkPermissionQueryImportSites(List<String> companies, ImportSiteValidatorEntity importSiteValidatorEntity, String headerString, ImportOrganizationRequest importOrganizationRequest) {
        // A null user in the context would throw here. The user's name and ID are written directly
        // into the batch text.
        User user = ContextManager.get().getUser();
        // Callers whose user name contains "(Organization Updater)" are recorded with USERID 0.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        StringBuilder query = new StringBuilder();
        // COMPANIES holds comma-joined COMPANYIDs, so the split values are compared with the IDs
        // of the named companies. With an empty name list the literal '' replaces :companyNames,
        // because an expanded empty IN list would not be valid SQL.
        query.append(" IF NOT EXISTS(SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') WHERE (STATUS IS NULL) AND IMPORTID != ")
                .append(importOrganizationRequest.getImportId()).append(" AND VALUE IN ( ")
                .append(" SELECT COMPANYID FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ( ")
                .append(companies.size() > 0 ? ":companyNames" : "''")
                .append("))) ");
        query.append(" BEGIN ");
        // @IMPORTID is declared inside the BEGIN block, but T-SQL variables live for the whole
        // batch, so every later fragment can use it.
        query.append(" DECLARE  @IMPORTID bigint ");
        // @INDEXCOLUMN must already be declared and set; importControlSite does both before
        // appending this text. MOD stores the progress type that saveSite later reads to decide
        // whether to delete sites.
        query.append(" UPDATE ImportHistory SET USERID = ").append(isClient ? "0" : user.getUserId()).append(", CREATEDATETIME=GETDATE(),")
                .append("HEADERS = ").append(":headerJson").append(",  TYPE = 2, MOD =  ").append(importOrganizationRequest.getProgressType()).append(" , ISAVAIBLENOW = 0,")
                .append(" INDEXCOLUMN=@INDEXCOLUMN ")
                .append(" ,COMPANIES = ")
                .append(" (SELECT STRING_AGG (COMPANYID, ',') AS Company FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ( ").append(companies.size() > 0 ? ":companyNames" : "''").append(")) WHERE IMPORTID = ").append(importOrganizationRequest.getImportId());
        // @IMPORTID comes from the request, so it is set even when no ImportHistory row matched
        // the UPDATE.
        query.append(" SET @IMPORTID = ").append(importOrganizationRequest.getImportId()).append(" ");
        return query;
    }

    /**
     * Runs the whole validation as one batch and returns its single totals row, or an empty list
     * when the opening IF refuses the import. The order of the steps matters: declarations,
     * ImportHistory claim, staging inserts, site matching, delete candidates, in-file checks, the
     * classification cursor, post-cursor checks that need status 1, spreading of errors to
     * identical rows, ImportHistory counts, status-5 marking and the totals SELECT. rowCount is
     * only stored as INCOMINGROWCOUNT.
     */
    @Override
    public List<OrganizationControlResultEntity> importControlSite(List<String> header, ImportSiteValidatorEntity importSiteValidatorEntity, ImportOrganizationRequest request, int rowCount, Integer indexColumn) throws RequestErrorResponse {
        // The validator lists hold rows Java already rejected. Each non-empty list is inserted
        // below with status 3 and its own message, and most SQL checks then skip those rows
        // because they filter out status 3.
        List<TemporaryControlSiteEntity> incorrectEditColumnList = importSiteValidatorEntity.getIncorrectEditColumnList();
        List<TemporaryControlSiteEntity> incorrectWorkHourList = importSiteValidatorEntity.getIncorrectWorkHourList();
        List<TemporaryControlSiteEntity> incorrectWorkDaysList = importSiteValidatorEntity.getIncorrectWorkDaysList();
        List<TemporaryControlSiteEntity> notFindCompanyList = importSiteValidatorEntity.getNotFindCompanyList();
        List<TemporaryControlSiteEntity> ambiguousCompanyNameList = importSiteValidatorEntity.getAmbiguousCompanyNameList();
        List<TemporaryControlSiteEntity> incorrectTriableWorkList = importSiteValidatorEntity.getIncorrectTriableWorkList();
        List<TemporaryControlSiteEntity> unauthorizedCompanyList = importSiteValidatorEntity.getUnauthorizedCompanyList();
        List<TemporaryControlSiteEntity> incorrectExtensionFormat = importSiteValidatorEntity.getIncorrectExtensionFormat();
        List<TemporaryControlSiteEntity> incorrectExtensionSortFormat = importSiteValidatorEntity.getIncorrectExtensionSortFormat();
        List<TemporaryControlSiteEntity> incorrectPhoneNumberFormat = importSiteValidatorEntity.getIncorrectPhoneNumberFormat();
        List<TemporaryControlSiteEntity> incorrectUndefinedUserGroupFormat = importSiteValidatorEntity.getIncorrectUndefinedUserGroupFormat();
        List<TemporaryControlSiteEntity> incorrectCountryFormat = importSiteValidatorEntity.getIncorrectCountryFormat();
        List<TemporaryControlSiteEntity> incorrectAreaNumberFormat = importSiteValidatorEntity.getIncorrectAreaNumberFormat();
        List<TemporaryControlSiteEntity> incorrectPbxList = importSiteValidatorEntity.getMissingPbx();
        List<TemporaryControlSiteEntity> incorrectTimeoutList = importSiteValidatorEntity.getIncorrectTimeout();
        List<TemporaryControlSiteEntity> incorrectTimeoutOverflowList = importSiteValidatorEntity.getIncorrectTimeoutOverflow();
        // These names feed both the open-import check and ImportHistory.COMPANIES through the
        // :companyNames parameter bound near the end.
        List<String> companyNames = getCompanyListInImportData(importSiteValidatorEntity.getSiteEntityList());
        // The mapping JSON is parsed once here; its text is bound as :headerJson, and the object
        // drives siteExistCheck.
        JSONObject headerJson = new JSONObject(request.getColumnJson());
        StringBuilder myQuery = new StringBuilder();
        // @deletedSites is declared at the top because deleteSite fills it and the cursor,
        // existsTelNumbers and conflictExtension read it. A table variable lasts for the whole
        // batch.
        myQuery.append(" DECLARE @site_id bigint " +
                       "DECLARE @process_type bigint " +
                       "DECLARE @INDEXCOLUMN int " +
                       "DECLARE @deletedSites TABLE (DELETEDSITESID BIGINT)   ") ;
        // The progress type and index column are concatenated straight into the text.
        // @process_type selects the branches in findUnchangeSite, deleteSite and the cursor.
        myQuery.append( "set @process_type =  " +
                        request.getProgressType() +
                        " set @INDEXCOLUMN =  " +
                        indexColumn);
        // Must come before the inserts, because it declares and sets @IMPORTID and opens the BEGIN
        // block that the final SELECT closes.
        myQuery.append(checkPermissionQueryImportSites(companyNames,importSiteValidatorEntity,headerJson.toString(),request));
        // Valid rows are inserted without an IMPORTSTATUS, so the SQL checks that follow classify
        // them.
        if (!CollectionUtils.isEmpty(importSiteValidatorEntity.getSiteEntityList())) {
            myQuery.append(insertImportSites(importSiteValidatorEntity.getSiteEntityList()));
        }

        // Each rejected list is inserted with IMPORTSTATUS 3 and the given RESULT text, and the
        // final ERRORTOTAL counts these rows together with the errors found in SQL.
        if (!CollectionUtils.isEmpty(incorrectTimeoutList)) {
            myQuery.append(insertFailImportSites(incorrectTimeoutList, "incorrect timeout"));
        }

        if (!CollectionUtils.isEmpty(incorrectTimeoutOverflowList)) {
            myQuery.append(insertFailImportSites(incorrectTimeoutOverflowList, "incorrect timeout overflow"));
        }

        if (!CollectionUtils.isEmpty(incorrectEditColumnList)) {
            // edit yazangi gereken kolonlar bozulmus
            myQuery.append(insertFailImportSites(incorrectEditColumnList, "incorrect data"));
        }

        if (!CollectionUtils.isEmpty(incorrectWorkHourList)) {
            myQuery.append(insertFailImportSites(incorrectWorkHourList, "incorrect work hour"));

        }
        if (!CollectionUtils.isEmpty(incorrectWorkDaysList)) {
            myQuery.append(insertFailImportSites(incorrectWorkDaysList, "incorrect work days"));
        }

        if (!CollectionUtils.isEmpty(notFindCompanyList)) {
            myQuery.append(insertFailImportSites(notFindCompanyList, "not find company name"));
        }

        if (!CollectionUtils.isEmpty(ambiguousCompanyNameList)) {
            myQuery.append(insertFailImportSites(ambiguousCompanyNameList, "ambiguous company name"));
        }

        if (!CollectionUtils.isEmpty(incorrectTriableWorkList)) {
            myQuery.append(insertFailImportSites(incorrectTriableWorkList, "unavaible work columns"));
        }

        if (!CollectionUtils.isEmpty(unauthorizedCompanyList)) {
            myQuery.append(insertFailImportSites(unauthorizedCompanyList, "undefined company name"
            ));
        }

        if (!CollectionUtils.isEmpty(incorrectExtensionFormat)) {
            myQuery.append(insertFailImportSites(incorrectExtensionFormat, "incorrect extension format"));
        }
        if (!CollectionUtils.isEmpty(incorrectExtensionSortFormat)) {
            myQuery.append(insertFailImportSites(incorrectExtensionSortFormat, "incorrect extension sort format"));
        }

        if (!CollectionUtils.isEmpty(incorrectPhoneNumberFormat)) {
            myQuery.append(insertFailImportSites(incorrectPhoneNumberFormat, "incorrect phone number format"));
        }

        if (!CollectionUtils.isEmpty(incorrectUndefinedUserGroupFormat)) {
            myQuery.append(insertFailImportSites(incorrectUndefinedUserGroupFormat, "incorrect undefined user group format"));
        }

        if (!CollectionUtils.isEmpty(incorrectCountryFormat)) {
            myQuery.append(insertFailImportSites(incorrectCountryFormat, "incorrect country code"));
        }

        if (!CollectionUtils.isEmpty(incorrectAreaNumberFormat)) {
            myQuery.append(insertFailImportSites(incorrectAreaNumberFormat, "incorrect area code"));
        }

        if (!CollectionUtils.isEmpty(incorrectPbxList)) {
            myQuery.append(insertFailImportSites(incorrectPbxList, "missing pbx"));
        }
        // replaceAll treats its replacement as a regex replacement string, so the filter text must
        // not contain $ or a backslash; the clauses from getUnchangeSiteString contain neither.
        myQuery.append(findUnchangeSite.replaceAll(":notReadyToUpdateFilter", getUnchangeSiteString(request)));
        // Delete candidates are added before the in-file checks so that
        // concatTelNumberWithOtherRecord and the cursor can leave them out by their 'eligible to
        // delete.' result.
        myQuery.append(deleteSite);
        // The redundancy check runs before the duplicate-name check because
        // duplicateSiteNameInTheFile skips rows already marked redundant.
        myQuery.append(redundantSiteInTheFile);
        myQuery.append(duplicateSiteNameInTheFile);
        myQuery.append(duplicateSiteCodeInTheFile);
        // Concatenation runs after the name and code checks, so rows they reject add no numbers to
        // a merged list.
        myQuery.append(concatTelNumberWithOtherRecord);
        // unknownPbx must precede duplicateExtensionInFile and conflictExtension, which use the
        // loop variables it declares.
        myQuery.append(unknownPbx);
        // Runs after unknownPbx, so rows already rejected for their PBX no longer count as holding
        // a number.
        myQuery.append(duplicateTelNumbers);
        // Runs before the cursor, so rows rejected for conflicting extensions are never
        // classified.
        myQuery.append(duplicateExtensionInFile);
        // Classification cursor over rows that are still valid and are not delete candidates.
        // @site_id, @IMPORTSTATUS and @RESULT are reset on each pass because T-SQL variables keep
        // their values across loop passes. A row whose name, or code within its company, matches
        // an active site outside @deletedSites is reported as already existing when @process_type
        // is 1; otherwise siteExistCheck judges it, and its text must close the two BEGIN blocks
        // opened here. The name match uses the stored SITENAME, which already carries the company
        // prefix added in insertImportSites.
        myQuery.append(" DECLARE @IMPORTROWID BIGINT, @SITENAME nvarchar(200), @COMPANYID int , @STATUS char(1) , @SITECODE nvarchar(50), @DESCRIPTION nvarchar(500) , @COMPANYNAME varchar(50) , @IMPORTSTATUS tinyint , @RESULT varchar(200) , @USERID bigint, @WORKDAYS NVARCHAR(50), @STARTWORKHOUR time(7), @ENDWORKHOUR time(7), @TIMEOUT int , @COUNTRYCODE INT, @AREACODE INT, @PBXINUSE INT, @EXTSTART NVARCHAR(10),   @EXTEND NVARCHAR(10), @UNIFIEDUNDEFINEDUSERID BIGINT , @TELWITHFORMAT NVARCHAR(MAX), @PBXNAMES NVARCHAR(MAX), @CONCATTELNUMBERS NVARCHAR(MAX)" +
                " DECLARE SitesCursor CURSOR " +
                " FOR SELECT IMPORTROWID,SITENAME, COMPANYID, STATUS, SITECODE, DESCRIPTION, " +
                " COMPANYNAME, IMPORTID, @USERID, WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT, SITEAREACODE,SITECOUNTRYCODE,UNIFIEDUNDEFINEDUSERS,EXTSTART,EXTEND , TELWITHFORMAT,PBXNAMES, TELWITHFORMATCONCAT FROM TemporarySite WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) and (RESULT IS NULL OR RESULT != 'eligible to delete.') " +
                "  " +
                " OPEN SitesCursor" +
                " FETCH NEXT FROM SitesCursor INTO @IMPORTROWID,@SITENAME, @COMPANYID, @STATUS, @SITECODE, @DESCRIPTION, @COMPANYNAME, @IMPORTID, @USERID, @WORKDAYS, @STARTWORKHOUR, @ENDWORKHOUR, @TIMEOUT , @AREACODE,@COUNTRYCODE,@UNIFIEDUNDEFINEDUSERID,@EXTSTART,@EXTEND ,@TELWITHFORMAT, @PBXNAMES, @CONCATTELNUMBERS" +
                " WHILE @@FETCH_STATUS = 0 " +
                " BEGIN " +
                " SET @site_id = NULL " +
                " SET @IMPORTSTATUS = NULL " +
                " SET @RESULT = NULL " +
                " BEGIN " +
                " IF( EXISTS(SELECT * FROM Sites WITH (NOLOCK) WHERE SITENAME = @SITENAME AND STATUS IN (1) AND SITEID NOT IN (SELECT DELETEDSITESID FROM @deletedSites) ) OR ((@SITECODE IS NOT NULL) AND EXISTS (SELECT * FROM Sites WITH (NOLOCK) WHERE SITECODE = @SITECODE AND STATUS IN (1) AND SITEID NOT IN (SELECT DELETEDSITESID FROM @deletedSites) AND COMPANYID = @COMPANYID))) " +
                " BEGIN " +
                " IF(@process_type = 1) " +
                " BEGIN " +
                " SET @IMPORTSTATUS = 4 " +
                " SET @RESULT = 'this record already exists on database' " +
                " END " +
                " ELSE " +
                " BEGIN ").append(siteExistCheck(headerJson));
        // Handles rows that match no site. With @INDEXCOLUMN 1 they become 'eligible to insert.',
        // unless @process_type is 4, which rejects them as 'not find any update record'.
        // @process_type 2 with @INDEXCOLUMN 0 rejects them as 'not find code'. Any other
        // combination leaves both values NULL, and the UPDATE writes NULL status and result for
        // the row.
        myQuery.append("ELSE " +
                " BEGIN " +
                " IF( @INDEXCOLUMN = 1) " +
                " BEGIN " +
                "  IF(@process_type = 4)  " +
                " BEGIN  " +
                " SET @IMPORTSTATUS = 3 " +
                " SET @RESULT = 'not find any update record' " +
                " END " +
                " ELSE " +
                " BEGIN " +
                " SET @IMPORTSTATUS = 1 " +
                " SET @RESULT = 'eligible to insert.' " +
                " END " +
                " END " +
                " IF (@process_type = 2 AND @INDEXCOLUMN = 0) " +
                " BEGIN " +
                " SET @IMPORTSTATUS = 3 " +
                " SET @RESULT = 'not find code' " +
                " END " +
                " END " +
                " UPDATE TemporarySite SET IMPORTSTATUS = @IMPORTSTATUS, RESULT = @RESULT, SITEID = @site_id WHERE IMPORTROWID = @IMPORTROWID " +
                " END " +
                " FETCH NEXT FROM SitesCursor INTO @IMPORTROWID, @SITENAME,@COMPANYID,@STATUS,@SITECODE, @DESCRIPTION , @COMPANYNAME,@IMPORTID,@USERID,@WORKDAYS,@STARTWORKHOUR,@ENDWORKHOUR,@TIMEOUT, @AREACODE,@COUNTRYCODE,@UNIFIEDUNDEFINEDUSERID,@EXTSTART,@EXTEND ,@TELWITHFORMAT, @PBXNAMES, @CONCATTELNUMBERS" +
                " END " +
                " CLOSE SitesCursor " +
                " deallocate SitesCursor  ");
        // Post-cursor checks. Rows with no PBXNAMES are rejected here because the split in
        // unknownPbx gave them no values. Rows to be inserted must have area and country codes;
        // rows to be updated do not need them. existsTelNumbers needs the status 1 the cursor set,
        // and conflictExtension reuses the loop variables from unknownPbx.
        myQuery .append(" " +
                "  UPDATE " +
                "   d " +
                " SET " +
                "   IMPORTSTATUS = 3, " +
                "   RESULT = 'unknown pbx' " +
                " from " +
                "   TemporarySite d " +
                "   JOIN ( " +
                " SELECT IMPORTROWID FROM TemporarySite WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS != 3 AND PBXNAMES IS NULL AND (RESULT IS NULL OR RESULT != 'eligible to delete.' )  " +
                "    ) E ON E.IMPORTROWID = d.IMPORTROWID " +
                " " +
                " UPDATE d SET IMPORTSTATUS = 3, RESULT       = 'empty area code' FROM TemporarySite d JOIN (SELECT * FROM TemporarySite WHERE IMPORTID = @IMPORTID AND RESULT = 'eligible to insert.'AND SITEAREACODE IS NULL) E ON E.IMPORTROWID = d.IMPORTROWID " +
                " UPDATE d SET IMPORTSTATUS = 3, RESULT       = 'empty country code' FROM TemporarySite d JOIN (SELECT * FROM TemporarySite WHERE IMPORTID = @IMPORTID AND RESULT = 'eligible to insert.'AND SITECOUNTRYCODE IS NULL) E ON E.IMPORTROWID = d.IMPORTROWID " +

              existsTelNumbers +
              conflictExtension);

        // Spreads rejections to identical rows. For each rejected row that is not a redundant
        // repeat, every status 1 row of the import equal to it on name, company, code, workdays,
        // work hours, country and area becomes status 3 with the same RESULT. coalesce swaps NULLs
        // for fixed values so that two NULLs compare equal. For example, if row 30 is rejected as
        // 'exists telnumbers', its twin row 31 at status 1 gets that result too.
        myQuery.append(
                " UPDATE d SET IMPORTSTATUS = 3, RESULT = e.RESULT FROM TemporarySite d " +
                        "JOIN ( " +
                        "SELECT t2.IMPORTROWID, t1.RESULT " +
                        " FROM TemporarySite t1 LEFT OUTER JOIN TemporarySite t2 ON (t1.IMPORTID = t2.IMPORTID  " +
                        "AND t1.IMPORTROWID != t2.IMPORTROWID  " +
                        "AND  (coalesce(t1.SITENAME, ''))   = (coalesce(t2.SITENAME, '')) " +
                        "AND  (coalesce(t1.COMPANYID, 0)) = (coalesce(t2.COMPANYID, 0)) " +
                        "AND (coalesce(t1.SITECODE, '')) = (coalesce(t2.SITECODE, ''))" +
                        " AND (coalesce(t1.WORKDAYS, '')) = (coalesce(t2.WORKDAYS, ''))" +
                        " AND (coalesce(t1.STARTWORKHOUR, '2000-01-01'))  =" +
                        "(coalesce(t2.STARTWORKHOUR, '2000-01-01'))" +
                        " AND (coalesce(t1.ENDWORKHOUR, '2000-01-01')) =" +
                        "(coalesce(t2.ENDWORKHOUR, '2000-01-01'))" +
                        " AND (coalesce(t1.SITECOUNTRYCODE, 0)) = (coalesce(t2.SITECOUNTRYCODE, 0))" +
                        " AND (coalesce(t1.SITEAREACODE, 0))  = (coalesce(t2.SITEAREACODE, 0)) )" +
                        " WHERE t1.IMPORTID = @IMPORTID AND t2.IMPORTID = @IMPORTID" +
                        " AND (t1.IMPORTSTATUS = 3 AND t1.RESULT != 'redundant site in the file' ) AND t2.IMPORTSTATUS = 1 ) E ON E.IMPORTROWID = d.IMPORTROWID "
        );
        // Stores counts in ImportHistory. INVALIDROWCOUNT counts status 3 rows. EXISTINGROWCOUNT
        // counts rows with status 4 or 2, and UNION ALL adds one more for each other status 5 row
        // with the same merged number list, so a status 2 row with two merged partners counts 3.
        // This runs before the next UPDATE, so only status 5 rows from the concatenation step are
        // included.
        myQuery.append(" UPDATE ImportHistory SET INCOMINGROWCOUNT= " +
                rowCount +
                ",INVALIDROWCOUNT=" +
                "(SELECT COUNT(*) FROM TemporarySite WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 ), " +
                " EXISTINGROWCOUNT=" +
                "(SELECT COUNT(*) FROM ( SELECT * FROM TemporarySite WHERE IMPORTID = @IMPORTID AND  (IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 ) UNION ALL " +
                "SELECT ts1.* FROM TemporarySite ts1 JOIN TemporarySite ts2 ON (ts1.IMPORTID = @IMPORTID AND  (ts1.IMPORTSTATUS = 4 OR ts1.IMPORTSTATUS = 2 )  AND ts2.IMPORTID = @IMPORTID  AND ts2.IMPORTSTATUS = 5  AND ts1.IMPORTROWID != ts2.IMPORTROWID  AND ts1.TELWITHFORMATCONCAT = ts2.TELWITHFORMATCONCAT ))A) WHERE IMPORTID = (@IMPORTID)  "
        );

        // Marks as status 5 every later row of a group identical on name, code, company name,
        // undefined-user text, workdays, work hours, timeout and description, without changing its
        // RESULT. The first row by IMPORTROWID keeps its status, and rejected rows are left out of
        // the grouping.
        myQuery.append("  UPDATE   d " +
                " SET " +
                "  IMPORTSTATUS = 5" +
                "FROM TemporarySite d " +
                " JOIN ( " +
                " SELECT * FROM ( SELECT *,DENSE_RANK()OVER(PARTITION BY SITENAME,SITECODE,COMPANYNAME,UNIFIEDUNDEFINEDUSERS,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT," +
                "CAST(DESCRIPTION AS nvarchar(MAX)) ORDER BY IMPORTROWID) AS DENSEROW , " +
                " MIN(IMPORTROWID) OVER(PARTITION BY SITENAME,SITECODE,COMPANYNAME,UNIFIEDUNDEFINEDUSERS,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,CAST(DESCRIPTION AS nvarchar(MAX)) ORDER BY IMPORTROWID) AS MINIMPORTROW " +
                " FROM TemporarySite WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS !=3 ) " +
                " AND  ( RESULT IS NULL OR RESULT != 'have active users' OR  RESULT !='eligible to delete.') )A WHERE DENSEROW > 1 )" +
                "C ON C.IMPORTROWID = d.IMPORTROWID  ");
        // Returns one row of totals. REDUNDANTINTHEFILETOTAL counts groups of identical rows,
        // since each group of two or more has exactly one rank-2 row; REDUNDANTTOTAL counts every
        // row in such groups, so groups of 3 and 2 give 2 and 5. EXISTSINDB counts distinct site
        // names among 'this record already exists on database' rows, so names A, A, B give 2. The
        // ELSE belongs to the IF opened in checkPermissionQueryImportSites; WHERE 0 = 1 makes it
        // return no rows, so a refused import yields an empty list and the row mapper never runs.
        myQuery.append("  SELECT  (SELECT TOP 1 COUNT(*) FROM TemporarySite where  IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to insert.') AS INSERTEDTOTAL, " +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where  IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to update.') AS UPDATEDTOTAL, " +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where  IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to delete.') AS DELETEDTOTAL, " +
                " (SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND  IMPORTSTATUS = 2 and RESULT = 'not eligible to update.') AS NOTUPDATEDTOTAL," +
                " (SELECT TOP 1 COUNT(*) FROM TemporarySite where  IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT != 'redundant site in the file' ) AS ERRORTOTAL," +
                " (SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate site code in the file') AS DUPLICATECODETOTAL," +
                " (SELECT COUNT(ROWCOUNTER) FROM ( SELECT *, DENSE_RANK() OVER  (PARTITION BY SITENAME,COMPANYID,STATUS,SITECODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,IMPORTID,SITECOUNTRYCODE,SITEAREACODE,FULLTELNO order by IMPORTROWID DESC) AS ROWCOUNTER FROM TemporarySite  WHERE IMPORTID = @IMPORTID AND RESULT != 'eligible to delete.' AND RESULT != 'have active users') A WHERE ROWCOUNTER =2 )  AS REDUNDANTINTHEFILETOTAL," +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'exists telnumbers') AS EXISTSTELNUMBERSTOTAL," +
                " (SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate telnumbers') AS DUPLICATETELNUMBERSTOTAL," +
                " (SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate site name in the file') AS DUPLICATENAMETOTAL," +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'have active users') AS HAVEACTIVEUSERS," +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'empty area code') AS EMPTYAREACODE," +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'empty country code') AS EMPTYCOUNTRYCODE," +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict extensions in file') AS DUPLICATEEXTENSIONINFILE," +
                "(SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not find any update record') AS NOTFINDANYUPDATERECORD," +
                "(select TOP 1 COUNT(*) from ( SELECT SITENAME,SITEAREACODE, DENSE_RANK() OVER(PARTITION BY SITENAME ORDER BY IMPORTROWID ) as counter1 FROM TemporarySite WHERE IMPORTID = @IMPORTID AND RESULT = 'this record already exists on database' )A WHERE counter1 = 1) AS EXISTSINDB, " +
                "( SELECT  COUNT(*)  AS CONCATCOUNT FROM TemporarySite WHERE IMPORTSTATUS = 5 AND IMPORTID = @IMPORTID) AS CONCATCOUNT, " +
                "( SELECT  COUNT(*)  AS CONCATCOUNT FROM TemporarySite WHERE   IMPORTID = @IMPORTID) AS CONCATCOUNTNEW, (SELECT COUNT(ROWCOUNTER) from ( SELECT *, COUNT(*) OVER (PARTITION BY SITENAME,COMPANYID,STATUS,SITECODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,IMPORTID,SITECOUNTRYCODE,SITEAREACODE,FULLTELNO)" +
                " AS ROWCOUNTER FROM TemporarySite WHERE  IMPORTID = @IMPORTID AND RESULT != 'eligible to delete.' AND RESULT != 'have active users' )A WHERE ROWCOUNTER > 1   ) AS REDUNDANTTOTAL," +
                "     (SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'unknown pbx')" +
                "     AS UNKNOWNPBXTOTAL,    (SELECT TOP 1 COUNT(*) FROM TemporarySite where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict extensions') " +
                "     AS CONFLICTEXTENSIONSTOTAL, " +
                "(@IMPORTID) AS IMPORTID " +
                "END ELSE  SELECT 0 AS INSERTEDTOTAL,  0 AS UPDATEDTOTAL,  0 AS DELETEDTOTAL,  0 AS ERRORTOTAL,  0 AS NOTUPDATEDTOTAL,  0 AS REDUNDANTTOTAL,  0 AS REDUNDANTINTHEFILETOTAL,  0 AS HAVEACTIVEUSERS,  0 AS DUPLICATECODETOTAL,  0 AS DUPLICATENAMETOTAL,  0 AS EMPTYAREACODE,  0 AS EMPTYCOUNTRYCODE,  0 AS IMPORTID, 0 AS UNKNOWNPBXTOTAL,  0 AS NOTFINDANYUPDATERECORD,  0 AS DUPLICATEEXTENSIONINFILE,  0 AS EXISTSINDB,  0 AS CONCATCOUNTNEW,  0 AS CONCATCOUNT,  0 AS CONFLICTEXTENSIONSTOTAL  " +
                "WHERE 0 = 1 ");
        // companyNames is bound as a list, which NamedParameterJdbcTemplate expands into one
        // placeholder per name. It is bound even when the text uses '' instead, and an unused
        // parameter is ignored.
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("headerJson", headerJson.toString());
        parameterSource.addValue("companyNames", companyNames);
        getLogger().debug("QUERY:: " + myQuery.toString());
        List<OrganizationControlResultEntity> organizationControlResultEntityList = namedParameterJdbcTemplate.query(myQuery.toString(), parameterSource,
                (resultSet, rowNum) -> OrganizationControlResultEntity.builder()
                        .importId(resultSet.getObject("IMPORTID") == null ? null : resultSet.getInt("IMPORTID"))
                        .insertedTotal(resultSet.getObject("INSERTEDTOTAL") == null ? null : resultSet.getInt("INSERTEDTOTAL"))
                        .updatedTotal(resultSet.getObject("UPDATEDTOTAL") == null ? null : resultSet.getInt("UPDATEDTOTAL"))
                        .deletedTotal(resultSet.getObject("DELETEDTOTAL") == null ? null : resultSet.getInt("DELETEDTOTAL"))
                        .notUpdatedTotal(resultSet.getObject("NOTUPDATEDTOTAL") == null ? null : resultSet.getInt("NOTUPDATEDTOTAL"))
                        .redundantTotal(resultSet.getObject("REDUNDANTTOTAL") == null ? null : resultSet.getInt("REDUNDANTTOTAL"))
                        .redundantInTheFileTotal(resultSet.getObject("REDUNDANTINTHEFILETOTAL") == null ? null : resultSet.getInt("REDUNDANTINTHEFILETOTAL"))
                        .duplicateNameTotal(resultSet.getObject("DUPLICATENAMETOTAL") == null ? null : resultSet.getInt("DUPLICATENAMETOTAL"))
                        .duplicateCodeTotal(resultSet.getObject("DUPLICATECODETOTAL") == null ? null : resultSet.getInt("DUPLICATECODETOTAL"))
                        .unknownPbxTotal(resultSet.getObject("UNKNOWNPBXTOTAL") == null ? null : resultSet.getInt("UNKNOWNPBXTOTAL"))
                        .conflictExtensionsTotal(resultSet.getObject("CONFLICTEXTENSIONSTOTAL") == null ? null : resultSet.getInt("CONFLICTEXTENSIONSTOTAL"))
                        .duplicateTelNumbersTotal(resultSet.getObject("DUPLICATETELNUMBERSTOTAL") == null ? null : resultSet.getInt("DUPLICATETELNUMBERSTOTAL"))
                        .emptyAreaCode(resultSet.getObject("EMPTYAREACODE") == null ? null : resultSet.getInt("EMPTYAREACODE"))
                        .emptyCountryCode(resultSet.getObject("EMPTYCOUNTRYCODE") == null ? null : resultSet.getInt("EMPTYCOUNTRYCODE"))
                        .existsTelNumbersTotal(resultSet.getObject("EXISTSTELNUMBERSTOTAL") == null ? null : resultSet.getInt("EXISTSTELNUMBERSTOTAL"))
                        .existsInDb(resultSet.getObject("EXISTSINDB") == null ? null : resultSet.getInt("EXISTSINDB"))
                        .duplicateExtensionInFileTotal(resultSet.getObject("DUPLICATEEXTENSIONINFILE") == null ? null : resultSet.getInt("DUPLICATEEXTENSIONINFILE"))
                        .errorTotal(resultSet.getObject("ERRORTOTAL") == null ? null : resultSet.getInt("ERRORTOTAL"))
                        .concatCountNew(resultSet.getObject("CONCATCOUNTNEW") == null ? null : resultSet.getInt("CONCATCOUNTNEW"))
                        .haveActiveUsers(resultSet.getObject("HAVEACTIVEUSERS") == null ? null : resultSet.getInt("HAVEACTIVEUSERS"))
                        .concatCount(resultSet.getObject("CONCATCOUNT") == null ? null :resultSet.getInt("CONCATCOUNT"))
                        .notFindAnyUpdateRecord(resultSet.getObject("NOTFINDANYUPDATERECORD") == null ? null : resultSet.getInt("NOTFINDANYUPDATERECORD"))
                        .build()
        );
        return organizationControlResultEntityList;
    }

    /**
     * Sets the import's ImportHistory STATUS to 3. checkPermissionQueryImportSites treats only
     * NULL-status imports as open, so this frees the import's companies for new imports. The
     * staged TemporarySite rows stay in place.
     */
    @Override
    public void deleteSiteImport(Integer importId) {
        String query = "UPDATE ImportHistory SET STATUS = 3 WHERE IMPORTID = :importId ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Stores the user's column mapping in ColumnMatch with TYPE 2, the caller's ID, the company of
     * the user's default site, the raw mapping JSON and a checksum of the file headers.
     */
    @Override
    public void addColumnCheck(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        MapSqlParameterSource param = new MapSqlParameterSource();
        // The trailing UPDATE removes the escaped character from MATCHJSON in every ColumnMatch
        // row, not just the row inserted here.
        String query = "  INSERT ColumnMatch (TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)" +
                "VALUES(2,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u  on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId), " +
                ":matchJson, CHECKSUM(:checksumString),:auto) UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '\u00b7', '') ";
        // With no user in the context, USERID 0 is stored and the company subquery finds no site.
        param.addValue("userId", user != null ? user.getUserId().intValue() : 0 );
        param.addValue("matchJson", request.getColumnJson());
        // The auto-updater client ID is bound only when ClientInfo returns a client; otherwise
        // NULL is stored.
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getAutoUpdaterClientsEntity().getId() : null);
        JSONObject headers = new JSONObject(request.getColumnJson());
        List<String> header = new ArrayList<>();
        // The file_column header names are sorted before hashing, so the same columns in any
        // order, such as ["Name","Code"] and ["Code","Name"], give the same HASHCOLUMN. The list
        // parameter expands into separate CHECKSUM arguments.
        JSONArray arr = headers.getJSONArray("file_column");
        int i = 0;
        for (i = 0; i < arr.length(); i++) {
            header.add(arr.getString(i));
        }
        Collections.sort(header);
        param.addValue("checksumString", header);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }


    /**
     * Returns the T-SQL that decides update eligibility for a row that matches an existing site.
     * The caller splices it into the cursor inside two open BEGIN blocks, and its last two ENDs
     * close them. Name and code conditions appear only for columns present in db_column. The row
     * becomes 'eligible to update.' if a mapped column differs, if its phone set differs from the
     * site's, or if its PBX set differs (a stored link missing from the file, or a listed PBX not
     * linked); otherwise it becomes 'not eligible to update.'.
     */
    public String siteExistCheck(JSONObject headerJson) {
        JSONArray arr = headerJson.getJSONArray("db_column");
        StringBuilder query = new StringBuilder();
        // @siteId and @ELIGIBLEUPDATE are reset on every pass because this text runs inside the
        // cursor loop and DECLARE does not reinitialise a variable. The reset is also what leaves
        // @siteId NULL when the SELECT TOP 1 below finds nothing.
        query.append(" DECLARE @siteId int, @ELIGIBLEUPDATE BIGINT  SET @siteId = NULL SET @ELIGIBLEUPDATE = 0 ");
        query.append(" IF ((SELECT COUNT(*) FROM Sites WITH (NOLOCK) WHERE STATUS = 1 ");
        if (JSONUtility.isExistKeyInHeader(arr, "SITENAME")) {
            // A site name without a comma is prefixed with its company, so "Main" in company
            // "Acme" is compared with "Acme, Main"; the collation makes the test case- and
            // accent-insensitive.
            query.append(" AND SITENAME = CASE WHEN CHARINDEX(',', @SITENAME) > 0   THEN @SITENAME ELSE @COMPANYNAME +  ', ' + @SITENAME END Collate SQL_Latin1_General_CP1_CI_AI ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "SITECODE")) {
            query.append(" AND (@SITECODE IS NULL OR SITECODE = @SITECODE  COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }
        // More than one active match means the row cannot pick a site, so it is rejected as
        // 'unknown site'. The set @RESULT then stops the final IF(@RESULT IS NULL) block from
        // overwriting that result.
        query.append(") > 1) BEGIN SET @IMPORTSTATUS = 3 SET @RESULT = 'unknown site' END " +
                "  ELSE " +
                " BEGIN " +
                "   SELECT top 1 @siteId = SITEID FROM Sites WHERE STATUS = 1 ");
        if (JSONUtility.isExistKeyInHeader(arr, "SITENAME")) {
            query.append(" AND SITENAME = CASE WHEN CHARINDEX(',', @SITENAME) > 0   THEN @SITENAME ELSE @COMPANYNAME +  ', ' + @SITENAME END Collate SQL_Latin1_General_CP1_CI_AI ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "SITECODE")) {
            query.append(" AND (@SITECODE IS NULL OR SITECODE = @SITECODE  COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }
        query.append(" END  IF NOT EXISTS(");
        // The NOT EXISTS query looks for the matched site with every mapped column equal to the
        // file value; if none is found, something changed and the row becomes eligible.
        // Description and code also match when the file leaves them NULL, while the other columns
        // use plain = and so never match a NULL file value.
        query.append("( SELECT " +
                " *" +
                " FROM Sites WITH (NOLOCK)  WHERE STATUS = 1 AND SITEID=@siteId ");
        if (JSONUtility.isExistKeyInHeader(arr, "SITENAME")) {
            query.append(" AND SITENAME = CASE WHEN CHARINDEX(',', @SITENAME) > 0   THEN @SITENAME ELSE @COMPANYNAME +  ', ' + @SITENAME END Collate SQL_Latin1_General_CP1_CI_AI ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "SITECODE")) {
            query.append(" AND (@SITECODE IS NULL OR SITECODE = @SITECODE  COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "DESCRIPTION")) {
            query.append(" AND  (@DESCRIPTION IS NULL OR CAST(DESCRIPTION AS NVARCHAR(MAX)) = @DESCRIPTION COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }
        // WORKHOURS maps to two stored columns, and EXTENSIONRANGE below does the same with
        // EXTSTART and EXTEND.
        if (JSONUtility.isExistKeyInHeader(arr, "WORKHOURS")) {
            query.append(" AND  STARTWORKHOUR = @STARTWORKHOUR ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "WORKHOURS")) {
            query.append(" AND  ENDWORKHOUR = @ENDWORKHOUR ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "WORKDAYS")) {
            query.append(" AND  WORKDAYS = @WORKDAYS ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "TIMEOUT")) {
            query.append(" AND  TIMEOUT = @TIMEOUT ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "COUNTRYCODE")) {
            query.append(" AND  SITECOUNTRYCODE = @COUNTRYCODE ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "AREACODE")) {
            query.append(" AND  SITEAREACODE = @AREACODE ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "EXTENSIONRANGE")) {
            query.append(" AND  EXTSTART = @EXTSTART ");
        }
        if (JSONUtility.isExistKeyInHeader(arr, "EXTENSIONRANGE")) {
            query.append(" AND  EXTEND = @EXTEND ");
        }
        // The cursor fetches the row's UNIFIEDUNDEFINEDUSERS column into @UNIFIEDUNDEFINEDUSERID,
        // so this compares the stored flag with the file flag.
        if (JSONUtility.isExistKeyInHeader(arr, "UNIFIEDUNDEFINEDUSERS")) {
            query.append(" AND  UNIFIEDUNDEFINEDUSERS = @UNIFIEDUNDEFINEDUSERID ");
        }
        query.append(" )) "
        );
        // The phone comparison runs only if nothing else changed. Each merged number is split with
        // REVERSE and PARSENAME; PARSENAME counts parts from the right, so reversing first returns
        // them left to right. For "90 212 5551234" the reversed text "4321555 212 09" becomes
        // "4321555.212.09", and parts 1, 2 and 3, reversed back, give "90", "212" and "5551234".
        // The row is eligible when not all file numbers are on the site or the counts differ, and
        // in that case the site's numbers are recorded in TemporaryTelnumbers for this import.
        query.append("  BEGIN  SET @ELIGIBLEUPDATE = 1    END   IF (@ELIGIBLEUPDATE = 0 AND " +
                "(( SELECT COUNT(*) FROM (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno   FROM (SELECT value FROM STRING_SPLIT((SELECT @CONCATTELNUMBERS), ',')) A) B" +
                "             JOIN Telnumbers t WITH (NOLOCK) ON B.country = t.COUNTRYCODE AND t.AREACODE = B.area AND B.telno = t.TELNO AND t.SITEID = @siteId AND t.TYPE != -1" +
                " ) !=  ( SELECT COUNT(*) FROM (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno   FROM (SELECT value FROM STRING_SPLIT((SELECT @CONCATTELNUMBERS), ',')) A) B)) " +
                "OR ( SELECT COUNT(*) FROM (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno   FROM (SELECT value FROM STRING_SPLIT((SELECT @CONCATTELNUMBERS), ',')) A) B)  != (SELECT COUNT(*) FROM  Telnumbers WITH (NOLOCK) where SITEID = @siteId AND TYPE != -1 AND TYPE != -6 ) ) " +
                " BEGIN " +
                "  SET @ELIGIBLEUPDATE = 1 " +
                " INSERT INTO TemporaryTelnumbers (TELNUMBERSID, STATUS, USERID, IMPORTID)" +
                " (SELECT t.TELNUMBERSID, 1, t.SITEID, @IMPORTID" +
                " FROM (SELECT * FROM TemporarySite" +
                " CROSS APPLY STRING_SPLIT(ISNULL((SELECT @CONCATTELNUMBERS), '-'), ',') A" +
                " WHERE IMPORTID = @IMPORTID ) B" +
                " JOIN Telnumbers t WITH (NOLOCK) ON (B.value != (CAST(t.COUNTRYCODE AS NVARCHAR(50)) + ' ' + CAST(t.AREACODE AS NVARCHAR(50)) + ' ' + CAST(t.TELNO AS NVARCHAR(50)))) AND  (B.SITEID IS NOT NULL AND t.SITEID = B.SITEID) WHERE t.TYPE != -1)" +
                "  END  " +
                " IF (@ELIGIBLEUPDATE = 0 AND (EXISTS(" +
                " " +
                " SELECT * FROM Pbxsites ps WHERE SITEID = @siteId AND PBXID NOT IN (SELECT p.ID" +
                "       FROM TemporarySite " +
                "                CROSS APPLY STRING_SPLIT(REPLACE(LTRIM(RTRIM(REPLACE(REPLACE(PBXNAMES, ',', ' '), ';', ' '))), '   ', ' '), ' ') A" +
                "                LEFT JOIN Pbxs p ON p.NAME = LTRIM(RTRIM(value))" +
                "       where IMPORTROWID = @IMPORTROWID " +
                " AND IMPORTID = @IMPORTID) " +
                ") OR EXISTS(" +
                " " +
                "SELECT * FROM (" +
                " (SELECT p.ID " +
                "       FROM TemporarySite " +
                "                CROSS APPLY STRING_SPLIT(REPLACE(LTRIM(RTRIM(REPLACE(REPLACE(PBXNAMES, ',', ' '), ';', ' '))), '   ', ' '), ' ') A" +
                "                LEFT JOIN Pbxs p ON p.NAME = LTRIM(RTRIM(value))" +
                "       where IMPORTROWID = @IMPORTROWID " +
                " AND IMPORTID = @IMPORTID) " +
                ")B " +
                "WHERE B.ID NOT IN (SELECT PBXID FROM Pbxsites ps WHERE SITEID = @siteId))) ) BEGIN " +
                "SET @ELIGIBLEUPDATE = 1 " +
                "    END " +
                " IF(@RESULT IS NULL) " +
                " BEGIN " +
                "  IF (@ELIGIBLEUPDATE = 0) " +
                "      BEGIN " +
                "          SET @IMPORTSTATUS = 2 SET @RESULT = 'not eligible to update.' SET @site_id = @siteId " +
                "      END " +
                "   ELSE " +
                "      BEGIN  " +
                "          SET @IMPORTSTATUS = 1 SET @RESULT = 'eligible to update.' SET @site_id = ISNULL((SELECT TOP 1 SITEID FROM Sites WHERE SITENAME = @SITENAME AND STATUS IN (1)), (SELECT TOP 1 SITEID FROM Sites WHERE SITECODE = @SITECODE AND STATUS IN (1) AND COMPANYID = @COMPANYID)) " +
                "      END " +
                " END " +
                " END " +
                " END ");
        return query.toString();
    }

    /**
     * Builds the INSERT statements that stage parsed rows in TemporarySite. The 900-row cap keeps
     * each VALUES list under SQL Server's limit of 1000 rows per table value constructor. For
     * 1,950 rows the outer loop runs three times, with j covering 0–899, 900–1799 and 1800–1949; i
     * advances with j, so the loop stops at 1,950. IMPORTSTATUS is left out, so the rows start
     * unclassified, and an empty list gives an empty builder.
     */
    public StringBuilder insertImportSites(List<TemporaryControlSiteEntity> siteList) {
        StringBuilder result = new StringBuilder();

        int i = 0;
        int insertCounter = 0;
        // rows are inserted in batches of 900 per INSERT statement
        while (i < siteList.size()) {
            insertCounter++;

            StringBuilder query = new StringBuilder();

            query.append(" INSERT INTO TemporarySite ( SITENAME , SITECODE, DESCRIPTION, STATUS ," +
                    "IMPORTID , STARTWORKHOUR, ENDWORKHOUR,TIMEOUT,WORKDAYS, COMPANYNAME , COMPANYID,  PBXNAMES, EXTSTART, EXTEND, SITEAREACODE, SITECOUNTRYCODE, UNIFIEDUNDEFINEDUSERS,UNIFIEDUNDEFINEDUSERSASSTRING, FULLTELNO,TELWITHFORMAT ) VALUES ");
            for (int j = (insertCounter - 1) * 900; j < siteList.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlSiteEntity entity = siteList.get(j);

                // The company comes from the entity, or else from the text before the first comma
                // of the site name; unlike getCompanyListInImportData, its case is kept.
                String companyName;
                if (entity.getCompanyName() != null) {
                    companyName = entity.getCompanyName();
                } else if (entity.getSiteName() != null && entity.getSiteName().contains(",")) {
                    companyName = entity.getSiteName().substring(0, entity.getSiteName().indexOf(','));
                } else {
                    companyName = null;
                }

                // Site names are stored with the company prefix that the SQL matches on. With
                // company "Acme", "Main" becomes "Acme, Main", "Acme, Main" stays as it is, and
                // "Other, Main" becomes "Acme, Other, Main". The entity itself is changed, so the
                // caller sees the prefixed name afterwards.
                if (entity.getSiteName() != null && companyName != null)
                    if (!entity
                            .getSiteName().contains(",") || (entity.getSiteName().contains(",") && !entity.getSiteName().startsWith(companyName))
                    ) {
                        entity.setSiteName(companyName + ", " + entity.getSiteName());
                    }

                // A missing status defaults to 1, and the default is also written back to the
                // entity.
                if (entity.getStatus() == null) {
                    entity.setStatus(1);
                }

                query.append("(");
                // Each text value is passed through sqlText, which doubles single quotes, and
                // wrapped in N'...' for Unicode; null becomes the NULL keyword. The values must
                // stay in the order of the column list above.
                query.append(entity.getSiteName() == null ? "NULL," : "N'" + sqlText(entity.getSiteName()) + "',");
                query.append(entity.getSiteCode() == null ? " NULL, " : "N'" + sqlText(entity.getSiteCode()) + "',");
                query.append(entity.getDescription() == null ? " NULL, " : "N'" + sqlText(entity.getDescription()) + "',");
                query.append(entity.getStatus()).append(",");
                query.append("@IMPORTID").append(",");
                query.append(entity.getWorkStartHour() == null ? " NULL, " : "N'" + sqlText(entity.getWorkStartHour()) + "',");
                query.append(entity.getWorkEndHour() == null ? " NULL, " : "N'" + sqlText(entity.getWorkEndHour()) + "',");
                // Timeout is appended without quotes, as a number.
                query.append(entity.getTimeout() == null ? " NULL, " : entity.getTimeout() + ",");
                query.append(entity.getWorkDays() == null ? " NULL, " : "N'" + sqlText(entity.getWorkDays()) + "',");
                query.append(companyName == null ? " NULL, " : "N'" + sqlText(companyName) + "',");
                // COMPANYID is looked up in SQL by exact company name, so a name with no Company
                // row stores NULL.
                query.append("(SELECT COMPANYID FROM Company WHERE COMPANYNAME=N'").append(sqlText(companyName)).append("'),");
                query.append(entity.getPbxs() == null ? " NULL, " : "N'" + sqlText(entity.getPbxs()) + "',");
                query.append(entity.getExtStart() == null ? " NULL, " : "N'" + sqlText(entity.getExtStart()) + "',");
                query.append(entity.getExtEnd() == null ? " NULL, " : "N'" + sqlText(entity.getExtEnd()) + "',");
                // City fills SITEAREACODE and country fills SITECOUNTRYCODE, following the column
                // order. StringUtils.isNumeric is false for null or empty text, which gives NULL,
                // and accepts only digits, so these values need no quote escaping.
                query.append(!StringUtils.isNumeric(entity.getCity()) ? " NULL, " : "N'" + entity.getCity() + "',");
                query.append(!StringUtils.isNumeric(entity.getCountry()) ? " NULL, " : "N'" + entity.getCountry() + "',");
                // A missing unified-undefined-user flag is stored as 1.
                query.append(entity.getUnifiedUnDefinedUser() == null ? " 1," : entity.getUnifiedUnDefinedUser() ? "1,": "0,");
                query.append(entity.getUnifiedUnDefinedUserString() == null ? " NULL," : "N'" + sqlText(entity.getUnifiedUnDefinedUserString()) + "',");
                query.append(entity.getTelNumbers() == null ? " NULL," : "N'" + sqlText(entity.getTelNumbers()) + "',");
                // Every row ends with "),"; the comma after the last row is cut below before the
                // statement is appended.
                query.append(entity.getTelNumbersWithFormat() == null ? " NULL)," :
                        "N'" + sqlText(entity.getTelNumbersWithFormat()) + "'),");
            }
            // At least one row is always written at this point, because the while condition
            // ensures the batch's first index is below the list size.
            query.setLength(query.length() - 1);
            result.append(query.toString());
        }

        return result;
    }


    /**
     * Uses the same batching and value rules as insertImportSites, but inserts each row already
     * rejected, with failMessage as RESULT and IMPORTSTATUS 3. failMessage goes inside quotes
     * without sqlText, so it must not contain a single quote; none of the messages passed by
     * importControlSite do.
     */
    public StringBuilder insertFailImportSites(List<TemporaryControlSiteEntity> siteList, String failMessage) {
        StringBuilder result = new StringBuilder();

        int i = 0;
        int insertCounter = 0;
        while (i < siteList.size()) {
            insertCounter++;

            StringBuilder query = new StringBuilder();

            query.append(" INSERT INTO TemporarySite (RESULT, IMPORTSTATUS, SITENAME , SITECODE, DESCRIPTION, STATUS ," +
                    "IMPORTID , STARTWORKHOUR, ENDWORKHOUR,TIMEOUT,WORKDAYS, COMPANYNAME , COMPANYID , PBXNAMES, EXTSTART, EXTEND, SITEAREACODE, SITECOUNTRYCODE, UNIFIEDUNDEFINEDUSERS,UNIFIEDUNDEFINEDUSERSASSTRING,FULLTELNO,TELWITHFORMAT ) VALUES ");
            for (int j = (insertCounter - 1) * 900; j < siteList.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlSiteEntity entity = siteList.get(j);

                String companyName;
                if (entity.getCompanyName() != null) {
                    companyName = entity.getCompanyName();
                } else if (entity.getSiteName() != null && entity.getSiteName().contains(",")) {
                    companyName = entity.getSiteName().substring(0, entity.getSiteName().indexOf(','));
                } else {
                    companyName = null;
                }

                if (entity.getSiteName() != null && companyName != null)
                    if (!entity.getSiteName().contains(",") || (entity.getSiteName().contains(",") && !entity.getSiteName().startsWith(companyName))) {
                        entity.setSiteName(companyName + ", " + entity.getSiteName());
                    }

                if (entity.getStatus() == null) {
                    entity.setStatus(1);
                }

                query.append("('")
                        .append(failMessage)
                        .append("',")
                        .append(3)
                        .append(",");
                query.append(entity.getSiteName() == null ? " NULL, " : "N'" + sqlText(entity.getSiteName()) + "',");
                query.append(entity.getSiteCode() == null ? " NULL, " : "N'" + sqlText(entity.getSiteCode()) + "',");
                query.append(entity.getDescription() == null ? " NULL, " : "N'" + sqlText(entity.getDescription()) + "',");
                query.append(entity.getStatus()).append(",");
                query.append("@IMPORTID").append(",");
                query.append(entity.getWorkStartHour() == null ? " NULL, " : "N'" + sqlText(entity.getWorkStartHour()) + "',");
                query.append(entity.getWorkEndHour() == null ? " NULL, " : "N'" + sqlText(entity.getWorkEndHour()) + "',");
                query.append(entity.getTimeout() == null ? " NULL, " : entity.getTimeout() + ",");
                query.append(entity.getWorkDays() == null ? " NULL, " : "N'" + sqlText(entity.getWorkDays()) + "',");
                query.append(companyName == null ? " NULL, " : "N'" + sqlText(companyName) + "',");
                query.append("(SELECT COMPANYID FROM Company WHERE COMPANYNAME=N'").append(sqlText(companyName)).append("'),");
                query.append(entity.getPbxs() == null ? " NULL, " : "N'" + sqlText(entity.getPbxs()) + "',");
                query.append(entity.getExtStart() == null ? " NULL, " : "N'" + sqlText(entity.getExtStart()) + "',");
                query.append(entity.getExtEnd() == null ? " NULL, " : "N'" + sqlText(entity.getExtEnd()) + "',");
                query.append(!StringUtils.isNumeric(entity.getCity()) ? " NULL, " : "N'" + entity.getCity() + "',");
                query.append(!StringUtils.isNumeric(entity.getCountry()) ? " NULL, " : "N'" + entity.getCountry() + "',");
                query.append(entity.getUnifiedUnDefinedUser() == null ? " 1," : entity.getUnifiedUnDefinedUser() ? "1,": "0,");
                query.append(entity.getUnifiedUnDefinedUserString() == null ? " NULL," : "N'" + sqlText(entity.getUnifiedUnDefinedUserString()) + "',");
                query.append(entity.getTelNumbers() == null ? " NULL," : "N'" + sqlText(entity.getTelNumbers()) + "',");
                query.append(entity.getTelNumbersWithFormat() == null ? " NULL)," :
                        "N'" + sqlText(entity.getTelNumbersWithFormat()) + "'),");

            }
            query.setLength(query.length() - 1);
            result.append(query.toString());
        }

        return result;
    }

    /**
     * Doubles every single quote so the value can sit inside a SQL string literal, for example
     * "O'Brien" becomes "O''Brien"; null stays null.
     */
    private static String sqlText(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Returns a preview of the import. Normally it returns up to 10 eligible rows that are not
     * delete candidates; with onlyErrors it returns up to 100 rejected rows. Fields whose column
     * the import did not map are then set to null, so the preview shows only imported columns;
     * without WORKHOURS, for example, both the start and end hours are cleared.
     */
    @Override
    public List<TemporarySiteEntity> getImportSite(Integer importId, boolean onlyErrors) {
        String query;
        // Delete candidates are left out of the accepted preview, since deleteSite copied their
        // values from Sites rather than from the file.
        if (!onlyErrors) {
            query = "SELECT TOP 10 * FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 1 AND RESULT != 'eligible to delete.' ";
        } else {
            query = "SELECT TOP 100 * FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ";
        }
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        final List<TemporarySiteEntity> data = namedParameterJdbcTemplate.query(query, map,
                (resultSet, rowNum) -> TemporarySiteEntity.builder()
                        .siteName(resultSet.getString("SITENAME"))
                        .siteCode(resultSet.getString("SITECODE"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .siteCountryCode(resultSet.getObject("SITECOUNTRYCODE") == null ? null : resultSet.getInt("SITECOUNTRYCODE"))
                        .siteAreaCode(resultSet.getObject("SITEAREACODE") == null ? null : resultSet.getInt("SITEAREACODE"))
                        .pbxs(resultSet.getString("PBXNAMES"))
                        .extStart(resultSet.getString("EXTSTART"))
                        .extEnd(resultSet.getString("EXTEND"))
                        .unifiedUnDefinedUserString(resultSet.getString("UNIFIEDUNDEFINEDUSERS"))
                        .telNumbersString(resultSet.getString("FULLTELNO"))
                        .startWorkHour(resultSet.getString("STARTWORKHOUR"))
                        .endWorkHour(resultSet.getString("ENDWORKHOUR"))
                        .workDays(resultSet.getString("WORKDAYS"))
                        .result(resultSet.getString("RESULT"))
                        .timeout(resultSet.getObject("TIMEOUT") == null ? null : resultSet.getInt("TIMEOUT"))
                        .build()
        );

        // The import's stored headers decide which fields survive. The keys checked below are the
        // mapping names, such as SITENAME and PBXINUSE.
        List<String> headerList = ImportGenericUtils.getColumnListFromHeader(importHistoryRepository.getColumnHeader(importId));
        if(!headerList.contains("SITENAME")) {
            data.forEach(c -> c.setSiteName(null));
        }

        if(!headerList.contains("SITECODE")) {
            data.forEach(c -> c.setSiteCode(null));
        }

        if(!headerList.contains("COUNTRYCODE")) {
            data.forEach(c -> c.setSiteCountryCode(null));
        }

        if(!headerList.contains("AREACODE")) {
            data.forEach(c -> c.setSiteAreaCode(null));
        }

        // PBXINUSE is the mapping key for the PBX list column.
        if(!headerList.contains("PBXINUSE")) {
            data.forEach(c -> c.setPbxs(null));
        }

        // EXTENSIONRANGE clears the extension range as a single field.
        if(!headerList.contains("EXTENSIONRANGE")){
            data.forEach(c -> c.setExtensionRange(null));
        }

        if(!headerList.contains("UNIFIEDUNDEFINEDUSERS")){
            data.forEach(c -> c.setUnifiedUnDefinedUserString(null));
        }

        if(!headerList.contains("PHONENUMBERS")){
            data.forEach(c -> c.setTelNumbersString(null));
        }

        if(!headerList.contains("WORKDAYS")) {
            data.forEach(c -> c.setWorkDays(null));
        }

        if(!headerList.contains("WORKHOURS")) {
            data.forEach(c -> c.setStartWorkHour(null));
            data.forEach(c -> c.setEndWorkHour(null));
        }

        if(!headerList.contains("TIMEOUT")) {
            data.forEach(c -> c.setTimeout(null));
        }

        if(!headerList.contains("DESCRIPTION")) {
            data.forEach(c -> c.setDescription(null));
        }
        return data;
    }

    /**
     * Applies an import that importControlSite classified, in one batch, and returns counts
     * grouped by resulttype. It proceeds only while CREATEDATETIME is less than 15 minutes old.
     * For an import created 10 minutes ago, DATEDIFF from it to now minus 15 minutes is −5, so the
     * batch runs. For one created 20 minutes ago it is 5, and the batch returns one row with TOTAL
     * −1 and resulttype −1. With MOD 3, the 'eligible to delete.' sites are first deactivated,
     * along with their users, PBX links, TYPE 2 numbers and work times.
     */
    @Override
    public List<TemporarySiteEntity> saveSite(Integer importId) {
        User user = ContextManager.get().getUser();
        // Uses the same client-name test as checkPermissionQueryImportSites; client runs use the
        // auto-updater source ID as the user and the English label.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // The header list is passed to SaveImportSiteSqlStatements.getUpdateQuery.
        List<String> headerList = importHistoryRepository.getHeadersById(importId);
        // :importId, :userId and :unifiedUserBundle are markers that the code below replaces as
        // text, which is why the query then runs with an empty parameter source. Any other :name
        // left in the text would be read as a named parameter and fail for lack of a value. The
        // save cursor takes one row per SITENAME, SITECODE and COMPANYID group (the lowest
        // IMPORTROWID) among rows eligible to insert or update. For each row it clears
        // @SITESSITEID, runs the SaveImportSiteSqlStatements fragments, then aligns @SITEID's PBX
        // links and phone numbers with the row and creates or removes its UPDATETYPE 0 user
        // according to the flag.
        String queryWithMap = " DECLARE @IMPORTROWID BIGINT," +
                "         @SITEID INT," +
                "         @SITENAME NVARCHAR(MAX)," +
                "        @DESCRIPTION NVARCHAR(MAX)," +
                "        @COMPANYID INT," +
                "        @EXTSTART NVARCHAR(MAX)," +
                "        @EXTEND NVARCHAR(MAX)," +
                "        @SITECODE NVARCHAR(MAX)," +
                "        @SITECOUNTRYCODE INT," +
                "        @SITEAREACODE INT," +
                "        @WORKDAYS NVARCHAR(MAX)," +
                "        @STARTWORKHOUR NVARCHAR(MAX)," +
                "        @ENDWORKHOUR NVARCHAR(MAX)," +
                "        @TIMEOUT INT," +
                "        @UNIFIEDUNDEFINEDUSERS INT," +
                "        @UNIFIEDUNDEFINEDUSERID BIGINT," +
                "        @PBXNAMES NVARCHAR(MAX)," +
                "        @MOD INT," +
                "        @INDEXCOLUMN INT," +
                "        @TELCOUNTRY INT," +
                "        @TELAREA INT," +
                "        @TELTELNO BIGINT," +
                "        @RESULT NVARCHAR(MAX)," +
                "        @IMPORTID BIGINT," +
                "        @SITESSITEID INT," +
                "        @UNDEFINEDUSEREN NVARCHAR(MAX)," +
                "        @UNDEFINEDUSERTR NVARCHAR(MAX)," +
                "  @USERID BIGINT " +
                " SET @UNDEFINEDUSEREN ='Undefined'       " +
                " SET @UNDEFINEDUSERTR ='Tan\u0131ms\u0131z'  " +
                " SET @IMPORTID = :importId" +
                " SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID)" +
                " SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID)" +
                " SET @USERID = :userId " +
                " DECLARE @resultTable TABLE (total BIGINT ,resulttype BIGINT) " +
                " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0" +
                "  BEGIN " +
                "  IF (@MOD = 3) " +
                "  BEGIN " +
                "  UPDATE d " +
                " SET STATUS = 0 " +
                " OUTPUT inserted.SITEID, 3 into @resultTable (total, resulttype)" +
                "   FROM Sites d" +
                "  JOIN ( " +
                "   SELECT SITEID " +
                " FROM TemporarySite " +
                "   WHERE RESULT = 'eligible to delete.' " +
                " AND IMPORTID = @IMPORTID " +
                " ) A ON A.SITEID = d.SITEID " +
                "   UPDATE " +
                " Users " +
                " SET STATUS = 0 " +
                " where DEFAULTSITEID in (SELECT SITEID " +
                " FROM TemporarySite WHERE RESULT = 'eligible to delete.' " +
                " AND IMPORTID = @IMPORTID " +
                " ) " +
                "   DELETE FROM Pbxsites WHERE SITEID in (SELECT SITEID " +
                " FROM TemporarySite WHERE RESULT = 'eligible to delete.' " +
                " AND IMPORTID = @IMPORTID " +
                " ) " +
                "       UPDATE Telnumbers SET TYPE = -1 WHERE TYPE= 2 AND SITEID IN (SELECT SITEID FROM " +
                "  TemporarySite WHERE " +
                " RESULT = 'eligible to delete.' AND IMPORTID = @IMPORTID) " +
                "   DELETE FROM WorkTimes WHERE UnitType = 3 AND UNITID in (SELECT SITEID " +
                " FROM TemporarySite WHERE RESULT = 'eligible to delete.' " +
                " AND IMPORTID = @IMPORTID " +
                " ) " +
                "   END" +
                " DECLARE SAVECURSOR CURSOR " +
                "               FOR SELECT IMPORTROWID,SITEID,SITENAME,DESCRIPTION,COMPANYID,EXTSTART,EXTEND,SITECODE,SITECOUNTRYCODE,SITEAREACODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,UNIFIEDUNDEFINEDUSERS,UNIFIEDUNDEFINEDUSERID, PBXNAMES,RESULT FROM (  " +
                " SELECT *,DENSE_RANK() over(PARTITION BY SITENAME,SITECODE,COMPANYID ORDER BY IMPORTROWID ASC) AS DSD FROM TemporarySite where  IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND (RESULT = 'eligible to insert.' or RESULT = 'eligible to update.') " +
                "    )A WHERE DSD = 1 OPEN SAVECURSOR FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID,@SITEID,@SITENAME,@DESCRIPTION,@COMPANYID,@EXTSTART,@EXTEND,@SITECODE," +
                "@SITECOUNTRYCODE,@SITEAREACODE,@WORKDAYS,@STARTWORKHOUR," +
                "@ENDWORKHOUR,@TIMEOUT,@UNIFIEDUNDEFINEDUSERS,@UNIFIEDUNDEFINEDUSERID,@PBXNAMES,@RESULT WHILE @@FETCH_STATUS = 0 " +
                " BEGIN  SET @SITESSITEID = NULL " + SaveImportSiteSqlStatements.getInsertQuery() + SaveImportSiteSqlStatements.getUpdateQuery(headerList) + "" +
                " DELETE FROM Pbxsites " +
                " FROM Pbxsites ps2 " +
                " INNER JOIN  (SELECT * FROM Pbxsites ps1 WHERE ps1.SITEID = @SITEID AND ps1.PBXID NOT IN (SELECT ID FROM Pbxs p JOIN (SELECT value FROM  STRING_SPLIT(REPLACE(LTRIM(RTRIM(REPLACE(REPLACE(@PBXNAMES, ',', ' '), ';', ' '))), '  ', ' '), ' ')) A ON A.value = p.NAME))B" +
                " ON B.PBXID = ps2.PBXID AND ps2.SITEID = B.SITEID  " +
                " INSERT INTO Pbxsites(PBXID,SITEID)         " +
                "        (SELECT ID,@SITEID FROM Pbxs p JOIN (         " +
                "        SELECT value FROM STRING_SPLIT(REPLACE( LTRIM(RTRIM(REPLACE(REPLACE(@PBXNAMES, ',', ' '), ';', ' '))),'  ',' '), ' ')) A ON A.value = p.NAME AND NOT EXISTS (SELECT * FROM Pbxsites  ps WHERE ps.PBXID = p.ID AND SITEID = @SITEID ) )  " +
                " UPDATE Telnumbers SET TYPE = -1 where TELNUMBERSID IN ( SELECT t.TELNUMBERSID FROM Telnumbers t LEFT JOIN (  SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno  FROM ( SELECT value   FROM STRING_SPLIT((SELECT TELWITHFORMATCONCAT FROM TemporarySite WHERE IMPORTROWID = @IMPORTROWID), ','))A)B " +
                " ON t.COUNTRYCODE=B.country AND t.AREACODE =B.area AND t.TELNO = b.telno  WHERE B.country IS NULL AND T.SITEID = @SITEID )  " +
                " INSERT INTO Telnumbers (COUNTRYCODE,AREACODE,TELNO,USERID,COMPANYID,CRT_DATE,CRT_USERID,SITEID,TYPE,HAT,LABELS,DESCRIPTION) SELECT * FROM(  SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno, 0 as USERID, @COMPANYID as COMPANYID, GETDATE() as CRT_DATE, @USERID as CRT_USERID, @SITEID as SITEID, 2 as TYPE,1 AS HAT ,'' AS LABELS ,(SELECT SITENAME FROM Sites WHERE SITEID = @SITEID) AS DESCRIPTION FROM ( SELECT value   FROM STRING_SPLIT((SELECT TELWITHFORMATCONCAT FROM TemporarySite WHERE IMPORTROWID = @IMPORTROWID), ',')   )A   )B  WHERE NOT EXISTS (SELECT * FROM Telnumbers t where t.COUNTRYCODE = country AND t.AREACODE = B.area AND t.TELNO = b.telno AND t.SITEID = @SITEID AND TYPE != -1) " +
                "   IF (@UNIFIEDUNDEFINEDUSERS = 1 AND NOT EXISTS (SELECT * FROM USERS WHERE FIRSTNAME in ( '*' + @SITENAME+' - '+@UNDEFINEDUSEREN,'*'+@SITENAME+' - '+@UNDEFINEDUSEREN) AND STATUS = 1))" +
                " INSERT INTO USERS (FIRSTNAME,UPDATEDBY,UPDATEDON,UPDATETYPE,DEFAULTSITEID,STATUS)         VALUES('*'+@SITENAME+' - '+ :unifiedUserBundle , @USERID , GETDATE(),0 , @SITEID,1)" +
                " " +
                " IF (@UNIFIEDUNDEFINEDUSERS = 0) DELETE USERS WHERE DEFAULTSITEID = @SITEID AND UPDATETYPE = 0 "
                + "  " +
                " END FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID,@SITEID,@SITENAME,@DESCRIPTION,@COMPANYID," +
                "@EXTSTART,@EXTEND,@SITECODE," +
                "@SITECOUNTRYCODE,@SITEAREACODE,@WORKDAYS," +
                "@STARTWORKHOUR,@ENDWORKHOUR,@TIMEOUT,@UNIFIEDUNDEFINEDUSERS,@UNIFIEDUNDEFINEDUSERID,@PBXNAMES,@RESULT  END" +
                " CLOSE SAVECURSOR" +
                " DEALLOCATE SAVECURSOR " +
                "  " +
                " UPDATE d" +
                "  SET UNIFIEDUNDEFINEDUSERID  = e.USERID " +
                "   FROM Sites d " +
                "  JOIN ( " +
                "   SELECT s.SITEID,U.USERID FROM Users u " +
                "   JOIN Sites s ON s.SITEID = u.DEFAULTSITEID  " +
                "    WHERE u.STATUS = 1 AND UPDATETYPE =0 AND s.STATUS = 1 " +
                "  )e on e.SITEID = d.SITEID " +
                "  UPDATE d " +
                "  SET UNIFIEDUNDEFINEDUSERID  = NULL FROM Sites d  " +
                "  JOIN ( " +
                "   SELECT SITEID FROM Sites WHERE STATUS = 1 " +
                "   EXCEPT " +
                "   SELECT s.SITEID FROM Users u " +
                "   JOIN Sites s ON s.SITEID = u.DEFAULTSITEID  " +
                "    WHERE u.STATUS = 1 AND UPDATETYPE = 0 AND s.STATUS = 1 " +
                "  )e on e.SITEID = d.SITEID" +
                "  UPDATE ImportHistory SET INSERTEDROWCOUNT = (SELECT COUNT(*) AS TOTAL FROM TemporarySite WHERE RESULT = 'eligible to insert.' AND IMPORTID =@IMPORTID),  " +
                "  UPDATEDROWCOUNT = (SELECT COUNT(*) AS TOTAL FROM TemporarySite WHERE RESULT = 'eligible to update.' AND IMPORTID =@IMPORTID),  " +
                "  DELETEDROWCOUNT  = (SELECT COUNT(*) AS TOTAL FROM TemporarySite WHERE RESULT = 'eligible to delete.' AND IMPORTID =@IMPORTID),  " +
                "   STATUS = CASE WHEN ((SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 3) = 0 ) THEN 1 ELSE 2 END " +
                "  WHERE IMPORTID = @IMPORTID  " +
                "  DECLARE @telnumberid BIGINT, @desc NVARCHAR(MAX), @groupid BIGINT " +
                "DECLARE TelnumberGroupCursor CURSOR " +
                "FOR               " +
                "SELECT TELNUMBERSID, DESCRIPTION, GROUPID FROM Telnumbers WHERE GROUPID IS NULL OPEN TelnumberGroupCursor FETCH NEXT FROM TelnumberGroupCursor INTO " +
                "@telnumberid, @desc, @groupid " +
                "  WHILE @@FETCH_STATUS = 0  " +
                " BEGIN  " +
                "  UPDATE Telnumbers SET GROUPID = " +
                " ( " +
                "             SELECT  " +
                "             TOP 1 TELNUMBERSID FROM Telnumbers WHERE DESCRIPTION = @desc) WHERE TELNUMBERSID = @telnumberid " +
                "    " +
                " FETCH NEXT FROM TelnumberGroupCursor INTO " +
                " @telnumberid, @desc, @groupid " +
                "  END " +
                "                CLOSE TelnumberGroupCursor " +
                "                DEALLOCATE TelnumberGroupCursor " +
                " EXEC CreateWorkTimesTable ALTER INDEX ALL ON WorkTimes REBUILD SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype  END  ELSE  SELECT -1 AS TOTAL, -1 AS resulttype  ";
        // importId is an Integer, so the substituted text is a plain number, and String.replace
        // changes every occurrence.
        queryWithMap = queryWithMap.replace(":importId", importId.toString());
        if(isClient) {
            queryWithMap = queryWithMap.replace(":unifiedUserBundle","@UNDEFINEDUSEREN");
            queryWithMap = queryWithMap.replace(":userId", ClientInfo.getClientInfo().getSourceId().toString());
        } else {
            // For other users, the label variable depends on the user's locale, and :userId
            // becomes the user's own ID.
            queryWithMap = queryWithMap.replace(":unifiedUserBundle",(user.getLocale().equalsIgnoreCase(" tr ")) ?"@UNDEFINEDUSERTR" : "@UNDEFINEDUSEREN");
            queryWithMap = queryWithMap.replace(":userId", user.getUserId().toString());
        }
        getLogger().debug("QUERY:: " + queryWithMap);
        // After the save cursor, the batch points each active site's UNIFIEDUNDEFINEDUSERID at its
        // active UPDATETYPE 0 user, or clears it when there is none. It writes the inserted,
        // updated and deleted counts to ImportHistory and sets STATUS 1 when @resultTable has no
        // delete entries, 2 otherwise. It then gives every Telnumbers row without a GROUPID the ID
        // of a row with the same DESCRIPTION, runs CreateWorkTimesTable, rebuilds the WorkTimes
        // indexes and returns one row per resulttype.
        final List<TemporarySiteEntity> result = namedParameterJdbcTemplate.query(queryWithMap, new MapSqlParameterSource(),
                (resultSet, rowNum) -> TemporarySiteEntity.builder()
                        .total(resultSet.getObject("TOTAL") == null ? null : resultSet.getInt("TOTAL"))
                        .resultType(resultSet.getObject("resulttype") == null ? null : resultSet.getInt("resulttype"))
                        .build()
        );

        return result;
    }

    /**
     * Builds the extra WHERE clauses for findUnchangeSite's 'not eligible to update.' step, one
     * for each column in db_column. Each db_column entry is an object whose first key is the
     * column name, so [{"SITENAME": ...},{"TIMEOUT": ...}] yields only the SITENAME and TIMEOUT
     * clauses. The name, code, country, area and undefined-user clauses treat two NULLs as equal.
     * The extension, work-hour, workday and timeout clauses accept a NULL file value only when the
     * stored value is present. The clauses use findUnchangeSite's ts and s aliases.
     */
    public String getUnchangeSiteString(ImportOrganizationRequest request) {
        StringBuilder filter = new StringBuilder();
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        columnJson.getJSONArray("db_column");

        List<String> header = new ArrayList<>();
        for(int i = 0;i < columnJson.getJSONArray("db_column").length();i++){
            JSONObject jsonObj = columnJson.getJSONArray("db_column").getJSONObject(i);
            header.add(jsonObj.keys().next());
        }
        if(header.contains("SITENAME")){
            filter.append(" AND ((ts.SITENAME = s.SITENAME) OR (ts.SITENAME IS NULL AND s.SITENAME IS NULL )) ");
        }
        if(header.contains("SITECODE")){
            filter.append(" AND ((ts.SITECODE = s.SITECODE) OR (ts.SITECODE IS NULL AND s.SITECODE IS NULL )) ");
        }

        if(header.contains("COUNTRYCODE")){
            filter.append(" AND ((ts.SITECOUNTRYCODE = s.SITECOUNTRYCODE) OR (ts.SITECOUNTRYCODE IS NULL AND s.SITECOUNTRYCODE IS NULL )) ");
        }
        if(header.contains("AREACODE")){
            filter.append(" AND ((ts.SITEAREACODE = s.SITEAREACODE) OR (ts.SITEAREACODE IS NULL AND s.SITEAREACODE IS NULL )) ");
        }
        if(header.contains("EXTENSIONRANGE")){
            filter.append(" AND ((ts.EXTSTART = s.EXTSTART) OR (ts.EXTSTART IS NULL AND s.EXTSTART IS NOT NULL )) ");
            filter.append(" AND ((ts.EXTEND = s.EXTEND) OR (ts.EXTEND IS NULL AND s.EXTEND IS NOT NULL )) ");
        }
        if(header.contains("UNIFIEDUNDEFINEDUSERS")){
            filter.append(" AND ((ts.UNIFIEDUNDEFINEDUSERS = s.UNIFIEDUNDEFINEDUSERS) OR (ts.UNIFIEDUNDEFINEDUSERS IS NULL AND s.UNIFIEDUNDEFINEDUSERS IS NULL )) ");
        }
        if(header.contains("WORKHOURS")){
            filter.append(" AND ((ts.STARTWORKHOUR = s.STARTWORKHOUR) OR (ts.STARTWORKHOUR IS NULL AND s.STARTWORKHOUR IS NOT NULL )) ");
            filter.append(" AND ((ts.ENDWORKHOUR = s.ENDWORKHOUR) OR (ts.ENDWORKHOUR IS NULL AND s.ENDWORKHOUR IS NOT NULL )) ");
        }
        if(header.contains("WORKDAYS")){
            filter.append(" AND ((ts.WORKDAYS = s.WORKDAYS) OR (ts.WORKDAYS IS NULL AND s.WORKDAYS IS NOT NULL )) ");
        }
        if(header.contains("TIMEOUT")){
            filter.append(" AND ((ts.TIMEOUT = s.TIMEOUT) OR (ts.TIMEOUT IS NULL AND s.TIMEOUT IS NOT NULL )) ");
        }
        return filter.toString();
    }

    /**
     * Clears the SEARCH column of users, phone numbers and sites linked to site names that have
     * status 1 in the import, then calls SP_CONCATALLOFCOLUMNS, SP_TELNUMBERSSEARCHCOLUMN and
     * SP_SITESSEARCHCOLUMN with NULL arguments. Site names are compared case- and
     * accent-insensitively. Any exception is logged and printed but not rethrown, so callers
     * continue without knowing the refresh failed.
     */
    @Override
    public void deleteSearchColumnsForSiteImports(Integer importId) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        try {
            params.addValue("importId", importId);
            // Users are picked both by default site and through Userextension. The semicolons
            // separate the statements of one batch, and every :importId binds to the same value.
            query.append("UPDATE Users SET SEARCH = NULL WHERE USERID IN (SELECT USERID FROM Users WHERE DEFAULTSITEID IN ( (SELECT SITEID FROM Sites WHERE SITENAME COLLATE SQL_Latin1_General_CP1_CI_AI IN (SELECT SITENAME FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 1)))) OR USERID IN (SELECT USERID FROM Userextension WHERE SITEID IN (SELECT SITEID FROM Sites WHERE SITENAME COLLATE SQL_Latin1_General_CP1_CI_AI IN  (SELECT SITENAME FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 1))); ");
            query.append("EXEC SP_CONCATALLOFCOLUMNS @USERID = NULL;");

            query.append("UPDATE Telnumbers SET SEARCH = NULL WHERE USERID IN (SELECT USERID FROM Users WHERE DEFAULTSITEID IN( (SELECT SITEID FROM Sites WHERE SITENAME COLLATE SQL_Latin1_General_CP1_CI_AI IN (SELECT SITENAME FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 1)))) OR USERID IN (SELECT USERID FROM Userextension WHERE SITEID IN (SELECT SITEID FROM Sites WHERE SITENAME COLLATE SQL_Latin1_General_CP1_CI_AI IN (SELECT SITENAME FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 1))); ");
            query.append("EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL; ");

            query.append("UPDATE Sites SET SEARCH = NULL WHERE SITENAME COLLATE SQL_Latin1_General_CP1_CI_AI IN (SELECT SITENAME FROM TemporarySite WHERE IMPORTID = :importId AND IMPORTSTATUS = 1); ");
            query.append("EXEC SP_SITESSEARCHCOLUMN @SITEID = NULL; ");

            namedParameterJdbcTemplate.update(query.toString(), params);
        } catch (Exception e) {
            getLogger().info("SITE IMPORT :: Error while updating search columns.");
            e.printStackTrace();
        }
    }

    public ImportSiteRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                final IImportHistoryRepository importHistoryRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }
}
