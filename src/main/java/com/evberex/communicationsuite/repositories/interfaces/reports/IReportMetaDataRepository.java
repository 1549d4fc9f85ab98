/*
 * Declares one lookup returning ReportMetaDataEntity rows selected by a table name string.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports;

import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;

import java.util.List;

public interface IReportMetaDataRepository {

    List<ReportMetaDataEntity> getReportMeta(String tableName);
}
