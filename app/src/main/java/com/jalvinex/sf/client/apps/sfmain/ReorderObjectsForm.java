package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the reorder objects pages.
 *
 * @see ReorderObjectsAction
 * @see SfValidatorForm
 */
public class ReorderObjectsForm extends SfValidatorForm
{
    private static final long serialVersionUID = -8869682872633835976L;

    /**
     * A collection of object ID => position in object list
     */
    private Map mObjectPositions = new HashMap();

    /**
     * Reset fields and checkboxes to their default values.
     *
     * @param mapping the action mapping
     * @param request the servlet request
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // A fresh map on each reset keeps positions from an earlier submit from carrying over.
        mObjectPositions = new HashMap();
    }

    public Map getObjectPositions()
    {
        return mObjectPositions;
    }

    /**
     * Returns null for an id that has no position set.
     */
    public Integer getObjectPosition(String id)
    {
        return (Integer)mObjectPositions.get(id);
    }

    /**
     * Setting the same id again replaces its earlier position.
     */
    public void setObjectPosition(String id, Integer position)
    {
        mObjectPositions.put(id, position);
    }
}
