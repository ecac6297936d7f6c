package com.jalvinex.sf.server.services.user;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a preference is requested that does not exist.
 */
public class NoSuchUserPreferenceException extends SfApplicationException
{
    /**
     * Fixed so serialized instances stay readable; altering it breaks deserialization of ones
     * already written.
     */
    private static final long serialVersionUID = -6653537973271772698L;

    /**
     * The preference name is appended unquoted, so name "theme" gives the message "Preference does
     * not exist: theme".
     */
    private static final String CODE_NO_SUCH_PREFERENCE = "Preference does not exist: ";

    /**
     * Creates a new <code>NoSuchUserPreferenceException</code> instance for
     * the given preference name.
     *
     * @param preferenceName The name of the missing preference.
     */
    public NoSuchUserPreferenceException(final String preferenceName)
    {
        super(CODE_NO_SUCH_PREFERENCE + preferenceName);
    }

    /**
     * Creates a new <code>NoSuchUserPreferenceException</code> instance for
     * the given preference name and exception.
     *
     * @param preferenceName The name of the missing preference.
     * @param e              The original exception.
     */
    public NoSuchUserPreferenceException(final String preferenceName, final Exception e)
    {
        super(CODE_NO_SUCH_PREFERENCE + preferenceName, e);
    }
}
