/*
 * Turns a list of string rows into a pie chart inside a Swing panel, for drawing into a PDF. Each
 * row gives a section name in its first column and a value in the column chosen by valuesIdx. A
 * value is read as a plain number, then as an HH:mm:ss duration in seconds, and otherwise as zero.
 * Either constructor fixes the panel size and then builds the chart. The chart has no legend,
 * tooltips or section labels, and its sections are colored by row position from a fixed palette.
 */
package com.evberex.communicationsuite.utilities.exporters.pdf.builder;

import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * PieChartBuilder builds a pie chart for pdf.
 *
 */
public class PieChartBuilder extends JPanel implements LoggerSupport, Serializable {

    private static final long serialVersionUID = -2739632083158484830L;

    /**
     * pie report data.
     */
    private List<ArrayList<String>> dataset;

    /**
     * Pie dataset for chart data.
     */
    private DefaultPieDataset pieDataset = new DefaultPieDataset();

    /**
     * Chart panel width.
     */
    private int panelWidth;

    /**
     * Chart panel Height.
     */
    private int panelHeight;

    /**
     * Chart panel X position.
     */
    private int posX;

    /**
     * Chart panel Y position.
     */
    private int posY;

    /**
     * Pie chart panel title.
     */
    private String title;

    private JFreeChart chart;

    /**
     * Section colors are taken by row position; rows past the tenth reuse the colors from the start.
     */
    private List<String> colorHex = Arrays.asList("#7cb5ec", "#f7a35c", "#90ed7d", "#8085e9", "#f15c80", "#cccccc",
            "#e4d354", "#2b908f", "#f45b5b", "#91e8e1");
    private List<Color> colors = Arrays.asList(Color.blue, Color.MAGENTA, Color.GREEN, Color.RED, Color.YELLOW,
            Color.GRAY);

    /**
     * Two size values mean width and height; four mean x, y, width and height. Any other count
     * logs an error and returns early, leaving the title, rows and chart unset and the panel
     * empty.
     */
    public PieChartBuilder(final String pieTitle, final List<ArrayList<String>> input, final int valuesIdx,
                           final int... args) {
        if (args.length == 2) {
            panelWidth = args[0];
            panelHeight = args[1];
            setSize(panelWidth, panelHeight);
        } else if (args.length == 4) {
            posX = args[0];
            posY = args[1];
            panelWidth = args[2];
            panelHeight = args[3];
            setBounds(posX, posY, panelWidth, panelHeight);
        } else {
            getLogger().error("Error: wrong number of size/position arguments");
            return;
        }
        title = pieTitle;
        dataset = input;
        add(chart(valuesIdx));
    }

    /**
     * Size and bounds are copied from the given panel at this moment, so a panel not yet laid out
     * yields a chart panel that requests zero space.
     */
    public PieChartBuilder(final String pitTitle, final List<ArrayList<String>> input, final int valuesIdx, final JPanel panel) {
        title = pitTitle;
        dataset = input;
        panelWidth = panel.getWidth();
        panelHeight = panel.getHeight();
        setBounds(panel.getBounds());
        add(chart(valuesIdx));
    }

    private ChartPanel chart(final int valuesIdx) {
        // Clearing first keeps sections from an earlier build out of this one.
        pieDataset.clear();

        for (final ArrayList<String> arr : dataset) {
            try {
                // A repeated name replaces the earlier value under that name. Only
                // NumberFormatException is caught, so a row without a valuesIdx column throws out
                // of the method. A null value becomes the text "null", fails both parses and is
                // stored as 0.0. Example: 01:02:03 fails parseDouble and becomes 3723.
                pieDataset.setValue(String.valueOf(arr.get(0)), Double.parseDouble(String.valueOf(arr.get(valuesIdx))));
            } catch (NumberFormatException e) {
                try {
                    pieDataset.setValue(String.valueOf(arr.get(0)), durationToSeconds(String.valueOf(arr.get(valuesIdx))));
                } catch (Exception ex) {
                    pieDataset.setValue(String.valueOf(arr.get(0)), 0.0);
                }
            }
        }

        JFreeChart pieChart = ChartFactory.createPieChart(null, pieDataset, false, false, false);
        setChart(pieChart);
        PiePlot plot = (PiePlot) pieChart.getPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setShadowPaint(Color.BLACK);
        plot.setLabelBackgroundPaint(Color.WHITE);
        plot.setOutlineVisible(false);
        pieChart.setBorderVisible(false);
        pieChart.setBorderPaint(Color.WHITE);
        // With auto population off, the plot assigns no palette paint itself, so the loop below
        // must set a paint for every key.
        plot.setAutoPopulateSectionPaint(false);
        // Setting shadow suppression to false lets the black section shadows configured above be
        // drawn.
        pieChart.getRenderingHints().put(JFreeChart.KEY_SUPPRESS_SHADOW_GENERATION, false);
        pieChart.getRenderingHints().put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        pieChart.getRenderingHints().put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        pieChart.getRenderingHints().put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);


        // indexOf returns the first equal row, so identical rows share one color. For a repeated
        // name, the last row's color wins.
        for (final ArrayList<String> arr : dataset) {
            plot.setSectionPaint(String.valueOf(arr.get(0)),
                    Color.decode(colorHex.get(dataset.indexOf(arr) % colorHex.size())));
            plot.setSectionOutlinePaint(String.valueOf(arr.get(0)),
                    Color.decode(colorHex.get(dataset.indexOf(arr) % colorHex.size())));
        }
        // Circular keeps the pie round whatever the panel's aspect ratio, and a null label
        // generator draws no text beside the sections.
        plot.setCircular(true);
        plot.setLabelGenerator(null);

        return new ChartPanel(pieChart) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(panelWidth, panelHeight);
            }
        };
    }

    /**
     * to parse HH:mm:ss represented duration.
     *
     * @param duration duration in format HH:mm:ss
     * @return value in sec.
     */
    public static int durationToSeconds(String duration) {
        // Needs at least three colon-separated integer fields; extra fields are ignored, fewer
        // throw ArrayIndexOutOfBoundsException. Example: 02:30:15 gives 7200 + 1800 + 15 = 9015.
        String[] strings = duration.split(":");
        int hours = Integer.parseInt(strings[0]);
        int minutes = Integer.parseInt(strings[1]);
        int seconds = Integer.parseInt(strings[2]);
        int totalSecs = hours * 3600 + minutes * 60 + seconds;
        return totalSecs;
    }

    public List<ArrayList<String>> getDataset() {
        return dataset;
    }

    public DefaultPieDataset getPieDataset() {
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

    public String getTitle() {
        return title;
    }

    public JFreeChart getChart() {
        return chart;
    }

    public List<String> getColorHex() {
        return colorHex;
    }

    public List<Color> getColors() {
        return colors;
    }

    public void setDataset(final List<ArrayList<String>> dataset) {
        this.dataset = dataset;
    }

    public void setPieDataset(final DefaultPieDataset pieDataset) {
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

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setChart(final JFreeChart chart) {
        this.chart = chart;
    }

    public void setColorHex(final List<String> colorHex) {
        this.colorHex = colorHex;
    }

    public void setColors(final List<Color> colors) {
        this.colors = colors;
    }
}
