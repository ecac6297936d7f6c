// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.drilldown;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * The button that leaves a drilldown.
 */
public class DrillUpButton extends BaseObject {

    private String relativeTo;
    private DrillUpButtonPosition position;

    /**
     * @param relativeTo what the position is relative to: "plotBox" or "spacingBox"
     */
    public DrillUpButton setRelativeTo(String relativeTo) {
        this.relativeTo = relativeTo;
        return this;
    }

    public DrillUpButtonPosition getPosition() {
        if (position == null) {
            position = new DrillUpButtonPosition();
        }
        return position;
    }
}
