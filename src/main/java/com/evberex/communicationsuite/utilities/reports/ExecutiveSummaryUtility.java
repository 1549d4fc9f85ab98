/*
 * Prepares and post-processes data for executive summary reports. A saved favourite report has its
 * stored query string stripped of paging, column and search keys and then re-paged with start and
 * length. Its URL is built from a stored base address, and the HTTP response body is read into one
 * string. Helpers turn JSON arrays into string lists and pad data rows with "-" to the header
 * width before appending them to a shared row list. BlockHandler works on that list, where each
 * row's first cell marks a header ("-1", "-2"), a total ("-3") or a separator ("-100"); clean
 * drops blocks without real data, and injectTotals replaces each total row with column sums.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummaryRow;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.settings.PropertiesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;

@Component
public class ExecutiveSummaryUtility implements LoggerSupport {

    private ReportUtility reportUtility;
    private PropertiesRepository propertiesRepository;

    /**
     * Serializes the report's parameters to JSON and reads their "query_string" entry through
     * ReportUtility. A serialization failure becomes UnprocessableEntityException with the
     * localized Invalid_Report message. The cleaned query string is passed to
     * buildRequestParameters with 0, so the result always ends in "&start=0&length=0".
     */
    public String getRequestParameter(final ResourceBundle resourceBundle,
                                      final FavouriteReport favouriteReport) throws UnprocessableEntityException {
        ObjectMapper mapper = new ObjectMapper();
        String queryString;
        try {
            queryString = reportUtility.getValue(mapper.writeValueAsString(favouriteReport.getParameters()))
                .get("query_string")
                .toString();
        } catch (JsonProcessingException e) {
            throw new UnprocessableEntityException(resourceBundle.getString("Invalid_Report"));
        }

        final MultiValueMap<String, String> map = ReportUtility.convertQueryParamToMultiValuedMap(queryString);
        // Prefix matching also removes indexed keys, so columns[0][data] and columns[1][name] both
        // go.
        map.entrySet().removeIf(entry -> entry.getKey().startsWith("draw") ||
            entry.getKey().startsWith("columns") ||
            entry.getKey().startsWith("search[value]") ||
            entry.getKey().startsWith("search[regex]")
        );
        return buildRequestParameters(ReportUtility.convertMultiValuedMapToQueryParam(map), 0);
    }

    /**
     * Joins the NewWebIPForRequest property value, the fixed "/api/" segment and the report's API
     * path; for example, a base value "base" and an apiUrl "reports/x" give "base/api/reports/x".
     */
    public String getUrl(final FavouriteReport favouriteReport) {
        Properties newWebIPForRequest = propertiesRepository.findByKey("NewWebIPForRequest");
        return newWebIPForRequest.getValue() + "/api/" + favouriteReport.getApiUrl();
    }

    /**
     * Joins the body's lines with no separator, so line breaks are lost. Closing the scanner at
     * the end of the try block also closes the connection's input stream.
     */
    public String getResponseAsString(final HttpURLConnection con) throws IOException {
        final StringBuilder inline = new StringBuilder();
        try (final Scanner sc = new Scanner(con.getInputStream())) {
            while (sc.hasNext()) {
                inline.append(sc.nextLine());
            }
        }
        return inline.toString();
    }

    /**
     * Example: "a=1&start=20&length=10&b=2" with 5 records loses "&start=20", then "&length=10",
     * giving "a=1&b=2", and ends as "a=1&b=2&start=0&length=5".
     */
    public String buildRequestParameters(final String queryString, final Integer noOfRecords) {
        StringBuilder urlParameters = new StringBuilder(queryString);
        try {
            // Deletes the last "&start=" with its whole value; the next delete removes the last
            // "&length=" with its whole value.
            deleteParameter(urlParameters, "&start=");

            deleteParameter(urlParameters, "&length=");
        } catch (final IndexOutOfBoundsException e) {
            getLogger().trace("start and length were not set.");
        }

        final String urlParams = urlParameters
                .toString()
                .concat("&start=0")
                .concat("&length=")
                .concat(noOfRecords.toString());
        getLogger().trace("parameters:  " + urlParams);
        return urlParams;
    }

    /**
     * Deletes from the last match of key up to, but not including, the next "&", or to the end
     * when the key is the last parameter. The search for "&" starts one past the match so it skips
     * the key's own leading ampersand.
     */
    private static void deleteParameter(final StringBuilder sb, final String key) {
        final int from = sb.lastIndexOf(key);
        final int to = sb.indexOf("&", from + 1);
        sb.delete(from, to < 0 ? sb.length() : to);
    }

    /**
     * A non-empty array of n headers gives n + 1 items, with an empty string in front; an empty
     * array gives an empty list.
     */
    public List<String> headerToPojoList(final JSONArray headerArray) {
        final List<String> list = new ArrayList<>();
        if (headerArray.isEmpty()) return list;
        else list.add("");
        for (final Object s : headerArray) {
            list.add(s.toString());
        }
        return list;
    }

    /**
     * Blankness is tested on the trimmed string, but the kept strings are added untrimmed.
     */
    public List<String> getNonEmptyStringList(final JSONArray jsonArray) {
        final List<String> list = new ArrayList<>();
        if (jsonArray.isEmpty()) return list;
        for (final Object s : jsonArray) {
            if (!"".equals(s.toString().trim()))
                list.add(s.toString());
        }
        return list;
    }

    /**
     * Null is treated like an empty array. JSONArray.getString throws JSONException for an element
     * that is not a string.
     */
    public List<String> jsonArrayToList(final JSONArray jsonArray) {
        final List<String> list = new ArrayList<>();
        if (jsonArray == null || jsonArray.isEmpty()) return list;
        for (int i = 0; i < jsonArray.length(); ++i) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    /**
     * Pads dataToFill in place with "-" cells up to the width from headerToPojoList, then appends
     * it to data. Example: three headers give width 4, so a one-cell row gets three dashes. A row
     * that is already as wide or wider is left unchanged, and with an empty header the row is
     * added unpadded.
     */
    public void fillEmptyColumns(final JSONArray headerArray,
                                 final List<List<Object>> data,
                                 final ExecutiveSummaryRow summaryRow,
                                 final List<Object> dataToFill) {
        List<String> pojoList = headerToPojoList(headerArray);
        if (!CollectionUtils.isEmpty(pojoList)) {
            int emptySpaceToAdd = pojoList.size() - dataToFill.size();
            for (int i = 0; i < emptySpaceToAdd; i++) {
                dataToFill.add("-");
            }
        }
        data.add(dataToFill);
    }

    /**
     * The "-100" first cell makes BlockHandler.classify read this row as EMPTY_DATA, a separator
     * that clean never copies to its result.
     */
    public void markRemovable(JSONArray headerArray, List<List<Object>> data, ExecutiveSummaryRow summaryRow) {
        List<Object> toBeRemovedEmptyData = new ArrayList<>();
        toBeRemovedEmptyData.add("-100");
        fillEmptyColumns(headerArray, data, summaryRow, toBeRemovedEmptyData);
    }

    public static class BlockHandler {

        /**
         * Either value marks a header row; only the first cell of a row is checked against these
         * markers.
         */
        private static final Set<String> HEADERS = Set.of("-1", "-2");
        private static final String TOTAL = "-3";
        private static final String EMPTY = "-100";
        private static final String DASH = "-"; // hyphen placeholder

        enum RowType {
            HEADER, REAL_DATA, TOTAL, EMPTY_DATA
        }

        /**
         * Walks the rows once, gathering a header and the rows after it into block. A block is
         * copied to result only if it holds at least one real data row. Example: a -1 header, a
         * data row and a -3 total are kept whole, while a -1 header followed directly by a -3
         * total is dropped at the next header or at the end.
         */
        public static List<List<Object>> clean(List<List<Object>> data) {

            List<List<Object>> result = new ArrayList<>();
            List<List<Object>> block = new ArrayList<>();

            boolean blockStarted = false;
            boolean hasRealData = false;
            boolean hasTotal = false;

            for (List<Object> row : data) {

                RowType type = classify(row);

                switch (type) {

                    case HEADER -> {
                        // 🔴 If a header shows up before we finished a block, and we haven't
                        // seen any real data or total yet, INSERT this header WITHOUT flushing.
                        if (blockStarted && !hasRealData && !hasTotal) {
                        } else {
                            // If previous block had real data, flush it.
                            if (hasRealData) {
                                flush(block, result);
                                reset(block);
                                hasRealData = false;
                                hasTotal = false;
                            } else {
                                // previous block had no real data — drop it
                                reset(block);
                                hasRealData = false;
                                hasTotal = false;
                            }
                        }

                        // start / continue block with this header
                        block.add(row);
                        blockStarted = true;
                    }

                    case REAL_DATA -> {
                        block.add(row);
                        hasRealData = true;
                        blockStarted = true;
                    }

                    case EMPTY_DATA -> {
                        // separator — not added to the block
                        // do NOT flush/clear here; header/proper decisions happen on next header or block end
                        blockStarted = false;
                    }

                    case TOTAL -> {
                        // A total closes a block only when the block holds more than headers. A
                        // total right after headers, or with no block open, is kept in the block
                        // and sets hasTotal, so a second total after data then drops the whole
                        // block.
                        if (blockStarted && !hasOnlyHeaders(block)) {

                            if (!hasRealData) {
                                // total without real data → drop block
                                reset(block);
                                blockStarted = false;
                                hasTotal = false;
                                continue;
                            }

                            if (hasTotal) {
                                // duplicate total → drop whole block
                                reset(block);
                                blockStarted = false;
                                hasRealData = false;
                                hasTotal = false;
                                continue;
                            }

                            // valid total → include
                            block.add(row);
                            flush(block, result);
                            reset(block);
                            blockStarted = false;
                            hasRealData = false;
                            hasTotal = false;

                        } else {
                            block.add(row); // header + total case
                            blockStarted = true;
                            hasTotal = true;
                        }
                    }
                }
            }

            // 🔚 EOF flush
            if (hasRealData) {
                flush(block, result);
            }

            return result;
        }

        private static void flush(List<List<Object>> block, List<List<Object>> result) {
            result.addAll(block);
        }

        private static void reset(List<List<Object>> block) {
            block.clear();
        }

        private static boolean hasOnlyHeaders(List<List<Object>> block) {
            return block.stream().allMatch(row -> classify(row).equals(RowType.HEADER));
        }

        /**
         * Null, empty and "-100" rows are separators. A row whose first cell is not a String, such
         * as a cell map, is real data, and so is any String other than the markers.
         */
        private static RowType classify(List<Object> row) {

            if (row == null || row.isEmpty()) {
                return RowType.EMPTY_DATA;
            }

            Object first = row.get(0);

            if (!(first instanceof String v)) {
                return RowType.REAL_DATA;
            }

            if (HEADERS.contains(v)) {
                return RowType.HEADER;
            }

            if (TOTAL.equals(v)) {
                return RowType.TOTAL;
            }

            if (EMPTY.equals(v)) {
                return RowType.EMPTY_DATA;
            }

            return RowType.REAL_DATA;
        }

        /**
         * Each "-3" row is replaced in place at the same index. Totals are computed from the copy
         * because a replaced total starts with a Map cell. That row would no longer look like a
         * total, and a later total in the same block would sum it as data.
         */
        public static void injectTotals(List<List<Object>> data) {

            List<List<Object>> original = new ArrayList<>(data);
            for (int i = 0; i < data.size(); i++) {

                if (!isTotal(data.get(i))) continue;

                List<Object> computed = computeSingleTotal(original, i);

                data.set(i, computed);
            }
        }

        /**
         * The block runs from the row after the nearest header above the total to the row before
         * the nearest header below it, or to either end of the list. Every total row in that range
         * is skipped, so data both before and after the total counts. Example: header, d1, d2,
         * total, d3, header sums d1, d2 and d3.
         */
        private static List<Object> computeSingleTotal(List<List<Object>> data, int totalIndex) {

            int blockStart = totalIndex - 1;
            while (blockStart >= 0 && !isHeader(data.get(blockStart))) {
                blockStart--;
            }
            blockStart++;

            int blockEnd = totalIndex + 1;
            while (blockEnd < data.size() && !isHeader(data.get(blockEnd))) {
                blockEnd++;
            }
            blockEnd--;

            List<List<Object>> block = new ArrayList<>();
            for (int i = blockStart; i <= blockEnd; i++) {
                if (i == totalIndex) continue;

                List<Object> row = data.get(i);
                if (!isTotal(row)) {
                    block.add(row);
                }
            }

            int maxColumns = maxColumnCount(block);

            List<Object> result = new ArrayList<>();

            List<Object> totalRow = data.get(totalIndex);

            // The total row's second cell gives the label text and its optional third cell the
            // format. The label cell also carries isTotal 1 and an empty tooltip.
            String text = totalRow.size() > 1
                ? Objects.toString(totalRow.get(1), "")
                : "";


            Map<String, Object> totalLabelCell = new HashMap<>();
            totalLabelCell.put("isTotal", 1);
            totalLabelCell.put("tooltip", "");
            totalLabelCell.put("text", text);
            if (totalRow.size() > 2) totalLabelCell.put("format", totalRow.get(2));
            result.add(totalLabelCell);

            // Column 0 holds the label, so sums start at column 1 and run to the widest row in the
            // block; an empty block yields only the label cell.
            for (int col = 1; col < maxColumns; col++) {
                result.add(sumColumn(block, col));
            }

            return result;
        }

        /**
         * Adds the "value" entry of each map cell in the column, where a missing value counts as
         * 0. Absent columns, "-" cells and other non-map cells are skipped. A value that is not a
         * decimal number makes the BigDecimal constructor throw NumberFormatException. Unit and
         * prefix come from the first summed cell and are blanked if any later cell differs. If no
         * cell is summed, the value is "0" and unit and prefix stay null. Example: "1.50" plus
         * "2.5" gives "4".
         */
        private static Object sumColumn(List<List<Object>> rows, int colIndex) {

            BigDecimal sum = BigDecimal.ZERO;
            String unit = null;
            String prefix = null;
            boolean sameMeta = true;

            for (List<Object> row : rows) {
                if (colIndex >= row.size()) continue;

                Object cell = row.get(colIndex);

                if (cell instanceof String && "-".equals(cell)) continue;
                if (!(cell instanceof Map<?, ?> map)) continue;

                String value = Objects.toString(map.get("value"), "0");
                sum = sum.add(new BigDecimal(value));

                String u = Objects.toString(map.get("unit"), "");
                String p = Objects.toString(map.get("prefix"), "");

                if (unit == null && prefix == null) {
                    unit = u;
                    prefix = p;
                } else if (!unit.equals(u) || !prefix.equals(p)) {
                    sameMeta = false;
                }
            }

            Map<String, String> totalCell = new HashMap<>();
            totalCell.put("value", strip(sum));
            totalCell.put("unit", sameMeta ? unit : "");
            totalCell.put("prefix", sameMeta ? prefix : "");

            return totalCell;
        }

        private static int maxColumnCount(List<List<Object>> rows) {
            return rows.stream()
                .mapToInt(List::size)
                .max()
                .orElse(0);
        }

        private static boolean isHeader(List<Object> row) {
            return isMarker(row, HEADERS);
        }

        private static boolean isTotal(List<Object> row) {
            return isMarker(row, Set.of(TOTAL));
        }

        private static boolean isMarker(List<Object> row, Set<String> markers) {
            if (row == null || row.isEmpty()) return false;

            Object first = row.get(0);
            return first instanceof String && markers.contains(first);
        }

        /**
         * Drops trailing zeros and writes without an exponent, so 4.00 becomes "4" and 100 stays
         * "100" rather than "1E+2".
         */
        private static String strip(BigDecimal bd) {
            return bd.stripTrailingZeros().toPlainString();
        }
    }

    /**
     * Both collaborators are set once here; reportUtility serves getRequestParameter and
     * propertiesRepository serves getUrl.
     */
    public ExecutiveSummaryUtility(final ReportUtility reportUtility, final PropertiesRepository propertiesRepository) {
        this.reportUtility = reportUtility;
        this.propertiesRepository = propertiesRepository;
    }
}
