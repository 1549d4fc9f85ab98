/*
 * Checks a user's page permission, then either reads tariff current-usage rows or stores one
 * tariff detail through the tariff-usage repository. Both public methods load the "messages"
 * bundle for the user's locale and the permission for the user and page, and require administrator
 * level for read or write respectively. storeTariffDetails inserts when id is 0 and updates
 * otherwise. Insert branches again on tariffId being null, 0 or another value, and each branch has
 * its own validation that gathers field errors into one map and throws them together. After any
 * store that does not throw, updateCurrentTariffs is called.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.TariffDetails;
import com.evberex.communicationsuite.models.settings.TariffsCurrentUsages;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ITariffsCurrentUsagesRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ITariffsCurrentUsagesService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TariffsCurrentUsagesService implements ITariffsCurrentUsagesService {

    private IPermissionsRepository permissionsRepository;
    private ITariffsCurrentUsagesRepository tariffsCurrentUsagesRepository;

    @Override
    public Map<String, Object> getTariffsCurrentUsage(TariffsCurrentUsages tariffs, User user, String pageId) {
        // The user's locale string builds the Locale, so every message in this call, including the
        // authorization error, comes out in that language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // A missing permission row counts as no access. readF is compared numerically with
        // ADMINISTRATOR's value, so only that level or higher can read.
        if (Objects.isNull(permissionEntity) || permissionEntity.getReadF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        Map<String, Object> response = new HashMap<>();
        // The permission entity is passed on so the repository query can depend on the caller's
        // permission.
        List<TariffsCurrentUsages> tariffsList = tariffsCurrentUsagesRepository.getTariffsCurrentUsages(tariffs, permissionEntity);
        response.put("general", tariffsList);

        return response;
    }

    @Override
    public void storeTariffDetails(TariffDetails tariffDetails, User user, String pageId) throws RequestErrorResponse {
        // This JSON object is used only for the missing-id error below; validation errors travel
        // in err instead.
        JSONObject response = new JSONObject();
        // err is shared by insert/update and the validators. It holds one message per field key,
        // so a later check on the same key replaces an earlier one.
        Map<String, String> err = new HashMap<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(permissionEntity) || permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // id is mandatory even for new records, because an id of 0 is what selects insertion.
        if (Objects.isNull(tariffDetails.getId())) {
            response.put("message", bundle.getString("Insufficient_Parameters"));
            throw new RequestErrorResponse(response);
        }

        // equals(0) autoboxes 0 to an Integer, so this matches only a boxed zero. Any other id,
        // including negatives, goes to update.
        if (tariffDetails.getId().equals(0))
            insert(tariffDetails, err, bundle);
        else
            update(tariffDetails, err, bundle);

        // Reached only when insert or update returned without throwing.
        tariffsCurrentUsagesRepository.updateCurrentTariffs();
    }

    /**
     * A null tariffId clears the stored detail via nullifyTariffDetails without any validation.
     * Otherwise the detail is validated and then written as given.
     */
    private void update(TariffDetails tariffDetails, Map<String, String> err, ResourceBundle bundle) throws RequestErrorResponse {
        if (Objects.isNull(tariffDetails.getTariffId()))
            tariffsCurrentUsagesRepository.nullifyTariffDetails(tariffDetails);
        else {
            validateTariffUpdates(tariffDetails, err, bundle);
            tariffsCurrentUsagesRepository.updateTariffDetails(tariffDetails);
        }
    }

    private void insert(TariffDetails tariffDetails, Map<String, String> err, ResourceBundle bundle) throws RequestErrorResponse {
        // Case 1, no tariff at all: only a package name is recorded.
        if (Objects.isNull(tariffDetails.getTariffId())) {
            if (!StringUtils.hasLength(tariffDetails.getPackageName()))
                err.put("packageName", bundle.getString("Insufficient_Parameters"));
            else if (tariffsCurrentUsagesRepository.doesTariffDetailPackageNameExist(tariffDetails.getPackageName()))
                err.put("packageName", bundle.getString("personnel_import_fail_this_record_already_exists_on_database"));

            // The error is thrown before any write, so a rejected request changes nothing.
            if (!err.isEmpty())
                throw new RequestErrorResponse(err, bundle.getString("Update_failed"));

            // The new detail row carries only the package name as dailyUsageItem; every
            // tariff-related field is explicitly null.
            tariffsCurrentUsagesRepository.insertTariffDetails(TariffDetails.builder()
                    .tariffId(null)
                    .type(null)
                    .volume(null)
                    .billItem(null)
                    .dailyUsageItem(tariffDetails.getPackageName())
                    .displayName(null)
                    .build());

            // Runs after the insert and removes the current-usage row with the same package name.
            tariffsCurrentUsagesRepository.deleteCurrentUsageByName(tariffDetails.getPackageName());
        } else if (tariffDetails.getTariffId().equals(0)) {
            validateUnknownTariffInsertion(tariffDetails, err, bundle);

            Integer tariffDetailId = tariffsCurrentUsagesRepository.insertTariffDetails(TariffDetails.builder()
                    .tariffId(tariffDetails.getTariffId())
                    .type(tariffDetails.getType())
                    .volume(tariffDetails.getVolume())
                    .billItem(null)
                    .dailyUsageItem(tariffDetails.getPackageName())
                    .displayName(tariffDetails.getDisplayName())
                    .build());

            // The id returned by the insert links the current-usage rows that have this package
            // name to the new detail.
            tariffsCurrentUsagesRepository.updateCurrentUsageTariffDetailId(tariffDetailId, tariffDetails.getPackageName());
        } else {
            // Case 3, a concrete tariffId: an existing detail with the same tariff, type and
            // volume is reused when present.
            validateKnownTariffInsertion(tariffDetails, err, bundle);

            TariffDetails dbTD = tariffsCurrentUsagesRepository.getTariffDetailByTariffIdTypeVolume(tariffDetails);

            // No matching detail exists, so a new one is inserted without a display name and then
            // linked to the usage rows.
            if (Objects.isNull(dbTD)) {
                Integer tariffDetailId = tariffsCurrentUsagesRepository.insertTariffDetails(TariffDetails.builder()
                        .tariffId(tariffDetails.getTariffId())
                        .type(tariffDetails.getType())
                        .volume(tariffDetails.getVolume())
                        .billItem(null)
                        .dailyUsageItem(tariffDetails.getPackageName())
                        .displayName(null)
                        .build());

                tariffsCurrentUsagesRepository.updateCurrentUsageTariffDetailId(tariffDetailId, tariffDetails.getPackageName());
            } else {
                // Only id and dailyUsageItem are set on this builder. The matched row is pointed
                // at this package name, and the usage rows are then linked to that row's id.
                tariffsCurrentUsagesRepository.updateTariffDetails(TariffDetails.builder()
                        .id(dbTD.getId())
                        .dailyUsageItem(tariffDetails.getPackageName())
                        .build());
                tariffsCurrentUsagesRepository.updateCurrentUsageTariffDetailId(dbTD.getId(), tariffDetails.getPackageName());
            }
        }
    }

    /**
     * Collects every update error before throwing. Null volume and type pass, and 0 passes because
     * only values below zero are rejected.
     */
    private void validateTariffUpdates(TariffDetails tariffDetails, Map<String, String> err, ResourceBundle bundle) throws RequestErrorResponse {
        if (!tariffsCurrentUsagesRepository.doesTariffDetailExist(tariffDetails.getId()))
            err.put("id", bundle.getString("Insufficient_Parameters"));

        // tariffId is unboxed here. update calls this only when it is non-null. A tariffId of 0
        // skips the tariff existence check.
        if (tariffDetails.getTariffId() != 0 && !tariffsCurrentUsagesRepository.doesTariffExist(tariffDetails.getTariffId()))
            err.put("tariffId", bundle.getString("Insufficient_Parameters"));

        if (Objects.nonNull(tariffDetails.getVolume()) && tariffDetails.getVolume() < 0)
            err.put("volume", MessageFormat.format(bundle.getString("parameter_should_be_positive_whole_number"),
                    "volume"));

        if (Objects.nonNull(tariffDetails.getType()) && tariffDetails.getType() < 0)
            err.put("packageType", MessageFormat.format(bundle.getString("parameter_should_be_positive_whole_number"),
                    "packageType"));

        if (tariffDetails.getTariffId() == 0 && StringUtils.hasLength(tariffDetails.getDisplayName()) &&
                tariffDetails.getDisplayName().toLowerCase(Locale.ENGLISH).equals("isim yok"))
            tariffDetails.setDisplayName(null);

        if (!err.isEmpty())
            throw new RequestErrorResponse(err, bundle.getString("Update_failed"));
    }

    /**
     * Requires a non-empty, not-yet-used package name and non-null, non-negative type and volume.
     * All failures are reported in one exception.
     */
    private void validateKnownTariffInsertion(TariffDetails tariffDetails, Map<String, String> err, ResourceBundle bundle) throws RequestErrorResponse {
        if (!StringUtils.hasLength(tariffDetails.getPackageName()))
            err.put("packageName", bundle.getString("Insufficient_Parameters"));
        else if (tariffsCurrentUsagesRepository.doesTariffDetailPackageNameExist(tariffDetails.getPackageName()))
            err.put("packageName", bundle.getString("personnel_import_fail_this_record_already_exists_on_database"));

        if (Objects.isNull(tariffDetails.getType()))
            err.put("packageType", bundle.getString("Insufficient_Parameters"));
        else if (tariffDetails.getType() < 0)
            err.put("packageType", MessageFormat.format(bundle.getString("parameter_should_be_positive_whole_number"),
                    "packageType"));

        if (Objects.isNull(tariffDetails.getVolume()))
            err.put("volume", bundle.getString("Insufficient_Parameters"));
        else if (tariffDetails.getVolume() < 0)
            err.put("volume", MessageFormat.format(bundle.getString("parameter_should_be_positive_whole_number"),
                    "volume"));

        if (!err.isEmpty())
            throw new RequestErrorResponse(err, bundle.getString("Update_failed"));
    }

    /**
     * Same checks as the known-tariff case, plus a required display name reported under the key
     * "visibleName".
     */
    private void validateUnknownTariffInsertion(TariffDetails tariffDetails, Map<String, String> err, ResourceBundle bundle) throws RequestErrorResponse {
        // hasLength fails only on null or empty, so a name of spaces passes. A passing "isim yok"
        // is turned into null rather than rejected.
        if (!StringUtils.hasLength(tariffDetails.getDisplayName()))
            err.put("visibleName", bundle.getString("Insufficient_Parameters"));
        else if (tariffDetails.getDisplayName().toLowerCase(Locale.ENGLISH).equals("isim yok"))
            tariffDetails.setDisplayName(null);

        if (!StringUtils.hasLength(tariffDetails.getPackageName()))
            err.put("packageName", bundle.getString("Insufficient_Parameters"));
        else if (tariffsCurrentUsagesRepository.doesTariffDetailPackageNameExist(tariffDetails.getPackageName()))
            err.put("packageName", bundle.getString("personnel_import_fail_this_record_already_exists_on_database"));

        if (Objects.isNull(tariffDetails.getType()))
            err.put("packageType", bundle.getString("Insufficient_Parameters"));
        else if (tariffDetails.getType() < 0)
            err.put("packageType", MessageFormat.format(bundle.getString("parameter_should_be_positive_whole_number"),
                    "packageType"));

        if (Objects.isNull(tariffDetails.getVolume()))
            err.put("volume", bundle.getString("Insufficient_Parameters"));
        else if (tariffDetails.getVolume() < 0)
            err.put("volume", MessageFormat.format(bundle.getString("parameter_should_be_positive_whole_number"),
                    "volume"));

        if (!err.isEmpty())
            throw new RequestErrorResponse(err, bundle.getString("Update_failed"));
    }

    /**
     * The only constructor, so Spring injects both repositories through it.
     */
    public TariffsCurrentUsagesService(final IPermissionsRepository permissionsRepository,
                                       final ITariffsCurrentUsagesRepository tariffsCurrentUsagesRepository) {
        this.permissionsRepository = permissionsRepository;
        this.tariffsCurrentUsagesRepository = tariffsCurrentUsagesRepository;
    }
}
