package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;

import java.io.Serializable;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The element in <message-template> package
 */
public class MessageTemplateDef implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 7516139239299965278L;

    // XML grammar

    /** Member - Name for this message template */
    public static final String TAG_NAME = "name";

    /** Member - Description for this message template */
    public static final String TAG_DESCRIPTION = "description";

    /** Member - Title for this message template */
    public static final String TAG_TITLE = "title";

    /** Member - Body for this message template */
    public static final String TAG_BODY = "body";

    // Attributes

    /** Member - Application Name for this messagetemplatedef entry */
    private String mApplicationName;

    /** Member - URL for this message template */
    private String mURL;

    /** Member - Name for this message template */
    private String mName;

    /** Member - Locale for this message template */
    private String mLocale;

    /** Member - Description for this message template */
    private String mDescription;

    /** Member - Title for this message template */
    private String mTitle;

    /** Member - Body for this message template */
    private String mBody;

    /** Constructor */
    public MessageTemplateDef(String appName) {
        mApplicationName = appName;
        mName = null;
        // The URL is also null until readFromDescriptor sets it.
        mLocale = null;
        mDescription = null;
        mTitle = null;
        mBody = null;
    }

    /**
     * Read the message template from the descriptor
     *
     * @param xmlUrl xml url
     * @param locale locale
     * @param xmlPath xml path
     */
    void readFromDescriptor(URL xmlUrl, String locale, String xmlPath) throws XmlException {

        // If parsing throws XmlException, no field of this object has been changed yet.
        Document messageTemplateDoc = XmlHelper.parseXml(xmlUrl);
        Element messageTemplateEl = messageTemplateDoc.getDocumentElement();
        setName(XmlHelper.getChildElementText(messageTemplateEl, TAG_NAME));
        // Stores the given path string, not xmlUrl, which is used only to load the document.
        setURL(xmlPath);
        // The locale comes from the caller and is not read from the XML.
        setLocale(locale);
        setDescription(XmlHelper.getChildElementText(messageTemplateEl, TAG_DESCRIPTION));
        // Title and body are read as CDATA, while name and description are read as element text.
        setTitle(XmlHelper.getChildElementCdata(messageTemplateEl, TAG_TITLE));
        setBody(XmlHelper.getChildElementCdata(messageTemplateEl, TAG_BODY));
    }

    /**
     * @return Returns the mApplicationName.
     */
    public String getApplicationName() {
        return mApplicationName;
    }

    /**
     * @param applicationName The mApplicationName to set.
     */
    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }

    /**
     * @return Returns the mURL.
     */
    public String getURL() {
        return mURL;
    }

    /**
     * @param url The mURL to set.
     */
    public void setURL(String url) {
        mURL = url;
    }

    /**
     * @return Returns the mName.
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name The mName to set.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return Returns the mLocale.
     */
    public String getLocale() {
        return mLocale;
    }

    /**
     * @param locale The mLocale to set.
     */
    public void setLocale(String locale) {
        mLocale = locale;
    }

    /**
     * @return Returns the mDescription.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description The mDescription to set.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return Returns the mTitle.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title The mTitle to set.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return Returns the mBody.
     */
    public String getBody() {
        return mBody;
    }

    /**
     * @param body The mBody to set.
     */
    public void setBody(String body) {
        mBody = body;
    }

}
