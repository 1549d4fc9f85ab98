/*
 * Counts bill items per LEVEL1 and LEVEL3 pair and returns the most frequent pairs, optionally for
 * a single item type. getBillItemTypeInfo builds SQL text with named parameters. It limits rows to
 * lines billed within the last N months, using the subquery text from createDateRangeQuery. Each
 * result row is mapped to a BillItemTypes holding LEVEL1, LEVEL3 and the count.
 */
package com.evberex.communicationsuite.repositories.options.bill;

import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.repositories.interfaces.bill.IBillItemTypeInfoRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BillItemTypeInfoRepository implements IBillItemTypeInfoRepository, LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;


    @Override
    public List<BillItemTypes> getBillItemTypeInfo(BillItemTypes billItemTypes) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder("SELECT TOP (:top) LEVEL1 , LEVEL3, COUNT(LEVEL3) AS COUNT FROM BillItems WHERE ");
        StringBuilder grupBy = new StringBuilder("GROUP BY LEVEL1 , LEVEL3 ORDER BY COUNT DESC ");
        // The row limit is bound as a parameter and defaults to 50 when getTop is null.
        param.addValue("top", Objects.isNull(billItemTypes.getTop()) ? 50 : billItemTypes.getTop());
        LocalDate fromDate = LocalDate.now();
        // The range always ends today and reaches back getLast months, or 1 month when that is
        // null.
        int lastMonth = Objects.isNull(billItemTypes.getLast()) ? 1 : billItemTypes.getLast();
        // The clause is left ending in "AND", so both branches below must append a predicate
        // before the GROUP BY text.
        query.append(" LINEID IN (").append(createDateRangeQuery(fromDate, lastMonth)).append(") AND ");
        if(Objects.nonNull(billItemTypes.getId())){
            param.addValue("id", billItemTypes.getId());
            query.append(" ITEMTYPEID = :id ").append(grupBy);
        } else {
            // With no id, "1 = 1" completes the dangling AND so the grouped query stays valid and
            // covers every item type.
            query.append(" 1 = 1 ").append(grupBy);
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));

        // Results come back ordered by count descending. Each built BillItemTypes sets only
        // level1, level3 and count.
        return parameterJdbcTemplate.query(
                query.toString(),
                param,
                (rs, rowNum) ->
                        BillItemTypes.builder()
                                .level1(rs.getString("LEVEL1"))
                                .level3(rs.getString("LEVEL3"))
                                .count(rs.getInt("COUNT"))
                                .build()
        );

    }
    /**
     * Returns SELECT text, not a parameter, with both dates inlined as quoted yyyy-MM-dd literals.
     * BETWEEN includes both ends. minusMonths clamps to the month's last valid day, so the 31st
     * minus one month in a 30-day month gives the 30th.
     */
    public static StringBuilder createDateRangeQuery(LocalDate currentDate, Integer lastMonths) {
        int x = Objects.isNull(lastMonths) ? 1 : lastMonths;
        LocalDate startDate = currentDate.minusMonths(x);

        // Format dates for SQL query
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String formattedStartDate = startDate.format(formatter);
        String formattedEndDate = currentDate.format(formatter);

        // Build the SQL query
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ID FROM Lines WHERE BILLDATE BETWEEN '").append(formattedStartDate).append("' AND '").append(formattedEndDate).append("'");

        return queryBuilder;
    }
    /**
     * Trims the value and turns * into the SQL LIKE wildcard % and ? into _. For example, " ab*c?
     * " becomes "ab%c_". Null input yields an empty string.
     */
    protected static String replaceParams(String value) {
        String newValue = "";
        if (Objects.nonNull(value)) {
            newValue = value.trim().replace("*", "%").replace("?", "_");
        }
        return newValue;
    }

    public BillItemTypeInfoRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
