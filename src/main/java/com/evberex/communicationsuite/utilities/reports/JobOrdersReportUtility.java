/*
 * Prepares job-order report metadata and row payloads for display. Static tables map column keys
 * to width, format, alignment, filter group, export cell type, click action and SQL aggregate, and
 * the instance methods apply these tables to the attributes of a ReportMetaDataEntity. The two
 * setAppLevelAdjustments methods are the entry points: each runs the align, format, width and
 * filter helpers in a fixed sequence, adds report-specific flags and actions, then localizes
 * headers from a ResourceBundle and keeps only allowed tooltips. buildActionForOperations turns
 * the current ResultSet row into the payload that the operations column's job-order-content filter
 * uses, and createChartObjectCompany returns chart data only for users whose graph flag is 1.
 * Every table is an immutable map or set.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.SummaryJobOrdersResponseCompany;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring registers this as a bean, and getLogger comes from LoggerSupport. The class holds no
 * instance fields, so the methods change only the entities passed to them.
 */
@Component
public class JobOrdersReportUtility implements LoggerSupport {
    /**
     * Column keys carried in each attribute's value field. The tables below are keyed by these
     * strings, so a key that does not exactly match an attribute's value has no effect.
     */
    public static final String JOB_ORDERS_GSM_NO = "gsmNo";
    public static final String JOB_ORDERS_LINE_TYPE = "lineType";
    public static final String JOB_ORDERS_ORGANIZATION = "organization";
    public static final String JOB_ORDERS_FIRST_NAME = "firstName";
    public static final String JOB_ORDERS_EMPLOYEE_RECORD_NO = "employeeNumber";
    public static final String JOB_ORDERS_TITLE = "title";
    public static final String JOB_ORDERS_EMAIL = "email";
    public static final String JOB_ORDERS_USER_TYPE = "userType";
    public static final String JOB_ORDERS_CURRENT_TARIFF = "currentTariff";
    /**
     * Names the row field that supplies the hover text for the tariff and operations cells in
     * setAppLevelAdjustments.
     */
    public static final String JOB_ORDERS_TARIFF_CONTENT = "tariffTooltip";
    public static final String JOB_ORDERS_MIN_DATA = "minData";
    public static final String JOB_ORDERS_MAX_DATA = "maxData";
    public static final String JOB_ORDERS_DATA_LIMIT = "dataLimit";
    public static final String JOB_ORDERS_VOICE_LIMIT = "voiceLimit";
    public static final String JOB_ORDERS_INSTRUCTIONS = "operations";
    public static final String JOB_ORDERS_CREATED_USER = "createdUser";
    public static final String JOB_ORDERS_CREATE_DATE = "createDateTime";
    public static final String JOB_ORDERS_PROCESS_TIME = "processTime";
    public static final String JOB_ORDERS_T1 = "t1";
    public static final String JOB_ORDERS_T2 = "t2";
    public static final String JOB_ORDERS_COMPLETED_TIME = "completedTime";
    public static final String JOB_ORDERS_NOTES = "notes";
    /**
     * Filter group identifiers assigned by setColumnFilterTriggers. Several columns share one
     * group; for example, firstName and organization both get "organization".
     */
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String GSM_NO_FILTER_COLUMN_VALUE = "gsm-line";
    public static final String PERSONAL_FILTER_COLUMN_VALUE = "personal-info";
    public static final String JOB_NOTES_FILTER_COLUMN_VALUE = "job-notes";
    public static final String LIMIT_FILTER_COLUMN_VALUE = "limits";
    /**
     * Values written into the attributes' format and align fields by the tables below.
     */
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String DAILY_VALUE = "daily";
    public static final String DATA_VALUE = "data";
    public static final String PLAIN_TEXT_VALUE = "plainText";
    public static final String JOB_ORDERS_COMPANY_NAME = "companyName";
    public static final String JOB_ORDERS_COMPANY_ID = "companyId";
    public static final String JOB_ORDERS_WAITING = "waiting";
    public static final String JOB_ORDERS_SENT = "sent";
    public static final String JOB_ORDERS_CANCELLED = "cancelled";
    public static final String JOB_ORDERS_DELIVERED = "delivered";
    public static final String JOB_ORDERS_PROCESS_ENDED = "processEnded";
    public static final String JOB_ORDERS_COMPLETED = "completed";
    public static final String JOB_ORDERS_OIM = "oim";
    public static final String JOB_ORDERS_TOTAL = "total";
    public static final String JOB_ORDERS_ROW_COUNT = "rowCount";

    /**
     * Maps each company-summary key to a column name or alias; the aggregate expressions behind
     * the status counts are kept in the next map. Map.ofEntries rejects duplicate keys, so adding
     * a key twice fails when the class is initialized.
     */
    public static final Map<String, String> JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(JOB_ORDERS_COMPANY_NAME, "c.COMPANYNAME"),
            Map.entry(JOB_ORDERS_COMPANY_ID, "COMPANYID"),
            Map.entry(JOB_ORDERS_WAITING, "WAITING"),
            Map.entry(JOB_ORDERS_SENT, "SENT"),
            Map.entry(JOB_ORDERS_CANCELLED, "CANCELLED"),
            Map.entry(JOB_ORDERS_DELIVERED, "DELIVERED"),
            Map.entry(JOB_ORDERS_OIM, "OIM"),
            Map.entry(JOB_ORDERS_PROCESS_ENDED, "PROCESSENDED"),
            Map.entry(JOB_ORDERS_COMPLETED, "COMPLETED"),
            Map.entry(JOB_ORDERS_TOTAL, "TOTAL"),
            Map.entry(JOB_ORDERS_ROW_COUNT, "RCOUNT"));

    /**
     * IIF(condition, 1, 0) turns each job-order row into 1 or 0 so that SUM counts matching rows,
     * and COUNT(*) OVER () repeats the result's row count on every row. For rows (PROCESSTIME
     * null), (PROCESSTIME 5, T1 null) and (PROCESSTIME 0, T1 3), waiting is 1, sent is 1,
     * cancelled is 1 and total is 2, because total adds only unprocessed rows and rows with a
     * non-zero PROCESSTIME. setAppLevelAdjustmentsCompany reads only this map's keys, to flag
     * value-filterable columns.
     */
    public static final Map<String, String> JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(JOB_ORDERS_COMPANY_ID, "COALESCE(A.COMPANYID, glh.COMPANYID)"),
            Map.entry(JOB_ORDERS_WAITING, "SUM(IIF(G.PROCESSTIME IS NULL, 1, 0))"),
            Map.entry(JOB_ORDERS_SENT, "SUM(IIF(G.PROCESSTIME IS NOT NULL AND G.PROCESSTIME != 0 AND (G.T1 != 0 OR G.T1 IS NULL), 1, 0))"),
            Map.entry(JOB_ORDERS_OIM, "SUM(IIF(G.PROCESSTIME!=0 AND G.T1=0 AND G.T2=0, 1, 0))"),
            Map.entry(JOB_ORDERS_CANCELLED, "SUM(IIF(G.PROCESSTIME=0 AND NOT(G.T1=0 AND G.T2=0), 1, 0))"),
            Map.entry(JOB_ORDERS_DELIVERED, "SUM(IIF(G.T1 IS NOT NULL AND G.T1 != 0, 1, 0))"),
            Map.entry(JOB_ORDERS_PROCESS_ENDED, "SUM(IIF(G.T2 IS NOT NULL AND G.T2 != 0, 1, 0))"),
            Map.entry(JOB_ORDERS_COMPLETED, "SUM(IIF(G.COMPLETIONTIME IS NOT NULL, 1, 0))"),
            Map.entry(JOB_ORDERS_TOTAL, "(SUM(IIF(G.PROCESSTIME IS NULL, 1, 0)) + SUM(IIF(G.PROCESSTIME IS NOT NULL AND G.PROCESSTIME != 0, 1, 0)))"),
            Map.entry(JOB_ORDERS_ROW_COUNT, "COUNT(*) OVER ()"));

    /**
     * Keys are resource-bundle tooltip keys and values are column keys. The tooltip step looks up
     * an attribute's tooltip key here and keeps the tooltip only if the resulting column key is in
     * JOB_ORDERS_ALLOW_TOOLTIPS. Both setAppLevelAdjustments methods use this map.
     */
    public static final Map<String, String> JOB_ORDERS_COMPANY_TOOLTIPS = Map.ofEntries(
            Map.entry("job_orders_header_tooltips_company_id", JOB_ORDERS_COMPANY_ID),
            Map.entry("job_orders_header_tooltips_company_name", JOB_ORDERS_COMPANY_NAME),
            Map.entry("job_orders_header_tooltips_cancelled", JOB_ORDERS_CANCELLED),
            Map.entry("job_orders_header_tooltips_organization", JOB_ORDERS_ORGANIZATION),
            Map.entry("job_orders_header_tooltips_waiting", JOB_ORDERS_WAITING),
            Map.entry("job_orders_header_tooltips_oim", JOB_ORDERS_OIM),
            Map.entry("job_orders_header_tooltips_sent", JOB_ORDERS_SENT),
            Map.entry("job_orders_header_tooltips_delivered", JOB_ORDERS_DELIVERED),
            Map.entry("job_orders_header_tooltips_process_ended", JOB_ORDERS_PROCESS_ENDED),
            Map.entry("job_orders_header_tooltips_completed", JOB_ORDERS_COMPLETED),
            Map.entry("job_orders_header_tooltips_total", JOB_ORDERS_TOTAL));

    /**
     * Export cell types for the company summary: the name is exported as text and every count
     * column as an integer.
     */
    public static final Map<String, ExportCellFormatEnums> JOB_ORDERS_COMPANY_EXPORT_STYLE_MAP = Map.ofEntries(
            Map.entry(JOB_ORDERS_COMPANY_NAME, ExportCellFormatEnums.STRING),
            Map.entry(JOB_ORDERS_CANCELLED, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_ORGANIZATION, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_WAITING, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_OIM, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_SENT, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_DELIVERED, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_PROCESS_ENDED, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_COMPLETED, ExportCellFormatEnums.INTEGER),
            Map.entry(JOB_ORDERS_TOTAL, ExportCellFormatEnums.INTEGER));

    /**
     * Single action for the operations column. In setAppLevelAdjustments it is set and then
     * replaced by the action built in the later operations step.
     */
    public static final Map<String, ActionAttr> JOB_ORDERS_ACTION = Map.ofEntries(Map.entry(JOB_ORDERS_INSTRUCTIONS,
            ActionAttr.builder()
                    .type("filter").scopeRedirect(true).redirectUrl("/report/job-orders/list/all").redirectToDifferentReport(false).multipleAction(false)
                    .build()));

    /**
     * Click actions for company-summary cells, all filtering into the job-order list.
     * multipleAction is true for waiting, cancelled and sent, and false for companyName and total.
     * Other summary columns get no action from this map.
     */
    public static final Map<String, ActionAttr> JOB_ORDERS_COMPANY_ACTION_ATTR = Map.ofEntries(
            Map.entry("companyName", ActionAttr.builder().type("filter").scopeRedirect(true).redirectUrl("/report/job-orders/list/all").redirectToDifferentReport(false).multipleAction(false).build()),
            Map.entry("waiting", ActionAttr.builder().type("filter").scopeRedirect(true).redirectUrl("/report/job-orders/list/all").redirectToDifferentReport(false).multipleAction(true).build()),
            Map.entry("cancelled", ActionAttr.builder().type("filter").scopeRedirect(true).redirectUrl("/report/job-orders/list/all").redirectToDifferentReport(false).multipleAction(true).build()),
            Map.entry("sent", ActionAttr.builder().type("filter").scopeRedirect(true).redirectUrl("/report/job-orders/list/all").redirectToDifferentReport(false).multipleAction(true).build()),
            Map.entry("total", ActionAttr.builder().type("filter").scopeRedirect(true).redirectUrl("/report/job-orders/list/all").redirectToDifferentReport(false).multipleAction(false).build()));

    /**
     * Column keys whose tooltips survive localization; any other non-blank tooltip is cleared to
     * an empty string.
     */
    public static final Set<String> JOB_ORDERS_ALLOW_TOOLTIPS = Set.of("oim", "waiting", "sent", "delivered", "processEnded");

    /**
     * Maps each column key to its filter group for setColumnFilterTriggers. Columns absent here
     * keep whatever filter they already had.
     */
    public static final Map<String, String> JOB_ORDERS_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(JOB_ORDERS_ORGANIZATION, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_LINE_TYPE, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_FIRST_NAME, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_TITLE, PERSONAL_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_EMPLOYEE_RECORD_NO, PERSONAL_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_USER_TYPE, PERSONAL_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_GSM_NO, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_NOTES, JOB_NOTES_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_MIN_DATA, LIMIT_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_MAX_DATA, LIMIT_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_DATA_LIMIT, LIMIT_FILTER_COLUMN_VALUE),
            Map.entry(JOB_ORDERS_VOICE_LIMIT, LIMIT_FILTER_COLUMN_VALUE)
    );

    /**
     * Display format per column: "daily" for the timestamp columns, "data" for the data-amount
     * limits and "plainText" for the tariff tooltip. voiceLimit and userType have no entry and
     * keep their existing format.
     */
    public static final Map<String, String> JOB_ORDER_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(JOB_ORDERS_GSM_NO, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_LINE_TYPE, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_ORGANIZATION, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_FIRST_NAME, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_TITLE, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_EMAIL, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_CURRENT_TARIFF, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_INSTRUCTIONS, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_CREATED_USER, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_NOTES, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_EMPLOYEE_RECORD_NO, FORMAT_STRING_VALUE),
            Map.entry(JOB_ORDERS_CREATE_DATE, DAILY_VALUE),
            Map.entry(JOB_ORDERS_PROCESS_TIME, DAILY_VALUE),
            Map.entry(JOB_ORDERS_T1, DAILY_VALUE),
            Map.entry(JOB_ORDERS_T2, DAILY_VALUE),
            Map.entry(JOB_ORDERS_COMPLETED_TIME, DAILY_VALUE),
            Map.entry(JOB_ORDERS_TARIFF_CONTENT, PLAIN_TEXT_VALUE),
            Map.entry(JOB_ORDERS_MIN_DATA, DATA_VALUE),
            Map.entry(JOB_ORDERS_MAX_DATA, DATA_VALUE),
            Map.entry(JOB_ORDERS_DATA_LIMIT, DATA_VALUE)
    );

    /**
     * Columns forced to left alignment; unlisted columns keep their current align value.
     */
    public static final Map<String, String> JOB_ORDER_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(JOB_ORDERS_GSM_NO, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_LINE_TYPE, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_USER_TYPE, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_ORGANIZATION, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_FIRST_NAME, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_TITLE, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_EMAIL, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_CREATED_USER, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_INSTRUCTIONS, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_CURRENT_TARIFF, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_EMPLOYEE_RECORD_NO, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_TARIFF_CONTENT, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_NOTES, ALIGN_LEFT_VALUE)
    );

    /**
     * Default widths, applied only to attributes that have no width yet. companyName, processEnded
     * and delivered cover company-summary columns.
     */
    public static final Map<String, Integer> JOB_ORDER_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(JOB_ORDERS_GSM_NO, 120),
            Map.entry(JOB_ORDERS_FIRST_NAME, 200),
            Map.entry(JOB_ORDERS_NOTES, 300),
            Map.entry(JOB_ORDERS_ORGANIZATION, 200),
            Map.entry(JOB_ORDERS_LINE_TYPE, 120),
            Map.entry(JOB_ORDERS_INSTRUCTIONS, 400),
            Map.entry(JOB_ORDERS_CURRENT_TARIFF, 300),
            Map.entry(JOB_ORDERS_TITLE, 170),
            Map.entry(JOB_ORDERS_CREATE_DATE, 130),
            Map.entry(JOB_ORDERS_PROCESS_TIME, 130),
            Map.entry(JOB_ORDERS_COMPLETED_TIME, 130),
            Map.entry(JOB_ORDERS_EMAIL, 200),
            Map.entry(JOB_ORDERS_EMPLOYEE_RECORD_NO, 120),
            Map.entry(JOB_ORDERS_CREATED_USER, 150),
            Map.entry(JOB_ORDERS_COMPANY_NAME, 200),
            Map.entry(JOB_ORDERS_PROCESS_ENDED, 150),
            Map.entry(JOB_ORDERS_DELIVERED, 150)
    );

    /**
     * Export cell types for the detail list: gsmNo as text, and the five timestamp columns as
     * date-time.
     */
    public static final Map<String, ExportCellFormatEnums> JOB_ORDERS_EXPORT_STYLE_MAP = Map.ofEntries(Map.entry(JOB_ORDERS_GSM_NO, ExportCellFormatEnums.STRING),
            Map.entry(JOB_ORDERS_CREATE_DATE, ExportCellFormatEnums.DATE_TIME),
            Map.entry(JOB_ORDERS_PROCESS_TIME, ExportCellFormatEnums.DATE_TIME),
            Map.entry(JOB_ORDERS_T1, ExportCellFormatEnums.DATE_TIME),
            Map.entry(JOB_ORDERS_T2, ExportCellFormatEnums.DATE_TIME),
            Map.entry(JOB_ORDERS_COMPLETED_TIME, ExportCellFormatEnums.DATE_TIME));

    /**
     * Fills a width from the map only when the attribute has none, so widths already in the
     * metadata win. For example, a gsmNo attribute with width 150 keeps 150, while one with a null
     * width gets 120. The immutable maps here throw NullPointerException from containsKey(null),
     * so every attribute needs a non-null value.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Unlike the width step, this overwrites any existing format for each attribute whose value is
     * a key of the map.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customFormat) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customFormat.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(customFormat.get(attribute.getValue())));
    }

    /**
     * Overwrites alignment in the same way as the format step, writing the map's value as given.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlignment) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlignment.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlignment.get(attribute.getValue())));
    }

    /**
     * Attributes whose value is not a key keep their current filter. setAppLevelAdjustments later
     * sets the operations column's filter separately.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes()
                .forEach(attribute -> {
                    if (JOB_ORDERS_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(JOB_ORDERS_FILTER_COLUMN_VALUES.get(attribute.getValue()));
                    }
                });
    }

    /**
     * Returns a new mutable map that holds chart data only when the user's graph flag is exactly
     * 1; a null or any other flag gives an empty map. The pie data is wrapped as a one-element
     * list of {data_chart: pieChartData}, while the bar entry is the given map as is.
     */
    public Map<String, Object> createChartObjectCompany(List<SummaryJobOrdersResponseCompany> jobOrders, User user, List<Object> pieChartData, HashMap<String, Object> lineChartData) {
        Map<String, Object> charts = new HashMap<>();
        // The null check has to come before equals, which is called on the boxed flag. user itself
        // must be non-null.
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph.equals(1)) {
            charts.put("pieChart", List.of(Map.of("data_chart", pieChartData)));
            charts.put("barChart", lineChartData);
        }
        return charts;
    }

    /**
     * Company-summary counterpart of setAppLevelAdjustments. The same align, format, width and
     * filter steps run first, then the company-specific value flags, column removal and actions,
     * and finally header localization.
     */
    public void setAppLevelAdjustmentsCompany(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        setReportColumnAlign(reportMetaDataEntity, JOB_ORDER_REPORT_COLUMN_ALIGN);
        setReportColumnFormat(reportMetaDataEntity, JOB_ORDER_REPORT_COLUMN_FORMAT);
        setReportColumnWidth(reportMetaDataEntity, JOB_ORDER_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity);
        // Sets valueFilter to 1 for every column with an expression in
        // JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES, meaning companyId and the status counts
        // but not companyName.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())).forEach(attribute -> attribute.setValueFilter(1));
        // companyId is dropped after being flagged, so it never appears as a column. removeIf
        // needs getAttributes() to return a modifiable list.
        reportMetaDataEntity.getAttributes().removeIf(attribute -> Objects.equals(attribute.getValue(), "companyId"));
        // Attaches the company drill-down actions; columns not in the action map keep their
        // current action.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> JOB_ORDERS_COMPANY_ACTION_ATTR.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAction(JOB_ORDERS_COMPANY_ACTION_ATTR.get(attribute.getValue())));
        // Localize header texts; only whitelisted tooltips are kept, the rest are cleared
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // For a null or empty tooltip, only a warning is logged, and the header text is
                // still localized below.
                if (!Objects.equals(attribute.getTooltip(), "") && !Objects.equals(attribute.getTooltip(), null)) {
                    // Two-step lookup: the tooltip key is mapped to a column key, then checked
                    // against the allow set. job_orders_header_tooltips_sent gives sent, which is
                    // allowed, so the bundle text replaces the key.
                    // job_orders_header_tooltips_total gives total, which is not allowed, so the
                    // tooltip is cleared. An unknown key maps to an empty string and is cleared
                    // too.
                    if (JOB_ORDERS_ALLOW_TOOLTIPS.contains(JOB_ORDERS_COMPANY_TOOLTIPS.getOrDefault(attribute.getTooltip(), ""))) {
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    } else {
                        attribute.setTooltip("");
                    }
                } else getLogger().warn(String.format("Tooltip resource missing from attribute %s.", attribute.getText()));
                // Runs after the tooltip step, so if the tooltip key is missing from the bundle,
                // the exception skips this line and the header keeps its raw text key.
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                // By now the tooltip may already be localized or cleared, so the message shows its
                // current value. The attribute stays as it was when the lookup failed, and the
                // loop continues with the next one.
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Builds the clickable payload for an operations cell from the row the ResultSet cursor
     * currently points to, so the caller must position the cursor first. The two value entries
     * carry the ids job-order-content and organization; the first matches the filter that
     * setAppLevelAdjustments gives the operations column.
     */
    public ActionableData buildActionForOperations(ResultSet resultSet) throws SQLException {
        String operationVal = resultSet.getString("OPERATION");
        // A null OPERATION becomes empty display text. Map.of and List.of throw
        // NullPointerException on null elements, so a null OPERATIONCODE, ORGANIZATION or
        // COMPANYID makes the call fail.
        if (operationVal == null) {
            operationVal = "";
        }
        // orderedTariffs is an HTML mention snippet: tariff id 42 named Basic becomes <p><a
        // class="mention" data-id="@42">Basic</a>&nbsp;</p>. String.format writes a null id or
        // name as the text null.
        final Map<String, Object> jobOrderContent = Map.of(
                "id", "job-order-content",
                "value", Map.of(
                        "operationCode", Map.of("selected", List.of(resultSet.getString("OPERATIONCODE"))),
                        "orderedTariffs", String.format("<p><a class=\"mention\" data-id=\"@%s\">%s</a>&nbsp;</p>", resultSet.getString("OPERATIONTARIFFID"), resultSet.getString("OPERATIONTARIFFNAME"))
                )
        );
        // Preselects the row's company in the organization filter, with the organization name as
        // text and COMPANYID as value.
        final Map<String, Object> organization = Map.of(
                "id", "organization", "value", Map.of(
                        "company",
                        Map.of(
                                "selected",
                                List.of(
                                        Map.of("text", resultSet.getString("ORGANIZATION"), "value", resultSet.getString("COMPANYID"))
                                )
                        )
                )
        );
        // List.of keeps the order: job-order content first, organization second.
        final List<Map<String, Object>> valuesList = List.of(jobOrderContent, organization);
        return ActionableData.builder()
                .text(operationVal)
                .values(valuesList)
                .build();
    }

    /**
     * Detail-list adjustments, in order: the shared align, format, width and filter steps; the GSM
     * column reveal driven by the request; cell tooltips and actions for tariff and operations;
     * then header localization. Tooltips here are checked against the same company tooltip tables
     * as the summary report.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, JobOrderReportRequest request) {
        setReportColumnAlign(reportMetaDataEntity, JOB_ORDER_REPORT_COLUMN_ALIGN);
        setReportColumnFormat(reportMetaDataEntity, JOB_ORDER_REPORT_COLUMN_FORMAT);
        setReportColumnWidth(reportMetaDataEntity, JOB_ORDER_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity);
        // For subscriber mode 2, make a hidden GSM number column visible
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2) {
            // The filter uses String.contains, so it matches any attribute whose value is a
            // substring of "gsmNo", including "gsmNo" itself. Only matching columns whose visible
            // value equals 2 are switched to 1, and getVisible() must be non-null for them because
            // equals is called on it.
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute ->
                            JOB_ORDERS_GSM_NO.contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        }
        // Both the current-tariff and the operations cells take their hover text from the row's
        // tariffTooltip field.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> JOB_ORDERS_CURRENT_TARIFF.equals(attribute.getValue()) || JOB_ORDERS_INSTRUCTIONS.equals(attribute.getValue())).forEach(attribute -> attribute.setCellTooltip(JOB_ORDERS_TARIFF_CONTENT));
        // For the operations column, this action is replaced in the next step, so the later
        // builder call decides its final action.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> JOB_ORDERS_ACTION.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAction(JOB_ORDERS_ACTION.get(attribute.getValue())));
        // The operations column gets a non-redirecting multi-select filter action, valueFilter 0
        // and the job-order-content filter. That filter id matches the first entry built by
        // buildActionForOperations.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> JOB_ORDERS_INSTRUCTIONS.equals(attribute.getValue())).forEach(attribute -> {
            attribute.setAction(ActionAttr.builder().type("filter").scopeRedirect(false).multipleAction(true).build());
            attribute.setValueFilter(0);
            attribute.setFilter("job-order-content");
        });

        // Localize header texts; only whitelisted tooltips are kept, the rest are cleared
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // As in the company method, a blank tooltip only logs a warning, and the text key
                // is still localized.
                if (!Objects.equals(attribute.getTooltip(), "") && !Objects.equals(attribute.getTooltip(), null)) {
                    // The tooltip key is looked up in the company tooltip map, so a detail-list
                    // tooltip survives only if its key is listed there and maps to an allowed
                    // column.
                    if (JOB_ORDERS_ALLOW_TOOLTIPS.contains(JOB_ORDERS_COMPANY_TOOLTIPS.getOrDefault(attribute.getTooltip(), ""))) {
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    } else {
                        attribute.setTooltip("");
                    }
                } else getLogger().warn(String.format("Tooltip resource missing from attribute %s.", attribute.getText()));
                // A missing tooltip resource throws before this line, leaving the header text
                // unlocalized.
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                // Logs and moves on to the next attribute; any tooltip change made before the
                // failure stays.
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }
}
