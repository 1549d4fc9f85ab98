/*
 * Loads the rows of one phonebook import into TemporaryPhonebook, then checks and classifies them
 * in one SQL batch, reports counts per result message, and later writes the accepted rows into
 * Telnumbers. importControlPhonebook joins the fixed SQL fragment fields in a set order: variable
 * declarations, the INSERTs built by insertImportPhonebook, a guard against overlapping imports,
 * phonebook resolution, validations, flagging, history counters and the summary query.
 * getImportPhonebook, getListByImportId and getErroneousListByImportId read the staged rows back.
 * save then reads the rows with IMPORTSTATUS 1 and inserts or updates Telnumbers, taking its
 * update columns from setUpdateTelNumbers. Throughout, the headers recorded in ImportHistory
 * decide which columns are compared, previewed or overwritten.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.table.TemporaryPhoneBookEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.telnumbers.TemporaryControlPhonebookEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.importHistory.ImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.IImportPhonebookRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose Lombok all-args constructor injects the two collaborators below; the SQL
 * fragment fields are fixed strings, so no state changes between calls.
 */
@Repository
@AllArgsConstructor
public class ImportPhonebookRepository implements IImportPhonebookRepository, LoggerSupport {

    /**
     * Runs every statement in this class; values travel as named parameters in a
     * MapSqlParameterSource, except where text is spliced in with string replacement.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Returns the column headers stored for an import, which decide the duplicate filter, the
     * preview blanking and the UPDATE column list.
     */
    private ImportHistoryRepository importHistoryRepository;

    private final String declareVars = "DECLARE @process_type bigint = :processType," +
            "@autoUpdateSourceId int = :autoUpdateSourceId," +
            " @indexColumn int = 0, " +
            "@type tinyint = 4, " +
            "@IMPORTID bigint = :importId, " +
            "@userId bigint = :userId, " +
            "@headers nvarchar(max) = :headers, " +
            " @defaultCompanyId int = :defaultCompanyId, " +
            "@write tinyint = (SELECT WRITEF FROM Rights INNER JOIN (SELECT RIGHTID FROM Profileright WHERE PROFILEID = (SELECT PROFILEID FROM Users WHERE USERID = :userId)) tb ON Rights.RIGHTID = tb.RIGHTID WHERE URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = 'phonebook')); ";

    /**
     * Opens an IF that runs the rest of the work only when no other import with a NULL STATUS
     * lists any company named in this import's rows; names are matched case- and
     * accent-insensitively. The staged INSERTs run before this check, so the rows exist either
     * way. Inside, it stamps the ImportHistory row and stores the matched company ids as a comma
     * list. Its BEGIN is closed by the END at the tail of fetchStatusCount, and ifOngoingImports
     * supplies the ELSE.
     */
    private final String ifNoOngoingImports = " IF NOT EXISTS(SELECT DISTINCT value FROM " +
            "ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') " +
            "WHERE (STATUS IS NULL) AND IMPORTID != @IMPORTID " +
            "AND VALUE IN " +
            "(SELECT COMPANYID FROM Company WITH (NOLOCK) WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ((SELECT DISTINCT Company FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID)))) " +
            "BEGIN " +
            "UPDATE ImportHistory SET USERID        = @userId, CREATEDATETIME=GETDATE(), HEADERS       = @headers, TYPE          = @type, " +
            "MOD           = @process_type, ISAVAIBLENOW  = 0, INDEXCOLUMN   = @indexColumn, AUTOUPDATESOURCEID   = @autoUpdateSourceId, " +
            "COMPANIES     = (SELECT STRING_AGG(COMPANYID, ',') AS Company FROM Company WITH (NOLOCK) WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ((SELECT DISTINCT Company FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID))) " +
            "WHERE IMPORTID = @IMPORTID " +
            "DECLARE @errorCount int = 0; ";

    private final String preparePhonebookId = "IF @write = 6 " +
            "BEGIN " +
            "SET @defaultCompanyId = 0 " +
            "END " +
            "IF @write = 5 " +
            "BEGIN " +
            "SET @defaultCompanyId = (SELECT c.COMPANYID FROM Users u JOIN Sites s ON s.SITEID = u.DEFAULTSITEID JOIN Company c ON s.COMPANYID = c.COMPANYID WHERE USERID = @userId) " +
            "END " +
            "DECLARE @defaultCompanyName nvarchar(500) = CASE WHEN EXISTS(SELECT COMPANYNAME FROM Company WHERE COMPANYID = @defaultCompanyId) THEN (SELECT COMPANYNAME FROM Company WHERE COMPANYID = @defaultCompanyId) ELSE '' END " +
            "IF(@defaultCompanyId = 0) " +
            "BEGIN " +
            "     SELECT @defaultCompanyName = CASE WHEN LOCALE = 'tr' THEN 'Ortak Rehber' ELSE 'Common Directory' END FROM Users WHERE USERID = @userId " +
            "END " +
            "DECLARE @commonCompanyName nvarchar(500) = CASE WHEN EXISTS(SELECT COMPANYNAME FROM Company WHERE COMPANYID = 0) THEN (SELECT COMPANYNAME FROM Company WHERE COMPANYID = 0) ELSE '' END " +
            "  IF (@autoUpdateSourceId IS NOT NULL) " +
            " BEGIN " +
            " SELECT @defaultCompanyName =STRING_AGG (COMPANYNAME,',') FROM (SELECT COMPANYNAME FROM Company c JOIN ( SELECT * FROM STRING_SPLIT((SELECT VALIDCOMPANIES FROM AutoUpdaterClients WHERE ID = @autoUpdateSourceId),',')) a ON c.COMPANYID=A.value) A " +
            "  If CHARINDEX(',',@defaultCompanyName) > 0 " +
            "  BEGIN " +
            " UPDATE tp " +
            "        SET IMPORTSTATUS = 3, " +
            " MESSAGE = 'invalid_phonebook_for_having_more_companies' " +
            "        from TemporaryPhonebook tp " +
            "                 JOIN (SELECT * FROM TemporaryPhonebook WHERE (PHONEBOOK IS NULL OR PHONEBOOK = '') AND IMPORTID = @IMPORTID) A ON A.ID = tp.ID " +
            " END " +
            " END " +
            " DECLARE @NAME NVARCHAR(MAX), @COMPANY NVARCHAR(MAX), @DESCRIPTIONRESULT NVARCHAR(MAX), @IMPORTROWID NVARCHAR(MAX) " +
            "DECLARE phonebookCursor CURSOR " +
            "FOR " +
            "SELECT NAME,COMPANY , ID FROM TemporaryPhonebook " +
            "WHERE IMPORTID = @IMPORTID " +
            "OPEN phonebookCursor " +
            "FETCH NEXT FROM phonebookCursor INTO @NAME , @COMPANY , @IMPORTROWID " +
            "WHILE @@FETCH_STATUS = 0 " +
            "     BEGIN " +
            " IF(@NAME IS NULL) " +
            " SET @DESCRIPTIONRESULT = @COMPANY " +
            " ELSE IF (@COMPANY IS NULL) " +
            " SET @DESCRIPTIONRESULT = @NAME " +
            " ELSE  " +
            " SET @DESCRIPTIONRESULT = @NAME+ ' / '+ @COMPANY " +
            " UPDATE TemporaryPhonebook SET DESCRIPTION = @DESCRIPTIONRESULT WHERE ID  = @IMPORTROWID " +
            " FETCH NEXT FROM phonebookCursor INTO @NAME , @COMPANY , @IMPORTROWID " +
            "END " +
            "CLOSE phonebookCursor " +
            " DEALLOCATE phonebookCursor " +
            " UPDATE tp " +
            "SET PHONEBOOK = @defaultCompanyName from TemporaryPhonebook tp " +
            "JOIN (SELECT * FROM TemporaryPhonebook WHERE (PHONEBOOK IS NULL OR PHONEBOOK = '') AND IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) ) A ON A.ID = tp.ID " +
            " UPDATE TemporaryPhonebook " +
            " SET PHONEBOOKID = ( SELECT COMPANYID FROM Company " +
            "WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI = PHONEBOOK COLLATE SQL_Latin1_General_CP1_CI_AI " +
            "AND Company.STATUS = 1 ) WHERE IMPORTID = @IMPORTID " +
            "UPDATE TemporaryPhonebook SET PHONEBOOKID = 0 WHERE IMPORTID = @IMPORTID AND PHONEBOOK in ('Ortak Rehber', 'Common Directory', 'Tanımsız') ";

    /**
     * Runs in order, and most steps touch only rows whose IMPORTSTATUS is still NULL, so the first
     * failing check sets the message. Identical rows keep their lowest ID and the rest are marked:
     * IDs 7, 9 and 12 rank 1, 2 and 3, so 9 and 12 fail. Rows already in Telnumbers get status 4;
     * the :getAlreadyExistFilter placeholder is swapped for text before the batch runs. After that
     * come the checks for blank, unparsed and repeated numbers, then the phonebook permission and
     * resolution checks.
     */
    private final String validations =
            " UPDATE d  SET IMPORTSTATUS = 3,  MESSAGE  = 'redundant_phonebook_in_the_file' " +
                    " from TemporaryPhonebook d " +
                    " JOIN (  " +
                    " SELECT ID FROM ( " +
                    " select *,DENSE_RANK() OVER (PARTITION BY NAME,COMPANY,LABEL,PHONEBOOK,TELNUMBER,IMPORTID ORDER BY ID) as rowcounter2 from ( " +
                    " SELECT *, COUNT(*) OVER (PARTITION BY NAME,COMPANY,LABEL,PHONEBOOK,TELNUMBER,IMPORTID) AS ROWCOUNTER " +
                    " FROM TemporaryPhonebook " +
                    " )A WHERE ROWCOUNTER > 1 " +
                    " AND IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL )B WHERE rowcounter2 > 1  " +
                    " ) C ON C.ID = d.ID " +

                    " UPDATE tp   " +
                    " SET IMPORTSTATUS = 4,       MESSAGE      = 'this_record_already_exists_on_database_at_phonebook'  " +
                    " FROM TemporaryPhonebook tp     " +
                    " JOIN ( " +
                    " SELECT tp.* FROM TemporaryPhonebook tp JOIN Telnumbers t WITH (NOLOCK)  " +
                    " ON t.COUNTRYCODE = tp.COUNTRYCODE and t.AREACODE = tp.AREACODE AND " +
                    " t.TELNO = tp.TELNO " +
                    " :getAlreadyExistFilter WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) A ON A.ID = tp.ID IF(@process_type = 1) " +
                    " BEGIN UPDATE tp SET IMPORTSTATUS = 3, MESSAGE      = 'db_duplicate_tel_numbers' " +
                    "from TemporaryPhonebook tp JOIN ( SELECT ID, COUNT(*) AS Count FROM (SELECT tp1.ID " +
                    "FROM TemporaryPhonebook tp1 LEFT JOIN Telnumbers t WITH (NOLOCK) " +
                    "ON t.COUNTRYCODE = tp1.COUNTRYCODE AND t.AREACODE = tp1.AREACODE AND t.TELNO = tp1.TELNO " +
                    "WHERE (TYPE = 2 OR TYPE = 3 OR (TYPE = 1 AND COMPANYID = 0)) AND TYPE != -1 AND IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) " +
                    "B GROUP BY B.ID) A ON A.ID = tp.ID " +
                    "UPDATE tp SET IMPORTSTATUS = 3, MESSAGE      =  'invalid_name_or_company' " +
                    " from TemporaryPhonebook tp JOIN (SELECT tp1.ID " +
                    "FROM TemporaryPhonebook tp1 WHERE MESSAGE IS NULL AND (COMPANY IS NULL OR COMPANY = '') AND (NAME IS NULL OR NAME = '') AND IMPORTID = @IMPORTID) A ON A.ID = tp.ID " +
                    " END " +
                    " UPDATE tp SET IMPORTSTATUS = 3, MESSAGE  = 'blank_tel_numbers' " +
                    "FROM TemporaryPhonebook tp JOIN ( SELECT * FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND TELNUMBER IS NULL) A ON A.ID = tp.ID  " +
                    " UPDATE tp SET IMPORTSTATUS = 3, MESSAGE      = 'incorrect_tel_numbers' " +
                    "from TemporaryPhonebook tp JOIN (SELECT * FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND COUNTRYCODE IS NULL AND AREACODE IS NULL AND TELNO IS NULL) A ON A.ID = tp.ID " +

                    "UPDATE tp SET IMPORTSTATUS = 3, MESSAGE      = 'duplicate_tel_numbers' " +
                    "from TemporaryPhonebook tp JOIN (SELECT * FROM (SELECT *, COUNT(*) OVER ( PARTITION BY formatted ) as Count " +
                    "FROM (SELECT *, CONCAT(CONCAT(CONCAT(CONCAT(CAST(COUNTRYCODE AS NVARCHAR(50)), ' '), CAST(AREACODE AS NVARCHAR(50))), ' '), CAST(TELNO AS NVARCHAR(50))) as formatted " +
                    "FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) B) C WHERE Count > 1) E ON E.ID = tp.ID " +
                    " IF (@autoUpdateSourceId IS NULL AND @write < 6) BEGIN " +
                    "    UPDATE d " +
                    "    SET IMPORTSTATUS = 3, " +
                    "        MESSAGE      = 'invalid_phonebook' " +
                    "    FROM TemporaryPhonebook d JOIN ( SELECT tp.* FROM TemporaryPhonebook tp " +
                    "        WHERE  IMPORTSTATUS IS NULL AND IMPORTID = @IMPORTID AND PHONEBOOK IS NOT NULL AND PHONEBOOK NOT IN " +
                    "(SELECT c.COMPANYNAME FROM Users u JOIN Sites s ON s.SITEID = u.DEFAULTSITEID JOIN Company c ON s.COMPANYID = c.COMPANYID WHERE USERID = @userId" +
                    "        UNION ALL SELECT c.COMPANYNAME " +
                    " FROM Userextension us JOIN Sites s ON s.SITEID = us.SITEID JOIN Company c ON s.COMPANYID = c.COMPANYID WHERE USERID = @userId)) C ON C.ID = d.ID END " +
                    "UPDATE tp SET IMPORTSTATUS = 3, MESSAGE      =  'invalid_phonebook' " +
                    " from TemporaryPhonebook tp JOIN (SELECT tp1.ID " +
                    "FROM TemporaryPhonebook tp1  " +
                    "WHERE MESSAGE IS NULL AND PHONEBOOK IS NOT NULL AND PHONEBOOKID IS NULL AND PHONEBOOK != '' AND IMPORTID = @IMPORTID) A ON A.ID = tp.ID ";

    /**
     * In process type 2, rows whose number already exists in the same phonebook become
     * 'eligible_to_update_phonebook'. Those whose label, description and phonebook company already
     * equal the stored record are then set to 2 as nothing to change. Any row still unclassified
     * becomes 3 if it has neither name nor company, or else 'eligible_to_insert_phonebook'.
     * WARNINGSTATUS 1 marks eligible rows whose COMPANY text has no Telnumberscompanies entry;
     * save creates those entries, and the summary counts them.
     */
    private final String flagValidPhonebooks = "IF (@process_type = 2) " +
            " BEGIN  " +
            " UPDATE tp    " +
            "SET IMPORTSTATUS = 1,  MESSAGE = 'eligible_to_update_phonebook'    " +
            "from TemporaryPhonebook tp    " +
            "JOIN (   " +
            "SELECT tp.*    " +
            "FROM TemporaryPhonebook tp  " +
            "JOIN Telnumbers t WITH (NOLOCK) ON t.AREACODE = tp.AREACODE AND " +
            "t.COUNTRYCODE = tp.COUNTRYCODE AND t.TELNO = tp.TELNO AND (tp.PHONEBOOKID IS NULL OR tp.PHONEBOOKID = t.COMPANYID)    " +
            "WHERE IMPORTSTATUS IS NULL   " +
            "AND IMPORTID = @IMPORTID     " +
            ") A ON A.ID = tp.ID " +
            " UPDATE tp SET IMPORTSTATUS = 2,     MESSAGE      = 'phonebook_import_fail_notupdate' FROM TemporaryPhonebook tp  " +
            " JOIN (" +
            " SELECT tp.* FROM TemporaryPhonebook tp JOIN Telnumbers tn WITH (NOLOCK) ON (tp.AREACODE = tn.AREACODE AND tp.COUNTRYCODE = tn.COUNTRYCODE " +
            " AND tp.TELNO = tn.TELNO " +
            " AND (tp.LABEL IS NULL OR tn.LABELS = tp.LABEL   ) AND ((CASE WHEN tp.NAME IS NULL THEN tp.COMPANY ELSE CASE WHEN tp.COMPANY IS NULL THEN tp.NAME ELSE tp.NAME + ' / ' + tp.COMPANY END END) = tn.DESCRIPTION) ) " +

            " JOIN Company c ON c.COMPANYNAME = tp.PHONEBOOK AND c.COMPANYID = tn.COMPANYID WHERE IMPORTID = @IMPORTID AND MESSAGE = 'eligible_to_update_phonebook'     " +
            " ) A ON A.ID = tp.ID  END " +
            "UPDATE tp SET IMPORTSTATUS = 3, MESSAGE = 'empty_name_and_company_for_phonebook' from TemporaryPhonebook tp " +
            " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL and tp.NAME IS NULL AND tp.COMPANY IS NULL " +
            "UPDATE tp SET IMPORTSTATUS = 1, MESSAGE      = 'eligible_to_insert_phonebook' from TemporaryPhonebook tp " +
            "WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL UPDATE tp SET WARNINGSTATUS      =  1  from TemporaryPhonebook tp " +
            "JOIN (SELECT tp1.ID " +
            "FROM TemporaryPhonebook tp1 LEFT JOIN Telnumberscompanies tc ON tp1.COMPANY = tc.DESCRIPTION COLLATE SQL_Latin1_General_CP1_CI_AI " +
            "WHERE tc.DESCRIPTION IS NULL AND IMPORTID = @IMPORTID AND IMPORTSTATUS = 1) A ON A.ID = tp.ID ";

    /**
     * Writes the totals to ImportHistory: invalid counts status 3 rows, existing counts status 4
     * and 2 rows, and incoming counts every staged row of the import.
     */
    private final String updateImportHistory = "SET @errorCount = (SELECT COUNT(*) FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3) " +
            "DECLARE @incomingCount int = (SELECT COUNT(*) FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID) " +
            "UPDATE ImportHistory SET INCOMINGROWCOUNT= @incomingCount, INVALIDROWCOUNT=@errorCount, EXISTINGROWCOUNT = (SELECT COUNT(*) FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 )) " +
            " WHERE IMPORTID = (@IMPORTID) ";

    /**
     * Returns one row for each MESSAGE with its count; rows with a NULL message drop out of the !=
     * comparison. Extra rows are added for new companies, one per distinct COMPANY among the
     * warning rows, and for the two duplicate totals. A group of three identical rows adds 3 to
     * 'redundant_phonebook_in_the_file' and 2 to 'redundant_phonebook_total'. Counts of 0 are
     * filtered out, and the trailing END closes the guard's BEGIN.
     */
    private final String fetchStatusCount = " SELECT * FROM ( " +
            " SELECT DISTINCT MESSAGE, COUNT(*) OVER (PARTITION BY MESSAGE) AS STATUSCOUNT " +
            " FROM TemporaryPhonebook " +
            " WHERE IMPORTID = @IMPORTID " +
            " AND MESSAGE != 'redundant_phonebook_in_the_file'" +
            " UNION ALL " +
            " SELECT 'new_company_will_be_created', COUNT(*) " +
            " FROM (SELECT DENSE_RANK() OVER (PARTITION BY COMPANY ORDER BY ID) AS COMPANYROW" +
            " FROM TemporaryPhonebook" +
            " WHERE WARNINGSTATUS = 1 AND IMPORTID = @IMPORTID AND COMPANY IS NOT NULL) dd " +
            " WHERE COMPANYROW = 1 " +
            " UNION ALL " +
            " SELECT 'redundant_phonebook_in_the_file', COUNT(ROWCOUNTER)  from (" +
            "           SELECT *, COUNT(*) OVER (PARTITION BY NAME,COMPANY,LABEL,PHONEBOOK,TELNUMBER,IMPORTID) AS ROWCOUNTER" +
            "           FROM TemporaryPhonebook" +
            "           WHERE IMPORTID = @IMPORTID) A " +
            " WHERE ROWCOUNTER > 1 " +
            " UNION ALL " +
            " (SELECT 'redundant_phonebook_total', count(*) FROM (select *, DENSE_RANK() OVER (PARTITION BY NAME,COMPANY,LABEL,PHONEBOOK,TELNUMBER,IMPORTID ORDER BY ID) as rowcounter2 from (SELECT *, COUNT(*) OVER (PARTITION BY NAME,COMPANY,LABEL,PHONEBOOK,TELNUMBER,IMPORTID) AS ROWCOUNTER FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID) A WHERE ROWCOUNTER > 1) B WHERE rowcounter2 > 1) " +
            "     ) A WHERE STATUSCOUNT > 0 END ";

    /**
     * When the guard finds an overlapping import, the batch returns one row with both columns
     * NULL, which the row mapper turns into a map of two nulls.
     */
    private final String ifOngoingImports = " ELSE SELECT NULL AS MESSAGE, NULL AS STATUSCOUNT ";

    /**
     * Stages the given rows and runs the whole check batch in one round trip, returning one map
     * per summary row with keys message and count; count is read as a string.
     */
    @Override
    public List<Map<String, Object>> importControlPhonebook(final List<TemporaryControlPhonebookEntity> phonebookEntities,
                                                            final ImportOrganizationRequest request,
                                                            final User user) {

        // A client import is recognised by this user-name suffix alone. It binds userId 0 and no
        // default company, and takes its source id from ClientInfo, which the SQL then uses in
        // place of user rights.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        // columnJson must parse as a JSON object; its string form is stored as the import headers
        // and also drives the duplicate filter.
        JSONObject headerJson = new JSONObject(request.getColumnJson());
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("processType", request.getProgressType());
        map.addValue("importId", request.getImportId());
        map.addValue("userId", !isClient ? user.getUserId().intValue() : 0);
        map.addValue("headers", headerJson.toString());
        map.addValue("defaultCompanyId", !isClient ? user.getCompanyId() : null);
        map.addValue("autoUpdateSourceId", isClient ? autoUpdaterControlOrganizationEntity.getSourceId() : null);

        StringBuilder query = new StringBuilder();
        // The order is required: the declarations come before anything that uses them, the INSERTs
        // come before the guard that reads the staged company names, and the ELSE fragment must
        // come last to pair with the guard's IF.
        query.append(declareVars).append(insertImportPhonebook(phonebookEntities, map))
                .append(ifNoOngoingImports).append(preparePhonebookId).append(validations).append(flagValidPhonebooks)
                .append(updateImportHistory).append(fetchStatusCount).append(ifOngoingImports);

        // The placeholder looks like a named parameter, so it is replaced before the template
        // parses the SQL. The filter text has no $ or backslash, which replaceAll would otherwise
        // read as group references in the replacement.
        String queryAsString = query.toString().replaceAll(":getAlreadyExistFilter", getAlreadyExistFilter(headerJson.toString()));
        getLogger().debug(getParameterString(map));
        getLogger().debug("QUERY:: " + queryAsString);

        try {
            // Each result row is mapped to a fresh HashMap holding the summary message and its
            // count.
            return namedParameterJdbcTemplate.query(queryAsString, map, (rs, rowNum) -> {
                Map<String, Object> result = new HashMap<>();
                for (final AbstractMap.SimpleEntry<String, String> stringStringSimpleEntry :
                        Arrays.asList(new AbstractMap.SimpleEntry<>("message", rs.getString("MESSAGE")),
                                new AbstractMap.SimpleEntry<>("count", rs.getString("STATUSCOUNT")))) {
                    if (result.put(stringStringSimpleEntry.getKey(), stringStringSimpleEntry.getValue()) != null)
                        throw new IllegalStateException("Duplicate key");
                }
                return result;
            });
        } catch (EmptyResultDataAccessException | NullPointerException | IllegalStateException e) {
            // Any of these exceptions yields an empty list, so callers cannot tell a failed batch
            // from an empty summary.
            return new ArrayList<>();
        }
    }

    /**
     * Preview of at most ten staged rows. Without an ORDER BY, which ten come back is up to the
     * database, and the != test also leaves out rows whose MESSAGE is NULL.
     */
    @Override
    public List<TemporaryControlPhonebookEntity> getImportPhonebook(final Integer importId) {
        String query = "SELECT TOP 10 * FROM TemporaryPhonebook WHERE IMPORTID = :importId AND MESSAGE != 'ready to delete.'";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        final List<TemporaryControlPhonebookEntity> data = namedParameterJdbcTemplate.query(query, map,
                (resultSet, rowNum) -> TemporaryControlPhonebookEntity
                        .builder()
                        .name(resultSet.getString("NAME"))
                        .company(resultSet.getString("COMPANY"))
                        .label(resultSet.getString("LABEL"))
                        .phonebook(resultSet.getString("PHONEBOOK"))
                        .phoneNumber(resultSet.getString("TELNUMBER"))
                        .build());

        // Fields whose column was not mapped in this import's header are cleared, so the preview
        // shows only the columns the file supplied; PHONENUMBER in the header controls
        // phoneNumber.
        final List<String> headerList = ImportGenericUtils.getColumnListFromHeader(importHistoryRepository.getColumnHeader(importId));
        if (!headerList.contains("NAME")) {
            data.forEach(c -> c.setName(null));
        }

        if (!headerList.contains("COMPANY")) {
            data.forEach(c -> c.setCompany(null));
        }

        if (!headerList.contains("LABEL")) {
            data.forEach(c -> c.setLabel(null));
        }

        if (!headerList.contains("PHONENUMBER")) {
            data.forEach(c -> c.setPhoneNumber(null));
        }

        if (!headerList.contains("PHONEBOOK")) {
            data.forEach(c -> c.setPhonebook(null));
        }

        return data;
    }

    /**
     * Records the current user's column mapping in ColumnMatch with type 4, and takes the company
     * from the user's default site.
     */
    @Override
    public void addColumnCheck(final ImportOrganizationRequest request) {
        final User user = ContextManager.get().getUser();

        final MapSqlParameterSource param = new MapSqlParameterSource();
        // The checksum is taken over the sorted file column names, so the same set of columns in
        // any order gives the same HASHCOLUMN. The second statement has no WHERE and strips the
        // '·' character from MATCHJSON in every ColumnMatch row.
        final String query = "  INSERT ColumnMatch (TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN)VALUES(4,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u  on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId), :matchJson, CHECKSUM(:checksumString)) " +
                "UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '·', '')  ";

        param.addValue("userId", user.getUserId());
        param.addValue("matchJson", request.getColumnJson());
        final JSONObject headers = new JSONObject(request.getColumnJson());
        List<String> header = new ArrayList<>();
        // Expects a file_column array of strings; getJSONArray and getString throw JSONException
        // if it is missing or not of that type.
        final JSONArray arr = headers.getJSONArray("file_column");
        for (int i = 0; i < arr.length(); i++) {
            header.add(arr.getString(i));
        }
        Collections.sort(header);
        // A List bound to a named parameter is expanded by Spring into a comma-separated
        // placeholder list, so CHECKSUM receives one argument per column name, for example
        // CHECKSUM('A','B','C').
        param.addValue("checksumString", header);

        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Only sets the ImportHistory STATUS to 3 and deletes no rows. Because a non-NULL STATUS is
     * ignored by the overlap guard, this also lets other imports of the same companies run.
     */
    @Override
    public void deletePhonebook(final Integer importId) {
        final String query = "UPDATE ImportHistory SET STATUS = 3 WHERE IMPORTID = :importId ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    // Builds INSERT statements of up to ten rows each, binding every value as a numbered named parameter.
    private StringBuilder insertImportPhonebook(final List<TemporaryControlPhonebookEntity> phonebookEntities, MapSqlParameterSource map) {

        StringBuilder result = new StringBuilder();
        // i is the running 1-based row number used as the parameter suffix across all statements,
        // and insertCounter is the number of the current ten-row statement.
        int i = 0;
        int insertCounter = 0;
        while (i < phonebookEntities.size()) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append(" INSERT INTO TemporaryPhonebook (IMPORTID, NAME,  COMPANY, LABEL, PHONEBOOK, TELNUMBER, COUNTRYCODE, AREACODE, TELNO) VALUES ");

            // Each statement covers the slice [(k-1)*10, 10k) for statement k. For 23 rows this
            // gives statements of 10, 10 and 3 rows with parameters name_1 to name_23. An empty
            // list produces no INSERT at all.
            for (int j = (insertCounter - 1) * 10; j < phonebookEntities.size() && j < (10 * insertCounter); j++) {
                i++;

                final TemporaryControlPhonebookEntity entity = phonebookEntities.get(j);

                // Numbers are parsed with TR as the default region. A null result leaves all three
                // parts NULL, and the validations then mark the row as 'incorrect_tel_numbers'.
                TelNumberEntity parsedPhoneNumber = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(entity.getPhoneNumber(), "TR");

                query.append("(");
                // The import id is the T-SQL variable from declareVars rather than a bound
                // parameter, so this text only works after that fragment.
                query.append("@IMPORTID").append(",");
                query.append(":name_").append(i).append(",");
                // Empty strings are stored as NULL, so the IS NULL checks in the validation
                // fragments treat blank cells as missing.
                map.addValue("name_" + i, StringUtils.isEmpty(entity.getName()) ? null : entity.getName());
                query.append(":company_").append(i).append(",");
                map.addValue("company_" + i, StringUtils.isEmpty(entity.getCompany()) ? null : entity.getCompany());
                query.append(":label_").append(i).append(",");
                map.addValue("label_" + i, StringUtils.isEmpty(entity.getLabel()) ? null : entity.getLabel());
                query.append(":phonebook_").append(i).append(",");
                map.addValue("phonebook_" + i, StringUtils.isEmpty(entity.getPhonebook()) ? null : entity.getPhonebook());
                query.append(":phoneNumber_").append(i).append(",");
                map.addValue("phoneNumber_" + i, StringUtils.isEmpty(entity.getPhoneNumber()) ? null : entity.getPhoneNumber());
                query.append(":countryCode_").append(i).append(",");
                map.addValue("countryCode_" + i, parsedPhoneNumber == null ? null : parsedPhoneNumber.getCountryCode());
                query.append(":areaCode_").append(i).append(",");
                map.addValue("areaCode_" + i, parsedPhoneNumber == null  ? null : parsedPhoneNumber.getAreaCode());
                query.append(":telNo_").append(i).append("),");
                map.addValue("telNo_" + i, parsedPhoneNumber == null ? null : parsedPhoneNumber.getTelNo());
            }
            // Removes the comma left after the last value tuple of this statement.
            query.setLength(query.length() - 1);
            result.append(query.toString());
        }

        return result;
    }

    /**
     * Returns every staged row of the import, highest IMPORTSTATUS first. The getObject null
     * checks keep NULL integers as null instead of the 0 that getInt would return.
     */
    @Override
    public List<TemporaryPhoneBookEntity> getListByImportId(final Integer importId) {
        String myQuery = "SELECT * FROM TemporaryPhonebook WHERE IMPORTID = :importId ORDER BY IMPORTSTATUS DESC ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + myQuery);
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> TemporaryPhoneBookEntity
                .builder()
                .name(resultSet.getString("NAME"))
                .company(resultSet.getString("COMPANY"))
                .label(resultSet.getString("LABEL"))
                .phoneBook(resultSet.getString("PHONEBOOK"))
                .telNumber(resultSet.getString("TELNUMBER"))
                .countryCode(resultSet.getString("COUNTRYCODE"))
                .areaCode(resultSet.getString("AREACODE"))
                .telNo(resultSet.getString("TELNO"))
                .warningStatus(resultSet.getObject("WARNINGSTATUS") == null ? null : resultSet.getInt("WARNINGSTATUS"))
                .importRowId(resultSet.getObject("IMPORTID") == null ? null : resultSet.getInt("IMPORTID"))
                .importStatus(resultSet.getObject("IMPORTSTATUS") == null ? null : resultSet.getInt("IMPORTSTATUS"))
                .message(resultSet.getString("MESSAGE"))
                .build());
    }

    /**
     * Returns the failed rows (status 3), limited to top rows when top is given and unlimited when
     * it is null. The MESSAGE column fills both result and message.
     */
    @Override
    public List<TemporaryPhoneBookEntity> getErroneousListByImportId(final Integer importId, final Integer top) {
        StringBuilder query = new StringBuilder("SELECT ");
        if (Objects.nonNull(top)) query.append("TOP ").append(top);
        query.append(" * FROM TemporaryPhonebook WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, rowNum) -> TemporaryPhoneBookEntity
                .builder()
                .name(resultSet.getString("NAME"))
                .company(resultSet.getString("COMPANY"))
                .label(resultSet.getString("LABEL"))
                .phoneBook(resultSet.getString("PHONEBOOK"))
                .telNumber(resultSet.getString("TELNUMBER"))
                .countryCode(resultSet.getString("COUNTRYCODE"))
                .areaCode(resultSet.getString("AREACODE"))
                .telNo(resultSet.getString("TELNO"))
                .result(resultSet.getString("MESSAGE"))
                .warningStatus(resultSet.getObject("WARNINGSTATUS") == null ? null : resultSet.getInt("WARNINGSTATUS"))
                .importRowId(resultSet.getObject("IMPORTID") == null ? null : resultSet.getInt("IMPORTID"))
                .importStatus(resultSet.getObject("IMPORTSTATUS") == null ? null : resultSet.getInt("IMPORTSTATUS"))
                .message(resultSet.getString("MESSAGE"))
                .build());
    }

    /**
     * Writes the rows marked eligible into Telnumbers and returns one row per result type with its
     * count, or a single -1/-1 row when the import is older than the time window.
     */
    @Override
    public List<TemporaryPhoneBookEntity> save(Integer importId) {
        String query = " DECLARE @companies    TABLE ( COMPANYID BIGINT ) " +
                "DECLARE @IMPORTID     BIGINT, @USERID BIGINT, @CLIENTID BIGINT, @PROFILEID BIGINT " +
                "DECLARE @IMPORTSTATUS BIGINT, @MESSAGE NVARCHAR(MAX), @NAME NVARCHAR(MAX), @COMPANY NVARCHAR(MAX), @LABEL NVARCHAR(MAX) " +
                "DECLARE @PHONEBOOK    NVARCHAR(MAX),@TELNUMBER NVARCHAR(MAX),@COUNTRYCODE INT, @AREACODE INT, @TELNO BIGINT, @PHONEBOOKCOMPANYID BIGINT, @PHONEBOOKID BIGINT ";

        // The user and client come from the ImportHistory row written by importControlPhonebook. A
        // user import collects the companies of the user's default department and extension
        // departments, while a client import uses its list of valid companies. Company texts
        // flagged with WARNINGSTATUS 1 get their Telnumberscompanies entries here, before any row
        // insert looks them up.
        query += " SET @IMPORTID = :importId " +
                "SELECT @USERID = USERID, @CLIENTID = AUTOUPDATESOURCEID FROM ImportHistory WHERE IMPORTID = @IMPORTID " +

                " IF @CLIENTID IS NULL " +
                "    BEGIN " +
                "        SELECT @PROFILEID = PROFILEID FROM USERS WHERE USERID = @USERID " +

                "        INSERT INTO @companies " +
                "        SELECT DISTINCT * " +
                "        FROM ( " +
                "                 SELECT d.COMPANYID " +
                "                 FROM Users U " +
                "                          JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
                "                 WHERE USERID = @USERID " +
                "                 UNION ALL " +

                "                 SELECT d.COMPANYID " +
                "                 FROM Userextension ue " +
                "                          JOIN Department d ON d.DEPARTMENTID = ue.DEPARTMENTID " +
                "                 WHERE USERID = @USERID " +
                "             ) A " +
                "    END " +
                "ELSE " +
                "    BEGIN " +
                "        INSERT INTO @companies " +
                "        SELECT value " +
                "        FROM STRING_SPLIT((SELECT VALIDCOMPANIES FROM AutoUpdaterClients WHERE ID = @CLIENTID), ','); " +
                "    END " +

                "INSERT INTO Telnumberscompanies (DESCRIPTION) SELECT DISTINCT COMPANY FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID " +
                "  AND IMPORTSTATUS = 1 AND WARNINGSTATUS = 1 ";

        // Work proceeds only when CREATEDATETIME is later than fifteen minutes ago. For a row
        // created at 10:00, at 10:10 the difference against 09:55 is -5 and the import runs; at
        // 10:20 it is 5 against 10:05, and the ELSE returns -1.
        query += " DECLARE @resultTable TABLE (total BIGINT ,resulttype BIGINT) " +
                " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
                "  BEGIN " +
                "  ";

        // The cursor walks every row with status 1, both insert and update rows. DECLARE inside a
        // T-SQL loop does not reset the variable, so the explicit SET NULL clears the previous
        // row's description.
        query += " DECLARE phonebookCursor CURSOR " +

                "    FOR " +
                "    SELECT MESSAGE, NAME, COMPANY, LABEL, PHONEBOOK, TELNUMBER,  COUNTRYCODE, AREACODE, TELNO,PHONEBOOKID " +
                "    FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 OPEN phonebookCursor FETCH NEXT FROM phonebookCursor INTO " +

                "@MESSAGE,@NAME,@COMPANY,@LABEL,@PHONEBOOK,@TELNUMBER,@COUNTRYCODE,@AREACODE,@TELNO,@PHONEBOOKID " +
                "WHILE @@FETCH_STATUS = 0 " +
                "    BEGIN" +
                " DECLARE @DESCRIPTIONRESULT NVARCHAR(MAX)  " +
                " SET @DESCRIPTIONRESULT = NULL ";

        // The description is rebuilt as in preparePhonebookId. Insert rows go into Telnumbers with
        // the phonebook id as COMPANYID, and each new id is logged in @resultTable with type 1.
        // DESCCHECKSUM hashes the trimmed description, with double spaces collapsed, accent- and
        // case-insensitively. Other rows run the UPDATE put in place of :updateOperation.
        query += "    IF (@CLIENTID IS NULL)" +
                "         IF (@PHONEBOOK IS NULL)" +
                "             BEGIN" +
                "                 IF (@PROFILEID != 6 AND (SELECT COUNT(*) FROM @companies) = 1)" +
                "                     BEGIN" +
                "                         SET @PHONEBOOKCOMPANYID = (SELECT COMPANYID " +
                " FROM @companies )" +
                "                     END" +
                "             END" +
                "         ELSE" +
                "             BEGIN" +
                "                 SET @PHONEBOOKCOMPANYID  = (SELECT COMPANYID  FROM Company where COMPANYNAME = @PHONEBOOK)" +
                "             END " +
                "     ELSE" +
                "         BEGIN" +
                "             IF ((SELECT COUNT(*) FROM @companies) = 1) " +
                "                 BEGIN" +
                "                     SET @PHONEBOOKCOMPANYID = (SELECT COMPANYID " +
                " FROM @companies)" +
                "                 END" +
                "             ELSE" +
                "                 BEGIN" +
                "                     SET @PHONEBOOKCOMPANYID = (SELECT COMPANYID " +
                " FROM Company where COMPANYNAME = @PHONEBOOK )" +
                "                END" +
                "         END  " +
                "IF(@NAME IS NULL)  SET @DESCRIPTIONRESULT = @COMPANY  ELSE IF (@COMPANY IS NULL) " +
                " SET @DESCRIPTIONRESULT = @NAME " +
                " ELSE   SET @DESCRIPTIONRESULT = @NAME+ ' / '+ @COMPANY" +

                "  " +
                "IF (@MESSAGE = 'eligible_to_insert_phonebook')  BEGIN " +
                " INSERT INTO Telnumbers (COUNTRYCODE, AREACODE, TELNO, HAT, USERID, COMPANYID, TYPE, CRT_DATE, CRT_USERID, TMPTYPE, TELNUMBERSCOMPANIESID, LABELS, GROUPID,DESCRIPTION,DESCCHECKSUM) " +
                "  OUTPUT inserted.TELNUMBERSID, 1 into @resultTable (total, resulttype) " +
                "  VALUES (@COUNTRYCODE, @AREACODE, @TELNO, 0, NULL, @PHONEBOOKID , 1, GETDATE(), @USERID, 0,  (SELECT TOP 1 TELNUMBERSCOMPANIESID FROM Telnumberscompanies where DESCRIPTION = @COMPANY) ,  @LABEL, 0,@DESCRIPTIONRESULT, CHECKSUM(CONVERT(VARCHAR(256), REPLACE(LTRIM(RTRIM(@DESCRIPTIONRESULT)), '  ', ' ')) COLLATE Latin1_General_CI_AI))" +
                "     END " +
                "ELSE " +
                "    BEGIN  PRINT 'UPDATE'  :updateOperation" +
                "     END ";

        // Fetching at the end of the loop body keeps @@FETCH_STATUS current for the WHILE test.
        query += "         FETCH NEXT FROM phonebookCursor INTO @MESSAGE,@NAME,@COMPANY,@LABEL,@PHONEBOOK,@TELNUMBER,@COUNTRYCODE,@AREACODE,@TELNO,@PHONEBOOKID " +
                "    END " +
                "CLOSE phonebookCursor " +
                "DEALLOCATE phonebookCursor ";

        // Each new row's GROUPID becomes the smallest TELNUMBERSID with the same DESCCHECKSUM,
        // leaving out TYPE 6 rows. An existing id 40 with an equal checksum puts new id 95 into
        // group 40; with no earlier match a row groups with itself.
        query += " UPDATE tp " +
                " SET GROUPID  = NEWGROUP " +
                "from Telnumbers tp  " +
                "JOIN (SELECT *," +
                "(SELECT TOP 1 TELNUMBERSID FROM Telnumbers t WHERE t.DESCCHECKSUM = ts1.DESCCHECKSUM AND t.TYPE !=6  ORDER BY TELNUMBERSID ASC) " +
                " AS NEWGROUP " +
                " FROM Telnumbers ts1  " +
                "WHERE TELNUMBERSID in (SELECT total FROM @resultTable) ) A ON A.TELNUMBERSID = tp.TELNUMBERSID ";

        // Stores the counts of inserted, updated and deleted rows from @resultTable; STATUS
        // becomes 1 unless rows of type 3 were logged.
        query += " UPDATE ImportHistory SET INSERTEDROWCOUNT = (SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 1), " +
                " UPDATEDROWCOUNT = (SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 2), " +
                " DELETEDROWCOUNT  = (SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 3),  " +
                " STATUS = CASE WHEN ((SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 3) = 0 ) THEN 1 ELSE 2 END " +
                " WHERE IMPORTID = @IMPORTID  ";

        // The END closes the time-window BEGIN, so the caller gets either the grouped counts or
        // the -1 marker row.
        query += " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END  ELSE " +
                " SELECT -1 AS TOTAL, -1 AS resulttype  ";

        // A null result turns the update branch into a bare PRINT, so update-eligible rows change
        // nothing when the header has none of the listed columns.
        String updateResult = setUpdateTelNumbers(importId);

        // String.replace is literal, not a regex. The update matches on the three number parts and
        // on COMPANYID equal to the row's phonebook id, and logs each updated id with type 2.
        query = query.replace(":updateOperation",
                (updateResult != null ? "UPDATE Telnumbers SET " + updateResult +
                        " OUTPUT inserted.TELNUMBERSID, 2 into @resultTable (total, resulttype) WHERE TELNO = @TELNO AND AREACODE = @AREACODE AND COUNTRYCODE = @COUNTRYCODE AND COMPANYID = @PHONEBOOKID "
                        : ""));

        MapSqlParameterSource param = new MapSqlParameterSource();

        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));

        return namedParameterJdbcTemplate.query(query, param, (resultSet, rowNum) ->

                TemporaryPhoneBookEntity.builder()
                        .total(resultSet.getObject("TOTAL") == null ? null : resultSet.getInt("TOTAL"))
                        .resultType(resultSet.getObject("resulttype") == null ? null : resultSet.getInt("resulttype"))
                        .build());
    }

    /**
     * Builds the SET list for the update branch of save from the stored headers. Name or company
     * updates the description and its checksum, label updates LABELS, and company relinks the
     * Telnumberscompanies entry. It returns null when none of these columns were imported, and
     * otherwise joins the assignments with ReportUtility.
     */
    public String setUpdateTelNumbers(Integer importId) {

        List<String> result = new ArrayList<>();
        List<String> headers = importHistoryRepository.getHeadersById(importId);

        if (headers.contains("NAME") || headers.contains("COMPANY")) {
            result.add(" DESCRIPTION = @DESCRIPTIONRESULT  ");
            result.add(" DESCCHECKSUM = CHECKSUM(CONVERT(VARCHAR(256), REPLACE(LTRIM(RTRIM(@DESCRIPTIONRESULT)), '  ', ' ')) COLLATE Latin1_General_CI_AI) ");
        }
        if (headers.contains("LABEL")) {
            result.add(" LABELS = @LABEL ");
        }
        if (headers.contains("COMPANY")) {
            result.add(" TELNUMBERSCOMPANIESID = (SELECT TELNUMBERSCOMPANIESID FROM Telnumberscompanies WHERE DESCRIPTION = @COMPANY ) ");
        }

        if (result.isEmpty()) {
            return null;
        }

        return ReportUtility.separatedCommaValueInListStringWithoutQuates(result);

    }

    /**
     * Extra join conditions for the 'already exists' check in validations, so only columns present
     * in the file must match. An empty result means rows match on the number alone. With NAME and
     * LABEL present, the filter is the description test followed by the label test.
     */
    public String getAlreadyExistFilter(String headerJson) {
        String result = "";
        List<String> headers = importHistoryRepository.getHeadersByWithString(headerJson);

        if (headers.contains("NAME") || headers.contains("COMPANY")) {
            result += " AND (tp.DESCRIPTION = t.DESCRIPTION) ";
        }
        if (headers.contains("PHONEBOOK")) {
            result += " AND (PHONEBOOKID = t.COMPANYID) ";
        }
        if (headers.contains("LABEL")) {
            result += " AND (tp.LABEL = t.LABELS)";
        }

        return result;
    }

    /**
     * Clears SEARCH on Telnumbers rows whose description matches an eligible staged row, case- and
     * accent-insensitively, then runs the search-column procedure with a NULL group id.
     */
    @Override
    public void deleteSearchColumnsForPhonebookImports(final Integer importId) {
        final StringBuilder query = new StringBuilder();
        final MapSqlParameterSource params = new MapSqlParameterSource();
        try {
            query.append("UPDATE Telnumbers SET SEARCH = NULL WHERE DESCRIPTION COLLATE SQL_Latin1_General_CP1_CI_AI IN (SELECT DESCRIPTION FROM TemporaryPhonebook WHERE IMPORTID = :importId AND IMPORTSTATUS = 1); ");
            query.append("EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL; ");
            params.addValue("importId", importId);

            namedParameterJdbcTemplate.update(query.toString(), params);
        } catch (final Exception e) {
            getLogger().info("PHONEBOOK IMPORT :: Error while updating SEARCH columns.");
            e.printStackTrace();
        }
    }

}
