// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;
import nl.pvanassen.highchart.api.plotoption.PlotOptionsSeries;

/**
 * Plot options: those of column series and those of all series.
 */
public class PlotOptions extends BaseObject {

    private PlotOptionsSeries column;
    private PlotOptionsSeries series;

    public PlotOptionsSeries getColumn() {
        if (column == null) {
            column = new PlotOptionsSeries();
        }
        return column;
    }

    public PlotOptionsSeries getSeries() {
        if (series == null) {
            series = new PlotOptionsSeries();
        }
        return series;
    }
}
