// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;
import nl.pvanassen.highchart.api.drilldown.DrillUpButton;
import nl.pvanassen.highchart.api.utils.JsonArray;

/**
 * The drilldown series (shown when a point naming their id is clicked) and the drill-up button.
 */
public class Drilldown extends BaseObject {

    private DrillUpButton drillUpButton;
    private JsonArray<Series> series;

    public DrillUpButton getDrillUpButton() {
        if (drillUpButton == null) {
            drillUpButton = new DrillUpButton();
        }
        return drillUpButton;
    }

    public JsonArray<Series> getSeries() {
        if (series == null) {
            series = new JsonArray<Series>();
        }
        return series;
    }
}
