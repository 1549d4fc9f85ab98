/*
 * Declares one lookup returning ReportOptionsCompanyEntity rows for an Integer company id and a
 * username.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports;

import com.evberex.communicationsuite.models.entities.reports.ReportOptionsCompanyEntity;

import java.util.List;

public interface IReportOptionsCompanyRepository {

    List<ReportOptionsCompanyEntity> getOption(Integer companyId, String username);

}
