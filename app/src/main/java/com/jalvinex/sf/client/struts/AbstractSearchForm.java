package com.jalvinex.sf.client.struts;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.util.SessionMessages;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Subclasses of this method will plug into AbstractSearchAction in order to utilize the standard
 * search caching mechanism.
 *
 */
public abstract class AbstractSearchForm
        extends SfValidatorForm implements Cloneable {
    private static final long serialVersionUID = -8495951420732164737L;


    /**
     * This key is used to store the original parameter map passed into request with this action.  This is useful if a
     * custom action needs to know how or if something has changed in the submitted parameters.
     */
    public static final String ORIGINAL_PARAMETER_MAP_KEY = "_OriginalSearchParameterMap";

    /**
     * Copy of the request parameters at submission; null until storeSubmittedParameterMap runs,
     * and shared by reference with clones.
     */
    private Map<Object, Object> mSubmittedParameterMap;

    public void reloadForm(final HttpServletRequest httpServletRequest,
                           final AbstractSearchForm searchForm) {
        // if there isn't a cached value, then just return
        if (searchForm == null) {
            return;
        }

        final Class thisClass = this.getClass();
        final Class cachedSearchFormClass = searchForm.getClass();
        // Requires the exact same class; a subclass or superclass of this form is rejected with a
        // session message and nothing is copied.
        if (cachedSearchFormClass != thisClass) {
            // Prevent ClassCastExceptions
            SessionMessages.addCommonSessionMessage(httpServletRequest,
                    "error.search_form.reload_different_classes");
        } else {
            // do the reloading here
            // get the original search parameter map from the cached version
            loadFromForm(searchForm);
            // The attribute is null if the cached form never stored a parameter map.
            httpServletRequest.setAttribute(ORIGINAL_PARAMETER_MAP_KEY, searchForm.mSubmittedParameterMap);
        }
    }

    /**
     * Stores the parameter map in the current search form.
     *
     * @param httpServletRequest The original HttpServletRequest for this submission
     */
    public void storeSubmittedParameterMap(final HttpServletRequest httpServletRequest) {
        // make a copy so that the widget params are disassociated from the request (which goes out of scope)
        mSubmittedParameterMap = new HashMap<Object, Object>(httpServletRequest.getParameterMap());
    }

    protected boolean empty(final String string) {
        // Null or whitespace-only strings count as empty.
        return string == null || "".equals(string.trim());
    }

    protected boolean empty(final Map map) {
        // The map itself must not be null.
        return map.isEmpty();
    }

    /**
     * This method should copy the values over from the cached value. It can assume that this and the cached value are of the correct type.
     *
     * @param cachedSearchForm cached value
     */
    protected abstract void loadFromForm(AbstractSearchForm cachedSearchForm);

    /**
     * This method will return true if this form contains data, false otherwise
     *
     * @return true if this form contains data, false otherwise
     */
    protected abstract boolean containsData();

    /**
     * Overridden so AbstractSearchAction, in the same package, can call clone; it succeeds because
     * this class implements Cloneable.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
