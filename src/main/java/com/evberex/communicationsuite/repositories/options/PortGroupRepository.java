/*
 * Lists port groups as filter options whose text combines the group name with its country and area
 * code, sorted by that text.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.options.PortGroup;
import com.evberex.communicationsuite.repositories.interfaces.options.IPortGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class PortGroupRepository implements IPortGroupRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    @Override
    public List<PortGroup> findAll() {
        // Builds the display label in SQL, e.g. name 'G1', country code 1 and area code 555 give
        // 'G1 (+1 555)'; PORTGROUPNO becomes the option value.
        String query = "SELECT CONCAT(PORTGROUPNAME, ' (+', COUNTRYCODE, ' ', AREACODE, ')') AS PORTGROUPNAME, PORTGROUPNO FROM Portgroups ORDER BY PORTGROUPNAME ASC";
        this.getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.query(query,
                (resultSet, rowNum) -> PortGroup.builder()
                        .text(resultSet.getString("PORTGROUPNAME").trim())
                        .value(resultSet.getLong("PORTGROUPNO"))
                        .build());
    }
}
