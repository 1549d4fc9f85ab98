/*
 * Declares reading current tariff usage as a keyed map and storing tariff details for a user.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.TariffDetails;
import com.evberex.communicationsuite.models.settings.TariffsCurrentUsages;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ITariffsCurrentUsagesService {
    Map<String, Object> getTariffsCurrentUsage(TariffsCurrentUsages tariffsCurrentUsageViewModal, User user, String language);
    /**
     * The third argument avantajLi is a String, and failures are declared as RequestErrorResponse.
     */
    void storeTariffDetails(TariffDetails tariffDetail, User user, String avantajLi) throws RequestErrorResponse;
}
