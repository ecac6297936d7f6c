package com.jalvinex.sf.common.wiki.jspwiki;

import com.ecyrd.jspwiki.WikiContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

/**
 * Translates the HTML of the WYSIWYG wiki editor back into wiki markup: the HTML the wiki
 * translator renders (headings, text effects, lists, tables, definition lists, %% blocks, the
 * links of the link handlers) and the plain HTML the editor adds. Text is escaped so that it is
 * read back as the same text and not as markup.
 */
public class HtmlStringToWikiTranslator {

    /** The HTML parser that JDOM builds the document with. */
    private static final String HTML_PARSER = "org.cyberneko.html.parsers.SAXParser";

    /** Start of the URLs of application objects, e.g. /sf/sfmain/do/go/artf1234. */
    private static final String OBJECT_URL_START = "/sf/sfmain/do/go/";

    /** Runs of characters that are markup wherever they are; a '~' before them keeps them as text. */
    private static final Pattern INLINE_MARKUP = Pattern.compile("\\[+|\\{\\{+|\\}\\}+|_{2,}|'{2,}|\\\\{2,}|\\|+");

    /** CamelCase words, which would otherwise become wiki links. */
    private static final Pattern CAMEL_CASE_WORD = Pattern
            .compile("(?<![\\p{Alnum}~])(\\p{Upper}+\\p{Lower}+\\p{Upper}+\\p{Alnum}*)");

    /** Characters that are markup at the start of a line. */
    private static final String LINE_START_MARKUP = "*#!-";

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /** The anchor of a section: "section-", the encoded page name, "-" and the section name. */
    private static final Pattern SECTION_ANCHOR = Pattern.compile("section-[^-]*-(.*)");

    private static final Pattern PAGE_NAME_PARAMETER = Pattern.compile("[?&]pageName=([^&#]*)");

    /**
     * @param html the HTML of the editor
     * @param wikiContext the context of the page being edited; links to its sections are
     *            recognised by their anchors, so it is not needed for the translation
     * @return the wiki markup
     * @throws JDOMException if the HTML cannot be parsed
     * @throws IOException if the HTML cannot be read
     */
    public String translate(String html, WikiContext wikiContext) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder(HTML_PARSER);
        builder.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
        Document document = builder.build(new StringReader(html));

        Element root = document.getRootElement();
        Element body = findElement(root, "body");
        StringBuilder out = new StringBuilder();
        translateChildren(body != null ? body : root, out, "");

        // at most one blank line in a row, none at the start or the end
        String wiki = out.toString().replaceAll("[ \\t]+\n", "\n").replaceAll("\n{3,}", "\n\n");
        return wiki.trim();
    }

    private static Element findElement(Element element, String name) {
        if (name.equals(element.getName())) {
            return element;
        }
        for (Iterator i = element.getChildren().iterator(); i.hasNext();) {
            Element found = findElement((Element) i.next(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @param bullets the bullets of the enclosing lists, "" outside lists
     */
    private void translateChildren(Element element, StringBuilder out, String bullets) {
        for (Iterator i = element.getContent().iterator(); i.hasNext();) {
            Content content = (Content) i.next();
            if (content instanceof Text) {
                appendText(((Text) content).getText(), out);
            } else if (content instanceof Element) {
                translateElement((Element) content, out, bullets);
            }
        }
    }

    private void translateElement(Element element, StringBuilder out, String bullets) {
        String name = element.getName().toLowerCase();

        if ("script".equals(name) || "style".equals(name) || "head".equals(name) || "title".equals(name)) {
            return;
        } else if ("br".equals(name)) {
            out.append("clear".equals(element.getAttributeValue("clear")) || "all".equals(element.getAttributeValue("clear"))
                    ? "\\\\\\" : "\\\\");
        } else if ("p".equals(name)) {
            startBlock(out);
            translateChildren(element, out, bullets);
            startBlock(out);
        } else if ("div".equals(name)) {
            String blockStart = getStyleBlockStart(element);
            if (blockStart != null) {
                newLine(out);
                out.append(blockStart).append('\n');
                translateChildren(element, out, bullets);
                newLine(out);
                out.append("%%\n");
            } else {
                newLine(out);
                translateChildren(element, out, bullets);
                newLine(out);
            }
        } else if ("span".equals(name)) {
            String blockStart = getStyleBlockStart(element);
            if (blockStart != null) {
                out.append(blockStart).append(' ');
                translateChildren(element, out, bullets);
                out.append("%%");
            } else {
                translateChildren(element, out, bullets);
            }
        } else if ("b".equals(name) || "strong".equals(name)) {
            appendEffect("__", element, out, bullets);
        } else if ("i".equals(name) || "em".equals(name)) {
            appendEffect("''", element, out, bullets);
        } else if ("tt".equals(name) || "code".equals(name) || "kbd".equals(name) || "samp".equals(name)) {
            appendEffect("{{", element, out, bullets);
        } else if ("pre".equals(name)) {
            newLine(out);
            out.append("{{{").append(element.getValue()).append("}}}\n");
        } else if ("h1".equals(name) || "h2".equals(name)) {
            appendHeading("!!! ", element, out);
        } else if ("h3".equals(name)) {
            appendHeading("!! ", element, out);
        } else if ("h4".equals(name) || "h5".equals(name) || "h6".equals(name)) {
            appendHeading("! ", element, out);
        } else if ("hr".equals(name)) {
            newLine(out);
            out.append("----\n");
        } else if ("ul".equals(name) || "ol".equals(name)) {
            if (bullets.length() == 0) {
                startBlock(out);
            }
            translateList(element, out, bullets + ("ol".equals(name) ? '#' : '*'));
            if (bullets.length() == 0) {
                startBlock(out);
            }
        } else if ("li".equals(name)) {
            // an item outside a list
            translateList(element, out, bullets.length() == 0 ? "*" : bullets);
        } else if ("table".equals(name)) {
            startBlock(out);
            translateTable(element, out);
            startBlock(out);
        } else if ("dl".equals(name)) {
            startBlock(out);
            translateDefinitionList(element, out);
            startBlock(out);
        } else if ("a".equals(name)) {
            translateLink(element, out);
        } else if ("img".equals(name)) {
            String src = element.getAttributeValue("src");
            if (src != null) {
                out.append('[').append(cleanLinkPart(src)).append(']');
            }
        } else {
            translateChildren(element, out, bullets);
        }
    }

    /**
     * @return "%%(style)" or "%%class" for an element with a style or class, null otherwise
     */
    private static String getStyleBlockStart(Element element) {
        String style = element.getAttributeValue("style");
        if (style != null && style.trim().length() > 0) {
            return "%%(" + style.trim().replace(")", "") + ")";
        }
        String clazz = element.getAttributeValue("class");
        if (clazz != null && clazz.trim().length() > 0) {
            return "%%" + WHITESPACE.split(clazz.trim())[0];
        }
        return null;
    }

    private void appendEffect(String markup, Element element, StringBuilder out, String bullets) {
        StringBuilder inner = new StringBuilder();
        translateChildren(element, inner, bullets);
        if (inner.toString().trim().length() == 0) {
            out.append(inner);
            return;
        }
        out.append(markup).append(inner).append("{{".equals(markup) ? "}}" : markup);
    }

    private void appendHeading(String markup, Element element, StringBuilder out) {
        newLine(out);
        out.append(markup).append(translateLine(element, "")).append('\n');
    }

    /**
     * Translates an element's content into one line: line ends would end the construct the line
     * belongs to (heading, list item, table row).
     */
    private String translateLine(Element element, String bullets) {
        StringBuilder line = new StringBuilder("\n");
        translateChildren(element, line, bullets);
        return line.substring(1).replace("\n", " ").trim();
    }

    /**
     * @param bullets the bullets of this list's items
     */
    private void translateList(Element list, StringBuilder out, String bullets) {
        if ("li".equalsIgnoreCase(list.getName())) {
            appendListItem(list, out, bullets);
            return;
        }
        for (Iterator i = list.getContent().iterator(); i.hasNext();) {
            Content content = (Content) i.next();
            if (content instanceof Element) {
                Element child = (Element) content;
                String childName = child.getName().toLowerCase();
                if ("li".equals(childName)) {
                    appendListItem(child, out, bullets);
                } else if ("ul".equals(childName) || "ol".equals(childName)) {
                    translateList(child, out, bullets + ("ol".equals(childName) ? '#' : '*'));
                } else {
                    appendListItem(child, out, bullets);
                }
            } else if (content instanceof Text && ((Text) content).getTextTrim().length() > 0) {
                newLine(out);
                out.append(bullets).append(' ');
                appendText(((Text) content).getText(), out);
            }
        }
    }

    /**
     * Writes the item's text on one line and its nested lists below it.
     */
    private void appendListItem(Element item, StringBuilder out, String bullets) {
        StringBuilder line = new StringBuilder("\n");
        newLine(out);
        out.append(bullets).append(' ');
        for (Iterator i = item.getContent().iterator(); i.hasNext();) {
            Content content = (Content) i.next();
            if (content instanceof Element && ("ul".equalsIgnoreCase(((Element) content).getName())
                    || "ol".equalsIgnoreCase(((Element) content).getName()))) {
                out.append(line.substring(1).replace("\n", " ").trim());
                line.setLength(1);
                Element nested = (Element) content;
                translateList(nested, out, bullets + ("ol".equalsIgnoreCase(nested.getName()) ? '#' : '*'));
            } else if (content instanceof Text) {
                appendText(((Text) content).getText(), line);
            } else if (content instanceof Element) {
                translateElement((Element) content, line, bullets);
            }
        }
        out.append(line.substring(1).replace("\n", " ").trim());
    }

    private void translateTable(Element table, StringBuilder out) {
        for (Iterator i = table.getChildren().iterator(); i.hasNext();) {
            Element child = (Element) i.next();
            String childName = child.getName().toLowerCase();
            if ("tr".equals(childName)) {
                newLine(out);
                for (Iterator j = child.getChildren().iterator(); j.hasNext();) {
                    Element cell = (Element) j.next();
                    String cellName = cell.getName().toLowerCase();
                    if ("th".equals(cellName)) {
                        out.append("|| ").append(translateLine(cell, "")).append(' ');
                    } else if ("td".equals(cellName)) {
                        out.append("| ").append(translateLine(cell, "")).append(' ');
                    }
                }
                out.append('\n');
            } else if ("thead".equals(childName) || "tbody".equals(childName) || "tfoot".equals(childName)) {
                translateTable(child, out);
            }
        }
    }

    private void translateDefinitionList(Element list, StringBuilder out) {
        for (Iterator i = list.getChildren().iterator(); i.hasNext();) {
            Element child = (Element) i.next();
            String childName = child.getName().toLowerCase();
            if ("dt".equals(childName)) {
                newLine(out);
                out.append(';').append(translateLine(child, "")).append(':');
            } else if ("dd".equals(childName)) {
                out.append(translateLine(child, ""));
            }
        }
        newLine(out);
    }

    private void translateLink(Element link, StringBuilder out) {
        String href = link.getAttributeValue("href");
        String clazz = link.getAttributeValue("class");
        Element image = link.getChild("img");
        String text = translateLine(link, "");

        if (href == null) {
            // a named anchor: footnote marks "[#1]" and anchors of other kinds
            if ("footnote".equals(clazz) && link.getValue().trim().length() > 0) {
                out.append(link.getValue().trim());
            } else {
                out.append(text);
            }
            return;
        }
        if ("footnoteref".equals(clazz)) {
            out.append(link.getValue().trim());
            return;
        }
        if ((href.startsWith(OBJECT_URL_START) || href.indexOf(OBJECT_URL_START) != -1)
                && href.substring(href.indexOf(OBJECT_URL_START) + OBJECT_URL_START.length())
                        .replaceFirst("\\?[^#]*", "").equals(text)) {
            // object ids are made links when the page is shown
            out.append(text);
            return;
        }

        String target;
        if ("wikipage".equals(clazz) || "editpage".equals(clazz)) {
            target = getWikiPageTarget(href);
        } else {
            target = href;
        }
        target = cleanLinkPart(target);

        if (image != null && image.getAttributeValue("src") != null) {
            // an image that links somewhere: [link|image]
            out.append('[').append(target).append('|').append(cleanLinkPart(image.getAttributeValue("src")))
                    .append(']');
            return;
        }
        String linkText = cleanLinkPart(link.getValue().replace('\n', ' ').trim());
        if (linkText.length() == 0 || linkText.equals(target)) {
            out.append('[').append(target).append(']');
        } else {
            out.append('[').append(linkText).append('|').append(target).append(']');
        }
    }

    /**
     * @return the wiki link a rendered wiki page link stands for: "#Section" for a section of this
     *         page, else the page name
     */
    private String getWikiPageTarget(String href) {
        if (href.startsWith("#")) {
            Matcher sectionAnchor = SECTION_ANCHOR.matcher(href.substring(1));
            return sectionAnchor.matches() ? "#" + sectionAnchor.group(1) : href;
        }
        Matcher pageNameParameter = PAGE_NAME_PARAMETER.matcher(href);
        String pageName;
        if (pageNameParameter.find()) {
            pageName = pageNameParameter.group(1);
        } else {
            String path = href;
            int fragment = path.indexOf('#');
            String section = "";
            if (fragment != -1) {
                Matcher sectionAnchor = SECTION_ANCHOR.matcher(path.substring(fragment + 1));
                section = sectionAnchor.matches() ? "#" + sectionAnchor.group(1) : path.substring(fragment);
                path = path.substring(0, fragment);
            }
            int query = path.indexOf('?');
            if (query != -1) {
                path = path.substring(0, query);
            }
            pageName = path.substring(path.lastIndexOf('/') + 1) + section;
        }
        return decode(pageName);
    }

    /**
     * @return the text without the characters that end a link or separate its parts
     */
    private static String cleanLinkPart(String text) {
        return text.replace("]", "").replace("|", "");
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Appends text with its white space collapsed as HTML shows it, escaping what the wiki
     * translator would read as markup.
     */
    private static void appendText(String text, StringBuilder out) {
        String collapsed = WHITESPACE.matcher(text).replaceAll(" ");
        if (collapsed.length() == 0) {
            return;
        }
        boolean atLineStart = out.length() == 0 || out.charAt(out.length() - 1) == '\n';
        if (atLineStart) {
            collapsed = collapsed.replaceFirst("^ ", "");
            if (collapsed.length() == 0) {
                return;
            }
        }
        String escaped = collapsed.replace("~", "~~");
        escaped = INLINE_MARKUP.matcher(escaped).replaceAll("~$0");
        escaped = CAMEL_CASE_WORD.matcher(escaped).replaceAll("~$1");
        if (atLineStart && LINE_START_MARKUP.indexOf(escaped.charAt(0)) != -1) {
            escaped = "~" + escaped;
        }
        out.append(escaped);
    }

    /**
     * Ends the current line, if any.
     */
    private static void newLine(StringBuilder out) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
    }

    /**
     * Starts a new paragraph: a blank line, unless at the start.
     */
    private static void startBlock(StringBuilder out) {
        if (out.length() == 0) {
            return;
        }
        newLine(out);
        if (out.length() < 2 || out.charAt(out.length() - 2) != '\n') {
            out.append('\n');
        }
    }
}
