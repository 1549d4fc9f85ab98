package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * Builds export cell formats and duration header labels, and the SQL fragments used for call list
 * row details.
 */
@Component
public class CallListUtil implements LoggerSupport {

    public static final Map<String, String> CALL_LIST_ORG_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry("organization", "organization"),
            Map.entry("callCount", "value-filters"),
            Map.entry("legCount", "value-filters"),
            Map.entry("duration", "value-filters"),
            Map.entry("cost", "value-filters")
    );

    public static Map<String, ExportCellFormatEnums> getCallDirectionOrgExportStyleMap(CallListReportNuxtRequest request) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        // Only a showPercentages of exactly 1 picks the percentage layout. A null or any other
        // value falls to the count layout.
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages().intValue() == 1) {
            mapExportCell.put("answeredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("missedCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("unansweredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("shortDurationCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("busyRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("faultRatioStr", ExportCellFormatEnums.PERCENTAGE);
            // The percentage layout has no count columns and no "duration" key, so those columns
            // get no export format here.
            mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("avgCost", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("uniquePersonnelCount", ExportCellFormatEnums.INTEGER);
            // Type 2 uses FLOAT for fractional values, type 3 uses HH:MM:SS from seconds, and
            // anything else, including null, uses INTEGER. This matches the unit suffix chosen in
            // formatDuration.
            if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(2)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.FLOAT);
            } else if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put("callCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("legCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("answeredCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("answeredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("missedCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("missedCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("unansweredCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("unansweredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("shortDurationCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("shortDurationCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("busyCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("busyRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("faultCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("faultRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("uniquePersonnelCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("avgCost", ExportCellFormatEnums.FLOAT);
            if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(2)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.FLOAT);
            } else if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("duration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
            }
        }
        // Each call returns a new mutable HashMap, so callers can change it without affecting
        // later calls.
        return mapExportCell;
    }

    /**
     * Only the first map that holds the attribute's value sets its filter, so the order of these
     * checks decides which filter wins when a column name is in more than one map. Attributes
     * found in no map keep whatever filter they already had.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // The constant maps come from Map.ofEntries, and those reject null lookups. An
            // attribute whose value is null makes containsKey throw NullPointerException instead
            // of being skipped.
            if (CALL_LIST_ORG_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_LIST_ORG_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CALL_LIST_PERSON_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_LIST_PERSON_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CALL_DETAILS_ORG_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_DETAILS_ORG_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CALL_DETAILS_PERSON_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_DETAILS_PERSON_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    public void formatDuration(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, boolean isDetail) {
        // A null durationType, or any value other than 2 or 3, labels durations in seconds. This
        // matches the INTEGER export format used in those cases.
        String durationType = "Short_second";
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 2 -> durationType = "Short_minute";
                // HH:MM:SS durations carry no unit suffix in their headers
                case 3 -> {
                    return;
                }
                default -> durationType = "Short_second";
            }
        }

        final String formattedDuration = durationType;
        // When no "duration" attribute exists, the setters below write to a throwaway Attribute,
        // so the metadata is left unchanged without an error. Every attribute's value must be
        // non-null, or equals is called on null.
        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("duration")).findFirst().orElse(new Attribute());
        try {
            if (isDetail) {
                // The average columns run first and catch their own missing keys, so a gap there
                // does not stop the duration header below. In the detail report the duration
                // column gets a header only, no tooltip.
                formatDetailReportDurations(bundle, reportMetaDataEntity, formattedDuration);
                // The unit goes in parentheses with a trailing dot. For example, a header
                // "Duration" with unit "min" becomes "Duration(min.)".
                durationAttr.setText(bundle.getString("call_details_company_header_duration") + "(" + bundle.getString(formattedDuration) + ".)");
            } else {
                durationAttr.setText(bundle.getString("call_list_company_header_duration") + "(" + bundle.getString(formattedDuration) + ".)");
                durationAttr.setTooltip(bundle.getString("call_list_company_tooltip_duration") + "(" + bundle.getString(formattedDuration) + ".)");
            }

        } catch (MissingResourceException ignore) {
            // This logs the attribute's current text and tooltip, not the name of the missing key.
            // If the text was never set, these are its previous values.
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }

    public void formatDurationCallDirection(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        String durationType = "Short_second";
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 2 -> durationType = "Short_minute";
                // As in formatDuration, type 3 leaves every header and tooltip unchanged.
                case 3 -> {
                    return;
                }
                default -> durationType = "Short_second";
            }
        }

        final String formattedDuration = durationType;
        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("duration")).findFirst().orElse(new Attribute());
        Attribute avgResponseTimeAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("avgResponseTime")).findFirst().orElse(new Attribute());
        Attribute avgUnansweredTimeAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("avgUnansweredTime")).findFirst().orElse(new Attribute());
        Attribute avgPersonnelDurationAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("avgDurationPerPerson")).findFirst().orElse(new Attribute());
        // One try covers all four attributes. The first missing key stops the rest, and attributes
        // set before it keep their new text.
        try {

            durationAttr.setText(bundle.getString("call_direction_company_header_duration") + "(" + bundle.getString(formattedDuration) + ".)");
            durationAttr.setTooltip(bundle.getString("call_direction_company_tooltip_duration") + "(" + bundle.getString(formattedDuration) + ".)");

            avgResponseTimeAttr.setText(bundle.getString("call_direction_company_header_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgResponseTimeAttr.setTooltip(bundle.getString("call_direction_company_tooltip_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");

            avgUnansweredTimeAttr.setText(bundle.getString("call_direction_company_header_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgUnansweredTimeAttr.setTooltip(bundle.getString("call_direction_company_tooltip_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");

            avgPersonnelDurationAttr.setText(bundle.getString("call_direction_company_header_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");
            avgPersonnelDurationAttr.setTooltip(bundle.getString("call_direction_company_tooltip_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");


        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }

    /**
     * Sets the unit suffix on the average-time columns of the detail report. It catches its own
     * missing keys so the caller can still label the duration column.
     */
    private void formatDetailReportDurations(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, final String formattedDuration) {
        Attribute avgDurationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgDuration"))
                .findFirst().orElse(new Attribute());
        Attribute avgResponseTimeAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgResponseTime"))
                .findFirst().orElse(new Attribute());
        Attribute avgUnansweredTimeAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgUnansweredTime"))
                .findFirst().orElse(new Attribute());
        Attribute avgPersonnelDurationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgDurationPerPerson"))
                .findFirst().orElse(new Attribute());

        try {
            avgDurationAttr.setText(bundle.getString("call_details_company_header_avgDuration") + "(" + bundle.getString(formattedDuration) + ".)");
            avgResponseTimeAttr.setText(bundle.getString("call_details_company_header_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgResponseTimeAttr.setTooltip(bundle.getString("call_details_company_tooltip_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgUnansweredTimeAttr.setText(bundle.getString("call_details_company_header_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgUnansweredTimeAttr.setTooltip(bundle.getString("call_details_company_tooltip_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgPersonnelDurationAttr.setText(bundle.getString("call_details_company_header_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");
            avgPersonnelDurationAttr.setTooltip(bundle.getString("call_details_company_tooltip_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn("Missing Resource in Report Metadata Entity!");
        }
    }

    /**
     * Returns a SQL Server expression for the row-detail column. The direction matters only for
     * "callType" and "callDir".
     */
    public static String getRowDetailColumnName(CallListReportNuxtRequest request, String direction) {
        // Switching on a null String throws NullPointerException, so a null detail is handled
        // first. It gives the same result as "title".
        if (request.getDetail() == null) {
            return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
        }
        switch (request.getDetail()) {
            case "title" -> {
                return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
            }
            case "userType" -> {
                return "CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END ";
            }
            case "duration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "duration");
            }
            case "ringDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "ringDuration");
            }
            case "totalDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "totalDuration");
            }
            case "days" -> {
                // DATENAME returns the weekday name in the SQL Server session language.
                return " CASE WHEN STARTDATETIME IS NULL THEN '-' ELSE DATENAME(weekday, STARTDATETIME) END ";
            }
            case "months" -> {
                // Months and quarters read d.Date, so the surrounding query must provide a d
                // alias. No join for it is added here.
                return " DATEPART(MONTH, d.Date) ";
            }
            case "quarters" -> {
                return " DATEPART(QUARTER, d.Date) ";
            }
            case "hours" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "hours");
            }
            case "callType" -> {
                return getCallTypeBreakdown(direction);
            }
            case "callDir" -> {
                return getCallDirectionBreakdown(request, direction);
            }
        }
        // Any detail not matched above lands here, including "noteHeader". This expression needs
        // the nn and nh aliases, which getRowDetailTableJoin adds only for "noteHeader".
        return " CASE WHEN nn.NOTEID IS NULL OR nn.NOTEID = 0 THEN 'without_call_note' ELSE nh.HEADER END ";
    }

    /**
     * The aliases here must match the expressions from getRowDetailColumnName: u for "title", U
     * and UT for "userType", nn and nh for "noteHeader". The direction picks which call alias the
     * join hangs off.
     */
    public static String getRowDetailTableJoin(String detail, String direction) {
        if (detail == null) {
            return "";
        }
        // A null direction makes this switch throw NullPointerException. A null detail is handled
        // above. A detail with no inner case, such as "days", leaves the inner switch without
        // returning and falls through to the empty join at the end.
        switch (direction) {
            case "OUTGOING" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = oc.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
            case "INCOMING" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = ic.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
            case "STARTERINTERNAL" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = ints.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        // Starter-side internal calls join on the starter user, and end-side calls
                        // on the end user.
                        return " LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = ints.STARTERUSERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
            case "ENDINTERNAL" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = inte.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = inte.ENDUSERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = inte.ENDUSERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns an empty expression for any unknown direction. A null direction throws
     * NullPointerException.
     */
    public static String getCallTypeBreakdown(String direction) {
        switch (direction) {
            case "OUTGOING" -> {
                return " CAST(oc.CALLTYPE AS NVARCHAR) ";
            }
            case "INCOMING" -> {
                return " CAST(ic.CALLTYPE AS NVARCHAR) ";
            }
            case "STARTERINTERNAL", "ENDINTERNAL" -> {
                // Internal calls give 3 when both company ids are equal and 5 when they differ. If
                // either id is NULL, neither WHEN matches, so the result is NULL.
                return " CAST(CASE WHEN STARTERCOMPANYID = ENDCOMPANYID THEN 3 WHEN STARTERCOMPANYID != ENDCOMPANYID THEN 5 END AS VARCHAR(20))  ";
            }
        }
        return "";
    }

}
