/*
 * Lists the ports belonging to a set of port groups as filter options, with the port ID as value
 * and the port number plus country and area code as text.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.repositories.interfaces.options.IPortRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class PortRepository implements IPortRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<GenericFilterModal> getPorts(List<Integer> ports) {
        // Despite the parameter name, the list is matched against PORTGROUPNO, so callers pass
        // port group numbers, not port IDs.
        String query = "SELECT PORTID, CONCAT(PORTNO, ' (+', COUNTRYCODE, ' ', PORTAREACODE, ')') AS PORTNO FROM Portinfo WHERE PORTGROUPNO IN (:ports)";
        MapSqlParameterSource params = new MapSqlParameterSource();

        // Binding a List lets NamedParameterJdbcTemplate expand :ports into one placeholder per
        // element, e.g. [3, 5] becomes IN (?, ?).
        params.addValue("ports", ports);
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(params));
        // Text follows the PortGroupRepository pattern, e.g. PORTNO '100', country 1, area 555
        // give '100 (+1 555)'; value is PORTID as an int.
        return jdbcTemplate.query(query, params,
                (resultSet, i) -> GenericFilterModal.builder()
                        .text(resultSet.getString("PORTNO"))
                        .value(resultSet.getInt("PORTID"))
                        .build());
    }
}
