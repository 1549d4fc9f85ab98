/*
 * Records import timings on the ImportHistory row whose IMPORTID matches, using the
 * NamedParameterJdbcTemplate passed to the constructor; each setter issues one parameterised
 * UPDATE of a single duration column.
 */
package com.evberex.communicationsuite.utilities.importOrganization;

import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportDuration;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ImportDuration implements IImportDuration {
    // For dependency injection
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * The row count returned by update is discarded, so an importId with no matching row changes
     * nothing and raises no error.
     */
    @Override
    public void setControlDuration(Integer importId, long controlDuration) {
        String sql = "UPDATE ImportHistory SET CONTROLDURATION = :executionDuration WHERE IMPORTID = :importId ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("executionDuration",controlDuration);
        param.addValue("importId",importId);
        namedParameterJdbcTemplate.update(sql,param);
    }

    /**
     * Writes SAVEDURATION the same way; the primitive int id means callers cannot pass null here,
     * unlike setControlDuration.
     */
    @Override
    public void setSaveDuration(int importId, long saveDuration) {
        String sql = "UPDATE ImportHistory SET SAVEDURATION = :executionDuration WHERE IMPORTID = :importId ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("executionDuration",saveDuration);
        param.addValue("importId",importId);
        namedParameterJdbcTemplate.update(sql,param);
    }

    /**
     * The only assignment of the template; Spring supplies it through this single constructor.
     */
    public ImportDuration(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
