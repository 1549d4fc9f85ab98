/*
 * Declares tariff lookups as a map, as a row list or as one Tariffs object by id, plus a tariff
 * update.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.Tariffs;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

public interface ITariffsService {
    Map<String, Object> getTariffs(Tariffs tariffs, User user, String language);

    List<Map<String, Object>> getTariffsList(Tariffs tariffs, User user);

    Tariffs getTariffsById(Integer id, User user, String language) throws BadRequestException;

    /**
     * Takes an Integer active value alongside the model, returns a String, and may throw
     * BadRequestException.
     */
    String updateTariff(Tariffs tariffs, Integer active) throws BadRequestException;
}
