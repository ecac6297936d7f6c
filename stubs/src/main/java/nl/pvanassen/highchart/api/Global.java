// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * Global options.
 */
public class Global extends BaseObject {

    private Integer timezoneOffset;

    /**
     * @param timezoneOffset the offset of the shown times from UTC, in minutes
     */
    public Global setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
        return this;
    }
}
