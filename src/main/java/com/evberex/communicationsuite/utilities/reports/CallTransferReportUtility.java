/*
 * Prepares call transfer report column metadata for display and export, changing the attributes of
 * a ReportMetaDataEntity in place. setAppLevelAdjustments assigns filter identifiers and sets up
 * the caller/callee, start date and diagram columns. It then calls formatDuration, which applies
 * default widths through setReportColumnWidth and labels the duration column for the chosen unit.
 * Last, it replaces every attribute's text and tooltip keys with bundle strings.
 * getCtExportStyleMap is independent and maps columns to export cell formats. The component keeps
 * no per-request state, only the static maps.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

@Component
public class CallTransferReportUtility implements LoggerSupport {

    /**
     * Column keys compared with each attribute's value; they also key the width, filter and
     * export-format maps.
     */
    public static final String CT_CALLER_CALLEE = "callerCallee";
    public static final String CT_TRANSFER_COUNT = "transferCount";
    public static final String CT_START_DATE = "startDate";
    public static final String CT_DURATION = "duration";
    public static final String CT_USER_DIAGRAM = "userDiagram";

    // Constants for column definitions
    private static final Map<String, Integer> CT_COLUMN_WIDTHS = Map.of(
            CT_TRANSFER_COUNT, 150,
            CT_START_DATE, 150,
            CT_DURATION, 165,
            CT_USER_DIAGRAM, 1000
    );

    private static final String NUMBER_FILTER_COLUMN_VALUE = "phone-number";
    private static final String CT_REPORT_PARAMETERS_FILTER_COLUMN_VALUE = "transfer-report";

    /**
     * callerCallee gets the phone-number filter and the three other listed columns share the
     * transfer-report filter; startDate has no entry, so its filter is set to null.
     */
    private static final Map<String, String> CT_COLUMN_FILTER_VALUES = Map.of(
            CT_CALLER_CALLEE, NUMBER_FILTER_COLUMN_VALUE,
            CT_TRANSFER_COUNT, CT_REPORT_PARAMETERS_FILTER_COLUMN_VALUE,
            CT_DURATION, CT_REPORT_PARAMETERS_FILTER_COLUMN_VALUE,
            CT_USER_DIAGRAM, CT_REPORT_PARAMETERS_FILTER_COLUMN_VALUE
    );

    /**
     * The steps must run in this order: the caller/callee label keys are set first and only become
     * readable text in the bundle pass at the end. request.getDirection() must be non-null,
     * because equals is called on it.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle,
                                       ReportMetaDataEntity reportMetaDataEntity,
                                       CallTransferReportNuxtRequest request) {
        // Set column report parameters filters
        reportMetaDataEntity.getAttributes().forEach(attribute ->
                attribute.setFilter(CT_COLUMN_FILTER_VALUES.get(attribute.getValue())));

        // Configure callerCallee column
        Attribute callerCalleeAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(CT_CALLER_CALLEE))
                .findFirst()
                .orElseGet(Attribute::new);

        // If no callerCallee attribute exists, orElseGet returns a new Attribute that is not in
        // the list, so these settings do not reach the metadata.
        callerCalleeAttr.setVisible(2);
        // Direction 1 gives outgoing=true, incoming=false, and direction 2 the reverse; any other
        // value leaves both false.
        callerCalleeAttr.setAction(ActionAttr.builder()
                .direction(Map.of(
                        "incoming", request.getDirection().equals(2),
                        "outgoing", request.getDirection().equals(1)
                ))
                .type("filter")
                .scopeRedirect(false)
                .redirectToDifferentReport(true)
                .redirectUrl("/report/call/list/all")
                .build());

        // "Callee" and "Caller" are bundle keys that the final loop translates: direction 1 gives
        // "Callee" and every other value gives "Caller".
        callerCalleeAttr.setText(request.getDirection().equals(1) ? "Callee" : "Caller");
        callerCalleeAttr.setTooltip(request.getDirection().equals(1) ? "Callee" : "Caller");

        // Configure startDate column
        Attribute startDateAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(CT_START_DATE))
                .findFirst()
                .orElseGet(Attribute::new);
        startDateAttr.setFormat("defaultDateTime");


        // Configure userDiagram column
        Attribute userDiagramAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(CT_USER_DIAGRAM))
                .findFirst()
                .orElseGet(Attribute::new);
        userDiagramAttr.setVisible(2);

        // Format duration
        formatDuration(request, bundle, reportMetaDataEntity);

        // Set tooltips and text
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is looked up before the text. If only the text key is missing, the
                // tooltip is already translated and the warning shows the text key next to the
                // translated tooltip. If the tooltip key is missing, neither value changes.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.",
                        attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    public Map<String, ExportCellFormatEnums> getCtExportStyleMap(CallTransferReportNuxtRequest request) {
        // Map.of is immutable, so it is copied into a HashMap to let the duration entry be put
        // afterwards.
        Map<String, ExportCellFormatEnums> exportStyleMap = new HashMap<>(Map.of(
                CT_TRANSFER_COUNT, ExportCellFormatEnums.INTEGER,
                CT_START_DATE, ExportCellFormatEnums.DATE_TIME
        ));

        // A null durationType counts as 1 and falls to the default. For example, 3 gives
        // DURATION_SEC_TO_HH_MM_SS, while 1 or 7 give INTEGER.
        switch (Objects.nonNull(request.getDurationType()) ? request.getDurationType() : 1) {
            case 2 -> // Minutes.Second
                    exportStyleMap.put(CT_DURATION, ExportCellFormatEnums.FLOAT);
            case 3 -> // Hour:Minute:Second
                    exportStyleMap.put(CT_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            default -> // Second
                    exportStyleMap.put(CT_DURATION, ExportCellFormatEnums.INTEGER);
        }

        return exportStyleMap;
    }

    public void formatDuration(CallTransferReportNuxtRequest request,
                               ResourceBundle bundle,
                               ReportMetaDataEntity reportMetaDataEntity) {
        // Widths are applied before the switch, so the early return for type 3 still leaves the
        // columns sized.
        setReportColumnWidth(reportMetaDataEntity, CT_COLUMN_WIDTHS);

        String durationTypeKey;
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 2 -> durationTypeKey = "Short_minute";
                case 3 -> {
                    // Type 3 keeps the duration text and tooltip that the metadata already holds.
                    return;
                } // Hour:Minute:Second format doesn't need modification
                default -> durationTypeKey = "Short_second";
            }
        } else {
            durationTypeKey = "Short_second";
        }

        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(CT_DURATION))
                .findFirst()
                .orElse(new Attribute());

        try {
            // With type 2 the text becomes the header string + " (" + the Short_minute string +
            // ".)". If a key is missing, the exception skips the remaining assignments and the
            // warning is logged instead.
            durationAttr.setText(bundle.getString("call_transfer_report_duration_header") + " (" +
                    bundle.getString(durationTypeKey) + ".)");
            durationAttr.setTooltip(bundle.getString("call_transfer_report_duration_tooltip") + " (" +
                    bundle.getString(durationTypeKey) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.",
                    durationAttr.getText(), durationAttr.getTooltip()));
        }
    }

    /**
     * Only attributes with no width and a key in customWidth are changed, so widths already set
     * are kept. For example, an unsized duration column gets 165, and callerCallee is never
     * touched.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity,
                                     Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) &&
                        customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }
}
