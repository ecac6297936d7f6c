package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * This tag creates the "Page x of y" text common for list pages. List pages should not implement this themselves, as
 * this can create defects in the actual count labels. It relies on ListInfo object for the named list. That object must
 * be created prior to calling this tag.
 */

public class PageXofYTag extends BaseHandlerTag implements ReservedParams
{

    private static final long serialVersionUID = -5063831595029954532L;

    public static final String DEFAULT_PAGE_XOFY_STR = "common.page.xofy";

    /** The item list type. */
    private static String smItemType = "item";

    /** The user list type. */
    private static String smUserType = "user";

    /** The name of the ListInfo object. */
    private String mListname = null;

    /** The type of list that the tag is being applied to. */
    private String mListType = smItemType;

    /** The message key for the "Page x of y" text. */
    private String mKey;

    /**
     * Retrieve the value of the listname parameter.
     * 
     * @return list name
     */
    public String getListname()
    {
        return mListname;
    }

    /**
     * Specifies the name of the <code>ListInfo</code> object created for this custom tag. This name also needs to be
     * part of the other custom tags that render components on the page.
     * 
     * @param listname
     */
    public void setListname(final String listname)
    {
        mListname = listname;
    }

    /**
     * Retrieve the value of the list type parameter.
     * 
     * @return list type
     */
    public String getListType()
    {
        return mListType;
    }

    /**
     * Specifies the type of list that is being traversed, item or user.
     * 
     * @param listType
     */
    public void setListType(final String listType)
    {
        // Only "user" selects the user type. Any other value, null included, selects the item
        // type.
        if (PageXofYTag.smUserType.equals(listType))
        {
            mListType = listType;
        }
        else
        {
            mListType = smItemType;
        }
    }

    /**
     * Retrieve the value of the key parameter.
     * 
     * @return key value
     */
    public String getKey()
    {
        return mKey;
    }

    /**
     * Set the message key for the "Page x of y" text.
     * 
     * @param key The key value.
     */
    public void setKey(final String key)
    {
        mKey = key;
    }

    /**
     * Render the Page Navigation component.
     * 
     * @return int value
     * @throws JspException a new exception
     */
    public int doStartTag() throws JspException
    {
        final String listId = this.getListname();
        final String listType = this.getListType();

        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        final ListInfo listInfo = DataListUtil.getListInfo(request, listId);

        // Get the total number of items in the list
        final int itemCount = listInfo.getItemCount();
        // An empty list renders nothing.
        if (itemCount < 1)
        {
            return SKIP_BODY;
        }

        final int pageCount = listInfo.getPageCount();
        final int currentPage = listInfo.getPageNumber();

        // Make sure page number is at a valid value
        final int pageNum;
        if (currentPage <= 0)
        {
            pageNum = 1;
        }
        else if (currentPage > pageCount)
        {
            // The page number is clamped into 1 to pageCount, just as PageNavTag does.
            pageNum = pageCount;
        }
        else
        {
            pageNum = currentPage;
        }

        final String items;

        // To make sure language translator's do not have to butcher text, we dynamically
        // get the plural of item, or user, based on the item count, and the list type.
        if (itemCount == 1)
        {
            // Builds keys such as "common.page.xofy.singleitem" for one item, or
            // "common.page.xofy.items" with the count as the argument otherwise. The single form
            // has no dot before the type.
            items = MessageUtil.renderCommonString(pageContext, DEFAULT_PAGE_XOFY_STR + ".single" + listType);
        }
        else
        {
            items = MessageUtil.renderCommonString(pageContext, DEFAULT_PAGE_XOFY_STR + "." + listType + "s",
                    new Object[] { Integer.toString(itemCount) });
        }

        // A single page shows only the item count, with no "page x of y" text.
        if (pageCount == 1)
        {
            ResponseUtils.write(pageContext, "<span class=\"ItemCount\">" + items + "</span>");
        }
        else
        {
            // The message receives the page number and page count as arguments, for example "2"
            // and "5".
            String useKey = getKey();
            if (useKey == null)
            {
                useKey = DEFAULT_PAGE_XOFY_STR;
            }
            final String results = MessageUtil.renderCommonString(pageContext, useKey, new Object[] {
                    Integer.toString(pageNum), Integer.toString(pageCount) });
            // The item text is appended directly after the page text, so any spacing must come
            // from the messages themselves.
            ResponseUtils.write(pageContext, "<span class=\"ItemCount\">" + results + items + "</span>");
        }
        return SKIP_BODY;
    }

    /**
     * Release any held resources so that they can be garbage collected.
     */
    public void release()
    {
        setListname(null);
        setKey(null);
        setListType(null);
        super.release();
    }

}
