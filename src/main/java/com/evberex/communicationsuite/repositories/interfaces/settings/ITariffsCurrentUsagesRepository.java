/*
 * Declares tariff current-usage listing filtered by a PermissionEntity, existence checks by id and
 * package name, insert, update and nullify of TariffDetails returning Integer values, and usage
 * updates keyed by package name.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.TariffDetails;
import com.evberex.communicationsuite.models.settings.TariffsCurrentUsages;

import java.util.List;

public interface ITariffsCurrentUsagesRepository {
    List<TariffsCurrentUsages> getTariffsCurrentUsages(TariffsCurrentUsages tariffsCurrentUsages, PermissionEntity tariffsCurrentUsagePermission);

    boolean doesTariffExist(Integer id);

    boolean doesTariffDetailExist(Integer tariffUsagePacketDetailId);

    /**
     * Takes a TariffDetails object as the whole lookup key and returns a single TariffDetails.
     */
    TariffDetails getTariffDetailByTariffIdTypeVolume(TariffDetails tariffDetails);

    boolean doesTariffDetailPackageNameExist(String packageName);

    Integer insertTariffDetails(TariffDetails tariffDetails);

    Integer updateTariffDetails(TariffDetails tariffDetails);

    Integer nullifyTariffDetails(TariffDetails tariffDetails);

    /**
     * Parameterless and void; callers receive no count of affected rows.
     */
    void updateCurrentTariffs();

    void deleteCurrentUsageByName(String packageName);

    /**
     * Takes the new detail id first and the package name second; declared void, so nothing reports
     * how many rows changed.
     */
    void updateCurrentUsageTariffDetailId(Integer newId, String packageName);
}
