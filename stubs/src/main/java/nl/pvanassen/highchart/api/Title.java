// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api;

import nl.pvanassen.highchart.api.base.BaseObject;

/**
 * A chart or axis title.
 */
public class Title extends BaseObject {

    private String text;
    private Boolean useHTML;

    public Title setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * @param useHTML whether the text is HTML
     */
    public Title setUseHTML(Boolean useHTML) {
        this.useHTML = useHTML;
        return this;
    }
}
