/*
 * Turns PieChartModel and BarChartModel into PNG bytes through JFreeChart. Each render method
 * copies the model into a JFreeChart dataset and builds a chart with no title. It then applies the
 * shared background and anti-aliasing in applyCommon, styles the plot from ChartTheme colours and
 * fonts, and passes the chart to toPng, which draws it at SCALE times the requested size. Bar
 * charts also get one text annotation per category holding the sum of all series. Only static
 * constants are held, so repeated calls share no state.
 */
package com.evberex.communicationsuite.export.pdf.chart;

import java.awt.BasicStroke;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.CategoryTextAnnotation;
import org.jfree.chart.axis.CategoryAnchor;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Renders the pure chart models to PNG using JFreeChart.
 * This is the only class in the chart package that touches JFreeChart, keeping the vendor swappable.
 */
@Service
public final class JFreeChartImageService implements ChartImageService {

    private static final Logger LOG = LoggerFactory.getLogger(JFreeChartImageService.class);

    /** Supersampling factor: render at 2x the nominal size for crispness. */
    private static final int SCALE = 2;

    /** Drop-shadow depth, rendered as an un-blurred offset translucent fill of the same shape. */
    private static final double PIE_SHADOW_OFFSET = 3.0;

    /** Headroom above the axis maximum so the total annotations are not clipped. */
    private static final double RANGE_UPPER_MARGIN = 0.14;

    @Override
    public byte[] renderPie(final PieChartModel model, final int widthPx, final int heightPx) {
        // A null model throws NullPointerException with the message "model"; a null slice list is
        // treated as empty, so an empty pie is still rendered.
        Objects.requireNonNull(model, "model");
        final DefaultPieDataset dataset = new DefaultPieDataset();
        final List<PieChartModel.Slice> slices =
                Objects.nonNull(model.getSlices()) ? model.getSlices() : List.of();
        for (final PieChartModel.Slice slice : slices) {
            // The dataset is keyed by label, so a later slice with the same label replaces the
            // earlier value rather than adding a section.
            dataset.setValue(slice.getLabel(), slice.getValue());
        }

        // The arguments give no title, no legend, no tooltips and no URLs, so the image holds only
        // the pie.
        final JFreeChart chart = ChartFactory.createPieChart(null, dataset, false, false, false);
        applyCommon(chart);
        final PiePlot plot = (PiePlot) chart.getPlot();
        plot.setBackgroundPaint(ChartTheme.backgroundColor());
        plot.setOutlineVisible(false);
        // No section labels.
        plot.setLabelGenerator(null);
        // Keeps the pie round when the requested width and height differ.
        plot.setCircular(true);
        plot.setSectionOutlinesVisible(false);
        // A soft offset shadow (no blur).
        plot.setShadowPaint(ChartTheme.shadowColor());
        plot.setShadowXOffset(PIE_SHADOW_OFFSET);
        plot.setShadowYOffset(PIE_SHADOW_OFFSET);
        // Assign every slice its palette colour explicitly instead of auto-populated paints.
        plot.setAutoPopulateSectionPaint(false);
        for (int i = 0; i < slices.size(); i++) {
            plot.setSectionPaint(slices.get(i).getLabel(), ChartTheme.color(i));
        }

        return toPng(chart, widthPx, heightPx);
    }

    @Override
    public byte[] renderBar(final BarChartModel model, final int widthPx, final int heightPx) {
        Objects.requireNonNull(model, "model");
        // Null categories or series become empty lists, giving an empty dataset instead of an
        // exception.
        final List<String> categories =
                Objects.nonNull(model.getCategories()) ? model.getCategories() : List.of();
        final List<BarChartModel.Series> series =
                Objects.nonNull(model.getSeries()) ? model.getSeries() : List.of();

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (final BarChartModel.Series s : series) {
            for (int i = 0; i < categories.size(); i++) {
                // Fills gaps with 0: a series with values [4, 2] over three categories yields 4, 2
                // and 0.
                final double value = Objects.nonNull(s.getValues()) && i < s.getValues().size()
                        ? s.getValues().get(i) : 0.0;
                // Rows are keyed by series name and columns by category label, so repeated keys
                // overwrite the same cell.
                dataset.addValue(value, s.getName(), categories.get(i));
            }
        }

        // Both factories get a null title, a null domain-axis label, the model's y-axis title,
        // vertical bars and a legend; the stacked branch produces the StackedBarRenderer that
        // addTotalAnnotations checks for later.
        final JFreeChart chart = model.isStacked()
                ? ChartFactory.createStackedBarChart(null, null, model.getYAxisTitle(), dataset,
                PlotOrientation.VERTICAL, true, false, false)
                : ChartFactory.createBarChart(null, null, model.getYAxisTitle(), dataset,
                PlotOrientation.VERTICAL, true, false, false);

        applyCommon(chart);
        // Styling runs after applyCommon, and annotations are added last, once the renderer type
        // and range axis are set.
        styleBarPlot(chart, series);
        addTotalAnnotations(chart, categories, series);
        return toPng(chart, widthPx, heightPx);
    }

    /** Applies the shared background, no border, and anti-aliasing. */
    private void applyCommon(final JFreeChart chart) {
        chart.setBackgroundPaint(ChartTheme.backgroundColor());
        chart.setBorderVisible(false);
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);
    }

    private void styleBarPlot(final JFreeChart chart, final List<BarChartModel.Series> series) {
        final CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(ChartTheme.backgroundColor());
        plot.setOutlineVisible(false);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(ChartTheme.gridlineColor());
        plot.setRangeGridlineStroke(new BasicStroke(1f));

        // Flat (StandardBarPainter) bars, no shadow or bevel; a thin maximum width keeps lone-bar columns slim.
        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        // Caps each bar at 10% of the data area width.
        renderer.setMaximumBarWidth(0.1);
        for (int i = 0; i < series.size(); i++) {
            // Series colours use the same index-based palette as pie slices, in list order.
            renderer.setSeriesPaint(i, ChartTheme.color(i));
        }

        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep axis labels as whole numbers.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // Adds 14% of the value range above the highest value so labels placed above bars fit
        // inside the plot.
        rangeAxis.setUpperMargin(RANGE_UPPER_MARGIN);
        rangeAxis.setTickLabelFont(ChartTheme.tickFont());
        rangeAxis.setLabelFont(ChartTheme.axisTitleFont());
        rangeAxis.setTickLabelPaint(ChartTheme.axisLabelColor());
        rangeAxis.setLabelPaint(ChartTheme.axisLabelColor());
        rangeAxis.setAxisLineVisible(false);

        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickLabelFont(ChartTheme.tickFont());
        domainAxis.setTickLabelPaint(ChartTheme.axisLabelColor());
        // Leaves 1% of the axis at each end and splits 20% of it among the gaps between
        // categories.
        domainAxis.setLowerMargin(0.01);
        domainAxis.setUpperMargin(0.01);
        domainAxis.setCategoryMargin(0.2);
        domainAxis.setAxisLinePaint(ChartTheme.gridlineColor());

        final LegendTitle legend = chart.getLegend();
        // The factories are asked for a legend, so this normally exists; the check avoids a
        // failure if it does not.
        if (Objects.nonNull(legend)) {
            legend.setItemFont(ChartTheme.legendFont());
            legend.setBackgroundPaint(ChartTheme.backgroundColor());
            legend.setFrame(BlockBorder.NONE);
            legend.setPosition(RectangleEdge.BOTTOM);
        }
    }

    /** Bold category total floated over each category's bars. */
    private void addTotalAnnotations(final JFreeChart chart, final List<String> categories,
                                     final List<BarChartModel.Series> series) {
        final CategoryPlot plot = chart.getCategoryPlot();

        // Totals sum every series per category in both modes. In side-by-side mode the label
        // sits above the tallest bar, since the axis is sized from single bars there.
        final boolean stacked = plot.getRenderer() instanceof StackedBarRenderer;
        double maxTotal = 0;
        final double[] totals = new double[categories.size()];
        final double[] anchors = new double[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            double total = 0;
            double tallest = 0;
            for (final BarChartModel.Series s : series) {
                if (Objects.nonNull(s.getValues()) && i < s.getValues().size()) {
                    total += s.getValues().get(i);
                    tallest = Math.max(tallest, s.getValues().get(i));
                }
            }
            totals[i] = total;
            // Example: values 3 and 5 give total 8; the label sits at 8 when stacked and at 5, the
            // tallest bar, side by side.
            anchors[i] = stacked ? total : tallest;
            // maxTotal starts at 0, so negative anchors never lower it and the offset floor still
            // applies.
            maxTotal = Math.max(maxTotal, anchors[i]);
        }

        // Gap between bar top and label: 3% of the largest label height, at least 0.3. Example: max 50
        // gives 1.5; max 5 gives 0.3.
        final double offset = Math.max(maxTotal * 0.03, 0.3);
        for (int i = 0; i < categories.size(); i++) {
            final CategoryTextAnnotation annotation = new CategoryTextAnnotation(
                    formatTotal(totals[i]), categories.get(i), anchors[i] + offset);
            annotation.setFont(ChartTheme.annotationFont());
            annotation.setPaint(ChartTheme.titleColor());
            annotation.setCategoryAnchor(CategoryAnchor.MIDDLE);
            // The text's bottom edge sits on that y, centred over the middle of the category.
            annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
            plot.addAnnotation(annotation);
        }
    }

    private String formatTotal(final double value) {
        // Whole values print with no decimals (8.0 gives "8"); others get one decimal (2.5 gives
        // "2.5") using the default locale's separator.
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format("%.1f", value);
    }

    /** Bakes the nominal size into a crisp high-resolution PNG byte array. */
    private byte[] toPng(final JFreeChart chart, final int widthPx, final int heightPx) {
        // The chart is laid out at the nominal size and scaled up to fill the larger image, so
        // 400x300 yields 800x600 pixels with text scaled alike.
        final BufferedImage image = chart.createBufferedImage(widthPx * SCALE, heightPx * SCALE, widthPx, heightPx,
                null);
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ChartUtils.writeBufferedImageAsPNG(out, image);
            return out.toByteArray();
        } catch (final IOException e) {
            LOG.error("Failed to encode chart image as PNG", e);
            return new byte[0];
        }
    }

}
