/*
 * Renders each wiki construct as an HTML fragment that the translator inserts into its output, so
 * the renderer keeps no output itself. Apart from the page context, its only state is the
 * preformatted flag: openPreformatted sets it and closePreformatted reads it, so each open must be
 * followed by its close before the next open. makeHeading builds the section anchor from the
 * context's page name, fills the Heading, and passes the closing tag back through setCloseTag.
 * Character data and attribute values are entity-escaped for <, >, & and ".
 */
package com.jalvinex.sf.common.wiki.renderer;

import com.jalvinex.sf.common.wiki.Heading;
import com.jalvinex.sf.common.wiki.TextUtil;
import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.common.wiki.WikiUtil;

/**
 * Renders wiki markup as HTML. One renderer belongs to one translator, since it remembers whether
 * the open preformatted text is a block.
 */
public class HTMLRenderer implements Renderer {

    private final WikiContext mContext;

    /**
     * Whether the open preformatted text is a block (pre) rather than inline text.
     */
    private boolean mIsPreBlock = false;

    /**
     * @param context the context of the page being translated
     */
    public HTMLRenderer(WikiContext context) {
        mContext = context;
    }

    public String openParagraph() {
        return "<p>";
    }

    public String closeParagraph() {
        return "</p>\n";
    }

    public String openList(char bullet) {
        return bullet == '#' ? "<ol>\n" : "<ul>\n";
    }

    public String closeList(char bullet) {
        return bullet == '#' ? "</ol>\n" : "</ul>\n";
    }

    public String openListItem() {
        return "<li>";
    }

    public String closeListItem() {
        return "</li>\n";
    }

    public String openTable() {
        return "<table class=\"wikitable\" border=\"1\">\n";
    }

    public String closeTable() {
        return "</table>\n";
    }

    public String openTableRow() {
        return "<tr>";
    }

    public String closeTableRow() {
        return "</tr>\n";
    }

    public String openTableItem() {
        return "<td>";
    }

    public String closeTableItem() {
        return "</td>";
    }

    public String openTableHeading() {
        return "<th>";
    }

    public String closeTableHeading() {
        return "</th>";
    }

    public String openDiv(String style, String clazz) {
        return "<div" + attributes(style, clazz) + ">";
    }

    public String closeDiv() {
        return "</div>\n";
    }

    public String openSpan(String style, String clazz) {
        return "<span" + attributes(style, clazz) + ">";
    }

    public String closeSpan() {
        return "</span>";
    }

    public String openTextEffect(int effect) {
        switch (effect) {
        case WikiTranslator.BOLD:
            return "<b>";
        case WikiTranslator.ITALIC:
            return "<i>";
        case WikiTranslator.TYPED:
            return "<tt>";
        default:
            return "";
        }
    }

    public String closeTextEffect(int effect) {
        switch (effect) {
        case WikiTranslator.BOLD:
            return "</b>";
        case WikiTranslator.ITALIC:
            return "</i>";
        case WikiTranslator.TYPED:
            return "</tt>";
        default:
            return "";
        }
    }

    public String openPreformatted(boolean isBlock) {
        // closePreformatted picks its closing tag from this value, so a block opened here is
        // closed with </pre> and inline text with </span>.
        mIsPreBlock = isBlock;
        return isBlock ? "<pre>" : "<span style=\"font-family:monospace; white-space:pre;\">";
    }

    public String closePreformatted() {
        return mIsPreBlock ? "</pre>\n" : "</span>";
    }

    public String openDefinitionList() {
        return "<dl>\n";
    }

    public String closeDefinitionList() {
        return "</dl>\n";
    }

    public String openDefinitionTitle() {
        return "<dt>";
    }

    public String closeDefinitionTitle() {
        return "</dt>";
    }

    public String openDefinitionItem() {
        return "<dd>";
    }

    public String closeDefinitionItem() {
        return "</dd>\n";
    }

    public String lineBreak(boolean clear) {
        // The clearing break is the form HtmlStringToWikiTranslator turns back into three
        // backslashes; a plain break becomes two.
        return clear ? "<br clear=\"all\" />" : "<br />";
    }

    public String makeRuler() {
        return "<hr />";
    }

    /**
     * "!!!" gives h2, "!!" h3 and "!" h4. The anchor is "section-" followed by the page name and
     * the cleaned title, the form links to a section of a page use.
     */
    public String makeHeading(WikiTranslator translator, int level, String title, Heading hd) {
        String titleText = title.trim();
        // The cleaned title is the section name stored in hd and used as the last part of the
        // anchor.
        String titleSection = WikiUtil.cleanLink(titleText);
        // A null page name is treated as empty, which gives an anchor of the form
        // "section--Title".
        String pageName = mContext.getPageName() == null ? "" : mContext.getPageName();
        // Both parts are URL-encoded in the context's encoding, then every '%' becomes '_'; for
        // example, in UTF-8 "é" encodes to %C3%A9 and appears in the anchor as _C3_A9.
        String anchor = ("section-" + TextUtil.urlEncode(pageName, mContext.getEncoding()) + "-"
                + TextUtil.urlEncode(titleSection, mContext.getEncoding())).replace('%', '_');

        String tag;
        switch (level) {
        case 3:
            hd.setSize(Heading.HEADING_LARGE);
            tag = "h2";
            break;
        case 2:
            hd.setSize(Heading.HEADING_MEDIUM);
            tag = "h3";
            break;
        // Level 1 and any other value not handled above give the smallest heading, h4.
        default:
            hd.setSize(Heading.HEADING_SMALL);
            tag = "h4";
            break;
        }
        hd.setTitleText(titleText);
        hd.setTitleSection(titleSection);
        hd.setTitleAnchor(anchor);

        // The translator emits this tag at the end of the title line, after the title has been
        // translated.
        translator.setCloseTag("</" + tag + ">\n");
        // The anchor is entity-escaped only for the id attribute; hd keeps the unescaped value.
        return "<" + tag + " id=\"" + TextUtil.replaceEntities(anchor, true) + "\">";
    }

    /**
     * Returns the number of characters appended: 1 for a plain character, or the entity's length,
     * e.g. 4 for "&lt;" and 6 for "&quot;".
     */
    public int doChar(StringBuilder buf, char ch) {
        String s;
        switch (ch) {
        case '<':
            s = "&lt;";
            break;
        case '>':
            s = "&gt;";
            break;
        case '&':
            s = "&amp;";
            break;
        case '"':
            s = "&quot;";
            break;
        default:
            buf.append(ch);
            return 1;
        }
        buf.append(s);
        return s.length();
    }

    private static String attributes(String style, String clazz) {
        StringBuilder sb = new StringBuilder();
        // A null style or class leaves the attribute out, while an empty string still writes it,
        // e.g. style="".
        if (style != null) {
            sb.append(" style=\"").append(escapeAttribute(style)).append('"');
        }
        if (clazz != null) {
            sb.append(" class=\"").append(escapeAttribute(clazz)).append('"');
        }
        return sb.toString();
    }

    private static String escapeAttribute(String value) {
        // '&' is replaced first so the ampersands of the entities added afterwards are not escaped
        // again; a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
