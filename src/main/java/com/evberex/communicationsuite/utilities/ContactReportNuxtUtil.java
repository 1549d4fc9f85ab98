/*
 * Adjusts the column metadata of a contact report in place before it is returned. It fills widths,
 * formats and alignments from the fixed per-column maps below, then overrides visibility and
 * format for a few named columns. Last, it replaces each column's text and tooltip keys with
 * strings from a resource bundle. setAppLevelAdjustments is the entry point and runs the other
 * three setters first; every change lands on the Attribute objects held by the passed
 * ReportMetaDataEntity, and nothing is returned.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

@Component
public class ContactReportNuxtUtil implements LoggerSupport {

    /**
     * Column keys; each is matched exactly against Attribute.getValue() in the maps and lookups
     * below.
     */
    public static final String CALLER = "caller";
    public static final String CALLEE = "callee";
    public static final String LAST_CALL_TIME = "lastDateTime";
    public static final String CONTACT_REPORT_STATUS = "callStatus";
    public static final String CALLBACK_TIME = "callbackTime";
    public static final String CALLBACK_PERSON = "callbackPerson";
    public static final String CONTACT_TOTAL_INCOMING = "contactTotalIncoming";
    public static final String CONTACT_UNSUCCESS_INCOMING = "contactUnsuccessIncoming";
    public static final String CALLBACK_DURATION = "callbackDuration";
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String FORMAT_DATETIME_VALUE = "defaultDateTime";
    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * Map.ofEntries makes this immutable, and a repeated key would fail at class initialisation; a
     * column whose key is absent keeps its current format.
     */
    public static final Map<String, String> CONTACT_REPORT_COLUMN_FORMAT =  Map.ofEntries(
            Map.entry(CALLER, FORMAT_STRING_VALUE),
            Map.entry(CALLEE, FORMAT_STRING_VALUE),
            Map.entry(LAST_CALL_TIME, FORMAT_DATETIME_VALUE),
            Map.entry(CONTACT_REPORT_STATUS, FORMAT_STRING_VALUE),
            Map.entry(CALLBACK_TIME, FORMAT_DATETIME_VALUE),
            Map.entry(CALLBACK_PERSON, FORMAT_STRING_VALUE),
            Map.entry(CONTACT_TOTAL_INCOMING, FORMAT_STRING_VALUE),
            Map.entry(CONTACT_UNSUCCESS_INCOMING, FORMAT_STRING_VALUE),
            Map.entry(CALLBACK_DURATION, FORMAT_STRING_VALUE));

    public static final Map<String, String> CONTACT_REPORT_COLUMN_ALIGN =  Map.ofEntries(
            Map.entry(CALLER, ALIGN_LEFT_VALUE),
            Map.entry(CALLEE, ALIGN_LEFT_VALUE),
            Map.entry(LAST_CALL_TIME, ALIGN_LEFT_VALUE),
            Map.entry(CONTACT_REPORT_STATUS, ALIGN_LEFT_VALUE),
            Map.entry(CALLBACK_TIME, ALIGN_LEFT_VALUE),
            Map.entry(CALLBACK_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(CONTACT_TOTAL_INCOMING, ALIGN_LEFT_VALUE),
            Map.entry(CONTACT_UNSUCCESS_INCOMING, ALIGN_LEFT_VALUE),
            Map.entry(CALLBACK_DURATION, ALIGN_LEFT_VALUE));

    /**
     * Applied only to columns that have no width yet; for example a null-width callStatus column
     * gets 230 and a caller column 200.
     */
    public static final Map<String, Integer> CONTACT_ORG_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(CALLER, 200),
            Map.entry(CALLEE, 200),
            Map.entry(LAST_CALL_TIME, 200),
            Map.entry(CONTACT_REPORT_STATUS, 230),
            Map.entry(CALLBACK_TIME, 230),
            Map.entry(CALLBACK_PERSON, 200),
            Map.entry(CONTACT_TOTAL_INCOMING, 230),
            Map.entry(CONTACT_UNSUCCESS_INCOMING, 230),
            Map.entry(CALLBACK_DURATION, 230)
    );

    /**
     * Fills in missing widths only: an attribute with a non-null width keeps it, and one whose
     * value is not a key of customWidth is left untouched.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Overwrites the format of every attribute whose value is a key of
     * CONTACT_REPORT_COLUMN_FORMAT, whatever it held before; the request argument is not read.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> CONTACT_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(CONTACT_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
    }

    /**
     * Unlike the width setter, this overwrites any existing alignment for matching keys.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlignment) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> customAlignment.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlignment.get(attribute.getValue())));
    }

    /**
     * Order matters: lastDateTime is set to daily only after setReportColumnFormat has written
     * defaultDateTime, so running the format step later would undo that override.
     */
    public void setAppLevelAdjustments(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) throws UnprocessableEntityException {
        setReportColumnWidth(reportMetaDataEntity, CONTACT_ORG_COLUMN_WIDTHS);
        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, CONTACT_REPORT_COLUMN_ALIGN);
        // When nothing matches, orElseGet yields a new Attribute that is not in the entity's list,
        // so changing it has no effect; the non-null value check below decides whether anything is
        // set. equals runs on each attribute's value until a match, so those values must be
        // non-null.
        Attribute callerAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals(CALLER))
                .findFirst()
                .orElseGet(Attribute::new);
        if (Objects.nonNull(callerAttr.getValue())) {
            callerAttr.setVisible(2);
        }

        Attribute calleeAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals(CALLEE))
                .findFirst()
                .orElseGet(Attribute::new);
        // The callee column's visibility changes only when a subscribers value is present and
        // equals SubscriberEnums.MYSELF's value as a short; otherwise it keeps what it had.
        if (Objects.nonNull(calleeAttr.getValue())
                && Objects.nonNull(request.getSubscribers())
                && request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
            calleeAttr.setVisible(3);
        }

        Attribute lastDateTimeAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals(LAST_CALL_TIME))
                .findFirst()
                .orElseGet(Attribute::new);
        if (Objects.nonNull(lastDateTimeAttr.getValue()))
            lastDateTimeAttr.setFormat("daily");

        // Tooltip is looked up before text, so if the tooltip key is found but the text key is
        // missing, the tooltip is already translated while the text keeps its key, and the warning
        // prints that mix. A null key makes getString throw NullPointerException, which this catch
        // does not handle.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

}
