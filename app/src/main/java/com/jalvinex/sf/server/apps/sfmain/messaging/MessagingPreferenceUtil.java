package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;

/**
 * The character sets and transfer encodings of outgoing mail. Text holding multibyte characters
 * is sent in the multibyte character set of the site (UTF-8 unless configured otherwise), base64
 * encoded; other text is sent as UTF-8, quoted-printable encoded.
 */
public class MessagingPreferenceUtil {

    /** The character set used when the site configures none for multibyte mail. */
    private static final String DEFAULT_MULTIBYTE_ENCODING = "UTF-8";

    private MessagingPreferenceUtil() {
    }

    /**
     * @return the character set of mail text holding multibyte characters
     */
    public static String getMultibyteEncodingString() {
        String encoding = SfConfiguration.getConfiguration().getMailCharacterEncodingMultibyte();
        return StringUtil.isEmpty(encoding) ? DEFAULT_MULTIBYTE_ENCODING : encoding;
    }

    /**
     * @return the character set of mail text without multibyte characters
     */
    public static String getUnicodeEncodingString() {
        return "UTF-8";
    }

    /**
     * @return the transfer encoding of mail text holding multibyte characters
     */
    public static String getContentTransferEncodingMultibyte() {
        return "base64";
    }

    /**
     * @return the transfer encoding of mail text without multibyte characters
     */
    public static String getContentTransferEncodingText() {
        return "quoted-printable";
    }
}
