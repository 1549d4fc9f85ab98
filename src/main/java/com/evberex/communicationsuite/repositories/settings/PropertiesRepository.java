/*
 * Reads and writes key/value application settings in the Properties table. A plain JdbcTemplate
 * runs fixed SQL and a NamedParameterJdbcTemplate runs parameterised SQL. Several reads use WITH
 * (NOLOCK) and map rows to Properties, trimming text and, where checked, replacing NULL columns
 * with empty strings. The report timeout is cached in the reportTimeout cache, and update and
 * updateByKey clear that cache after writing by calling deleteReportTimeout through getBean. Other
 * methods handle upserts, splitting list-valued settings and reading a value decrypted on the
 * server.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class PropertiesRepository extends BaseService implements IPropertiesRepository, LoggerSupport{
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    @Override
    public List<Properties> findAll() {
        // Rows with a NULL or empty PGROUPNAME are left out, and the rest are ordered by ORDERNO
        // and then PKEY. WITH (NOLOCK) reads without taking shared locks, so uncommitted changes
        // can be seen.
        String query = "SELECT * FROM Properties WITH (NOLOCK) " +
                "WHERE PGROUPNAME IS NOT NULL AND PGROUPNAME != '' ORDER BY ORDERNO ASC, PKEY ASC";
        return jdbcTemplate.query(query,
                (resultSet, rowNum) -> Properties.builder()
                        .key(resultSet.getString("PKEY").trim())
                        .value(resultSet.getString("PVALUE").trim())
                        .description(resultSet.getString("PDESCRIPTION").trim())
                        .groupName(
                                (resultSet.getString("PGROUPNAME").contains("_")) ?
                                        resultSet.getString("PGROUPNAME").replace("_", " ").trim() :
                                        resultSet.getString("PGROUPNAME").trim()
                        )
                        .type(resultSet.getShort("PTYPE"))
                        .orderNo(resultSet.getInt("ORDERNO"))
                        .build()
        );
    }

    @Override
    public Properties findByKey(String key) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("key", key);

        String query = "SELECT * FROM Properties WITH (NOLOCK) WHERE PKEY = :key";
        // Returns the first matching row, or null when the key is not found. NULL PVALUE,
        // PDESCRIPTION and PGROUPNAME come back as empty strings.
        return jdbcTemplateNamed.query(query, mapParams, ((resultSet, rowNum) -> Properties.builder()
                .key(resultSet.getString("PKEY").trim())
                .value((resultSet.getString("PVALUE") == null) ? "" : resultSet.getString("PVALUE").trim())
                .description((resultSet.getObject("PDESCRIPTION") == null) ? "" : resultSet.getString("PDESCRIPTION").trim())
                .groupName((resultSet.getObject("PGROUPNAME") == null) ? "" : resultSet.getString("PGROUPNAME").trim())
                .type(resultSet.getShort("PTYPE"))
                .orderNo(resultSet.getInt("ORDERNO"))
                .build()))
                .stream().findFirst().orElse(null);
    }

    @Override
    public ArrayList<Properties> findByKeys(ArrayList<String> keys) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // NamedParameterJdbcTemplate expands a collection parameter into one placeholder per
        // element, so for three keys IN (:keys) becomes IN (?, ?, ?).
        mapParams.addValue("keys", keys);

        String query = "SELECT * FROM Properties WITH (NOLOCK) WHERE PKEY IN (:keys)";
        // Keys that have no row are simply absent from the result, and the order follows the
        // database rather than the input list.
        return (ArrayList<Properties>) jdbcTemplateNamed.query(query, mapParams, ((resultSet, rowNum) -> Properties.builder()
                .key(resultSet.getString("PKEY").trim())
                .value((resultSet.getString("PVALUE") == null) ? "" : resultSet.getString("PVALUE").trim())
                .description((resultSet.getObject("PDESCRIPTION") == null) ? "" : resultSet.getString("PDESCRIPTION").trim())
                .groupName((resultSet.getObject("PGROUPNAME") == null) ? "" : resultSet.getString("PGROUPNAME").trim())
                .type(resultSet.getShort("PTYPE"))
                .orderNo(resultSet.getInt("ORDERNO"))
                .build()));
    }

    @Override
    public Boolean update(List<Map<String, String>> propertiesList) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        // Each entry adds its own UPDATE with index-suffixed names; for example, two entries give
        // :value0/:key0 and :value1/:key1. All the statements are sent as one batch in a single
        // update call. A map with no value or key entry binds null for it.
        for (int i = 0; i < propertiesList.size(); i++) {
            Map<String, String> property = propertiesList.get(i);
            query.append("UPDATE Properties SET PVALUE = :value" + i + " WHERE PKEY = :key" + i + ";");
            mapParams.addValue("value" + i, property.get("value"));
            mapParams.addValue("key" + i, property.get("key"));
        }
        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query.toString(), mapParams);
        // Goes through getBean instead of calling this.deleteReportTimeout() directly. Spring
        // cache annotations only take effect on calls that pass through the bean's proxy, so a
        // direct call would leave the cached timeout in place.
        getBean(PropertiesRepository.class).deleteReportTimeout();
        // Returns true whenever the batch runs; database errors surface as exceptions, never as
        // false.
        return true;
    }

    @Override
    public Integer getMaxTelLength() {
        String sql = "SELECT PVALUE FROM Properties WITH (NOLOCK) WHERE PKEY = 'TelnoLocalMaxLen'";
        // queryForObject converts PVALUE to Integer. If there is no row it throws
        // EmptyResultDataAccessException.
        return jdbcTemplate.queryForObject(sql, Integer.class);
    }

    @Override
    public void updateByKey(String key, String value) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("value", value);
        mapParams.addValue("key", key);

        String query = "UPDATE Properties SET PVALUE = :value WHERE PKEY = :key";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query, mapParams);
        // Same cache eviction through the proxy as in update, so a changed ReportTimeout is read
        // again.
        getBean(PropertiesRepository.class).deleteReportTimeout();
    }

    /**
     * A single T-SQL batch that inserts the key when it is absent and otherwise updates its value.
     * The INSERT names no columns, so its values must follow the table's column order: key, value,
     * description In MB, group System Monitoring, type 0, and an ORDERNO. That ORDERNO is the
     * highest among keys containing FreeSpaceInDisk, or 20 when there are none.
     */
    @Override
    public void createIfNotExistOrUpdate(String key, String value) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("value", value);
        mapParams.addValue("key", key);

        String query = "BEGIN " +
                "IF NOT EXISTS (SELECT * FROM Properties WHERE PKEY = :key) " +
                "BEGIN " +
                "INSERT INTO Properties VALUES (:key, :value, 'In MB', 'System Monitoring', 0, (ISNULL((SELECT MAX(ORDERNO) FROM Properties WHERE PKEY LIKE '%FreeSpaceInDisk%'),20))) " +
                "END ELSE " +
                "BEGIN " +
                "UPDATE Properties SET PVALUE = :value WHERE PKEY = :key " +
                "END " +
                "END";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query, mapParams);

    }

    /**
     * Splits on the first separator found, checked in this order: comma, semicolon, then space.
     * For example, a;b c gives [a, b c] because the semicolon is found first. A value with no
     * separator comes back as a one-element array. NULL or empty PVALUE gives an empty array, and
     * a missing key throws EmptyResultDataAccessException.
     */
    @Override
    public String[] getValuesByKey(String key) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("pkey", key);
        String query = "SELECT PVALUE FROM Properties WHERE PKEY = :pkey";
        String values = jdbcTemplateNamed.queryForObject(query, param, String.class);
        if (!StringUtils.isEmpty(values)) {
            if (values.contains(","))
                return values.split(",");
            else if (values.contains(";"))
                return values.split(";");
            else if (values.contains(" "))
                return values.split(" ");
            else
                return values.split(" ");
        } else {
            return new String[]{};
        }
    }

    @Override
    public List<Map<String, Object>> getDbPropertyList() {
        // Each map holds one row's PKEY and PTYPE, keyed by column name.
        String query = "SELECT PKEY, PTYPE FROM Properties";
        List<Map<String,Object>> rows = jdbcTemplate.queryForList(query);
        return rows;
    }

    @Override
    public List<Properties> getPropertiesByKeyLike(String key) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The key is passed to LIKE unchanged, so the caller supplies any wildcards; for example,
        // %FreeSpaceInDisk% matches every key that contains that text.
        mapParams.addValue("key", key);

        String query = "SELECT * FROM Properties WITH (NOLOCK) WHERE PKEY LIKE :key";
        try{
            return jdbcTemplateNamed.query(query, mapParams, ((resultSet, rowNum) -> Properties.builder()
                    .key(resultSet.getString("PKEY").trim())
                    .value((resultSet.getString("PVALUE") == null) ? "" : resultSet.getString("PVALUE").trim())
                    .description((resultSet.getObject("PDESCRIPTION") == null) ? "" : resultSet.getString("PDESCRIPTION").trim())
                    .groupName((resultSet.getObject("PGROUPNAME") == null) ? "" : resultSet.getString("PGROUPNAME").trim())
                    .type(resultSet.getShort("PTYPE"))
                    .orderNo(resultSet.getInt("ORDERNO"))
                    .build()));
        }catch (EmptyResultDataAccessException e){
            return new ArrayList<>();
        }
    }

    /**
     * Upsert keyed on PKEY. An existing row only has its PVALUE changed; description, group, type
     * and order are used only when a new row is inserted.
     */
    @Override
    public void alterVersion(Properties properties) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("key",properties.getKey());
        mapParams.addValue("value",properties.getValue());
        mapParams.addValue("description", properties.getDescription());
        mapParams.addValue("group",properties.getGroupName());
        mapParams.addValue("type", properties.getType());
        mapParams.addValue("order", properties.getOrderNo());

        String query = "IF EXISTS (SELECT * FROM Properties WHERE PKEY = :key) BEGIN UPDATE Properties SET PVALUE=:value WHERE PKEY=:key END ELSE BEGIN INSERT INTO Properties(PKEY,PVALUE,PDESCRIPTION,PGROUPNAME,PTYPE,ORDERNO) VALUES (:key,:value,:description,:group,:type,:order) END ";

        jdbcTemplateNamed.update(query, mapParams);
    }

    @Override
    public Properties getEncryptedValueByKey(String key) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("key", key);

        // Opens the named symmetric key, decrypts PVALUE to NVARCHAR(MAX) and closes the key, all
        // in one batch. Only the key and the value are filled in the result.
        String query = "OPEN SYMMETRIC KEY LicenseKeyEncryption DECRYPTION BY PASSWORD = 'LICENSE_KEY_PASSWORD_PLACEHOLDER'; " +
                "SELECT PKEY, CAST(DecryptByKey(PVALUE) AS NVARCHAR(MAX)) AS DecryptedValue " +
                "FROM Properties WHERE PKEY = :key " +
                "CLOSE SYMMETRIC KEY LicenseKeyEncryption; ";

        try {
            return jdbcTemplateNamed.queryForObject(query, mapParams, (rs, rowNum) ->
                    Properties.builder()
                            .key(rs.getString("PKEY").trim())
                            .value(rs.getString("DecryptedValue").trim())
                            .build());
        } catch (Exception e){
            return null;
        }
    }

    /**
     * The method takes no arguments, so the cache holds a single entry. It is reused until
     * deleteReportTimeout evicts it or the cache manager expires it.
     */
    @Cacheable(value = "reportTimeout", cacheManager = "Guava24HourCacheManager")
    @Override
    public Integer getReportTimeoutSeconds() {
        // ISNULL turns a NULL PVALUE into 10. A missing row, non-numeric text or a null result
        // also give 10; for example, 30 gives 30, while 30s or a space-padded value gives 10.
        String sql = "SELECT ISNULL(PVALUE, 10) FROM Properties WHERE PKEY = 'ReportTimeout'";
        try {
            return Integer.parseInt(jdbcTemplate.queryForObject(sql, String.class));
        } catch (EmptyResultDataAccessException | NumberFormatException | NullPointerException e) {
            return 10;
        }
    }

    /**
     * Evicts every reportTimeout entry, so the next getReportTimeoutSeconds call reads the
     * database again.
     */
    @CacheEvict(value = {"reportTimeout"},  allEntries = true, cacheManager = "Guava24HourCacheManager")
    @Override
    public void deleteReportTimeout() {
        // eviction of the reportTimeout cache is done by @CacheEvict
    }

    /**
     * Both templates are injected through the constructor and kept for the object's lifetime.
     */
    public PropertiesRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate jdbcTemplateNamed) {
        this.jdbcTemplate = jdbcTemplate;
        this.jdbcTemplateNamed = jdbcTemplateNamed;
    }
}
