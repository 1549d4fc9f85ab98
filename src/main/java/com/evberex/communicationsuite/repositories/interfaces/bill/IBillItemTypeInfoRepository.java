/*
 * Declares one query that takes a BillItemTypes value and returns a list of BillItemTypes.
 */
package com.evberex.communicationsuite.repositories.interfaces.bill;

import com.evberex.communicationsuite.models.settings.BillItemTypes;

import java.util.List;

public interface IBillItemTypeInfoRepository {
    List<BillItemTypes> getBillItemTypeInfo(BillItemTypes billItemTypes);
}
