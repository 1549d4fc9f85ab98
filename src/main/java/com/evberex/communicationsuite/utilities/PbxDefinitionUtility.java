package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * Column keys and layout tables of the PBX traffic control list and the PBX definitions summary,
 * and the steps that apply them to report metadata. Keys equal the attribute values of the
 * report metadata and the sort keys of SettingsPbxDefinitionNuxtRepository.
 */
@Component
public class PbxDefinitionUtility implements LoggerSupport {

    public static final String PBX_STATUS = "status";
    public static final String PBX_NAME = "pbxName";
    public static final String PBX_WORK_TIME = "workTime";
    public static final String PBX_TIME_OFFSET = "timeOffSet";
    public static final String PBX_CONTROL_INTERVAL = "controlInterval";
    public static final String PBX_LAST_CDR_DATE_TIME = "lastCDRDateTime";
    public static final String PBX_INCOMING_DIFFERENCE = "incomingDifference";
    public static final String PBX_OUTGOING_DIFFERENCE = "outgoingDifference";
    public static final String PBX_INTERNAL_DIFFERENCE = "internalDifference";
    public static final String PBX_TOTAL_DIFFERENCE = "totalDifference";

    public static final String FORMAT_STRING_VALUE = "string";
    public static final String FORMAT_DATETIME_VALUE = "defaultDateTime";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String ALIGN_RIGHT_VALUE = "right";

    /**
     * Traffic control list. Columns without an entry keep the width the metadata has.
     */
    public static final Map<String, Integer> PBX_LIST_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(PBX_STATUS, 90),
            Map.entry(PBX_NAME, 250),
            Map.entry(PBX_WORK_TIME, 220),
            Map.entry(PBX_TIME_OFFSET, 130),
            Map.entry(PBX_CONTROL_INTERVAL, 150),
            Map.entry(PBX_LAST_CDR_DATE_TIME, 190),
            Map.entry(PBX_INCOMING_DIFFERENCE, 170),
            Map.entry(PBX_OUTGOING_DIFFERENCE, 170),
            Map.entry(PBX_INTERNAL_DIFFERENCE, 170),
            Map.entry(PBX_TOTAL_DIFFERENCE, 170)
    );

    /**
     * The summary shows no control interval, last CDR time or differences.
     */
    public static final Map<String, Integer> PBX_SUMMARY_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(PBX_STATUS, 90),
            Map.entry(PBX_NAME, 300),
            Map.entry(PBX_WORK_TIME, 250),
            Map.entry(PBX_TIME_OFFSET, 150)
    );

    /**
     * Name, work time and the difference texts ("+12%", "-" or the no-CDR text) are text; the
     * last CDR time is a date-time.
     */
    public static final Map<String, String> PBX_DEFINITION_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(PBX_NAME, FORMAT_STRING_VALUE),
            Map.entry(PBX_WORK_TIME, FORMAT_STRING_VALUE),
            Map.entry(PBX_LAST_CDR_DATE_TIME, FORMAT_DATETIME_VALUE),
            Map.entry(PBX_INCOMING_DIFFERENCE, FORMAT_STRING_VALUE),
            Map.entry(PBX_OUTGOING_DIFFERENCE, FORMAT_STRING_VALUE),
            Map.entry(PBX_INTERNAL_DIFFERENCE, FORMAT_STRING_VALUE),
            Map.entry(PBX_TOTAL_DIFFERENCE, FORMAT_STRING_VALUE)
    );

    public static final Map<String, String> PBX_DEFINITION_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(PBX_NAME, ALIGN_LEFT_VALUE),
            Map.entry(PBX_WORK_TIME, ALIGN_LEFT_VALUE),
            Map.entry(PBX_LAST_CDR_DATE_TIME, ALIGN_LEFT_VALUE),
            Map.entry(PBX_TIME_OFFSET, ALIGN_RIGHT_VALUE),
            Map.entry(PBX_CONTROL_INTERVAL, ALIGN_RIGHT_VALUE),
            Map.entry(PBX_INCOMING_DIFFERENCE, ALIGN_RIGHT_VALUE),
            Map.entry(PBX_OUTGOING_DIFFERENCE, ALIGN_RIGHT_VALUE),
            Map.entry(PBX_INTERNAL_DIFFERENCE, ALIGN_RIGHT_VALUE),
            Map.entry(PBX_TOTAL_DIFFERENCE, ALIGN_RIGHT_VALUE)
    );

    /**
     * Export cell formats of the list. In export mode the status is already its text.
     */
    public static final Map<String, ExportCellFormatEnums> PBX_LIST_ORG_EXPORT_STYLE_MAP = Map.ofEntries(
            Map.entry(PBX_STATUS, ExportCellFormatEnums.STRING),
            Map.entry(PBX_NAME, ExportCellFormatEnums.STRING),
            Map.entry(PBX_WORK_TIME, ExportCellFormatEnums.STRING),
            Map.entry(PBX_TIME_OFFSET, ExportCellFormatEnums.INTEGER),
            Map.entry(PBX_CONTROL_INTERVAL, ExportCellFormatEnums.INTEGER),
            Map.entry(PBX_LAST_CDR_DATE_TIME, ExportCellFormatEnums.DATE_TIME),
            Map.entry(PBX_INCOMING_DIFFERENCE, ExportCellFormatEnums.STRING),
            Map.entry(PBX_OUTGOING_DIFFERENCE, ExportCellFormatEnums.STRING),
            Map.entry(PBX_INTERNAL_DIFFERENCE, ExportCellFormatEnums.STRING),
            Map.entry(PBX_TOTAL_DIFFERENCE, ExportCellFormatEnums.STRING)
    );

    public static final Map<String, ExportCellFormatEnums> PBX_SUMMARY_ORG_EXPORT_STYLE_MAP = Map.ofEntries(
            Map.entry(PBX_STATUS, ExportCellFormatEnums.STRING),
            Map.entry(PBX_NAME, ExportCellFormatEnums.STRING),
            Map.entry(PBX_WORK_TIME, ExportCellFormatEnums.STRING),
            Map.entry(PBX_TIME_OFFSET, ExportCellFormatEnums.INTEGER)
    );

    /**
     * Replaces the text and tooltip keys of every column with their translations. Both must still
     * hold bundle keys; when either key is missing, that column keeps its keys and a warning is
     * logged.
     */
    public void setAppLevelAdjustments(final ResourceBundle bundle, final ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                final String tooltip = bundle.getString(attribute.getTooltip());
                final String text = bundle.getString(attribute.getText());
                attribute.setTooltip(tooltip);
                attribute.setText(text);
            } catch (MissingResourceException | NullPointerException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Only fills widths that are still null, so a width stored in the metadata wins.
     */
    public void setReportColumnWidth(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Overwrites the format of every column in the map.
     */
    public void setReportColumnFormat(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, String> customFormat) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customFormat.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(customFormat.get(attribute.getValue())));
    }

    /**
     * Overwrites the alignment of every column in the map.
     */
    public void setReportColumnAlign(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, String> customAlign) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlign.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }
}
