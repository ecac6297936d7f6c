// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;
import nl.pvanassen.highchart.api.shared.SeriesType;

/**
 * The chart's own options.
 */
public class Chart extends BaseObject {

    private String defaultSeriesType;
    private Integer marginRight;

    /**
     * @return the type series get when they name none, such as "column"; null if not set
     */
    public String getDefaultSeriesType() {
        return defaultSeriesType;
    }

    public Chart setDefaultSeriesType(SeriesType type) {
        this.defaultSeriesType = type.toString();
        return this;
    }

    /**
     * @param marginRight in pixels
     */
    public Chart setMarginRight(int marginRight) {
        this.marginRight = marginRight;
        return this;
    }
}
