// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.axis;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * The labels of an axis.
 */
public class AxisLabels extends BaseObject {

    private Double rotation;
    private Boolean enabled;

    /**
     * @param rotation in degrees
     */
    public AxisLabels setRotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public AxisLabels setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
