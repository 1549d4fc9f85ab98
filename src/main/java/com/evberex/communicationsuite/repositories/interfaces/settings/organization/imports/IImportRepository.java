/*
 * Declares general import lookups: a column-match fetch by id, a boolean per-user permission
 * check, an update time returned as a String, and a parameterless checksum removal.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.models.entities.table.ColumnMatchEntity;

public interface IImportRepository {
    ColumnMatchEntity getColumnMatchById(Integer columnMatchId);

    boolean userHasPermissionAutoUpdateCompany(Integer userId);

    String getUpdateTimeById(Integer id);

    void removeChecksumForOrganizationUpdate();
}
