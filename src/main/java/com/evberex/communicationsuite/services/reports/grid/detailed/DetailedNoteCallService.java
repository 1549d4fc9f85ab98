/*
 * Builds a call-details-by-note grid report. It loads the column metadata for the page and user,
 * adjusts column visibility from the request, and queries aggregate counts to fill a grand-totals
 * row. It then either returns only the totals and row count, or fetches the per-note rows and
 * formats their ratios, durations and costs as display strings. Several steps write fields on the
 * request, such as the busy cause codes, and run before the repository reads it, so their order
 * matters. Both response builders fill the meta block in the same way; the totals-only one has no
 * data rows.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedNoteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedNoteCallRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedNoteCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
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

/**
 * Lombok generates a constructor taking every instance field, which Spring uses for injection; the
 * static key below is not part of it.
 */
@Service
@AllArgsConstructor
public class DetailedNoteCallService implements IDetailedNoteCallService {
    private IDetailedNoteCallRepository detailedNoteCallRepository;
    private ReportUtility reportUtility;
    private NotesCallReportsUtility notesCallReportsUtility;
    private IUpdateCallTablesService updateCallTablesService;
    private ICallNotesService callNotesService;
    private IPropertiesService propertiesService;
    /**
     * Property key whose values are joined into the comma-separated busy cause code list set on
     * the request.
     */
    private static final String PKEY = "BusyCauseCodes";

    @Override
    public GridResponse<ReportModel> getNoteDetailsCalls(CallListReportNuxtRequest request, User user, String pageId, boolean isExport) throws UnprocessableEntityException {
        // The user's locale string selects the "messages" bundle, which supplies the totals label
        // and the report name.
        var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Collects the formatted rows; the response receives a new list built from it.
        List<DetailedNoteCallEntity> data = new ArrayList<>();
        // The hide-call-count flag comes from the where clause the filter selector derives from
        // this request.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Runs before the visibility changes and queries below, which read the same metadata and
        // request.
        notesCallReportsUtility.setAppLevelAdjustmentsDetail(bundle,reportMetaDataEntity,request);
        // Must run before getTotal and getCallNotesDetails, which both receive this request
        // object.
        ReportHelper.setLengthWithTopParameter(request);
        // Joins the property values with commas, e.g. values 17 and 21 give "17,21".
        var busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        // With no configured values the joined string is empty, so "-1" is set instead and the
        // request never carries an empty list.
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        request.setBusyArrayStr(busyArray);
        // The daily call-table update is skipped when the login type is "vcr", compared
        // case-insensitively. For other login types it runs before the count and row queries.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide,request,reportMetaDataEntity,false,bundle,"callCount");
        }
        // An absent column yields a new Attribute rather than an empty Optional, so this lookup
        // does not fail on metadata without that column.
        var personnelCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("uniquePersonnelCount")).findFirst().orElseGet(Attribute::new);
        var avgPersonnelDuration = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("avgDurationPerPerson")).findFirst().orElseGet(Attribute::new);
        // True only when both personnel columns have visibility 0; both repository queries receive
        // this flag.
        var hiddenPersonnel = personnelCount.getVisible() == 0 && avgPersonnelDuration.getVisible() == 0;
        // Detail values that count as duration breakdowns when matched exactly against
        // request.getDetail().
        var subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");
        // The callCount column gets visibility 3 when internal calls are shown, the count is
        // hidden, or the detail is one of the duration values. If the column is absent, only the
        // new Attribute changes.
        if (request.isShowInternalCalls() || isCallCountHide || (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
            var callCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("callCount")).findFirst().orElseGet(Attribute::new);
            callCount.setVisible(3);
        }

        // The cost column gets visibility 3 unless the direction is 1 and internal calls are
        // hidden; e.g. direction 2 always sets it.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            var cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("cost")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }
        // Aggregates over the whole filtered result, using the same request and flag as the row
        // query.
        CountsOfReports counts = detailedNoteCallRepository.getTotal(request, hiddenPersonnel);
        // The reported row count is derived from the counted rows together with the request's top
        // limit.
        var rCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // The values are positional: the localized label first, then the metrics. Each ratio is
        // multiplied by 100 before formatting, e.g. 0.25f gives "25.0", which goes to the
        // formatter with the requested decimals and gets "%" appended. Durations are rendered
        // according to the request's duration type.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                counts.getCallCount().toString(),
                counts.getLegCount().toString(),
                counts.getAnsweredCallCount().toString(),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                counts.getMissedCount().toString(),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                counts.getUnansweredCallCount().toString(),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                counts.getShortDurationCount().toString(),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                counts.getBusyCount(),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                counts.getFaultCounts(),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                counts.getUniquePersonnelCount().toString(),
                DateTimeUtility.setDurationOfReports(counts.getAvgDurationPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost().doubleValue()), request.getDigitsAfterFloatPoint()))
        );
        // Appends the totals of at most five custom columns, numbered from 1. Seven definitions
        // give five extra totals; two give two.
        if (request.isHasCustomColumnDefinitions()) {
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
            for (int i = 1; i <= numOptionalColumns; i++) {
                String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                grandTotals.add(optionalDetail);
            }
        }
        // The null check keeps a missing flag from unboxing. A true flag skips the row query
        // entirely.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
        }

        // Per-note rows use the same request and hiddenPersonnel as getTotal, so rows and the
        // totals row describe the same filter.
        List<DetailedNoteCallEntity> calls = detailedNoteCallRepository.getCallNotesDetails(request, hiddenPersonnel);
        for (DetailedNoteCallEntity call : calls) {
            // For any direction other than 1, both cost strings become "0" before the formatting
            // below, so those rows show zero cost.
            if (request.getDirection() != 1) {
                call.setCost("0");
                call.setAvgCost("0");
            }
            call.setNote(call.getNote());
            call.setCallCount(call.getCallCount());
            call.setLegCount(call.getLegCount());
            call.setAnsweredCallCount(call.getAnsweredCallCount());
            // The row ratios use the same ×100 percentage formatting as the totals row.
            call.setAnsweredCallRatio(Formatter.formatFloatingPointPercentage(Float.toString(call.getAnsweredCallRatios().floatValue() * 100), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            call.setAvgResponseTime(DateTimeUtility.setDurationOfReports(call.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            call.setMissedCount(call.getMissedCount());
            call.setMissedCallRatio(Formatter.formatFloatingPointPercentage(Float.toString(call.getMissedCallRatios().floatValue() * 100), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            call.setUnansweredCallCount(call.getUnansweredCallCount());
            call.setUnansweredCallRatio(Formatter.formatFloatingPointPercentage(Float.toString(call.getUnansweredCallRatios().floatValue() * 100), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            call.setAvgUnansweredTime(DateTimeUtility.setDurationOfReports(call.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            call.setShortDurationCallCount(call.getShortDurationCallCount());
            call.setShortDurationCallRatio(Formatter.formatFloatingPointPercentage(Float.toString(call.getShortDurationCallRatios().floatValue() * 100), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            call.setBusyCount(call.getBusyCount());
            call.setBusyRatio(Formatter.formatFloatingPointPercentage(Float.toString(call.getBusyRatios().floatValue() * 100), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            call.setFaultCount(call.getFaultCount());
            call.setFaultRatio(Formatter.formatFloatingPointPercentage(Float.toString(call.getFaultRatios().floatValue() * 100), request.getDigitsAfterFloatPoint())
                    .concat("%"));
            // The duration arrives as a string; it is parsed as a double and cast to long, which
            // truncates, e.g. "12.7" becomes 12, before the duration formatting.
            call.setDuration(DateTimeUtility.setDurationOfReports((long) Double.parseDouble(call.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // The average comes from a separate numeric field, and the formatted string is written
            // to the display field.
            call.setAvgDuration(DateTimeUtility.setDurationOfReports(call.getAvgDurationDb().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            call.setUniquePersonnelCount(call.getUniquePersonnelCount());
            call.setAvgDurationPerPerson(DateTimeUtility.setDurationOfReports(call.getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // The cost strings, possibly zeroed above, are reformatted to the requested number of
            // decimals.
            call.setCost(Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint()));
            call.setAvgCost(Formatter.formatFloatingPoint(call.getAvgCost(), request.getDigitsAfterFloatPoint()));
            data.add(call);
        }

        // fixLeft is kept only when it is below the number of attributes; e.g. 3 with 10 columns
        // stays, while 12 with 10 columns becomes null. The number of decimals defaults to 0 when
        // the request has none. The grand totals are sent only when no top limit is set.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .meta(Meta.builder()
                        .type(DetailedNoteCallEntity.class)
                        .name(bundle.getString("Call_details_notes"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(NotesCallReportsUtility.getCallDetailsNotesExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .total(rCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals((request.getTop() == null) ? grandTotals : null)
                .warnings(null)
                .build();
    }

    /**
     * Totals-only response, returned when the request asks for counts and totals alone. It builds
     * the same meta as the full response but sets no data rows or warnings, and it keeps the grand
     * totals even when a top limit is set.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        return GridResponse.<ReportModel>builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                        .type(DetailedNoteCallEntity.class)
                        .name(bundle.getString("Call_details_notes"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(NotesCallReportsUtility.getCallDetailsNotesExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .total(rCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }
}
