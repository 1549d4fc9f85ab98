/*
 * Spring JDBC repository for discount definitions and the bill items they apply to, written in SQL
 * Server syntax through one shared NamedParameterJdbcTemplate. Active definitions are rows whose
 * ENDDATE is NULL, ranked by [ORDER]. A definition's companies are stored as one comma-wrapped
 * string such as ",3,7,". addDiscounts, controlValidThrough, updateEndDate and updateBillItems all
 * build that string the same way, and the last three compare COMPANIES by exact equality, so the
 * format must stay the same in every method. Bill items carry DISCOUNTID and DISCOUNTEDCOST, which
 * several methods clear. recalculateDiscounts and processOngoing queue a recalculation and poll
 * for it through the BatchUpdates table.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.settings.Discounts;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IDiscountDefinitionsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DiscountDefinitionsRepository implements IDiscountDefinitionsRepository, LoggerSupport {
    /**
     * Injected through the constructor and used by every query method; the class holds no other
     * state.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    @Override
    public List<Discounts> getDiscounts(Discounts discounts) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        // STUFF(... FOR XML PATH('')) concatenates matching companies as ", 3, 7" and strips the
        // first two characters, giving "3, 7". For DISCOUNTTYPE 2 the row shows a fixed LEVEL1
        // label, the tariff name (or '') as LEVEL3 and -1 for the three types. DISCOUNTVALUE comes
        // from RATIO for type 1 and from [VALUE] for type 2, and is NULL for any other type.
        StringBuilder query = new StringBuilder( " SELECT d.ID,[ORDER],TARIFFID, STUFF((SELECT ', ' + CAST(c.COMPANYID AS NVARCHAR(MAX)) FROM Company c WHERE CHARINDEX(',' + CAST(c.COMPANYID AS NVARCHAR(MAX)) + ',', ',' + d.COMPANIES + ',') > 0  FOR XML PATH('')), 1, 2, '')  AS COMPANYIDS, STUFF((SELECT ', ' + c.COMPANYNAME FROM Company c WHERE CHARINDEX(',' + CAST(c.COMPANYID AS NVARCHAR(MAX)) + ',', ',' + d.COMPANIES + ',') > 0  FOR XML PATH('')), 1, 2, '') AS COMPANYNAMES,   CASE WHEN DISCOUNTTYPE = 2 THEN 'Tarife ve Paket Ücretleri' ELSE LEVEL1 END AS LEVEL1,   CASE WHEN DISCOUNTTYPE = 2 THEN  ISNULL(t.NAME,'') ELSE  LEVEL3 END AS LEVEL3,   CASE WHEN DISCOUNTTYPE = 2 THEN -1 ELSE TYPE1 END AS TYPE1,   CASE WHEN DISCOUNTTYPE = 2 THEN -1 ELSE TYPE2 END AS TYPE2,  CASE WHEN DISCOUNTTYPE = 2 THEN -1 ELSE TYPE3 END AS TYPE3,DISCOUNTTYPE, CASE WHEN DISCOUNTTYPE = 1 THEN RATIO WHEN DISCOUNTTYPE = 2 THEN [VALUE] END AS DISCOUNTVALUE, [DEFINITION], STARTDATE  FROM DiscountDefinitions d LEFT JOIN Tariffs t ON t.ID = d.TARIFFID WHERE ENDDATE IS NULL ");

        // Wrapping both sides in commas makes the match exact per id: for company 3, ",3," is
        // found in ",,3,7,," but not in ",,13,,".
        if (Objects.nonNull(discounts.getCompanyId())) {
            param.addValue("companies", discounts.getCompanyId());
            query.append(" AND CHARINDEX(',' + CAST(:companies AS VARCHAR) + ',', ',' + COMPANIES + ',') > 0 ");
        }
        // The text filters are substring matches, and the collation makes them case- and
        // accent-insensitive.
        if (!StringUtils.isEmpty(discounts.getDescription())) {
            param.addValue("description", "%" + discounts.getDescription() + "%");
            query.append(" AND DEFINITION LIKE :description COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        if (!StringUtils.isEmpty(discounts.getLevel1())) {
            param.addValue("level1", "%" + discounts.getLevel1() + "%");
            query.append(" AND LEVEL1 LIKE :level1 COLLATE SQL_Latin1_General_CP1_CI_AI " );
        }
        if (!StringUtils.isEmpty(discounts.getLevel3())) {
            param.addValue("level3", "%" + discounts.getLevel3() + "%");
            query.append(" AND LEVEL3 LIKE :level3 COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        if (Objects.nonNull(discounts.getType1())) {
            param.addValue("type1", discounts.getType1());
            query.append(" AND TYPE1=:type1 ");
        }
        if (Objects.nonNull(discounts.getType2())) {
            param.addValue("type2", discounts.getType2());
            query.append(" AND TYPE2=:type2 ");
        }
        if (Objects.nonNull(discounts.getType3())) {
            param.addValue("type3", discounts.getType3());
            query.append(" AND TYPE3=:type3 ");
        }
        if (Objects.nonNull(discounts.getDiscountType())) {
            param.addValue("discountType", discounts.getDiscountType());
            query.append(" AND DISCOUNTTYPE=:discountType ");
        }
        // Results come back in priority order, the same [ORDER] that addDiscounts shifts.
        query.append(" ORDER BY [ORDER] ASC ");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) -> {
            // When the column is SQL NULL, null is passed on, and buildCompaniesData then returns
            // its single empty placeholder entry.
            String name = rs.getObject("COMPANYNAMES") == null ? null : rs.getString("COMPANYNAMES");
            String value = rs.getObject("COMPANYIDS") == null ? null : rs.getString("COMPANYIDS");

            // getInt and getDouble return 0 for SQL NULL, so a NULL DISCOUNTVALUE or TARIFFID
            // arrives as 0.
            return Discounts.builder()
                    .description(rs.getString("DEFINITION"))
                    .level1(rs.getString("LEVEL1"))
                    .companies(buildCompaniesData(name, value))
                    .discountType(rs.getInt("DISCOUNTTYPE"))
                    .discountValue(rs.getDouble("DISCOUNTVALUE"))
                    .level3(rs.getString("LEVEL3"))
                    .type1(rs.getInt("TYPE1"))
                    .type2(rs.getInt("TYPE2"))
                    .type3(rs.getInt("TYPE3"))
                    .order(rs.getInt("ORDER"))
                    .id(rs.getInt("ID"))
                    .tariffId(rs.getInt("TARIFFID"))
                    .startDate(rs.getString("STARTDATE"))
                    .build();
        });
    }

    @Override
    public List<Discounts> getDiscountInfo(Discounts discounts) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Counts bill items per LEVEL1/LEVEL3/type combination, with the most frequent first,
        // capped at :top rows.
        StringBuilder query = new StringBuilder("SELECT TOP (:top) B.LEVEL1 , B.LEVEL3, COUNT(B.LEVEL3) AS COUNT,TYPE1,TYPE2,TYPE3 FROM BillItems B  LEFT JOIN BillItemTypes BI ON ITEMTYPEID=BI.ID WHERE ");
        StringBuilder groupBy = new StringBuilder("GROUP BY B.LEVEL1 , B.LEVEL3, BI.TYPE1,BI.TYPE2,BI.TYPE3 ORDER BY COUNT DESC ");
        // With no top given, the limit is 50.
        param.addValue("top", Objects.isNull(discounts.getTop()) ? 50 : discounts.getTop());
        if (Objects.nonNull(discounts.getId())){
            param.addValue("id", discounts.getId());
            query.append(" DISCOUNTID = :id ").append(groupBy);
        } else {
            // "1 = 1" keeps the WHERE clause valid when no discount id narrows the rows.
            query.append(" 1 = 1 ").append(groupBy);
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) ->
                Discounts.builder()
                        .level1(rs.getString("LEVEL1"))
                        .level3(rs.getString("LEVEL3"))
                        .type1(rs.getInt("TYPE1"))
                        .type2(rs.getInt("TYPE2"))
                        .type3(rs.getInt("TYPE3"))
                        .count(rs.getInt("COUNT"))
                        .build()
        );
    }

    @Override
    public Integer maxOrder() {
        // MAX over an empty table yields one NULL row, so that case returns null. The catch only
        // maps a no-row result to 0.
        try {
            return parameterJdbcTemplate.queryForObject("SELECT MAX(\"ORDER\") FROM DiscountDefinitions ", new HashMap<String, Object>(), Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return 0;
        }
    }

    @Override
    public boolean areAllCompaniesValid(List<Integer> companyId) {
        // A null list counts as valid, so a definition without companies passes this check.
        if (Objects.isNull(companyId)) {
            return true;
        }
        String sql = "SELECT COUNT(*) FROM Company WHERE COMPANYID IN (:companyId) AND STATUS = 1";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("companyId", companyId);
        Integer count = parameterJdbcTemplate.queryForObject(sql, params, Integer.class);
        // Valid only when every id matches a distinct row with STATUS 1. Duplicates therefore
        // fail: [4, 4] counts one row, and 1 is not 2.
        return count != null && count.equals(companyId.size());
    }

    @Override
    public void addDiscounts(Discounts discounts) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        // [3, 7] becomes "3,7", which the next line wraps to ",3,7,". An empty list gives ",,". A
        // null list binds the integer 0 instead of a string.
        String companyId = Objects.isNull(discounts.getCompanyIds()) ? "" : discounts.getCompanyIds().stream().map(Object::toString).collect(Collectors.joining(","));
        companyId = "," + companyId + ",";
        map.addValue("order", discounts.getOrder());
        map.addValue("companyId", Objects.isNull(discounts.getCompanyIds()) ? 0 : companyId);
        map.addValue("description", StringUtils.isEmpty(discounts.getDescription()) ? "" : discounts.getDescription());
        map.addValue("level1", discounts.getLevel1());
        map.addValue("level3", discounts.getLevel3());
        map.addValue("type1", discounts.getType1());
        map.addValue("type2", discounts.getType2());
        map.addValue("type3", discounts.getType3());
        map.addValue("validThrough", discounts.getValidThrough());
        map.addValue("discountType", discounts.getDiscountType());
        map.addValue("ratio", discounts.getDiscountRatio());
        map.addValue("discountValue", discounts.getDiscountValueDb());
        map.addValue("tariffId",discounts.getTariffId());
        // Two statements in one call: first shift every definition at or after :order down by one,
        // then insert at :order. For example, inserting at 2 over orders 1, 2, 3 moves the old 2
        // and 3 to 3 and 4. The new row starts active (ENDDATE NULL), and validThrough is stored
        // as its STARTDATE.
        String insertQuery = "UPDATE DiscountDefinitions SET [ORDER] = [ORDER] + 1 WHERE [ORDER] >= :order INSERT INTO DiscountDefinitions ([ORDER], COMPANIES, DEFINITION, LEVEL1, LEVEL3, ENDDATE, DISCOUNTTYPE, RATIO, [VALUE], TYPE1, TYPE2, TYPE3, STARTDATE,TARIFFID) VALUES (:order, :companyId, :description, :level1, :level3, NULL , :discountType, :ratio, :discountValue, :type1, :type2, :type3, :validThrough, :tariffId)";
        parameterJdbcTemplate.update(insertQuery, map);
    }

    @Override
    public String controlValidThrough(Discounts discounts) {
        String companyId = Objects.isNull(discounts.getCompanyIds()) ? "" : discounts.getCompanyIds().stream().map(Object::toString).collect(Collectors.joining(","));
        companyId = "," + companyId + ",";
        String query = "SELECT MAX(STARTDATE) AS STARTDATE FROM DiscountDefinitions WHERE TYPE1 = :type1 AND TYPE2 = :type2 AND TYPE3 = :type3 AND LEVEL1 = :level1 AND LEVEL3 = :level3 AND COMPANIES = :companyId AND ENDDATE IS NULL ";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("type1", discounts.getType1());
        map.addValue("type2", discounts.getType2());
        map.addValue("type3", discounts.getType3());
        map.addValue("level1", discounts.getLevel1());
        map.addValue("level3", discounts.getLevel3());
        map.addValue("companyId", Objects.isNull(discounts.getCompanyIds()) ? 0 : companyId);
        return parameterJdbcTemplate.queryForObject(query, map, String.class);
    }

    @Override
    public void updateEndDate(Discounts discounts) {
        String companyId = Objects.isNull(discounts.getCompanyIds()) ? "" : discounts.getCompanyIds().stream().map(Object::toString).collect(Collectors.joining(","));
        companyId = "," + companyId + ",";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("type1", discounts.getType1());
        map.addValue("type2", discounts.getType2());
        map.addValue("type3", discounts.getType3());
        map.addValue("level1", discounts.getLevel1());
        map.addValue("level3", discounts.getLevel3());
        map.addValue("companyId", Objects.isNull(discounts.getCompanyIds()) ? 0 : companyId);
        map.addValue("validThrough", discounts.getValidThrough());
        String updateEndDateQuery ="UPDATE DiscountDefinitions SET ENDDATE = :validThrough WHERE TYPE1 = :type1 AND TYPE2 = :type2 AND TYPE3 = :type3 AND LEVEL1 = :level1 AND LEVEL3 = :level3 AND COMPANIES = :companyId AND ENDDATE IS NULL";
        parameterJdbcTemplate.update(updateEndDateQuery, map);
    }

    @Override
    public void updateBillItems(Discounts discounts) {
        String companyId = Objects.isNull(discounts.getCompanyIds()) ? "" : discounts.getCompanyIds().stream().map(Object::toString).collect(Collectors.joining(","));
        companyId = "," + companyId + ",";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("order", discounts.getOrder());
        map.addValue("companyId", Objects.isNull(discounts.getCompanyIds()) ? 0 : companyId);
        String updateEndDateQuery ="UPDATE BillItems SET DISCOUNTID = NULL, DISCOUNTEDCOST = NULL WHERE DISCOUNTID IN (SELECT ID FROM DiscountDefinitions WHERE COMPANIES = :companyId AND [ORDER] > :order AND ENDDATE IS NULL) ";
        parameterJdbcTemplate.update(updateEndDateQuery, map);
    }

    /**
     * Pairs the two comma-separated lists produced by getDiscounts into text/value maps. For
     * example, "A, B" and "3, 7" give [{text A, value 3}, {text B, value 7}].
     */
    public static List<Map<String, Object>> buildCompaniesData(String companyNames, String companyIds) {
        List<Map<String, Object>> companies = new ArrayList<>();

        // Returns one placeholder entry with empty text and a null value instead of an empty list.
        if (StringUtils.isEmpty(companyNames) || StringUtils.isEmpty(companyIds)) {
            Map<String, Object> company = new HashMap<>();
            company.put("text", "");
            company.put("value", null);
            companies.add(company);
            return companies;
        }

        String[] names = companyNames.split(",");
        String[] values = companyIds.split(",");

        for (int i = 0; i < names.length; i++) {
            // The SQL side joins with ", ", so each piece is trimmed before use.
            String name = names[i].trim();
            String value = values[i].trim();
            Map<String, Object> company = new HashMap<>();
            company.put("text", name);
            try {
                // A value that is not an integer is kept with a null value rather than dropped.
                company.put("value", Integer.parseInt(value));
            } catch (NumberFormatException e) {
                company.put("value", null);
            }
            companies.add(company);
        }

        return companies;
    }

    @Override
    public void editDiscounts(Integer id, Discounts discounts) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        query.append("UPDATE DiscountDefinitions SET ");
        if (Objects.nonNull(discounts.getDescription())) {
            query.append(" DEFINITION= :description,");
            params.addValue("description", discounts.getDescription());
        }
        if (Objects.nonNull(discounts.getCompanyIds())) {
            query.append(" COMPANIES = :companies,");
            // Unlike addDiscounts, an empty list here is stored as ",,", and there is no mapping
            // to 0.
            String companyId = discounts.getCompanyIds().stream().map(Object::toString).collect(Collectors.joining(","));
            companyId = "," + companyId + ",";
            params.addValue("companies", companyId);
        }
        if (Objects.nonNull(discounts.getLevel1())) {
            query.append( " LEVEL1= :level1,");
            params.addValue("level1", discounts.getLevel1());
        }
        if (Objects.nonNull(discounts.getLevel3())) {
            query.append(" LEVEL3= :level3,");
            params.addValue("level3", discounts.getLevel3());
        }
        if (Objects.nonNull(discounts.getType1())) {
            query.append( " TYPE1= :type1,");
            params.addValue("type1", discounts.getType1());
        }
        if (Objects.nonNull(discounts.getType2())) {
            query.append( " TYPE2= :type2,");
            params.addValue("type2", discounts.getType2());
        }
        if (Objects.nonNull(discounts.getType3())) {
            query.append( " TYPE3= :type3,");
            params.addValue("type3", discounts.getType3());
        }
        if (Objects.nonNull(discounts.getDiscountValueDb())) {
            query.append(" VALUE = :value,");
            params.addValue("value", discounts.getDiscountValueDb());
        }
        if (Objects.nonNull(discounts.getDiscountRatio())) {
            query.append(" RATIO = :ratio,");
            params.addValue("ratio", discounts.getDiscountRatio());
        }
        if (Objects.nonNull(discounts.getDiscountType())) {
            query.append(" DISCOUNTTYPE = :type,");
            params.addValue("type", discounts.getDiscountType());
        }
        if (Objects.nonNull(discounts.getTariffId())) {
            query.append(" TARIFFID = :tariffId,");
            params.addValue("tariffId", discounts.getTariffId());
        }

        // If no field was set, the text still equals the bare prefix and nothing is run.
        // Otherwise, with only level1 and ratio set, the query becomes "... SET LEVEL1= :level1,
        // RATIO = :ratio WHERE ID= :id".
        if (!query.toString().equals("UPDATE DiscountDefinitions SET ")) {
            query.setLength(query.length() - 1);
            query.append( " WHERE ID= :id");
            params.addValue("id", id);
            parameterJdbcTemplate.update(query.toString(), params);
        }
    }

    @Override
    public void updateDiscountCost(Integer id, Double discountValue,boolean discountType) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        String updateDiscountedCostQuery;
        // When discountType is true, the value is a ratio: cost 100 with value 0.2 gives 80. When
        // it is false, the value itself is stored as the discounted cost.
        if(discountType){
            updateDiscountedCostQuery = "UPDATE BillItems SET DISCOUNTEDCOST = COST * (1- :discountValue) WHERE DISCOUNTID = :id ";
        } else {
            updateDiscountedCostQuery = "UPDATE BillItems SET DISCOUNTEDCOST = :discountValue WHERE DISCOUNTID = :id ";
        }
        map.addValue("discountValue", discountValue);
        parameterJdbcTemplate.update(updateDiscountedCostQuery, map);
    }

    @Override
    public Integer getDiscountTypeById(Integer id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        return parameterJdbcTemplate.queryForObject("SELECT DISCOUNTTYPE FROM DiscountDefinitions WHERE ID = :id ", map, Integer.class);
    }

    @Override
    public void updateBillItemsEditDiscount(Integer id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        String updateEndDateQuery ="UPDATE BillItems SET DISCOUNTID = NULL, DISCOUNTEDCOST = NULL WHERE DISCOUNTID IN (SELECT ID FROM DiscountDefinitions WHERE COMPANIES = (SELECT COMPANIES FROM DiscountDefinitions WHERE ID = :id) AND [ORDER] >= (SELECT [ORDER] FROM DiscountDefinitions WHERE ID = :id) AND ENDDATE IS NULL) ";
        parameterJdbcTemplate.update(updateEndDateQuery, map);
    }

    @Override
    public void recalculateDiscounts() {
        // Needs a context user to be set, because the user id goes into the queued request.
        User user = ContextManager.get().getUser();
        Integer userId = user.getUserId();
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", userId);
        // Only queues the request: the row holds a stored-procedure call and has no
        // COMPLETEDATETIME yet. Nothing is executed here.
        String recalculateDiscounts = "INSERT INTO BatchUpdates (USERID,REQUESTSOURCE,UPDATEQUERYSTRING,REQUESTDATETIME)  VALUES(:userId,'Discount Recalculate','EXEC UpdateDiscountedItems',GETDATE()) ";
        parameterJdbcTemplate.update(recalculateDiscounts, map);
    }
    @Override
    public boolean processOngoing() {
        String sql = "SELECT COUNT(*) FROM BatchUpdates WHERE REQUESTSOURCE = 'Discount Recalculate' AND COMPLETEDATETIME IS NULL";
        Integer count = parameterJdbcTemplate.queryForObject(sql, new HashMap<String, Object>(), Integer.class);
        // Returns true only when no discount recalculation request is still waiting for a
        // completion time.
        return count != null && count == 0;
    }

    @Override
    public String getCompaniesByDiscountId(Integer id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        // Returns the raw comma-wrapped string, for example ",3,7,".
        return parameterJdbcTemplate.queryForObject("SELECT COMPANIES FROM DiscountDefinitions WHERE ID = :id ", map, String.class);
    }

    @Override
    public void updateBillItemsEditCompany(Integer id, Integer companyId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        map.addValue("companyId", companyId);
        // Clears the discount from every bill item on the company's lines where at least one item
        // uses discount :id and that discount's STARTDATE is earlier than the line's BILLDATE. The
        // conditions on DD drop rows that the LEFT JOINs leave unmatched.
        String updateEndDateQuery ="UPDATE BillItems SET DISCOUNTID = NULL, DISCOUNTEDCOST = NULL WHERE  LINEID IN (SELECT LINEID FROM Lines L LEFT JOIN BillItems BI ON L.ID = BI.LINEID  LEFT JOIN DiscountDefinitions DD ON BI.DISCOUNTID = DD.ID  WHERE L.COMPANYID = :companyId AND (DD.STARTDATE < L.BILLDATE AND DD.ID = :id )) ";
        parameterJdbcTemplate.update(updateEndDateQuery, map);
    }

    @Override
    public boolean controlTariffIdIsValid(Integer tariffId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("tariffId", tariffId);
        String sql = "SELECT COUNT(*) FROM Tariffs WHERE ID = :tariffId";
        Integer count = parameterJdbcTemplate.queryForObject(sql, params, Integer.class);
        // Returns true only when no Tariffs row has the given ID.
        return count != null && count == 0;
    }

    public DiscountDefinitionsRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

}
