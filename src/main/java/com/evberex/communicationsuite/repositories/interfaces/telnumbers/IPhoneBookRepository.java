/*
 * Declares the phonebook data-access contract; no behavior lives in this interface. The reads
 * return entity lists: a listing driven by an order string, an offset and organization ids, plus
 * companies and labels. Most writes return void. Two lookups resolve OrganizationIdModel values,
 * one from a company id and a telephone-number id, the other from a group id and a user id.
 */
package com.evberex.communicationsuite.repositories.interfaces.telnumbers;

import com.evberex.communicationsuite.models.OrganizationIdModel;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookRequestEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneNumberFieldsEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhonebookCompaniesEntity;
import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;

import java.util.ArrayList;
import java.util.List;

public interface IPhoneBookRepository {
    List<PhoneBookEntity> getEntityList(String order, Integer offset, List<Integer> organizationIds);

    List<PhonebookCompaniesEntity> getPhonebookCompanies();

    List<TelNumberEntity> getPhonebookLabels();

    Boolean doesImportContinue();

    /**
     * Takes the company id as a String but returns an Integer, while
     * getOrganizationsByTelNumbersId takes its company id as an Integer.
     */
    Integer setTelNoCompany(String companyId);

    /**
     * Requires a concrete ArrayList, so a caller that holds another List type must copy it into
     * one first.
     */
    void deletePhoneNumber(ArrayList<Integer> deletePhoneNumber);

    void editLabel(PhoneNumberFieldsEntity phoneNumberFieldsModel);

    TelNumbersEntity getTelNumberRecord(Integer telNumberId);

    /**
     * The only String-returning method here; it receives both the stored TelNumbersEntity and the
     * incoming PhoneBookRequestEntity.
     */
    String buildDescription(TelNumbersEntity telNumbersEntities, PhoneBookRequestEntity phoneBookRequest);

    void editRecords(Integer id, PhoneBookRequestEntity phoneBookRequest);

    /**
     * Takes the company id as an Integer, the extension as a String and the table id separately
     * from the entity.
     */
    void insertTelNumber(TelNumberEntity telNumberEntity, Integer tableId, PhoneBookRequestEntity phoneBookRequest,
                         String extension, Integer companyId);

    OrganizationIdModel getOrganizationsByTelNumbersId(Integer companyId, Integer telNumberId);

    List<OrganizationIdModel> getOrganizationsByGroupId(Integer groupId, Integer userID);
}
