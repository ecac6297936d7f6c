// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import com.ecyrd.jspwiki.parser.MarkupParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The engine's default markup parser. It does not parse markup itself: it hands the page on to the
 * application's own wiki translator, set up the way the application renders a wiki page (a
 * translator over a wiki context of the current project and the page), and returns its HTML.
 * This library is built before the application, so the application's classes are reached by name.
 */
public class TranslatorReader extends MarkupParser {

    /** Holds the project of the current request (a thread-local), read through getProjectPath(). */
    static final String REQUEST_CONTEXT_CLASS = "com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext";
    /** The application's wiki settings, created with its no-argument constructor. */
    static final String SETTINGS_CLASS = "com.jalvinex.sf.common.wiki.WikiEngine";
    /** The wiki context interface the translator takes. */
    static final String CONTEXT_INTERFACE = "com.jalvinex.sf.common.wiki.WikiContext";
    /** Its implementation, created from (settings, project path, page name). */
    static final String CONTEXT_CLASS = "com.jalvinex.sf.common.wiki.WikiContextImpl";
    /** Checks the page's links as the wiki page's context in the application does (compare), from (session key, page). */
    static final String VERIFIER_CLASS = "com.jalvinex.sf.common.wiki.SfLinkVerifier";
    /** The translator: translate(String) gives the HTML, release() frees it. */
    static final String TRANSLATOR_CLASS = "com.jalvinex.sf.common.wiki.WikiTranslator";

    public TranslatorReader(WikiContext context, String text) {
        super(context, text);
    }

    @Override
    protected String translate(String markup) {
        String pageName = mContext.getPage() != null ? mContext.getPage().getName() : "";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TranslatorReader.class.getClassLoader();
            }
            Class<?> requestContext = Class.forName(REQUEST_CONTEXT_CLASS, true, loader);
            Object projectPath = requestContext.getMethod("getProjectPath").invoke(null);
            Object settings = Class.forName(SETTINGS_CLASS, true, loader).getConstructor().newInstance();
            Object context = null;
            for (Constructor<?> constructor : Class.forName(CONTEXT_CLASS, true, loader).getConstructors()) {
                if (constructor.getParameterCount() == 3) {
                    context = constructor.newInstance(settings, projectPath, pageName);
                }
            }
            if (context == null) {
                throw new InternalWikiException("No (settings, project path, page name) constructor in "
                        + CONTEXT_CLASS);
            }
            // The request's page (none while a page is created) gives the verifier its existing link targets.
            Object wikiPage = requestContext.getMethod("getCurrentWikiPage").invoke(null);
            if (wikiPage != null) {
                Constructor<?> verifier = Class.forName(VERIFIER_CLASS, true, loader).getConstructors()[0];
                context.getClass().getMethod("setLinkVerifier", verifier.getDeclaringClass().getInterfaces()[0]).invoke(context,
                        verifier.newInstance(requestContext.getMethod("getSessionKey").invoke(null), wikiPage));
            }
            Class<?> translatorClass = Class.forName(TRANSLATOR_CLASS, true, loader);
            Object translator = translatorClass
                    .getConstructor(Class.forName(CONTEXT_INTERFACE, true, loader)).newInstance(context);
            try {
                return (String) translatorClass.getMethod("translate", String.class).invoke(translator, markup);
            } finally {
                translatorClass.getMethod("release").invoke(translator);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new InternalWikiException("The wiki translator failed on page " + pageName, cause);
        } catch (ReflectiveOperationException e) {
            throw new InternalWikiException("Cannot hand page " + pageName + " to the wiki translator", e);
        }
    }
}
