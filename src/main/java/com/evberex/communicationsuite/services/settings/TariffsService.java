/*
 * Serves tariff reads and updates behind page permissions. Reads need at least USER read level,
 * and updating needs ADMINISTRATOR write level on the "settings.tariffs" page. getTariffsList
 * shapes tariffs into text/value/type maps for selection lists, and adds fee and cost fields when
 * a GSM number is given. updateTariff rejects added fees whose start dates repeat or are not later
 * than the latest stored start date, writes the fee history, and then writes the tariff itself.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.AddedTariffFee;
import com.evberex.communicationsuite.models.settings.Tariffs;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ITariffsRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ITariffsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TariffsService implements ITariffsService {
    private IPermissionsRepository permissionsRepository;
    private ITariffsRepository tariffsRepository;

    @Override
    public Map<String, Object> getTariffs(Tariffs tariffs, User user, String pageId) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Listing is open to USER level and above, which is lower than the administrator level
        // needed for changes.
        if (Objects.isNull(permissionEntity) || permissionEntity.getReadF() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        Map<String, Object> response = new HashMap<>();
        List<Tariffs> tariffsList = tariffsRepository.getTariffs(tariffs, permissionEntity);
        response.put("general", tariffsList);

        return response;
    }

    @Override
    public List<Map<String, Object>> getTariffsList(Tariffs tariffs, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The page id is fixed to "settings.tariffs" instead of taken from the caller, so list
        // access follows the tariffs page permission.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                "settings.tariffs");

        if (Objects.isNull(permissionEntity) || permissionEntity.getReadF() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        List<Map<String, Object>> tariffsListData = new ArrayList<>();
        List<Tariffs> tariffsList = tariffsRepository.getTariffsList(tariffs);

        // When a GSM number is given, entries come from the cost list and carry fee and cost
        // fields. Otherwise only text, value and type are returned.
        if (Objects.nonNull(tariffs.getGsmNo())) {
            List<Tariffs> tariffsCostList = tariffsRepository.getTariffsCostList(tariffs);

            for (Tariffs tariff : tariffsCostList) {
                Map<String, Object> formattedTariff = new HashMap<>();

                formattedTariff.put("text", tariff.getName());
                formattedTariff.put("value", tariff.getId());
                formattedTariff.put("type", tariff.getPackageType());
                formattedTariff.put("package_fee", tariff.getPackageFee());
                formattedTariff.put("cost_until_bill", tariff.getCostUntilBill());

                // cost_after_bill is added only for tariffs whose recurring value is 0. For any
                // other value the key is absent, not null.
                if (tariff.getRecurring().equals(0))
                    formattedTariff.put("cost_after_bill", tariff.getCostAfterBill());

                tariffsListData.add(formattedTariff);
            }
        } else {
            for (Tariffs tariff : tariffsList) {
                Map<String, Object> formattedTariff = new HashMap<>();

                formattedTariff.put("text", tariff.getName());
                formattedTariff.put("value", tariff.getId());
                formattedTariff.put("type", tariff.getPackageType());

                tariffsListData.add(formattedTariff);
            }
        }

        return tariffsListData;
    }

    @Override
    public Tariffs getTariffsById(Integer tariffsId, User user, String pageId) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Reading a single tariff needs read level USER or above, as listing does.
        if (Objects.isNull(permissionEntity) || permissionEntity.getReadF() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // The permission entity is passed on so the repository can apply it when fetching the
        // tariff.
        Tariffs tariffs = tariffsRepository.getTariff(tariffsId, permissionEntity);

        // A tariff not returned for this id and permission becomes a BadRequestException with the
        // localized "record_not_found" message.
        if (Objects.isNull(tariffs))
            throw new BadRequestException(bundle.getString("record_not_found"));

        return tariffs;
    }

    @Override
    public String updateTariff(Tariffs tariffs, Integer tariffId) throws BadRequestException {
        // The user comes from the request context, not a parameter, so this needs a context
        // already set up for the current call.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                "settings.tariffs");

        if (Objects.isNull(permissionEntity) || permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // Without added fees, the date checks and fee history are skipped, and only the tariff
        // fields are updated.
        if (Objects.nonNull(tariffs.getAddedTariffFee())) {
            Set<String> uniqueDates = tariffs.getAddedTariffFee().stream()
                    .map(AddedTariffFee::getStartDate)
                    .collect(Collectors.toSet());

            // A set drops repeated start dates, so a smaller set means duplicates. Example: three
            // fees starting on A, B and A give the set {A, B} of size 2, which is less than 3, so
            // the request is rejected.
            if (uniqueDates.size() < tariffs.getAddedTariffFee().size())
                throw new BadRequestException(bundle.getString("duplicate_start_date"));

            String maxExistingStartDate = tariffsRepository.getMaxStartDateByTariffId(tariffId);

            for (AddedTariffFee fee : tariffs.getAddedTariffFee()) {
                // Start dates are compared as strings with compareTo, and a date equal to the
                // stored maximum is rejected too. Example: with stored maximum M, a fee starting
                // at M gives 0 and fails.
                if (fee.getStartDate().compareTo(maxExistingStartDate) <= 0)
                    throw new BadRequestException(bundle.getString("past_date_not_allowed"));
            }

            // The fee history is written before the tariff update below.
            tariffsRepository.updateTariffAndFeeHistory(tariffs.getAddedTariffFee(), tariffId);
        }

        return tariffsRepository.updateTariffs(tariffId, tariffs);
    }

    public TariffsService(final IPermissionsRepository permissionsRepository,
                          final ITariffsRepository tariffsRepository) {
        this.permissionsRepository = permissionsRepository;
        this.tariffsRepository = tariffsRepository;
    }
}
