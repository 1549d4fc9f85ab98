/*
 * Reads and writes bill item type rules in SQL Server through named-parameter JDBC. It lists rules
 * with filters, lists recently billed items with the rule they matched, inserts a rule at an order
 * position, applies partial updates, looks a rule up by id and previews how bill items would move
 * between rules. Each method builds its SQL locally, binds every caller value as a named
 * parameter, logs the query and parameters, and maps rows through the BillItemTypes builder. The
 * only shared state is the injected template and three fixed SQL fragments, which
 * getBillItemTypesWithNewItems must append in a set order: base query, filters, groupBy, orderBy,
 * then paging.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.repositories.interfaces.settings.IBillItemTypesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.apache.commons.lang3.StringUtils.isEmpty;

@Repository
public class BillItemTypesRepository implements IBillItemTypesRepository, LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * The template is supplied by constructor injection; every query in this class runs through
     * it.
     */
    public BillItemTypesRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

    /**
     * The CTE groups bill items on lines billed within the last :newItem days by type and levels,
     * left-joining the named operator's rule so unmatched items keep null rule columns. The outer
     * part keeps only LEVEL3 values never seen on lines billed before that window. For example,
     * :newItem = 30 treats the last thirty days as new. The text ends inside an open derived table
     * and WHERE clause, so callers append AND filters and then groupBy to close it.
     */
    private final StringBuilder newItems = new StringBuilder(
            "WITH NewItems AS ( SELECT B.LEVEL1 + ' / ' + B.LEVEL3 AS BILLITEM, " +
                    "B.LEVEL3, COUNT(*) AS ITEMCOUNT, T.LEVEL1 + ' / ' + T.LEVEL3 AS MATCHEDTYPE, T.[ORDER], T.COMPANYID AS COMPANY, " +
                    "T.TYPE1, T.TYPE2, T.TYPE3, T.DESCRIPTION FROM BillItems B LEFT JOIN BillItemTypes T ON B.ItemTypeID = T.ID AND " +
                    "T.OPERATORID IN (SELECT OPERATORID FROM Operator WHERE TYPE = 2 and NAME=:opName) WHERE B.LINEID IN (SELECT ID FROM Lines WHERE BILLDATE >= DATEADD(DAY, -1 * :newItem, GETDATE())) " +
                    "GROUP BY B.ItemTypeID, B.Level1, B.Level3, T.Level1, T.Level3, T.COMPANYID, T.TYPE1, T.TYPE2, T.TYPE3, T.DESCRIPTION,[ORDER] ) " +
                    "SELECT *, COUNT(*) OVER() AS COUNT FROM(SELECT BILLITEM, ITEMCOUNT, MATCHEDTYPE, [ORDER], COMPANY, TYPE1, TYPE2, TYPE3, DESCRIPTION " +
                    "FROM NewItems A LEFT JOIN (SELECT LEVEL3  FROM BillItems WHERE LINEID IN (SELECT ID FROM Lines WHERE BILLDATE < DATEADD(DAY, -1 * :newItem, GETDATE())) " +
                    "GROUP BY LEVEL3) B ON A.LEVEL3 = B.LEVEL3 WHERE B.LEVEL3 IS NULL ");

    /**
     * Closes derived table C and collapses duplicate result rows; the COUNT(*) OVER() in the outer
     * select is therefore computed over these groups, before any OFFSET/FETCH, giving the total
     * row count.
     */
    private final StringBuilder groupBy = new StringBuilder(" ) C GROUP BY BILLITEM,ITEMCOUNT,MATCHEDTYPE,[ORDER],COMPANY,TYPE1,TYPE2,TYPE3,DESCRIPTION ");
    /**
     * Rows without a matched rule (null ORDER) sort after all matched ones, which are ascending by
     * ORDER; SQL Server requires this ORDER BY for the OFFSET/FETCH paging that follows.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY CASE WHEN [ORDER] IS NULL THEN 1 ELSE 0 END, [ORDER] ");


    /**
     * Lists the named operator's rules in ORDER sequence, each with ITEMCOUNT, the number of
     * distinct LEVEL3 values among bill items assigned to it. A rule with no items gets a NULL
     * count, which getInt reads as 0. Every filter is optional and is added only when its field is
     * set.
     */
    @Override
    public List<BillItemTypes> getBillItemTypes(BillItemTypes billItemTypes) {

        MapSqlParameterSource param = new MapSqlParameterSource();

        // WHERE 1=1 lets each optional filter below start with AND regardless of which ones are
        // present.
        StringBuilder query = new StringBuilder(
                " WITH itemCount AS (SELECT ITEMTYPEID,COUNT(DISTINCT LEVEL3) AS ITEMCOUNT from BillItems GROUP BY ITEMTYPEID) " +
                        "SELECT * FROM BillItemTypes bt LEFT JOIN itemCount ic ON ic.ITEMTYPEID=bt.ID WHERE 1=1 AND bt.OPERATORID IN (SELECT OPERATORID FROM Operator WHERE TYPE=2 and NAME=:opName)");

        param.addValue("opName", billItemTypes.getOperator());

        if (nonNull(billItemTypes.getCompanyId())) {
            param.addValue("companyId", billItemTypes.getCompanyId());
            query.append(" AND COMPANYID=:companyId ");
        }

        // isEmpty skips both null and "" filters. Set values are wrapped in % for a substring
        // match, and the collation makes it case- and accent-insensitive; for example "roam"
        // matches "Roaming".
        if (!isEmpty(billItemTypes.getDescription())) {
            param.addValue("description", "%" + billItemTypes.getDescription() + "%");
            query.append(" AND DESCRIPTION LIKE :description COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }

        if (!isEmpty(billItemTypes.getLevel1())) {
            param.addValue("level1", "%" + billItemTypes.getLevel1() + "%");
            query.append(" AND LEVEL1 LIKE :level1 COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }

        if (!isEmpty(billItemTypes.getLevel3())) {
            param.addValue("level3", "%" + billItemTypes.getLevel3() + "%");
            query.append(" AND LEVEL3 LIKE :level3 COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        // Type filters test only for null, so a value of 0 is still applied as an equality filter.
        if (nonNull(billItemTypes.getType1())) {
            param.addValue("type1", billItemTypes.getType1());
            query.append(" AND TYPE1=:type1 ");
        }
        if (nonNull(billItemTypes.getType2())) {
            param.addValue("type2", billItemTypes.getType2());
            query.append(" AND TYPE2=:type2 ");
        }
        if (nonNull(billItemTypes.getType3())) {
            param.addValue("type3", billItemTypes.getType3());
            query.append(" AND TYPE3=:type3 ");
        }
        query.append(" ORDER BY [ORDER] ");

        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        // getInt returns 0 for SQL NULL, so missing types, counts or order come back as 0 rather
        // than null.
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) ->
                BillItemTypes.builder().description(rs.getString("DESCRIPTION"))
                        .level1(rs.getString("LEVEL1")).level3(rs.getString("LEVEL3"))
                        .type1(rs.getInt("TYPE1")).type2(rs.getInt("TYPE2")).type3(rs.getInt("TYPE3"))
                        .itemCount(rs.getInt("ITEMCOUNT")).id(rs.getInt("ID")).order(rs.getInt("ORDER")).build());
    }

    /**
     * Pages through recently appeared bill items with their matched rule. Filters reference the
     * derived table's aliases (COMPANY, BILLITEM, MATCHEDTYPE), so they must be appended before
     * groupBy closes that table.
     */
    @Override
    public List<BillItemTypes> getBillItemTypesWithNewItems(BillItemTypes billItemTypes) {

        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();

        // Appending the shared builder copies its text into the local query; the field itself is
        // never modified.
        query.append(newItems);

        // :newItem is used twice in the template, for the recent window and for the older lines it
        // is compared against.
        param.addValue("newItem", billItemTypes.getNewItem());
        param.addValue("opName", billItemTypes.getOperator());

        if (nonNull(billItemTypes.getCompanyId())) {
            param.addValue("companyId", billItemTypes.getCompanyId());
            query.append(" AND COMPANY=:companyId ");
        }
        if (!isEmpty(billItemTypes.getDescription())) {
            param.addValue("description", "%" + billItemTypes.getDescription() + "%");
            query.append(" AND DESCRIPTION LIKE :description COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        if (!isEmpty(billItemTypes.getBillItem())) {
            param.addValue("billItem", "%" + billItemTypes.getBillItem() + "%");
            query.append(" AND BILLITEM LIKE :billItem COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        if (!isEmpty(billItemTypes.getMatchedItemType())) {
            param.addValue("matchedType", "%" + billItemTypes.getMatchedItemType() + "%");
            query.append(" AND MATCHEDTYPE LIKE :matchedType COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        if (nonNull(billItemTypes.getType1())) {
            param.addValue("type1", billItemTypes.getType1());
            query.append(" AND TYPE1=:type1 ");
        }
        if (nonNull(billItemTypes.getType2())) {
            param.addValue("type2", billItemTypes.getType2());
            query.append(" AND TYPE2=:type2 ");
        }
        if (nonNull(billItemTypes.getType3())) {
            param.addValue("type3", billItemTypes.getType3());
            query.append(" AND TYPE3=:type3 ");
        }
        query.append(groupBy).append(orderBy);

        // The page size comes from ReportHelper.delegateSizeOfReports, given the requested perPage
        // and top values.
        long count = ReportHelper.delegateSizeOfReports((long) billItemTypes.getPerPage(), billItemTypes.getTop());
        // Page is one-based. For example, page 3 with a count of 20 skips 40 rows and fetches the
        // next 20. These numbers are concatenated into the SQL text rather than bound as
        // parameters.
        query.append(" OFFSET ").append(((billItemTypes.getPage()) - 1) * count).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));

        // rCount carries the window count, the total number of grouped rows before paging, so
        // callers can compute the page count.
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) ->
                BillItemTypes.builder().billItem(rs.getString("BILLITEM")).matchedItemType(rs.getString("MATCHEDTYPE"))
                        .description(rs.getString("DESCRIPTION")).type1(rs.getInt("TYPE1"))
                        .type2(rs.getInt("TYPE2")).type3(rs.getInt("TYPE3")).itemCount(rs.getInt("ITEMCOUNT")).order(rs.getInt("ORDER"))
                        .rCount(rs.getInt("COUNT")).build());
    }

    @Override
    public void storeBillItemTypes(BillItemTypes billItemTypes) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        // The same :order drives both the shift and the insert. For example, with existing orders
        // 1, 2 and 3, inserting at 2 moves the old 2 and 3 to 3 and 4, and the new row takes 2.
        // Only rows of the resolved operator are shifted.
        map.addValue("order", billItemTypes.getOrder());
        // A missing company is stored as 0 and an empty description as "", while the other fields
        // are bound as given.
        map.addValue("companyId", isNull(billItemTypes.getCompanyId()) ? 0 : billItemTypes.getCompanyId());
        map.addValue("description", isEmpty(billItemTypes.getDescription()) ? "" : billItemTypes.getDescription());
        map.addValue("level1", billItemTypes.getLevel1());
        map.addValue("level3", billItemTypes.getLevel3());
        map.addValue("type1", billItemTypes.getType1());
        map.addValue("type2", billItemTypes.getType2());
        map.addValue("type3", billItemTypes.getType3());
        map.addValue("opName", billItemTypes.getOperator());
        // FIRSTUSEDATE is today's date in yyyy-MM-dd form, taken from this server's clock.
        map.addValue("useDate", DateTimeFormatter.ofPattern("yyyy-MM-dd").format(LocalDateTime.now()));

        // Unknown operator names fall back to the default operator; later entries are shifted down to make room.
        final String query = """
                DECLARE @OpID INT;
                SELECT @OpID = OPERATORID FROM Operator WHERE TYPE = 2 AND NAME = :opName;
                IF @OpID IS NULL
                BEGIN
                    SELECT @OpID = OPERATORID FROM Operator WHERE TYPE = 2 AND NAME = 'Turkcell';
                END
                UPDATE BillItemTypes
                SET [ORDER] = [ORDER] + 1
                WHERE [ORDER] >= :order AND OPERATORID = @OpID;
                INSERT INTO BillItemTypes ([ORDER], COMPANYID, DESCRIPTION, LEVEL1, LEVEL3, TYPE1, TYPE2, TYPE3, FIRSTUSEDATE, OPERATORID)
                                VALUES (:order, :companyId, :description, :level1, :level3, :type1, :type2, :type3, :useDate, @OpID);
                """;

        // All statements go in one batch, so @OpID resolved at the top is visible to both the
        // UPDATE and the INSERT.
        parameterJdbcTemplate.update(query, map);
    }

    /**
     * Builds an UPDATE setting only the non-null fields of the argument. Unlike the filters, an
     * empty string is written, because only null is skipped. Each SET piece ends with a comma that
     * is trimmed later.
     */
    @Override
    public void editBillItemTypes(Integer id, BillItemTypes billItemTypes) {

        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();

        query.append("UPDATE BillItemTypes SET ");

        if (nonNull(billItemTypes.getDescription())) {
            query.append(" DESCRIPTION= :description,");
            params.addValue("description", billItemTypes.getDescription());
        }
        if (nonNull(billItemTypes.getLevel1())) {
            query.append(" LEVEL1= :level1,");
            params.addValue("level1", billItemTypes.getLevel1());
        }
        if (nonNull(billItemTypes.getLevel3())) {
            query.append(" LEVEL3= :level3,");
            params.addValue("level3", billItemTypes.getLevel3());
        }
        if (nonNull(billItemTypes.getType1())) {
            query.append(" TYPE1= :type1,");
            params.addValue("type1", billItemTypes.getType1());
        }
        if (nonNull(billItemTypes.getType2())) {
            query.append(" TYPE2= :type2,");
            params.addValue("type2", billItemTypes.getType2());
        }
        if (nonNull(billItemTypes.getType3())) {
            query.append(" TYPE3= :type3,");
            params.addValue("type3", billItemTypes.getType3());
        }

        // Only run the update when at least one column was set.
        if (!query.toString().equals("UPDATE BillItemTypes SET ")) {

            // Drop the trailing comma.
            query.setLength(query.length() - 1);
            // The trim must come before this append, or the last comma would sit before WHERE.
            query.append(" WHERE ID= :id");

            params.addValue("id", id);

            // The affected-row count is discarded, so an id with no row changes nothing and
            // reports nothing.
            parameterJdbcTemplate.update(query.toString(), params);
        }
    }

    /**
     * Loads one rule by id with no operator filter. When no row exists, queryForObject throws
     * EmptyResultDataAccessException, which is turned into null. ITEMCOUNT is not read here.
     */
    @Override
    public BillItemTypes findById(Integer id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("billItemTypeId", id);

        try {
            return parameterJdbcTemplate.queryForObject("SELECT * FROM BillItemTypes WHERE ID = :billItemTypeId ", map, (rs, rowNum) ->
                    BillItemTypes.builder().description(rs.getString("DESCRIPTION"))
                            .level1(rs.getString("LEVEL1")).level3(rs.getString("LEVEL3"))
                            .type1(rs.getInt("TYPE1")).type2(rs.getInt("TYPE2")).type3(rs.getInt("TYPE3"))
                            .id(rs.getInt("ID")).order(rs.getInt("ORDER")).build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Integer maxOrder() {
        try {
            // Takes the highest ORDER across all operators' rules; the catch maps an
            // EmptyResultDataAccessException to 0.
            return parameterJdbcTemplate.queryForObject("SELECT MAX(\"ORDER\") FROM BillItemTypes ", new HashMap<>(), Integer.class);
        } catch (EmptyResultDataAccessException exception) {
            return 0;
        }
    }

    /**
     * Previews which bill items a rule with the given LEVEL1/LEVEL3 LIKE patterns would take or
     * release, tagging each grouped row with PROCESSTYPE. With an id, it simulates editing that
     * rule. Without one, it needs an order and simulates a new rule at that position. If neither
     * is given, it throws.
     */
    @Override
    public List<BillItemTypes> previewBillItems(BillItemTypes billItemTypes) throws UnprocessableEntityException {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("level1", billItemTypes.getLevel1());
        map.addValue("level3", billItemTypes.getLevel3());
        if (nonNull(billItemTypes.getId())) {
            map.addValue("billItemTypeId", billItemTypes.getId());
            // Any leftover temp table from an earlier batch on the same session is dropped first.
            // The other rules are then copied in ORDER sequence, so IDENTITY gives PID 1..n in
            // rule order, and @@ROWCOUNT right after the insert sets how many the loop walks.
            // Stored LEVEL1/LEVEL3 values act as LIKE patterns. For each rule in turn, the loop
            // collects items currently on the edited rule that no longer match the new patterns
            // but match that rule, tagged with its id and types (PROCESSTYPE 2).
            query.append(
                    "    " +
                            "IF OBJECT_ID(N'tempdb..#billItemTypeDefinition') IS NOT NULL " +
                            "        BEGIN " +
                            "            DROP TABLE #billItemTypeDefinition " +
                            "        END " +
                            "    CREATE TABLE #billItemTypeDefinition " +
                            "    ( " +
                            "        PID         INT PRIMARY KEY IDENTITY (1,1), " +
                            "        [ORDER]     [smallint] NULL, " +
                            "        [ID]        [int], " +
                            "        [COMPANYID] [int], " +
                            "        [LEVEL1]    [nvarchar](max), " +
                            "        [LEVEL3]    [nvarchar](max), " +
                            "        TYPE1 TINYINT, " +
                            "        TYPE2 TINYINT, " +
                            "        TYPE3 TINYINT " +
                            "    ) " +

                            "INSERT INTO #billItemTypeDefinition ([ORDER], [ID], [COMPANYID], [LEVEL1], [LEVEL3], TYPE1, TYPE2, TYPE3) " +
                            "SELECT [ORDER], [ID], [COMPANYID], [LEVEL1], [LEVEL3], TYPE1, TYPE2, TYPE3 FROM BillItemTypes " +
                            "WHERE ID != :billItemTypeId ORDER BY [ORDER] DECLARE @rowsToProcess INT = @@ROWCOUNT " +

                            "DECLARE @currentRow INT = 0 " +
                            "    IF OBJECT_ID(N'tempdb..#billItemsToBeUpdated') IS NOT NULL " +
                            "        BEGIN " +
                            "            DROP TABLE #billItemsToBeUpdated " +
                            "        END " +
                            "    CREATE TABLE #billItemsToBeUpdated " +
                            "    ( " +
                            "        [LEVEL1]   [nvarchar](max), " +
                            "        [LEVEL3]   [nvarchar](max), " +
                            "        ITEMTYPEID BIGINT, " +
                            "        TYPE1 TINYINT, " +
                            "        TYPE2 TINYINT, " +
                            "        TYPE3 TINYINT " +
                            "    ) " +
                            "    WHILE @currentRow < @rowsToProcess " +
                            "        BEGIN " +
                            "            SET @currentRow = @currentRow + 1 " +
                            "            INSERT INTO #billItemsToBeUpdated ([LEVEL1], [LEVEL3], ITEMTYPEID, TYPE1, TYPE2, TYPE3) " +
                            "            SELECT LEVEL1, LEVEL3, " +
                            "                   (SELECT ID FROM #billItemTypeDefinition WHERE PID = @currentRow) ITEMTYPEID, " +
                            "        (SELECT TYPE1 FROM #billItemTypeDefinition WHERE PID = @currentRow)  TYPE1, " +
                            "        (SELECT TYPE2 FROM #billItemTypeDefinition WHERE PID = @currentRow)  TYPE2, " +
                            "        (SELECT TYPE3 FROM #billItemTypeDefinition WHERE PID = @currentRow)  TYPE3 " +
                            "            FROM BillItems " +
                            "            WHERE ID IN (Select ID " +
                            "                         from BillItems " +
                            "                         where (ITEMTYPEID = :billItemTypeId) " +
                            "                           and not (BillItems.LEVEL1 COLLATE SQL_Latin1_General_CP1_CI_AI like :level1 and BillItems.LEVEL3 COLLATE SQL_Latin1_General_CP1_CI_AI like :level3)) " +
                            "              AND LEVEL1 COLLATE SQL_Latin1_General_CP1_CI_AI LIKE " +
                            "                  (SELECT LEVEL1 FROM #billItemTypeDefinition WHERE PID = @currentRow) " +
                            "              AND LEVEL3 COLLATE SQL_Latin1_General_CP1_CI_AI LIKE " +
                            "                  (SELECT LEVEL3 FROM #billItemTypeDefinition WHERE PID = @currentRow) " +
                            "        END; " +
                            "WITH DATA AS (SELECT LEVEL1, LEVEL3, ITEMTYPEID, TYPE1, TYPE2, TYPE3, " +
                            "SUM(ITEMCOUNT) ITEMCOUNT, PROCESSTYPE " +
                            "FROM " +
                            "(SELECT [LEVEL1] COLLATE SQL_Latin1_General_CP1_CI_AI LEVEL1, [LEVEL3] COLLATE SQL_Latin1_General_CP1_CI_AI LEVEL3, ITEMTYPEID, TYPE1 , TYPE2, TYPE3, " +
                            "COUNT(LEVEL3) ITEMCOUNT, " +
                            "2 AS PROCESSTYPE " +
                            "FROM #billItemsToBeUpdated " +
                            "GROUP BY LEVEL1, LEVEL3, ITEMTYPEID, TYPE1, TYPE2, TYPE3 "
            );

            // Branch 1 adds items on rules ordered after the edited one whose stored patterns are
            // matched by the new ones, plus unassigned items matching the new patterns. UNION ALL
            // keeps both branches, and the outer GROUP BY sums ITEMCOUNT per levels, rule, types
            // and PROCESSTYPE.
            query.append(" UNION ALL ");
            query.append(
                    "SELECT BillItems.LEVEL1, BillItems.LEVEL3, ITEMTYPEID, BillItemTypes.TYPE1 TYPE1, " +
                            "BillItemTypes.TYPE2 TYPE2, BillItemTypes.TYPE3 TYPE3, " +
                            "Count(BillItems.LEVEL3) ITEMCOUNT, " +
                            "1 AS PROCESSTYPE " +
                            "FROM BillItems LEFT JOIN BillItemTypes ON BillItems.ITEMTYPEID=BillItemTypes.ID " +
                            "WHERE ITEMTYPEID IN (SELECT ID FROM BillItemTypes " +
                            "WHERE \"ORDER\" > (SELECT \"ORDER\" FROM BillItemTypes WHERE ID = :billItemTypeId) AND LEVEL1 COLLATE SQL_Latin1_General_CP1_CI_AI LIKE :level1 AND LEVEL3 COLLATE SQL_Latin1_General_CP1_CI_AI LIKE :level3) " +
                            "   OR (ITEMTYPEID IS NULL AND BillItems.LEVEL1 COLLATE SQL_Latin1_General_CP1_CI_AI LIKE :level1 " +
                            "and BillItems.LEVEL3 COLLATE SQL_Latin1_General_CP1_CI_AI LIKE :level3) " +
                            "GROUP BY BillItems.LEVEL1, BillItems.LEVEL3, ITEMTYPEID, " +
                            "BillItemTypes.TYPE1, BillItemTypes.TYPE2, BillItemTypes.TYPE3) A " +
                            "GROUP BY LEVEL1, LEVEL3, ITEMTYPEID, TYPE1, TYPE2, TYPE3, PROCESSTYPE) "
            );

            // PROCESSTYPE 3 lists level pairs now on the edited rule that appear nowhere in DATA.
            // The RIGHT JOIN counts every bill item with those levels, and the types are null.
            // UNION, not UNION ALL, drops identical rows.
            query.append(
                    "SELECT * From DATA " +
                            "UNION " +
                            "SELECT bi.LEVEL1, bi.LEVEL3,    NULL ITEMTYPEID,    NULL TYPE1,    NULL TYPE2,    NULL TYPE3,    COUNT (*) ITEMCOUNT,    3 AS PROCESSTYPE " +
                            "FROM BillItems bi RIGHT JOIN (" +
                            "SELECT LEVEL1, LEVEL3 FROM BillItems WHERE ITEMTYPEID IS NOT NULL AND ITEMTYPEID = :billItemTypeId " +
                            "EXCEPT " +
                            "SELECT LEVEL1, LEVEL3 FROM DATA" +
                            ") NOCHANGE ON bi.LEVEL1=NOCHANGE.LEVEL1 AND bi.LEVEL3=NOCHANGE.LEVEL3 " +
                            "GROUP BY bi.LEVEL1, bi.LEVEL3 ");
        } else {
            // A new rule at :order could only take items from rules after it or from unassigned
            // items, so only PROCESSTYPE 1 rows are produced. These LIKE comparisons carry no
            // explicit collation, so the column defaults apply.
            if (nonNull(billItemTypes.getOrder())) {
                map.addValue("order", billItemTypes.getOrder());
                query.append(
                        "SELECT BillItems.LEVEL1, BillItems.LEVEL3, ITEMTYPEID, " +
                                "       BillItemTypes.TYPE1 TYPE1, " +
                                "       BillItemTypes.TYPE2 TYPE2, " +
                                "       BillItemTypes.TYPE3 TYPE3, " +
                                "       Count(BillItems.LEVEL3) ITEMCOUNT, " +
                                "       1 AS PROCESSTYPE " +
                                "FROM BillItems " +
                                "         LEFT JOIN BillItemTypes ON BillItems.ITEMTYPEID=BillItemTypes.ID " +
                                "WHERE ITEMTYPEID in ( " +
                                "    SELECT ID " +
                                "    FROM BillItemTypes " +
                                "    WHERE [ORDER] > :order " +
                                "      AND LEVEL1 LIKE :level1 " +
                                "      AND LEVEL3 LIKE :level3 " +
                                ") OR (ITEMTYPEID IS NULL " +
                                "    AND BillItems.LEVEL1 LIKE :level1 " +
                                "    AND BillItems.LEVEL3 LIKE :level3) " +
                                "GROUP BY BillItems.LEVEL1, BillItems.LEVEL3, ITEMTYPEID, BillItemTypes.TYPE1, BillItemTypes.TYPE2, BillItemTypes.TYPE3");
            } else {
                throw new UnprocessableEntityException("Invalid Request, bill item type id or order must be specified.");
            }
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(map));
        // Types are read through getObject so that SQL NULL stays null instead of becoming 0. This
        // keeps PROCESSTYPE 3 rows and unassigned items distinguishable from type 0.
        return parameterJdbcTemplate.query(query.toString(), map, (rs, rowNum) -> BillItemTypes.builder()
                .level1(rs.getString("LEVEL1"))
                .level3(rs.getString("LEVEL3"))
                .type1(nonNull(rs.getObject("TYPE1")) ? rs.getInt("TYPE1") : null)
                .type2(nonNull(rs.getObject("TYPE2")) ? rs.getInt("TYPE2") : null)
                .type3(nonNull(rs.getObject("TYPE3")) ? rs.getInt("TYPE3") : null)
                .processType(rs.getInt("PROCESSTYPE"))
                .itemCount(rs.getInt("ITEMCOUNT"))
                .build());
    }
}
