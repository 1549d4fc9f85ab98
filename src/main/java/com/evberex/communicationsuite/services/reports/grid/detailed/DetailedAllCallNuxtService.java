/*
 * Builds the detailed all-calls grid report for one user request. The method normalizes the
 * request, loads the report's column metadata and adjusts it, computes a row count and an optional
 * grand-totals row, then returns either a totals-only response or one that includes the row data.
 * getAllDetailCalls drives the flow. Its private helpers change the attributes of the shared
 * ReportMetaDataEntity in place, so their visibility, text, filter and action edits are exactly
 * what goes out as headers. The metadata must exist before the column setup steps, and the request
 * must be adjusted for top before either repository query.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.enums.DirectionEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedAllCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedAllCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor over all eight fields, and Spring injects the collaborators
 * through it.
 */
@Service
@AllArgsConstructor
public class DetailedAllCallNuxtService implements IDetailedAllCallNuxtService, LoggerSupport {
    /**
     * Read only by setCdrFieldHeaders, which uses it to fetch the configurable CDR column
     * captions.
     */
    private IPropertiesService propertiesService;
    private IPermissionsService permissionsService;
    private IDetailedAllCallNuxtRepository detailedAllCallNuxtRepository;
    private IUserRepository userRepository;
    private ReportUtility reportUtility;
    private CallListUtil callListUtil;
    private ICallNotesService callNotesService;
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Returns the grid for the detailed all-calls report. Headers, titles and totals labels are
     * localized from the "messages" bundle for the user's locale.
     */
    @Override
    public GridResponse<ReportModel> getAllDetailCalls(CallListReportNuxtRequest request, User user, boolean isExport, String pageId) throws UnprocessableEntityException {
        Locale locale = new Locale(user.getLocale());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
        // A missing direction defaults to 0. Without this, the direction comparisons below and the
        // `!= 1` check in setAppLevelAdjustments would unbox null.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }
        // For dateType 8, any detail value is dropped before the metadata lookup and the queries
        // read the request.
        if (request.getDateType() == 8 && Objects.nonNull(request.getDetail())) {
            request.setDetail(null);
        }
        // This single metadata object is mutated by every following setup step and returned as the
        // headers.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        //Call Table Update for Daily
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(false, request, reportMetaDataEntity, false, bundle, "statusStr");
        }

        //Header Group
        callListUtil.setHeaderGroup(reportMetaDataEntity);

        //column width
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_DETAILS_ALL_COLUMN_WIDTHS);
        //column format
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        //column align
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);

        // Runs after the generic width, format and align setup, so its per-column edits apply on
        // top of those defaults.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // The request is adjusted for its top parameter here, before the count and data queries
        // both read it.
        ReportHelper.setLengthWithTopParameter(request);
        CountOfDetailReports counts = detailedAllCallNuxtRepository.getTotalCallDetail(request);
        // The reported total combines the raw database count with the top limit, rather than using
        // the raw count alone.
        Long count = ReportHelper.delegateSizeOfReports(counts.getCount(), request.getTop());
        ArrayList<String> grandTotals=  new ArrayList<>();
        // Grand totals are built only without a top limit, with one cell per attribute position.
        // Index 0 holds the "Overall_total" label, 18–20 hold durations, 22–24 hold costs, and
        // every other index is "". With 30 attributes the list has 30 entries, 7 of them
        // non-empty. The cells are positional, so reordering the metadata columns would misalign
        // them.
        if(Objects.isNull(request.getTop())){
            for(int i=0; i<reportMetaDataEntity.getAttributes().size(); i++){
                if(i==0) grandTotals.add(bundle.getString("Overall_total"));
                else {
                    switch (i) {
                        case 18:
                            // Durations are rendered according to the request's duration type and
                            // decimal digits. Index 19 uses the usage duration and index 20 the
                            // ring duration.
                            grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            break;
                        case 19:
                            grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getUseDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            break;
                        case 20:
                            grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getRingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                            break;
                        case 22:
                            // Costs are turned into text with Double.toString and then trimmed to
                            // the requested number of decimal digits. For example, 12.5 becomes
                            // "12.5" before formatting.
                            grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint()));
                            break;
                        case 23:
                            grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCallCost()), request.getDigitsAfterFloatPoint()));
                            break;
                        case 24:
                            grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getFixedCost()), request.getDigitsAfterFloatPoint()));
                            break;
                        default:
                            grandTotals.add("");
                            break;
                    }
                }
            }
        }
        // The title depends on direction. Any value matching neither the outgoing nor the incoming
        // enum value, including the default 0 when it matches neither, gets the generic list
        // title.
        String reportTitle;
        if (request.getDirection().equals(DirectionEnums.OUTGOING.getValue())) {
            reportTitle = bundle.getString("Outgoing_listall_List_details");
        } else if (request.getDirection().equals(DirectionEnums.INCOMING.getValue())) {
            reportTitle = bundle.getString("Incoming_listcall_List_details");
        } else {
            reportTitle = bundle.getString("Outgoing_listallcall_List");
        }

        // Totals-only requests skip the row query entirely. Here grandTotals is sent as-is, so
        // with a top limit it is an empty list, while the data path below sends null.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.<ReportModel>builder()
                    .meta(Meta.builder()
                            .type(DetailedAllCallNuxtEntity.class)
                            .name(reportTitle)
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(CallListUtil.getCallDetailAllExportStyleMap(request))
                            .digitsAfterFloatPoint(request.getDigitsAfterFloatPoint())
                            .total(count).build())
                    .grandTotals(grandTotals)
                    .headerGroups(callListUtil.createHeaderGroups())
                    .headers(reportMetaDataEntity.getAttributes())
                    .build();

        }
        // Rows are loaded only on the full path, using the same adjusted request as the count
        // query.
        List<DetailedAllCallNuxtEntity> data = detailedAllCallNuxtRepository.getCallDetail(request, user);

        // Copying into a new list lets the entity rows be returned as ReportModel data.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .meta(Meta.builder()
                        .type(DetailedAllCallNuxtEntity.class)
                        .name(reportTitle)
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(CallListUtil.getCallDetailAllExportStyleMap(request))
                        .digitsAfterFloatPoint(request.getDigitsAfterFloatPoint())
                        .total(count).build())
                .grandTotals(request.getTop()==null?grandTotals:null)
                .chart(new HashMap<>())
                .headerGroups(callListUtil.createHeaderGroups())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Applies this report's per-column rules to the metadata in place: visibility, default state,
     * localized text, CDR captions, duration format, filters and the number action.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        // The user comes from the request context, not from the caller's parameter, and the two
        // visibility overrides below use this one.
        User user = ContextManager.get().getUser();

        // With subscribers set to 2, columns at visibility 2 switch to 1. Matching is by substring
        // of the literal "callDirection", so any value contained in that text qualifies.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2) {
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> "callDirection".contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        }

        String loginType = ContextManager.get().getLoginType();

        // Columns in the default-closed set start collapsed (defaultValue 0), except those whose
        // visibility is 3.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CallListUtil.DEFAULT_CLOSED_COLUMNS_ALL_REPORT.contains(attribute.getValue()) && attribute.getVisible() != 3)
                .forEach(attribute -> attribute.setDefaultValue(0));

        // The organization and favorite-report overrides run after the defaults above and before
        // localization, so they see the raw attribute keys.
        reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
        reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);

        // Each attribute's tooltip and text hold bundle keys and are replaced by their
        // translations. The tooltip is translated first. If its key is missing, the text keeps its
        // key; if only the text key is missing, the tooltip is already translated when the warning
        // logs it.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }

            // Runs after localization, so configured CDR captions replace any translated text for
            // those columns. It is called once per attribute.
            setCdrFieldHeaders(attribute);
            // callDate always gets the defaultDateTime format, whatever the earlier column-format
            // step assigned.
            if (attribute.getValue().equals("callDate")) {
                attribute.setFormat("defaultDateTime");
            }
        });

        // Duration-column formatting is delegated here, with the same request and bundle.
        callListUtil.formatDuration(request, bundle, reportMetaDataEntity, true);


        numberActionSetting(reportMetaDataEntity);
        settingFilterConnections(reportMetaDataEntity);

        // Unless the direction is 1 with internal calls hidden, the three cost columns get
        // visibility 3. When a column is absent, the setter hits a throwaway Attribute instead of
        // failing.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("cost"))
                    .findAny().orElse(new Attribute()).setVisible(3);
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("callCost"))
                    .findAny().orElse(new Attribute()).setVisible(3);
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("flatRateCalculation"))
                    .findAny().orElse(new Attribute()).setVisible(3);
        }
    }

    /**
     * Links known columns to named filter groups. Each lookup takes any attribute with the given
     * value; when the column is absent, the setFilter call lands on a new Attribute that is
     * discarded, so missing columns are harmless.
     */
    private void settingFilterConnections(ReportMetaDataEntity reportMetaDataEntity) {
        //WriteNote
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("note")).findAny()
                .orElse(new Attribute()).setFilter("content");

        //Extension Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("extension")).findAny()
                .orElse(new Attribute()).setFilter("extension");

        //User Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("nameSurname")).findAny()
                .orElse(new Attribute()).setFilter("organization");

        //Personal Info Tab
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("employeeRecordNo")).findAny()
                .orElse(new Attribute()).setFilter("personal-info");

        //Title Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("title")).findAny()
                .orElse(new Attribute()).setFilter("personal-info");

        //Organization Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("department")).findAny()
                .orElse(new Attribute()).setFilter("organization");
        // siteName shares the organization filter with department and nameSurname.
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("siteName")).findAny()
                .orElse(new Attribute()).setFilter("organization");

        //Date - Time Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startDate")).findAny()
                .orElse(new Attribute()).setFilter("date-time");
        // The start and end date and time columns all map to the same date-time filter.
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("startTime")).findAny()
                .orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endDate")).findAny()
                .orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("endTime")).findAny()
                .orElse(new Attribute()).setFilter("date-time");

        //Phone Number Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("number")).findAny()
                .orElse(new Attribute()).setFilter("phone-number");
        // description and prefix share the phone-number filter with number.
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("description")).findAny()
                .orElse(new Attribute()).setFilter("phone-number");

        //Call Direction Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callTypeString")).findAny()
                .orElse(new Attribute()).setFilter("call-direction-directory");

        //Duration Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("duration")).findAny()
                .orElse(new Attribute()).setFilter("duration");
        // All three duration columns use one duration filter.
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("usageDuration")).findAny()
                .orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("ringDuration")).findAny()
                .orElse(new Attribute()).setFilter("duration");

        //CDR Display
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callId")).findAny()
                .orElse(new Attribute()).setFilter("source-pbx-call");
        // Several CDR columns (callId, statusStr, callIdObj, pbx, termination, videoCodec) share
        // the source-pbx-call filter. causeCode, answerStatus and huntGroup each get their own
        // filter.
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("statusStr")).findAny()
                .orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("prefix")).findAny()
                .orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callIdObj")).findAny()
                .orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("pbx")).findAny()
                .orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("causeCode")).findAny()
                .orElse(new Attribute()).setFilter("cause-code");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("termination")).findAny()
                .orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("videoCodec")).findAny()
                .orElse(new Attribute()).setFilter("source-pbx-call");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("answerStatus")).findAny()
                .orElse(new Attribute()).setFilter("answer-transfer-status");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("huntGroup")).findAny()
                .orElse(new Attribute()).setFilter("hunt-group");
    }

    /**
     * Makes the number column a filter link that redirects to this report's path. The match strips
     * surrounding whitespace from the attribute value. When there is no such column, the action is
     * set on a new Attribute and dropped.
     */
    private void numberActionSetting(ReportMetaDataEntity reportMetaDataEntity) {
        Attribute userAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("number"))
                .findAny()
                .orElseGet(Attribute::new);

        userAttr.setAction(ActionAttr.builder().type("filter").redirectUrl("/report/call/details/all").build());
    }

    /**
     * Only the note column is affected. It gets visibility 1 for login type "cc" and 3 for any
     * other type, and other attributes are left unchanged.
     */
    private void checkLoginType(String loginType, Attribute attribute) {
        if (loginType.equals("cc") && attribute.getValue().equals("note")) {
            attribute.setVisible(1);
        } else if (!loginType.equals("cc") && attribute.getValue().equals("note")) {
            attribute.setVisible(3);
        }
    }

    /**
     * Replaces the caption and tooltip of the configurable CDR columns with stored property
     * values. The nine keys are fetched again on each call.
     */
    private void setCdrFieldHeaders(Attribute attribute) {
        ArrayList<String> cdrKeys = new ArrayList<>();
        cdrKeys.add("CDRFIELDCHARA");
        cdrKeys.add("CDRFIELDCHARB");
        cdrKeys.add("CDRFIELDCHARC");
        cdrKeys.add("CDRFIELDCHARD");
        cdrKeys.add("CDRFIELDCHARE");
        cdrKeys.add("CDRFIELDCHARF");
        cdrKeys.add("CDRFIELDCHARG");
        cdrKeys.add("CDRFIELDNUMBERA");
        cdrKeys.add("CDRFIELDNUMBERB");

        // The index mapping below relies on the result holding all nine keys, in the same order as
        // cdrKeys. For example, attribute "c" reads index 2, which is the CDRFIELDCHARC value.
        List<Properties> cdrFields = propertiesService.getByKeys(cdrKeys);

        // Values "a" through "g" map to the seven character fields at indices 0–6.
        if (attribute.getValue().equals("a")) {
            attribute.setText(cdrFields.get(0).getValue());
            attribute.setTooltip(cdrFields.get(0).getValue());
        } else if (attribute.getValue().equals("b")) {
            attribute.setText(cdrFields.get(1).getValue());
            attribute.setTooltip(cdrFields.get(1).getValue());
        } else if (attribute.getValue().equals("c")) {
            attribute.setText(cdrFields.get(2).getValue());
            attribute.setTooltip(cdrFields.get(2).getValue());
        } else if (attribute.getValue().equals("d")) {
            attribute.setText(cdrFields.get(3).getValue());
            attribute.setTooltip(cdrFields.get(3).getValue());
        } else if (attribute.getValue().equals("e")) {
            attribute.setText(cdrFields.get(4).getValue());
            attribute.setTooltip(cdrFields.get(4).getValue());
        } else if (attribute.getValue().equals("f")) {
            attribute.setText(cdrFields.get(5).getValue());
            attribute.setTooltip(cdrFields.get(5).getValue());
        } else if (attribute.getValue().equals("g")) {
            attribute.setText(cdrFields.get(6).getValue());
            attribute.setTooltip(cdrFields.get(6).getValue());
        } else if (attribute.getValue().equals("originalCalledNumber")) {
            attribute.setText(cdrFields.get(7).getValue());
            attribute.setTooltip(cdrFields.get(7).getValue());
        } else if (attribute.getValue().equals("lastRedirectDn")) {
            attribute.setText(cdrFields.get(8).getValue());
            attribute.setTooltip(cdrFields.get(8).getValue());
        }
    }

}
