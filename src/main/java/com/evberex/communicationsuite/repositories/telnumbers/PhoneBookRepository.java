/*
 * Reads and edits phone book data held in SQL Server through named-parameter JDBC. Listing merges
 * shared phone numbers, grouped by GROUPID, with active users, their extensions and their personal
 * numbers into one paged list of PhoneBookEntity rows. Before that list is read, ungrouped numbers
 * in the same page window get group ids, and a matching call-table update is queued in
 * BatchUpdates. Edit paths resolve or create a company, rebuild the "description / company" text
 * in T-SQL, then update the group's rows and refresh their SEARCH column. Deletion is soft: a
 * row's TYPE is set to -1, and the other queries skip such rows.
 */
package com.evberex.communicationsuite.repositories.telnumbers;

import com.evberex.communicationsuite.models.OrganizationIdModel;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookRequestEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneNumberFieldsEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhonebookCompaniesEntity;
import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.IPhoneBookRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository that keeps no state between calls except the two collaborators set in the
 * constructor. Every query goes through the shared template with named parameters.
 */
@Repository
public class PhoneBookRepository implements IPhoneBookRepository, LoggerSupport {

    /**
     * Runs every statement in this class. Statements bind values as named parameters, except the
     * batches that splice ids into the SQL text.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * Used only by doesImportContinue, to read the current user's write level on the phonebook
     * page.
     */
    private IPermissionsRepository permissionsRepository;

    /**
     * Builds one SQL Server batch of CTEs and returns a page of the phone book that mixes group
     * rows (TYPE 1 or 2) and user rows (TYPE 3). The extension and personal-number rows of the
     * users on that page are appended after them. A null companies list means no company filter. A
     * null or empty searchText means no text filter. Offset is a row offset, not a page number.
     */
    @Override
    public List<PhoneBookEntity> getEntityList(String searchText, Integer offset, List<Integer> companies) {
        // The SQL and its parameters grow side by side. Any placeholder appended to baseQuery
        // needs a matching addValue on params, or the query fails at run time.
        StringBuilder baseQuery = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        // telnumbersTable
        baseQuery.append("With telnumbersTable AS (SELECT * FROM (SELECT DISTINCT tq.DESCRIPTION, COMPANYID, " +
                "(SELECT TOP 1 (SELECT CONCAT(CAST(COUNTRYCODE AS NVARCHAR), " +
                "'#', CAST(AREACODE AS NVARCHAR), " +
                "'#', CAST(TELNO AS NVARCHAR), " +
                "'=',(CASE WHEN LABELS IS NULL THEN '-' ELSE LABELS END)," +
                "'=', " +
                "TELNUMBERSID) + '; ' FROM Telnumbers t WHERE t.TYPE IN (1,2) AND TELNUMBERSID IN (SELECT TELNUMBERSID " +
                "FROM Telnumbers WHERE t.GROUPID=tq.GROUPID) ORDER BY DESCRIPTION FOR XML PATH('')) " +
                "FROM Telnumbers t WHERE TELNUMBERSID IN (SELECT TELNUMBERSID FROM Telnumbers WHERE t.GROUPID=tq.GROUPID)) AS NUMBERS, " +
                "GROUPID ," +
                "tc.DESCRIPTION AS COMPANY, tq.TYPE, tq.USERID  FROM Telnumbers tq" +
                " LEFT JOIN Telnumberscompanies tc" +
                " ON tq.TELNUMBERSCOMPANIESID=tc.TELNUMBERSCOMPANIESID WHERE [TYPE] IN (1,2) ");
        // The same :companies value also filters users by site company further down. It is bound
        // once here and reused there.
        if (Objects.nonNull(companies)) {
            baseQuery.append(" AND tq.COMPANYID IN (:companies) ");
            params.addValue("companies", companies);
        }
        // formattedPhoneNumber stays null unless the raw text looks like a full +90 number. Only
        // then is the extra OR term added.
        String[] textSplit = {};
        String formattedPhoneNumber = null;
        if (!StringUtils.isEmpty(searchText)) {
            // Example: "+90 (212) 5551234" keeps its digits "902125551234". substring(2) drops the
            // leading "90", so the LIKE term becomes "%2125551234%".
            if (searchText.trim().matches("\\+90 \\(\\d{3}\\) \\d{6,7}")) {
                formattedPhoneNumber = searchText.replaceAll("[^\\d]", "").substring(2);
            }
            // Collapses each run of exactly two spaces into one before the split below. "ali
            // veli" becomes "ali veli", so the split yields two words.
            searchText = searchText.replaceAll(" {2}", " ");

            // Trims the text and turns the user wildcards * and ? into the LIKE wildcards % and _.
            searchText = replaceParams(searchText);

            // Each word becomes its own LIKE term on SEARCH, joined with AND. "ali veli" gives
            // "%ali%" bound to searchText1 and "%veli%" bound to searchText2. A row must contain
            // both words, in any order. The accent- and case-insensitive collation makes "Ali"
            // also match "alı"-style variants.
            textSplit = searchText.split(" ");
            for (int i = 0; i < textSplit.length; i++) {
                baseQuery.append(i == 0 ? " AND ( " : " AND ");
                baseQuery.append(" (SEARCH LIKE :searchText" + (i + 1));
                baseQuery.append(" COLLATE SQL_Latin1_General_CP1_CI_AI) ");
                params.addValue("searchText" + (i + 1),
                        "%" + textSplit[i] + "%");
            }

            // SQL gives AND higher precedence than OR, so inside the parentheses the filter reads
            // (all word terms) OR (phone digits). A row that holds the bare digits matches even if
            // the formatted text does not.
            if (formattedPhoneNumber != null) {
                baseQuery.append(" OR ");
                baseQuery.append(" (SEARCH LIKE :formattedPhone");
                baseQuery.append(" COLLATE SQL_Latin1_General_CP1_CI_AI) ");
                params.addValue("formattedPhone",
                        "%" + formattedPhoneNumber + "%");
            }
            baseQuery.append(") ");
        }
        // Closes telnumbersTable, which holds one row per group of shared numbers. Its NUMBERS
        // column packs every TYPE 1 or 2 number of the group through FOR XML PATH as
        // "country#area#telno=label=id; ", with '-' for a null label. Example:
        // "90#212#5551234=-=77; 90#532#1112233=vip=78; ".
        baseQuery.append(") pb), ");
        // get personal
        baseQuery.append("userTable AS (SELECT USERID, PROFILEID, DEFAULTDEPARTMENTID, DEFAULTSITEID, USERNAME, FIRSTNAME, LOCALE, " +
                "EMAIL, TITLE, " +
                "EMPLOYEERECORDNUMBER, DEFAULTBOSSID, USERTYPE, UPDATETYPE " +
                "FROM Users WHERE STATUS = 1 AND UPDATETYPE IN (1,2)" +
                " AND" +
                " USERTYPE = 1 ");

        // Users are limited to those whose default site belongs to one of the requested companies.
        if (Objects.nonNull(companies)) {
            baseQuery.append(" AND DEFAULTSITEID IN (SELECT SITEID FROM Sites " +
                    "WHERE COMPANYID IN (:companies)) ");
        }

        // Repeats the search filter on the Users SEARCH column. searchText has already been
        // trimmed and had its wildcards replaced by the first pass, so running replaceParams again
        // changes nothing. The re-added searchTextN and formattedPhone parameters bind the same
        // values under the same names.
        if (!StringUtils.isEmpty(searchText)) {
            if (searchText.trim().matches("\\+90 \\(\\d{3}\\) \\d{6,7}")) {
                formattedPhoneNumber = searchText.replaceAll("[^\\d]", "").substring(2);
            }

            searchText = replaceParams(searchText);
            textSplit = searchText.split(" ");
            for (int i = 0; i < textSplit.length; i++) {
                baseQuery.append(i == 0 ? " AND ( " : " AND ");
                baseQuery.append(" (SEARCH LIKE :searchText" + (i + 1));
                baseQuery.append(" COLLATE SQL_Latin1_General_CP1_CI_AI) ");
                params.addValue("searchText" + (i + 1),
                        "%" + textSplit[i] + "%");
            }
            if (formattedPhoneNumber != null) {
                baseQuery.append(" OR ");
                baseQuery.append(" (SEARCH LIKE :formattedPhone");
                baseQuery.append(" COLLATE SQL_Latin1_General_CP1_CI_AI) ");
                params.addValue("formattedPhone",
                        "%" + formattedPhoneNumber + "%");
            }
            baseQuery.append(") ");
        }
        // The CTEs that follow build on userTable. extensions keeps at most four active TYPE 1
        // extensions per user, ordered by extension, and skips the values '-1' and '-2'.
        // personalTelnumbers keeps TYPE 3 numbers with a TMPTYPE. united sorts groups and users
        // together by DESCRIPTION and takes 54 rows from :offset. The final SELECT adds extension
        // and personal-number rows only for the users inside that page, so one call can return
        // more than 54 rows.
        baseQuery.append("), ");
        // get extensions
        baseQuery.append("extensions AS (SELECT * FROM (SELECT ue.USERID, ue.EXTENSION, d.DEPARTMENTNAME, s.SITENAME, ue.SITEID, ue.DEPARTMENTID, US.FIRSTNAME, ROW_NUMBER() OVER(PARTITION BY ue.USERID ORDER BY ue.EXTENSION ASC) AS extensionCounter FROM Userextension AS ue WITH (NOLOCK), Department AS d WITH (NOLOCK), Sites AS s WITH (NOLOCK), Users AS us WITH (NOLOCK) WHERE d.DEPARTMENTID = ue.DEPARTMENTID AND ue.STATUS = 1 AND TYPE = 1 AND EXTENSION != '-1' AND EXTENSION != '-2' AND ue.USERID = us.USERID AND s.SITEID = ue.SITEID AND  ue.USERID IN (SELECT USERID FROM userTable)) extensionList WHERE extensionCounter <= 4), ");
        // get personal telnumbers
        baseQuery.append("personalTelnumbers AS(SELECT USERID, COUNTRYCODE, AREACODE, TELNO, [TYPE], " +
                "TMPTYPE, " +
                "[DESCRIPTION] FROM Telnumbers WITH (NOLOCK) WHERE USERID IN " +
                "(SELECT USERID FROM userTable) AND (([TYPE] = 3 AND TMPTYPE IS NOT NULL))), ");
        // get jobIds
        baseQuery.append("jobIds AS (SELECT AUTOUPDATERJOBID, USERID FROM Users WHERE USERID IN (SELECT USERID FROM " +
                "userTable)), ");
        // get bossIds
        baseQuery.append("bossIds AS (SELECT DEFAULTBOSSID, USERID FROM Users WHERE USERID IN (SELECT USERID FROM " +
                "userTable)), ");
        // unites the others
        baseQuery.append("united AS (SELECT * FROM (SELECT USERID, NULL AS USERNAME, DESCRIPTION, NULL AS EMAIL, NULL AS TITLE, NULL AS RECORDNUMBER, NULL AS DEFAULTDEPARTMENTNAME, NULL AS LOCALE, NULL AS DEFAULTSITENAME, NULL AS DEFAULTSITEID, NULL AS DEFAULTDEPARTMENTID, NULL AS PROFILEID, NULL AS DEFAULTBOSSID, NULL AS UPDATETYPE, NULL AS USERTYPE, NULL AS JOBNAME, NULL AS AFFACTEDFIELDS, NULL AS PROFILENAME, NULL AS BOSS, NULL AS MOBILETOKENCOUNT, COMPANYID, NUMBERS, GROUPID, COMPANY, TYPE, NULL AS EXTENSION, NULL AS EXTENSIONDEPARTMENTNAME, NULL AS EXTENSIONSITENAME, NULL AS EXTENSIONSITEID, NULL AS EXTENSIONDEPARTMENTID,NULL AS COUNTRYCODE, NULL AS AREACODE, NULL AS TELNO, NULL AS TMPTYPE FROM telnumbersTable " +
                "UNION ALL " +
                "SELECT userTable.USERID, userTable.USERNAME, " +
                "ISNULL(userTable.FIRSTNAME, '') AS DESCRIPTION, ISNULL(EMAIL, '') AS EMAIL, ISNULL(TITLE, '') AS TITLE, EMPLOYEERECORDNUMBER AS RECORDNUMBER, " +
                "ISNULL(DEPARTMENTNAME, '') AS DEFAULTDEPARTMENTNAME, " +
                "ISNULL(LOCALE, '') AS LOCALE, " +
                "ISNULL(Sites.SITENAME, '') AS DEFAULTSITENAME, " +
                "ISNULL(DEFAULTSITEID, '') AS DEFAULTSITEID, " +
                "ISNULL(DEFAULTDEPARTMENTID, '') AS DEFAULTDEPARTMENTID, " +
                "ISNULL(userTable.PROFILEID, '') AS PROFILEID, " +
                "userTable.DEFAULTBOSSID, userTable.UPDATETYPE, userTable.USERTYPE, " +
                "(SELECT [NAME] FROM AutoUpdaterJobs WHERE ID = (SELECT AUTOUPDATERJOBID FROM jobIds WHERE jobIds.USERID = userTable.USERID)) AS JOBNAME, " +
                "(SELECT AFFECTEDFIELDS FROM AutoUpdaterJobs WHERE ID IN (SELECT AUTOUPDATERJOBID FROM jobIds WHERE jobIds.USERID = userTable.USERID)) AS AFFACTEDFIELDS, " +
                "CASE WHEN userTable.PROFILEID IS NOT NULL AND userTable.PROFILEID != 0 THEN Profiles.PROFILENAME ELSE '' END AS PROFILENAME, " +
                "(SELECT FIRSTNAME FROM Users WHERE USERID IN (SELECT DEFAULTBOSSID FROM bossIds WHERE userTable.USERID = bossIds.USERID)) AS BOSS, " +
                "(SELECT COUNT (*) FROM MobileToken WHERE STATUS = 1 AND TOKEN != '' AND MobileToken.USERID = userTable.USERID) AS MOBILETOKENCOUNT, " +
                "NULL AS COMPANYID, NULL AS NUMBERS, NULL AS GROUPID, NULL AS COMPANY, " +
                "3 AS TYPE, NULL AS EXTENSION, NULL AS EXTENSIONDEPARTMENTNAME, NULL AS EXTENSIONSITENAME, NULL AS EXTENSIONSITEID, NULL AS EXTENSIONDEPARTMENTID, NULL AS COUNTRYCODE, NULL AS AREACODE, NULL AS TELNO, NULL AS TMPTYPE FROM UserTable " +
                "LEFT JOIN Profiles ON (userTable.PROFILEID = Profiles.PROFILEID) " +
                "LEFT JOIN Department ON (Department.DEPARTMENTID = userTable.DEFAULTDEPARTMENTID ) " +
                "LEFT JOIN Sites ON (Sites.SITEID = userTable.DEFAULTSITEID) " +
                "RIGHT JOIN jobIds ON (jobIds.USERID = userTable.USERID) " +
                "RIGHT JOIN bossIds ON (bossIds.USERID = userTable.USERID)) SS " +
                " ORDER BY DESCRIPTION " +
                "OFFSET :offset ROWS FETCH NEXT 54 ROWS ONLY) ");

        // final query
        baseQuery.append("SELECT * FROM (SELECT * FROM united UNION ALL " +
                "(SELECT extensions.USERID,NULL AS USERNAME, NULL AS DESCRIPTION, NULL AS EMAIL, NULL AS TITLE, NULL AS RECORDNUMBER, NULL AS DEFAULTDEPARTMENTNAME, NULL AS LOCALE, NULL AS DEFAULTSITENAME, NULL AS DEFAULTSITEID, NULL AS DEFAULTDEPARTMENTID, NULL AS PROFILEID, NULL AS DEFAULTBOSSID, NULL AS UPDATETYPE, NULL AS USERTYPE, NULL AS JOBNAME, NULL AS AFFACTEDFIELDS, NULL AS PROFILENAME, NULL AS BOSS, NULL AS MOBILETOKENCOUNT, NULL AS COMPANYID, NULL AS NUMBERS, NULL AS GROUPID, NULL AS COMPANY, 3 AS TYPE, extensions.EXTENSION, extensions.DEPARTMENTNAME AS EXTENSIONDEPARTMENTNAME, extensions.SITENAME AS EXTENSIONSITENAME, extensions.SITEID AS EXTENSIONSITEID, extensions.DEPARTMENTID AS EXTENSIONDEPARTMENTID, NULL AS COUNTRYCODE, NULL AS AREACODE, NULL AS TELNO, NULL AS TMPTYPE FROM extensions WHERE USERID IN (SELECT USERID FROM united WHERE TYPE = 3)) " +
                "UNION ALL " +
                "(SELECT personalTelnumbers.USERID, NULL AS USERNAME, personalTelnumbers.DESCRIPTION, NULL AS EMAIL,NULL AS TITLE, NULL AS RECORDNUMBER, NULL AS DEFAULTDEPARTMENTNAME, NULL AS LOCALE, NULL AS DEFAULTSITENAME, NULL AS DEFAULTSITEID, NULL AS DEFAULTDEPARTMENTID, NULL AS PROFILEID, NULL AS DEFAULTBOSSID, NULL as UPDATETYPE, NULL as USERTYPE, NULL AS JOBNAME, NULL AS AFFACTEDFIELDS, NULL AS PROFILENAME, NULL AS BOSS, NULL AS MOBILETOKENCOUNT, NULL AS COMPANYID, NULL AS NUMBERS, NULL AS GROUPID, NULL AS COMPANY, 3 AS TYPE, NULL AS EXTENSION, NULL AS EXTENSIONDEPARTMENTNAME, NULL AS EXTENSIONSITENAME, NULL AS EXTENSIONSITEID, NULL AS EXTENSIONDEPARTMENTID, COUNTRYCODE, AREACODE, TELNO, TMPTYPE FROM personalTelnumbers " +
                "WHERE USERID IN (SELECT USERID FROM united WHERE TYPE = 3))) report");
        // :offset is used only by the united CTE. The extension and personal-number rows come on
        // top of the 54 rows it returns.
        params.addValue("offset",
                offset);

        // Runs before the listing query executes. Ungrouped TYPE 1 numbers in the same page window
        // therefore already carry a GROUPID when telnumbersTable groups them. The search text
        // passed here is the processed whole string, not the split words.
        updateCallNullGroupIds(searchText, offset, companies);

        try {
            getLogger().debug("QUERY:: " + baseQuery);
            getLogger().debug(getParameterString(params));
            // The row mapper handles all three row shapes. JDBC getInt and getLong return 0 for
            // SQL NULL, so group id, extension ids and phone parts read 0 on rows that lack them.
            // LOCALE falls back to "tr" only when it is NULL, and user rows wrap it in ISNULL, so
            // a user without a locale gets "". defaultBossId and bossName are null when the boss
            // id is NULL or 0. dialChannel carries the active mobile-token count as text, for
            // example "2".
            return parameterJdbcTemplate.query(baseQuery.toString(),
                    params, (resultSet, i) -> PhoneBookEntity.builder()
                            .name(resultSet.getString("DESCRIPTION"))
                            .numbersAsUnifiedString(resultSet.getString("NUMBERS"))
                            .groupId(resultSet.getInt("GROUPID"))
                            .company(resultSet.getObject("COMPANY") == null ? null : resultSet.getString("COMPANY"))
                            .type(resultSet.getInt("TYPE"))
                            .userId(resultSet.getInt("USERID"))
                            .extension(Objects.nonNull(resultSet.getString("EXTENSION")) ? resultSet.getString("EXTENSION").trim() : null)
                            .extensionDepartmentName(Objects.nonNull(resultSet.getString("EXTENSIONDEPARTMENTNAME")) ? resultSet.getString("EXTENSIONDEPARTMENTNAME").trim() : "")
                            .extensionSiteName(Objects.nonNull(resultSet.getString("EXTENSIONSITENAME")) ? resultSet.getString("EXTENSIONSITENAME").trim() : "")
                            .extensionSiteId(resultSet.getInt("EXTENSIONSITEID"))
                            .extensionDepartmentId(resultSet.getInt("EXTENSIONDEPARTMENTID"))
                            .countryCode(resultSet.getInt("COUNTRYCODE"))
                            .areaCode(resultSet.getInt("AREACODE"))
                            .telNo(resultSet.getLong("TELNO"))
                            .tmpType(Objects.isNull(resultSet.getString("TMPTYPE")) ? null : resultSet.getInt("TMPTYPE"))
                            .userId(resultSet.getInt("USERID"))
                            .userName(Objects.nonNull(resultSet.getString("USERNAME")) ? resultSet.getString("USERNAME").trim() : "")
                            .email(Objects.nonNull(resultSet.getString("EMAIL")) ? resultSet.getString("EMAIL").trim() : "")
                            .title(Objects.nonNull(resultSet.getString("TITLE")) ? resultSet.getString("TITLE").trim() : "")
                            .profileName(Objects.nonNull(resultSet.getString("PROFILENAME")) ? resultSet.getString("PROFILENAME").trim() : "")
                            .defaultDepartmentName(resultSet.getString("DEFAULTDEPARTMENTNAME"))
                            .locale(Objects.nonNull(resultSet.getString("LOCALE")) ? resultSet.getString("LOCALE").toLowerCase().trim() : "tr")
                            .defaultSiteName(Objects.nonNull(resultSet.getString("DEFAULTSITENAME")) ? resultSet.getString("DEFAULTSITENAME").trim() : null)
                            .defaultSiteId(Objects.nonNull(resultSet.getString("DEFAULTSITEID")) ? resultSet.getString("DEFAULTSITEID").trim() : null)
                            .defaultDepartmentId(Objects.nonNull(resultSet.getString("DEFAULTDEPARTMENTID")) ? resultSet.getString("DEFAULTDEPARTMENTID").trim() : null)
                            .profileId(Objects.nonNull(resultSet.getString("PROFILEID")) ? resultSet.getString("PROFILEID").trim() : "")
                            .recordNumber(resultSet.getString("RECORDNUMBER"))
                            .defaultBossId(resultSet.getObject("DEFAULTBOSSID") != null && resultSet.getLong("DEFAULTBOSSID") != 0 ? resultSet.getLong("DEFAULTBOSSID") : null)
                            .updateType(resultSet.getInt("UPDATETYPE"))
                            .bossName(resultSet.getObject("DEFAULTBOSSID") != null && resultSet.getLong("DEFAULTBOSSID") != 0 ? resultSet.getString("BOSS") : null)
                            .jobName(resultSet.getObject("JOBNAME") == null ? null : resultSet.getString("JOBNAME"))
                            .userType(resultSet.getShort("USERTYPE"))
                            .dialChannel(String.valueOf(resultSet.getInt("MOBILETOKENCOUNT")))
                            .affectedFields(resultSet.getString("AFFACTEDFIELDS"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            // query returns an empty list when no row matches, so this branch also ends with an
            // empty list.
            return Collections.emptyList();
        }
    }

    /**
     * Lists every phone book company, sorted by name, with its id and description.
     */
    @Override
    public List<PhonebookCompaniesEntity> getPhonebookCompanies() {
        return parameterJdbcTemplate.query("SELECT * FROM Telnumberscompanies ORDER BY DESCRIPTION",
                new MapSqlParameterSource(),
                (rs, rowNum) -> PhonebookCompaniesEntity.builder()
                        .companyId(rs.getLong("TELNUMBERSCOMPANIESID"))
                        .description(rs.getString("DESCRIPTION")).build());
    }

    /**
     * Returns each distinct label used on TYPE 1 numbers, together with how many times it occurs.
     * A row's LABELS text can hold several labels separated by commas.
     */
    @Override
    public List<TelNumberEntity> getPhonebookLabels() {
        // The batch first copies the non-null label strings into @tmp, whose identity ids run from
        // 1 to n. @rowsToProcess must be declared right after that INSERT, because @@ROWCOUNT
        // reflects only the last statement. The loop then splits each string on ',', drops blank
        // pieces, passes each piece through dbo.reduceSpaces, and counts the results. Example:
        // "vip,sales" and "sales" give sales=2 and vip=1.
        String query = "DECLARE @currentRow INT, @label VARCHAR(500); " +
                       "DECLARE @tmp TABLE(ID BIGINT NOT NULL PRIMARY KEY IDENTITY (1,1), LABELS VARCHAR(250)); " +
                       "DECLARE @return TABLE(ID BIGINT NOT NULL PRIMARY KEY IDENTITY (1,1), LABELS VARCHAR(250)); " +
                       "INSERT INTO @tmp(LABELS) SELECT LABELS FROM Telnumbers WHERE TYPE=1 AND LABELS IS NOT NULL " +
                       "ORDER BY LABELS " +
                       "DECLARE @rowsToProcess INT = @@ROWCOUNT " +
                       "SET @currentRow = 0 " +

                       "WHILE(@currentRow < @rowsToProcess) " +
                       "BEGIN " +
                       "SET @currentRow = @currentRow + 1; " +
                       "SET @label = (SELECT LABELS FROM @tmp WHERE ID = @currentRow) " +
                       "INSERT INTO @return(LABELS) SELECT [dbo].[reduceSpaces] (value) " +
                       "FROM STRING_SPLIT (@label, ',') WHERE value <> '' AND LTRIM(RTRIM(value)) <> ''; " +
                       "END " +
                       "SELECT COUNT(LABELS) LABELCOUNT, LABELS from @return GROUP BY LABELS";
        // The same fallback to an empty list applies here as in getEntityList.
        try {
            return parameterJdbcTemplate.query(query,
                    new MapSqlParameterSource(), (rs, rowNum) -> TelNumberEntity.builder()
                            .label(rs.getString("LABELS"))
                            .labelCount(rs.getInt("LABELCOUNT"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Reports whether an import is still running that the current user must wait for. The answer
     * depends on the user's phonebook write level: 6 checks every type 4 import, 5 checks type 3
     * imports that touch the user's companies, and any other level returns false at once.
     */
    @Override
    public Boolean doesImportContinue() {
        // Needs a user in the request context. The permission lookup below expects a permission
        // row for this user on "phonebook".
        User user = ContextManager.get().getUser();
        Integer write = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                "phonebook").getWriteF();
        StringBuilder query2 = new StringBuilder();
        // Before counting, any import with a NULL STATUS that is more than 15 minutes old is
        // closed with STATUS 4. This update runs for every caller, including those that get false
        // below. Only NULL-status imports from the last 15 minutes can count as running.
        StringBuilder query = new StringBuilder("UPDATE ImportHistory SET STATUS = 4 WHERE CREATEDATETIME < (DATEADD(MINUTE,-15, GETDATE())) AND (STATUS IS NULL) ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        parameterJdbcTemplate.update(query.toString(), param);
        // With write level 6, any running type 4 import makes the result true.
        if (write == 6) {
            query2.append(" SELECT COUNT(*) FROM ImportHistory WHERE TYPE = 4 AND (STATUS IS NULL)  AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 ");
        } else if (write == 5) {
            // With write level 5, the COMPANIES column of each running type 3 import is split on
            // commas. Only ids that exist in Company are kept. A match against a company reached
            // through one of the user's extension sites, or through the user's default site, makes
            // the count positive.
            query2.append(" SELECT COUNT(*) FROM ( " +
                    "(SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') WHERE TYPE = 3 AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME," +
                    " getdate()) < 15 AND (STATUS IS NULL) AND VALUE IN (SELECT COMPANYID FROM Company)) " +
                    ")b " +
                    "WHERE value in (SELECT DISTINCT * FROM ( SELECT COMPANYID from Users u JOIN Userextension us on us.USERID = u.USERID JOIN Sites s on us.SITEID = s.SITEID WHERE u.USERID = " + user.getUserId() + " UNION ALL SELECT COMPANYID from Users u  JOIN Sites s on u.DEFAULTSITEID = s.SITEID WHERE u.USERID = " + user.getUserId() + " )A) ");
        } else {
            return false;
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        // COUNT(*) always yields one row, so queryForObject returns a number. The method is true
        // when it is at least 1.
        return parameterJdbcTemplate.queryForObject(query2.toString(), param, Integer.class) > 0;
    }

    /**
     * Soft-deletes numbers by id. Spring expands the list into the IN clause, and the rows remain
     * in the table with TYPE -1.
     */
    @Override
    public void deletePhoneNumber(ArrayList idList) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("idList", idList);
        // Other methods exclude TYPE -1 or read only TYPE 1 and 2, so these rows drop out of the
        // listing and the duplicate check without being removed.
        parameterJdbcTemplate.update("UPDATE Telnumbers SET [TYPE] = (-1) WHERE TELNUMBERSID IN (:idList)", params);
    }

    /**
     * Replaces the whole LABELS text of a single number, identified by its TELNUMBERSID, with the
     * comma-separated labels from the entity.
     */
    @Override
    public void editLabel(PhoneNumberFieldsEntity entity) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("labels", entity.getLabels());
        params.addValue("id", entity.getTelNumbersId());
        parameterJdbcTemplate.update("UPDATE Telnumbers SET LABELS = :labels WHERE TELNUMBERSID = :id", params);
    }

    @Override
    public Integer setTelNoCompany(String companyName) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("name", companyName);
        return parameterJdbcTemplate.queryForObject("DECLARE @id int " +
                        "DECLARE @inserted table (TELNUMBERSCOMPANIESID int) " +
                        "IF EXISTS (SELECT TELNUMBERSCOMPANIESID FROM Telnumberscompanies WHERE DESCRIPTION=:name) " +
                        "begin " +
                        "SET @id=(SELECT TELNUMBERSCOMPANIESID FROM Telnumberscompanies WHERE DESCRIPTION=:name) " +
                        "select @id " +
                        "end " +
                        "else " +
                        "begin " +
                        "INSERT INTO Telnumberscompanies OUTPUT INSERTED.TELNUMBERSCOMPANIESID into @inserted " +
                        "VALUES (:name) " +
                        "select @id=TELNUMBERSCOMPANIESID from @inserted  " +
                        "select @id " +
                        "end",
                params,
                Integer.class);
    }

    /**
     * Reads the description and company of a group, taken from one of its rows. queryForObject
     * raises EmptyResultDataAccessException when the group has no rows. A NULL company id reads as
     * 0 through getInt.
     */
    @Override
    public TelNumbersEntity getTelNumberRecord(Integer groupId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("groupId", groupId);
        // TOP 1 without ORDER BY takes whichever row of the group the server returns first. The
        // code relies on the group's rows sharing the same description and company.
        return parameterJdbcTemplate.queryForObject("select TOP 1 Telnumbers.*,Telnumberscompanies.DESCRIPTION tcDesc from Telnumbers " +
                "left join Telnumberscompanies on " +
                "Telnumbers.TELNUMBERSCOMPANIESID=Telnumberscompanies.TELNUMBERSCOMPANIESID where GROUPID=:groupId",
                params,
                (resultSet, i) -> TelNumbersEntity.builder()
                        .description(resultSet.getString("DESCRIPTION"))
                        .telNumberCompaniesDesc(resultSet.getObject("tcDesc") == null ? null : resultSet.getString("tcDesc"))
                        .telNumberCompaniesId(resultSet.getInt("TELNUMBERSCOMPANIESID"))
                        .build());
    }

    @Override
    public String buildDescription(TelNumbersEntity currentEntity, PhoneBookRequestEntity editEntity) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("currentTelCompanyId", currentEntity.getTelNumberCompaniesId());
        // '@empty@' is a marker for "no value": an empty current company name, or a null new
        // field. It lets the script tell a field that was not sent (marker) apart from one sent as
        // "" (clear it).
        params.addValue("currentTelCompanyName", StringUtils.isEmpty(currentEntity.getTelNumberCompaniesDesc()) ? "@empty@" : currentEntity.getTelNumberCompaniesDesc());
        params.addValue("currentTelDesc", currentEntity.getDescription());
        // For the new values only null maps to the marker. An empty string passes through, and the
        // script treats it as "remove this part".
        params.addValue("newDesc", Objects.isNull(editEntity.getDescription()) ? "@empty@" : editEntity.getDescription());
        params.addValue("newCompanyName", Objects.isNull(editEntity.getCompanyName()) ? "@empty@" : editEntity.getCompanyName());
        // @currentParsedDesc strips the " / company" suffix from the stored text. "John / Acme" is
        // 11 characters long and ' / Acme' is 7, so SUBSTRING(text, 0, 11 - 7 + 1) starts before
        // the first character and returns the 4 characters "John". It is used only when the record
        // has a company id other than 0 and only the company changes. Example: sending company
        // "Beta" turns "John / Acme" into "John / Beta".
        String query = "DECLARE @currentTelCompanyId INT = :currentTelCompanyId, @currentTelCompanyName VARCHAR(250) = :currentTelCompanyName, " +
                "@currentTelDesc VARCHAR(250) = :currentTelDesc " +
                "DECLARE @currentParsedDesc VARCHAR(250) = CASE WHEN @currentTelCompanyName = '@empty@' THEN @currentTelDesc " +
                "WHEN @currentTelDesc = @currentTelCompanyName THEN '' " +
                "ELSE (SELECT SUBSTRING(@currentTelDesc, 0, (LEN(@currentTelDesc) -  LEN(' / ' + @currentTelCompanyName)) + 1)) END, " +
                "@newDesc VARCHAR(250) = :newDesc, @newCompanyName VARCHAR(250) = :newCompanyName, " +
                "@description VARCHAR(250) " +
                " IF @newDesc != '@empty@' AND @newCompanyName != '@empty@' " +
                "BEGIN " +
                "IF @newDesc != '' AND @newCompanyName != '' " +
                "BEGIN " +
                "SET @description = @newDesc + ' / ' + @newCompanyName " +
                "END " +
                "ELSE IF @newDesc != '' AND @newCompanyName = '' " +
                "BEGIN " +
                "SET @description = @newDesc " +
                "END " +
                "ELSE IF @newDesc = '' AND @newCompanyName != '' " +
                "BEGIN " +
                "SET @description = @newCompanyName " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = NULL " +
                "END " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "IF @currentTelCompanyId IS NOT NULL " +
                "AND @currentTelCompanyId != 0 " +
                "BEGIN " +
                "IF @newCompanyName != '@empty@' " +
                "AND @newDesc = '@empty@' " +
                "BEGIN " +
                "IF @currentParsedDesc != '' " +
                "BEGIN " +
                "IF @newCompanyName != '' " +
                "BEGIN " +
                "SET @description = @currentParsedDesc + ' / ' + @newCompanyName " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = @currentParsedDesc " +
                "END " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "IF @newCompanyName != '' " +
                "BEGIN " +
                "SET @description = @newCompanyName " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = NULL " +
                "END " +
                "END " +
                "END " +
                "ELSE IF @newDesc != '@empty@' AND @newCompanyName = '@empty@' " +
                "BEGIN " +
                "IF @currentTelCompanyName != '' " +
                "BEGIN " +
                "IF @newDesc != '' " +
                "BEGIN " +
                "SET @description = @newDesc + ' / ' + @currentTelCompanyName " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = @currentTelCompanyName " +
                "END " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "IF @newDesc != '' " +
                "BEGIN " +
                "SET @description = @newDesc " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = NULL " +
                "END " +
                "END " +
                "END " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "IF @newCompanyName != '@empty@' AND @newDesc = '@empty@' " +
                "BEGIN " +
                "IF @currentTelDesc != '' " +
                "BEGIN " +
                "IF @newCompanyName != '' " +
                "BEGIN " +
                "SET @description = @currentTelDesc + ' / ' + @newCompanyName " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = @currentTelDesc " +
                "END " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "IF @newCompanyName != '' " +
                "BEGIN " +
                "SET @description = @newCompanyName " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = NULL " +
                "END " +
                "END " +
                "END " +
                "ELSE IF @newDesc != '@empty@' AND @newCompanyName = '@empty@' " +
                "BEGIN " +
                "IF @newDesc != '' " +
                "BEGIN " +
                "SET @description = @newDesc " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET @description = NULL " +
                "END " +
                "END " +
                "END " +
                "END " +
                "SELECT @description";
        getLogger().info(query);
        getLogger().trace(getParameterString(params));
        // The script always ends with SELECT @description, so a single string or NULL comes back.
        return parameterJdbcTemplate.queryForObject(query, params, String.class);
    }

    /**
     * Updates every live (TYPE != -1) row of a group. It sets the description and company fields
     * that are non-null in the request, then clears SEARCH and runs SP_TELNUMBERSSEARCHCOLUMN for
     * the group, all in one batch.
     */
    @Override
    public void editRecords(Integer groupId, PhoneBookRequestEntity entity) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        boolean updateFlag = false;
        query.append("UPDATE Telnumbers SET ");
        // The description comes from getConcattedDescription, typically the text produced by
        // buildDescription. DESCCHECKSUM is recomputed from that same bound value so the two stay
        // in step.
        if (Objects.nonNull(entity.getConcattedDescription())) {
            query.append(" DESCRIPTION = :description, DESCCHECKSUM = CHECKSUM(:description),");
            param.addValue("description",
                    entity.getConcattedDescription());
            updateFlag = true;
        }
        if (Objects.nonNull(entity.getTelNumberCompanyId())) {
            query.append(" TELNUMBERSCOMPANIESID = :companyId,");
            param.addValue("companyId",
                    entity.getTelNumberCompanyId());
            updateFlag = true;
        }
        // Covers a label-only edit. When no description or company field was set, each edited
        // number with non-empty labels triggers the SEARCH reset and procedure call for the whole
        // group. With several such numbers, this runs once for each of them.
        if (Objects.nonNull(entity.getEditedNumber())) {
            for (PhoneNumberFieldsEntity fields : entity.getEditedNumber()) {
                if (!fields.getLabels().isEmpty() && !updateFlag) {
                    query.setLength(0);
                    query.append("UPDATE Telnumbers SET SEARCH = NULL WHERE GROUPID = :groupId AND TYPE! = -1 ");
                    query.append("; EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = :groupId ");
                    param.addValue("groupId",
                            groupId);
                    getLogger().info(query.toString());
                    getLogger().info(getParameterString(param));
                    parameterJdbcTemplate.update(query.toString(), param);
                }
            }
        }
        if (updateFlag) {
            // Drops the trailing comma of the last SET clause. Example: "... TELNUMBERSCOMPANIESID
            // = :companyId," becomes "... TELNUMBERSCOMPANIESID = :companyId".
            query.deleteCharAt(query.length() - 1);
            query.append(" WHERE GROUPID = :groupId AND TYPE!=-1 ");
            // Clearing SEARCH comes after the field update and before the procedure call. That way
            // the procedure sees the new description for every live row of the group.
            query.append("; UPDATE Telnumbers SET SEARCH = NULL WHERE GROUPID = :groupId AND TYPE!=-1 ");
            query.append("; EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = :groupId ");
            param.addValue("groupId",
                    groupId);
            getLogger().info(query.toString());
            getLogger().info(getParameterString(param));
            parameterJdbcTemplate.update(query.toString(), param);
        }
    }

    /**
     * Adds a number to an existing group, unless a live row with the same country, area and number
     * already exists anywhere. In that case nothing is written and no error is raised. The label
     * is stored as given, and the creator is recorded in CRT_USERID.
     */
    @Override
    public void insertTelNumber(TelNumberEntity number, Integer userId, PhoneBookRequestEntity entity,
                                String label, Integer groupId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Company, description, company link, checksum and SEARCH are copied from one of the
        // group's rows that has a NULL USERID. The new row is TYPE 1 with a NULL USERID, so it can
        // itself serve as a source for later inserts. A group with no such row gets NULLs in these
        // columns.
        String query = "IF NOT EXISTS(SELECT * from Telnumbers where COUNTRYCODE=:country AND " +
                "AREACODE = :area AND " +
                "TELNO = :telNo AND TYPE != -1) " +
                "begin INSERT INTO Telnumbers(COUNTRYCODE, AREACODE, TELNO, HAT, USERID, SITEID, COMPANYID, " +
                "TYPE, DESCRIPTION, CRT_DATE, CRT_USERID, TMPTYPE, TMPDATE, PROFILEID, ISVISIBLE, PORTID, " +
                "TELNUMBERSCOMPANIESID, LABELS, ISRESERVED, NOTES, GROUPID, DESCCHECKSUM, CONCATEDTELNO, " +
                "SEARCH) VALUES(:country, :area, :telNo, " +
                "1, null, 0, " +
                "(SELECT TOP 1 COMPANYID FROM Telnumbers WHERE GROUPID = :groupId AND USERID IS NULL)," +
                "1, (SELECT TOP 1 DESCRIPTION FROM Telnumbers WHERE GROUPID = :groupId AND USERID IS NULL), " +
                "getdate(), :userId, null, null, 0, 1, 0, (SELECT TOP 1 TELNUMBERSCOMPANIESID FROM Telnumbers WHERE GROUPID = :groupId AND USERID IS NULL), " +
                ":labels," +
                " 0, null, :groupId, CHECKSUM((SELECT TOP 1 DESCRIPTION FROM Telnumbers WHERE GROUPID = :groupId AND USERID IS NULL)), " +
                "null, (SELECT TOP 1 SEARCH FROM Telnumbers WHERE GROUPID = :groupId AND USERID IS NULL)) end";
        // All values are bound by name. The duplicate check and the insert read the same :country,
        // :area and :telNo.
        param.addValue("country", number.getCountryCode());
        param.addValue("area", number.getAreaCode());
        param.addValue("telNo", number.getTelNo());
        param.addValue("userId", userId);
        param.addValue("labels", label);
        param.addValue("groupId", groupId);
        getLogger().debug("QUERYINSERTNUM:: " + query);
        parameterJdbcTemplate.update(query, param);
    }

    /**
     * Returns the site, company and creator of a TYPE 1 number, along with the creator's default
     * department. The row must have been created by userId, and its TELNUMBERSID must equal the
     * groupId argument.
     */
    @Override
    public OrganizationIdModel getOrganizationsByTelNumbersId(Integer userId, Integer groupId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        param.addValue("groupId", groupId);
        try {
            // DISTINCT reduces identical rows to one. queryForObject still raises an exception if
            // more than one distinct row remains.
            return parameterJdbcTemplate.queryForObject("select distinct SITEID,COMPANYID,CRT_USERID, " +
                            "(SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID =:userId) as DEPARTMENTID from Telnumbers where " +
                            "CRT_USERID=:userId AND TELNUMBERSID=:groupId AND TYPE=1",
                    param,
                    (rs, i) -> OrganizationIdModel.builder()
                            .companyId(rs.getInt("COMPANYID"))
                            .siteId(rs.getInt("SITEID"))
                            .departmentId(rs.getInt("DEPARTMENTID"))
                            .userId(rs.getInt("CRT_USERID"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            // With no matching row, an empty model is returned instead of null or an exception, so
            // callers must handle its unset fields.
            return new OrganizationIdModel();
        }
    }

    /**
     * List form of the lookup above, matching on GROUPID instead. It returns one entry per
     * distinct site, company and creator among the user's TYPE 1 rows in the group.
     */
    @Override
    public List<OrganizationIdModel> getOrganizationsByGroupId(Integer userId, Integer groupId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        param.addValue("groupId", groupId);
        try {
            return parameterJdbcTemplate.query("select distinct SITEID,COMPANYID,CRT_USERID, " +
                            "(SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID =:userId) as DEPARTMENTID from Telnumbers where " +
                            "CRT_USERID=:userId AND GROUPID=:groupId AND TYPE=1",
                    param,
                    (rs, i) -> OrganizationIdModel.builder()
                            .companyId(rs.getInt("COMPANYID"))
                            .siteId(rs.getInt("SITEID"))
                            .departmentId(rs.getInt("DEPARTMENTID"))
                            .userId(rs.getInt("CRT_USERID"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            // query already returns an empty list when nothing matches, so callers get an empty
            // list either way.
            return new ArrayList<>();
        }
    }

    /**
     * Gives group ids to TYPE 1 numbers that have none. Only the rows inside the listing's page
     * window are handled, with the same company and text filters and 54 rows from offset. Within
     * that window, rows with the same DESCRIPTION and COMPANYID get the smallest TELNUMBERSID
     * among them as their GROUPID. The matching update for the call tables is queued, not run.
     */
    private void updateCallNullGroupIds(String searchText, Integer offset, List<Integer> companies) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // The window functions run over subquery A, which is already paged. The minimum id
        // therefore comes only from rows inside the 54-row window. Example: ids 10 and 12 for
        // "Acme" in company 1, and 15 for "Beta", get group ids 10, 10 and 15.
        StringBuilder groupIdControlQuery = new StringBuilder(
                        " DECLARE @tmp TABLE (ID BIGINT NOT NULL PRIMARY KEY IDENTITY(1,1), " +
                        "TELNUMBERSID BIGINT, DESCRIPTION VARCHAR(250), COMPANYID INT, DENSERANK INT, " +
                        "NEWGROUPID INT); " +
                        "INSERT INTO @tmp " +
                        "SELECT TELNUMBERSID, DESCRIPTION, COMPANYID, DENSERANK, MINTELNOID " +
                        "FROM (SELECT *, DENSE_RANK() over (PARTITION BY DESCRIPTION, COMPANYID ORDER BY " +
                        "TELNUMBERSID)   DENSERANK, " +
                        "COUNT(*) OVER (PARTITION BY DESCRIPTION, COMPANYID ORDER BY COMPANYID)          SAMEGROUPCOUNT" +
                        ", MIN(TELNUMBERSID) OVER (PARTITION BY DESCRIPTION, COMPANYID ORDER BY COMPANYID) MINTELNOID " +
                        "FROM (SELECT TELNUMBERSID, DESCRIPTION, GROUPID, LABELS, " +
                        "COMPANYID FROM Telnumbers t WHERE GROUPID IS NULL AND [TYPE] = 1 ");

        // Same company filter as the listing. A null list leaves every company in scope.
        if (Objects.nonNull(companies)) {
            groupIdControlQuery.append(" AND COMPANYID IN (:companies) ");
            params.addValue("companies", companies);
        }

        // Unlike the listing, the whole search text is one LIKE term, checked against DESCRIPTION
        // or LABELS instead of SEARCH.
        if (!StringUtils.isEmpty(searchText)) {
            groupIdControlQuery.append(" AND ");
            groupIdControlQuery.append(" (DESCRIPTION LIKE :searchText " +
                    "COLLATE SQL_Latin1_General_CP1_CI_AI ");
            groupIdControlQuery.append(" OR LABELS LIKE :searchText COLLATE SQL_Latin1_General_CP1_CI_AI ) ");
            params.addValue("searchText", "%" + searchText + "%");
        }
        // The UPDATE runs only when @tmp has rows. The final SELECT returns the id pairs that were
        // assigned, which feed the call-table update below.
        groupIdControlQuery.append(" ORDER BY DESCRIPTION OFFSET :offset ROWS FETCH NEXT 54 ROWS ONLY ) A)" +
                " B " +
                "IF EXISTS (SELECT * FROM @tmp) " +
                "BEGIN " +
                "UPDATE tn SET tn.GROUPID = T.NEWGROUPID FROM  Telnumbers tn INNER JOIN @tmp " +
                "T ON tn.TELNUMBERSID =  T.TELNUMBERSID " +
                "END SELECT * FROM @tmp ");
        params.addValue("offset", offset);

        List<TelNumbersEntity> telNumberEntities;

        try {
            getLogger().debug("QUERY:: " + groupIdControlQuery);
            getLogger().debug(getParameterString(params));
            // Only TELNUMBERSID and NEWGROUPID are read from each row. Every other field of the
            // entity stays unset.
            telNumberEntities = parameterJdbcTemplate.query(groupIdControlQuery.toString(), params, (resultSet, i) -> TelNumbersEntity.builder()
                    .telNumbersId(resultSet.getInt("TELNUMBERSID"))
                    .groupId(resultSet.getLong("NEWGROUPID"))
                    .build());
        } catch (EmptyResultDataAccessException e) {
            telNumberEntities = new ArrayList<>();
        }

        // With no newly grouped numbers, nothing is queued.
        if(!CollectionUtils.isEmpty(telNumberEntities)) {
            params = new MapSqlParameterSource();
            StringBuilder updateCallTables = new StringBuilder("DECLARE @tmp TABLE (ID BIGINT NOT NULL PRIMARY " +
                    "KEY IDENTITY(1,1), TELNUMBERSID BIGINT, NEWGROUPID INT); ");
            updateCallTables.append(" INSERT INTO @tmp VALUES ");
            for (TelNumbersEntity telNumbersEntity : telNumberEntities) {
                // The id pairs are written into the SQL text as numbers, not bound as parameters,
                // because the text is stored for later execution. Example: " ( 10, 10 ) , ( 12, 10
                // ) , ".
                updateCallTables.append(" ( ").append(telNumbersEntity.getTelNumbersId()).append(", ").append(telNumbersEntity.getGroupId()).append(" ) ");
                updateCallTables.append(", ");
            }
            // Cuts at the last ", ", which is always the separator added after the final pair, so
            // the VALUES list ends at its last tuple.
            updateCallTables = new StringBuilder(updateCallTables.substring(0, updateCallTables.lastIndexOf(", ")));
            updateCallTables.append(" UPDATE ic SET ic.GROUPID = T.NEWGROUPID FROM Incomingcalls ic INNER JOIN " +
                    "@tmp T ON ic.TELNUMBERSID =  T.TELNUMBERSID ");
            updateCallTables.append(" UPDATE oc SET oc.GROUPID = T.NEWGROUPID FROM Outgoingcalls oc INNER JOIN " +
                    "@tmp T ON oc.TELNUMBERSID =  T.TELNUMBERSID ");
            // The batch, which updates GROUPID in Incomingcalls and Outgoingcalls for the same
            // numbers, is stored as text in BatchUpdates rather than run here. The current user
            // from the request context is recorded with it.
            params.addValue("updateQuery", updateCallTables.toString());
            params.addValue("userId", ContextManager.get().getUser().getUserId());
            String query = "INSERT INTO BatchUpdates(USERID, REQUESTDATETIME, COMPLETEDATETIME, REQUESTSOURCE, " +
                    "UPDATEQUERYSTRING) VALUES(:userId, GETDATE(), NULL, 'ch phonebook groupId', :updateQuery)";

            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(params));
            parameterJdbcTemplate.update(query, params);
        }
    }

    /**
     * Turns the user wildcards into LIKE wildcards. "jo*n?" becomes "jo%n_". The text is trimmed
     * first, and null becomes "".
     */
    private static String replaceParams(String value) {
        String newValue = "";
        if(Objects.nonNull(value)) {
            newValue = value.trim().replace("*","%").replace("?","_");
        }
        return newValue;
    }

    /**
     * Constructor injection of the JDBC template and the permissions repository. Neither field is
     * reassigned after this.
     */
    public PhoneBookRepository(final NamedParameterJdbcTemplate
                                   parameterJdbcTemplate,
                               final IPermissionsRepository permissionsRepository) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.permissionsRepository = permissionsRepository;
    }
}
