package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.common.util.SfTypeXmlHelper;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Definition class for a member type of a relationship type.
 */
public class MemberTypeDef implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 6801246781005786997L;
    // types
    public static final String ORIGIN_TYPE = "origin";

    public static final String TARGET_TYPE = "target";

    // RT definition
    private RelationshipTypeDef mRelationshipTypeDef;

    // Object type definition
    private String mTypeName;

    // Permissions
    private String mViewPermission;

    private String mModifyPermission;

    // Applied to source or target
    private String mType;

    /**
     * Class containing XML tag names.
     */
    public class Tag {

        /** Origin Type */
        public static final String ORIGIN_TYPE = "origin-type";
        
        /** Target Type */
        public static final String TARGET_TYPE = "target-type";

        /** Item Type Name */
        public static final String ITEM_TYPE_NAME = "item-type-name";

        /** View permission */
        public static final String VIEW_PERMISSION = "view-permission";

        /** Modify permission */
        public static final String MODIFY_PERMISSION = "modify-permission";
    }

    /**
     * Creates a new instance of MemberTypeDef
     *
     * @param type
     *            the type of relationship
     */
    public MemberTypeDef(String type) {
        // Only the type is set here; the other fields stay null until readFromDescriptor runs.
        mType = type;
    }

    /**
     * Reads from the XML.
     *
     * @param relationshipTypeDef
     *            the RT definition
     * @param type
     *            the type of object being referenced
     * @param elMemberType
     *            the &lt;member-type&gt; tag
     */
    public void readFromDescriptor(RelationshipTypeDef relationshipTypeDef, String type, Element elMemberType) {
        mRelationshipTypeDef = relationshipTypeDef;
        // Replaces the type given to the constructor.
        mType = type;
        readTypeNameFromXml(elMemberType);
        readViewPermissionFromXml(elMemberType);
        readModifyPermissionFromXml(elMemberType);
    }

    /**
     * Returns the corresponding RelationshipTypeDef.
     * 
     * @return the corresponding RelationshipTypeDef
     */
    public RelationshipTypeDef getRelationshipTypeDef() {
        return mRelationshipTypeDef;
    }

    /**
     * Returns this member's type name.
     * 
     * @return this member's type name
     */
    public String getTypeName() {
        return mTypeName;
    }

    /**
     * Returns the view permission.
     * 
     * @return The view permission.
     */
    public String getViewPermission() {
        return mViewPermission;
    }

    /**
     * Returns the modify permission.
     *
     * @return The modify permission.
     */
    public String getModifyPermission() {
        return mModifyPermission;
    }

    /**
     * Reads the type of object we are referencing.
     *
     * @param elMemberType
     *            the <member-type> tag
     */
    private void readTypeNameFromXml(Element elMemberType) {
        // Read through SfTypeXmlHelper with the "String" argument, unlike the permissions, which
        // use XmlHelper.
        mTypeName = SfTypeXmlHelper.getChildElementText(elMemberType, Tag.ITEM_TYPE_NAME, "String");
    }

    /**
     * Reads the view permission from the XML.
     * 
     * @param elMemberType
     *            the <member-type> tag
     */
    private void readViewPermissionFromXml(Element elMemberType) {
        mViewPermission = XmlHelper.getChildElementText(elMemberType, Tag.VIEW_PERMISSION);
    }

    /**
     * Reads the modify permission from the XML.
     * 
     * @param elMemberType
     *            the <member-type> tag
     */
    private void readModifyPermissionFromXml(Element elMemberType) {
        mModifyPermission = XmlHelper.getChildElementText(elMemberType, Tag.MODIFY_PERMISSION);
    }

}
