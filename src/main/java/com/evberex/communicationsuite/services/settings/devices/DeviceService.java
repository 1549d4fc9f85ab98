/*
 * Serves the devices settings report: a permission-checked listing, device deletion and device
 * model reassignment. list checks the user's read level, builds localized headers and fetches rows
 * from the device repository. It then turns each row into a display row plus matching per-row
 * action payloads, and adds saved or default column visibility and per-column routes to a
 * ReportResponse. deleteDevice and updateDeviceModel check the write level on the same page id
 * before calling repository writes. getExcelColumnFormat marks the same two date columns that list
 * formats as datetime.
 */
package com.evberex.communicationsuite.services.settings.devices;

import com.google.common.collect.Iterables;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.reports.DevicesEntity;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.devices.IDeviceModelRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.devices.IDeviceRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDeviceService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Class respective to perform actions over
 * the devices reports.
 */
@Service
public class DeviceService implements IDeviceService {

    /**
     * The fields are set only by the constructor; every method reads the permissions repository
     * first and fails before touching device data when the level is too low.
     */
    private IPermissionsRepository permissionsRepository;
    private IDeviceRepository deviceRepository;
    private IDeviceModelRepository deviceModelRepository;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;

    /**
     * The user comes from ContextManager rather than from a parameter, so a context must be set
     * for the current call. A missing permission row or a write level below 6 throws
     * AuthorizedException before deleteUserById runs.
     */
    @Override
    public void deleteDevice(String id) {
        User user = ContextManager.get().getUser();
        PermissionEntity permissions = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),"settings.devices.list.all");

        if (permissions==null || permissions.getWriteF()<6) throw  new AuthorizedException();
        deviceRepository.deleteUserById(id);
    }

    /**
     *
     * Obtains the device report result, which will have the headers
     * and data based on the information provided to search.
     *
     * @param request Object representing the search information.
     * @return Object that represents the response of the perform search.
     * @throws AuthorizedException Exception throw in case of user does not have perm.
     */
    @Override
    public ReportResponse list(DeviceListReportRequest request, User user) throws AuthorizedException {

        // Serves as the report id and as the key for the company default headers, saved column
        // visibility and saved column order; changing it detaches the report from options stored
        // under this key.
        String deviceListString = "devices-list";
        // data, tooltips and every action list below get exactly one entry per device in the loop,
        // so index i in each list describes the same row.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<Object> tooltips = new ArrayList<>();
        ArrayList<Map<String,String>> actionValuesDeviceModel = new ArrayList<>();
        ArrayList<Map<String,Object>> actionValuesDeviceId = new ArrayList<>();
        boolean isOnlyCount = false;
        ArrayList<Map<String,Object>> actionDeviceDesc = new ArrayList<>();
        ArrayList<Map<String,Object>> actionDeviceName = new ArrayList<>();
        ArrayList<Map<String,Object>> actionStatus = new ArrayList<>();
        ArrayList<Map<String,Object>> actionExtension = new ArrayList<>();

        //Checks if user has permission
        Integer permissionEntity = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.devices.list.all");

        // Read access needs level 6 or higher; lower levels get the localized Unauthorized message
        // and no query runs.
        if (permissionEntity < 6) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.DEVICES_REPORT_HEADERS, bundle);
        // A header equal to "-" after this step is hidden later regardless of saved visibility.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), deviceListString);

        // A length of 0 means the caller wants only the totals. The repository is asked for one
        // row, which still carries the count, and the method returns before building any rows.
        if(request.getLength() == 0){
            request.setLength(1);
            isOnlyCount = true;
        }
        //Gets the device list from the repository
        //based on the information provided.
        List<DevicesEntity> devicesEntities = deviceRepository.list(request, bundle);

        Long count;
        // Every row carries the total match count. With a top limit, a top larger than the total
        // gives the total; otherwise it gives the row number of the last fetched row. Example: top
        // 50 and total 20 gives 20; top 10 and total 200 gives the last row's row number.
        if(devicesEntities.isEmpty()) {
            count = 0L;
        } else {
            if (request.getTop() == null){
                count =  devicesEntities.get(0).getCount();
            } else {
                count = request.getTop() > devicesEntities.get(0).getCount() ? devicesEntities.get(0).getCount(): Iterables.getLast(devicesEntities).getRowNumber();
            }
        }

        // Only the two totals are set here; headers, data and actions stay unset in this response.
        if(isOnlyCount){
            result.setRecordsTotal(count);
            result.setRecordsFiltered(count);
            return result;
        }

        //formats the list to match the report needs
        for (DevicesEntity devices: devicesEntities) {
            Object tooltip;
            // A device with no last id gets the localized not-used tooltip. Null keeps the tooltip
            // list aligned with data for used devices.
            if (devices.getLastId() == null) {
                tooltip = bundle.getString("Device_not_used");
            } else {
                tooltip = null;
            }

            ArrayList<String> entity = new ArrayList<>();
            // The order of these adds must match DEVICES_REPORT_HEADERS and the fixed indices used
            // below: 6 for the model, 7 and 8 for the dates, 9 for delete. Missing values show
            // "-", but the condition string is added as is.
            entity.add(devices.getDescription() == null? "-": devices.getDescription());
            entity.add(devices.getOrganization() == null? "-": devices.getOrganization());
            entity.add(devices.getLocation() == null? "-": devices.getLocation());
            entity.add(devices.getName() == null? "-": devices.getName());
            entity.add(devices.getConditionStr());
            entity.add(devices.getExtension() == null? "-": devices.getExtension());
            entity.add(devices.getModal() == null? "-": devices.getModal());
            entity.add(devices.getFirstDate() == null? "-": devices.getFirstDate());
            entity.add(devices.getLastDate() == null? "-": devices.getLastDate());
            // This trash icon cell is column 9, which the device-delete action below binds to.
            entity.add("<a href=\"#\"><i class='fas fa-trash'></i></a>");
            data.add(entity);
            tooltips.add(tooltip);
            // The payload for the model modal. Both the id and the model id are converted with
            // toString, so a row lacking either throws a NullPointerException.
            Map<String, String> devicesModal = new HashMap<>();
            devicesModal.put("device_id", devices.getId().toString());
            devicesModal.put("model_id", devices.getModalId().toString());
            actionValuesDeviceModel.add(devicesModal);


            // The device id is wrapped in a one-element list under device_id, the shape the delete
            // modal action receives.
            Map<String,Object> devicesId = new HashMap<>();
            ArrayList<Object> deviceIdArray = new ArrayList<>();
            deviceIdArray.add(devices.getId().toString());
            devicesId.put("device_id",deviceIdArray);
            actionValuesDeviceId.add(devicesId);

            // The description action carries both display text and the user id as value, with "-"
            // standing in for either when missing.
            Map<String,Object> deviceDesc = new HashMap<>();
            Map<String,Object> userMap = new HashMap<>();
            userMap.put("text",devices.getDescription() == null? "-": devices.getDescription());
            userMap.put("value",devices.getUserId() == null? "-": devices.getUserId());
            deviceDesc.put("user",userMap);
            actionDeviceDesc.add(deviceDesc);

            Map<String,Object> deviceName = new HashMap<>();
            ArrayList<Object> deviceNameArray = new ArrayList<>();
            deviceNameArray.add(devices.getName() == null? "-": devices.getName());
            deviceName.put("device_name",deviceNameArray);
            actionDeviceName.add(deviceName);

            // The status action passes the raw condition, not the display string shown in the
            // cell.
            Map<String,Object> status = new HashMap<>();
            status.put("device_condition",devices.getCondition());
            actionStatus.add(status);

            Map<String,Object> extension = new HashMap<>();
            ArrayList<Object> extensionList = new ArrayList<>();
            extensionList.add(devices.getExtension() == null? "-": devices.getExtension());
            extension.put("extension",extensionList);
            actionExtension.add(extension);
        }

        //Use the default visibility if the user does
        //not have user report options configuration saved.
        JSONObject columnVisibility;
        // Saved visibility is used only when it has exactly one entry per header. A size mismatch
        // is thrown into the catch, and so is any failure in the lookup, so the default visibility
        // for headers.size() columns applies.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), deviceListString);
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // The visibility keys are column indices as strings ("0", "1", ...), so the saved map is
        // read by position, not by header name.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        //Sets the global object report
        ArrayList<Object> tooltipResult = new ArrayList<>();
        // The tooltip column is fixed at 6, the model column; the actions below map their logical
        // index through getOrderColumn instead.
        Map<String, Object> toolTipMap = new HashMap<>();
        toolTipMap.put("column", 6);
        toolTipMap.put("values", tooltips);
        tooltipResult.add(toolTipMap);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail deviceNameDetail = new ActionRouteDetail();
        ActionRouteDetail statusDetail = new ActionRouteDetail();
        ActionRouteDetail extensionDetail= new ActionRouteDetail();
        ActionRouteDetail deviceDescDetail = new ActionRouteDetail();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        deviceDescDetail.setAction("redirect");
        deviceDescDetail.setTarget("settings-devices-list-all");
        // getOrderColumn maps the logical column index to its position in the user's saved order,
        // so clicks follow columns the user has moved. The logical indices are 0 for description,
        // 3 for name, 4 for condition and 5 for extension.
        deviceDescDetail.setColumn(reportOptionsService.getOrderColumn(user, deviceListString, 0));
        deviceDescDetail.setValues(actionDeviceDesc);

        deviceNameDetail.setAction("redirect");
        deviceNameDetail.setTarget("settings-devices-list-all");
        deviceNameDetail.setColumn(reportOptionsService.getOrderColumn(user, deviceListString, 3));
        deviceNameDetail.setValues(actionDeviceName);

        statusDetail.setAction("redirect");
        statusDetail.setTarget("settings-devices-list-all");
        statusDetail.setColumn(reportOptionsService.getOrderColumn(user, deviceListString, 4));
        statusDetail.setValues(actionStatus);

        extensionDetail.setAction("redirect");
        extensionDetail.setTarget("settings-devices-list-all");
        extensionDetail.setColumn(reportOptionsService.getOrderColumn(user, deviceListString, 5));
        extensionDetail.setValues(actionExtension);

        actions.add(deviceDescDetail);
        actions.add(deviceNameDetail);
        actions.add(statusDetail);
        actions.add(extensionDetail);

        // A click in the model column opens devices-list-modal with that row's device and model
        // ids.
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("devices-list-modal");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, deviceListString, 6));
        routeDetail.setValues(actionValuesDeviceModel);

        actions.add(routeDetail);

        // A click in the trash column (logical 9) opens the device-delete modal with the row's
        // device id.
        ActionRouteDetail routeDetail2 = new ActionRouteDetail();
        routeDetail2.setAction("show-modal");
        routeDetail2.setTarget("device-delete");
        routeDetail2.setColumn(reportOptionsService.getOrderColumn(user, deviceListString, 9));
        routeDetail2.setValues(actionValuesDeviceId);

        actions.add(routeDetail2);

        ArrayList<ColumnFormat> columns = new ArrayList<>();

        // Columns 7 and 8 hold the first and last dates; getExcelColumnFormat uses the same two
        // indices for export.
        ColumnFormat dateTime = new ColumnFormat();
        dateTime.setColumn(7);
        dateTime.setFormat("datetime");

        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(8);
        daily.setFormat("datetime");

        columns.add(dateTime);
        columns.add(daily);

        result.setReportTitle(bundle.getString("Device_report_title"));
        result.setData(data);
        // Headers are reordered to the user's saved column order, while data rows keep the logical
        // order built above.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, deviceListString));
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        result.setDraw(0);
        result.setReportId(deviceListString);
        // One column is pinned at each edge of the table.
        result.setFixedColumnsLeft(1);
        result.setActions(actions);
        result.setFixedColumnsRight(1);
        result.setTooltips(tooltipResult);
        // Without a start date the current time, cut to whole seconds and with the ISO "T"
        // replaced by a space, is shown. Otherwise the first ten characters of the given start
        // plus " / " are shown, so it reads as a range with the end date. A given string shorter
        // than ten characters makes substring throw.
        result.setStartDate(request.getT1DateStart() == null ? LocalDateTime.now().withNano(0).toString().replace("T", " ") : request.getT1DateStart().substring(0,10) + " / ");
        result.setEndDate(request.getT1DateEnd() == null ? LocalDateTime.now().withNano(0).toString().replace("T", " ") : request.getT1DateEnd().substring(0,10));
        result.setVisibility(visibility);
        result.setFormatColumns(columns);

        return result;
    }

    /**
     * Checks run in order: a write level of at least ADMINISTRATOR, then an existing device, then
     * an available model. Each failure throws BadRequestException with a localized message before
     * any write. The result is true only when the update reports at least one affected row.
     */
    @Override
    public boolean updateDeviceModel(DeviceListReportRequest request, User user) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer writePermission = permissionsRepository
                .findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.devices.list.all");

        if (writePermission < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            throw new BadRequestException(bundle.getString("Unauthorized_process"));
        }

        if (!deviceRepository.doesDeviceExist(request.getDeviceId())) {
            throw new BadRequestException(bundle.getString("Device_not_found"));
        }

        if (!deviceModelRepository.isDeviceModelAvailable(request.getDeviceModelId())) {
            throw new BadRequestException(bundle.getString("Device_model_not_found"));
        }

        return deviceRepository.updateDeviceModel(request) > 0;
    }

    /**
     * Keys are export column indices, the same two datetime columns list formats. Values are the
     * export cell format codes for date and time.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat() {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(7, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(8, ExportCellFormatEnums.DATE_TIME.getValue());
        return excelFormat;
    }

    public DeviceService(final IPermissionsRepository permissionsRepository,
                         final IDeviceRepository deviceRepository,
                         final IDeviceModelRepository deviceModelRepository,
                         final HeaderUtility headerUtility,
                         final IReportOptionsService reportOptionsService) {
        this.permissionsRepository = permissionsRepository;
        this.deviceRepository = deviceRepository;
        this.deviceModelRepository = deviceModelRepository;
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
    }
}
