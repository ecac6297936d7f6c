// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.render;

import com.ecyrd.jspwiki.InternalWikiException;
import com.ecyrd.jspwiki.TranslatorReader;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.parser.MarkupParser;
import com.ecyrd.jspwiki.plugin.PluginManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders markup to HTML. Plug-in calls [{...}] are taken out of the markup first and stand there
 * as plain placeholder words while the markup parser works; afterwards each placeholder is
 * replaced by its plug-in's output. "[[{" is the escaped, literal form and is left alone.
 */
public class RenderingManager {

    /** Property naming the MarkupParser class; TranslatorReader by default. */
    public static final String PROP_PARSER = "jspwiki.renderingManager.markupParser";

    /** Context variable that holds the page's HTML while its plug-ins run. */
    public static final String VAR_RENDERED_HTML = "jspwiki.renderedHtml";

    private static final Pattern PLUGIN_CALL = Pattern.compile("(?<!\\[)\\[\\{(.+?)\\}\\]", Pattern.DOTALL);

    private final Constructor<? extends MarkupParser> mParserConstructor;
    private final PluginManager mPluginManager;

    public RenderingManager(Properties props, PluginManager pluginManager) {
        mPluginManager = pluginManager;
        String parserClass = props.getProperty(PROP_PARSER, TranslatorReader.class.getName()).trim();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = RenderingManager.class.getClassLoader();
            }
            mParserConstructor = Class.forName(parserClass, true, loader).asSubclass(MarkupParser.class)
                    .getConstructor(WikiContext.class, String.class);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InternalWikiException("Cannot use markup parser " + parserClass, e);
        }
    }

    /**
     * @return a parser for the markup
     */
    public MarkupParser getParser(WikiContext context, String pageData) {
        try {
            return mParserConstructor.newInstance(context, pageData);
        } catch (ReflectiveOperationException e) {
            throw new InternalWikiException("Cannot create the markup parser", e);
        }
    }

    /**
     * @return the HTML for the markup, with the plug-ins' output in place
     */
    public String getHTML(WikiContext context, String pageData) throws IOException {
        String marker = "wikipluginoutput" + Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE)
                + "x";
        List<String> calls = new ArrayList<String>();
        Matcher call = PLUGIN_CALL.matcher(pageData);
        StringBuffer markup = new StringBuffer();
        while (call.find()) {
            call.appendReplacement(markup, marker + calls.size() + "x");
            calls.add(call.group(1));
        }
        call.appendTail(markup);

        String html = getParser(context, markup.toString()).parse();
        if (calls.isEmpty()) {
            return html;
        }
        context.setVariable(VAR_RENDERED_HTML, html);
        for (int i = 0; i < calls.size(); i++) {
            html = html.replace(marker + i + "x", mPluginManager.execute(context, calls.get(i)));
        }
        return html;
    }
}
