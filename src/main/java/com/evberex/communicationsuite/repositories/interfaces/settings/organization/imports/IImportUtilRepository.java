/*
 * Declares import helpers shared across kinds: column matching, import history creation, error
 * recording and temporary cleanup.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.models.entities.table.ColumnMatchEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IImportUtilRepository {
    /**
     * Combines the string list, user, import type id and sharing type id into one
     * ColumnMatchEntity.
     */
    ColumnMatchEntity checkColumn(List<String> lstColumnValue, User user, Integer importTypeId, Integer columnSharingTypeId);

    Integer insertImportHistoryByUser(User user, Integer importTypeId);
    /**
     * Takes a Long id but returns an Integer.
     */
    Integer getImportTypeById (Long id);

    Integer insertImportHistoryBySource(Integer sourceImportId, String fileName, String includedFiles);

    void updateErrorReason(Integer importId, String errorReason);


    boolean isFileSeen(Integer importId, Integer companyId, String file);

    void removeTempByImportId(Integer importUsageReq);
}
