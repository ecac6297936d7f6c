package com.galroto.ctf.dataobject.field;

import java.io.Serializable;
import java.util.Date;

/**
 * One field of a folder (tracker, document folder, ...) as read by the field queries. Each
 * constructor fills the subset its query selects; the other values stay null, false or 0.
 */
public class FieldData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String projectId;
    private String folderId;
    private String name;
    private String displayType;
    private int displaySize;
    private int displayLines;
    private boolean required;
    private boolean disabled;
    private boolean hiddenOnCreate;
    private String userFilter;
    /**
     * The id of the parent field, or null.
     */
    private String parentField;
    private String pattern;
    private Date dateCreated;
    private Date dateLastModified;
    private String createdByUsername;
    private String createdByFullName;
    private String lastModifiedByUsername;
    private String lastModifiedByFullName;
    private String defaultTextValue;
    /**
     * The folder path within the project.
     */
    private String folderPath;
    /**
     * The path of the project the folder belongs to.
     */
    private String projectPath;
    private String memberName;
    private String valueType;
    private int version;
    private String helpText;

    /**
     * All values of a field, with its creator, last modifier, folder and project. The query passes
     * the parent field id twice; the last argument repeats parentField.
     */
    public FieldData(String id, String folderId, String name, String displayType, int displaySize, int displayLines, boolean required, boolean disabled, boolean hiddenOnCreate, String userFilter, String parentField, String pattern, Date dateCreated, Date dateLastModified, String createdByUsername, String createdByFullName, String lastModifiedByUsername, String lastModifiedByFullName, String defaultTextValue, String folderPath, String projectPath, String memberName, String valueType, int version, String helpText, String parentFieldId) {
        this.id = id;
        this.folderId = folderId;
        this.name = name;
        this.displayType = displayType;
        this.displaySize = displaySize;
        this.displayLines = displayLines;
        this.required = required;
        this.disabled = disabled;
        this.hiddenOnCreate = hiddenOnCreate;
        this.userFilter = userFilter;
        this.parentField = parentField;
        this.pattern = pattern;
        this.dateCreated = dateCreated;
        this.dateLastModified = dateLastModified;
        this.createdByUsername = createdByUsername;
        this.createdByFullName = createdByFullName;
        this.lastModifiedByUsername = lastModifiedByUsername;
        this.lastModifiedByFullName = lastModifiedByFullName;
        this.defaultTextValue = defaultTextValue;
        this.folderPath = folderPath;
        this.projectPath = projectPath;
        this.memberName = memberName;
        this.valueType = valueType;
        this.version = version;
        this.helpText = helpText;
    }

    /**
     * The values of a flex field.
     */
    public FieldData(String id, String name, String memberName, String displayType) {
        this.id = id;
        this.name = name;
        this.memberName = memberName;
        this.displayType = displayType;
    }

    /**
     * The values of a flex field with its folder and project.
     */
    public FieldData(String id, String projectId, String folderId, String name, String memberName, String displayType) {
        this.id = id;
        this.projectId = projectId;
        this.folderId = folderId;
        this.name = name;
        this.memberName = memberName;
        this.displayType = displayType;
    }

    /**
     * An effort field of a tracker, read by a native query that returns the disabled flag as text
     * ("true" or "false").
     */
    public FieldData(String id, String name, String folderId, String folderPath, boolean disabled) {
        this.id = id;
        this.name = name;
        this.folderId = folderId;
        this.folderPath = folderPath;
        this.disabled = disabled;
    }

    /**
     * An effort field of a tracker, read by a native query that returns the disabled flag as text
     * ("true" or "false").
     */
    public FieldData(String id, String name, String folderId, String folderPath, String disabled) {
        this.id = id;
        this.name = name;
        this.folderId = folderId;
        this.folderPath = folderPath;
        this.disabled = Boolean.parseBoolean(disabled);
    }

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayType() {
        return displayType;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public int getDisplayLines() {
        return displayLines;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isHiddenOnCreate() {
        return hiddenOnCreate;
    }

    public String getUserFilter() {
        return userFilter;
    }

    public String getParentField() {
        return parentField;
    }

    public String getPattern() {
        return pattern;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public String getCreatedByUsername() {
        return createdByUsername;
    }

    public String getCreatedByFullName() {
        return createdByFullName;
    }

    public String getLastModifiedByUsername() {
        return lastModifiedByUsername;
    }

    public String getLastModifiedByFullName() {
        return lastModifiedByFullName;
    }

    public String getDefaultTextValue() {
        return defaultTextValue;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getValueType() {
        return valueType;
    }

    public int getVersion() {
        return version;
    }

    public String getHelpText() {
        return helpText;
    }
}
