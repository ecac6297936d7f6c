/*
 * Describes one relationship type read from a descriptor element: its name, origin and target
 * member definitions, cardinality text, mutability flag and description, plus the owning
 * application. readFromDescriptor fills these in a fixed order and must run before any getter is
 * used. The origin and target MemberTypeDef objects are handed this instance so they can refer
 * back to it. Cardinality is stored as raw text and converted to a Cardinality only when
 * getCardinality is called.
 */
package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.common.util.SfTypeXmlHelper;
import com.jalvinex.sf.server.common.relationship.Cardinality;

import java.io.Serializable;

import org.w3c.dom.Element;

public class RelationshipTypeDef implements Serializable
{

    private static final long serialVersionUID = -6024365542879759517L;
    private ApplicationDef mApplicationDef;

    private String mRelationshipTypeName;

    private MemberTypeDef mOriginMemberDef;
    private MemberTypeDef mTargetMemberDef;
    /**
     * Raw cardinality text exactly as found in the descriptor; it is interpreted only in
     * getCardinality.
     */
    private String mCardinality;
    /**
     * Set only by presence of the mutable element; see readMutableFromXML.
     */
    private boolean mMutable;
    private String mDescription;

    /**
     * The member definitions receive this object before cardinality, mutability and description
     * are read. Anything they read from it during their own readFromDescriptor sees only the
     * application and name set so far, so moving these steps changes what they observe.
     */
    public void readFromDescriptor(ApplicationDef applicationDef, Element elRelationshipType)
    {
        mApplicationDef = applicationDef;
        readRelationshipTypeNameFromXml(elRelationshipType);
        readOriginTypeDefFromXml(elRelationshipType);
        readTargetTypeDefFromXml(elRelationshipType);
        readCardinalityFromXml(elRelationshipType);
        readMutableFromXML(elRelationshipType);
        readDescriptionFromXml(elRelationshipType);
    }

    /**
     * Return the application that uses this relationship-type.
     */
    public ApplicationDef getApplicationDef()
    {
        return mApplicationDef;
    }

    /**
     * Return the name of this relationship-type
     */
    public String getRelationshipTypeName()
    {
        return mRelationshipTypeName;
    }

    /**
     * Return the description of this relationship-type
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Return the source type
     */
    public MemberTypeDef getOriginTypeDef()
    {
        return mOriginMemberDef;
    }

    /**
     * Return the target type
     */
    public MemberTypeDef getTargetTypeDef()
    {
        return mTargetMemberDef;
    }

    /**
     * Return the cardinality
     */
    public Cardinality getCardinality()
    {
        // Conversion happens on every call, with Cardinality.MANY_TO_MANY passed as the fallback
        // argument alongside the stored text.
        return Cardinality.getCardinality(mCardinality, Cardinality.MANY_TO_MANY);
    }

    /**
     * Return whether this relationship-type is mutable
     */
    public boolean isMutable()
    {
        return mMutable;
    }

    // /////////////////////////////////////////////////////////////////////
    // Static Methods / Attributes
    // /////////////////////////////////////////////////////////////////////

    public class Tag
    {
        public static final String RELATIONSHIP_TYPE_NAME = "relationship-type-name";
        public static final String ORIGIN_MEMBER = "origin-member";
        public static final String TARGET_MEMBER = "target-member";
        public static final String CARDINALITY = "cardinality";
        public static final String MUTABLE = "mutable";
        public static final String DESCRIPTION = "description";
    }

    private void readRelationshipTypeNameFromXml(Element elRelationshipType)
    {
        mRelationshipTypeName = SfTypeXmlHelper.getChildElementText(elRelationshipType,
            Tag.RELATIONSHIP_TYPE_NAME, "SfName");
    }

    private void readOriginTypeDefFromXml(Element elRelationshipType)
    {
        // A fresh MemberTypeDef is built on each read. elOrigin is whatever getFirstChildOfType
        // returns, which can be null when the element is absent, as the mutable check relies on;
        // that value goes to the member definition unchanged.
        mOriginMemberDef = new MemberTypeDef("origin");
        Element elOrigin = XmlHelper.getFirstChildOfType(elRelationshipType,
            Tag.ORIGIN_MEMBER);
        mOriginMemberDef.readFromDescriptor(this, "origin", elOrigin);
    }

    private void readTargetTypeDefFromXml(Element elRelationshipType)
    {
        // Same steps as the origin side, with the label "target" and the target-member element.
        mTargetMemberDef = new MemberTypeDef("target");
        Element elTarget = XmlHelper.getFirstChildOfType(elRelationshipType,
            Tag.TARGET_MEMBER);
        mTargetMemberDef.readFromDescriptor(this, "target", elTarget);
    }

    private void readCardinalityFromXml(Element elRelationshipType)
    {
        mCardinality = XmlHelper.getChildElementText(elRelationshipType, Tag.CARDINALITY);
    }

    private void readMutableFromXML(Element elRelationshipType)
    {
        // Only presence counts. An empty mutable element gives true and a missing one gives false,
        // while content such as "false" inside the element would still give true.
        mMutable = XmlHelper.getFirstChildOfType(elRelationshipType, Tag.MUTABLE) != null;
    }

    private void readDescriptionFromXml(Element elRelationshipType)
    {
        mDescription = XmlHelper.getChildElementText(elRelationshipType, Tag.DESCRIPTION);
    }
}
