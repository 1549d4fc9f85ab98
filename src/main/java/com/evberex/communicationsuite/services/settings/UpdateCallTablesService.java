/*
 * Decides whether to refresh daily call tables before building a call list report, and forwards
 * monthly refreshes unconditionally. Both daily variants do nothing for date types in a fixed
 * exclusion list. Otherwise they optionally refresh user-first data, then refresh the daily tables
 * for the request's direction and date range when a transfer-status filter is set or the relevant
 * report column is visible. The first variant finds the column by localized header text in a JSON
 * visibility map; the Nuxt variant finds it among report metadata attributes.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.IUpdateCallTablesRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class UpdateCallTablesService implements IUpdateCallTablesService {

    private IUpdateCallTablesRepository updateCallTablesRepository;

    @Override
    public void runCallTableUpdateDaily(boolean isCallCountHide, CallListReportRequest request, JSONObject columnVisibility, ArrayList<String> headers, boolean isDetailedAllCall, ResourceBundle bundle) {
        // Requests with any of these date types never trigger a daily refresh.
        ArrayList<Integer> excludedDateTypes = new ArrayList<>(Arrays.asList(2, 4, 6, 10, 11, 14));

        if (!excludedDateTypes.contains(request.getDateType())) {
            // A null isOnlyUser1st counts as false.
            if (Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st()){
                updateCallTablesRepository.updateUser1stDaily(request.getDirection(), request.isShowInternalCalls());
            }

            // A transfer-status filter forces the daily refresh whatever the column settings.
            if (Objects.nonNull(request.getTransferStatus())) {
                updateCallTablesRepository.updateCallTablesDaily(request.getDirection(), request.getDateStart(),
                        request.getDateEnd());
                } else if (isDetailedAllCall) {

                    // The column is found by its localized "Status" header, and its index as a
                    // string is the key into columnVisibility. org.json's getBoolean throws if
                    // that key is missing or not a boolean.
                    int index = headers.indexOf(bundle.getString("Status"));
                    if (index != -1 && columnVisibility.getBoolean(Integer.toString(index))) {
                        updateCallTablesRepository.updateCallTablesDaily(request.getDirection(), request.getDateStart(),
                                request.getDateEnd());
                    }
                } else {
                    int index = headers.indexOf(bundle.getString("Call_count_h"));
                        // The call-count column must be found, visible and not hidden by the flag,
                        // and internal calls must be off.
                        if (!isCallCountHide && index != -1 && columnVisibility.getBoolean(Integer.toString(index)) &&
                        !request.isShowInternalCalls()) {
                            updateCallTablesRepository.updateCallTablesDaily(request.getDirection(), request.getDateStart(),
                                    request.getDateEnd());
                        }
                }
        }
    }

    @Override
    public void runCallTableUpdateDailyNuxt(boolean isCallCountHide, CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity, boolean isDetailedAllCall, ResourceBundle bundle, String attributeValue) {
        ArrayList<Integer> excludedDateTypes = new ArrayList<>(Arrays.asList(2, 4, 6, 10, 11, 14));

        if (!excludedDateTypes.contains(request.getDateType())) {
            if (Objects.nonNull(request.getIsOnlyUser1st()) && request.getIsOnlyUser1st()){
                updateCallTablesRepository.updateUser1stDaily(request.getDirection(), request.isShowInternalCalls());
            }

            if (Objects.nonNull(request.getTransferStatus())) {
                updateCallTablesRepository.updateCallTablesDaily(request.getDirection(), request.getDateStart(),
                        request.getDateEnd());
            } else {
                // Attribute values are stripped before comparison, but attributeValue is not, so
                // surrounding spaces in attributeValue prevent a match.
                Attribute callCountAttr = reportMetaDataEntity.getAttributes().stream().filter(attr ->
                        attr.getValue().strip().equals(attributeValue)).findAny().orElseGet(Attribute::new);

                // When the looked-up attribute is not in the list, idx is -1 and no refresh runs.
                int idx = reportMetaDataEntity.getAttributes().indexOf(callCountAttr);
                // Visibility is stored as an Integer and must equal 1.
                if (!isCallCountHide && idx != -1 && reportMetaDataEntity.getAttributes().get(idx).getVisible().equals(1)) {
                    updateCallTablesRepository.updateCallTablesDaily(request.getDirection(), request.getDateStart(),
                            request.getDateEnd());
                }
            }
        }
    }

    @Override
    public void runCallTableUpdateMonthly() {
        // The monthly refresh has no conditions and is delegated straight to the repository.
        updateCallTablesRepository.updateCallTablesMonthly();
    }

    /**
     * The only constructor, so Spring injects the repository through it.
     */
    public UpdateCallTablesService(final IUpdateCallTablesRepository updateCallTablesRepository) {
        this.updateCallTablesRepository = updateCallTablesRepository;
    }
}
