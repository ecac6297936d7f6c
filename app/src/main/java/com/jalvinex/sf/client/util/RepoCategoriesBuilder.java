/*
 * Fetches custom repository categories through two REST GETs and exposes them to a view as request
 * attributes. getUserCategories calls executeRestCall, which first reads the API version from the
 * base URL, then requests the categories under that version and turns the JSON into label/value
 * beans. Each GET opens and closes its own JAX-RS client. A non-200 reply gives version 0 or a
 * null list, while JSON errors give version 0 or a partial list.
 */
package com.jalvinex.sf.client.util;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.struts.util.LabelValueBean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds user defined repository categories.
 */
public final class RepoCategoriesBuilder {

    private static final String GIT_API_ENDPOINT = "/projects/repoCategories";

    /**
     * Built-in category ids; categories with these ids are left out of the user-defined list.
     */
    private static final ImmutableSet<String> REPO_CATEGORY_TYPES = ImmutableSet.of("default", "optional_review",
            "mandatory_review", "pull_request", "custom");

    private RepoCategoriesBuilder() {
    }

    /**
     * Get user defined repository categories.
     * 
     * @param apiUrl
     * @param request
     */
    public static HttpServletRequest getUserCategories(String apiUrl, HttpServletRequest request) {
        if (apiUrl != null) {
            List<LabelValueBean> userRepoCategories = executeRestCall(apiUrl);
            // A null list (the categories call was not answered with 200) still enables
            // user-defined categories, while an empty list turns both flags off; a non-empty list
            // turns both on and is stored as userRepoCategory.
            boolean enableUserDefinedRepoCategory = userRepoCategories == null ? true : userRepoCategories.size() > 0;
            boolean enableSelectRepoCategory = CollectionUtils.isNotEmpty(userRepoCategories);
            request.setAttribute("enableUserDefinedRepoCategory", enableUserDefinedRepoCategory);
            request.setAttribute("enableSelectRepoCategory", enableSelectRepoCategory);
            if (enableSelectRepoCategory) {
                request.setAttribute("userRepoCategory", userRepoCategories);
            }
        }
        return request;
    }

    private static List<LabelValueBean> executeRestCall(String url) {
        int gitApiVersion = getGitApiVersion(url);
        // The version is appended directly to apiUrl, so version 4 sends the request to apiUrl +
        // "4/projects/repoCategories".
        String response = getResponse(url + gitApiVersion + GIT_API_ENDPOINT);
        return parseRepoCategories(response);
    }

    private static int getGitApiVersion(String url) {
        String response = getResponse(url);
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                JSONArray arr = json.getJSONArray("items");
                // Only the first entry of items is read; an empty array or a missing field throws
                // JSONException, which yields 0.
                return arr.getJSONObject(0).getInt("versionNumber");
            } catch (JSONException e) {
                // ignore
            }
        }
        return 0;
    }

    private static List<LabelValueBean> parseRepoCategories(String input) {
        if (input == null) {
            // error
            return null;
        }
        List<LabelValueBean> result = new ArrayList<>();
        // A JSONException stops parsing but keeps the categories already added, so one malformed
        // entry cuts the list short.
        try {
            JSONObject json = new JSONObject(input);
            JSONArray cats = json.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject obj = cats.getJSONObject(i);
                String id = obj.getString("id");
                if (id != null && !REPO_CATEGORY_TYPES.contains(id)) {
                    // The label is the category name and the value is its id.
                    result.add(new LabelValueBean(obj.getString("name"), id));
                }
            }
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    private static String getResponse(String url) {
        Client client = ClientBuilder.newClient();
        try {
        WebTarget webTarget = client.target(url);
        Response response = webTarget.request().get();
        String result = null;
        // Any status other than 200 yields null.
        if (response.getStatus() == HttpServletResponse.SC_OK) {
            result = response.readEntity(String.class);
        }
        response.close();
        return result;
        } finally {
            client.close();
        }
    }

}
