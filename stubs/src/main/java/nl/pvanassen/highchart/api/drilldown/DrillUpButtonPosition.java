// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.drilldown;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * Where the drill-up button sits, as an offset in pixels.
 */
public class DrillUpButtonPosition extends BaseObject {

    private Integer x;
    private Integer y;

    public DrillUpButtonPosition setX(int x) {
        this.x = x;
        return this;
    }

    public DrillUpButtonPosition setY(int y) {
        this.y = y;
        return this;
    }
}
