/*
 * Builds a one-page dashboard PDF from a chart report. It draws the logo and heading, then handles
 * each pie report in list order: either a pie chart image with a table and colored bullets, or a
 * single "no data" line. It then draws a bar chart and footer and saves the document into a byte
 * stream. The page, fonts and shared content stream come from the base exporter, and export closes
 * that stream, so drawing is finished after one call. The mutable offsetY is shared by the title,
 * table and bullet code so that they line up vertically.
 */
package com.evberex.communicationsuite.utilities.exporters.pdf;

import static be.quodlibet.boxable.HorizontalAlignment.LEFT;
import static be.quodlibet.boxable.HorizontalAlignment.RIGHT;
import static be.quodlibet.boxable.VerticalAlignment.BOTTOM;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.line.LineStyle;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.exporters.bases.PdfExporter;
import com.evberex.communicationsuite.utilities.exporters.pdf.builder.BarChartBuilder;
import com.evberex.communicationsuite.utilities.exporters.pdf.builder.PieChartBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.util.IOUtils;
import org.jfree.chart.ChartUtils;
import org.springframework.core.io.ClassPathResource;

public class DashboardChartPdfExporter extends PdfExporter<ChartReportResponse> {
  private static final int SPACE_FOR_PIES = 80;
  /**
   * Width of each pie table: 40% of the page width after removing 66.85 and 80 points. For a
   * 600-point page this gives 0.4 * 453.15 = 181.26. The field initializer runs after the base
   * constructor returns, so getPage() is already set here.
   */
  private final float tableWidth = 0.4F * (getPage().getMediaBox().getWidth() - 66.85F - 80.0F);
  /**
   * Distance in points from the top of the page to the current table row. export increases it as
   * pie reports are processed, and createTableAndTitle and addBullets read it. This class never
   * resets it.
   */
  private float offsetY = 217.0F;
  /**
   * X position of right-column titles. It depends on tableWidth, so it must stay declared after
   * that field.
   */
  private final float rightOffsetX = 19.1F + tableWidth + 100.0F;

  public DashboardChartPdfExporter(final PDDocument document, final PDPage pdPage)
      throws IOException {
    super(document, pdPage);

    // A new information object replaces whatever the document already had, so only the author is
    // set.
    final PDDocumentInformation pdDocumentInformation = new PDDocumentInformation();
    pdDocumentInformation.setAuthor("Chart Plotter");
    document.setDocumentInformation(pdDocumentInformation);
  }

  @Override
  public ByteArrayOutputStream export(final ChartReportResponse chartReportResponse,
      final ResourceBundle resourceBundle) throws IOException {

    final PDDocument doc = getDoc();
    final PDPage page = getPage();
    final PDPageContentStream cos = getCos();
    final PDType0Font boldFont = getBoldFont();

    // Both chart builders receive this panel and are added to it before their charts are written
    // as PNG images.
    final JPanel panel = new JPanel();
    panel.setBounds(50, 80, 30, 30);
    panel.setBackground(Color.WHITE);

    final List<CostReportResponse> pieChartReports = chartReportResponse.getPieChartReports();
    final String reportName;
    // A favourite report name takes priority. Otherwise direction 1 picks the outgoing heading
    // key, and any other direction value picks the incoming one.
    if (Objects.nonNull(chartReportResponse.getFavReportName())) {
      reportName = chartReportResponse.getFavReportName();
    } else {
      if (chartReportResponse.getDirection() == 1) {
        reportName = resourceBundle.getString("Outgoing_call_analysis");
      } else {
        reportName = resourceBundle.getString("Incoming_call_analysis");
      }
    }
    // First holds the logo bytes. It is replaced for each pie chart so PNG data from one image
    // never follows another in the same buffer.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream inputStream =
        new ClassPathResource("img/communication-suite-logo.png").getInputStream()) {

      IOUtils.copy(inputStream, out);
      final PDImageXObject pdImage = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
          "communication-suite-logo");

      // PDF coordinates start at the bottom left, so y 810 puts the 160x19 logo near the top of
      // the page.
      cos.drawImage(pdImage, 19.1F, 810.0F, 160, 19);


      // add Heading
      cos.beginText();
      cos.setFont(boldFont, 10.0F);
      // The heading baseline sits 51.57 points below the top edge of the media box.
      cos.newLineAtOffset(25.5F,
          page.getMediaBox().getUpperRightY() - 51.570004F);
      cos.showText(reportName);
      cos.endText();
      for (CostReportResponse reportResponse : pieChartReports) {

        // Moves down one 140-point band at indexes 3, 5, 7 and so on. Indexes 0 to 2 stay at 217,
        // indexes 3 and 4 use 357, and indexes 5 and 6 use 497.
        if (pieChartReports.indexOf(reportResponse) > 1
            && pieChartReports.indexOf(reportResponse) % 2 != 0) {
          offsetY = offsetY + 140;
        }
        // When table data is null or empty, no chart or table is drawn, only a "no data" line at
        // the current offsetY.
        if (reportResponse.getTableData() != null && !reportResponse.getTableData().isEmpty()) {
          // Stores the column count in the base class. The width formulas in writeData and
          // createChartTableHeader divide by it.
          setInLineColumnSize(reportResponse.getTableHeaders().size());
          if (reportResponse.getOtherTable() != null && !reportResponse.getOtherTable().isEmpty()) {
            // The "other" row is appended to the response's own data list before the chart is
            // built, so the pie slices and the table rows both include it.
            reportResponse.getTableData().add(reportResponse.getOtherTable());
          }
          // Chooses which data column supplies the slice values. Only the entry at index 4, for
          // direction 1 or 2, moves one column left. For example, a sort column of 3 becomes 2,
          // while sort columns 0 and 1 stay unchanged.
          int valueColumn = chartReportResponse.getSortColumn();

          if ((chartReportResponse.getDirection() == 1 && pieChartReports.indexOf(reportResponse) == 4
              && valueColumn > 1)
              || (chartReportResponse.getDirection() == 2 && pieChartReports.indexOf(reportResponse) == 4
              && valueColumn > 1)) {
            valueColumn = valueColumn - 1;
          }

          // The raw List cast passes the row lists to the builder without generic checking.
          final PieChartBuilder pieChartBuilder =
                  new PieChartBuilder(reportResponse.getPageTitle(), (List) reportResponse.getTableData(), valueColumn,
                      panel);
          out = new ByteArrayOutputStream();

          panel.add(pieChartBuilder);
          // Rendered at 1000x1000 pixels and scaled down to 85x85 points when drawn, which keeps
          // the small image sharp.
          ChartUtils.writeChartAsPNG(out, pieChartBuilder.getChart(), 1000, 1000);

          drawPieChart(reportResponse, out, pieChartBuilder);
          final BaseTable table = createTableAndTitle(chartReportResponse, reportResponse, resourceBundle);

          // Every header index becomes visible, as strings "0" to "n-1". writeData and the header
          // code parse them back with Integer.parseInt.
          final List<String> visibleColumns = new ArrayList<>();

          for (int i = 0; i < reportResponse.getTableHeaders().size(); i++) {
            visibleColumns.add(Integer.valueOf(i).toString());
          }

          writeData(reportResponse, visibleColumns, table, pieChartBuilder);
        } else {
          // The no-data line uses the same offsetY band the table would have used, at the left
          // margin.
          cos.beginText();
          cos.setFont(boldFont, 8);
          cos.newLineAtOffset(19.1F,
              page.getMediaBox().getUpperRightY() - offsetY);
          cos.showText(
              reportResponse.getPageTitle() + "  --- " + resourceBundle.getString("No_data") + " ---");
          cos.endText();
        }
      }
      // The bar chart is drawn after all pies, at fixed positions in the lower part of the page.
      drawBarChart(chartReportResponse.getBarChartReport(), resourceBundle, panel);

      addApplicationFooter(doc, resourceBundle);
      // Closes the content stream after the footer, because PDFBox needs the stream closed before
      // the page content is complete for saving.
      cos.close();
      // Closing a ByteArrayOutputStream has no effect, so doc.save still writes into it after this
      // call.
      final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byteArrayOutputStream.close();
      doc.save(byteArrayOutputStream);
      byteArrayOutputStream.close();

      return byteArrayOutputStream;
    } catch (IOException e) {
      e.printStackTrace();
      throw new GeneralServiceException(e.getMessage());
    }
  }

  /**
   * Places the PNG from out by report type. Left-column types use x 15 and right-column types use
   * x 8 + tableWidth + 100. Rows sit at y 525, 385 and 245, with each image 85x85.
   */
  private void drawPieChart(final CostReportResponse reportResponse,
      ByteArrayOutputStream out, final PieChartBuilder pieChartBuilder)
      throws IOException {
    final PDDocument doc = getDoc();
    final PDPageContentStream cos = getCos();

    switch (reportResponse.getReportType()) {
      case "direction":
        final PDImageXObject direction = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
            reportResponse.getPageTitle());
        cos.drawImage(direction, 15.0F, 525f, 85.0F, 85.0F);
        break;
      case "callType":
        final PDImageXObject callType = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
            reportResponse.getPageTitle());
        cos.drawImage(callType, 8.0F + tableWidth + 100.0F,
            525f, 85.0F, 85.0F);
        break;
      case "callNumber":
        final PDImageXObject callNumber = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
            reportResponse.getPageTitle());
        cos.drawImage(callNumber, 15.0F, 385f, 85.0F, 85.0F);
        break;
      case "duration":
        final PDImageXObject duration = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
            reportResponse.getPageTitle());
        cos.drawImage(duration, 8.0F + tableWidth + 100.0F,
            385f, 85.0F, 85.0F);
        break;
      case "city":
        final PDImageXObject city = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
            reportResponse.getPageTitle());
        cos.drawImage(city, 15.0F, 245f, 85.0F, 85.0F);
        break;
      case "country":
        final PDImageXObject country = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
            reportResponse.getPageTitle());
        cos.drawImage(country, 8.0F + tableWidth + 100.0F,
            245f, 85.0F, 85.0F);
        break;
      default:
        // Any other type renders the chart again into a local buffer and ignores the bytes passed
        // in. Reassigning out here does not change the caller's variable.
        out = new ByteArrayOutputStream();
        ChartUtils.writeChartAsPNG(out, pieChartBuilder.getChart(), 1000, 1000);

        final PDImageXObject others = PDImageXObject.createFromByteArray(doc, out.toByteArray(),
            reportResponse.getPageTitle());
        // Unlisted types, such as the organization report, get a larger 130x130 image near the top
        // of the page.
        cos.drawImage(others, 90, 640, 130, 130);
        break;
    }
  }

  /**
   * Creates the table for one pie report and writes its title. The type decides the column and
   * position, matching drawPieChart and addBullets. The table top is the page height minus
   * offsetY, and the title sits 2 points lower.
   */
  private BaseTable createTableAndTitle(final ChartReportResponse chartReportResponse,
      final CostReportResponse reportResponse, final ResourceBundle bundle)
      throws IOException {
    final PDDocument doc = getDoc();
    final PDPage page = getPage();
    final PDPageContentStream cos = getCos();

    final PDType0Font boldFont = getBoldFont();
    final int bottomMargin = 1;
    float yStart = page.getMediaBox().getHeight() - offsetY;
    BaseTable table;
    switch (reportResponse.getReportType()) {
      case "direction":
      case "callNumber":
      case "city":
        float tableW = tableWidth;
        // Direction 2 with unit type 1 narrows the left table by 7 points. With a tableWidth of
        // 181.26 the table becomes 174.26.
        if ((chartReportResponse.getDirection() == 2) && (chartReportResponse.getUnitType() == 1)) {
          tableW = tableW - 7;
        }
        table = createTable(doc, page, yStart, yStart, 0, bottomMargin, tableW,
            104.1F);
        cos.beginText();
        cos.setFont(boldFont, 8.0F);
        cos.newLineAtOffset(25.5F,
            page.getMediaBox().getUpperRightY() - offsetY - 2f);
        // Strips the localized " - Outgoing" or " - Incoming" suffix from the title, since the
        // page heading already shows the direction.
        cos.showText(reportResponse.getPageTitle()
                         .replace(" - ".concat(bundle.getString("Outgoing")), "")
                         .replace(" - ".concat(bundle.getString("Incoming")), ""));
        cos.endText();
        break;
      case "callType":
      case "duration":
      case "country":
        // Right-column tables start past the left table, the 80-point pie space and a 100-point
        // gap.
        table = createTable(doc, page, yStart, yStart, 0, bottomMargin, tableWidth,
            19.1F + tableWidth + SPACE_FOR_PIES + 100);
        cos.beginText();
        cos.setFont(boldFont, 8.0F);
        cos.newLineAtOffset(rightOffsetX,
            page.getMediaBox().getUpperRightY() - offsetY - 2f);
        cos.showText(reportResponse.getPageTitle()
                         .replace(" - ".concat(bundle.getString("Outgoing")), "")
                         .replace(" - ".concat(bundle.getString("Incoming")), ""));
        cos.endText();
        break;
      default:
        // Unlisted types ignore offsetY and use a fixed top 64.94 points below the page edge. For
        // a tableWidth of 181.26, the width is 281.26 and the second layout value is 19.1 + 281.26
        // - 50 = 250.36.
        yStart = page.getMediaBox().getHeight() - 64.94F;
        float defaultTableWidth = tableWidth + 100;
        float othersTableMargin = 19.1F + defaultTableWidth - 50;
        table = createTable(doc, page, yStart, yStart, 0, bottomMargin, defaultTableWidth,
            othersTableMargin);
        cos.beginText();
        cos.setFont(boldFont, 8.0F);

        cos.newLineAtOffset(64.0F,
            page.getMediaBox().getUpperRightY() - 64.94F);
        cos.showText(reportResponse.getPageTitle()
                         .replace(" - ".concat(bundle.getString("Outgoing")), "")
                         .replace(" - ".concat(bundle.getString("Incoming")), ""));
        cos.endText();
        break;
    }
    return table;
  }

  /**
   * Draws the caption, loads a font for the bar chart, renders the chart at 1000x400 pixels and
   * scales it into a 460x170 box at the bottom left.
   */
  private void drawBarChart(final BarReportResponse barReportResponse,
                            final ResourceBundle resourceBundle, final JPanel panel) throws IOException {

    final PDDocument doc = getDoc();
    final PDPageContentStream cos = getCos();
    final PDType0Font boldFont = getBoldFont();

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    cos.beginText();
    cos.setFont(boldFont, 8);
    cos.newLineAtOffset(25.5F,
             202.5F);
    cos.showText(resourceBundle.getString("Time_Interval_All_call"));
    cos.endText();

    Font font;
    try (InputStream in =
        new ClassPathResource("fonts/arial/arial.ttf")
            .getInputStream()) {
      // Loads Arial from the classpath. A malformed font file falls back to SansSerif-8, but an
      // IOException while reading still propagates.
      font = Font.createFont(Font.TRUETYPE_FONT, in);
    } catch (FontFormatException e) {
      font = Font.decode("SansSerif-8");
    }

    final BarChartBuilder barChartBuilder =
        new BarChartBuilder(barReportResponse, font, panel, resourceBundle);
    barChartBuilder.setVisible(true);
    panel.add(barChartBuilder);
    ChartUtils.writeChartAsPNG(out, barChartBuilder.getChart(), 1000, 400);
    final PDImageXObject barChart =
        PDImageXObject.createFromByteArray(doc, out.toByteArray(), barReportResponse.getReportTitle());
    cos.fillAndStroke();

    cos.drawImage(barChart, 20.5F, 25.0F,
         460.0F, 170.0F);
  }

  /**
   * Fills the table in this order: header row first, then one row per data line with a bullet
   * drawn beside it, then an optional bold grand total row. The drawing happens in table.draw() at
   * the end, so every cell must already be configured.
   */
  private void writeData(final CostReportResponse reportResponse,
                         final List<String> visibleColumns, final BaseTable table,
                         final PieChartBuilder pieChartBuilder) throws IOException {

    final PDType0Font boldFont = getBoldFont();
    final PDType0Font normalFont = getNormalFont();
    final int inLineColumnSize = getInLineColumnSize();

    List<String> headers = reportResponse.getTableHeaders();
    List<ArrayList<String>> data = (List<ArrayList<String>>) (List) reportResponse.getTableData();
    List<Object> grandTotal = reportResponse.getTableTotal();

    LineStyle whiteLineStyle = new LineStyle(Color.white, 0.001f);
    LineStyle blackLineStyle = new LineStyle(Color.BLACK, 0.25f);

    createChartTableHeader(headers, visibleColumns, table, reportResponse);
    // The first bullet sits 32 points below the table top. addBullets lowers each following bullet
    // by 15 points.
    float lineOffset = -32.0F;

    for (int k = 0; k < data.size(); k++) {
      Row<PDPage> row = table.createRow(5f);
      lineOffset = addBullets(reportResponse, pieChartBuilder, lineOffset, k);

      for (int i = 0; i < visibleColumns.size(); i++) {
        int visibleIndex = Integer.parseInt(visibleColumns.get(i));
        // Only data cells pass through controlEncoding. Grand total values are used as they are.
        String value = controlEncoding(String.valueOf(data.get(k).get(visibleIndex)));


        final Cell<PDPage> cell;

        // Width scheme with n columns: first column 100/n + 10 for the wider types, or +2
        // otherwise. Middle columns use 100/n - 17/n or 100/n - 8/n, and the last two use 100/n.
        // For n = 4 and a city report this gives 35, 20.75, 25 and 25.
        if (i == 0) {
          if (reportResponse.getReportType().equals("direction") || reportResponse.getReportType().equals("callNumber")
              || reportResponse.getReportType().equals("city") || reportResponse.getReportType().equals("organization")) {
            cell = row.createCell(100.0F / inLineColumnSize + 10f, value, LEFT, BOTTOM);
          } else {
            cell = row.createCell(100.0F / inLineColumnSize + 2f, value, LEFT, BOTTOM);
          }
        } else if (i != visibleColumns.size() - 1 && i != visibleColumns.size() - 2) {
          value = formatLargeNum(value);
          if (reportResponse.getReportType().equals("direction") || reportResponse.getReportType().equals("callNumber")
              || reportResponse.getReportType().equals("city") || reportResponse.getReportType().equals("organization")) {
            cell = row.createCell(100.0F / inLineColumnSize - 17.0F / inLineColumnSize, value, RIGHT,
                    BOTTOM);
          } else {
            cell = row.createCell(100.0F / inLineColumnSize - 8.0F / inLineColumnSize, value, RIGHT,
                    BOTTOM);
          }

        } else {
          value = formatLargeNum(value);
          cell = row.createCell(100.0F / inLineColumnSize, value, RIGHT, BOTTOM);
        }
        cell.setFont(normalFont);
        cell.setFontSize(reportResponse.getReportType().equals("organization") ? 8.0F : 6.0F);
        final float cellWidth = cell.getWidth();

        // Shorten the text until it fits into the cell

        float textWidth = ((normalFont.getStringWidth(value) / 1000) * (cell.getFontSize()));

        // getStringWidth returns thousandths of the font size, so dividing by 1000 and multiplying
        // by the size gives points. Characters are dropped from the end until the text is at least
        // 5 points narrower than the cell.
        while (textWidth > cellWidth - 5f) {
          value = value.substring(0, value.length() - 1);
          textWidth = ((normalFont.getStringWidth(value) / 1000) * (cell.getFontSize()));
        }

        cell.setText(value);

        cell.setBottomPadding(1.5f);
        cell.setTopPadding(1.5f);
        cell.setLeftPadding(0.01f);
        cell.setRightPadding(0.01f);

        // Row borders: the first row gets a black top border and the last row a black bottom
        // border with extra padding. With only one data row, the first-row branch applies.
        if (k == 0) {
          if (i == 0) {
            // Cell 0 sets the row height from its text. Cell 1 is 8.85 points shorter, and each
            // later cell copies the height of the cell before it.
            cell.setHeight(cell.getTextHeight() + 9);
            cell.setBottomBorderStyle(whiteLineStyle);
            cell.setTopBorderStyle(blackLineStyle);
          } else if (i == 1) {
            cell.setHeight(row.getCells().get(0).getHeight() - 8.85f);
            cell.setBottomBorderStyle(whiteLineStyle);
            cell.setTopBorderStyle(blackLineStyle);
          } else {
            cell.setHeight(row.getCells().get(i - 1).getHeight());
            cell.setBottomBorderStyle(whiteLineStyle);
            cell.setTopBorderStyle(blackLineStyle);
          }
        } else if (k == data.size() - 1) {
          if (i == 0) {
            cell.setHeight(cell.getTextHeight() + 9);
            cell.setBottomBorderStyle(blackLineStyle);
            cell.setTopBorderStyle(whiteLineStyle);
            cell.setBottomPadding(3f);
          } else if (i == 1) {
            cell.setHeight(row.getCells().get(0).getHeight() - 8.85f);
            cell.setBottomBorderStyle(blackLineStyle);
            cell.setTopBorderStyle(whiteLineStyle);
            cell.setBottomPadding(3f);
          } else {
            cell.setHeight(row.getCells().get(i - 1).getHeight());
            cell.setBottomBorderStyle(blackLineStyle);
            cell.setTopBorderStyle(whiteLineStyle);
            cell.setBottomPadding(3f);
          }
        } else {
          if (i == 0) {
            cell.setHeight(cell.getTextHeight() + 9);
            cell.setBottomBorderStyle(whiteLineStyle);
            cell.setTopBorderStyle(whiteLineStyle);
          } else if (i == 1) {
            cell.setHeight(row.getCells().get(0).getHeight() - 8.85f);
            cell.setBorderStyle(whiteLineStyle);
          } else {
            cell.setHeight(row.getCells().get(i - 1).getHeight());
            cell.setBorderStyle(whiteLineStyle);
          }
        }
        cell.setLeftBorderStyle(whiteLineStyle);
        cell.setRightBorderStyle(whiteLineStyle);
      }
    }
    // visibleColumns holds every index in order, so visibleIndex equals i here. The grand total
    // list must have no more entries than there are headers.
    if (grandTotal != null) {
      Row<PDPage> row = table.createRow(5f);

      for (int i = 0; i < grandTotal.size(); i++) {
        int visibleIndex = Integer.parseInt(visibleColumns.get(i));
        String value = String.valueOf(grandTotal.get(visibleIndex));

        final Cell<PDPage> cell;
        if (i == 0) {
          if (reportResponse.getReportType().equals("direction") || reportResponse.getReportType().equals("callNumber")
                  || reportResponse.getReportType().equals("city") || reportResponse.getReportType().equals("organization")) {
            cell = row.createCell(100.0F / inLineColumnSize + 10f, value, LEFT, BOTTOM);
          } else {
            cell = row.createCell(100.0F / inLineColumnSize + 2f, value, LEFT, BOTTOM);
          }
        } else if (i != visibleColumns.size() - 1 && i != visibleColumns.size() - 2) {
          value = formatLargeNum(value);
          if (reportResponse.getReportType().equals("direction") || reportResponse.getReportType().equals("callNumber")
                  || reportResponse.getReportType().equals("city") || reportResponse.getReportType().equals("organization")) {
            cell = row.createCell(100.0F / inLineColumnSize - 17.0F / inLineColumnSize, value, RIGHT,
                    BOTTOM);
          } else {
            cell = row.createCell(100.0F / inLineColumnSize - 8.0F / inLineColumnSize, value, RIGHT,
                    BOTTOM);
          }
        } else {
          value = formatLargeNum(value);
          cell = row.createCell(100.0F / inLineColumnSize, value, RIGHT, BOTTOM);
        }

        cell.setFont(boldFont);
        cell.setFontSize(reportResponse.getReportType().equals("organization") ? 8.0F : 6.0F);
        final float cellWidth = cell.getWidth();

        float textWidth = ((boldFont.getStringWidth(value) / 1000) * (cell.getFontSize()));

        // Totals use the bold font and a 7-point margin, because bold glyphs are wider.
        while (textWidth > cellWidth - 7f) {
          value = value.substring(0, value.length() - 1);
          textWidth = ((boldFont.getStringWidth(value) / 1000) * (cell.getFontSize()));
        }
        cell.setText(value);

        cell.setBottomPadding(1.5f);
        cell.setTopPadding(1.5f);
        cell.setRightPadding(0.25f);
        cell.setLeftPadding(0.25f);

        cell.setTopBorderStyle(blackLineStyle);

        if (i == 0) {
          cell.setHeight(cell.getTextHeight() + 9);
        } else if (i == 1) {
          cell.setHeight(row.getCells().get(0).getHeight() - 8.85f);
        } else {
          cell.setHeight(row.getCells().get(i - 1).getHeight());
        }
        cell.setBorderStyle(null);
      }
    }
    // Draws the header row and all body rows onto the page in one pass.
    table.draw();
  }

  /**
   * Draws one bullet in the slice color for row k and returns the offset for the next row. Colors
   * repeat through k modulo the palette size, so rows beyond the palette reuse earlier colors. For
   * example, rows 0, 1 and 2 sit at offsets -32, -47 and -62.
   */
  private float addBullets(final CostReportResponse reportResponse, final PieChartBuilder pieChartBuilder,
                           float lineOffset, final int k) throws IOException {
    final PDType0Font boldFont = getBoldFont();
    switch (reportResponse.getReportType()) {
      case "direction":
      case "callNumber":
      case "city":
        getCos().beginText();
        getCos().setFont(boldFont, 15);
        getCos().newLineAtOffset(94.1F,
            getPage().getMediaBox().getHeight() - offsetY + lineOffset);
        getCos().setNonStrokingColor(Color.decode(pieChartBuilder.getColorHex().get(k % pieChartBuilder.getColorHex().size())));
        getCos().showText("\u2022");
        // Resets the fill color to black so that later text on the shared stream is not drawn in
        // the bullet color.
        getCos().setNonStrokingColor(Color.BLACK);
        getCos().endText();
        break;
      case "callType":
      case "duration":
      case "country":
        getCos().beginText();
        getCos().setFont(boldFont, 15);
        getCos().newLineAtOffset(
            19.1F + tableWidth + SPACE_FOR_PIES + 90,
            getPage().getMediaBox().getHeight() - offsetY + lineOffset);
        getCos().setNonStrokingColor(Color.decode(pieChartBuilder.getColorHex().get(k % pieChartBuilder.getColorHex().size())));
        getCos().showText("\u2022");
        getCos().setNonStrokingColor(Color.BLACK);
        getCos().endText();
        break;
      default:
        getCos().beginText();
        getCos().setFont(boldFont, 18);
        // Unlisted types use a fixed top edge, a larger font and an extra 3*k drop. Row 1
        // therefore sits at -47 - 3 = -50.
        getCos().newLineAtOffset(
            19.1F + tableWidth + SPACE_FOR_PIES / 2,
            getPage().getMediaBox().getHeight() - 64.94F + lineOffset
                - 3 * k);
        getCos().setNonStrokingColor(Color.decode(pieChartBuilder.getColorHex().get(k % pieChartBuilder.getColorHex().size())));
        getCos().showText("\u2022");
        getCos().setNonStrokingColor(Color.BLACK);
        getCos().endText();
    }

    lineOffset = lineOffset - 15.0f;
    return lineOffset;
  }

  /**
   * Builds the header row: the first column is left blank above the labels, and the other headers
   * are right-aligned. Cell widths follow the same scheme as the data rows so that columns line
   * up.
   */
  private void createChartTableHeader(final List<String> headers,
      final List<String> visibleColumns, final BaseTable table, final CostReportResponse reportResponse)
      throws IOException {

    final LineStyle whiteLineStyle = new LineStyle(Color.white, 0.001f);
    final LineStyle blackLineStyle = new LineStyle(Color.BLACK, 0.25f);
    final Row<PDPage> headerRow = table.createRow(5f);

    for (int i = 0; i < headers.size(); i++) {
      int visibleIndex = Integer.parseInt(visibleColumns.get(i));
      final float cellWidth = getColumnWidth(visibleColumns.size());
      String value = i == 0 ? "" : headers.get(visibleIndex);

      final Cell<PDPage> cell;

      if (i == 0) {
        if (reportResponse.getReportType().equals("direction") || reportResponse.getReportType().equals("callNumber")
                || reportResponse.getReportType().equals("city") || reportResponse.getReportType().equals("organization")) {
          cell = headerRow.createCell(100.0F / getInLineColumnSize() + 10f, value, LEFT, BOTTOM);
        } else {
          cell = headerRow.createCell(100.0F / getInLineColumnSize() + 2f, value, LEFT, BOTTOM);
        }
      } else if (i != visibleColumns.size() - 1 && i != visibleColumns.size() - 2) {
        if (reportResponse.getReportType().equals("direction") || reportResponse.getReportType().equals("callNumber")
                || reportResponse.getReportType().equals("city") || reportResponse.getReportType().equals("organization")) {
          cell = headerRow.createCell(100.0F / getInLineColumnSize() - 17.0F / getInLineColumnSize(), value, RIGHT,
                  BOTTOM);
        } else {
          cell = headerRow.createCell(100.0F / getInLineColumnSize() - 8.0F / getInLineColumnSize(), value, RIGHT,
                  BOTTOM);
        }
      } else {
        cell = headerRow.createCell(100.0F / getInLineColumnSize(), value, RIGHT, BOTTOM);
      }

      cell.setFont(getBoldFont());
      cell.setBorderStyle(null);
      cell.setFontSize(reportResponse.getReportType().equals("organization") ? 6.0F : 5.2F);

      float textWidth =
          ((getBoldFont().getStringWidth(value) / 1000) * (cell.getFontSize()));

      // Here the text may exceed the column width by up to 7 points before it is truncated.
      while (textWidth > cellWidth + 7f) {
        value = value.substring(0, value.length() - 1);
        textWidth = ((getBoldFont().getStringWidth(value) / 1000) * (cell.getFontSize()));
      }
      cell.setText(value);

      cell.setBottomPadding(3f);
      cell.setTopPadding(0.1f);
      cell.setLeftPadding(0.25f);
      cell.setRightPadding(0.25f);

      // Header heights: cell 0 is 15 points high, cell 1 is 6 points, and later cells copy the
      // previous cell.
      if (i == 0) {
        cell.setHeight(15f);
      } else if (i == 1) {
        cell.setHeight(headerRow.getCells().get(0).getHeight() - 9.0f);
      } else {
        cell.setHeight(headerRow.getCells().get(i - 1).getHeight());
      }

      cell.setLeftBorderStyle(whiteLineStyle);
      cell.setRightBorderStyle(whiteLineStyle);
      // A black bottom border separates the header from the first data row, whose top border is
      // also black.
      cell.setBottomBorderStyle(blackLineStyle);
      cell.setTopBorderStyle(null);
    }
    table.addHeaderRow(headerRow);
  }

  /**
   * Integer parts longer than 9 characters become a one-decimal mantissa with an "E+" exponent.
   * For example, 12345678901.5 has 11 integer digits, so it is divided by 1e10 and "E+10" is
   * appended. A leading minus sign counts toward the length, and non-numeric text this long makes
   * parseDouble throw.
   */
  private String formatLargeNum(String value) {
    final int noOfZeros;

    final String v;
    if (value.contains(".")) {
      v = value.substring(0, value.indexOf("."));
    } else {
      v = value;
    }
    if (v.length() > 9) {
      noOfZeros = v.length() - 1;
      final StringBuilder sb = new StringBuilder("1");
      for (int j = 0; j < noOfZeros; j++) {
        sb.append("0");
      }
      value = Formatter.formatFloatingPoint(String.valueOf(Double.parseDouble(value) / Double.parseDouble(sb.toString())),
          1) + "E+" + noOfZeros;
    }
    return value;
  }

  public float getTableWidth() {
    return tableWidth;
  }

  /**
   * After export, this returns the offset of the last band used, not the starting value 217.
   */
  public float getOffsetY() {
    return offsetY;
  }

  public float getRightOffsetX() {
    return rightOffsetX;
  }
}
