/*
 * Reads per-report column settings for a company, combining the company's own rows with the shared
 * rows stored under company ID 0.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.evberex.communicationsuite.models.entities.reports.ReportOptionsCompanyEntity;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportOptionsCompanyRepository;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ReportOptionsCompanyRepository implements IReportOptionsCompanyRepository {

    private NamedParameterJdbcTemplate jdbcTemplate;

    public ReportOptionsCompanyRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<ReportOptionsCompanyEntity> getOption(final Integer companyId, final String reportId) {
        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("companyId", companyId);
        params.addValue("reportId", reportId);

        // Returns both company-specific rows and COMPANYID = 0 rows in no set order, so a caller
        // sees the default and the company's own setting side by side. With a null companyId the
        // equality is never true, and only the ID 0 rows come back.
        final String sql = "SELECT * FROM ReportOptionsCompany WHERE (COMPANYID = :companyId OR COMPANYID = 0) AND REPORTID = :reportId";

        return jdbcTemplate.query(sql, params, (resultSet, resultSetIdx) -> ReportOptionsCompanyEntity.builder()
                .companyId(resultSet.getInt("COMPANYID"))
                .reportId(resultSet.getString("REPORTID"))
                .columnStatus(resultSet.getString("COLUMNSTATUS"))
                .build());
    }
}
