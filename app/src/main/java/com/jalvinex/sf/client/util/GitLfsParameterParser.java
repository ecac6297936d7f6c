package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.services.scm.InvalidLfsParameterException;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains methods help uniform LFS parameter format
 */
public class GitLfsParameterParser {
    /**
     * Verify input format is valid for LfsEnabled and return
     * standard format
     * @param in
     *      input LfsEnabled
     * @return 
     *      standard format "true", "false"
     * @throws InvalidLfsParameterException
     */
    public static String parseLfsEnabled(String in) throws InvalidLfsParameterException {
        // Null, empty and whitespace-only input all count as disabled.
        if (StringUtils.isBlank(in)) {
            return "false";
        }
        in = in.trim().toLowerCase();
        // Matching is case-insensitive after trimming, so " TRUE " returns "true".
        if (in.equals("true") || in.equals("false")) {
            return in;
        } else {
            // invalid
            throw new InvalidLfsParameterException("Invalid LfsEnabled status");
        }
    }

    /**
     * Verify input format is valid for LfsMaxObjectSize and return
     * standard format
     * @param in
     *      input LfsMaxObjectSize
     * @return 
     *      standard format "[number][m|k|g]", "UNLIMITED", "READ_ONLY"
     * @throws InvalidLfsParameterException
     */
    public static String parseLfsMaxObjectSize(String in) throws InvalidLfsParameterException {
        if (StringUtils.isBlank(in)) {
            return "READ_ONLY";
        }
        in = in.trim().toUpperCase();
        // "0" and "-1" are accepted as numeric aliases for the keywords.
        if (in.equals("READ_ONLY") || in.equals("0")) {
            return "READ_ONLY";
        }
        if (in.equals("UNLIMITED") || in.equals("-1")) {
            return "UNLIMITED";
        }
        int len = in.length();
        // Input is non-blank here, so len is at least 1. The suffix is lowercased again, so "100M"
        // returns "100m".
        String suffix = in.substring(len-1,len).toLowerCase();
        if (suffix.equals("k") || suffix.equals("m") || suffix.equals("g")) {
            // valid
            try {
                // A bare suffix such as "m" parses an empty string, fails, and reaches the final
                // throw.
                int size = Integer.parseInt(in.substring(0, len-1));
                // Accepted range is -1 to 9999. This exception is not a NumberFormatException, so
                // it propagates, e.g. for "10000g".
                if (size < -1 || size >= 10000) {
                    throw new InvalidLfsParameterException(String.format("LfsMaxObjectSize out of range %s", in));
                }
                // Rebuilding from the int drops leading zeros: "007k" returns "7k".
                return size + suffix;
            } catch (NumberFormatException e) {
                // failed to parse number
            }
        }
        //invalid parameter
        throw new InvalidLfsParameterException(String.format("Unable to parse LfsMaxObjectSize %s", in));
    }
}
