package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.ResponseUtils;

/**
 * Renders a link that will sort the data displayed in the listLayout by the parameters specified
 */
public class SortTag extends BaseHandlerTag implements ReservedParams {

  private static final long serialVersionUID = 2868864296165902330L;

  private String mName;
  private String mValidQueryParams;
  private String mListname;
  private String mScript;
  private String mMultisort;

  /**
   * Get the column to sort the list on.
   *
   * @return Name of the column to sort on.
   */
  public String getName() {
    return mName;
  }

  /**
   * Set the name of the column to sort the data on.
   *
   * @param name column name
   */
  public void setName(String name) {
    mName = name;
  }

  /**
   * Get the list of query parameters that will be kept in the new query
   *
   * @return Query parameters that need to be preserved
   */
  public String getValidQueryParams() {
    return mValidQueryParams;
  }

  /**
   * Set the list of query parameters that will be kept in the new query
   *
   * @param validParams valid query parameters
   */
  public void setValidQueryParams(String validParams) {
    mValidQueryParams = validParams;
  }

  /**
   * Fetch the name of the DataList for this search.
   *
   * @return The DataList name.
   */
  public String getListname() {
    return mListname;
  }

  /**
   * Set the name of the DataList for this search.
   *
   * @param listname Name of the DataList.
   */
  public void setListname(String listname) {
    mListname = listname;
  }

  /**
   * Name of Javascript function to be invoked when the link is clicked.  This
   * function should have two parameters: the column name and the sort order.
   * For example:
   * <code>
   * function sortTableData(sortby, sorder) {
   * ...
   * }
   * </code>
   */
  public String getScript() {
    return mScript;
  }

  /**
   * Set the Javascript function to invoke when the link is clicked.
   *
   * @param script Script to invoke.
   */
  public void setScript(String script) {
    mScript = script;
  }
  
  /**
   * Set the multisort property
   * 
   * @param multisort flag to turn off multisort 
   */
  public void setMultiSort(String multisort) {
    mMultisort = multisort;
  }
  
  /**
   * Get the multisort property value.
   * 
   * @return multisort true/false. default is true
   */
  public String getMultiSort() {
    return (mMultisort != null) ? mMultisort: "true";  
  }

  /**
   * Begin processing for the tag.
   *
   * @return int constant that indicates that the page should be evaluated
   * @throws javax.servlet.jsp.JspException
   *          if a JSP exception has occurred
   */
  @Override
  public int doStartTag()
    throws JspException {

    StringBuffer results = new StringBuffer();

    // request for this tag
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

    String listName = getListname();
    // get the list's current sort state
    ListInfo listInfo = DataListUtil.getListInfo(request, listName);
    boolean listArtifactsMode = 
    	(request.getAttribute("listArtifactMode") != null)
    	?  ((Boolean)request.getAttribute("listArtifactMode")).booleanValue() : false;
    
    if (listArtifactsMode && listInfo.getListName().equals("artifactList") 
    		&& (getName().equals("resolvedInReleaseTitle") || getName().equals("reportedInReleaseTitle"))) {
    	// don't render the sort link if listing all artifacts
    	return Tag.EVAL_PAGE;
    }
    
    List<String> currentSort = listInfo.getSortColumns();
    List<DataListSortOrder>currentSortOrder= listInfo.getSortOrders();
    DataListSortOrder sortOrder = DataListSortOrder.ASCENDING;
    
    // the image to display by the sort link
    StringBuffer imageDisplay = new StringBuffer();
    // setup the image and the sort order (asc or desc) for this column

    if (currentSort.contains(getName())) {
      int index = currentSort.indexOf(getName());
      if(Boolean.valueOf(getMultiSort())){
	      imageDisplay.append("<sup class=\"sorting\">");
	      imageDisplay.append(index + 1);
	      imageDisplay.append("</sup>");
      }
      // the next click reverses the current order of this column
      if(currentSortOrder.get(index) == DataListSortOrder.ASCENDING) {
        sortOrder = DataListSortOrder.DESCENDING;
        imageDisplay.append("<img src='/sf-images/icons/sort_down.gif'  width='8' height='9' hspace='2' border='0' alt=\"" +
          MessageUtil.renderString(request, "sfmain", "icon.sortDown.text") + "\" />");
      }
      else {
        sortOrder = DataListSortOrder.ASCENDING;
        imageDisplay.append("<img src='/sf-images/icons/sort_up.gif'  width='8' height='9' hspace='2' border='0' alt=\"" +
          MessageUtil.renderString(request, "sfmain", "icon.sortUp.text")+ "\" />");
      }
    }
    else {
      imageDisplay.append("<img src='/sf-images/icons/sort_up_down.gif'  width='8' height='9' hspace='2' border='0' alt=\"" +
        MessageUtil.renderString(request, "sfmain", "icon.sortUpDown.text") + "\"/>");
    }

    // need to get a javascript safe info
    String sortString = DataListUtil.getSortParameter(listName, getName());
    String orderString = DataListUtil.getSortParameter(listName,
      (sortOrder == DataListSortOrder.ASCENDING) ? "asc" : "desc");

    // If the user has passed in a script then the hyperlink will be set to
    // invoke the script. The script should have two parameters the column name
    // and the sort order.
    if (mScript != null) {
      results.append("<a ng-bindable=\"\" class=\"widgets-parse-sort-links sort-link\" id=\"_sort_" + listName + "_" +getName() + "\" target=\"_top\" href=\"javascript:" +
                     mScript + "('" + sortString + "', '" + orderString + "');\">");
    }
    else {
      String sortParams[] = new String[4];
      sortParams[0] = "_sortby";
      sortParams[1] = sortString;

      sortParams[2] = "_sorder";
      sortParams[3] = orderString;

      String baseURL = makeWidgetUrl(RequestUtil.getRequestUri(request), sortParams, null);

      // append the whitelisted parameters of the current request
      baseURL = processParams(baseURL, request, getValidQueryParams());

      results.append(
        "<a ng-bindable=\"\" class=\"widgets-parse-sort-links sort-link\" target=\"_top\"  id='_sort_" + listName +
        "_" +getName() +"' href='" +
        Encoder.encodeHtmlAttribute(baseURL) + "'>");
    }
    results.append(imageDisplay);
    results.append("</a>");
    ResponseUtils.write(pageContext, results.toString());


    return (Tag.EVAL_PAGE);
  }

  private String processParams(String baseURL,
                               HttpServletRequest request,
                               String validParamList) {

    StringBuffer substring = new StringBuffer();

    Set<String> maskSet = new HashSet<String>();
    if (validParamList != null) {
      String[] masks = validParamList.split(",");
      for (String maskEntry : masks) {
        maskSet.add(maskEntry.trim());
      }
    }
    Map paramMap = request.getParameterMap();
    boolean firstEntry = true;
    for (Iterator iterator = paramMap.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      String[] values = (String[]) entry.getValue();

      if (maskSet.contains(key)) {
        if (firstEntry) {
          if (baseURL.indexOf("?") == -1) {
            substring.append("?");
          }
          else {
            substring.append("&");
          }
          firstEntry = false;
        }
        else {
          substring.append("&");
        }
        substring.append(key).append("=").append(Encoder.encodeUrlParam(values[0]));
      }
    }
    return baseURL + substring.toString();
  }

  @Override
  public void release() {
    setName(null);
    setListname(null);
    setScript(null);
    setMultiSort(null);
    super.release();
  }
}
