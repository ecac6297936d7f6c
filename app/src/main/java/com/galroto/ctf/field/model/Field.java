/*
 * Maps rows of the "field" table to a JPA entity and declares the named JPQL queries that look
 * fields up by folder, name, member name, parent and display type. Ids come from a custom string
 * sequence generator. The audit members (creator, modifier, dates, version, deleted flag) override
 * CTFObject, so code that works on CTFObject sees this entity's stored values. Deletion is a soft
 * flag, and most of the queries filter on it.
 */
package com.galroto.ctf.field.model;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.core.model.Folder;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * The persistent class for the FIELD table.
 * 
 */
@Entity
@Table(name = "field")
@NamedQueries({
        // All queries except findFlexibleFieldsByFolderId and
        // findFieldNamesByFolderIdAndDisplayType add "deleted = false", so rows from those two
        // include soft-deleted fields. findAllFields builds FieldData through a constructor
        // expression and inner-joins creator and modifier to JPAUser, so a field whose user id has
        // no matching JPAUser row is left out. It sorts oldest first by creation date.
        // findByFolderIdWithMemberNames matches with LIKE, so the caller's memberName argument can
        // carry wildcards. findSimpleDisabledFieldListInternal also skips fields in deleted
        // folders.
        @NamedQuery(name = "Field.findByFolderAndName" , query = "SELECT f FROM Field f WHERE f.folder= :folder AND f.name= :name AND f.deleted = false"),
        @NamedQuery(name = "Field.findByFolderAndMemberName" , query = "SELECT f FROM Field f WHERE f.folder=:folder AND f.memberName= :memberName AND f.deleted = false"),
        @NamedQuery(name = "Field.findChild" , query = "SELECT f FROM Field f WHERE f.parentField = :parentField AND f.deleted = false"),
        @NamedQuery(name = "Field.findByFolderId" , query = " select f.id,"
                + "         f.folder.id,"
                + "         f.name,"
                + "         f.displayType,"
                + "         f.displaySize,"
                + "         f.displayLines,"
                + "         f.isRequired,"
                + "         f.isDisabled,"
                + "         f.isHiddenOnCreate,"
                + "         f.deleted,"
                + "         f.userFilter,"
                + "         f.parentField,"
                + "         f.pattern"
                + "  from   Field f"
                + "  where  f.folder.id = :folderId and"
                + "         f.deleted = false"),
        @NamedQuery(name = "Field.findByFolderIdWithMemberNames" , query = " select f.memberName"
                + "  from   Field f"
                + "  where  f.folder.id = :folderId and"
                + "         f.memberName like :memberName and"
                + "         f.deleted = false"),
        @NamedQuery(name = "Field.findSimpleDisabledFieldListInternal" , query = " select fold.id,"
                + "         feld.name"
                + "  from   Field feld,"
                + "         Folder fold"
                + "  where  feld.folder.id = fold.id and"
                + "         feld.folder.project.id = :projectId and"
                + "         feld.folder.deleted = false and"
                + "         feld.isDisabled = true and"
                + "         feld.deleted = false "),
        @NamedQuery(name = "Field.findAllFields" , query = " select new com.galroto.ctf.dataobject.field.FieldData("
                + "         field.id,"
                + "         field.folder.id,"
                + "         field.name,"
                + "         field.displayType,"
                + "         field.displaySize,"
                + "         field.displayLines,"
                + "         field.isRequired,"
                + "         field.isDisabled,"
                + "         field.isHiddenOnCreate,"
                + "         field.userFilter,"
                + "         field.parentField,"
                + "         field.pattern,"
                + "         field.dateCreated,"
                + "         field.dateLastModified,"
                + "         user.username,"
                + "         user.fullName,"
                + "         user2.username,"
                + "         user2.fullName,"
                + "         field.defaultTextValue,"
                + "         folder.path,"
                + "         project.path,"
                + "         field.memberName,"
                + "         field.valueType,"
                + "         field.version,"
                + "         field.helpText,"
                + "         field.parentField)"
                + "  from   Folder folder,"
                + "         Field field,"
                + "         JPAUser user,"
                + "         Project project,"
                + "         JPAUser user2"
                + "  where  field.createdBy = user.id and"
                + "         field.lastModifiedBy = user2.id and"
                + "         field.folder.id = folder.id and"
                + "         folder.project.id = project.id and"
                + "         field.folder.id = :folderId and"
                + "         field.deleted = false"
                + "         order by field.dateCreated asc "),
        @NamedQuery(name = "Field.findFlexibleFieldsByFolderId", query = " select new com.galroto.ctf.dataobject.field.FieldData ("
                + "          f.id, "
                + "          f.name, "
                + "          f.memberName, "
                + "          f.displayType"
                + "         )"
                + "  from   Field f"
                + "  where  f.folder.id = :folderId"
                + "         and f.memberName is not null"),
        @NamedQuery(name = "Field.findFieldsCountByFolderIdAndDisplayType", query = "SELECT count(f) FROM Field f WHERE f.folder.id = :folderId AND f.displayType= :displayType AND f.deleted = false"),
        @NamedQuery(name = "Field.findFieldNamesByFolderIdAndDisplayType", query = " SELECT    field.name"
                + "  FROM      Field field"
                + "  WHERE     field.folder.id = :folderId AND"
                + "            field.displayType = :displayType"),
        @NamedQuery(name = "Field.findFlexFieldsByName", query = " select new com.galroto.ctf.dataobject.field.FieldData ("
                + "          f.id, "
                + "          f.folder.project.id, "
                + "          f.folder.id, "
                + "          f.name, "
                + "          f.memberName, "
                + "          f.displayType"
                + "         )"
                + "  from   Field f"
                + "  where  f.memberName is not null"
                + "         and f.deleted = false"
                + "         and f.name= :name"),})
public class Field extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The key is a String produced by StringSequenceGenerator, which is given the sequence name
    // "field_key_seq"; the @NotNull constraint applies to it.
    @Id
    @GenericGenerator(name = "FIELD_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {@Parameter(value = "field_key_seq", name = "sequence")})
    @GeneratedValue(generator = "FIELD_SEQ")
    @NotNull
    private String id;

    // Holds a user id as a plain string rather than an association; findAllFields joins it to
    // JPAUser.id by hand.
    @Column(name="created_by_id")
    private String createdBy;
    
    // findAllFields orders by this column, so a null creation date affects where that field lands
    // in its result.
    @Column(name = "date_created")
    private Date dateCreated;
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    @Column(name = "default_text_value")
    private String defaultTextValue;

    @Column(name = "display_lines")
    private int displayLines;

    @Column(name = "display_size")
    private int displaySize;

    // The count and name-list queries match this column exactly against their displayType
    // parameter.
    @Column(name = "display_type")
    private String displayType;

    // many-to-one association to Folder
    @ManyToOne
    @JoinColumn(name = "folder_id")
    private Folder folder;
    
    
    @Column (name = "help_text")
    private String helpText;

    // Soft-delete flag: a deleted field keeps its row and is hidden only by queries that test this
    // column.
    @Column (name = "is_deleted")
    private boolean deleted;


    // Only findSimpleDisabledFieldListInternal selects on this flag; it returns folder id and
    // field name pairs for disabled fields in one project.
    @Column(name = "is_disabled")
    private boolean isDisabled;

    @Column(name = "is_hidden_on_create")
    private boolean isHiddenOnCreate;

    @Column(name = "is_required")
    private boolean isRequired;

    // Also a user id string, which findAllFields joins to a second JPAUser alias to get the
    // modifier's username and full name.
    @Column(name="last_modified_by_id")
    private String lastModifiedBy;
    
    // Fields with a non-null member name are the ones the flexible-field queries return; null
    // keeps a field out of them.
    @Column(name="member_name")
    private String memberName;
    // No @Column, so JPA maps this to a column named after the attribute. Several queries look
    // fields up by exact name match on it.
    private String name;

    // Stores the parent's id as a string; findChild matches children by comparing it with the
    // given parentField value.
    @Column(name="parent_field_id")
    private String parentField;
    private String pattern;

    @Column(name="user_filter")
    private String userFilter;

    @Column(name="value_type")
    private String valueType;
    
    // An ordinary int column with no @Version annotation, so JPA does not use it for optimistic
    // locking; callers must set it themselves.
    private int version;
    
    public Field() {
        super();
    }
    
    
    // Overrides CTFObject, so callers that see this object only as a CTFObject still get the
    // stored id.
    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public String getDefaultTextValue() {
        return this.defaultTextValue;
    }

    public void setDefaultTextValue(String defaultTextValue) {
        this.defaultTextValue = defaultTextValue;
    }

    public int getDisplayLines() {
        return this.displayLines;
    }

    public void setDisplayLines(int displayLines) {
        this.displayLines = displayLines;
    }

    public int getDisplaySize() {
        return this.displaySize;
    }

    public void setDisplaySize(int displaySize) {
        this.displaySize = displaySize;
    }

    public String getDisplayType() {
        return this.displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public Folder getFolder() {
        return this.folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }
    

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }


    @Override
    public boolean getDeleted() {
        return deleted;
    }
    
    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean getIsDisabled() {
        return this.isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public boolean getIsHiddenOnCreate() {
        return this.isHiddenOnCreate;
    }

    public void setIsHiddenOnCreate(boolean isHiddenOnCreate) {
        this.isHiddenOnCreate = isHiddenOnCreate;
    }

    public boolean getIsRequired() {
        return this.isRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    @Override
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getParentField() {
        return parentField;
    }



    public void setParentField(String parentField) {
        this.parentField = parentField;
    }



    public String getPattern() {
        return this.pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getUserFilter() {
        return this.userFilter;
    }

    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    public String getValueType() {
        return this.valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @Override
    public int getVersion() {
        return version;
    }
    
    @Override
    public void setVersion(int version) {
        this.version = version;
    }
    
    // Returns the fixed string "fild" on every call, independent of any field state.
    public String getPrefix() {
        return "fild";
    }
        
}
