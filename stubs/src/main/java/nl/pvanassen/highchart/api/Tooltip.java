// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * The tooltip shown over a point.
 */
public class Tooltip extends BaseObject {

    private String xDateFormat;

    /**
     * @param xDateFormat the format of a datetime x value, in Highcharts date format
     */
    public Tooltip setXDateFormat(String xDateFormat) {
        this.xDateFormat = xDateFormat;
        return this;
    }
}
