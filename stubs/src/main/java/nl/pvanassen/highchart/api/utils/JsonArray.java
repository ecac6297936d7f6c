// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.utils;

import java.util.ArrayList;

/**
 * A list of chart option objects, written as a JSON array.
 */
public class JsonArray<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * Appends the element.
     *
     * @return this array
     */
    public JsonArray<E> pushElement(E element) {
        add(element);
        return this;
    }
}
