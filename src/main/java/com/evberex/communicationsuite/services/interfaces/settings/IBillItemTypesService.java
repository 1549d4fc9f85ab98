/*
 * Declares operations on bill item types: list, store, edit and preview. Each takes the filter or
 * payload model, the acting User and a language string.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IBillItemTypesService {

    Map<String, Object> getBillItemTypes(
            BillItemTypes billItemTypes,
            User user,
            String language) throws BadRequestException;

    void storeBillItemTypes(
            BillItemTypes billItemTypes,
            User user,
            String language) throws BadRequestException;

    /**
     * The id of the item to edit comes as a separate last argument rather than from the payload
     * model.
     */
    void editBillItemTypes(
            BillItemTypes billItemTypes,
            User user,
            String language,
            Integer billItemTypeID) throws BadRequestException;


    /**
     * Unlike the other three methods, preview declares UnprocessableEntityException instead of
     * BadRequestException.
     */
    Map<String, Object> previewBillItemTypes(
            BillItemTypes billItemTypes,
            User user,
            String language) throws UnprocessableEntityException;

}
