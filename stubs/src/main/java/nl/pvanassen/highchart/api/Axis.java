// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.axis.AxisLabels;
import nl.pvanassen.highchart.api.base.BaseObject;
import nl.pvanassen.highchart.api.format.DateTimeLabelFormats;

/**
 * An x or y axis.
 */
public class Axis extends BaseObject {

    /**
     * Axis types; written as the lower-case name.
     */
    public enum Type {
        DATETIME, CATEGORY
    }

    private String id;
    private Type type;
    private Title title;
    private AxisLabels labels;
    private Double min;
    private Double minTickInterval;
    private Boolean showEmpty;
    private Integer gridLineWidth;
    private DateTimeLabelFormats dateTimeLabelFormats;

    /**
     * @param id the id series refer to the axis by
     */
    public Axis setId(String id) {
        this.id = id;
        return this;
    }

    public Axis setType(Type type) {
        this.type = type;
        return this;
    }

    public Title getTitle() {
        if (title == null) {
            title = new Title();
        }
        return title;
    }

    public AxisLabels getLabels() {
        if (labels == null) {
            labels = new AxisLabels();
        }
        return labels;
    }

    public Axis setMin(double min) {
        this.min = min;
        return this;
    }

    /**
     * @param minTickInterval the smallest distance between ticks, in axis units (milliseconds on a
     *            datetime axis)
     */
    public Axis setMinTickInterval(double minTickInterval) {
        this.minTickInterval = minTickInterval;
        return this;
    }

    /**
     * @param showEmpty whether the axis shows when it has no data
     */
    public Axis setShowEmpty(Boolean showEmpty) {
        this.showEmpty = showEmpty;
        return this;
    }

    public Axis setGridLineWidth(int gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
        return this;
    }

    public DateTimeLabelFormats getDateTimeLabelFormats() {
        if (dateTimeLabelFormats == null) {
            dateTimeLabelFormats = new DateTimeLabelFormats();
        }
        return dateTimeLabelFormats;
    }
}
