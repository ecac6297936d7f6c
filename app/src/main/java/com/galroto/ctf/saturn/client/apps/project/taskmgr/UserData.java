package com.galroto.ctf.saturn.client.apps.project.taskmgr;

/**
 * A user a task can be assigned to, as an option of the assignee list: the value is the user id
 * and the label the user's full name.
 */
public class UserData
{
    private String mValue;

    private String mLabel;

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public void setLabel(String label)
    {
        mLabel = label;
    }
}
