/*
 * Declares the data-access contract for phonebook imports; no behavior lives in this interface.
 * Five of its eight operations take an Integer import id. importControlPhonebook instead takes a
 * list of TemporaryControlPhonebookEntity rows, the request and the acting User, and returns
 * generic String-to-Object maps. deleteSearchColumnsForPhonebookImports is keyed by company id.
 */
package com.evberex.communicationsuite.repositories.interfaces.telnumbers;

import com.evberex.communicationsuite.models.entities.table.TemporaryPhoneBookEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.telnumbers.TemporaryControlPhonebookEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

public interface IImportPhonebookRepository {
    List<Map<String, Object>> importControlPhonebook(List<TemporaryControlPhonebookEntity> list,
                                                     ImportOrganizationRequest request, User user);

    List<TemporaryControlPhonebookEntity> getImportPhonebook(Integer importId);

    void addColumnCheck(ImportOrganizationRequest request);

    void deletePhonebook(Integer importId);

    List<TemporaryPhoneBookEntity> getListByImportId(Integer importId);

    /**
     * Takes errorNo as well as the import id and returns the same TemporaryPhoneBookEntity type as
     * getListByImportId.
     */
    List<TemporaryPhoneBookEntity> getErroneousListByImportId(Integer importId, Integer errorNo);

    List<TemporaryPhoneBookEntity> save(Integer importId);

    void deleteSearchColumnsForPhonebookImports(Integer companyId);
}
