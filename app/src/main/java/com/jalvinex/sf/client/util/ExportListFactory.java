package com.jalvinex.sf.client.util;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper that indicates that a list can be exported to Excel if desired.
 */
public abstract class ExportListFactory implements Serializable {

	/**
	 * The attribute map and filter are serialized with this object, so values given to
	 * setAttribute must be serializable for serialization to succeed.
	 */
	private static final long serialVersionUID = 1063917775406278630L;
	
	/** Attributes associated with this list. */
    private Map mAttributeMap = new HashMap();

    /** The filter associated with this list. */
    private Filter mListFilter;


    /**
     * A second call with the same name replaces the earlier value; HashMap also accepts null names
     * and values.
     */
    public void setAttribute(String name, Object value) {
        mAttributeMap.put(name, value);
    }


    /**
     * Returns null both for a name never set and for a name set to null.
     */
    public Object getAttribute(String name) {
        return mAttributeMap.get(name);
    }


    public void setListFilter(Filter filter) {
        mListFilter = filter;
    }


    public Filter getListFilter() {
        return mListFilter;
    }


    /**
     * Provide a map of content => URL for properties that should be disabled.
     * So in aton.jsp:
     * <xdoclet-tag name="disabled">
     * <xdoclet-attribute name="propertyName"/>
     * <xdoclet-attribute name="content" model="Map"/>
     * <xdoclet-attribute name="contentEscapeHtml" value="false"/>
     * <xdoclet-attribute name="stripHtml" value="true"/>
     * <xdoclet-attribute name="disabled">return &quot;true&quot;.equals(
     * disabledFields.get(row.getItemId()+&quot;:bt&quot;));</xdoclet-attribute>
     * <xdoclet-attribute name="value">label content</xdoclet-attribute>
     * <xdoclet-attribute name="url"/>
     * </xdoclet-tag>
     */
    public Map getDisabledFields(HttpServletRequest request) {
        // The default returns null; subclasses override this to supply the map.
        return null;
    }


    /**
     * If getDisabledFields is implemented, return the column name that the disabled fields
     * should be keyed by. In most cases, if using getDisabledFields this should be getItemId.
     */
    public String getDisabledFieldsKeyColumnName() {
        // The default null matches the null default of getDisabledFields, so override both
        // together.
        return null;
    }


    /**
     * Generates a list of data row objects.
     *
     * @return a CustomDataList to be exported as an excel file or displayed on another page
     */
    public abstract CustomDataList generateList(HttpServletRequest request)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException;


    /**
     * Modify the columns coming from the user interface, if necessary.
     *
     * @param columnNames
     */
    public abstract void updateListColumns(String[] columnNames);


    /**
     * Check to see if the columns array coming from the user interface results within a set of required columns.
     *
     * @param columnNames
     */
    public abstract boolean hasRequiredColumns(String[] columnNames);


    /**
     * Static so subclasses can reach the service without an instance; each call delegates to
     * ServiceUtil.
     */
    protected static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

}
