/*
 * Builds the mobile-device status report for personnel settings: findAll loads rows through the
 * mobile status repository, limited by the caller's read right on settings.personnel.mobile. It
 * turns each row into display strings plus parallel per-row lists that feed three row actions:
 * user redirect, ping call and QR-code modal. When the request asks for a wake-up, it first pushes
 * empty notifications to idle devices, waits, and reloads the list. Column order, headers and
 * visibility come from the report options service under the id mobile-status-report-list, while
 * checkForm separately guards the paging fields.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.MissingFormInformationException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.MobileStatus;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.PermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IMobileStatusRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IMobileStatusService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class MobileStatusService implements IMobileStatusService {

    /**
     * Collaborators are set once by the constructor; userService sends the wake-up pushes and
     * reportOptionsService owns per-user column order and visibility.
     */
    private IUserService userService;
    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IReportOptionsService reportOptionsService;
    private PermissionsRepository permissionsRepository;
    private IMobileStatusRepository mobileStatusRepository;

    @Override
    public ReportResponse findAll(MobileStatusRequest mobileStatusRequest, int controllerType) {
        User user = ContextManager.get().getUser();
        // The read flag and the viewer id are copied into the request so the repository can
        // restrict rows by permission.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.mobile");
        Integer readRight = permissionEntity.getReadF();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        mobileStatusRequest.setPermissionType(readRight);
        mobileStatusRequest.setViewerId(user.getUserId());
        List<MobileStatus> mobileStatusList = mobileStatusRepository.findAll(mobileStatusRequest);
        // A non-zero controllerType selects the on-screen header set, which matches the two icon
        // cells appended to each row below; zero selects the export header set and rows get no
        // icon cells.
        ArrayList<String> headers = controllerType != 0 ?
                headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.MOBILE_STATUS_HEADER_NAMES, bundle) :
                headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.MOBILE_STATUS_EXPORT_HEADER_NAMES, bundle);
        ReportResponse result = new ReportResponse();
        ArrayList<ArrayList<String>> allData = new ArrayList<>();
        // These three lists stay index-aligned with allData, so entry i of each describes row i.
        ArrayList<Map<String, Map<String, Object>>> redirectValues = new ArrayList<>();
        ArrayList<Map<String, ArrayList<String>>> actionValues = new ArrayList<>();
        ArrayList<Map<String, ArrayList<String>>> qrCodeValues = new ArrayList<>();
        /*send a wake-up push notification to devices eligible for ping, then reload the list.*/
        if (Objects.nonNull(mobileStatusRequest.getSendWakeUp())) {
            AtomicInteger notificationCounter = new AtomicInteger(0);
            // Only devices whose last-seen time falls in the ping window are notified; a push that
            // throws BadRequestException is logged and not counted, so the counter holds
            // successful sends only.
            mobileStatusList
                    .stream()
                    .filter(mobileStatusRequest1 -> hasLastSeenTimeAvailableForPing(mobileStatusRequest1.getLastSeen()))
                    .forEach(mobileStatusRequest1 -> {
                        try {
                            userService.sendEmptyPushNotification(Long.parseLong(mobileStatusRequest1.getUserExtension()));
                            notificationCounter.incrementAndGet();
                        } catch (BadRequestException e) {
                            e.printStackTrace();
                        }
                    });
            try {
                // The two-second pause gives woken devices time to report back before the list is
                // reloaded; if interrupted, the interrupt flag is restored and the reload runs at
                // once.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            mobileStatusList = mobileStatusRepository.findAll(mobileStatusRequest);
            // The message is set only when at least one push succeeded, e.g. three successes give
            // "3 " followed by the localized notification text.
            if (notificationCounter.get() != 0) {
                result.setMessages(notificationCounter.get() + " " + bundle.getString("settings_users_mobile_notification_message"));
            }

        }
        /*data*/
        for (MobileStatus mobileStatus : mobileStatusList) {
            ArrayList<String> data = new ArrayList<>();
            // Cell order has to match the header constants: indices 0 to 10 are data, and the icon
            // cells become indices 11 and 12, which the action definitions below refer to.
            data.add(PhoneNumberFormat.extensionToMobileNumber(mobileStatus.getUserExtension()));
            data.add(mobileStatus.getUserName());
            data.add(mobileStatus.getSiteName());
            data.add(mobileStatus.getDepartmentName());
            data.add(mobileStatus.getTokenDatetime());
            data.add(mobileStatus.getLastSeen());
            data.add(mobileStatus.getBattery());
            // getRingLevel has to be non-null here, since toString is called on it directly.
            data.add(mobileStatus.getRingLevel().toString());
            data.add(mobileStatusRepository.convertKeyToValues(mobileStatus.getBackGroundEnabled(), bundle));
            data.add(mobileStatusRepository.convertKeyToValues(mobileStatus.getCdrEnabled(), bundle));
            data.add(mobileStatus.getVersion());
            if (controllerType != 0) {
                /*for ping and push notification*/
                data.add("<a href=\"#\"><i class='far fa-hand-point-right'></i></a>");
                /*for modal field values*/
                data.add("<i class='fas fa-qrcode'></i>");
            }
            allData.add(data);
            /*for ping and push notification*/
            Map<String, ArrayList<String>> actions = new HashMap<>();
            ArrayList<String> number = new ArrayList<>();
            number.add(mobileStatus.getUserExtension());
            actions.put("number", number);
            actionValues.add(actions);
            /*for modal field values*/
            Map<String, ArrayList<String>> qrActions = new HashMap<>();
            ArrayList<String> userId = new ArrayList<>();
            userId.add(mobileStatus.getUserId().toString());
            qrActions.put("user_id", userId);
            qrCodeValues.add(qrActions);
            /*for redirect*/
            Map<String, Object> company = new HashMap<>();
            Map<String, Map<String, Object>> redirectActions = new HashMap<>();
            company.put("text", mobileStatus.getUserName());
            company.put("value", mobileStatus.getUserId());
            redirectActions.put("user", company);
            redirectValues.add(redirectActions);
        }
        /*actions*/
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        /*for redirect*/
        ActionRouteDetail redirectDetail = new ActionRouteDetail();
        redirectDetail.setAction("redirect");
        // Positions go through getOrderColumn so actions follow the user's saved column order; 1
        // is the user-name cell, so clicking a name opens users-mobile with that row's user text
        // and id.
        redirectDetail.setColumn(reportOptionsService.getOrderColumn(user, "mobile-status-report-list", 1));
        redirectDetail.setTarget("users-mobile");
        redirectDetail.setValues(redirectValues);
        /*for ping and push notification*/
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("ajax-call");
        // 11 is the hand-icon cell; the ajax call to /users/ping/get receives the row's extension
        // under "number".
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "mobile-status-report-list", 11));
        routeDetail.setTarget("/users/ping/get");
        routeDetail.setValues(actionValues);
        /*for modal field values*/
        ActionRouteDetail mobileDetail = new ActionRouteDetail();
        mobileDetail.setAction("show-modal");
        // 12 is the QR-icon cell; the modal receives the row's user id under "user_id".
        mobileDetail.setColumn(reportOptionsService.getOrderColumn(user, "mobile-status-report-list", 12));
        mobileDetail.setTarget("qr-code-modal");
        mobileDetail.setValues(qrCodeValues);
        /*add action*/
        actions.add(redirectDetail);
        actions.add(routeDetail);
        actions.add(mobileDetail);
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "mobile-status-report-list");
            // A stored visibility map whose entry count differs from the header count is discarded
            // by throwing into the catch, which also absorbs any lookup failure, and default
            // visibility for headers.size() columns is used instead.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // Keys are column indexes as strings, "0" up to headers.size()-1; each value goes
            // through toString, so stored strings and booleans both parse.
            visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        result.setReportTitle(bundle.getString("mobile_status_report_title"));
        result.setData(allData);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "mobile-status-report-list"));
        result.setActions(actions);
        // Filtered and total counts run the same query with the same request, so they are always
        // equal; draw is fixed at 0 and one column is pinned on each side.
        result.setRecordsFiltered(mobileStatusRepository.getRecordCount(mobileStatusRequest));
        result.setRecordsTotal(mobileStatusRepository.getRecordCount(mobileStatusRequest));
        result.setDraw(0);
        result.setReportId("mobile-status-report-list");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setVisibility(visibility);
        return result;
    }


    @Override
    public void checkForm(MobileStatusRequest form) throws Exception {
        try {
            if (form.getStart() == null || form.getLength() == null) {
                throw new NullPointerException();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            throw new MissingFormInformationException(ex.getMessage(), ex);
        }
    }

    /**
     * Check the given dates are before 45 minutes ago and should not be more than 1 day.
     * @param lastSeenDate Last seen date(2021-09-19 13:30:18.000)
     * @return true or false
     */
    private Boolean hasLastSeenTimeAvailableForPing(String lastSeenDate) {
        if (Objects.isNull(lastSeenDate))
            return false;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            LocalDateTime dateTime = LocalDateTime.parse(lastSeenDate, formatter);
            // Both bounds are strict: with now at 13:30, a last-seen of 12:30 qualifies (before
            // 12:45, after yesterday 13:30), 13:00 is too recent, and anything older than 24 hours
            // is too old; text not matching the millisecond pattern returns false.
            return dateTime.isAfter(LocalDateTime.now().minusDays(1)) && dateTime.isBefore(LocalDateTime.now().minusMinutes(45));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Spring supplies all six dependencies through this single constructor.
     */
    public MobileStatusService(final IUserService userService,final HeaderUtility headerUtility,
                               final PhoneNumberFormat phoneNumberFormat,final IReportOptionsService reportOptionsService,
                               final PermissionsRepository permissionsRepository,final IMobileStatusRepository mobileStatusRepository) {
        this.userService = userService;
        this.headerUtility = headerUtility;
        this.phoneNumberFormat = phoneNumberFormat;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.mobileStatusRepository = mobileStatusRepository;
    }

}
