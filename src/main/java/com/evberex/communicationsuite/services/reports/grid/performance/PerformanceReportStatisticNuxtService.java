/*
 * Builds the data for a call-list popup of the performance report from an encrypted selector the
 * client sends back: it decrypts the column, unit id and unit type, reads two page permissions for
 * the user and a department aggregation setting, and may move the request's end date back to the
 * end of yesterday. The request, the decrypted selector and both permission values then go to the
 * repository query. The returned map holds the rows, localized column headers chosen by the
 * decrypted column, and a title taken from the decrypted payload.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.enums.TimeUnitEnums;
import com.evberex.communicationsuite.models.DecryptedPerformanceReportUtilNuxtEntity;
import com.evberex.communicationsuite.models.entities.PerformanceReportStatisticEntity;
import com.evberex.communicationsuite.models.entities.reports.ModalAttribute;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPerformanceReportStatisticNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IPerformanceReportStatisticNuxtService;
import com.evberex.communicationsuite.utilities.HashHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class PerformanceReportStatisticNuxtService implements IPerformanceReportStatisticNuxtService {

    private HashHelper hashHelper;
    private IPermissionsRepository permissionsRepository;
    private IPropertiesRepository propertiesRepository;
    /**
     * Unlike the non-Nuxt service, this repository's query also receives the raw servlet request.
     */
    private IPerformanceReportStatisticNuxtRepository performanceReportStatisticRepository;

    @Override
    public Map<Object, Object> getRelatedCalls(HttpServletRequest httpRequest, CallListReportNuxtRequest request, User user) {
        // The user's locale string becomes the Locale language; getBundle throws
        // MissingResourceException if no "messages" bundle can be found.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        DecryptedPerformanceReportUtilNuxtEntity decryptedPerformanceReportUtilEntity = new DecryptedPerformanceReportUtilNuxtEntity();
        Map<Object, Object> result = new HashMap<>();

        // Both permission lookups return nullable Integers that are passed to the repository
        // unchanged, so their meaning is decided there.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(
                user.getUserId(), "report.grid.number.site");

        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(
                user.getUserId(), "phonebook");

        // org.json get throws JSONException when a key is absent, and parseInt throws
        // NumberFormatException for non-numeric unit values, so a malformed payload aborts the
        // call before any query runs.
        JSONObject decryptedObject = hashHelper.decrypt(request.getEncryptedData());
        decryptedPerformanceReportUtilEntity.setColumn(decryptedObject.get("column").toString());
        decryptedPerformanceReportUtilEntity.setUnitId(Integer.parseInt(decryptedObject.get("unit_id").toString()));
        decryptedPerformanceReportUtilEntity.setUnitType(Integer.parseInt(decryptedObject.get("unit_type").toString()));
        // The department aggregation flag comes from a stored property, not the payload, so it is
        // the same for every user.
        decryptedPerformanceReportUtilEntity.setDepartmentAgg(Integer.parseInt(propertiesRepository.findByKey("WillAggregateWorkForDepartment").getValue()));

        // This must run before getCallList because it rewrites the request's end date in place,
        // and the query reads the request afterwards.
        timeWithoutToday(request);

        List<PerformanceReportStatisticEntity> data = performanceReportStatisticRepository.getCallList(httpRequest, request, decryptedPerformanceReportUtilEntity, readF, phoneBookPermission);

        List<Object> headers = getHeaders(decryptedPerformanceReportUtilEntity, bundle);

        result.put("headers", headers);
        result.put("data", data);
        // The title is the payload's "description" value, passed through as whatever object the
        // JSON held.
        result.put("title", decryptedObject.get("description"));

        return result;
    }

    /**
     * Chooses the modal columns from the decrypted column name: "callBackCount" gives four headers
     * with a callback time, and anything else gives three. The "datetime" header carries the
     * "daily" format in both sets. Each label lookup throws MissingResourceException if the key is
     * absent from the bundle.
     */
    private static List<Object> getHeaders(DecryptedPerformanceReportUtilNuxtEntity decryptedPerformanceReportUtilEntity, ResourceBundle bundle) {
        List<Object> headers = new ArrayList<>();

        // The column cannot be null here because it was set from toString on the decrypted value.
        if (decryptedPerformanceReportUtilEntity.getColumn().equals("callBackCount")) {
            headers.add(ModalAttribute.builder().key("groupId").label(bundle.getString("Person")).build());
            headers.add(ModalAttribute.builder().key("datetime").label(bundle.getString("Last_call_time")).format("daily").build());
            headers.add(ModalAttribute.builder().key("callback").label(bundle.getString("Callback_time")).build());
            headers.add(ModalAttribute.builder().key("duration").label(bundle.getString("Callback_duration")).build());
        } else {
            headers.add(ModalAttribute.builder().key("groupId").label(bundle.getString("Person")).build());
            headers.add(ModalAttribute.builder().key("datetime").label(bundle.getString("Last_call_time")).format("daily").build());
            headers.add(ModalAttribute.builder().key("duration").label(bundle.getString("Duration")).build());
        }
        return headers;
    }


    /**
     * Caps the requested end date at 23:59:59 of yesterday, formatted as "yyyy-MM-dd HH:mm:ss",
     * for certain date types, so today's partial data is left out. Other requests keep their end
     * date.
     */
    private void timeWithoutToday(CallListReportNuxtRequest request) {

        DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        // Date types 5 and 7 are always capped, whatever their time unit.
        if (Objects.nonNull(request.getDateType()) && (request.getDateType().equals(5) || request.getDateType().equals(7))) {
            request.setDateEnd(formatterDateTime.format(LocalDateTime.of(
                    now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
        }
        // Date type 13 is capped for a month unit, or for a day unit only when the delta exceeds
        // 14: a delta of 15 days is capped, while 14 keeps its end date.
        if (Objects.nonNull(request.getDateType()) && request.getDateType().equals(13)
                && Objects.nonNull(request.getTimeUnit()) && (request.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue())
                || (request.getTimeUnit().equals(TimeUnitEnums.DAY.getValue()) && request.getDeltaParameter() > 14))) {
            request.setDateEnd(formatterDateTime.format(LocalDateTime.of(
                    now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
        }
    }
}
