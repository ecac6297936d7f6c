// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;
import nl.pvanassen.highchart.api.shared.SeriesType;
import nl.pvanassen.highchart.api.utils.JsonArray;

/**
 * A data series.
 */
public class Series extends BaseObject {

    private String id;
    private String name;
    private String type;
    private String color;
    private Integer xAxis;
    private Integer yAxis;
    private JsonArray<Point> data;

    /**
     * @param id the id points refer to this series by, as their drilldown
     */
    public Series setId(String id) {
        this.id = id;
        return this;
    }

    public Series setName(String name) {
        this.name = name;
        return this;
    }

    public Series setType(SeriesType type) {
        this.type = type.toString();
        return this;
    }

    public Series setColor(String color) {
        this.color = color;
        return this;
    }

    /**
     * @param xAxis the index of the x axis the series is drawn on
     */
    public Series setXAxis(Integer xAxis) {
        this.xAxis = xAxis;
        return this;
    }

    /**
     * @param yAxis the index of the y axis the series is drawn on
     */
    public Series setYAxis(Integer yAxis) {
        this.yAxis = yAxis;
        return this;
    }

    public JsonArray<Point> getData() {
        if (data == null) {
            data = new JsonArray<Point>();
        }
        return data;
    }
}
