/*
 * Declares listing, storing, editing, lookup by Integer id and previewing of BillItemTypes, each
 * taking or returning that model, plus an Integer maximum order value.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.BillItemTypes;

import java.util.List;

public interface IBillItemTypesRepository {
    List<BillItemTypes> getBillItemTypes(BillItemTypes billItemType);

    List<BillItemTypes> getBillItemTypesWithNewItems(BillItemTypes billItemType);

    void storeBillItemTypes(BillItemTypes billItemType);

    void editBillItemTypes(Integer typeId, BillItemTypes billItemType);

    BillItemTypes findById(Integer typeId);

    Integer maxOrder();

    /**
     * The only member here with a throws clause: it declares UnprocessableEntityException, which
     * callers must handle or propagate if that type is checked.
     */
    List<BillItemTypes> previewBillItems(BillItemTypes billItemType) throws UnprocessableEntityException;
}
