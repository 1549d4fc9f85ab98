package com.evberex.communicationsuite.utilities.exporters.bases;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.exporters.interfaces.Exporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlCursor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCacheField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataFields;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTItems;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotFields;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSharedItems;

/**
 * Base class for the Excel (XLSX) exporters. It holds what the exporters share: cell formats taken
 * from a report's column formats (ReportResponse.excelFormat, keyed by header index) or from a
 * grid's style map (Meta.styleMap, keyed by attribute value), typed cell values, styles for grid
 * headers, data and totals, pivot-table number formats, column widths, row heights for wrapped
 * text, rich text built from HTML descriptions and a picture in the page header.
 *
 * @param <T> the response type the exporter writes
 */
public abstract class ExcelExporter<T> implements Exporter<T>, LoggerSupport {

    /**
     * Width used for a grid column whose attribute has no width; 5130 is about 20 characters.
     */
    protected static final int DEFAULT_COLUMN_WIDTH = 5_130;

    /**
     * Excel column widths are in 1/256 of a character; one character of the default font is
     * seven pixels wide. The offsets spread the remaining pixels over one character.
     */
    private static final int EXCEL_COLUMN_WIDTH_FACTOR = 256;
    private static final int UNIT_OFFSET_LENGTH = 7;
    private static final int[] UNIT_OFFSET_MAP = {0, 36, 73, 109, 146, 182, 219};
    private static final int MAX_COLUMN_WIDTH = 255 * 256;

    /**
     * Height of one line of 11 pt text and the most Excel allows for a row, both in points.
     */
    private static final float LINE_HEIGHT_POINTS = 15f;
    private static final float MAX_ROW_HEIGHT_POINTS = 409f;

    private static final int BOLD = 1;
    private static final int ITALIC = 2;
    private static final int UNDERLINE = 4;
    private static final int STRIKEOUT = 8;

    private static final double SECONDS_PER_DAY = 86_400d;

    /**
     * Characters XML 1.0 does not allow. Writing one of them into a sheet makes the file
     * unreadable, so they are dropped.
     */
    private static final Pattern INVALID_XML_CHARS = Pattern.compile(
            "[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");
    private static final Pattern INTEGER_TEXT = Pattern.compile("^[-+]?\\d+$");
    private static final Pattern DECIMAL_TEXT = Pattern.compile("^[-+]?\\d*\\.\\d+$");
    private static final Pattern NUMBER_TEXT = Pattern.compile("^[-+]?(\\d+\\.?\\d*|\\.\\d+)$");
    private static final Pattern GROUPED_NUMBER_TEXT = Pattern.compile("^[-+]?\\d{1,3}(,\\d{3})+(\\.\\d+)?$");
    /** A number with a leading zero, e.g. a phone number "0532...", stays text so the zero is kept. */
    private static final Pattern LEADING_ZERO_TEXT = Pattern.compile("^[-+]?0\\d+$");
    private static final Pattern DURATION_TEXT = Pattern.compile("^(\\d+):([0-5]\\d)(?::([0-5]\\d))?$");
    private static final Pattern MILLIS_SUFFIX = Pattern.compile("(\\d{1,2}:\\d{2}:\\d{2})[.,]\\d+");
    private static final Pattern YEAR_FIRST_DATE = Pattern.compile(
            "^(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?$");
    private static final Pattern YEAR_LAST_DATE = Pattern.compile(
            "^(\\d{1,2})([-./])(\\d{1,2})\\2(\\d{4})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?$");

    private static final String SPREADSHEET_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    /**
     * Locale of the export, taken from the bundle when the column styles are mapped. It picks the
     * date display pattern and whether day or month comes first when dates are read.
     */
    private Locale exportLocale;

    /**
     * Drops characters that XML 1.0 does not allow, such as control characters. Null stays null.
     */
    protected String replaceInvalidXmlChars(String text) {
        if (Objects.isNull(text)) {
            return null;
        }
        return INVALID_XML_CHARS.matcher(text).replaceAll("");
    }

    /**
     * Converts a width in pixels to Excel width units (1/256 of a character). 72 pixels give
     * 2633.
     */
    protected int pixel2WidthUnits(int pixels) {
        int widthUnits = EXCEL_COLUMN_WIDTH_FACTOR * (pixels / UNIT_OFFSET_LENGTH);
        widthUnits += UNIT_OFFSET_MAP[pixels % UNIT_OFFSET_LENGTH];
        return widthUnits;
    }

    /**
     * Sizes the first columnCount columns of every sheet to their content. A column without any
     * cell keeps the width it had.
     */
    protected void autoSizeColumns(XSSFWorkbook workbook, int columnCount) {
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            XSSFSheet sheet = workbook.getSheetAt(s);
            if (sheet.getPhysicalNumberOfRows() == 0) {
                continue;
            }
            for (int column = 0; column < columnCount; column++) {
                sheet.autoSizeColumn(column);
            }
        }
    }

    /**
     * True for whole numbers, with or without thousands commas: "3500" and "3,500" are integers,
     * "3.5" is not.
     */
    protected boolean isInteger(String value) {
        if (Objects.isNull(value)) {
            return false;
        }
        String text = value.strip().replace(",", "");
        if (!INTEGER_TEXT.matcher(text).matches()) {
            return false;
        }
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for numbers with a decimal point, with or without thousands commas: "1,234.50" and ".5"
     * are doubles, "1234" is not (it is an integer).
     */
    protected boolean isDouble(String value) {
        if (Objects.isNull(value)) {
            return false;
        }
        String text = value.strip().replace(",", "");
        if (!DECIMAL_TEXT.matcher(text).matches()) {
            return false;
        }
        try {
            return Double.isFinite(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Report (ReportResponse) columns: formats come from excelFormat, keyed by header index.
    // ---------------------------------------------------------------------------------------

    /**
     * Creates the cell style of one report column from the column's Excel format and keeps it
     * under the column index, so every data row of that column shares one style. A column
     * without a format gets no style and its cells are written as text.
     */
    protected void mapCellStyle(ReportResponse reportResponse, ResourceBundle bundle, XSSFWorkbook workbook,
                                Map<Integer, CellStyle> styleMap, int columnIndex) {
        rememberLocale(bundle);
        ExportCellFormatEnums format = formatOf(reportResponse, columnIndex);
        if (Objects.isNull(format) || styleMap.containsKey(columnIndex)) {
            return;
        }
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat((short) getFormatId(reportResponse, format.getValue(), workbook, exportLocale));
        styleMap.put(columnIndex, style);
    }

    /**
     * Writes data[rowIndex][columnIndex] into the cell as the type its column format asks for
     * (number, percentage, duration, date) and applies the column's style. A value that does not
     * read as that type is written as text.
     */
    protected void setCellValueAndStyle(ReportResponse reportResponse, Map<Integer, CellStyle> styleMap, XSSFCell cell,
                                        List<? extends List<String>> data, int rowIndex, int columnIndex) throws ParseException {
        List<String> row = data.get(rowIndex);
        String value = Objects.nonNull(row) && columnIndex < row.size() ? row.get(columnIndex) : null;
        writeCellValue(cell, replaceInvalidXmlChars(value), formatOf(reportResponse, columnIndex));
        CellStyle style = styleMap.get(columnIndex);
        if (Objects.nonNull(style)) {
            cell.setCellStyle(style);
        }
    }

    /**
     * Writes one grand-total value: typed like its column, in bold, with the column's number
     * format.
     */
    protected void setCellValueAndStyle(ReportResponse reportResponse, ResourceBundle bundle, XSSFWorkbook workbook,
                                        XSSFCell cell, List<String> grandTotals, int columnIndex) throws ParseException {
        rememberLocale(bundle);
        String value = Objects.nonNull(grandTotals) && columnIndex < grandTotals.size() ? grandTotals.get(columnIndex) : null;
        ExportCellFormatEnums format = formatOf(reportResponse, columnIndex);
        writeCellValue(cell, replaceInvalidXmlChars(value), format);

        XSSFFont font = workbook.createFont();
        font.setBold(true);
        XSSFCellStyle style = workbook.createCellStyle();
        style.setFont(font);
        if (Objects.nonNull(format)) {
            style.setDataFormat((short) getFormatId(reportResponse, format.getValue(), workbook, exportLocale));
        }
        cell.setCellStyle(style);
    }

    /**
     * Returns the workbook's number-format id for an ExportCellFormatEnums code, e.g. "[hh]:mm:ss"
     * for DURATION_SEC_TO_HH_MM_SS. Decimals follow the report's numberOfDigitsAfterFloatPoint.
     */
    protected long getFormatId(ReportResponse reportResponse, Integer formatCode, XSSFWorkbook workbook, Locale locale) {
        ExportCellFormatEnums format = Objects.isNull(formatCode) ? ExportCellFormatEnums.STRING : ExportCellFormatEnums.valueOf(formatCode);
        return workbook.createDataFormat().getFormat(formatPattern(format, reportResponse.getNumberOfDigitsAfterFloatPoint(), locale));
    }

    // ---------------------------------------------------------------------------------------
    // Grid (GridResponse) columns: formats come from Meta.styleMap, keyed by attribute value.
    // ---------------------------------------------------------------------------------------

    /**
     * Creates the cell style of one grid column from the meta style map and keeps it under the
     * attribute value. A column without a format gets no style.
     */
    protected void mapCellStyle(GridResponse<ReportModel> gridResponse, ResourceBundle bundle, XSSFWorkbook workbook,
                                Map<String, CellStyle> styleMap, String attributeValue) {
        rememberLocale(bundle);
        ExportCellFormatEnums format = formatOf(gridResponse, attributeValue);
        if (Objects.isNull(format) || styleMap.containsKey(attributeValue)) {
            return;
        }
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat((short) getFormatId(gridResponse, format, workbook, exportLocale));
        styleMap.put(attributeValue, style);
    }

    /**
     * Writes a grid value typed by its column format and applies the column's style. Numbers
     * without a format stay numbers; an ActionableData is written as its text.
     */
    protected void setCellValueAndStyle(GridResponse<ReportModel> gridResponse, XSSFCell cell, Map<String, CellStyle> styleMap,
                                        Attribute attribute, Object value) throws ParseException {
        String key = Objects.nonNull(attribute) ? attribute.getValue() : null;
        Object cellValue = value;
        if (cellValue instanceof ActionableData actionableData) {
            cellValue = actionableData.getText();
        }
        if (cellValue instanceof String text) {
            cellValue = replaceInvalidXmlChars(text);
        }
        writeCellValue(cell, cellValue, formatOf(gridResponse, key));
        CellStyle style = Objects.nonNull(key) ? styleMap.get(key) : null;
        if (Objects.nonNull(style)) {
            cell.setCellStyle(style);
        }
    }

    /**
     * Returns the workbook's number-format id for a grid column format. Decimals follow the meta's
     * digitsAfterFloatPoint.
     */
    protected long getFormatId(GridResponse<ReportModel> gridResponse, ExportCellFormatEnums format, XSSFWorkbook workbook, Locale locale) {
        Number digits = null;
        if (Objects.nonNull(gridResponse) && Objects.nonNull(gridResponse.getMeta())) {
            digits = gridResponse.getMeta().getDigitsAfterFloatPoint();
        }
        ExportCellFormatEnums cellFormat = Objects.isNull(format) ? ExportCellFormatEnums.STRING : format;
        return workbook.createDataFormat().getFormat(formatPattern(cellFormat, digits, locale));
    }

    /**
     * Bold, wrapped header cell aligned like its attribute. One style per attribute value.
     */
    protected CellStyle headerStyle(XSSFWorkbook workbook, Attribute attribute, Map<String, CellStyle> cache) {
        String key = styleKey(attribute);
        CellStyle cached = cache.get(key);
        if (Objects.nonNull(cached)) {
            return cached;
        }
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        XSSFCellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        HorizontalAlignment alignment = alignmentOf(attribute);
        if (Objects.nonNull(alignment)) {
            style.setAlignment(alignment);
        }
        cache.put(key, style);
        return style;
    }

    /**
     * Data cell style: the column's format style aligned like its attribute. Without an alignment
     * the format style itself is used. One style per attribute value.
     */
    protected CellStyle dataStyle(XSSFWorkbook workbook, Attribute attribute, CellStyle baseStyle, Map<String, CellStyle> cache) {
        String key = styleKey(attribute);
        CellStyle cached = cache.get(key);
        if (Objects.nonNull(cached)) {
            return cached;
        }
        HorizontalAlignment alignment = alignmentOf(attribute);
        CellStyle style = baseStyle;
        if (Objects.nonNull(alignment)) {
            style = workbook.createCellStyle();
            if (Objects.nonNull(baseStyle)) {
                style.cloneStyleFrom(baseStyle);
            }
            style.setAlignment(alignment);
        }
        cache.put(key, style);
        return style;
    }

    /**
     * Grand-total cell style: the column's format style in bold, aligned like its attribute. One
     * style per attribute value.
     */
    protected CellStyle totalStyle(XSSFWorkbook workbook, Attribute attribute, CellStyle baseStyle, Map<String, CellStyle> cache) {
        String key = styleKey(attribute);
        CellStyle cached = cache.get(key);
        if (Objects.nonNull(cached)) {
            return cached;
        }
        XSSFCellStyle style = workbook.createCellStyle();
        if (Objects.nonNull(baseStyle)) {
            style.cloneStyleFrom(baseStyle);
        }
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        HorizontalAlignment alignment = alignmentOf(attribute);
        if (Objects.nonNull(alignment)) {
            style.setAlignment(alignment);
        }
        cache.put(key, style);
        return style;
    }

    /**
     * Sheet width of a grid column. The attribute width is in pixels; a width of 0 hides the
     * column and a missing width gives the default of about 20 characters.
     */
    protected int columnWidthFor(Attribute attribute) {
        Integer width = Objects.nonNull(attribute) ? attribute.getWidth() : null;
        if (Objects.isNull(width) || width < 0) {
            return DEFAULT_COLUMN_WIDTH;
        }
        return Math.min(MAX_COLUMN_WIDTH, pixel2WidthUnits(width));
    }

    /**
     * Number of columns to freeze on the left: the meta's fixLeft, at most the column count. A
     * missing or non-positive fixLeft freezes none.
     */
    protected int freezeColumnCount(Integer fixLeft, int columnCount) {
        if (Objects.isNull(fixLeft) || fixLeft <= 0) {
            return 0;
        }
        return Math.min(fixLeft, Math.max(columnCount, 0));
    }

    /**
     * Makes the header row tall enough for the longest wrapped header text, at one 15 pt line per
     * column width of text.
     */
    protected void estimateAndSetHeaderRowHeight(XSSFSheet sheet, XSSFRow row, List<Attribute> attributes) {
        int maxLines = 1;
        for (int i = 0; i < attributes.size(); i++) {
            String text = Objects.nonNull(attributes.get(i)) ? attributes.get(i).getText() : null;
            if (Objects.isNull(text) || text.isEmpty()) {
                continue;
            }
            int widthUnits = sheet.getColumnWidth(i);
            if (widthUnits <= 0) {
                continue;
            }
            // Bold header text runs about a tenth wider than regular text.
            int charsPerLine = Math.max(1, (int) (widthUnits / (double) EXCEL_COLUMN_WIDTH_FACTOR / 1.1));
            maxLines = Math.max(maxLines, countLines(text, charsPerLine));
        }
        row.setHeightInPoints(rowHeight(sheet, maxLines));
    }

    /**
     * Sets the height of a row whose wrapped text spans the first columnCount columns (a merged
     * description). Excel does not grow merged rows by itself.
     */
    protected void estimateAndSetRowHeight(XSSFRow row, XSSFRichTextString richText, int columnCount) {
        Sheet sheet = row.getSheet();
        int widthUnits = 0;
        for (int i = 0; i < Math.max(columnCount, 1); i++) {
            widthUnits += sheet.getColumnWidth(i);
        }
        int charsPerLine = Math.max(1, widthUnits / EXCEL_COLUMN_WIDTH_FACTOR);
        String text = Objects.nonNull(richText) && Objects.nonNull(richText.getString()) ? richText.getString() : "";
        row.setHeightInPoints(rowHeight(sheet, countLines(text, charsPerLine)));
    }

    /**
     * Turns an HTML description into rich text: bold, italic, underline and strike-through runs
     * keep their look, line breaks, paragraphs and list items start new lines, and list items get
     * a bullet.
     */
    protected XSSFRichTextString buildRichTextFromHtml(String html, XSSFWorkbook workbook) {
        if (Objects.isNull(html) || html.isBlank()) {
            return new XSSFRichTextString("");
        }
        StringBuilder text = new StringBuilder();
        List<int[]> runs = new ArrayList<>();
        Element body = Jsoup.parseBodyFragment(html).body();
        for (Node child : body.childNodes()) {
            collectRichText(child, 0, text, runs);
        }

        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        String plain = replaceInvalidXmlChars(text.substring(0, end));
        XSSFRichTextString richText = new XSSFRichTextString(plain);

        Map<Integer, XSSFFont> fonts = new HashMap<>();
        for (int[] run : runs) {
            int start = Math.min(run[0], plain.length());
            int stop = Math.min(run[1], plain.length());
            if (start >= stop) {
                continue;
            }
            XSSFFont font = fonts.computeIfAbsent(run[2], style -> {
                XSSFFont f = workbook.createFont();
                f.setBold((style & BOLD) != 0);
                f.setItalic((style & ITALIC) != 0);
                if ((style & UNDERLINE) != 0) {
                    f.setUnderline(XSSFFont.U_SINGLE);
                }
                f.setStrikeout((style & STRIKEOUT) != 0);
                return f;
            });
            richText.applyFont(start, stop, font);
        }
        return richText;
    }

    // ---------------------------------------------------------------------------------------
    // Pivot tables
    // ---------------------------------------------------------------------------------------

    /**
     * Gives the data field built from source column fieldIndex a number format.
     */
    protected void setFormatDataField(XSSFPivotTable pivotTable, long fieldIndex, long formatId) {
        CTDataFields dataFields = pivotTable.getCTPivotTableDefinition().getDataFields();
        if (Objects.isNull(dataFields)) {
            return;
        }
        for (CTDataField dataField : dataFields.getDataFieldArray()) {
            if (dataField.getFld() == fieldIndex) {
                dataField.setNumFmtId(formatId);
            }
        }
    }

    /**
     * Gives pivot field fieldIndex (a row or column label) a number format.
     */
    protected void setFormatPivotField(XSSFPivotTable pivotTable, long fieldIndex, long formatId) {
        CTPivotFields pivotFields = pivotTable.getCTPivotTableDefinition().getPivotFields();
        if (Objects.isNull(pivotFields) || fieldIndex < 0 || fieldIndex >= pivotFields.sizeOfPivotFieldArray()) {
            return;
        }
        pivotFields.getPivotFieldArray((int) fieldIndex).setNumFmtId(formatId);
    }

    /**
     * After addRowLabel, POI leaves the label's pivot field with one blank item per source row and
     * no shared items in the cache, so the label shows no values until the pivot is refreshed.
     * This fills the cache field with the column's distinct values (as shown on the data sheet)
     * and points the pivot field's items at them.
     */
    protected void redefinePivotCache(XSSFSheet dataSheet, AreaReference source, XSSFPivotTable pivotTable, int fieldIndex) {
        int column = source.getFirstCell().getCol() + fieldIndex;
        int firstDataRow = source.getFirstCell().getRow() + 1;
        int lastDataRow = source.getLastCell().getRow();

        DataFormatter formatter = new DataFormatter();
        Map<String, Integer> distinctValues = new LinkedHashMap<>();
        for (int r = firstDataRow; r <= lastDataRow; r++) {
            Row row = dataSheet.getRow(r);
            Cell cell = Objects.nonNull(row) ? row.getCell(column) : null;
            String value = Objects.nonNull(cell) ? formatter.formatCellValue(cell) : "";
            distinctValues.putIfAbsent(value, distinctValues.size());
        }

        CTPivotFields pivotFields = pivotTable.getCTPivotTableDefinition().getPivotFields();
        if (Objects.isNull(pivotFields) || fieldIndex >= pivotFields.sizeOfPivotFieldArray()) {
            return;
        }
        CTPivotField pivotField = pivotFields.getPivotFieldArray(fieldIndex);
        CTItems items = CTItems.Factory.newInstance();
        for (int i = 0; i < distinctValues.size(); i++) {
            items.addNewItem().setX(i);
        }
        items.setCount(distinctValues.size());
        pivotField.setItems(items);

        CTCacheField cacheField = pivotTable.getPivotCacheDefinition().getCTPivotCacheDefinition()
                .getCacheFields().getCacheFieldArray(fieldIndex);
        CTSharedItems sharedItems = CTSharedItems.Factory.newInstance();
        // Shared string items are added through a cursor, one <s v="..."/> each.
        try (XmlCursor cursor = sharedItems.newCursor()) {
            cursor.toEndToken();
            for (String value : distinctValues.keySet()) {
                cursor.beginElement(new QName(SPREADSHEET_NS, "s"));
                cursor.insertAttributeWithValue("v", value);
                cursor.toNextToken();
            }
        }
        sharedItems.setCount(distinctValues.size());
        cacheField.setSharedItems(sharedItems);
    }

    // ---------------------------------------------------------------------------------------
    // Header picture
    // ---------------------------------------------------------------------------------------

    /**
     * Attaches workbook picture pictureIndex to the sheet's page header. The header text must hold
     * "&G" in the section headerPosition names ("LH" left, "CH" centre, "RH" right header). The
     * picture is kept in the VML drawing /xl/drawings/vmlDrawing{vmlIndex}.vml, at its own size.
     */
    protected void createPictureForHeader(XSSFSheet sheet, int pictureIndex, String pictureTitle, int vmlIndex,
                                          String headerPosition) throws InvalidFormatException, IOException {
        XSSFWorkbook workbook = sheet.getWorkbook();
        XSSFPictureData pictureData = workbook.getAllPictures().get(pictureIndex);

        OPCPackage opcPackage = workbook.getPackage();
        PackagePartName partName = PackagingURIHelper.createPartName("/xl/drawings/vmlDrawing" + vmlIndex + ".vml");
        PackagePart part = opcPackage.createPart(partName, XSSFRelation.VML_DRAWINGS.getContentType());
        HeaderVmlDrawing vmlDrawing = new HeaderVmlDrawing(part);

        String pictureRelationId = vmlDrawing.addRelation(null, XSSFRelation.IMAGES, pictureData)
                .getRelationship().getId();

        float widthPoints = 150f;
        float heightPoints = 40f;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(pictureData.getData()));
        if (Objects.nonNull(image)) {
            // 96 pixels per inch, 72 points per inch.
            widthPoints = image.getWidth() * 0.75f;
            heightPoints = image.getHeight() * 0.75f;
        }
        vmlDrawing.setXml(headerVml(pictureRelationId, pictureTitle, vmlIndex, headerPosition, widthPoints, heightPoints));

        String drawingRelationId = sheet.addRelation(null, XSSFRelation.VML_DRAWINGS, vmlDrawing)
                .getRelationship().getId();
        sheet.getCTWorksheet().addNewLegacyDrawingHF().setId(drawingRelationId);
    }

    private String headerVml(String relationId, String title, int vmlIndex, String headerPosition,
                             float widthPoints, float heightPoints) {
        return "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\""
                + " xmlns:o=\"urn:schemas-microsoft-com:office:office\""
                + " xmlns:x=\"urn:schemas-microsoft-com:office:excel\">"
                + "<o:shapelayout v:ext=\"edit\"><o:idmap v:ext=\"edit\" data=\"" + vmlIndex + "\"/></o:shapelayout>"
                + "<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
                + " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">"
                + "<v:stroke joinstyle=\"miter\"/>"
                + "<v:formulas>"
                + "<v:f eqn=\"if lineDrawn pixelLineWidth 0\"/>"
                + "<v:f eqn=\"sum @0 1 0\"/>"
                + "<v:f eqn=\"sum 0 0 @1\"/>"
                + "<v:f eqn=\"prod @2 1 2\"/>"
                + "<v:f eqn=\"prod @3 21600 pixelWidth\"/>"
                + "<v:f eqn=\"prod @3 21600 pixelHeight\"/>"
                + "<v:f eqn=\"sum @0 0 1\"/>"
                + "<v:f eqn=\"prod @6 1 2\"/>"
                + "<v:f eqn=\"prod @7 21600 pixelWidth\"/>"
                + "<v:f eqn=\"sum @8 21600 0\"/>"
                + "<v:f eqn=\"prod @7 21600 pixelHeight\"/>"
                + "<v:f eqn=\"sum @10 21600 0\"/>"
                + "</v:formulas>"
                + "<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>"
                + "<o:lock v:ext=\"edit\" aspectratio=\"t\"/>"
                + "</v:shapetype>"
                + "<v:shape id=\"" + escapeXml(headerPosition) + "\" o:spid=\"_x0000_s" + (vmlIndex * 1024 + 1) + "\""
                + " type=\"#_x0000_t75\" style=\"position:absolute;margin-left:0;margin-top:0;"
                + "width:" + widthPoints + "pt;height:" + heightPoints + "pt;z-index:1\">"
                + "<v:imagedata o:relid=\"" + relationId + "\" o:title=\"" + escapeXml(title) + "\"/>"
                + "<o:lock v:ext=\"edit\" rotation=\"t\"/>"
                + "</v:shape>"
                + "</xml>";
    }

    private static String escapeXml(String text) {
        if (Objects.isNull(text)) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A VML drawing part that writes the XML it was given when the workbook is saved.
     */
    private static final class HeaderVmlDrawing extends POIXMLDocumentPart {

        private String xml = "";

        private HeaderVmlDrawing(PackagePart part) {
            super(part);
        }

        private void setXml(String xml) {
            this.xml = xml;
        }

        @Override
        protected void commit() throws IOException {
            try (OutputStream out = getPackagePart().getOutputStream()) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shared helpers
    // ---------------------------------------------------------------------------------------

    private void rememberLocale(ResourceBundle bundle) {
        if (Objects.nonNull(bundle) && Objects.nonNull(bundle.getLocale())) {
            this.exportLocale = bundle.getLocale();
        }
    }

    private ExportCellFormatEnums formatOf(ReportResponse reportResponse, int columnIndex) {
        if (Objects.isNull(reportResponse) || Objects.isNull(reportResponse.getExcelFormat())) {
            return null;
        }
        return toFormat(reportResponse.getExcelFormat().get(columnIndex));
    }

    private ExportCellFormatEnums formatOf(GridResponse<ReportModel> gridResponse, String attributeValue) {
        if (Objects.isNull(attributeValue) || Objects.isNull(gridResponse) || Objects.isNull(gridResponse.getMeta())) {
            return null;
        }
        Meta meta = gridResponse.getMeta();
        Map<?, ?> styleMap = meta.getStyleMap();
        if (Objects.isNull(styleMap)) {
            return null;
        }
        return toFormat(styleMap.get(attributeValue));
    }

    private ExportCellFormatEnums toFormat(Object format) {
        if (format instanceof ExportCellFormatEnums cellFormat) {
            return cellFormat;
        }
        if (format instanceof Integer code) {
            try {
                return ExportCellFormatEnums.valueOf(code);
            } catch (GeneralServiceException e) {
                getLogger().warn("Unknown Excel cell format code: {}", code);
            }
        }
        return null;
    }

    /**
     * Excel format string of a cell format. Dates follow the locale: month first for English,
     * year first for Chinese, Korean, Japanese and Canada, day first otherwise.
     */
    private String formatPattern(ExportCellFormatEnums format, Number digits, Locale locale) {
        return switch (format) {
            case STRING -> "@";
            case INTEGER, LONG -> "0";
            case FLOAT, DOUBLE -> decimalPattern(Objects.isNull(digits) ? 2 : digits.intValue());
            case DATE -> datePattern(locale);
            case TIME -> "hh:mm:ss";
            case DATE_TIME -> datePattern(locale) + " hh:mm:ss";
            case DURATION_SEC_TO_HH_MM_SS -> "[hh]:mm:ss";
            // Percent texts carry two digits fewer than the report's digit setting, as in "24%"
            // for the default of 2.
            case PERCENTAGE -> decimalPattern(Objects.isNull(digits) || digits.intValue() <= 2 ? 0 : digits.intValue() - 2) + "%";
            case DATE_TIME_WITH_WEEKDAY -> datePattern(locale) + " hh:mm:ss dddd";
        };
    }

    private static String decimalPattern(int digits) {
        if (digits <= 0) {
            return "0";
        }
        return "0." + "0".repeat(digits);
    }

    private static String datePattern(Locale locale) {
        if (Objects.isNull(locale)) {
            return "dd-mm-yyyy";
        }
        if (locale.getLanguage().contains("en")) {
            return "mm/dd/yyyy";
        }
        if (locale.getLanguage().contains("zh") || locale.getLanguage().contains("ko")
                || locale.getLanguage().contains("ja") || locale.getCountry().contains("CA")) {
            return "yyyy-mm-dd";
        }
        return "dd-mm-yyyy";
    }

    /**
     * Writes a value as the type its format asks for. Null or empty text leaves the cell blank; a
     * value that does not read as the type is written as text.
     */
    private void writeCellValue(Cell cell, Object value, ExportCellFormatEnums format) {
        if (Objects.isNull(value) || (value instanceof String text && text.isEmpty())) {
            cell.setBlank();
            return;
        }
        if (Objects.isNull(format)) {
            if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
                cell.setCellValue(number.doubleValue());
            } else {
                cell.setCellValue(value.toString());
            }
            return;
        }
        switch (format) {
            case INTEGER, LONG, FLOAT, DOUBLE -> {
                Double number = toNumber(value);
                if (Objects.nonNull(number)) {
                    cell.setCellValue(number);
                    return;
                }
            }
            case PERCENTAGE -> {
                Double number = toNumber(value instanceof String text ? text.strip().replaceFirst("\\s*%$", "") : value);
                if (Objects.nonNull(number)) {
                    cell.setCellValue(number / 100d);
                    return;
                }
            }
            case DURATION_SEC_TO_HH_MM_SS, TIME -> {
                Double days = toDayFraction(value, format == ExportCellFormatEnums.TIME);
                if (Objects.nonNull(days)) {
                    cell.setCellValue(days);
                    return;
                }
            }
            case DATE, DATE_TIME, DATE_TIME_WITH_WEEKDAY -> {
                LocalDateTime dateTime = toDateTime(value);
                if (Objects.nonNull(dateTime)) {
                    cell.setCellValue(dateTime);
                    return;
                }
            }
            default -> {
                // STRING is written as text below.
            }
        }
        cell.setCellValue(value.toString());
    }

    private Double toNumber(Object value) {
        if (value instanceof Number number) {
            return Double.isFinite(number.doubleValue()) ? number.doubleValue() : null;
        }
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).strip();
        if (LEADING_ZERO_TEXT.matcher(text).matches()) {
            return null;
        }
        if (GROUPED_NUMBER_TEXT.matcher(text).matches()) {
            text = text.replace(",", "");
        }
        if (!NUMBER_TEXT.matcher(text).matches()) {
            return null;
        }
        try {
            double number = Double.parseDouble(text);
            return Double.isFinite(number) ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A duration or time of day as a fraction of a day, the way Excel stores times. Numbers are
     * seconds; texts may be "H:mm:ss" (hours past 24 allowed), "H:mm" or seconds. For a time of
     * day, a date-time value gives its time part.
     */
    private Double toDayFraction(Object value, boolean timeOfDay) {
        if (value instanceof Number number) {
            return Double.isFinite(number.doubleValue()) ? number.doubleValue() / SECONDS_PER_DAY : null;
        }
        if (value instanceof LocalTime time) {
            return time.toSecondOfDay() / SECONDS_PER_DAY;
        }
        if (value instanceof String text) {
            String trimmed = MILLIS_SUFFIX.matcher(text.strip()).replaceFirst("$1");
            Matcher duration = DURATION_TEXT.matcher(trimmed);
            if (duration.matches()) {
                long seconds = Long.parseLong(duration.group(1)) * 3600L + Long.parseLong(duration.group(2)) * 60L
                        + (Objects.nonNull(duration.group(3)) ? Long.parseLong(duration.group(3)) : 0L);
                return seconds / SECONDS_PER_DAY;
            }
            Double seconds = toNumber(trimmed);
            if (Objects.nonNull(seconds)) {
                return seconds / SECONDS_PER_DAY;
            }
        }
        if (timeOfDay) {
            LocalDateTime dateTime = toDateTime(value);
            if (Objects.nonNull(dateTime)) {
                return dateTime.toLocalTime().toSecondOfDay() / SECONDS_PER_DAY;
            }
        }
        return null;
    }

    /**
     * Reads a date or date-time. Texts may be year first ("2024-03-05 10:11:12", optionally with
     * milliseconds) or year last with '-', '.' or '/'; for year-last texts the export locale
     * decides whether the month (English) or the day comes first.
     */
    private LocalDateTime toDateTime(Object value) {
        if (value instanceof LocalDateTime dateTime) {
            return dateTime;
        }
        if (value instanceof LocalDate date) {
            return date.atStartOfDay();
        }
        if (value instanceof java.sql.Timestamp timestamp) {
            return timestamp.toLocalDateTime();
        }
        if (value instanceof java.sql.Date sqlDate) {
            return sqlDate.toLocalDate().atStartOfDay();
        }
        if (value instanceof Date date) {
            return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        }
        if (!(value instanceof String)) {
            return null;
        }
        String text = MILLIS_SUFFIX.matcher(((String) value).strip()).replaceFirst("$1");
        try {
            Matcher yearFirst = YEAR_FIRST_DATE.matcher(text);
            if (yearFirst.matches()) {
                return dateTime(Integer.parseInt(yearFirst.group(1)), Integer.parseInt(yearFirst.group(2)),
                        Integer.parseInt(yearFirst.group(3)), yearFirst.group(4), yearFirst.group(5), yearFirst.group(6));
            }
            Matcher yearLast = YEAR_LAST_DATE.matcher(text);
            if (yearLast.matches()) {
                int first = Integer.parseInt(yearLast.group(1));
                int second = Integer.parseInt(yearLast.group(3));
                boolean monthFirst = Objects.nonNull(exportLocale) && exportLocale.getLanguage().contains("en");
                // A first number above 12 can only be a day, a second number above 12 only a day.
                if (monthFirst && first > 12) {
                    monthFirst = false;
                } else if (!monthFirst && second > 12 && first <= 12) {
                    monthFirst = true;
                }
                int month = monthFirst ? first : second;
                int day = monthFirst ? second : first;
                return dateTime(Integer.parseInt(yearLast.group(4)), month, day,
                        yearLast.group(5), yearLast.group(6), yearLast.group(7));
            }
        } catch (DateTimeException | NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static LocalDateTime dateTime(int year, int month, int day, String hour, String minute, String second) {
        LocalDate date = LocalDate.of(year, month, day);
        if (Objects.isNull(hour)) {
            return date.atStartOfDay();
        }
        return date.atTime(Integer.parseInt(hour), Integer.parseInt(minute),
                Objects.nonNull(second) ? Integer.parseInt(second) : 0);
    }

    private static String styleKey(Attribute attribute) {
        return Objects.nonNull(attribute) && Objects.nonNull(attribute.getValue()) ? attribute.getValue() : "";
    }

    private static HorizontalAlignment alignmentOf(Attribute attribute) {
        if (Objects.isNull(attribute) || Objects.isNull(attribute.getAlign())) {
            return null;
        }
        return switch (attribute.getAlign().strip().toLowerCase(Locale.ROOT)) {
            case "left", "start" -> HorizontalAlignment.LEFT;
            case "right", "end" -> HorizontalAlignment.RIGHT;
            case "center", "centre" -> HorizontalAlignment.CENTER;
            case "justify" -> HorizontalAlignment.JUSTIFY;
            default -> null;
        };
    }

    private static int countLines(String text, int charsPerLine) {
        int lines = 0;
        for (String paragraph : text.split("\n", -1)) {
            lines += Math.max(1, (int) Math.ceil(paragraph.length() / (double) charsPerLine));
        }
        return Math.max(lines, 1);
    }

    private static float rowHeight(Sheet sheet, int lines) {
        float height = Math.max(sheet.getDefaultRowHeightInPoints(), lines * LINE_HEIGHT_POINTS);
        return Math.min(height, MAX_ROW_HEIGHT_POINTS);
    }

    /**
     * Appends the text of an HTML node and records [start, end, style] runs for styled text.
     */
    private void collectRichText(Node node, int style, StringBuilder text, List<int[]> runs) {
        if (node instanceof TextNode textNode) {
            String part = textNode.text().replace('\u00A0', ' ');
            boolean atLineStart = text.length() == 0 || text.charAt(text.length() - 1) == '\n'
                    || text.charAt(text.length() - 1) == ' ';
            if (atLineStart) {
                part = part.stripLeading();
            }
            if (part.isEmpty()) {
                return;
            }
            int start = text.length();
            text.append(part);
            if (style != 0) {
                runs.add(new int[]{start, text.length(), style});
            }
            return;
        }
        if (!(node instanceof Element element)) {
            return;
        }
        String tag = element.normalName();
        if ("br".equals(tag)) {
            text.append('\n');
            return;
        }
        boolean block = switch (tag) {
            case "p", "div", "li", "ul", "ol", "h1", "h2", "h3", "h4", "h5", "h6", "tr", "table", "blockquote", "pre" -> true;
            default -> false;
        };
        if (block) {
            newLine(text);
        }
        if ("li".equals(tag)) {
            text.append("\u2022 ");
        }
        int childStyle = style | styleOf(element);
        for (Node child : element.childNodes()) {
            collectRichText(child, childStyle, text, runs);
        }
        if (block) {
            newLine(text);
        }
    }

    private static void newLine(StringBuilder text) {
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append('\n');
        }
    }

    private static int styleOf(Element element) {
        int style = switch (element.normalName()) {
            case "b", "strong", "h1", "h2", "h3", "h4", "h5", "h6" -> BOLD;
            case "i", "em" -> ITALIC;
            case "u", "ins" -> UNDERLINE;
            case "s", "strike", "del" -> STRIKEOUT;
            default -> 0;
        };
        String css = element.attr("style").toLowerCase(Locale.ROOT).replace(" ", "");
        if (css.contains("font-weight:bold") || css.contains("font-weight:700")) {
            style |= BOLD;
        }
        if (css.contains("font-style:italic")) {
            style |= ITALIC;
        }
        if (css.contains("text-decoration:underline")) {
            style |= UNDERLINE;
        }
        if (css.contains("text-decoration:line-through")) {
            style |= STRIKEOUT;
        }
        return style;
    }
}
