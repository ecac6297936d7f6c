// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.shared;

/**
 * The Highcharts series types; written to JSON as the lower-case name.
 */
public enum SeriesType {
    TABLE, COLUMN, AREA, AREASPLINE, BAR, LINE, PIE, SCATTER, SPLINE;

    /**
     * @return the Highcharts name, such as "column"
     */
    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
