/*
 * Builds the two PBX grid reports, a full list and a summary, as GridResponse objects for the
 * front end. Each public method first requires administrator read permission on the
 * settings.pbx.list page. It then loads the report metadata, applies the width, format and
 * alignment settings and builds the Meta header with a total. If only counts and totals are
 * requested, it returns at that point; otherwise it formats each row's work time and status. The
 * list method takes its total from the loaded rows and also fills the difference columns through
 * applyDifferences; the summary method asks the repository for a separate count before it loads
 * any rows.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.PbxReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.PbxDefinition;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPbxDefinitionNuxtService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PbxDefinitionUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SettingsPbxDefinitionNuxtService implements ISettingsPbxDefinitionNuxtService, LoggerSupport {

    /**
     * The four collaborators are set once by the constructor and are never reassigned by the code
     * shown.
     */
    private IPermissionsRepository permissionsRepository;
    private ISettingsPbxDefinitionNuxtRepository settingsPbxDefinitionRepository;
    private PbxDefinitionUtility pbxDefinitionUtility;
    private ReportUtility reportUtility;
    /**
     * Message-bundle key whose text replaces a call-type difference when that type had no calls
     * last week.
     */
    private static final String NO_CDR = "No_historical_cdr";
    private static final String TOOL_TIP = "<a href=\"#\" data-toggle='tooltip' title=''{0}''><i class=''indicator indicator-{1}''></i></a>";
    /**
     * Retrieves Pbx definition list from DB.
     *
     * @param isExport specifies if in export mode or not
     * @param request  request data coming from USER
     * @return grid response with the list of pbx definitions
     */
    @Override
    public GridResponse<ReportModel> getPbxList(final PbxReportNuxtRequest request, final boolean isExport, final String pageId)
            throws UnprocessableEntityException {
        // The user comes from the request context, and the bundle uses the user's locale string as
        // the language, so every label and error text below is in the user's language.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The permission must equal the ADMINISTRATOR value exactly; any other read flag stops the
        // request with AuthorizedException before any report data is read.
        PermissionEntity permissionEntity = this.permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "settings.pbx.list");
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException(bundle.getString("No_authorization"));
        }
        // Report metadata is loaded first so that the column adjustments below change the same
        // entity whose attributes become the grid headers.
        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(request, pageId, user);

        // These four adjustments run before the response is built, because the Meta and the
        // headers keep this entity.
        this.pbxDefinitionUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity);
        this.pbxDefinitionUtility.setReportColumnWidth(reportMetaDataEntity, PbxDefinitionUtility.PBX_LIST_COLUMN_WIDTHS);
        this.pbxDefinitionUtility.setReportColumnFormat(reportMetaDataEntity, PbxDefinitionUtility.PBX_DEFINITION_COLUMN_FORMAT);
        this.pbxDefinitionUtility.setReportColumnAlign(reportMetaDataEntity, PbxDefinitionUtility.PBX_DEFINITION_COLUMN_ALIGN);

        // True only when the filter collection is non-null and has at least one entry; a null or
        // empty collection counts as unfiltered.
        boolean isValueFiltered = Objects.nonNull(request.getValueFilters()) && !request.getValueFilters().isEmpty();
        //load data
        List<PbxDefinition> pbxList = this.settingsPbxDefinitionRepository.getPbxList(request, isValueFiltered);
        // The total is read from the RCount field of the first returned row; an empty or null list
        // gives a total of 0.
        long pbxCount = CollectionUtils.isEmpty(pbxList) ? 0L : pbxList.get(0).getRCount();
        //create response
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(PbxDefinition.class)
                        .name(bundle.getString("Pbx_traffic_control"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(PbxDefinitionUtility.PBX_LIST_ORG_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(pbxCount)
                        .build()
                )
                .warnings(null) // warning messages, can be give some feedback about request to front end.
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // Early return for count-only requests. Rows are already loaded here because the total
        // came from them, but the response carries no data.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return gridResponse;
        }

        for (PbxDefinition pbx : pbxList) {
            StringBuilder sb = new StringBuilder();
            // The begin time is an HHMM number stored as text. For example, "0830" parses to 830,
            // giving hour 830/100 = 8 and minute (830 - 800) % 60 = 30, which formats as "08:30".
            // The % 60 folds minutes above 59, so 875 becomes "08:15".
            int hour = Integer.parseInt(pbx.getControlTimeBegin()) / 100;
            int minute = (Integer.parseInt(pbx.getControlTimeBegin()) - (hour * 100)) % 60;

            // Hours and minutes below 10 get a leading zero, so the result always has two digits
            // on each side of the colon.
            String startTime = (hour < 10) ? ("0" + hour) : ("" + hour);
            startTime = startTime.concat(":").concat(minute < 10 ? "0" + minute : "" + minute);

            // The end time is parsed the same way as the begin time.
            hour = Integer.parseInt(pbx.getControlTimeEnd()) / 100;
            minute = (Integer.parseInt(pbx.getControlTimeEnd()) - (hour * 100)) % 60;

            String endTime = (hour < 10) ? ("0" + hour) : ("" + hour);
            endTime = endTime.concat(":").concat(minute < 10 ? "0" + minute : "" + minute);

            // A weekend flag of 0 selects the Weekdays label, and any other value selects
            // All_days, giving text such as "Weekdays, 08:30-17:45".
            sb.append(pbx.getControlWeekend() == 0 ? bundle.getString("Weekdays") : bundle.getString("All_days"));
            sb.append(", ").append(startTime).append("-").append(endTime);

            pbx.setWorkTime(sb.toString());

            // Receives the formatted HH:MM strings, which applyDifferences turns back into HHMM
            // numbers for its time-window check.
            applyDifferences(bundle, pbx, startTime, endTime);

            // Status 1, 2 and 3 each pick their own tooltip message, and every other value falls
            // to the status 4 message. On export, the status becomes that message up to (not
            // including) its last "/", so the message must contain a slash. On screen, the status
            // stays unchanged.
            if ("1".equals(pbx.getStatus().toString())) {
                String status = "Pbx_status_1_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            } else if ("2".equals(pbx.getStatus().toString())) {
                String status = "Pbx_status_2_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            } else if ("3".equals(pbx.getStatus().toString())) {
                String status = "Pbx_status_3_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            } else {
                String status = "Pbx_status_4_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            }

        }

        // Rows are handed to the response as a new ArrayList typed for ReportModel.
        gridResponse.setData(new ArrayList<>(pbxList));
        return gridResponse;
    }

    /**
     * Retrieves Pbx definition list for summary report from DB.
     *
     * @param isExport specifies if in export mode or not
     * @param request  request data coming from USER
     * @return grid response with the list of pbx definitions
     */
    @Override
    public GridResponse<ReportModel> getPbxSummary(final PbxReportNuxtRequest request,
                                                   final boolean isExport, final String pageId) throws UnprocessableEntityException {

        // Same locale and permission handling as the list report.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = this.permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(),
                "settings.pbx.list");
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException(bundle.getString("No_authorization"));
        }
        // Computed here but used only for the row query below; the count call always passes true.
        boolean isValueFiltered = Objects.nonNull(request.getValueFilters()) && !request.getValueFilters().isEmpty();

        // Meta
        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(request, pageId, user);

        this.pbxDefinitionUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity);
        this.pbxDefinitionUtility.setReportColumnWidth(reportMetaDataEntity, PbxDefinitionUtility.PBX_SUMMARY_COLUMN_WIDTHS);
        this.pbxDefinitionUtility.setReportColumnFormat(reportMetaDataEntity, PbxDefinitionUtility.PBX_DEFINITION_COLUMN_FORMAT);
        this.pbxDefinitionUtility.setReportColumnAlign(reportMetaDataEntity, PbxDefinitionUtility.PBX_DEFINITION_COLUMN_ALIGN);
        // count
        Integer pbxCount = this.settingsPbxDefinitionRepository.getPbxCount(request, true);

        //create response
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(PbxDefinition.class)
                        .name(bundle.getString("Pbx_definitions"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(PbxDefinitionUtility.PBX_SUMMARY_ORG_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total((long) pbxCount)
                        .build()
                )
                .warnings(null) // warning messages, can be give some feedback about request to front end.
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // Returns before any rows are loaded, so the response has a total but no data.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return gridResponse;
        }

        //load data
        List<PbxDefinition> pbxList = this.settingsPbxDefinitionRepository.getPbxSummary(request, isValueFiltered);

        // Work time and status are formatted as in the list report, but applyDifferences is not
        // called, so the difference columns are left as the repository returned them.
        for (PbxDefinition pbx : pbxList) {
            StringBuilder sb = new StringBuilder();
            int hour = Integer.parseInt(pbx.getControlTimeBegin()) / 100;
            int minute = (Integer.parseInt(pbx.getControlTimeBegin()) - (hour * 100)) % 60;

            String startTime = (hour < 10) ? ("0" + hour) : ("" + hour);
            startTime = startTime.concat(":").concat(minute < 10 ? "0" + minute : "" + minute);

            hour = Integer.parseInt(pbx.getControlTimeEnd()) / 100;
            minute = (Integer.parseInt(pbx.getControlTimeEnd()) - (hour * 100)) % 60;

            String endTime = (hour < 10) ? ("0" + hour) : ("" + hour);
            endTime = endTime.concat(":").concat(minute < 10 ? "0" + minute : "" + minute);

            sb.append(pbx.getControlWeekend() == 0 ? bundle.getString("Weekdays") : bundle.getString("All_days"));
            sb.append(", ").append(startTime).append("-").append(endTime);

            pbx.setWorkTime(sb.toString());

            if ("1".equals(pbx.getStatus().toString())) {
                String status = "Pbx_status_1_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            } else if ("2".equals(pbx.getStatus().toString())) {
                String status = "Pbx_status_2_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            } else if ("3".equals(pbx.getStatus().toString())) {
                String status = "Pbx_status_3_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            } else {
                String status = "Pbx_status_4_tool_tip";
                pbx.setStatus(isExport ? bundle.getString(status).substring(0, bundle.getString(status).lastIndexOf("/")) : pbx.getStatus());
            }
            // Control interval and last CDR time are cleared on every summary row, so the summary
            // never carries these two columns.
            pbx.setControlInterval(null);
            pbx.setLastCDRDateTime(null);
        }

        // Summary rows are handed to the response as a new list.
        gridResponse.setData(new ArrayList<>(pbxList));
        return gridResponse;
    }


    /**
     * Fills the incoming, outgoing, internal and total difference columns, using the server's
     * current local time from the system default zone. A dash means the comparison does not apply
     * right now. Each early return sets all four to "-" and skips the checks after it.
     */
    private void applyDifferences(ResourceBundle bundle, PbxDefinition pbx, String startTime, String endTime) {
        LocalDateTime now = LocalDateTime.now();
        // getValue follows ISO numbering, where Monday is 1 and Sunday is 7, so 6 and 7 are
        // Saturday and Sunday. A weekdays-only PBX (flag 0) shows dashes on weekends.
        int today = now.getDayOfWeek().getValue();
        if (pbx.getControlWeekend() == 0 && (today == 6 || today == 7)) {
            pbx.setIncomingDifference("-");
            pbx.setOutgoingDifference("-");
            pbx.setInternalDifference("-");
            pbx.setTotalDifference("-");
            return;
        }

        // Status must be numeric text here, because Integer.parseInt runs on it. Status 2 always
        // gets dashes, whatever the time.
        if (Integer.parseInt(pbx.getStatus().toString()) == 2) {
            pbx.setIncomingDifference("-");
            pbx.setOutgoingDifference("-");
            pbx.setInternalDifference("-");
            pbx.setTotalDifference("-");
            return;
        }

        // The formatted times go back to HHMM numbers, so "08:30" becomes 830. The current time is
        // built the same way, so 14:05 becomes 1405.
        int start = Integer.parseInt(startTime.replace(":", ""));
        int end = Integer.parseInt(endTime.replace(":", ""));
        int nowTime = now.getHour() * 100 + now.getMinute();

        // When start is greater than end, the window crosses midnight. For example, with
        // 2200-0600, the time is outside only when it is strictly between 600 and 2200. Otherwise,
        // for example with 0830-1745, it is outside before 830 or after 1745. Both boundaries
        // count as inside.
        boolean outsideTime = (start > end && nowTime < start && nowTime > end) || (start <= end && (nowTime < start || nowTime > end));

        if (outsideTime) {
            pbx.setIncomingDifference("-");
            pbx.setOutgoingDifference("-");
            pbx.setInternalDifference("-");
            pbx.setTotalDifference("-");
            return;
        }

        // Inside the window, each call type with a zero last-week count gets the no-history
        // message. Types with calls keep the difference the repository supplied.
        if (pbx.getOutgoingCallLastWeekCount() == 0)
            pbx.setOutgoingDifference(bundle.getString(NO_CDR));
        if (pbx.getIncomingCallLastWeekCount() == 0)
            pbx.setIncomingDifference(bundle.getString(NO_CDR));
        if (pbx.getInternalCallLastWeekCount() == 0)
            pbx.setInternalDifference(bundle.getString(NO_CDR));

        // Only reached inside the window; a missing last CDR time shows as "-".
        if (pbx.getLastCDRDateTime() == null) {
            pbx.setLastCDRDateTime("-");
        }

        // The total difference falls back to "-" only when the repository left it null.
        if (pbx.getTotalDifference() == null) {
            pbx.setTotalDifference("-");
        }
    }

    /**
     * The only constructor, so Spring supplies all four dependencies through it when it creates
     * the service.
     */
    public SettingsPbxDefinitionNuxtService(final IPermissionsRepository permissionsRepository,
                                            final ISettingsPbxDefinitionNuxtRepository settingsPbxDefinitionRepository,
                                            final PbxDefinitionUtility pbxDefinitionUtility,
                                            final ReportUtility reportUtility) {
        this.permissionsRepository = permissionsRepository;
        this.settingsPbxDefinitionRepository = settingsPbxDefinitionRepository;
        this.pbxDefinitionUtility = pbxDefinitionUtility;
        this.reportUtility = reportUtility;
    }

}
