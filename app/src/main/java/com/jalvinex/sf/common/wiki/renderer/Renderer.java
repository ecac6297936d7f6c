package com.jalvinex.sf.common.wiki.renderer;

import com.jalvinex.sf.common.wiki.Heading;
import com.jalvinex.sf.common.wiki.WikiTranslator;

/**
 * Produces the output markup for the elements the wiki translator finds. Each method returns the
 * markup to insert; the translator keeps track of what is open.
 */
public interface Renderer {

    String openParagraph();

    String closeParagraph();

    /**
     * @param bullet '*' for a bulleted list, '#' for a numbered list
     */
    String openList(char bullet);

    /**
     * @param bullet the bullet the list was opened with
     */
    String closeList(char bullet);

    String openListItem();

    String closeListItem();

    String openTable();

    String closeTable();

    String openTableRow();

    String closeTableRow();

    String openTableItem();

    String closeTableItem();

    String openTableHeading();

    String closeTableHeading();

    /**
     * @param style the style, or null
     * @param clazz the class name, or null
     */
    String openDiv(String style, String clazz);

    String closeDiv();

    /**
     * @param style the style, or null
     * @param clazz the class name, or null
     */
    String openSpan(String style, String clazz);

    String closeSpan();

    /**
     * @param effect WikiTranslator.BOLD, ITALIC or TYPED
     */
    String openTextEffect(int effect);

    /**
     * @param effect WikiTranslator.BOLD, ITALIC or TYPED
     */
    String closeTextEffect(int effect);

    /**
     * @param isBlock whether the preformatted text starts a line
     */
    String openPreformatted(boolean isBlock);

    String closePreformatted();

    String openDefinitionList();

    String closeDefinitionList();

    String openDefinitionTitle();

    String closeDefinitionTitle();

    String openDefinitionItem();

    String closeDefinitionItem();

    /**
     * @param clear whether the break also clears floating content
     */
    String lineBreak(boolean clear);

    String makeRuler();

    /**
     * Opens a heading. The title line is translated after the returned markup; the renderer hands
     * the markup that closes the heading to the translator (WikiTranslator.setCloseTag), which
     * emits it at the end of the line.
     *
     * @param translator the translator
     * @param level 3 for the largest heading ("!!!"), 2 for a medium ("!!"), 1 for the smallest ("!")
     * @param title the rest of the line, the heading's title
     * @param hd filled with the heading's size, title text, section name and anchor
     * @return the markup opening the heading
     */
    String makeHeading(WikiTranslator translator, int level, String title, Heading hd);

    /**
     * Appends one character of escaped (preformatted) text.
     *
     * @param buf the output
     * @param ch the character
     * @return the number of characters appended
     */
    int doChar(StringBuilder buf, char ch);
}
