/*
 * Builds the data for a call-list popup of the performance report from an encrypted selector: it
 * decrypts a numeric column, the unit id and the unit type, reads two page permissions and a
 * department aggregation setting, and lets ContactReportUtil adjust the selector. The end date may
 * be moved back to yesterday before the repository query runs. The returned map holds the rows,
 * header names from HeaderUtility, a flag list marking date columns, and a title from the
 * decrypted payload.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.google.common.primitives.Booleans;
import com.evberex.communicationsuite.enums.TimeUnitEnums;
import com.evberex.communicationsuite.models.DecryptedPerformanceReportUtilEntity;
import com.evberex.communicationsuite.models.entities.PerformanceReportStatisticEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPerformanceReportStatisticRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IPerformanceReportStatisticService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.HashHelper;
import com.evberex.communicationsuite.utilities.HeaderUtility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class PerformanceReportStatisticService implements IPerformanceReportStatisticService {

    private HashHelper hashHelper;
    private HeaderUtility headerUtility;
    private ContactReportUtil contactReportUtil;
    private IPermissionsRepository permissionsRepository;
    private IPropertiesRepository propertiesRepository;
    private IPerformanceReportStatisticRepository performanceReportStatisticRepository;


    @Override
    public Map<Object, Object> getRelatedCalls(CallListReportRequest request, User user) {

        // getBundle throws MissingResourceException when no "messages" bundle matches the user's
        // locale language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        DecryptedPerformanceReportUtilEntity decryptedPerformanceReportUtilEntity = new DecryptedPerformanceReportUtilEntity();
        Map<Object, Object> result = new HashMap<>();

        // The permission results may be null and are passed to the repository untouched.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(
                user.getUserId(), "report.grid.number.site");

        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(
                user.getUserId(), "phonebook");

        // A missing key makes org.json get throw JSONException, and a non-numeric value makes
        // parseInt throw, so a bad payload stops the request before querying. Here the column is
        // parsed as an integer, unlike the string column of the Nuxt service.
        JSONObject decryptedObject = hashHelper.decrypt(request.getEncryptedData());
        decryptedPerformanceReportUtilEntity.setColumn(Integer.parseInt(decryptedObject.get("column").toString()));
        decryptedPerformanceReportUtilEntity.setUnitId(Integer.parseInt(decryptedObject.get("unit_id").toString()));
        decryptedPerformanceReportUtilEntity.setUnitType(Integer.parseInt(decryptedObject.get("unit_type").toString()));
        decryptedPerformanceReportUtilEntity.setDepartmentAgg(Integer.parseInt(propertiesRepository.findByKey("WillAggregateWorkForDepartment").getValue()));
        // Runs after every selector field is set and before the query, so any change it makes to
        // the selector reaches getCallList.
        contactReportUtil.resetClickableColumns(decryptedPerformanceReportUtilEntity);
        // Has to precede the query because it overwrites the request's end date in place.
        timeWithoutToday(request);

        List<PerformanceReportStatisticEntity> data = performanceReportStatisticRepository.getCallList(request, decryptedPerformanceReportUtilEntity, readF, phoneBookPermission);

        // One flag per output column, in header order: only the second column is flagged as a
        // date.
        ArrayList<Boolean> dateColumns = new ArrayList<>(Booleans.asList(false, true, false));
        ArrayList<String> headers;

        // Column 4 selects the header constant that includes a callback column, and every other
        // value selects the one without. Header names also depend on the request's duration type.
        if (decryptedPerformanceReportUtilEntity.getColumn() == 4) {
            headers = headerUtility.prepareHeaderNames(Constants.Headers.PERFORMANCE_STATISTICS_WITH_CALLBACK, bundle, request.getDurationType());
        } else {
            headers = headerUtility.prepareHeaderNames(Constants.Headers.PERFORMANCE_STATISTICS_WITHOUT_CALLBACK, bundle, request.getDurationType());
        }

        result.put("dateColumns", dateColumns);
        result.put("headers", headers);
        result.put("data", data);
        result.put("title", decryptedObject.get("description"));

        return result;
    }

    /**
     * Public here, unlike the Nuxt version, so other callers can apply the same cap. It sets the
     * end date to 23:59:59 of yesterday, formatted as "yyyy-MM-dd HH:mm:ss", and leaves other
     * requests unchanged.
     */
    public void timeWithoutToday(CallListReportRequest request) {

        DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        // Date types 5 and 7 are capped regardless of time unit or delta.
        if (Objects.nonNull(request.getDateType()) && (request.getDateType().equals(5) || request.getDateType().equals(7))) {
            request.setDateEnd(formatterDateTime.format(LocalDateTime.of(
                    now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
        }
        // For date type 13, a month unit is always capped, and a day unit only when the delta is
        // above 14, so 15 is capped and 14 is not.
        if (Objects.nonNull(request.getDateType()) && request.getDateType().equals(13)
                && Objects.nonNull(request.getTimeUnit()) && (request.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue())
                || (request.getTimeUnit().equals(TimeUnitEnums.DAY.getValue()) && request.getDeltaParameter() > 14))) {
            request.setDateEnd(formatterDateTime.format(LocalDateTime.of(
                    now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
        }
    }
}
