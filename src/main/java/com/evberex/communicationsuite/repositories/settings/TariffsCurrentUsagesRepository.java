/*
 * Builds and runs SQL Server queries over TariffDetails, Tariffs and CurrentUsage through Spring's
 * named-parameter JDBC template. The listing query is put together from fixed CTE fragments held
 * in fields, followed by optional LIKE filters and a fixed ORDER BY. The existence checks, insert,
 * partial update and nullify methods each build their own statement from a request object. The
 * CurrentUsage methods match rows by package name, case- and accent-insensitively.
 * updateCurrentTariffs runs a stored procedure through the plain JdbcTemplate.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.TariffDetails;
import com.evberex.communicationsuite.models.settings.TariffsCurrentUsages;
import com.evberex.communicationsuite.repositories.interfaces.settings.ITariffsCurrentUsagesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class TariffsCurrentUsagesRepository implements ITariffsCurrentUsagesRepository, LoggerSupport {

    /**
     * Used only by updateCurrentTariffs, which needs SimpleJdbcCall; every other statement goes
     * through parameterJdbcTemplate.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Opens the CTE chain and is continued directly by content, which supplies the next select
     * column. The fragments only form valid SQL when appended in the order used in
     * getTariffsCurrentUsages.
     */
    private final StringBuilder withAsTariffs = new StringBuilder("WITH TariffsTable AS (SELECT TD.TARIFFID AS TariffID," +
            "TD.ID AS TariffDetailsID," +
            "DAYSABROAD, ");

    /**
     * Turns each TariffDetails row into a label chosen by TYPE. VOLUME -1 gives the unlimited
     * wording, 0 or NULL give NULL, and other values give the amount with a unit. For TYPE 10,
     * volumes of 1024 and above are divided by 1024: for example 2048 gives "2 GB." and 1536 gives
     * "1.5 GB." through STR, which right-aligns the number in a 10-character field. 500 gives "500
     * MB.". A TYPE with no branch yields a NULL CONTENT.
     */
    private final StringBuilder content = new StringBuilder("CASE WHEN td.TYPE = 0 THEN CASE WHEN td." +
            "VOLUME = -1 THEN 'Şirket İçi: Sınırsız' WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 THEN CONCAT('Şirket İçi: ' , td.Volume , ' dk.')" +
            "  END " +
            " WHEN td.TYPE = 1 THEN CASE WHEN td.VOLUME = -1 THEN 'Turkcelllilerle: Sınırsız' WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1" +
            "   THEN CONCAT('Turkcelllilerle: ' , td.Volume , ' dk.') END " +
            " WHEN td.TYPE = 2 THEN CASE WHEN td.VOLUME = -1 THEN 'Heryöne: Sınırsız' WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1" +
            "   THEN CONCAT('Heryöne: ' , td.Volume , ' dk.') END " +
            " WHEN td.TYPE = 10 THEN CASE " +
            " WHEN td.VOLUME = -1 THEN 'Internet: Sınırsız' WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 " +
            "  AND td.Volume < 1024 THEN CONCAT(td.Volume , ' MB.') " +
            " WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1  AND td.Volume >= 1024 THEN " +
            "CONCAT(CASE WHEN td.Volume % 1024 = 0 THEN CAST(td.Volume / 1024 AS VARCHAR(10)) ELSE STR(td.Volume / 1024.0, 10, 1) END, ' GB.') " +
            "END " +
            " WHEN td.TYPE = 20 THEN CASE WHEN td.VOLUME = -1 THEN 'Sınırsız SMS' WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 THEN CONCAT(td.Volume, ' SMS') END " +
            " WHEN td.TYPE = 4 THEN CASE WHEN td.VOLUME = -1 THEN 'Sabit Hatlar: Sınırsız' WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 " +
            "THEN CONCAT('Sabit Hatlar: ', td.Volume, ' dk.') END " +
            " WHEN td.TYPE = 120 THEN 'Akıllı Yurtdışı' " +
            " WHEN td.TYPE = 110 THEN CASE WHEN td.VOLUME = -1 THEN 'TR->Yurtdışı: Sınırsız' WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 " +
            "THEN CONCAT('TR->Yurtdışı: ', td.Volume, ' dk.') END " +
            " END AS CONTENT, " +
            "TD.TYPE,TD.VOLUME " +
            "FROM TariffDetails TD " +
            "  LEFT JOIN Tariffs T ON T.ID = TD.TARIFFID), ");

    /**
     * Removes the TYPE 2 label prefix, leaving just the amount, when the same tariff has no TYPE 1
     * row. The prefix is kept when both exist so the two minute figures can be told apart.
     */
    private final StringBuilder tariffsTableAdjusted = new StringBuilder(" TariffsTableAdjusted AS (SELECT " +
            "TariffID," +
            "TariffDetailsID, DAYSABROAD, " +
            "CASE WHEN CONTENT LIKE 'Heryöne:%' AND NOT EXISTS (SELECT 1 FROM TariffsTable WHERE TYPE = 1 AND TariffsTable.TariffID = T.TariffID) THEN REPLACE(CONTENT, 'Heryöne: ', '')" +
            " ELSE CONTENT END AS CONTENT " +
            "FROM  TariffsTable T)," );

    /**
     * Ranks labels by category: any-direction and other minute labels first, then TYPE 1, fixed
     * lines, data, SMS and in-house minutes, and everything else last, with ties broken
     * alphabetically. The row number is global, but only its relative order matters to the
     * aggregation that follows.
     */
    private final StringBuilder tariffsTableOrdered = new StringBuilder(" TariffsTableOrdered AS (SELECT " +
            "TariffID," +
            "TariffDetailsID, DAYSABROAD, CONTENT, " +
            " ROW_NUMBER() OVER (ORDER BY CASE WHEN CONTENT LIKE 'Heryöne:%' OR (CONTENT LIKE '%dk%' AND CONTENT NOT LIKE '%Şirket İçi%') THEN 1" +
                                            " WHEN CONTENT LIKE 'Turkcelllilerle:%' THEN 2  " +
                                            " WHEN CONTENT LIKE 'Sabit Hatlar:%' THEN 3" +
                                            " WHEN CONTENT LIKE '%GB%' OR CONTENT LIKE '%MB%' OR CONTENT LIKE 'Internet: Sınırsız' " +
                                            " THEN 4  " +
                                            " WHEN CONTENT LIKE '%SMS%' THEN 5 " +
                                            " WHEN CONTENT LIKE 'Şirket İçi:%' THEN 6" +
                                            " ELSE 7 END, CONTENT ASC ) AS ContentOrder " +
            " FROM TariffsTableAdjusted), " );

    /**
     * Joins the labels of each group with " + " in ContentOrder order; STRING_AGG skips NULL
     * labels.
     */
    private final StringBuilder concatenatedTariffs = new StringBuilder(" ConcatenatedTariffs AS (SELECT TariffID," +
            "TariffDetailsID, DAYSABROAD," +
            "STRING_AGG(CONTENT, ' + ') WITHIN GROUP (ORDER BY ContentOrder) AS CONTENT " +
            " FROM TariffsTableOrdered GROUP BY TariffID, TariffDetailsID, DAYSABROAD),");

    /**
     * Appends the free-days-abroad suffix when DAYSABROAD is positive. For example, a label "10
     * GB." with DAYSABROAD 3 becomes "10 GB. + Yurtdışında 3 Gün Ücretsiz ".
     */
    private final StringBuilder selectQuery = new StringBuilder("AggregatedTariffs AS (SELECT TariffID,TariffDetailsID, " +
            "  CASE WHEN DAYSABROAD > 0 THEN CONCAT(CONTENT,' + Yurtdışında ', DAYSABROAD, ' Gün Ücretsiz ') ELSE CONTENT END AS CONTENT " +
            "  FROM ConcatenatedTariffs)" );

    /**
     * Main listing as a UNION ALL wrapped in derived table A, so that WHERE filters appended
     * afterwards can refer to the computed aliases NAME, TARIFF and CONTENT. The first branch
     * lists TariffDetails rows that have a DAILYUSAGEITEM. The second lists CurrentUsage packages
     * with no tariff detail, one row per package name and type, with TARIFFDETAILID 0 and VOLUME
     * taken as the largest used-plus-left amount.
     */
    private final StringBuilder selectCurrentTariff = new StringBuilder(" SELECT * FROM(SELECT DISTINCT ISNULL(td.ID, 0) " +
            "  AS TARIFFDETAILID," +
            "td.TARIFFID  AS TARIFFID," +
            "td.DAILYUSAGEITEM  AS PACKAGENAME," +
            " CASE WHEN td.ID IS NULL THEN '-' WHEN td.TARIFFID IS NULL THEN NULL WHEN td.TARIFFID > 0 THEN " +
            "COALESCE(t.NAME, 'İsim yok') " +
            "  ELSE COALESCE(td.DISPLAYNAME, 'İsim yok') END AS NAME, " +
            " CASE WHEN td.TARIFFID IS NULL THEN NULL WHEN td.TARIFFID > 0 THEN COALESCE(t.NAME, 'Tarifeye bağlı değil') " +
            " ELSE 'Tarifeye bağlı değil' END " +
            " AS TARIFF, " +
            " td.TYPE " +
            " AS PACKAGETYPE," +
            "td.VOLUME  " +
            " AS VOLUME, ISNULL(a.CONTENT, '-') " +
            " AS CONTENT " +
            " FROM TariffDetails td " +
            " LEFT JOIN Tariffs t ON td.TARIFFID = t.ID " +
            " LEFT JOIN AggregatedTariffs a ON td.ID = a.TariffDetailsID AND td.TARIFFID = a.TariffID " +
            " WHERE td.ID IS NOT NULL AND COALESCE(td.DAILYUSAGEITEM, NULL) IS NOT NULL " +
            " GROUP BY TD.ID, TD.TARIFFID, DAILYUSAGEITEM, T.NAME, TD.DISPLAYNAME, TD.TYPE, VOLUME, CONTENT " +
            " UNION ALL " +
            " SELECT 0 AS TARIFFDETAILID, NULL  AS TARIFFID, cu.PACKAGENAME  AS PACKAGENAME, '-' AS NAME, NULL AS TARIFF," +
            "  cu.TYPE  AS PACKAGETYPE, MAX((USEDAMOUNT + LEFTAMOUNT)) AS VOLUME, '-'  " +
            " AS CONTENT " +
            " FROM CurrentUsage cu WITH (NOLOCK) WHERE cu.TARIFFDETAILID IS NULL AND cu.PACKAGENAME IS NOT NULL GROUP BY" +
            " cu.PACKAGENAME, cu.TYPE) A ");

    /**
     * Puts usage-only rows (TARIFFDETAILID 0, no tariff) first, then details linked to a tariff
     * id, then details without one, and sorts by package name within each group.
     */
    private final StringBuilder orderBy = new StringBuilder("ORDER BY " +
            "CASE WHEN TARIFFDETAILID = 0 AND TARIFFID IS NULL THEN 1 " +
            "WHEN TARIFFDETAILID > 0 AND TARIFFID >= 0 THEN 2 " +
            "WHEN TARIFFDETAILID > 0 AND TARIFFID IS NULL THEN 3 " +
            " ELSE 4 " +
            "END," +
            "PACKAGENAME; ");

    @Override
    public List<TariffsCurrentUsages> getTariffsCurrentUsages(TariffsCurrentUsages tariffs, PermissionEntity permissionEntity) {
        // Every filter value is bound as a parameter, so only fixed SQL text is concatenated. Any
        // % or _ typed by the user still acts as a LIKE wildcard.
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        // Tracks whether a WHERE has already been written, so the first filter opens the clause
        // and later ones are joined with AND.
        boolean addAnd=false;
        query.append(withAsTariffs).append(content).append(tariffsTableAdjusted).append(tariffsTableOrdered).
                append(concatenatedTariffs).append(selectQuery).append(selectCurrentTariff);

        // Name and package name are skipped when null or empty. Content and tariff name below are
        // skipped only when null, so an empty string still adds "%%", which excludes rows where
        // that column is NULL.
        if (!StringUtils.isEmpty(tariffs.getName())) {
            param.addValue("name", "%" + tariffs.getName() + "%");
            // The collation makes the match case- and accent-insensitive.
            query.append(addAnd ? " AND " : " WHERE ").append("NAME LIKE :name COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addAnd = true;
        }
        if (!StringUtils.isEmpty(tariffs.getPackageName())) {
            param.addValue("packageName", "%" + tariffs.getPackageName() + "%");
            query.append(addAnd ? " AND " : " WHERE ").append("  PACKAGENAME LIKE :packageName COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addAnd = true;
        }
        if (Objects.nonNull(tariffs.getContent())) {
            param.addValue("content", "%" + tariffs.getContent() + "%");
            query.append(addAnd ? " AND " : " WHERE ").append("CONTENT LIKE :content COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addAnd = true;
        }
        if (Objects.nonNull(tariffs.getTariffName())) {
            param.addValue("tariffName", "%" + tariffs.getTariffName() + "%");
            query.append(addAnd ? " AND " : " WHERE ").append("TARIFF LIKE :tariffName COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addAnd = true;
        }

        // ORDER BY must come after the optional filters, which attach to the outer query over
        // derived table A.
        query.append(orderBy);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));

        // The two id columns are read with getObject so that NULL stays null instead of becoming
        // 0. PACKAGETYPE and VOLUME are read as strings.
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) ->
                TariffsCurrentUsages.builder()
                        .packageName(rs.getString("PACKAGENAME"))
                        .name(rs.getString("NAME"))
                        .content(rs.getString("CONTENT"))
                        .tariffName(rs.getString("TARIFF"))
                        .packageType(rs.getString("PACKAGETYPE"))
                        .id(rs.getObject("TARIFFDETAILID", Integer.class))
                        .tariffId(rs.getObject("TARIFFID", Integer.class))
                        .volume(rs.getString("VOLUME"))
                        .build());
    }

    @Override
    public boolean doesTariffExist(Integer id) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", id);
        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM Tariffs WHERE ID = :id");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        // COUNT(*) always returns one row, so queryForObject cannot hit the empty-result case
        // here.
        return parameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) > 0;
    }

    @Override
    public boolean doesTariffDetailExist(Integer id) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", id);
        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM TariffDetails WHERE ID = :id");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        return parameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) > 0;
    }

    @Override
    public TariffDetails getTariffDetailByTariffIdTypeVolume(TariffDetails tariffDetails) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("tariffId", tariffDetails.getTariffId());
        param.addValue("type", tariffDetails.getType());
        param.addValue("volume", tariffDetails.getVolume());

        // Only considers details with no DAILYUSAGEITEM, that is, not bound to a package name. TOP
        // 1 without ORDER BY picks an arbitrary row when several match.
        String query = "select top 1 * from TariffDetails where TARIFFID=:tariffId and TYPE=:type and VOLUME=:volume and DAILYUSAGEITEM is null";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));

        try {
            // getInt turns a NULL column into 0, so a NULL TARIFFID, TYPE or VOLUME comes back as
            // 0.
            return parameterJdbcTemplate.queryForObject(query, param, (rs, rowNum) -> TariffDetails
                    .builder()
                    .id(rs.getInt("ID"))
                    .tariffId(rs.getInt("TARIFFID"))
                    .type(rs.getInt("TYPE"))
                    .volume(rs.getInt("VOLUME"))
                    .billItem(rs.getString("BILLITEM"))
                    .dailyUsageItem(rs.getString("DAILYUSAGEITEM"))
                    .displayName(rs.getString("DISPLAYNAME"))
                    .build());
        }
        catch (EmptyResultDataAccessException e ){
            // queryForObject throws when no row matches; that case is reported to callers as null.
            return null;
        }
    }

    @Override
    public boolean doesTariffDetailPackageNameExist(String packageName) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("packageName", packageName);

        // Case- and accent-insensitive, matching the comparison used by the CurrentUsage delete
        // and update methods.
        String query = "SELECT COUNT(*) FROM TariffDetails WHERE DAILYUSAGEITEM collate Latin1_General_CI_AI = :packageName";
        getLogger().debug("QUERY:: {}", query);
        getLogger().debug("Parameters: {}", getParameterString(param));

        return parameterJdbcTemplate.queryForObject(query, param, Integer.class) > 0;
    }

    @Override
    public Integer insertTariffDetails(TariffDetails tariffDetails) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        KeyHolder keyHolder = new GeneratedKeyHolder();
        StringBuilder query = new StringBuilder("INSERT INTO TariffDetails(TARIFFID, TYPE, VOLUME, BILLITEM, DAILYUSAGEITEM, DISPLAYNAME) VALUES(:tariffId, :type, :volume, :billItem, :dailyUsageItem, :displayName)");
        param.addValue("tariffId", tariffDetails.getTariffId());
        param.addValue("type", tariffDetails.getType());
        param.addValue("volume", tariffDetails.getVolume());
        param.addValue("billItem", tariffDetails.getBillItem());
        param.addValue("dailyUsageItem", tariffDetails.getDailyUsageItem());
        param.addValue("displayName", tariffDetails.getDisplayName());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        parameterJdbcTemplate.update(query.toString(), param, keyHolder);
        // Returns the generated identity of the new row, or 0 when the driver returned no key.
        return Objects.isNull(keyHolder.getKey()) ? 0 : keyHolder.getKey().intValue();
    }

    @Override
    public Integer updateTariffDetails(TariffDetails tariffDetails) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder("UPDATE TariffDetails SET ");
        // Remembers the length of the bare "UPDATE ... SET " prefix so each later assignment can
        // tell whether it is the first and needs no leading comma.
        int queryLen = query.length();

        // Only non-null fields are written; a null field leaves its column unchanged, so this
        // method cannot set a column to NULL. At least one field must be non-null for the
        // statement to contain an assignment.
        if (Objects.nonNull(tariffDetails.getTariffId())) {
            query.append("TARIFFID = :tariffId ");
            param.addValue("tariffId", tariffDetails.getTariffId());
        }
        if (Objects.nonNull(tariffDetails.getType())) {
            query.append(queryLen == query.length() ? "" : ", ").append("TYPE = :type ");
            param.addValue("type", tariffDetails.getType());
        }
        if (Objects.nonNull(tariffDetails.getVolume())) {
            query.append(queryLen == query.length() ? "" : ", ").append("VOLUME = :volume ");
            param.addValue("volume", tariffDetails.getVolume());
        }
        if (Objects.nonNull(tariffDetails.getBillItem())) {
            query.append(queryLen == query.length() ? "" : ", ").append("BILLITEM = :billItem ");
            param.addValue("billItem", tariffDetails.getBillItem());
        }
        if (Objects.nonNull(tariffDetails.getDailyUsageItem())) {
            query.append(queryLen == query.length() ? "" : ", ").append("DAILYUSAGEITEM = :dailyUsageItem ");
            param.addValue("dailyUsageItem", tariffDetails.getDailyUsageItem());
        }
        if (Objects.nonNull(tariffDetails.getDisplayName())) {
            query.append(queryLen == query.length() ? "" : ", ").append("DISPLAYNAME = :displayName ");
            param.addValue("displayName", tariffDetails.getDisplayName());
        }
        query.append(" WHERE ID = :id ");
        param.addValue("id", tariffDetails.getId());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));

        // Returns the number of rows changed, which is 0 when no row has the given id.
        return parameterJdbcTemplate.update(query.toString(), param);
    }

    @Override
    public Integer nullifyTariffDetails(TariffDetails tariffDetails) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", tariffDetails.getId());
        // Clears the tariff link and the billing columns but keeps DAILYUSAGEITEM, so the row
        // still appears in the listing as a package with no tariff. DISPLAYNAME is overwritten
        // only when a non-empty package name is supplied.
        StringBuilder query = new StringBuilder("UPDATE TariffDetails SET TARIFFID=NULL, TYPE=NULL, VOLUME=NULL, BILLITEM=NULL ");
        if (!StringUtils.isEmpty(tariffDetails.getPackageName())) {
            query.append(", DISPLAYNAME=:packageName ");
            param.addValue("packageName", tariffDetails.getPackageName());
        }
        query.append(" WHERE ID=:id ");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));

        return parameterJdbcTemplate.update(query.toString(), param);
    }


    @Override
    public void updateCurrentTariffs() {
        SqlParameterSource in = new MapSqlParameterSource();

        // Any failure of the procedure is only logged and not rethrown, so callers cannot tell
        // whether it succeeded.
        try {
            new SimpleJdbcCall(jdbcTemplate).withProcedureName("UpdateCurrentTariffs").execute(in);
        } catch (Exception e) {
            getLogger().error("Error in DB PROCEDURE:: UpdateCurrentTariffs : " + e.getMessage());
        }
    }

    @Override
    public void deleteCurrentUsageByName(String packageName) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("packageName", packageName);
        // Deletes every CurrentUsage row whose package name matches case- and
        // accent-insensitively, so several rows can go at once.
        String query = "DELETE FROM CurrentUsage WHERE PACKAGENAME collate Latin1_General_CI_AI = :packageName";
        getLogger().debug("QUERY:: {}", query);
        getLogger().debug("Parameters: {}", getParameterString(param));
        parameterJdbcTemplate.update(query, param);
    }

    @Override
    public void updateCurrentUsageTariffDetailId(Integer tariffDetailId, String packageName) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("tariffDetailId", tariffDetailId);
        param.addValue("packageName", packageName);

        // Links every matching CurrentUsage row to the detail, which moves those packages out of
        // the usage-only branch of the listing query.
        String query = "UPDATE CurrentUsage SET TARIFFDETAILID = :tariffDetailId WHERE PACKAGENAME collate Latin1_General_CI_AI = :packageName";
        getLogger().debug("QUERY:: {}", query);
        getLogger().debug("Parameters: {}", getParameterString(param));

        parameterJdbcTemplate.update(query, param);
    }


    /**
     * Both templates arrive through constructor injection into the Spring repository bean.
     */
    public TariffsCurrentUsagesRepository(final JdbcTemplate jdbcTemplate,
                                          final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;

        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
