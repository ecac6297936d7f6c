/*
 * Field value as edited in the form: a FieldValueDO plus the UI key FieldAction copies from the
 * form, letting values be told apart before they have stored ids.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.server.services.field.FieldValueDO;

public class FieldValueBean
    extends FieldValueDO
{

	private static final long serialVersionUID = -5594655448007970890L;

	private String mUiKey = null; // For new values no Id is present. Need to assign new Id

    public static final String DUMMY_KEY_PREFIX = "dmmy";

    public FieldValueBean()
    {
    }

    public String getUiKey()
    {
        return mUiKey;
    }

    public void setUiKey(String key)
    {
        mUiKey = key;
    }

    /**
     * Equal only for the same concrete class, equal under FieldValueDO.equals, and equal UI keys,
     * two null keys counting as equal.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == null)
        {
            return false;
        }
        if (this.getClass() != object.getClass())
        {
            return false;
        }

        FieldValueBean otherDO = (FieldValueBean) object;
        boolean equals = false;
        if (super.equals(otherDO) && ((getUiKey() == null && otherDO.getUiKey() == null) || (getUiKey() != null && getUiKey().equals(
                otherDO.getUiKey()))))
        {
            equals = true;
        }
        return equals;
    }

    @Override
    public int hashCode()
    {
        // Hashing only the parent's state stays consistent, because equal beans must already be
        // equal under the parent's equals.
        return super.hashCode();
    }
}
