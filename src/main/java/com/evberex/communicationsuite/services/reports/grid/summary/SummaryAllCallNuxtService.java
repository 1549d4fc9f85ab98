/*
 * Builds the paged "all calls" summary grid, or its export, for one user from a call-list request.
 * getAllCalls prepares column metadata, optionally refreshes the daily call tables, reads overall
 * counts and the call rows from the repository, then turns each row into a display entity. Number
 * masking, note actions and visibility depend on the user's permissions and the login type from
 * ContextManager. The private helpers only change the shared ReportMetaDataEntity, which is then
 * returned as the grid's meta and headers together with the rows, page totals and grand totals.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryAllCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryAllCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.CallDirection;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean whose collaborators are all supplied through the Lombok constructor; the service
 * keeps no per-request state in fields, so everything a request needs stays in local variables.
 */
@Service
@AllArgsConstructor
public class SummaryAllCallNuxtService implements ISummaryAllCallNuxtService, LoggerSupport {
    private ReportUtility reportUtility;
    private CallListUtil callListUtil;
    private IPropertiesService propertiesService;
    private ISummaryAllCallNuxtRepository summaryAllCallNuxtRepository;
    private IUserRepository userRepository;
    private IPermissionsService permissionsService;
    private ICallNotesService callNotesService;
    private IUpdateCallTablesService updateCallTablesService;


    /**
     * Returns an empty GridResponse when perPage is 0, but only after the call-table update and
     * the count query have already run. The request is mutated along the way (direction defaulted,
     * length adjusted for top), so callers should not reuse it. The onlyMetaData flag is not read
     * here.
     */
    @Override
    public GridResponse<ReportModel> getAllCalls(final CallListReportNuxtRequest request, final User user,
                                                 final boolean onlyMetaData, final boolean isExport, final String pageId)
            throws UnprocessableEntityException {
        final ArrayList<SummaryAllCallNuxtEntity> data = new ArrayList<>();
        // The "messages" bundle in the user's locale supplies every label; a missing key throws
        // MissingResourceException out of this method, except inside setAppLevelAdjustments where
        // it is caught.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String loginType = ContextManager.get().getLoginType();

        // Direction defaults to 0 so the later check against 1 in setAppLevelAdjustments always
        // has a value to compare.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }

        final ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request,
                pageId, user);
        // The daily call-table update is skipped only for the "vcr" login type (case-insensitive);
        // for any other login it runs before the count and list queries below.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            updateCallTablesService.runCallTableUpdateDailyNuxt(true, request, reportMetaDataEntity, false,
                    bundle, "callCount");

        // Header groups, widths, formats and alignment are applied first; setAppLevelAdjustments
        // then overrides visibility, texts and filters on the same attributes.
        callListUtil.setHeaderGroup(reportMetaDataEntity);
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_LIST_ALL_COLUMN_WIDTHS);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);

        setAppLevelAdjustments(bundle, reportMetaDataEntity, request);
        final CountsOfReports counts = summaryAllCallNuxtRepository.getTotal(request);
        // The reported total comes from the repository call count together with the top limit, and
        // is computed before setLengthWithTopParameter changes the request.
        final Long count = ReportHelper.delegateSizeOfReports(counts.getCallCount(), request.getTop());
        ReportHelper.setLengthWithTopParameter(request);
        // Raw write levels are compared differently later: the phonebook level must be at least 5
        // to allow "add to phonebook", and a call-note level of 0 or less removes the note action.
        final Integer writePermissionForCallNote = permissionsService
                .userPermissionByUserIdAndPageId(user.getUserId(), "call.note")
                .getWrite();
        final Integer writePermissionForTelNumber = permissionsService
                .userPermissionByUserIdAndPageId(user.getUserId(), "phonebook")
                .getWrite();

        final ArrayList<String> grandTotals = new ArrayList<>();
        // Grand totals are built only when no top limit is given. They are positional: index 0
        // gets the "Overall_total" label, index 7 the overall duration and index 8 the overall
        // cost, so they assume duration and cost are the eighth and ninth attributes.
        if (Objects.isNull(request.getTop())) {
            for (int i = 0; i < reportMetaDataEntity.getAttributes().size(); i++) {
                if (i == 0) {
                    grandTotals.add(bundle.getString("Overall_total"));
                } else if (i == 7) {
                    grandTotals.add(DateTimeUtility.setDurationOfReports(
                            counts.getDuration(),
                            request.getDurationType(),
                            request.getDigitsAfterFloatPoint()));
                } else if (i == 8) {
                    grandTotals.add(
                            Formatter.formatFloatingPoint(
                                    String.valueOf(counts.getCost()),
                                    request.getDigitsAfterFloatPoint()
                            )
                    );
                } else {
                    grandTotals.add("");
                }
            }
        }

        if ((request.getPerPage()).intValue() == 0)
            return new GridResponse<>();

        final List<SummaryAllCallEntity> calls;
        // A top of exactly 0 yields an empty row list without querying, so the totals below come
        // out as zero duration and zero cost.
        if (Objects.nonNull(request.getTop())
                && request.getTop().toString().equalsIgnoreCase("0")) {
            calls = new ArrayList<>();
        } else {
            calls = summaryAllCallNuxtRepository.getCallList(request);
        }
        // Read once per request and passed to every phone-number formatting call in the loop.
        final Integer maxTelLength = propertiesService.getMaxTelLength();
        long sumDuration = 0L;
        float sumCost = 0.0f;

        // unknownTelNo starts as true but is always reassigned after the number is resolved.
        for (final SummaryAllCallEntity call : calls) {
            boolean unknownTelNo = true;
            String phoneNumberStr = ReportHelper.generateMobilePhoneNumber(
                    user,
                    call.getCountryCode(),
                    call.getAreaCode(),
                    call.getTelNo(),
                    call.getCallDirType(),
                    call.getUserId(),
                    maxTelLength,
                    bundle);

            // Retrieve and convert Direction and call type
            final String directionString = bundle.getString(CallDirection.callDirectionKey(call.getDirection()));
            // The type name from ReportHelper is used both as a bundle key here and as a raw
            // string in the Undefined/Unknown check below.
            final String callTypeString = bundle.getString(ReportHelper.getCallType(call.getCallType()));
            final SummaryAllCallNuxtEntity callEntity = new SummaryAllCallNuxtEntity();

            // Set about attributes of entity
            callEntity.setCallDirection(bundle.getString(call.getDirection()));
            callEntity.setNameSurname(call.getFirstName());
            // The input parser takes "yyyy-MM-dd HH:mm:ss" with an optional fraction of 1 to 9
            // digits, so stored start times with or without sub-second parts both parse; any other
            // shape throws DateTimeParseException.
            DateTimeFormatter dtf = new DateTimeFormatterBuilder()
                    .appendPattern("yyyy-MM-dd HH:mm:ss")
                    .optionalStart()
                    .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
                    .optionalEnd()
                    .toFormatter();

            LocalDateTime startDate = LocalDateTime.parse(call.getStartDate(), dtf);
            Locale userLocale = new Locale(user.getLocale());
            String datePattern;
            // Only Turkish puts the day first; every other language gets month-first order. EEE
            // renders the weekday's short name in the user's locale.
            if (userLocale.getLanguage().equals("tr")) {
                datePattern = "dd.MM.yyyy, EEE HH:mm:ss";
            } else {
                datePattern = "MM.dd.yyyy, EEE HH:mm:ss";
            }
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(datePattern, userLocale);
            String outputDate = startDate.format(outputFormatter);

            callEntity.setCallDate(outputDate);
            // For call type 6, the description is blanked unless the call belongs to the
            // requesting user.
            callEntity.setDescription(call.getCallType().equals(6)
                    && (Integer.parseInt(call.getUserId().toString()) != user.getUserId()) ? "" : call.getDescription());
            // The group id is exposed only for the user's own calls that are not type 6, and only
            // for the "cc" and "cs" login types.
            if (call.getUserId().longValue() == user.getUserId().intValue()
                    && call.getCallType() != 6
                    && (loginType.equals("cc") || loginType.equals("cs"))) {
                callEntity.setGroupId(call.getGroupId());
            }
            // Read level over the call owner in the phonebook page; a level above USER lets the
            // full number be shown.
            final Integer readPermission = userRepository.getPermissionLevelToExecuteOverUser("phonebook", user.getUserId(), (int) call.getUserId().longValue(), false);
            // The number stays unmasked for internal calls, numbers of four characters or fewer, a
            // read level above USER, or the user's own calls. Because short numbers land here, the
            // masking branch below always receives at least five characters.
            if (directionString.equals(bundle.getString("Outgoing_Internal_Call"))
                    || directionString.equals(bundle.getString("Incoming_Internal_Call"))
                    || phoneNumberStr.length() <= 4
                    || readPermission > PermissionTypeEnums.USER.getValue()
                    || user.getUserId().equals((int) call.getUserId().longValue())) {
                Map<String, Object> phoneNumberAction = new HashMap<>();
                phoneNumberAction.put("text", phoneNumberStr);
                phoneNumberAction.put("values", phoneNumberActionSetting(phoneNumberStr));
                // The combined condition holds only for type 6 calls owned by someone else; those
                // get an empty number. Exports get plain text and the grid gets a text-plus-action
                // map.
                if (call.getCallType().equals(6) && (call.getCallType() != 6 || Integer.parseInt(call.getUserId().toString()) != user.getUserId())) {
                    callEntity.setNumber("");
                } else if (isExport) {
                    callEntity.setNumber(phoneNumberStr);
                } else {
                    callEntity.setNumber(phoneNumberAction);
                }

                // Precedence groups the first two tests together. "Add to phonebook" is enabled
                // only when the call type is Undefined or Unknown, the direction is not internal,
                // and the phonebook write level is at least 5.
                if (!ReportHelper.getCallType(call.getCallType()).equals("Undefined")
                        && !ReportHelper.getCallType(call.getCallType()).equals("Unknown")
                        || directionString.equals(bundle.getString("Outgoing_Internal_Call"))
                        || directionString.equals(bundle.getString("Incoming_Internal_Call"))
                        || writePermissionForTelNumber < 5) {
                    callEntity.setAdd2Phonebook(false);
                } else {
                    callEntity.setAdd2Phonebook(true);
                }
            } else {
                // Mask the last four digits of the number
                StringBuilder builder = new StringBuilder(phoneNumberStr);
                // The last four characters are replaced, e.g. "5551234567" becomes "555123****";
                // the masked string is also what the note action text below uses.
                builder.replace(phoneNumberStr.length() - 4, phoneNumberStr.length(), "****");
                phoneNumberStr = builder.toString();
                Map<String, Object> phoneNumberAction = new HashMap<>();
                phoneNumberAction.put("text", phoneNumberStr);
                phoneNumberAction.put("values", phoneNumberActionSetting(phoneNumberStr));
                if (isExport) {
                    callEntity.setNumber(phoneNumberStr);
                } else {
                    callEntity.setNumber(phoneNumberAction);
                }
            }

            // The final, possibly masked, string is compared with the localized unknown-number
            // text; on a match, the number cell is replaced by the "Unknown" label, overriding any
            // map or blank set above.
            if (phoneNumberStr.equals(bundle.getString("Unknown_Telno"))) {
                unknownTelNo = true;
            } else {
                unknownTelNo = false;
            }
            if (unknownTelNo) {
                callEntity.setNumber(bundle.getString("Unknown"));
            } else if (!(directionString.equals(bundle.getString("Outgoing_Internal_Call")) || directionString.equals(bundle.getString("Incoming_Internal_Call")))
                    || CollectionUtils.isEmpty(request.getDirectories())
                    || request.getDirectories().contains(3)
                    || !request.getDirectories().contains(5)) {
                if (directionString.equals(bundle.getString("Outgoing_Internal_Call")) || directionString.equals(bundle.getString("Incoming_Internal_Call")))
                    callEntity.setCallTypeString(bundle.getString("Personnel"));
                else
                    callEntity.setCallTypeString(callTypeString);
            } else {
                callEntity.setCallTypeString(bundle.getString("Group_Employee"));
            }


            // Generate call note JSON
            Map<String, Object> callNoteAction = new HashMap<>();
            // A note id of -1 takes the path that builds a new-note action. The action is kept
            // only for the user's own non-type-6 calls, and, outside exports, only with a
            // call-note write level above 0. Flag 2 marks incoming, 1 outgoing, 3 anything else.
            // Exports always get an empty note.
            if (call.getNoteId().equals(-1)) {
                if (call.getUserId().intValue() == user.getUserId().intValue()) {
                    if (!call.getCallType().equals(6)) {
                        callNoteAction.put("callId", call.getCallId());
                        callNoteAction.put("flag", directionString.equals(bundle.getString("Incoming_Call")) ? 2 :
                                directionString.equals(bundle.getString("Outgoing_Call")) ? 1 : 3);
                        // The note text falls back to the displayed phone number when the
                        // description is empty.
                        callNoteAction.put("text", call.getDescription().equals("") ? phoneNumberStr : call.getDescription());
                        if (!isExport && (writePermissionForCallNote <= 0)) {
                            callNoteAction = null;
                        }
                    } else {
                        callNoteAction = null;
                    }

                } else {
                    callNoteAction = null;
                }
                callEntity.setNote(isExport? "" : callNoteAction);
            } else {
                // With an existing note, type 6 calls get no note at all. Others show the note
                // title, and the grid map carries the note id only when a title was found.
                if (!call.getCallType().equals(6)) {
                    final String header = callNotesService.getTitleOfGivenNote(call.getNoteId());
                    if (isExport)
                        callEntity.setNote(header);
                    else {
                        callNoteAction.put("text", header);
                        if (Objects.nonNull(header))
                            callNoteAction.put("noteId", call.getNoteId());
                        else {
                            callNoteAction.put("noteId", null);
                        }
                        callEntity.setNote(callNoteAction);
                    }
                }
            }


            // Set duration and price to entity
            callEntity.setDuration(
                    DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDuration()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()));

            callEntity.setCost(Formatter.formatFloatingPoint(call.getCost(), request.getDigitsAfterFloatPoint()));
            // Store entity into array list
            data.add(callEntity);

            // Add to summed values
            sumDuration += Long.parseLong(call.getDuration());
            sumCost += Float.parseFloat(call.getCost());
        }

        // Page totals use the same positions as the grand totals but sum only the rows returned in
        // this page, whereas grand totals come from the repository's overall counts.
        final ArrayList<String> totals = new ArrayList<>();
        for (int i = 0; i < reportMetaDataEntity.getAttributes().size(); i++) {
            if (i == 0) {
                totals.add(bundle.getString("Total"));
            } else if (i == 7) {
                totals.add(DateTimeUtility.setDurationOfReports(
                        sumDuration,
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
            } else if (i == 8) {
                totals.add(Formatter.formatFloatingPoint(Float.toString(sumCost), request.getDigitsAfterFloatPoint()));
            } else {
                totals.add("");
            }
        }

        // Return report model
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .meta(
                        Meta.builder()
                                .type(SummaryAllCallNuxtEntity.class)
                                .name(bundle.getString("Outgoing_Incoming_listallcall_List"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(
                                Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                        reportMetaDataEntity.getFixLeft() : null
                                )
                                .dateRange(
                                        ReportHelper.formattedDateRange(
                                                request, user
                                        )
                                )
                                .styleMap(
                                        CallListUtil.getCallListAllExportStyleMap(
                                                request
                                        )
                                ).digitsAfterFloatPoint(
                                        request.getDigitsAfterFloatPoint()
                                )
                                .total(count)
                                .build()
                )
                .grandTotals(grandTotals)
                .totals(totals)
                .chart(new HashMap<>())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .headerGroups(callListUtil.createHeaderGroups())
                .build();
    }

    /**
     * Produces the action payload shape {id: "phone-number", value: {number: {text: <number>}}};
     * the grid and masking paths both pass in the exact text they display.
     */
    private Map<String, Object> phoneNumberActionSetting(String phoneNumberStr) {
        Map<String, Object> values = new HashMap<>();
        Map<String, Object> value = new HashMap<>();
        Map<String, String> number = new HashMap<>();
        number.put("text", phoneNumberStr);
        value.put("number", number);
        values.put("id", "phone-number");
        values.put("value", value);
        return values;
    }

    /**
     * Edits attributes in place. A lookup that finds no match falls back to a new Attribute, so
     * settings for a missing column go to a discarded object and do not fail.
     */
    private void setAppLevelAdjustments(final ResourceBundle bundle, final ReportMetaDataEntity reportMetaDataEntity,
                                        final CallListReportNuxtRequest callListReportRequest) {
        final String loginType = ContextManager.get().getLoginType();
        // For "cc" logins with phone descriptions in the request, every column becomes visible
        // (1), then cost and call type are hidden (0).
        if (Objects.nonNull(callListReportRequest.getPhoneDescriptions()) && loginType.equals("cc")) {
            final Attribute costAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("cost")).findAny().orElse(new Attribute());
            final Attribute callTypeAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("callTypeString")).findAny().orElse(new Attribute());
            reportMetaDataEntity.getAttributes().forEach(attribute -> attribute.setVisible(1));
            costAttr.setVisible(0);
            callTypeAttr.setVisible(0);
        }
        // The test is whether "callDirection" contains the attribute value, a substring match, and
        // it raises only attributes whose visibility is 2 to visible.
        if (Objects.nonNull(callListReportRequest.getSubscribers()) && callListReportRequest.getSubscribers() == 2) {
            reportMetaDataEntity.getAttributes().
                    stream().filter(attribute -> "callDirection".contains(attribute.getValue()) && attribute.getVisible().equals(2)).
                    forEach(attribute -> attribute.setVisible(1));
        }
        // Tooltip is translated before text, so a missing tooltip key leaves the text untranslated
        // too; the warning prints whatever values the attribute holds at that point. The
        // note-column rule runs for every attribute regardless.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (final MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
            checkLoginType(loginType, attribute);
        });


        callListUtil.formatDuration(callListReportRequest, bundle, reportMetaDataEntity, false);
        numberActionBuilding(reportMetaDataEntity);
        settingFilterConnections(reportMetaDataEntity);
        // Cost gets visibility 3 unless the request is direction 1 without internal calls; this
        // runs after the "cc" adjustment above and overrides its value for cost.
        if (callListReportRequest.getDirection() != 1 || callListReportRequest.isShowInternalCalls()) {
            final Attribute costAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("cost")).findAny().orElse(new Attribute());
            costAttr.setVisible(3);
        }

        // The date column uses the default date-time format even though the row values are already
        // rendered as locale strings in getAllCalls.
        final Attribute csAttr2 = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("callDate")).findAny().orElse(new Attribute());
        csAttr2.setFormat("defaultDateTime");

    }

    /**
     * Assigns a filter kind to each known column by value; number and description both use the
     * phone-number filter.
     */
    private void settingFilterConnections(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("note")).findAny().orElse(new Attribute()).setFilter("content");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("nameSurname")).findAny().orElse(new Attribute()).setFilter("organization");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callDate")).findAny().orElse(new Attribute()).setFilter("date-time");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("number")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("description")).findAny().orElse(new Attribute()).setFilter("phone-number");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("duration")).findAny().orElse(new Attribute()).setFilter("duration");
        reportMetaDataEntity.getAttributes().stream().filter(x -> x.getValue().equals("callTypeString")).findAny().orElse(new Attribute()).setFilter("call-direction-directory");
    }

    /**
     * The column value is stripped before comparing, so "number" with surrounding spaces still
     * receives the filter action that points to the call-details page.
     */
    private void numberActionBuilding(ReportMetaDataEntity reportMetaDataEntity) {
        Attribute userAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().strip().equals("number"))
                .findAny()
                .orElseGet(Attribute::new);
        userAttr.setAction(
                ActionAttr.builder()
                        .type("filter")
                        .redirectUrl("/report/call/details/all")
                        .build()
        );
    }

    /**
     * For any login type other than "cc", the note column gets visibility 3.
     */
    private void checkLoginType(String loginType, Attribute attribute) {
        if (!loginType.equals("cc") && attribute.getValue().equals("note")) {
            attribute.setVisible(3);
        }
    }


}
