/*
 * Returns operators from the Operator table, either all of them or only those of a given TYPE. The
 * WHERE clause and its parameter are added only when a type is supplied.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.options.Operators;
import com.evberex.communicationsuite.repositories.interfaces.options.IOperatorListRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class OperatorListRepository implements IOperatorListRepository, LoggerSupport {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<Operators> getOperatorList(Integer type) {
        // Stays empty when no type is given, matching the query without a placeholder.
        MapSqlParameterSource params = new MapSqlParameterSource();
        String query = "SELECT * FROM Operator";
        // A null type means no filter, so every operator row is returned.
        if (Objects.nonNull(type)) {
            // The placeholder is named operatorId but is compared with the TYPE column; the value
            // bound is the type argument.
            query += " WHERE TYPE = :operatorId";
            params.addValue("operatorId", type);
        }
        this.getLogger().debug("QUERY:: " + query);
        // Reads six named columns; getInt turns a NULL OPERATORID or TYPE into 0.
        return namedParameterJdbcTemplate.query(query, params,
                (resultSet, rowNum) -> Operators.builder()
                        .operatorId(resultSet.getInt("OPERATORID"))
                        .url(resultSet.getString("URL"))
                        .telNo(resultSet.getString("TELNO"))
                        .type(resultSet.getInt("TYPE"))
                        .areaCode(resultSet.getString("AREACODE"))
                        .name(resultSet.getString("NAME"))
                        .build());
    }

}
