/*
 * Looks up a company's stored column visibility for a report. It returns the stored column status
 * as a JSON object, or an empty object when nothing is stored.
 */
package com.evberex.communicationsuite.services.reports;

import com.evberex.communicationsuite.models.entities.reports.ReportOptionsCompanyEntity;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportOptionsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsCompanyService;

import java.util.List;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ReportOptionsCompanyService implements IReportOptionsCompanyService {
    private IReportOptionsCompanyRepository reportOptionsCompanyRepository;

    @Override
    public JSONObject getVisibility(Integer companyId, String reportId) {
        // Only the first matching row is used. Its column-status string must be a valid JSON
        // object, otherwise the JSONObject constructor throws.
        List<ReportOptionsCompanyEntity> entity = reportOptionsCompanyRepository.getOption(companyId, reportId);
        JSONObject result = new JSONObject();
        if(!entity.isEmpty()){
            result = new JSONObject(entity.get(0).getColumnStatus());
        }
        return result;
    }
}
