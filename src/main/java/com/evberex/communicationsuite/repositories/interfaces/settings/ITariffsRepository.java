/*
 * Declares tariff listings and lookups, some scoped by a PermissionEntity, name-based counts and
 * lookups, a maximum start date as a String, a history update from AddedTariffFee values, a
 * String-returning update and a tooltip data lookup.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.AddedTariffFee;
import com.evberex.communicationsuite.models.settings.TariffTooltipData;
import com.evberex.communicationsuite.models.settings.Tariffs;

import java.util.List;
import java.util.Set;

public interface ITariffsRepository {
    /**
     * The PermissionEntity argument is named areaId here; getTariff takes the same pair with an
     * Integer id.
     */
    List<Tariffs> getTariffs(Tariffs tariffs, PermissionEntity areaId);

    List<Tariffs> getTariffsList(Tariffs tariffs);

    List<Tariffs> getTariffsCostList(Tariffs tariffs);

    /**
     * Returns an Integer count for a name, while getTariffByName returns a single Tariffs object.
     */
    Integer countTariffExistenceByName(String name);

    Tariffs getTariffByName(String name);

    Tariffs getTariff(Integer id, PermissionEntity areaId);

    String getMaxStartDateByTariffId(Integer id);

    void updateTariffAndFeeHistory(List<AddedTariffFee> addedTariffFee, Integer id);

    /**
     * Returns a String rather than a count or flag.
     */
    String updateTariffs(Integer id, Tariffs tariffs);

    /**
     * Takes two Integer sets and a cmtsName String and returns a list of TariffTooltipData.
     */
    List<TariffTooltipData> getTariffDetailsForTooltip(Set<Integer> tariffIds, Set<Integer> tariffDetailIds, String cmtsName);
}
