package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Abstract class action for the reorder objects pages.
 *
 * @see ReorderObjectsForm
 * @see AbstractPopupAction
 */
public abstract class ReorderObjectsAction extends AbstractPopupAction
{

    /**
     * Final, so subclasses customise the page through the abstract hooks below and cannot change
     * this flow.
     */
    public final ActionForward executePopup(ActionMapping mapping, ActionForm form,
                                            HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException
    {
        // Permission is checked before the list is fetched or anything is set on the request. A
        // denial propagates to the caller.
        checkPermissions(request);
        CustomDataList objectList = getObjectList();
        // With zero or one object there is nothing to reorder, so the page gets a flag for the
        // error message. A submit still reaches reorderObjects.
        if (objectList.size() < 2)
            request.setAttribute("insufficientObjects", Boolean.TRUE);
        request.setAttribute("reorderFormName", getReorderFormAction());
        request.setAttribute("reorderModule", getReorderModule());
        request.setAttribute("objectList", objectList);
        // "completed" starts false and becomes true only after reorderObjects returns without
        // throwing.
        request.setAttribute("completed", Boolean.FALSE);
        request.setAttribute("parentInformation", getParentInformation(request));
        request.setAttribute("showAlphabetize", showAlphabetize());
        setApplciationKeysAndBundles(request);
        if (isSubmitted())
        {
            ReorderObjectsForm theForm = (ReorderObjectsForm)form;
            // The list passed here is the same object already set as "objectList" on the request.
            reorderObjects(theForm, objectList);
            request.setAttribute("completed", Boolean.TRUE);
        }
        return findForward(mapping, "reorder");
    }

    /**
     * Convenience method used to set all bundles and keys for use in the
     * reorder form.
     *
     * @param request the servlet request
     */
    private void setApplciationKeysAndBundles(HttpServletRequest request)
    {
        // One bundle serves every key: titles, parent information and the error message.
        String bundle = getApplicationBundle();
        // The message of the first column
        request.setAttribute("titleKey", getTitleKey());
        request.setAttribute("titleBundle", bundle);
        request.setAttribute("parentInfoBundle", bundle);
        request.setAttribute("selectTitleKey", getSelectTitleKey());
        request.setAttribute("selectTitleBundle", bundle);
        request.setAttribute("insufficientObjectsErrorKey", getInsufficientObjectsErrorKey());
        request.setAttribute("insufficientObjectsErrorBundle", bundle);
    }

    /**
     * This method returns the name of the client form action.  We do not
     * include the full path since that is calculated for you.
     * 
     * @return the name of the client form action
     */
    public abstract String getReorderFormAction();

    /**
     * This method returns the name of the reorder module.  This is just a
     * unique name for this module.
     *
     * @return the name of the module
     */
    public abstract String getReorderModule();

    /**
     * This method returns the name of the application bundle.  The
     * application bundle is the bundle where you find the keys for the
     * various locale strings customized for this reorder client form.
     *
     * @return the name of the application bundle
     */
    public abstract String getApplicationBundle();

    /**
     * This method returns the name of the key to use in the first column (Sort
     * By column).
     * 
     * @return the key to use in the first column (Sort By column)
     */
    public abstract String getTitleKey();

    /**
     * This method returns the name of the key to use as the title of the
     * reorder form.
     * 
     * @return the select title key
     */
    public abstract String getSelectTitleKey();

    /**
     * This method returns the name of the key to use when there are
     * insufficient objects to reorder.  (<2 and should be >1)
     * 
     * @return the error message when there are not enough objects to reorder
     */
    public abstract String getInsufficientObjectsErrorKey();

    /**
     * This is the list of objects to reorder.
     *
     * @return the object list to reorder
     * @throws RBACPermissionDeniedException if the user does not have
     * permission to reorder the chosen objects.
     */
    public abstract CustomDataList getObjectList() throws RBACPermissionDeniedException;

    /**
     * This method checks for the permission so that if the user does not have
     * permission, the form will not be displayed.
     *
     * @param request the servlet request.
     * @throws RBACPermissionDeniedException if the user is doesn't have the
     * correct permission.
     */
    public abstract void checkPermissions(HttpServletRequest request) throws RBACPermissionDeniedException;

    /**
     * This method returns an instance of the <b>ParentInformation</b> inner
     * class.
     *
     * @param request the servlet request
     * @return the parent information instance
     */
    public abstract ParentInformation getParentInformation(HttpServletRequest request);

    /**
     * This method reorders the objects based on the contents of the form.
     * 
     * @param theForm A collection of object ID => position in object list
     * @param objectList the object to reorder
     */
    public abstract void reorderObjects(ReorderObjectsForm theForm, CustomDataList objectList);

    /**
     * Specify that the reorder client form should be able to sort the items by
     * name in addition to by specifying the order.  Returns true by default.
     * 
     * @return true/false
     */
    public boolean showAlphabetize()
    {
        // Subclasses override this to hide sorting by name.
        return true;
    }

    /**
     * Class that is used to store the information that should be displayed
     * in the left-hand column on the reorder form.
     */
    public class ParentInformation
    {
        private String mParentInfoKey;
        private String mParentTitle;
        /**
         * The zero defaults are always replaced, because the only constructor sets both sizes.
         */
        private int mImageWidth = 0;
        private int mImageHeight = 0; 
        private String mImageSource;
        
        public ParentInformation(String parentInfoKey, 
                                 String parentTitle,
                                 String imageSource, 
                                 int imageWidth,
                                 int imageHeight)
        {
            mParentInfoKey = parentInfoKey;
            mParentTitle = parentTitle;
            mImageSource = imageSource; 
            mImageWidth = imageWidth;
            mImageHeight = imageHeight; 
        }
        
        public int getImageHeight()
        {
            return mImageHeight;
        }
        
        public int getImageWidth()
        {
            return mImageWidth;
        }
        
        public String getImageSource()
        {
            return mImageSource;
        }
        
        public String getParentTitle()
        {
            return mParentTitle;
        }        
    
        public String getParentInfoKey()
        {
            return mParentInfoKey;
        }
    }

}
