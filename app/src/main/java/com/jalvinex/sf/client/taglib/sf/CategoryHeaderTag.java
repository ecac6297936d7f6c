package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/** 
 * Renders a category header with correct links.
 *
 */
public class CategoryHeaderTag extends BaseHandlerTag {

    /**
     * Serialization version UID.
     *
     */
    private static final long serialVersionUID = -8263668546383632328L;
    
    /**
     * Static image path small create icon that goes into the create link.
     */
    static private final String CREATE_IMAGE_TAG = "/sf-images/icons/create_folder.png";

    /**
     * Static image path small edit icon that goes into the edit link.
     */
    static private final String EDIT_IMAGE_TAG = "/sf-images/icons/folder_properties.png";
    
    /**
     * Static image path for dropdown arrow.
     */
    static private final String DROPDOWN_IMAGE_TAG = "  <img src=\"/sf-images/misc/dropdown_dark.gif\" width=\"7\" height=\"4\" vspace=\"2\" ";

    /**
     * Member variable for the new link.
     */
    private String mNewlink;

    /**
     * Member variable for the edit link.
     */
    private String mEditlink;

    private String mColspan;

    private String mCreateimage;

    private String mEditimage;
    
    /**
     * Retrieves the edit image exposed to JSPs
     * 
     * @return String editImage format
     */
    public String getEditimage() {
        return mEditimage;
    }

    /**
     * Sets the edit image
     * 
     * @param editimage in the format for e.g., sf-images/icons/file_new_open.png || sf-images/icons/file_new_open.gif
     */
    public void setEditimage(String editimage) {
        mEditimage = editimage;
    }

    /**
     * Retrieves the create image exposed to JSPs
     * 
     * @return String createImage format
     */
    public String getCreateimage() {
        return mCreateimage;
    }

    /**
     * Sets the create image
     * 
     * @param createimage in the format for e.g., sf-images/icons/folder_add.png || sf-images/icons/folder_add.gif
     */
    public void setCreateimage(String createimage) {
        mCreateimage = createimage;
    }
    
    /**
     * Returns the colspan attribute of this menu tag.  The colspan is the number of columns to
     * span in the HTML table.
     *
     * @return the colspan attribute of this menu tag.
     */
    public String getColspan() {
        return mColspan;
    }


    /**
     * Sets the colspan attribute of the menu tag.  The colspan is used to specify the number of columns
     * that the header will span.
     *
     * @param colspan the colspan attribute of the menu tag.
     */
    public void setColspan(String colspan) {
        mColspan = colspan;
    }
    
    /**
     * Returns the edit link of this menu tag.  The edit link is the short HTML snippet that 
     * will say "edit".
     *
     * @return the edit link of this menu tag.
     */
    public String getEditlink() {
        return mEditlink;
    }

    /**
     * Sets the edit link of this menu tag.  The value should be some small HTML text.
     *
     * @param editlink the edit link of this menu tag.
     */
    public void setEditlink(String editlink) {
        mEditlink = editlink;
    }

    /**
     * Returns the new link of this menu tag.  The new link is the short HTML snippet that 
     * will say "new".
     *
     * @return the new link of this menu tag.
     */
    public String getNewlink() {
        return mNewlink;
    }

    /**
     * Sets the new link of this menu tag.  The value should be some small HTML text.
     *
     * @param newlink the new link of this menu tag.
     */
   public void setNewlink(String newlink) {
        mNewlink = newlink;
    }
   
   /**
	 * Returns an img tag for the given image.
	 * @param imageLocation path of the image
	 * @param width width of the image
	 * @param height height of the image
	 * @param altText alternative text of the image
	 * @return the img tag
	 */
	private String getImageTag(String imageLocation, int width, int height, String altText) {
	    return "<img src=\"" + imageLocation + "\" width=\"" + width + "\" height=\"" + height + "\" alt=\"" + altText + "\">";
    }

    /**
     * Renders the button bar with the new and edit links, if any.
     *
     * @return int
     * @throws javax.servlet.jsp.JspException
     */
    public int doStartTag() throws JspException {
        pageContext.getRequest();
        boolean showLine= false;
        StringBuffer results = new StringBuffer("<div class=\"btn-bar\">");
        
        if(getNewlink() != null && !"".equals(getNewlink())) {
            results.append(getNewlink());
            showLine = true;
        }
        if(getEditlink() != null && !"".equals(getEditlink())) {
            results.append(getEditlink());
            showLine = true;
        }

        results.append("</div>");
        if(showLine) {
            ResponseUtils.write(pageContext, results.toString());
        } 
        
        return EVAL_PAGE;
    }

    /**
     * Releases any resources allocated by this tag.
     */
    public void release() {
        super.release();
    }
}
