/*
 * Prepares the search tile before it renders by putting values on the request for the page to
 * read. perform reads the configuration and, only when code search is enabled, builds the
 * localized language options through setCodeLanguages and getNamedValue; it then turns the tile's
 * "collapsable" attribute into a Boolean and publishes the searchable applications with their
 * count. The language table is a static map filled once when the class loads and only read
 * afterwards, so every request shares it.
 */
package com.jalvinex.sf.client.apps.search;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.NamedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * This controller performs some preprocessing on the layout before the request is rendered on the page.
 */
public class SearchController implements Controller {
    private static final Logger smLogger = Logger.getLogger(SearchController.class);

    // Languages offered for code search, mapped to their message keys
    private static LinkedHashMap<String, String> smCodeLanguagesMap = new LinkedHashMap<String, String>();
    static {
        smCodeLanguagesMap.put("Ada", "search_tile.lang.ada");
        smCodeLanguagesMap.put("Asp.NET", "search_tile.lang.aspnet");
        smCodeLanguagesMap.put("Asp", "search_tile.lang.asp");
        smCodeLanguagesMap.put("Assembler", "search_tile.lang.assembler");
        smCodeLanguagesMap.put("Boo", "search_tile.lang.boo");
        smCodeLanguagesMap.put("Cobol", "search_tile.lang.cobol");
        smCodeLanguagesMap.put("ColdFusion", "search_tile.lang.coldFusion");
        smCodeLanguagesMap.put("C++", "search_tile.lang.c++");
        smCodeLanguagesMap.put("C#", "search_tile.lang.c#");
        smCodeLanguagesMap.put("C", "search_tile.lang.c");
        smCodeLanguagesMap.put("Delphi", "search_tile.lang.delphi");
        smCodeLanguagesMap.put("EcmaScript", "search_tile.lang.ecmaScript");
        smCodeLanguagesMap.put("ActionScript", "search_tile.lang.actionScript");
        smCodeLanguagesMap.put("JavaScript", "search_tile.lang.javaScript");
        smCodeLanguagesMap.put("Eiffel", "search_tile.lang.eiffel");
        smCodeLanguagesMap.put("Erlang", "search_tile.lang.erlang");
        smCodeLanguagesMap.put("Fortran", "search_tile.lang.fortran");
        smCodeLanguagesMap.put("F#", "search_tile.lang.f#");
        smCodeLanguagesMap.put("Groovy", "search_tile.lang.groovy");
        smCodeLanguagesMap.put("Haskell", "search_tile.lang.haskell");
        smCodeLanguagesMap.put("Java", "search_tile.lang.java");
        smCodeLanguagesMap.put("Jsp", "search_tile.lang.jsp");
        smCodeLanguagesMap.put("Lisp", "search_tile.lang.lisp");
        smCodeLanguagesMap.put("Lua", "search_tile.lang.lua");
        smCodeLanguagesMap.put("Mathematica", "search_tile.lang.mathematica");
        smCodeLanguagesMap.put("Matlab", "search_tile.lang.matlab");
        smCodeLanguagesMap.put("Modula", "search_tile.lang.modula");
        smCodeLanguagesMap.put("ObjectiveC", "search_tile.lang.objectiveC");
        smCodeLanguagesMap.put("OCaml", "search_tile.lang.ocaml");
        smCodeLanguagesMap.put("Perl", "search_tile.lang.perl");
        smCodeLanguagesMap.put("Php", "search_tile.lang.php");
        smCodeLanguagesMap.put("Prolog", "search_tile.lang.prolog");
        smCodeLanguagesMap.put("Python", "search_tile.lang.python");
        smCodeLanguagesMap.put("Rebol", "search_tile.lang.rebol");
        smCodeLanguagesMap.put("Rexx", "search_tile.lang.rexx");
        smCodeLanguagesMap.put("Ruby", "search_tile.lang.ruby");
        smCodeLanguagesMap.put("Scheme", "search_tile.lang.scheme");
        smCodeLanguagesMap.put("Smalltalk", "search_tile.lang.smalltalk");
        smCodeLanguagesMap.put("Sql", "search_tile.lang.sql");
        smCodeLanguagesMap.put("Tcl", "search_tile.lang.tcl");
        smCodeLanguagesMap.put("VisualBasic.NET", "search_tile.lang.visualBasicNet");
        smCodeLanguagesMap.put("VisualBasic", "search_tile.lang.visualBasic");
        smCodeLanguagesMap.put("XML", "search_tile.lang.xml");
        // The last entry, "(nocode)", goes through the same path as the real languages and becomes
        // the final option.
        smCodeLanguagesMap.put("(nocode)", "search_tile.lang.nocode");
    }
    /*
     * (non-Javadoc)
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        SessionManager.getUserSessionKey(request);
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        boolean isCodeSearchEnabled = configDO.isElasticCodeSearchEnabled();

        // The language list is only built and stored when code search is on, so "languageOptions"
        // is absent from the request otherwise and the page must check "codeSearchEnabled" first.
        if (isCodeSearchEnabled) {
            setCodeLanguages(request);
            request.setAttribute("codeSearchEnabled", Boolean.TRUE);
        }
        else {
            request.setAttribute("codeSearchEnabled", Boolean.FALSE);
        }
        
        // The attribute comes from the tile definition; the cast assumes a String value.
        String collapsable = (String)tileContext.getAttribute("collapsable");
        // Comparing from the literal side means a missing attribute (null) yields FALSE instead of
        // throwing. The match is exact and case-sensitive, so "TRUE" or "yes" also yield FALSE.
        if ("true".equals(collapsable)) {
            request.setAttribute("collapsable", Boolean.TRUE);
        }
        else {
            request.setAttribute("collapsable", Boolean.FALSE);
        }

        Map<String, String> searchableApps = UiUtil.getSearchableApplications(request);
        // The count is stored separately from the map itself, for example 3 for a map of three
        // applications, so the page can test the size without iterating the map.
        request.setAttribute("numApplications", new Integer(searchableApps.size()));
        request.setAttribute("applications", searchableApps);

        RequestUtils.getUserProjectList();
    }

    /**
     * Builds one NamedValue per map entry in the map's insertion order, stores the list as
     * "languageOptions" and also returns the same list. The name is the map key, for example
     * "C++", and the value is the text rendered for the key "search_tile.lang.c++".
     */
    public List setCodeLanguages(HttpServletRequest request) {
        List langOptionBeans = new ArrayList();
        for (String key:smCodeLanguagesMap.keySet()) {
            langOptionBeans.add(getNamedValue(key, smCodeLanguagesMap.get(key), request));
        }
        request.setAttribute("languageOptions", langOptionBeans);
        return langOptionBeans;
    }

    /**
     * The message key is rendered through MessageUtil against the "search" resource for this
     * request, so the displayed text can change per request while the name stays fixed.
     */
    private NamedValue getNamedValue(String name, String language, HttpServletRequest request) {
        return new NamedValue(name, MessageUtil.renderString(request, "search", language));
    }
}
