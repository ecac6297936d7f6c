package com.galroto.ctf.saturn.client.apps.users;

/**
 * A user group: id, name, description, version and whether the system or a user created it.
 */
public class SimpleGroup {

    /** group id */
    private String mId;

    /** group name */
    private String mFullName;

    /** group description */
    private String mDescription;

    /** version of the group */
    private int mVersion;

    /** who created the group */
    private GroupCreationType mCreationType;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public GroupCreationType getCreationType() {
        return mCreationType;
    }

    public void setCreationType(GroupCreationType creationType) {
        mCreationType = creationType;
    }
}
