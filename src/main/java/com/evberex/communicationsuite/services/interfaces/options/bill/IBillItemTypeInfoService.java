/*
 * Declares building a string-keyed map of information from a BillItemTypes value and a referenced
 * organization User.
 */
package com.evberex.communicationsuite.services.interfaces.options.bill;

import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IBillItemTypeInfoService {
    Map<String, Object> getBillItemTypeInfo(BillItemTypes billItemTypes, User refOrganization);
}
