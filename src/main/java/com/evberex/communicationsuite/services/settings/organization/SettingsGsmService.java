/*
 * Spring service for GSM line settings. It builds a grid report of GSM lines, optionally with
 * per-line history detail rows, and applies three kinds of update: one line's status, tariffs and
 * notes; limit policies for several lines; and bulk field updates. Every public method takes the
 * current user from ContextManager and loads the "messages" bundle for that user's locale, which
 * supplies all labels and error texts. The update methods first check the user's write level for
 * the page; at exactly COMPANY level a line may only be changed when its company matches the
 * user's. All reads and writes go through settingsGsmRepository.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
import com.evberex.communicationsuite.models.settings.Tariffs;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsGsmRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsGsmService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.settings.SettingsGsmUtility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SettingsGsmService implements ISettingsGsmService, LoggerSupport {

    /**
     * Collaborators assigned once by the constructor: the report metadata loader, the GSM column
     * formatting helpers, the repository that performs every read and write, and the permission
     * lookup.
     */
    private ReportUtility reportUtility;
    private SettingsGsmUtility settingsGsmUtility;
    private ISettingsGsmRepository settingsGsmRepository;
    private IPermissionsService permissionsService;

    /**
     * The data list keeps the first row seen for each GSM number. With history on, details holds
     * one list per kept row in the same order, because detailsMap is keyed by the same numbers in
     * first-seen order.
     */
    @Override
    public GridResponse<ReportModel> getAllGsmLines(
            AllGsmLinesRequest request,
            String pageId,
            boolean isExport,
            boolean organizationFilter
    ) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle(
                "messages",
                new Locale(user.getLocale()));

        List<AllGsmLines> uniqueData = new ArrayList<>();
        Map<String, List<List<String>>> detailsMap = new LinkedHashMap<>();

        // Set only when organizationFilter is false and at least one organizational filter list is
        // present. Only the history query receives it.
        boolean authorizationFilter = false;
        if (!organizationFilter) {
            if (Objects.nonNull(request.getCompanies()) || Objects.nonNull(request.getSites()) ||
                    Objects.nonNull(request.getDepartments()) || Objects.nonNull(request.getUsers())) {
                authorizationFilter = true;
            }
        }

        // Runs before the metadata lookup and the queries, so every later step sees the request
        // after this adjustment.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        setAppLevelAdjustments(request, bundle, reportMetaDataEntity); // AllGsmLinesRequest'e göre ekran yazı konfigürasyonu sağlıyor

        // fixLeft is passed through only when it is below the attribute count. With 10 attributes,
        // fixLeft 3 stays 3, while 10 or 12 become null. Digits default to 0, and the row-detail
        // label stays empty unless history is on.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(AllGsmLines.class)
                        .name(bundle.getString("gsm_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() :
                                null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SettingsGsmUtility.getExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() :
                                0)
                        .rowDetail(Attribute
                                .builder()
                                .text(Objects.nonNull(request.getShowHistory()) && request.getShowHistory() ?
                                        bundle.getString("archive_subdetail_for_gsm_no_list") : "")
                                .value("rowDetail")
                                .build())
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // Only the history query takes authorizationFilter; the plain listing is called without
        // it.
        List<AllGsmLines> allGsmLines;
        if (Objects.nonNull(request.getShowHistory()) && request.getShowHistory())
            allGsmLines = settingsGsmRepository.listAllGsmLinesShowHistory(request, bundle, isExport, authorizationFilter);
        else
            allGsmLines = settingsGsmRepository.listAllGsmLines(request, bundle, isExport);

        for (AllGsmLines allGsm : allGsmLines) {
            String gsmKey = allGsm.getGsmNo().toString();
            // Tariffs are built for every row, including duplicate rows that are dropped from the
            // data list below.
            allGsm.setTariffs(buildTariffs(allGsm));

            // Linear scan over the kept rows for each input row. A later row with an already kept
            // number adds no data row but can still add a history detail.
            if (!uniqueData.stream().anyMatch(g -> g.getGsmNo().equals(gsmKey))) {
                uniqueData.add(allGsm);
            }

            if (Objects.nonNull(request.getShowHistory()) && request.getShowHistory()) {
                // Positional detail row with eleven slots: a null first slot, then line type,
                // organization, first name, employee number, title, email, user type, first seen,
                // last seen and status.
                List<String> detail = new ArrayList<>();
                detail.add(null);
                detail.add(allGsm.getDetailLineType());
                detail.add(allGsm.getDetailOrganization());
                detail.add(allGsm.getDetailFirstName());
                detail.add(allGsm.getDetailEmployeeNumber());
                detail.add(allGsm.getDetailTitle());
                detail.add(allGsm.getDetailEmail());
                detail.add(allGsm.getDetailUserType());
                detail.add(allGsm.getDetailFirstSeen());
                detail.add(allGsm.getDetailLastSeen());
                detail.add(allGsm.getDetailStatus());

                // The first slot is always null, so allNull is true when all ten getters return
                // null. The key is still stored, with a null value, so its position in the map
                // keeps details aligned with data.
                boolean allNull = detail.stream().allMatch(Objects::isNull);
                if (allNull) {
                    detailsMap.put(gsmKey, null);
                } else {
                    detailsMap.computeIfAbsent(gsmKey, k -> new ArrayList<>()).add(detail);
                }
            }
        }

        // Embedded-mail internet formatting of the data columns is applied only when a row limit
        // is set and history is off. It works on the deduplicated rows.
        if (Objects.nonNull(request.getRowLimit()) && (Objects.isNull(request.getShowHistory()) || !request.getShowHistory()))
            for (AllGsmLines agl : uniqueData)
                ReportUtility.setInternetFormatEmbeddedMail(request, agl, AllGsmLines.class, SettingsGsmUtility.GSM_DATA_COLUMNS);

        // The total comes from the first raw row's rCount, or 0 when nothing came back. It is then
        // passed through delegateSizeOfReports together with the request's top value.
        Long totalCount =
                ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(allGsmLines) ? 0L : allGsmLines.get(0).getRCount(), request.getTop());

        gridResponse.getMeta().setTotal(totalCount);
        gridResponse.setData(new ArrayList<>(uniqueData));

        if (Objects.nonNull(request.getShowHistory()) && request.getShowHistory()) {
            // Null entries become empty lists, so each data row at index i has a details entry at
            // index i.
            List<List<List<String>>> rowDetail = new ArrayList<>(detailsMap.values());

            for (int i = 0; i < rowDetail.size(); i++)
                if (rowDetail.get(i) == null)
                    rowDetail.set(i, new ArrayList<>());

            gridResponse.setDetails(rowDetail);
            gridResponse.setShowHistory(1);
            // setAppLevelAdjustments hides archiveDate with visibility 3. For a history export it
            // is switched to 1 so the column appears in the file.
            if (isExport)
                reportMetaDataEntity
                        .getAttributes()
                        .stream()
                        .filter(attribute -> ("archiveDate").equals(attribute.getValue()))
                        .forEach(attribute -> attribute.setVisible(1));
        }
        return gridResponse;
    }

    /**
     * Pairs tariff names split on "+" (surrounding spaces ignored) with ids split on commas, by
     * position. For example, names "Basic + Data" with ids "12,7" give [{id 12, text Basic}, {id
     * 7, text Data}]. A name without a matching non-blank id gets id -1, and extra ids are
     * ignored. Null or blank names give an empty list, and a non-numeric id throws
     * NumberFormatException.
     */
    public List<Map<String, Object>> buildTariffs(AllGsmLines allGsm) {
        List<Map<String, Object>> tariffs = new ArrayList<>();

        String permanentNames = allGsm.getPermanentTariffNames();
        String tariffIdStr = allGsm.getTariffIds();

        if (permanentNames != null && !permanentNames.isBlank()) {
            String[] names = permanentNames.split("\\s*\\+\\s*");
            String[] ids = tariffIdStr != null ? tariffIdStr.split(",") : new String[0];

            for (int i = 0; i < names.length; i++) {
                Map<String, Object> tariff = new HashMap<>();
                int id = ids.length > i && !ids[i].trim().isEmpty() ?
                        Integer.parseInt(ids[i].trim()) : -1;
                tariff.put("id", id);
                tariff.put("text", names[i].trim());
                tariffs.add(tariff);
            }
        }

        return tariffs;
    }

    /**
     * Steps run in a fixed order: permission, company ownership, parameter conflict, deactivation,
     * activation, permanent tariffs, notes, then the name refresh. A throw part way leaves any
     * repository writes already issued in place.
     */
    @Override
    public void updateGsmNoTariffs(AllGsmLinesRequest request, String gsmNo, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Write levels are compared numerically. Below COMPANY the call is rejected; exactly
        // COMPANY needs the ownership check; higher levels skip it.
        if (permission.getWrite() < PermissionTypeEnums.COMPANY.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        if (permission.getWrite() == PermissionTypeEnums.COMPANY.getValue()) {
            Integer companyIdForGsmNo = settingsGsmRepository.getCompanyIdByGsmNo(gsmNo);
            if (!companyIdForGsmNo.equals(user.getCompanyId())) {
                throw new AuthorizedException(bundle.getString("Unauthorized_process"));
            }
        }

        // Status and activateTariff are mutually exclusive in one request.
        if (request.getStatus() != null && request.getActivateTariff() != null) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }

        // Only status 0 is handled. Any other status value changes nothing here, and a line
        // already at 0 is rejected. The log entry carries no tariff id.
        if (request.getStatus() != null && request.getStatus() == 0) {
            Integer currentStatus = settingsGsmRepository.getLineStatus(gsmNo);
            if (currentStatus == 0) {
                throw new BadRequestException(bundle.getString("already_deactivate_line"));
            }
            settingsGsmRepository.updateLineStatus(gsmNo, 0);
            settingsGsmRepository.insertGsmLog(gsmNo, "deactivate", null);
        }

        // Activation requires an existing tariff whose status is not 0, and a tariff line type
        // that suits the line.
        if (request.getActivateTariff() != null) {
            Integer lineType = settingsGsmRepository.getLineTypeByGsmNo(gsmNo);
            Tariffs tariff = settingsGsmRepository.getTariffById(request.getActivateTariff());

            if (tariff == null) {
                throw new BadRequestException(bundle.getString("invalid_tariff"));
            }
            if (tariff.getStatus() == 0) {
                throw new BadRequestException(bundle.getString("closed_subscription_tariff"));
            }

            if (Objects.nonNull(lineType)) {
                String lineTypeString;
                // The localized line type name is used only in the error message. Codes outside 1
                // to 5 get a fixed literal that is not taken from the bundle.
                switch (lineType) {
                    case 1:
                        lineTypeString = bundle.getString("Voice");
                        break;
                    case 2:
                        lineTypeString = bundle.getString("Data_Line");
                        break;
                    case 3:
                        lineTypeString = bundle.getString("M2M");
                        break;
                    case 4:
                        lineTypeString = bundle.getString("Pos_Line");
                        break;
                    case 5:
                        lineTypeString = bundle.getString("FCT_Line");
                        break;
                    default:
                        lineTypeString = "Bilinmeyen Hat Tipi";
                        break;
                }

                // A tariff line type of 0 fits any line; otherwise it must equal the line's type.
                // For example, a tariff of type 2 on a line of type 1 fails, with the Voice text
                // in the message. The check is skipped when the line has no type.
                if (!Objects.equals(tariff.getLineType(), 0) && !Objects.equals(tariff.getLineType(), lineType)) {
                    throw new BadRequestException(MessageFormat.format(bundle.getString("not_used_this_tariff"), lineTypeString));
                }
            }

            // The line is set active every time. An "activate" log entry is written only when the
            // repository reports the tariff is not among the line's last tariffs.
            settingsGsmRepository.updateLineStatus(gsmNo, 1);
            if (!settingsGsmRepository.isActivateTariffInLastTariffs(gsmNo, request.getActivateTariff())) {
                settingsGsmRepository.insertGsmLog(gsmNo, "activate", request.getActivateTariff());
            }
        }

        // A non-empty list replaces the permanent tariffs once every id is valid. An absent or
        // empty list clears them, so callers must always send the full set.
        if (request.getPermanentTariffs() != null && !request.getPermanentTariffs().isEmpty()) {
            List<Integer> invalidTariffIds = settingsGsmRepository.findInvalidTariffIds(request.getPermanentTariffs());
            if (!invalidTariffIds.isEmpty()) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            settingsGsmRepository.updatePermanentTariffs(gsmNo, request.getPermanentTariffs());
        } else {
            settingsGsmRepository.clearPermanentTariffs(gsmNo);
        }

        // Notes are written only when non-empty, so this path cannot blank existing notes.
        if (request.getNotes() != null && !request.getNotes().isEmpty()) {
            settingsGsmRepository.updateAllGSMLinesNotes(gsmNo, request.getNotes());
        }

        // Runs after every write above, including when nothing else changed.
        settingsGsmRepository.runTariffNamesUpdate(gsmNo);
    }

    /**
     * At COMPANY level each listed number must belong to the user's company. Objects.equals means
     * a line with no company fails unless the user's company is also null. A null list skips the
     * check and goes straight to the repository.
     */
    @Override
    public void updateGsmNoLimitPolicies(AllGsmLinesRequest request, List<String> gsmNo, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (permission.getWrite() < PermissionTypeEnums.COMPANY.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        if (permission.getWrite() == PermissionTypeEnums.COMPANY.getValue() && gsmNo != null) {
            for (String no : gsmNo) {
                Integer companyIdForGsmNo = settingsGsmRepository.getCompanyIdByGsmNo(no);
                if (!Objects.equals(companyIdForGsmNo, user.getCompanyId())) {
                    throw new AuthorizedException(bundle.getString("Unauthorized_process"));
                }
            }
        }

        settingsGsmRepository.updateLimitPolicies(request, gsmNo);
    }

    /**
     * Numbers are processed one at a time. Existence, ownership and tariff-by-line-type checks run
     * before each update, so a failure on a later number leaves the updates already issued for
     * earlier numbers.
     */
    @Override
    public void updateMultipleGsmNos(AllGsmLinesRequest request, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (permission.getWrite() < PermissionTypeEnums.COMPANY.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        for (String gsmNo : request.getGsmNumbers()) {

            if (!settingsGsmRepository.existsByGsmNo(gsmNo)) {
                throw new BadRequestException(bundle.getString("invalid_gsm"));
            }

            if (permission.getWrite() == PermissionTypeEnums.COMPANY.getValue()) {
                Integer companyIdForGsmNo = settingsGsmRepository.getCompanyIdByGsmNo(gsmNo);
                if (!Objects.equals(companyIdForGsmNo, user.getCompanyId())) {
                    throw new AuthorizedException(bundle.getString("Unauthorized_process"));
                }
            }

            // Tariff validity is checked against each line's own type, so the same id set can pass
            // for one number and fail for another.
            if (request.getPermanentTariffIds() != null && !request.getPermanentTariffIds().isEmpty()) {
                List<Integer> invalidTariffs = settingsGsmRepository.findInvalidTariffIdsByLineType(
                        request.getPermanentTariffIds(),
                        gsmNo
                );

                if (!invalidTariffs.isEmpty()) {
                    throw new BadRequestException(MessageFormat.format(bundle.getString("invalid_tariffs_found_for_gsm"), gsmNo));
                }
            }

            settingsGsmRepository.updateAllGSMLinesFieldsByGsmNumber(gsmNo, request);
        }
    }

    /**
     * Adjusts the report metadata in place before it is placed in the grid meta and headers.
     */
    private void setAppLevelAdjustments(
            AllGsmLinesRequest request,
            ResourceBundle bundle,
            ReportMetaDataEntity reportMetaDataEntity
    ) throws UnprocessableEntityException {
        // When no firstSeen attribute exists, orElseGet yields a detached Attribute. The format is
        // set on it and then discarded, so a missing column causes no error.
        Attribute firstSeenAttr = reportMetaDataEntity
                .getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals("firstSeen"))
                .findFirst()
                .orElseGet(Attribute::new);
        firstSeenAttr.setFormat("defaultDate");

        Attribute lastSeenAttr = reportMetaDataEntity
                .getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals("lastSeen"))
                .findFirst()
                .orElseGet(Attribute::new);
        lastSeenAttr.setFormat("defaultDate");

        // With history on, every GSM column gets visibility 3. archiveDate gets 3 always, and
        // getAllGsmLines resets it to 1 only for history exports.
        if (Objects.nonNull(request.getShowHistory()) && request.getShowHistory())
            reportMetaDataEntity
                    .getAttributes()
                    .stream()
                    .filter(attribute -> SettingsGsmUtility.GSM_COLUMNS.contains(attribute.getValue()))
                    .forEach(attribute -> attribute.setVisible(3));

        reportMetaDataEntity
                .getAttributes()
                .stream()
                .filter(attribute -> ("archiveDate").equals(attribute.getValue()))
                .forEach(attribute -> attribute.setVisible(3));

        // Format, alignment, width and filter triggers are all applied before the labels below are
        // localized.
        settingsGsmUtility.setReportColumnFormat(reportMetaDataEntity, request);

        settingsGsmUtility.setReportColumnAlign(reportMetaDataEntity, SettingsGsmUtility.GSM_REPORT_COLUMN_ALIGN);

        settingsGsmUtility.setReportColumnWidth(reportMetaDataEntity, SettingsGsmUtility.GSM_REPORT_COLUMN_WIDTH);

        settingsGsmUtility.setColumnFilterTriggers(reportMetaDataEntity);

        // Text and tooltip hold bundle keys and are replaced with localized values. With an export
        // definition, data columns also get a " (MB)" suffix, and a missing text key still gets
        // the suffix on the raw key. A missing key elsewhere is caught by the outer handler and
        // leaves the later fields unchanged. In the non-data branches the tooltip is set first, so
        // a missing text key leaves a localized tooltip next to the raw text.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                if (Objects.nonNull(request.getExportDefinition())) {
                    if (SettingsGsmUtility.GSM_DATA_COLUMNS.contains(attribute.getValue())) {
                        try {
                            attribute.setText(bundle.getString(attribute.getText()) + " (MB)");
                        } catch (MissingResourceException ex) {
                            attribute.setText(attribute.getText() + " (MB)");
                        }

                        attribute.setTooltip(
                                bundle.getString(
                                        attribute.getTooltip()
                                )
                        );
                    } else {
                        attribute.setTooltip(
                                bundle.getString(
                                        attribute.getTooltip()
                                )
                        );
                        attribute.setText(
                                bundle.getString(
                                        attribute.getText()
                                )
                        );
                    }
                } else {
                    attribute.setTooltip(
                            bundle.getString(
                                    attribute.getTooltip()
                            )
                    );
                    attribute.setText(
                            bundle.getString(
                                    attribute.getText()
                            )
                    );
                }
            } catch (MissingResourceException ignore) {
                // Both current values are logged because the message cannot tell which key was
                // missing; one of them may already be localized.
                getLogger().warn(
                        String.format(
                                "Either %s or %s resource missing.",
                                attribute.getText(),
                                attribute.getTooltip()
                        )
                );
            }
        });
    }

    /**
     * Reads a JSON array of objects and collects the string id of every entry in each object's
     * "include" array. For example, [{"include":[{"id":"4"},{"id":"9"}]},{"other":[]}] gives [4,
     * 9]. Entries without an id and objects without include are skipped. Parse and number errors
     * propagate to the caller.
     */
    public static List<Integer> parsePermanentTariffs(String jsonString) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        List<Map<String, List<Map<String, String>>>> permanentList =
                objectMapper.readValue(jsonString, new TypeReference<List<Map<String, List<Map<String, String>>>>>() {
                });

        List<Integer> result = new ArrayList<>();

        for (Map<String, List<Map<String, String>>> permanentItem : permanentList) {
            List<Map<String, String>> includes = permanentItem.get("include");
            if (includes != null) {
                for (Map<String, String> item : includes) {
                    if (item.containsKey("id")) {
                        result.add(Integer.parseInt(item.get("id")));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Constructor injection fills all four collaborators; the class has no other setters for them.
     */
    public SettingsGsmService(
            final ReportUtility reportUtility,
            final SettingsGsmUtility settingsGsmUtility,
            final ISettingsGsmRepository settingsGsmRepository,
            final IPermissionsService permissionsService) {
        this.reportUtility = reportUtility;
        this.settingsGsmUtility = settingsGsmUtility;
        this.settingsGsmRepository = settingsGsmRepository;
        this.permissionsService = permissionsService;
    }
}
