/*
 * Builds the device report grouped by location. After a read-permission check, it fetches all
 * matching devices once, groups them by location, filters the groups by device count, sorts them
 * by location name and pages them in memory. Each location on the page becomes one summary row
 * plus a nested list of device rows, capped by the request's row limit, with an "Other" line for
 * the rest. Column visibility comes from the report options service, and the period shown comes
 * from the request. listByLocation changes the length and row fields of the request it receives.
 * getExcelColumnFormat supplies the date-time cell formats used for export.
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
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDeviceLocationReportService;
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
public class DeviceLocationReportService implements IDeviceLocationReportService {

    /**
     * Collaborators set once by the constructor: permissionsRepository gates access,
     * deviceRepository supplies the devices, headerUtility builds column titles, and
     * reportOptionsService holds per-user column order and visibility.
     */
    private IPermissionsRepository permissionsRepository;
    private IDeviceRepository deviceRepository;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;


    /**
     * @param request   holds filter is body of the request
     * @param user      user object
     * @return device report grouped by location
     */
    @Override
    public ReportResponse listByLocation(DeviceListReportRequest request, User user) {

        // A length of zero asks only for the record counts, and the method returns before any rows
        // are built.
        boolean isExecutive = false;
        if (request.getLength() == 0) {
            isExecutive = true;
        }
        // The requested page size is kept here because the next line overwrites it; paging below
        // slices the grouped locations with this value, not the device list.
        Integer tempLength = request.getLength();

        // The request passed to the repository carries Integer.MAX_VALUE as its length, and the
        // caller's request object still holds this value after the call.
        request.setLength(Integer.MAX_VALUE);

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> details = new ArrayList<>();

        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<Boolean> visibility = new ArrayList<>();

        // With no row limit given, at most 5 detail lines are shown per location: 4 devices plus
        // an Other line when there are more.
        if (Objects.isNull(request.getRow())) {
            request.setRow(5);
        }

        // A read permission level below 6 on this page rejects the call before any data is loaded.
        if (this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.devices.list.location") < 6) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // Header names are localized from the bundle and then adjusted with the company defaults
        // for this report id.
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.DEVICES_REPORT_BY_LOCATION_HEADERS, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "device-list-location");

        List<DevicesEntity> devicesEntities = this.deviceRepository.list(request, bundle);

        // Devices are bucketed by location. Collectors.groupingBy throws a NullPointerException if
        // a device has a null location, and the resulting map has no defined order, hence the sort
        // below.
        Map<Object, List<DevicesEntity>> entityListGrouped = devicesEntities.stream().collect(Collectors.groupingBy(w -> w.getLocation()));

        Set<Map.Entry<Object, List<DevicesEntity>>> entries = entityListGrouped.entrySet();

        // Location keys are compared by their toString() text using a Turkish-locale Collator, so
        // the order follows Turkish alphabetical rules rather than raw character codes.
        Comparator<Map.Entry<Object, List<DevicesEntity>>> valueComparator =
                (e1, e2) -> {
                    return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
                };

        // Copying the entries into an ArrayList makes them sortable and lets the unit-count filter
        // remove items without changing the grouped map.
        List<Map.Entry<Object, List<DevicesEntity>>> listOfEntries = new ArrayList<Map.Entry<Object, List<DevicesEntity>>>(entries);

        listOfEntries = applyUnitCountFilter(request, listOfEntries);

        // Groups are reversed only when the keyword is exactly "desc" and the sort column is 0.
        // Any other column leaves the groups ascending, and that column orders the devices inside
        // each group instead.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc") && request.getOrderColumnIndex() == 0) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // The LinkedHashMap keeps the sorted insertion order; a HashMap here would lose it.
        LinkedHashMap<Object, List<DevicesEntity>> sortedByValue =
                new LinkedHashMap<Object, List<DevicesEntity>>(listOfEntries.size());

        for (Map.Entry<Object, List<DevicesEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }


        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        // End of the page, clamped to the number of locations. For example, start 20, length 10
        // and 25 locations give endIndex 25, so the last page shows 5 groups; a start at or past
        // the size yields no rows.
        Integer endIndex;
        if ((request.getStart() + tempLength) > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = tempLength + request.getStart();
        }

        // The count is in locations, not devices, and is taken after the unit-count filter. It
        // goes through ReportHelper with the request's top value and is reported as both the
        // filtered and the total count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        // Executive requests stop here with counts only; no data, headers, visibility or detail
        // rows are set.
        if (isExecutive) {
            return result;
        }

        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry<Object, List<DevicesEntity>> entry = (Map.Entry<Object, List<DevicesEntity>>) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();
            // Summary row: the location followed by its device count, e.g. "Lab (8)", then 8 empty
            // cells, so the row has the same 9 cells as a detail row.
            entity.add(entry.getKey().toString() + " (" + entry.getValue().size() + ")");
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

            // Column 0 sorts the groups by location above and, here, the devices inside each group
            // by description.
            List<DevicesEntity> callEntity = orderDetails(entry, request.getOrderColumnIndex(), request.getOrderSortKeyword());

            Integer otherCount;

            if (request.getRow() != null) {
                // When a group has more devices than the row limit, one slot goes to the Other
                // line. With row 5, a group of 8 lists 4 devices, while a group of 5 or fewer
                // lists every device.
                otherCount = (callEntity.size() > request.getRow()) ? request.getRow() - 1 : callEntity.size();
            } else {
                otherCount = callEntity.size();
            }
            for (int j = 0; j < otherCount; j++) {
                ArrayList<Object> detail = new ArrayList<>();
                detail.add(callEntity.get(j).getDescription());
                detail.add(callEntity.get(j).getOrganization());
                detail.add(callEntity.get(j).getName());
                detail.add(callEntity.get(j).getConditionStr());
                detail.add(callEntity.get(j).getExtension());
                detail.add(callEntity.get(j).getModal());
                detail.add(callEntity.get(j).getFirstDate());
                detail.add(callEntity.get(j).getLastDate());
                // The last cell is a fixed HTML link with a trash icon, identical for every device
                // row.
                detail.add("<a href=\"#\"><i class='fas fa-trash'></i></a>");
                entityDetail.add(detail);
            }
            // The Other line counts the devices not listed: 8 devices with row 5 gives "Other
            // (4)", matching the 4 devices listed above it.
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
            // details lines up by index with data, so entry k holds the device rows of summary row
            // k.
            details.add(entityDetail);
        }

        // Cells 6 and 7, the first and last date of each device row, are marked for date-time
        // formatting.
        ArrayList<ColumnFormat> columns = new ArrayList<>();
        ColumnFormat dateTime = new ColumnFormat();
        dateTime.setColumn(6);
        dateTime.setFormat("datetime");

        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(7);
        daily.setFormat("datetime");

        columns.add(dateTime);
        columns.add(daily);


        JSONObject columnVisibility;

        // Saved visibility is used only if it has one entry per header. A size mismatch, or any
        // failure while reading it, falls back to the default visibility for that many columns.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "device-list-location");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Headers named "-" are always hidden; every other column reads its saved flag under the
        // string form of its index, e.g. key "3" for the fourth header.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        result.setReportTitle(bundle.getString("Device_location_report"));
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "device-list-location"));
        // Detail rows are attached unless the row limit is 0.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(details);

        }
        result.setReportId("device-list-location");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        // With no start given, the current time is shown to the second with the "T" separator
        // replaced by a space. Otherwise the first 10 characters of the start are followed by " /
        // ", so start and end read as a range.
        result.setStartDate(request.getT1DateStart() == null ? LocalDateTime.now().withNano(0).toString().replace("T", " ") : request.getT1DateStart().substring(0, 10) + " / ");
        result.setEndDate(request.getT1DateEnd() == null ? LocalDateTime.now().withNano(0).toString().replace("T", " ") : request.getT1DateEnd().substring(0, 10));
        result.setVisibility(visibility);
        result.setFormatColumns(columns);

        return result;
    }


    /**
     * Devices inside one location are ordered by the requested column, 0 to 7, in the same order
     * as the detail cells. A null or unknown column keeps the devices in their listed order. When a
     * column is set, orderKey must be non-null.
     */
    private List<DevicesEntity> orderDetails(Map.Entry<Object, List<DevicesEntity>> entry, Integer orderColumn, String orderKey) {
        // Each branch below builds a new sorted list from a stream, and the default is a copy, so
        // the grouped map's own list is never returned or reordered.
        List<DevicesEntity> result = new ArrayList<>(entry.getValue());

        if (Objects.nonNull(orderColumn)) {
            // Here "desc" is matched ignoring case, unlike the exact match used for the location
            // sort.
            switch (orderColumn) {
                case 0:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getDescription).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getDescription))).collect(Collectors.toList());
                    }
                    break;
                case 1:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getOrganization).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getOrganization))).collect(Collectors.toList());
                    }
                    break;
                case 2:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getName).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getName))).collect(Collectors.toList());
                    }
                    break;
                case 3:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getConditionStr).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getConditionStr))).collect(Collectors.toList());
                    }
                    break;
                case 4:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getExtension).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getExtension))).collect(Collectors.toList());
                    }
                    break;
                case 5:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getModal).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getModal))).collect(Collectors.toList());
                    }
                    break;
                case 6:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getFirstDate).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getFirstDate))).collect(Collectors.toList());
                    }
                    break;
                case 7:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = entry.getValue().stream().sorted(Comparator.nullsLast(Comparator.comparing(DevicesEntity::getLastDate).reversed())).collect(Collectors.toList());
                    } else {
                        result = entry.getValue().stream().sorted(Comparator.nullsFirst(Comparator.comparing(DevicesEntity::getLastDate))).collect(Collectors.toList());
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Removes entries in place from the given list and returns that same list; groups dropped here
     * are absent from both the counts and the pages.
     */
    private List<Map.Entry<Object, List<DevicesEntity>>> applyUnitCountFilter(DeviceListReportRequest request, List<Map.Entry<Object, List<DevicesEntity>>> listOfEntries) {
        // keeps only locations whose device count lies within the requested min/max range
        if (request.getUnitCount() != null) {
            Iterator<Map.Entry<Object, List<DevicesEntity>>> it = listOfEntries.iterator();
            while (it.hasNext()) {
                Map.Entry<Object, List<DevicesEntity>> tmp = it.next();
                // Both bounds are inclusive and are parsed for every entry, so with min 2 and max
                // 5, groups of 2 to 5 devices stay. The filter is enabled by unitCount being set,
                // but the range comes from unitMin and unitMax, and Integer.parseInt throws
                // NumberFormatException for a null or non-numeric bound.
                if (!(tmp.getValue().size() >= Integer.parseInt(request.getUnitMin()) && tmp.getValue().size() <= Integer.parseInt(request.getUnitMax()))) {
                    it.remove();
                }
            }
        }
        return listOfEntries;
    }

    /**
     * @return column and format values
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat() {
        // A new map is built on each call, assigning the DATE_TIME export format to keys 7 and 8.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(7, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(8, ExportCellFormatEnums.DATE_TIME.getValue());
        return excelFormat;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // Constructor Injection
    // /////////////////////////////////////////////////////////////////////////////////
    public DeviceLocationReportService(final IPermissionsRepository permissionsRepository, final IDeviceRepository deviceRepository, final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService) {
        // Spring injects all four dependencies through this constructor; none is checked for null.
        this.permissionsRepository = permissionsRepository;
        this.deviceRepository = deviceRepository;
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
    }


}
