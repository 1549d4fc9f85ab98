/*
 * Turns a BarReportResponse into a stacked bar chart inside a Swing panel sized to a host panel,
 * for drawing into a PDF. The constructor copies the host panel's size and bounds and then calls
 * chart(). chart() adds one XY series per report series and colors it, then builds the category
 * and value axes. It sets bar width from the category count and writes a rounded total above every
 * stack. The finished JFreeChart is stored through setChart so getChart can return it.
 */
package com.evberex.communicationsuite.utilities.exporters.pdf.builder;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.CategoryTableXYDataset;

/**
 * BarChartBuilder builds a bar chart for pdf.
 *
 */
public class BarChartBuilder extends JPanel implements LoggerSupport, Serializable {

    private static final long serialVersionUID = -2739632083158484830L;
    /**
     * Bar report data.
     */
    private BarReportResponse reportResponse;

    /**
     * Default category dataset.
     */
    private DefaultCategoryDataset pieDataset = new DefaultCategoryDataset();

    /**
     * Chart panel width.
     */
    private int panelWidth;

    /**
     * Chart panel height.
     */
    private int panelHeight;

    /**
     * Chart panel x position.
     */
    private int posX;

    /**
     * Chart panel y position.
     */
    private int posY;
    private JFreeChart chart;
    private Font font;
    private ResourceBundle resourceBundle;

    private CategoryTableXYDataset categoryTableXYDataset = new CategoryTableXYDataset();

    /**
     * Max 10 color set for chart.
     */
    private List<String> colorHex = Arrays.asList("#7cb5ec", "#f7a35c", "#90ed7d", "#8085e9", "#f15c80", "#cccccc",
            "#e4d354", "#2b908f", "#f45b5b", "#91e8e1");

    /**
     * The font and bundle must be assigned before chart() runs. It derives every axis and legend
     * font from the font and reads the no-data and title strings from the bundle. The width and
     * height taken here also fix the preferred size of the chart panel.
     */
    public BarChartBuilder(BarReportResponse barReportResponse, Font usingFont, final JPanel panel, ResourceBundle bundle) {
        reportResponse = barReportResponse;
        resourceBundle = bundle;
        font = usingFont;
        panelWidth = panel.getWidth();
        panelHeight = panel.getHeight();
        setBounds(panel.getBounds());
        add(chart());
    }

    /**
     * create bar chart.
     *
     * @return Chart created chart panel.
     */
    private ChartPanel chart() {
        // 0.15 is the bar margin, the fraction of each bar's width left empty; the category-count
        // branch further down may replace it.
        final StackedXYBarRenderer renderer = new StackedXYBarRenderer(0.15);
        final Random random = new SecureRandom();
        for (final BarChartSeriesEntity seriesEntity : reportResponse.getSeries()) {
            for (int i = 0; i < seriesEntity.getData().size(); i++) {
                // The x value is the position of the i-th category. That equals i unless a
                // category name repeats, in which case it is the name's first position. A series
                // with more values than there are categories makes get(i) throw, and a non-numeric
                // value throws NumberFormatException.
                categoryTableXYDataset.add(reportResponse.getCategories().indexOf(reportResponse.getCategories().get(i)), Double.parseDouble(seriesEntity.getData().get(i).toString()), seriesEntity.getName());
            }
            final Color color;
            // Series at positions 0 to 9 take the fixed palette. Later series get a random hue at
            // saturation 0.7 and brightness 0.8, so their colors differ from one export to the
            // next.
            if (reportResponse.getSeries().indexOf(seriesEntity) > 9) {
                final float hue = random.nextFloat();
                final float saturation = 0.7f, luminance = 0.8f;
                color = Color.getHSBColor(hue, saturation, luminance);
            } else {
                color = Color.decode(colorHex.get(reportResponse.getSeries().indexOf(seriesEntity)));
            }
            // Both ends of the gradient share one color and one point, so the paint is a solid
            // fill.
            final GradientPaint gp0 = new GradientPaint(0.0f, 0.0f, color, 0.0f, 0.0f, color);
            renderer.setSeriesPaint(reportResponse.getSeries().indexOf(seriesEntity), gp0);
        }

        // SymbolAxis labels the integer positions 0, 1, 2 and so on with the category names,
        // matching the x values added above.
        final SymbolAxis domainAxis = new SymbolAxis("", reportResponse.getCategories().toArray(new String[0]));
        domainAxis.setLowerMargin(0.01);
        domainAxis.setUpperMargin(0.01);
        final Font labelFont = font.deriveFont(Font.BOLD, 10);
        domainAxis.setLabelFont(labelFont);

        final NumberAxis rangeAxis = new NumberAxis(reportResponse.getYAxisTitle());
        // Integer tick units keep the value axis from showing fractional steps. The 10 percent
        // upper margin leaves headroom above the highest stack for the total labels.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setUpperMargin(0.1);
        rangeAxis.setLabelFont(labelFont);
        renderer.setDrawBarOutline(false);
        renderer.setDefaultItemLabelsVisible(false);
        renderer.setDefaultItemLabelGenerator(new StandardXYItemLabelGenerator());
        renderer.setDefaultPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
                TextAnchor.BOTTOM_CENTER));
        // {0}, {1} and {2} are series name, x value and y value; y is printed without decimals.
        renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator("{0} : {1} = {2}", new SimpleDateFormat(
                "yyyy"), new DecimalFormat("0")));
        renderer.setDefaultItemLabelFont(font);
        final XYPlot plot = new XYPlot(categoryTableXYDataset, domainAxis, rangeAxis, renderer);
        plot.setNoDataMessage(resourceBundle.getString("No_data"));
        final TextTitle textTitle = new TextTitle();
        final Font headerFont = font.deriveFont(8f);
        textTitle.setFont(headerFont);
        textTitle.setHorizontalAlignment(HorizontalAlignment.LEFT);
        textTitle.setText(resourceBundle.getString("Time_Interval_All_call"));
        // The chart is built with the bundle title and then its title is blanked, so no title is
        // drawn. The default legend is swapped for the bottom legend built next.
        final JFreeChart barChart = new JFreeChart(textTitle.getText(), plot);
        barChart.removeLegend();
        barChart.setTextAntiAlias(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        barChart.setBackgroundPaint(Color.WHITE);
        barChart.setTitle("");

        final LegendTitle legend = new LegendTitle(plot);
        legend.setBackgroundPaint(Color.white);
        legend.setPosition(RectangleEdge.BOTTOM);
        final Font legendFont = font.deriveFont(Font.BOLD, 10);
        legend.setItemFont(legendFont);
        legend.setMargin(new RectangleInsets(0.5, 0.5, 0.5, 0.5));
        barChart.addLegend(legend);
        renderer.setDefaultLegendShape(new Rectangle(100, 100));
        // Margin by category count: 4 to 6 use 0.7, 2 or 3 use 0.8, one uses 0.9, and more than 40
        // use 0.05; 7 to 40, or none, keep 0.15. With one category, 90 percent of the slot stays
        // empty, so a lone bar stays narrow.
        if(reportResponse.getCategories().size() < 7 && reportResponse.getCategories().size() > 3) {
            renderer.setMargin(0.7f);
        }else if(reportResponse.getCategories().size() <= 3 && reportResponse.getCategories().size() > 1) {
            renderer.setMargin(0.80f);
        } else if(reportResponse.getCategories().size() == 1) {
            renderer.setMargin(0.90f);
        } else if(reportResponse.getCategories().size() > 40) {
            renderer.setMargin(0.05f);
        }
        // No gradient transformer plus the standard painter gives flat bars with no highlight.
        renderer.setGradientPaintTransformer(null);
        renderer.setBarPainter(new StandardXYBarPainter());
        barChart.getRenderingHints().put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        barChart.getRenderingHints().put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        barChart.getRenderingHints().put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

        // bar count is taken from the first series; no series means no bars
        final int size = reportResponse.getSeries().isEmpty() ? 0 : reportResponse.getSeries().get(0).getData().size();
        // Each stack total sums the j-th value of every series, so every series needs at least as
        // many values as the first. maxy keeps the largest total and cannot drop below its
        // starting zero.
        double maxy = 0;

        for (int j = 0; j < size; j++) {
            double total = 0;
            for (final BarChartSeriesEntity seriesEntity : reportResponse.getSeries()) {
                total += Double.parseDouble(seriesEntity.getData().get(j).toString());
            }
            maxy = Math.max(maxy, total);
        }

        // Labels sit 3 percent of the largest total above each stack. Example: series A with 2 and
        // 5 and series B with 3 and 1 give totals 5 and 6, maxy 6 and offset 0.18, so "5" is drawn
        // at (0, 5.18) and "6" at (1, 6.18).
        double offset = maxy * 0.03d;

        for (int j = 0; j < size; j++) {

            double total = 0;
            for (final BarChartSeriesEntity seriesEntity : reportResponse.getSeries()) {
                total += Double.parseDouble(seriesEntity.getData().get(j).toString());
            }
            // The English integer format groups thousands with commas, so a total of 1234.6 is
            // rounded to 1235 and shown as 1,235.
            NumberFormat nf = NumberFormat.getIntegerInstance(new Locale("en"));
            final XYAnnotation xyAnnotation = new XYTextAnnotation(nf.format(Math.round(total)), j, total + offset);
            plot.addAnnotation(xyAnnotation);
        }


        setChart(barChart);
        // The preferred size reads the width and height fields each time it is asked, so later
        // setter calls change the size the panel requests.
        return new ChartPanel(barChart) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(panelWidth, panelHeight);
            }
        };
    }

    public BarReportResponse getReportResponse() {
        return reportResponse;
    }

    public DefaultCategoryDataset getPieDataset() {
        return pieDataset;
    }

    public int getPanelWidth() {
        return panelWidth;
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public JFreeChart getChart() {
        return chart;
    }

    /**
     * Overrides the Swing accessor so it returns the chart font field. setFont below writes the
     * same field and leaves the component's own font property unchanged.
     */
    @Override
    public Font getFont() {
        return font;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public CategoryTableXYDataset getCategoryTableXYDataset() {
        return categoryTableXYDataset;
    }

    public List<String> getColorHex() {
        return colorHex;
    }

    public void setReportResponse(final BarReportResponse reportResponse) {
        this.reportResponse = reportResponse;
    }

    public void setPieDataset(final DefaultCategoryDataset pieDataset) {
        this.pieDataset = pieDataset;
    }

    public void setPanelWidth(final int panelWidth) {
        this.panelWidth = panelWidth;
    }

    public void setPanelHeight(final int panelHeight) {
        this.panelHeight = panelHeight;
    }

    public void setPosX(final int posX) {
        this.posX = posX;
    }

    public void setPosY(final int posY) {
        this.posY = posY;
    }

    public void setChart(final JFreeChart chart) {
        this.chart = chart;
    }

    @Override
    public void setFont(final Font font) {
        this.font = font;
    }

    public void setResourceBundle(final ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public void setCategoryTableXYDataset(final CategoryTableXYDataset categoryTableXYDataset) {
        this.categoryTableXYDataset = categoryTableXYDataset;
    }

    /**
     * chart() looks up palette entries by series position for the first ten series, so a
     * replacement list needs an entry for each of those positions or Color.decode receives an
     * index error first.
     */
    public void setColorHex(final List<String> colorHex) {
        this.colorHex = colorHex;
    }

}
