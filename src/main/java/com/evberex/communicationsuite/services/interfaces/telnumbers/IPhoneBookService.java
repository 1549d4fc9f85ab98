/*
 * Declares phone-book lookups and edits. getCardList filters cards by a search key and a phonebook
 * company id, two further methods list companies and labels, and editTelNumbers changes one
 * telephone number from a request entity. The lookups answer with maps keyed by String.
 */
package com.evberex.communicationsuite.services.interfaces.telnumbers;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookRequestEntity;

import java.util.Map;

public interface IPhoneBookService {

    Map<String, Object> getCardList(String searchKey, Integer phonebookCompanyId);

    Map<String, Object> getPhonebookCompanies();

    Map<String, Object> getPhonebookLabels();


    /**
     * Besides UnprocessableEntityException, callers must handle DoesContinueImportException, which
     * this edit also declares.
     */
    void editTelNumbers(Integer telNumberId,  PhoneBookRequestEntity requestEntity) throws UnprocessableEntityException, DoesContinueImportException;
}
