/*
 * Declares writes of report exports and email queue items, plus a lookup of an already queued
 * email by id and type, returned as a column map.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.reports.ReportExport;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IExportReportRepository {

    void insert(ReportExport exp, String type);
    Map<String, Object> alreadyQueuedEmail(Integer id, String type);
    /**
     * This overload adds a recipient address, the receiving User and a name to the export and its
     * type.
     */
    void insert(ReportExport exp, String type, String email, User received, String name);
    void insert(EmailQueueEntity newItem);
    
}
