// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import java.util.ArrayList;
import java.util.List;

import nl.pvanassen.highchart.api.base.BaseObject;
import nl.pvanassen.highchart.api.utils.JsonArray;

/**
 * All options of one chart; toJson gives the Highcharts options object. Each part is created
 * when first asked for, and only the parts asked for are written. The axes are written as arrays
 * (xAxis, yAxis) indexed as getXAxis(i) and getYAxis(i) created them.
 */
public class ChartOptions extends BaseObject {

    private Chart chart;
    private Global global;
    private Title title;
    private List<Axis> xAxis;
    private List<Axis> yAxis;
    private Tooltip tooltip;
    private PlotOptions plotOptions;
    private JsonArray<Series> series;
    private Drilldown drilldown;

    public Chart getChart() {
        if (chart == null) {
            chart = new Chart();
        }
        return chart;
    }

    public Global getGlobal() {
        if (global == null) {
            global = new Global();
        }
        return global;
    }

    public Title getTitle() {
        if (title == null) {
            title = new Title();
        }
        return title;
    }

    /**
     * @return the x axis with that index, created with any axes before it when missing
     */
    public Axis getXAxis(int index) {
        if (xAxis == null) {
            xAxis = new ArrayList<Axis>();
        }
        return axis(xAxis, index);
    }

    /**
     * @return the y axis with that index, created with any axes before it when missing
     */
    public Axis getYAxis(int index) {
        if (yAxis == null) {
            yAxis = new ArrayList<Axis>();
        }
        return axis(yAxis, index);
    }

    private static Axis axis(List<Axis> axes, int index) {
        while (axes.size() <= index) {
            axes.add(new Axis());
        }
        return axes.get(index);
    }

    public Tooltip getTooltip() {
        if (tooltip == null) {
            tooltip = new Tooltip();
        }
        return tooltip;
    }

    public PlotOptions getPlotOptions() {
        if (plotOptions == null) {
            plotOptions = new PlotOptions();
        }
        return plotOptions;
    }

    public JsonArray<Series> getSeries() {
        if (series == null) {
            series = new JsonArray<Series>();
        }
        return series;
    }

    public Drilldown getDrilldown() {
        if (drilldown == null) {
            drilldown = new Drilldown();
        }
        return drilldown;
    }
}
