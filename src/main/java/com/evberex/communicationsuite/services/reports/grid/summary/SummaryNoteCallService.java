/*
 * Builds the notes summary call grid from a Nuxt report request. The report metadata for the page
 * is loaded and adjusted first, and the daily call-table update runs for logins other than "vcr".
 * The note rows are then read, and the callCount and cost attributes are given visibility 3
 * according to the direction, internal-call and hide flags. The grand totals and the row count
 * come from the first row, since each row carries the grand-total fields. Everything is returned
 * as a GridResponse whose export style map depends on the duration type.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryNotesCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryNoteCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryNoteCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.NotesCallReportsUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor
public class SummaryNoteCallService implements ISummaryNoteCallService {
    private ISummaryNoteCallRepository summaryCityCallRepository;
    private ReportUtility reportUtility;
    private NotesCallReportsUtility notesCallReportsUtility;
    private IUpdateCallTablesService updateCallTablesService;

    @Override
    public GridResponse<ReportModel> getNoteCalls(CallListReportNuxtRequest request, User user, String pageId, boolean isExport) throws UnprocessableEntityException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        /* settings */
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        notesCallReportsUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // Length is adjusted from the top parameter before both the table update and the list
        // query use the request.
        ReportHelper.setLengthWithTopParameter(request);
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");
        }

        List<SummaryNotesCallEntity> calls = summaryCityCallRepository.getCallNotesList(request);

        /* data table */
        List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");
        // Because && binds tighter than ||, the hasLength check guards only the detail comparison.
        // Call count gets visibility 3 when internal calls are shown, when the hide flag is set,
        // or when the detail is duration, ringDuration or totalDuration. If no callCount attribute
        // exists, a new detached Attribute is changed instead, which has no effect on the
        // metadata.
        if (request.isShowInternalCalls() || isCallCountHide
                || StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
            Attribute callCount = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals("callCount")).findFirst()
                    .orElseGet(Attribute::new);
            callCount.setVisible(3);
        }
        // Cost keeps its visibility only for direction 1 without internal calls. Otherwise it gets
        // visibility 3, the value the grand-total cost cell checks below.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            Attribute cost = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals("cost")).findFirst()
                    .orElseGet(Attribute::new);
            cost.setVisible(3);
        }

        /* Grand total Entity */
        List<String> grandTotals;
        Long count;
        // The grand totals are read from the first row. In order they are the label, the call
        // count, the leg count, the formatted duration and the cost. The cost cell is left blank
        // when the cost attribute has visibility 3.
        if (!calls.isEmpty()) {
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                    calls.get(0).getGrandTotalCallCount().toString(),
                    calls.get(0).getGrandTotalLegCount().toString(),
                    DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    (reportMetaDataEntity.getAttributes()
                            .stream()
                            .filter(attr -> attr.getValue().equals("cost"))
                            .findFirst()
                            .orElseGet(Attribute::new)).getVisible().equals(3)
                    ? "" :
                    Formatter
                            .formatFloatingPoint(
                                    calls.get(0).getGrandTotalCost(),
                                    request.getDigitsAfterFloatPoint()
                            )));
            count = calls.get(0).getRCount();
            // One optional grand total is appended per custom column, capped at five and indexed
            // from 1. For example, 7 definitions give totals for indexes 1 to 5.
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                    grandTotals.add(optionalDetail);
                }
            }
        } else {
            // With no rows, the totals are the label, five "0" cells and one empty cell, and the
            // record count is 0.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0", "0", ""));
            count = 0L;
        }
        // fixLeft is sent only when it is below the number of attributes. The style map uses the
        // type-2 map for duration type 2, the type-3 map for type 3, and the default map for null
        // or any other type. The digits value falls back to 0 when null, and grand totals are sent
        // only when no top limit is set.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(calls))
                .meta(Meta.builder()
                        .type(SummaryNotesCallEntity.class)
                        .name(bundle.getString("Call_list_notes"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(
                                Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                        reportMetaDataEntity.getFixLeft() : null
                        )
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(Objects.isNull(request.getDurationType()) ? NotesCallReportsUtility.NOTES_CALL_ALL_LIST_EXPORT_STYLE_MAP :
                                request.getDurationType().equals(2)
                                        ? NotesCallReportsUtility.NOTES_CALL2_ALL_LIST_EXPORT_STYLE_MAP
                                        : request.getDurationType().equals(3)
                                        ? NotesCallReportsUtility.NOTES_CALL3_ALL_LIST_EXPORT_STYLE_MAP
                                        : NotesCallReportsUtility.NOTES_CALL_ALL_LIST_EXPORT_STYLE_MAP
                        )
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }
}
