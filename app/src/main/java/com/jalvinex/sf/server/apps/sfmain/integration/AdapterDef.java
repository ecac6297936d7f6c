package com.jalvinex.sf.server.apps.sfmain.integration;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.common.util.SfTypeXmlHelper;
import com.jalvinex.sf.server.types.NamedValue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one integration adapter definition, read from the adapter's XML descriptor: the name,
 * version, category and class of the adapter and the parameters an external system reached
 * through it has, each with its type and default value.
 */
public class AdapterDef {

    private String mAdapterName;
    private String mAdapterVersion;
    private String mCategoryName;
    private String mTitle;
    private String mDescription;
    private Class mAdapterClass;
    private NamedValue[] mAdapterParamTypes = new NamedValue[0];
    private NamedValue[] mAdapterParams = new NamedValue[0];

    public String getAdapterName() {
        return mAdapterName;
    }

    public String getAdapterVersion() {
        return mAdapterVersion;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the class of the adapter, an IntegrationAdapter with a public no-argument
     *         constructor
     */
    public Class getAdapterClass() {
        return mAdapterClass;
    }

    /**
     * @return the parameters of the adapter, each with the name of its type, in descriptor order
     */
    public NamedValue[] getAdapterParamTypes() {
        return mAdapterParamTypes;
    }

    /**
     * @return the parameters of the adapter, each with its default value, in descriptor order
     */
    public NamedValue[] getAdapterParams() {
        return mAdapterParams;
    }

    public class Tag {
        public static final String ADAPTER_NAME = "adapter-name";
        public static final String ADAPTER_VERSION = "adapter-version";
        public static final String CATEGORY_NAME = "category-name";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String ADAPTER_CLASS = "adapter-class";
        public static final String ADAPTER_PARAMS = "adapter-params";
        public static final String PARAM = "param";
        public static final String PARAM_NAME = "param-name";
        public static final String PARAM_TYPE = "param-type";
        public static final String PARAM_VALUE = "param-value";
    }

    /**
     * Read an adapter descriptor XML file into this object. The adapter class is loaded here, so a
     * descriptor naming a missing class fails to deploy. The adapter name is any text, since the
     * generic SCM adapter's name, "SCM Adapter", holds a space.
     */
    public void readFromDescriptor(URL xmlUrl) throws XmlException, SfApplicationException, ClassNotFoundException {
        Document descriptorDoc = XmlHelper.parseXml(xmlUrl);
        Element elAdapter = descriptorDoc.getDocumentElement();

        mAdapterName = SfTypeXmlHelper.getChildElementText(elAdapter, Tag.ADAPTER_NAME, "String");
        mAdapterVersion = XmlHelper.getChildElementText(elAdapter, Tag.ADAPTER_VERSION);
        mCategoryName = XmlHelper.getChildElementText(elAdapter, Tag.CATEGORY_NAME);
        mTitle = XmlHelper.getChildElementText(elAdapter, Tag.TITLE);
        mDescription = XmlHelper.getChildElementText(elAdapter, Tag.DESCRIPTION);
        mAdapterClass = Class.forName(XmlHelper.getChildElementText(elAdapter, Tag.ADAPTER_CLASS));
        readAdapterParams(elAdapter);
    }

    private void readAdapterParams(Element elAdapter) {
        // Without an adapter-params element the adapter has no parameters.
        List<NamedValue> paramTypes = new ArrayList<NamedValue>();
        List<NamedValue> params = new ArrayList<NamedValue>();
        Element elParams = XmlHelper.getFirstChildOfType(elAdapter, Tag.ADAPTER_PARAMS);
        if (elParams != null) {
            for (Element elParam = XmlHelper.getFirstChildOfType(elParams, Tag.PARAM); elParam != null; elParam = XmlHelper.getNextChildOfType(elParam, Tag.PARAM)) {
                String paramName = SfTypeXmlHelper.getChildElementText(elParam, Tag.PARAM_NAME, "SfName");
                paramTypes.add(new NamedValue(paramName, XmlHelper.getChildElementText(elParam, Tag.PARAM_TYPE)));
                params.add(new NamedValue(paramName, XmlHelper.getChildElementText(elParam, Tag.PARAM_VALUE)));
            }
        }
        mAdapterParamTypes = paramTypes.toArray(new NamedValue[paramTypes.size()]);
        mAdapterParams = params.toArray(new NamedValue[params.size()]);
    }
}
