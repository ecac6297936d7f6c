package com.jalvinex.sf.client.taglib.sf;

/**
 * A button tag that is always rendered disabled.
 */
public class DummyButtonTag extends ButtonTag
{

    public DummyButtonTag()
    {
    }

    /**
     * Ignores any disable attribute given to the tag.
     */
    @Override
    public String getDisable()
    {
        return "true";
    }

    private static final long serialVersionUID = -536514506755488391L;
}
