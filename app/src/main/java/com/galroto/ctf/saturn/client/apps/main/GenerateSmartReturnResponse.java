/*
 * Holds a single string key, stored and returned unchanged.
 */
package com.galroto.ctf.saturn.client.apps.main;

public class GenerateSmartReturnResponse
{
    private String mKey;

    public String getKey()
    {
        return mKey;
    }

    public void setKey(String key)
    {
        mKey = key;
    }
}
