/*
 * Holds one tracker's attributes as a serializable value object that is filled by one of six
 * constructors and then read or changed through plain getters and setters. The constructors differ
 * in which fields they set. The two eleven-argument and the two seventeen-argument constructors
 * build folderPath from projectPath and folderPathString, while the five-argument and no-argument
 * ones leave it null. The String-typed variants turn flag text into booleans with
 * Boolean.parseBoolean, and one of them accepts the description as either a String or a
 * java.sql.Clob and reads it into text. No constructor sets statusValues, effortFields,
 * projectTitle or displayPosition, so those change only through their setters.
 */
package com.galroto.ctf.dataobject.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TrackerData implements Serializable {


	/**
	 * Keeping this value fixed lets previously serialized instances still deserialize after
	 * compatible field changes. Changing it makes Java serialization reject old streams with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3029241549092906423L;
	private String id;
	private String title;
	private String folderPathString;
	/**
	 * Built together with folderPathString in four constructors. The two setters below each update
	 * only their own field, so after a setter call the string and the Path can disagree.
	 */
	private Path folderPath;
	private String icon;
	private String projectPath;
	private String projectTitle;
	private String projectId;
	private String parentFolderPath;
	private String parentFolderId;
	private String description;
	private Date dateCreated;
	private Date dateLastModified;
	private String createdByUsername;
	private String createdByFullName;
	private String lastModifiedByUsername;
	private String lastModifiedByFullName;
	private int displayPosition;
	/**
	 * These flags stay false unless the eleven-argument constructors or the setters set them. The
	 * five-argument, no-argument and seventeen-argument constructors leave them at the default.
	 */
	private boolean remaingEffortDisabled;
	private boolean estimatedEffortDisabled;
	private boolean actualEffortDisabled;
	private String trackerUnitId;
    private boolean autosumForeignChildren;
	/**
	 * Both lists are stored by reference. A caller that changes a list returned by a getter
	 * changes the list this object holds.
	 */
	private List<FieldValueData> statusValues;
	private List<FieldData> effortFields;

	/**
	 * Sets only id, title, folderPathString, icon and trackerUnitId. folderPath stays null and
	 * every flag stays false.
	 */
	public TrackerData(String id, String title, String folderPathString, String icon, String trackerUnitId ) {
		this.id = id;
		this.title = title;
		this.folderPathString = folderPathString;
		this.icon = icon;
		this.trackerUnitId=trackerUnitId;
		
	}

	/**
	 * Every field keeps its Java default: null references, 0 for displayPosition and false for the
	 * flags.
	 */
	public TrackerData() {

	}

	/**
	 * The projectPath argument is combined with folderPathString into folderPath. The three effort
	 * flags are copied as given.
	 */
	public TrackerData(String id, String title, String folderPathString, String projectId, String projectPath, String parentFolderPath, String parentFolderId, String icon, boolean remaingEffortDisabled, boolean estimatedEffortDisabled, boolean actualEffortDisabled) {
		this.id = id;
		this.projectId = projectId;
		this.parentFolderPath = parentFolderPath;
		this.parentFolderId = parentFolderId;
		this.folderPathString = folderPathString;
		this.folderPath = new FolderPath(projectPath, folderPathString);
		this.title = title;
		this.icon = icon;
		this.remaingEffortDisabled = remaingEffortDisabled;
		this.estimatedEffortDisabled = estimatedEffortDisabled;
		this.actualEffortDisabled = actualEffortDisabled;
	}

	/**
	 * The description is stored exactly as passed, so null stays null here. The Object-typed
	 * variant below turns a null description into an empty string.
	 */
	public TrackerData(String id, String title, String description, String folderPathString, String projectId, String projectPath, String parentFolderPath, String parentFolderId, Date dateCreated, Date dateLastModified, String createdByUsername, String createdByFullName, String lastModifiedByUsername, String lastModifiedByFullName, String icon, String trackerUnitId, boolean autosumForeignChildren) {
		this.id = id;
        this.projectId = projectId;
        this.parentFolderPath = parentFolderPath;
        this.parentFolderId = parentFolderId;
        this.folderPathString = folderPathString;
        this.folderPath = new FolderPath(projectPath, folderPathString);
        this.title = title;
        this.description = description;
        this.dateCreated = dateCreated;
        this.dateLastModified = dateLastModified;
        this.createdByUsername = createdByUsername;
        this.createdByFullName = createdByFullName;
        this.lastModifiedByUsername = lastModifiedByUsername;
        this.lastModifiedByFullName = lastModifiedByFullName;
        this.icon = icon;
        this.trackerUnitId=trackerUnitId;
        this.autosumForeignChildren=autosumForeignChildren;
	}


   /**
    * Boolean.parseBoolean returns true only for "true" in any letter case. For example, "TRUE"
    * gives true, while "1", "yes" and null all give false.
    */
   public TrackerData(String id, String title, String folderPathString, String projectId, String projectPath, String parentFolderPath, String parentFolderId, String icon, String remaingEffortDisabled, String estimatedEffortDisabled, String actualEffortDisabled) {
        this.id = id;
        this.projectId = projectId;
        this.parentFolderPath = parentFolderPath;
        this.parentFolderId = parentFolderId;
        this.folderPathString = folderPathString;
        this.folderPath = new FolderPath(projectPath, folderPathString);
        this.title = title;
        this.icon = icon;
        this.remaingEffortDisabled = Boolean.parseBoolean(remaingEffortDisabled);
        this.estimatedEffortDisabled = Boolean.parseBoolean(estimatedEffortDisabled);
        this.actualEffortDisabled = Boolean.parseBoolean(actualEffortDisabled);
    }

	/**
	 * The description arrives as an Object, so the same constructor can take either a String or a
	 * java.sql.Clob column value. Any other non-null type makes construction fail.
	 */
	public TrackerData(String id, String title, Object description, String folderPathString, String projectId, String projectPath, String parentFolderPath, String parentFolderId, Date dateCreated, Date dateLastModified, String createdByUsername, String createdByFullName, String lastModifiedByUsername, String lastModifiedByFullName, String icon, String trackerUnitId, String autosumForeignChildren) {
	    this.id = id;
	    this.projectId = projectId;
	    this.parentFolderPath = parentFolderPath;
	    this.parentFolderId = parentFolderId;
	    this.folderPathString = folderPathString;
	    this.folderPath = new FolderPath(projectPath, folderPathString);
	    this.title = title;
		// The builder starts empty, so a null description ends up stored as "" rather than null.
		StringBuilder stringBuilder = new StringBuilder();
		if (description != null) {
			if (description instanceof String) {
				stringBuilder.append(description.toString());
			}
			else if (description instanceof java.sql.Clob) {
				// Try-with-resources closes the reader both after a full read and when reading
				// fails.
				try (BufferedReader br = new BufferedReader(((java.sql.Clob) description).getCharacterStream())) {
					String line;
					while (null != (line = br.readLine())) {
						// readLine strips \n, \r\n or \r, and each line then gets the platform
						// separator back, including the last one. For example, a Clob holding
						// "a\nb" becomes "a" + sep + "b" + sep.
						stringBuilder.append(line).append(System.lineSeparator());
					}
				}
				catch (Exception e) {
					throw new SfSystemException("Error while reading the CLOB", e);
				}
			}
			else {
				// Rejects any other non-null type, for example a byte array, instead of storing a
				// text conversion of it.
				throw new SfSystemException("Unknown column type");
			}
		}
		this.description = stringBuilder.toString();
	    this.dateCreated = dateCreated;
	    this.dateLastModified = dateLastModified;
	    this.createdByUsername = createdByUsername;
	    this.createdByFullName = createdByFullName;
	    this.lastModifiedByUsername = lastModifiedByUsername;
	    this.lastModifiedByFullName = lastModifiedByFullName;
	    this.icon = icon;
	    this.trackerUnitId=trackerUnitId;
	    // The same parse rule applies as for the effort flags: only "true" in any case gives true.
	    this.autosumForeignChildren=Boolean.parseBoolean(autosumForeignChildren);
	}

    public List<FieldData> getEffortFields() {
        return effortFields;
    }

    public void setEffortFields(List<FieldData> effortFields) {
        this.effortFields = effortFields;
    }
    public String getFolderPathString() {
		return folderPathString;
	}

	/**
	 * This does not rebuild folderPath.
	 */
	public void setFolderPathString(String folderPathString) {
		this.folderPathString = folderPathString;
	}

	public Path getFolderPath() {
		return folderPath;
	}

	/**
	 * This does not update folderPathString.
	 */
	public void setFolderPath(Path folderPath) {
		this.folderPath = folderPath;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<FieldValueData> getStatusValues() {
		return statusValues;
	}

	public void setStatusValues(List<FieldValueData> statusValues) {
		this.statusValues = statusValues;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }


    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getParentFolderPath() {
        return parentFolderPath;
    }

    public void setParentFolderPath(String parentFolderPath) {
        this.parentFolderPath = parentFolderPath;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The value is stored as given, so null is possible here, unlike after the Object-description
     * constructor.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public String getCreatedByUsername() {
        return createdByUsername;
    }

    public void setCreatedByUsername(String createdByUsername) {
        this.createdByUsername = createdByUsername;
    }

    public String getCreatedByFullName() {
        return createdByFullName;
    }

    public void setCreatedByFullName(String createdByFullName) {
        this.createdByFullName = createdByFullName;
    }

    public String getLastModifiedByUsername() {
        return lastModifiedByUsername;
    }

    public void setLastModifiedByUsername(String lastModifiedByUsername) {
        this.lastModifiedByUsername = lastModifiedByUsername;
    }

    public String getLastModifiedByFullName() {
        return lastModifiedByFullName;
    }

    public void setLastModifiedByFullName(String lastModifiedByFullName) {
        this.lastModifiedByFullName = lastModifiedByFullName;
    }

    public int getDisplayPosition() {
        return displayPosition;
    }

    /**
     * Only this setter sets the position; every constructor leaves it at 0.
     */
    public void setDisplayPosition(int displayPosition) {
        this.displayPosition = displayPosition;
    }

    public String getTrackerUnitId() {
        return trackerUnitId;
    }

    public void setTrackerUnitId(String trackerUnitId) {
        this.trackerUnitId = trackerUnitId;
    }

    public boolean isAutosumForeignChildren() {
        return autosumForeignChildren;
    }

    public void setAutosumForeignChildren(boolean autosumForeignChildren) {
        this.autosumForeignChildren = autosumForeignChildren;
    }

    /**
     * Reports the flag as stored, whether it came from a constructor argument, a parsed string or
     * this setter.
     */
    public boolean isRemaingEffortDisabled() {
        return remaingEffortDisabled;
    }

    public void setRemaingEffortDisabled(boolean remaingEffortDisabled) {
        this.remaingEffortDisabled = remaingEffortDisabled;
    }

    public boolean isEstimatedEffortDisabled() {
        return estimatedEffortDisabled;
    }

    public void setEstimatedEffortDisabled(boolean estimatedEffortDisabled) {
        this.estimatedEffortDisabled = estimatedEffortDisabled;
    }

    public boolean isActualEffortDisabled() {
        return actualEffortDisabled;
    }

    public void setActualEffortDisabled(boolean actualEffortDisabled) {
        this.actualEffortDisabled = actualEffortDisabled;
    }
}
