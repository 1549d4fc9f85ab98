/*
 * Builds a device report grouped by model for a paged table. listByModel checks the viewer's read
 * permission, loads every matching device, groups the devices by getModal(), filters the groups by
 * unit count, sorts them with a Turkish collator and then pages over groups rather than over
 * devices. Each group on the page becomes one summary row plus detail rows ordered by orderDetails
 * and capped by the request's row limit, with any excess folded into an Other row. Header names,
 * saved column visibility and column order come from HeaderUtility and IReportOptionsService under
 * the report id device-list-model. getExcelColumnFormat supplies the date columns used for
 * spreadsheet export.
 */
package com.evberex.communicationsuite.services.settings.devices;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.reports.DevicesEntity;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.devices.IDeviceRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDevicesModelReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.Collator;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class DevicesModelReportService implements IDevicesModelReportService {

    /**
     * The four collaborators are set once by the constructor and never reassigned; listByModel
     * uses all of them.
     */
    private IPermissionsRepository permissionsRepository;
    private IDeviceRepository deviceRepository;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;

    /**
     * Alters the passed request: its length is overwritten and a null row is set to 5, so callers
     * see those values afterwards.
     */
    @Override
    public ReportResponse listByModel(DeviceListReportRequest request, User user) {

        // A length of zero only asks for the record counts
        boolean isExecutive = false;
        if (request.getLength() == 0) {
            isExecutive = true;
        }
        // The requested page size is saved before the next line overwrites it with
        // Integer.MAX_VALUE. Paging is applied to model groups in memory, so the repository must
        // return every device for each group to be complete.
        Integer tempLength = request.getLength();
        request.setLength(2147483647);
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> details = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Row is the per-group limit on detail rows; the default of 5 means every later check on
        // it sees a value.
        if (Objects.isNull(request.getRow())) {
            request.setRow(5);
        }
        // A read permission value below 6 for this page rejects the request before any data is
        // loaded.
        if (permissionsRepository.findReadPermissionByUserIdAndPageId(request.getViewerUserId(), "settings.devices.list.model") < 6) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.DEVICES_REPORT_BY_MODEL_HEADERS, bundle);
        // The list returned by this second call is the one used from here on, and its size drives
        // both the visibility check and the visibility list.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "device-list-model");

        List<DevicesEntity> devicesEntities = deviceRepository.list(request, bundle);
        // Collectors.groupingBy throws NullPointerException if any device's getModal() is null.
        // The resulting map has no defined order, which is why the groups are sorted explicitly
        // below.
        Map<Object, List<DevicesEntity>> entityListGrouped = devicesEntities.stream().collect(Collectors.groupingBy(w -> w.getModal()));
        Set<Map.Entry<Object, List<DevicesEntity>>> entries = entityListGrouped.entrySet();
        // Groups compare by the string form of the model key using a Turkish-locale Collator, so
        // letters such as ç or ş sort next to their base letters rather than after z by code
        // point.
        Comparator<Map.Entry<Object, List<DevicesEntity>>> valueComparator = (e1, e2) -> {
            return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
        };
        List<Map.Entry<Object, List<DevicesEntity>>> listOfEntries = new ArrayList<>(entries);
        // Filtering runs before sorting and paging, so the record counts and page boundaries
        // reflect only the groups that pass the unit range.
        listOfEntries = applyUnitCountFilter(request, listOfEntries);
        // Only a descending request on column 0 reverses the group order. A sort on any other
        // column leaves the groups ascending by model and changes only the device order inside
        // each group, through orderDetails.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc") && request.getOrderColumnIndex() == 0) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // The LinkedHashMap keeps insertion order so the sorted order survives. The array built
        // from it gives index access for paging.
        LinkedHashMap<Object, List<DevicesEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<DevicesEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        Integer endIndex;

        // endIndex is the smaller of start plus the saved page size and the group count. For
        // example, start 10, length 10 and 15 groups give endIndex 15, so groups 10 to 14 are
        // shown. A start at or beyond the group count leaves the loop below empty.
        if (request.getStart() + tempLength > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = tempLength + request.getStart();
        }

        // The group count, not the device count, goes through ReportHelper together with the
        // request's top value, and the same figure is reported as both the filtered and the total
        // count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        // A counts-only request still passes the permission check and the full grouping and
        // filtering before it returns.
        if (isExecutive) {
            return result;
        }
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry devices = (Map.Entry) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();

            // The summary row holds the model and its device count, so a model with 8 devices
            // shows its name followed by (8). Eight empty cells pad the row to the nine cells of a
            // detail row.
            entity.add(devices.getKey().toString() + " (" + ((List) devices.getValue()).size() + ")");
            entity.add("");
            entity.add("");
            entity.add("");
            entity.add("");
            entity.add("");
            entity.add("");
            entity.add("");
            entity.add("");

            data.add(entity);

            ArrayList<Object> entityDetail = new ArrayList<>();

            // The same column index that sorts groups by model at 0 sorts the devices by
            // description here.
            List<DevicesEntity> callEntity = orderDetails(devices, request.getOrderColumnIndex(), request.getOrderSortKeyword());

            Integer otherCount;
            // When a group has more devices than the limit, one slot is kept for the Other row. A
            // limit of 5 and 8 devices gives 4 detail rows plus Other (4), so the group never
            // exceeds 5 rows. With 5 or fewer devices, all are listed.
            if (request.getRow() != null) {
                otherCount = callEntity.size() > request.getRow() ? request.getRow() - 1 : callEntity.size();
            } else {
                otherCount = callEntity.size();
            }

            for (int j = 0; j < otherCount; j++) {
                ArrayList<Object> detail = new ArrayList<>();
                // The eight values follow the same indices orderDetails sorts by, 0 for
                // description through 7 for last date. The ninth cell is an HTML delete-icon link.
                detail.add(callEntity.get(j).getDescription());
                detail.add(callEntity.get(j).getOrganization());
                detail.add(callEntity.get(j).getLocation());
                detail.add(callEntity.get(j).getName());
                detail.add(callEntity.get(j).getConditionStr());
                detail.add(callEntity.get(j).getExtension());
                detail.add(callEntity.get(j).getFirstDate());
                detail.add(callEntity.get(j).getLastDate());
                detail.add("<a href=\"#\"><i class='fas fa-trash'></i></a>");
                entityDetail.add(detail);
            }

            // Remaining devices beyond the row limit are folded into one "Other" row
            if (request.getRow() != null && request.getRow() < callEntity.size()) {
                ArrayList<Object> detail = new ArrayList<>();
                detail.add(bundle.getString("Other") + " (" + (callEntity.size() - request.getRow() + 1) + ")");
                detail.add("");
                detail.add("");
                detail.add("");
                detail.add("");
                detail.add("");
                detail.add("");
                detail.add("");
                detail.add("");
                entityDetail.add(detail);
            }

            details.add(entityDetail);
        }

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        // Columns 6 and 7 are the first-date and last-date positions in the detail rows and are
        // marked for datetime rendering.
        ColumnFormat dateTime = new ColumnFormat();
        dateTime.setColumn(6);
        dateTime.setFormat("datetime");
        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(7);
        daily.setFormat("datetime");
        columns.add(dateTime);
        columns.add(daily);

        JSONObject columnVisibility;
        try {

            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "device-list-model");
            // A saved setting whose key count differs from the header count is treated as stale.
            // The thrown Exception reaches the same default-visibility fallback as any failure
            // from the options service.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }

        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); i++) {
            // A header of "-" is always hidden, whatever the saved settings say. Every other
            // column reads the visibility keyed by its index as a string, for example "3".
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        result.setReportTitle(bundle.getString("Device_model_report"));
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "device-list-model"));
        // Row details are attached only when the row limit is non-zero, so a row of 0 returns the
        // summary rows alone.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail((details));
        }
        result.setReportId("device-list-model");
        // These two calls pin one column at each edge of the table: the model column on the left
        // and the icon column on the right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        // Without a start date, both start and end show the current time to the second, with a
        // space in place of T. With a start date, only the first ten characters of each date are
        // kept, and the start gets a trailing " / " so the two read as a range.
        result.setStartDate(request.getT1DateStart() == null ? LocalDateTime.now().withNano(0).toString().replace("T", " ") : request.getT1DateStart().substring(0, 10) + " / ");
        result.setEndDate(request.getT1DateEnd() == null ? LocalDateTime.now().withNano(0).toString().replace("T", " ") : request.getT1DateEnd().substring(0, 10));
        result.setVisibility(visibility);
        result.setFormatColumns(columns);
        return result;
    }

    /**
     * Sorts the group's devices by the field at orderColumn: 0 description, 1 organization, 2
     * location, 3 name, 4 condition string, 5 extension, 6 first date, 7 last date. A null column
     * or any other index returns an unsorted copy, so the grouped list itself is never reordered.
     * A key of desc, in any case, reverses the field's natural order, and any other key sorts
     * ascending.
     */
    private List<DevicesEntity> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        List<DevicesEntity> result = new ArrayList<>((List) entry.getValue());
        if (Objects.nonNull(orderColumn)) {
            switch (orderColumn) {
                case 0:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getDescription).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getDescription))).collect(Collectors.toList());
                    break;
                case 1:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getOrganization).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getOrganization))).collect(Collectors.toList());
                    break;
                case 2:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getLocation).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getLocation))).collect(Collectors.toList());
                    break;
                case 3:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getName).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getName))).collect(Collectors.toList());
                    break;
                case 4:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getConditionStr).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getConditionStr))).collect(Collectors.toList());
                    break;
                case 5:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getExtension).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getExtension))).collect(Collectors.toList());
                    break;
                case 6:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getFirstDate).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getFirstDate))).collect(Collectors.toList());
                    break;
                case 7:
                    if (orderKey.equalsIgnoreCase("desc"))
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getLastDate).reversed())).collect(Collectors.toList());
                    else
                        result = (List) ((List) entry.getValue()).stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getLastDate))).collect(Collectors.toList());
                    break;
            }
        }
        return result;
    }

    /**
     * When unitCount is non-null, removes in place every group whose device count falls outside
     * unitMin to unitMax inclusive. For example, min 2 and max 5 keep groups of 2 and 5 devices
     * and drop groups of 1 and 6. The bounds are parsed for each group, and a non-numeric bound
     * raises NumberFormatException.
     */
    private List<Map.Entry<Object, List<DevicesEntity>>> applyUnitCountFilter(DeviceListReportRequest request, List<Map.Entry<Object, List<DevicesEntity>>> listOfEntries) {
        if (request.getUnitCount() != null) {
            Iterator<Map.Entry<Object, List<DevicesEntity>>> it = listOfEntries.iterator();
            while (it.hasNext()) {
                Map.Entry<Object, List<DevicesEntity>> tmp = it.next();
                if (tmp.getValue().size() >= Integer.parseInt(request.getUnitMin()) && tmp.getValue().size() <= Integer.parseInt(request.getUnitMax())) {
                    continue;
                }
                it.remove();
            }
        }
        return listOfEntries;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat() {
        // Maps export column indices 7 and 8 to the date-time cell format. These keys are one
        // higher than the datetime columns 6 and 7 that listByModel sets for the on-screen table.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(7, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(8, ExportCellFormatEnums.DATE_TIME.getValue());
        return excelFormat;
    }

    /**
     * Spring uses this single constructor to inject the four collaborators the service needs.
     */
    public DevicesModelReportService(IPermissionsRepository permissionsRepository, IDeviceRepository deviceRepository, HeaderUtility headerUtility, IReportOptionsService reportOptionsService) {

        this.permissionsRepository = permissionsRepository;
        this.deviceRepository = deviceRepository;
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;

    }
}
