package com.jalvinex.sf.server.api.pluggable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows which configuration parameters of integrated applications ("snippets") are shown on
 * which page of the application. A page is named by its application and action, e.g. "sfmain"
 * and "createProjectIntegratedApp"; each snippet parameter is known by its id. There is one
 * cache per server, filled as the integrated applications are loaded or created and emptied of
 * the parameters of deleted ones.
 */
public final class IntegratedSnippetsCache {

    private static final IntegratedSnippetsCache smInstance = new IntegratedSnippetsCache();

    /** Page key ("application/action") to the ids of its snippet parameters, in the order added. */
    private final Map<String, List<String>> mSnippetsByPage = new ConcurrentHashMap<String, List<String>>();

    private IntegratedSnippetsCache() {
    }

    /**
     * @return the cache of this server
     */
    public static IntegratedSnippetsCache getInstance() {
        return smInstance;
    }

    /**
     * Adds a snippet parameter to a page; a parameter already on the page is not added again.
     *
     * @param appName the application of the page
     * @param action the action of the page
     * @param paramId the id of the snippet parameter
     */
    public void addSnippetToCache(String appName, String action, String paramId) {
        List<String> paramIds = mSnippetsByPage.computeIfAbsent(pageKey(appName, action),
                k -> new CopyOnWriteArrayList<String>());
        ((CopyOnWriteArrayList<String>) paramIds).addIfAbsent(paramId);
    }

    /**
     * Removes a snippet parameter from every page it is on.
     *
     * @param paramId the id of the snippet parameter
     */
    public void deleteSnippetToCache(String paramId) {
        for (Iterator<Map.Entry<String, List<String>>> it = mSnippetsByPage.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, List<String>> entry = it.next();
            entry.getValue().remove(paramId);
        }
    }

    /**
     * @param appName the application of the page
     * @param action the action of the page
     * @return the ids of the snippet parameters shown on the page, in the order they were added;
     *         empty when there are none
     */
    public List<String> getSnippetForPage(String appName, String action) {
        List<String> paramIds = mSnippetsByPage.get(pageKey(appName, action));
        return (paramIds == null) ? new ArrayList<String>() : new ArrayList<String>(paramIds);
    }

    private static String pageKey(String appName, String action) {
        return appName + "/" + action;
    }
}
