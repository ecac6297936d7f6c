// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.plotoption;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * Plot options of all series, or of the series of one type.
 */
public class PlotOptionsSeries extends BaseObject {

    private Integer borderWidth;
    private Integer turboThreshold;

    public PlotOptionsSeries setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    /**
     * @param turboThreshold the point count above which points must be plain numbers; 0 for no limit
     */
    public PlotOptionsSeries setTurboThreshold(int turboThreshold) {
        this.turboThreshold = turboThreshold;
        return this;
    }
}
