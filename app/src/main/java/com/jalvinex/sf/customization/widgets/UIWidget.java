package com.jalvinex.sf.customization.widgets;

/**
 * A piece of the user interface that renders itself as HTML.
 */
public interface UIWidget {

    /**
     * @return the HTML of the widget
     */
    String getHtml();
}
