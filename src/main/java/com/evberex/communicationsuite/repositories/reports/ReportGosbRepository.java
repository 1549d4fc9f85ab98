/*
 * Runs the GOSB_Rapor stored procedure over a date range taken from a call-list report request and
 * turns each result row into a company package cost entity.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.evberex.communicationsuite.models.entities.reports.GosbCompanyPackageReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportGosbRepository;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ReportGosbRepository implements IReportGosbRepository {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public ReportGosbRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<GosbCompanyPackageReportEntity> getCostReport(final CallListReportRequest request) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();

        // These keys must match the :starttime and :endtime placeholders in the EXECUTE text
        // below.
        parameters.addValue("starttime", request.getDateStart());
        parameters.addValue("endtime", request.getDateEnd());

        // The request's start and end values are bound as given, without conversion, to @starttime
        // and @endtime. Every column, including durations and costs, is read with getString, so
        // numbers keep whatever text form the driver returns; SITENAME fills companyName. An empty
        // result set gives an empty list.
        return namedParameterJdbcTemplate.query("EXECUTE GOSB_Rapor @starttime = :starttime, @endtime= :endtime", parameters, (resultSet, resultSetIdx) -> GosbCompanyPackageReportEntity.builder()
                .companyName(resultSet.getString("SITENAME"))
                .defaultPackage(resultSet.getString("DEFAULTPACKAGE"))
                .packageDuration(resultSet.getString("PACKAGEDUR"))
                .packageCost(resultSet.getString("PACKAGECOST"))
                .internationalDuration(resultSet.getString("INTDUR"))
                .internationalCost(resultSet.getString("INTCOST"))
                .otherDuration(resultSet.getString("OTHERDUR"))
                .otherCost(resultSet.getString("OTHERCOST"))
                .totalDuration(resultSet.getString("TOTALDUR"))
                .totalCost(resultSet.getString("TOTALCOST"))
                .abysisCost(resultSet.getString("ABYSISCOST"))
                .build());
    }
}
