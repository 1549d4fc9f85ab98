/*
 * Declares lookups for import history: header names by numeric id or by a header string, a single
 * column header, and one history record by item id.
 */
package com.evberex.communicationsuite.repositories.interfaces.importHistory;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportHistoryEntity;

import java.util.List;

public interface IImportHistoryRepository {

    List<String> getHeadersById(Integer headerArrayString);

    String getColumnHeader(Integer columnId);

    List<String> getHeadersByWithString(String headerArrayString);

    ImportHistoryEntity getImportHistoryById(Integer itemId);
}
