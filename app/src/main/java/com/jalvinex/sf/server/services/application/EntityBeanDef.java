package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;

import java.io.Serializable;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Definition of an entity bean of an application, read from one of the bean descriptors its
 * application descriptor lists. A bean descriptor names the bean and its members:
 *
 * <pre>
 * &lt;bean&gt;
 *   &lt;bean-name&gt;Artifact&lt;/bean-name&gt;
 *   &lt;member&gt;&lt;member-name&gt;title&lt;/member-name&gt;&lt;/member&gt;
 *   ...
 * &lt;/bean&gt;
 * </pre>
 */
public class EntityBeanDef implements Serializable {

    private static final long serialVersionUID = 5736081457093166428L;

    /** Element naming the bean. */
    public static final String TAG_BEAN_NAME = "bean-name";

    /** Element of a member. */
    public static final String TAG_MEMBER = "member";

    /** Element naming a member. */
    public static final String TAG_MEMBER_NAME = "member-name";

    private final String mApplicationName;

    private String mName;

    private final Map<String, BeanMemberDef> mMembers = new LinkedHashMap<String, BeanMemberDef>();

    /**
     * @param applicationName the application the bean belongs to
     */
    public EntityBeanDef(String applicationName) {
        mApplicationName = applicationName;
    }

    /**
     * Reads the definition.
     *
     * @param xmlUrl the bean descriptor
     * @throws SfApplicationException if the descriptor cannot be read, or names no bean or a member
     *         without a name
     */
    public void readFromDescriptor(URL xmlUrl) throws SfApplicationException {
        Document document;
        try {
            document = XmlHelper.parseXml(xmlUrl);
        } catch (XmlException e) {
            throw new SfApplicationException("Unable to read bean descriptor " + xmlUrl + " of application "
                + mApplicationName, e);
        }
        Element elBean = document.getDocumentElement();
        mName = XmlHelper.getChildElementText(elBean, TAG_BEAN_NAME);
        if (mName == null || mName.trim().length() == 0) {
            throw new SfApplicationException("No " + TAG_BEAN_NAME + " in bean descriptor " + xmlUrl);
        }
        mName = mName.trim();
        mMembers.clear();
        Element elMember = XmlHelper.getFirstChildOfType(elBean, TAG_MEMBER);
        while (elMember != null) {
            String memberName = XmlHelper.getChildElementText(elMember, TAG_MEMBER_NAME);
            if (memberName == null || memberName.trim().length() == 0) {
                throw new SfApplicationException("A member without " + TAG_MEMBER_NAME + " in bean descriptor "
                    + xmlUrl);
            }
            memberName = memberName.trim();
            mMembers.put(memberName, new BeanMemberDef(memberName));
            elMember = XmlHelper.getNextChildOfType(elMember, TAG_MEMBER);
        }
    }

    /**
     * @return the name of the bean
     */
    public String getName() {
        return mName;
    }

    /**
     * @param memberName the name of a member
     * @return the member of that name, or null if the bean has none
     */
    public BeanMemberDef getMember(String memberName) {
        return mMembers.get(memberName);
    }
}
