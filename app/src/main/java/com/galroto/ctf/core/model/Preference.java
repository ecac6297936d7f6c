package com.galroto.ctf.core.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.validation.constraints.NotNull;

/**
 * Entity representing a stored preference.
 * <p>
 * A preference can apply to the whole application, to a user, to a folder, or
 * to a user within a folder, e.g. sort order, last accessed tabs or field list.
 */
@Entity
@NamedQueries({ @NamedQuery(name = Preference.BY_ALL, query = "SELECT o FROM Preference o WHERE o.objectType = :objectType AND o.preferenceName = :preferenceName AND o.associatedUser = :userId AND o.associatedFolder = :folderId"),
        @NamedQuery(name = Preference.BY_FOLDER, query = "SELECT o FROM Preference o WHERE o.objectType = :objectType AND o.preferenceName = :preferenceName AND o.associatedFolder = :folderId AND o.associatedUser = '---'"),
        @NamedQuery(name = Preference.BY_USER, query = "SELECT o FROM Preference o WHERE o.objectType = :objectType AND o.preferenceName = :preferenceName AND o.associatedUser = :userId AND o.associatedFolder = '---'"),
        @NamedQuery(name = Preference.BY_APPLICATION, query = "SELECT o FROM Preference o WHERE o.objectType = :objectType AND o.preferenceName = :preferenceName AND o.associatedUser = '---' AND o.associatedFolder = '---'") })
@SuppressWarnings("serial")
public class Preference implements Serializable {
    // BY_ALL requires a concrete user and folder. The other queries fix the unused scope to '---'.
    // A NULL user_id or folder_id matches none of the four queries, because an equality test with
    // NULL is never true.
    public static final String BY_ALL = "Preference.findByAll";
    public static final String BY_FOLDER = "Preference.findByFolder";
    public static final String BY_USER = "Preference.findByUser";
    public static final String BY_APPLICATION = "Preference.findByApplication";
    // Changing this value stops previously serialized instances from deserializing.
    private static final long serialVersionUID = -3081635311014226993L;

    /**
     * Primary key of an Preference.
     */
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    /**
     * Associated user of Preference. '---' when the preference is not tied to a user.
     */
    @Column(name = "user_id")
    private String associatedUser;

    /**
     * Associated folder of Preference. '---' when the preference is not tied to a folder.
     */
    @Column(name = "folder_id")
    private String associatedFolder;

    /**
     * Preference type.
     */
    @Column(name = "object_type")
    private String objectType;

    /**
     * Preference name.
     */
    @Column(name = "name")
    private String preferenceName;

    /**
     * Preference value.
     */
    @Column(name = "value")
    private byte[] preferenceValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssociatedUser() {
        return associatedUser;
    }

    public void setAssociatedUser(String userId) {
        this.associatedUser = userId;
    }

    public String getAssociatedFolder() {
        return associatedFolder;
    }

    public void setAssociatedFolder(String folderId) {
        this.associatedFolder = folderId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getPreferenceName() {
        return preferenceName;
    }

    public void setPreferenceName(String name) {
        this.preferenceName = name;
    }

    // This returns the stored array itself, so changes made by the caller reach the entity.
    public byte[] getPreferenceValue() {
        return preferenceValue;
    }

    // The passed array is kept as-is rather than copied.
    public void setPreferenceValue(byte[] value) {
        this.preferenceValue = value;
    }
}
