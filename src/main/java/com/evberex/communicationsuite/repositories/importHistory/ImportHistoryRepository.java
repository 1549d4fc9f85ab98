/*
 * Reads import history rows over JDBC with named parameters, either as a whole row or only their
 * HEADERS JSON, and pulls column keys out of that JSON with SQL Server OPENJSON. The two
 * key-extraction methods run the same nested OPENJSON query: one against a stored row's HEADERS,
 * the other against JSON text the caller passes in. All methods share the one
 * NamedParameterJdbcTemplate given to the constructor.
 */
package com.evberex.communicationsuite.repositories.importHistory;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportHistoryEntity;
import com.evberex.communicationsuite.repositories.interfaces.importHistory.IImportHistoryRepository;

import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ImportHistoryRepository implements IImportHistoryRepository {


  private NamedParameterJdbcTemplate parameterJdbcTemplate;

  @Override
  public List<String> getHeadersById(Integer id) {
    // Takes the value of the top-level db_column key from HEADERS, splits it into its elements,
    // then returns the keys of each element. For HEADERS {"db_column":[{"NAME":1},{"PHONE":2}]}
    // the result is NAME, PHONE.
    String query =
        " SELECT Keys.[key] "
            + "FROM (SELECT x.[Value] AS valuess2 "
            + "FROM OPENJSON((SELECT valuess "
            + "FROM (SELECT x.[Key] AS keys, "
            + "x.[Value] AS valuess "
            + "FROM OPENJSON((SELECT HEADERS FROM ImportHistory WHERE IMPORTID = :id), '$') AS x) A "
            + "WHERE A.keys = 'db_column' "
            + "), '$') AS x) t "
            + "CROSS APPLY (SELECT [key] [key] FROM OPENJSON(t.valuess2)) Keys ";

    MapSqlParameterSource param = new MapSqlParameterSource();
    param.addValue("id", id);

    return parameterJdbcTemplate.queryForList(query, param, String.class);
  }

  @Override
  public List<String> getHeadersByWithString(String json) {
    // Runs the same extraction as getHeadersById on the JSON bound to :header, so no table is
    // read.
    String query =
        " SELECT Keys.[key] "
            + "FROM (SELECT x.[Value] AS valuess2 "
            + "FROM OPENJSON((SELECT valuess "
            + "FROM (SELECT x.[Key] AS keys, "
            + "x.[Value] AS valuess "
            + "FROM OPENJSON((SELECT :header), '$') AS x) A "
            + "WHERE A.keys = 'db_column'), '$') AS x) t "
            + "CROSS APPLY (SELECT [key] [key] FROM OPENJSON(t.valuess2)) Keys ";

    MapSqlParameterSource param = new MapSqlParameterSource();
    param.addValue("header", json);

    return parameterJdbcTemplate.queryForList(query, param, String.class);
  }

  @Override
  public String getColumnHeader(Integer importId) {
    final String myQuery = "SELECT HEADERS FROM ImportHistory WHERE IMPORTID = :importId ";
    final MapSqlParameterSource param = new MapSqlParameterSource();

    param.addValue("importId", importId);

    // queryForObject throws EmptyResultDataAccessException when no row has this id, and it reaches
    // the caller unchanged.
    return this.parameterJdbcTemplate.queryForObject(myQuery, param, String.class);
  }

  @Override
  public ImportHistoryEntity getImportHistoryById(Integer importId) {

    String query = "SELECT * FROM ImportHistory WHERE IMPORTID = :importId";

    MapSqlParameterSource param = new MapSqlParameterSource();
    param.addValue("importId", importId);

    try {
      // Numeric columns are read with getLong, getShort and getInt, which give 0 for SQL NULL.
      return parameterJdbcTemplate.queryForObject(
          query,
          param,
          (rs, rowNum) ->
              ImportHistoryEntity.builder()
                  .importId(rs.getLong("IMPORTID"))
                  .userId(rs.getLong("USERID"))
                  .type(rs.getShort("TYPE"))
                  .headers(rs.getString("HEADERS"))
                  .autoUpdateSourceId(rs.getInt("AUTOUPDATESOURCEID"))
                  .build());
    } catch (EmptyResultDataAccessException e) {
      // A missing import id gives null rather than an exception, so callers must check the result.
      return null;
    }
  }

  public ImportHistoryRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
    this.parameterJdbcTemplate = parameterJdbcTemplate;
  }
}
