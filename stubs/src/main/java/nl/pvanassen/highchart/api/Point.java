// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * One data point of a series.
 */
public class Point extends BaseObject {

    private Double x;
    private Double y;
    private String name;
    private String drilldown;

    public Point setX(double x) {
        this.x = x;
        return this;
    }

    public Point setY(double y) {
        this.y = y;
        return this;
    }

    public Point setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @param drilldown the id of the drilldown series shown when the point is clicked
     */
    public Point setDrilldown(String drilldown) {
        this.drilldown = drilldown;
        return this;
    }
}
