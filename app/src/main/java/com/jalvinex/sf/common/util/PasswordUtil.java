package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashing and the password rules of the site configuration.
 * <p>
 * Passwords are stored as "$pbkdf2-sha256$&lt;iterations&gt;$&lt;salt&gt;$&lt;hash&gt;" (PBKDF2 with
 * HMAC-SHA256, Base64 salt and hash). Hashes of the older MD5-crypt form "$1$&lt;salt&gt;$&lt;hash&gt;"
 * are still checked, and reported as deprecated so that they are replaced.
 */
public final class PasswordUtil {

    private static final Logger smLogger = Logger.getLogger(PasswordUtil.class);

    private static final String PBKDF2_PREFIX = "$pbkdf2-sha256$";
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int PBKDF2_ITERATIONS = 65536;
    private static final int PBKDF2_KEY_BITS = 256;
    private static final int SALT_BYTES = 16;

    private static final String MD5_CRYPT_PREFIX = "$1$";
    private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** Characters of generated passwords. */
    private static final String RANDOM_PASSWORD_CHARS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%+-_=";

    /** Site option holding the DES key (Base64, 8 bytes) of the encrypted passwords of the configuration. */
    private static final String DES_KEY_OPTION = "sfmain.configuration.password_key";

    /** Word list of the dictionary check, one word a line, in the runtime configuration directory. */
    private static final String DICTIONARY_FILE = "password-dictionary.txt";

    private static final SecureRandom smRandom = new SecureRandom();

    /** The dictionary words (lower case), read once. */
    private static Set<String> smDictionary;

    private PasswordUtil() {
    }

    /*
     * ************************ Hashes ************************
     */

    /**
     * @return the hash to store for the password, with a new random salt
     */
    public static String generatePasswordHash(char[] password) {
        byte[] salt = new byte[SALT_BYTES];
        smRandom.nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, PBKDF2_ITERATIONS);
        Base64.Encoder encoder = Base64.getEncoder();
        return PBKDF2_PREFIX + PBKDF2_ITERATIONS + "$" + encoder.encodeToString(salt) + "$"
                + encoder.encodeToString(hash);
    }

    /**
     * @param length the length of the password
     * @return the hash of a new random password that nobody knows
     */
    public static String generateRandomHashedPassword(int length) {
        char[] password = new char[length];
        for (int i = 0; i < length; i++) {
            password[i] = RANDOM_PASSWORD_CHARS.charAt(smRandom.nextInt(RANDOM_PASSWORD_CHARS.length()));
        }
        try {
            return generatePasswordHash(password);
        } finally {
            Arrays.fill(password, ' ');
        }
    }

    /**
     * @param password the password typed
     * @param hash the stored hash
     * @return true if the password is the one the hash was made of
     * @throws InvalidPasswordException if the stored value is not a password hash
     */
    public static boolean passwordMatches(char[] password, String hash) throws InvalidPasswordException {
        if (password == null || hash == null) {
            throw new InvalidPasswordException();
        }
        if (hash.startsWith(PBKDF2_PREFIX)) {
            String[] parts = hash.substring(PBKDF2_PREFIX.length()).split("\\$");
            if (parts.length != 3) {
                throw new InvalidPasswordException();
            }
            try {
                int iterations = Integer.parseInt(parts[0]);
                byte[] salt = Base64.getDecoder().decode(parts[1]);
                byte[] expected = Base64.getDecoder().decode(parts[2]);
                return MessageDigest.isEqual(expected, pbkdf2(password, salt, iterations));
            } catch (IllegalArgumentException e) {
                throw new InvalidPasswordException();
            }
        } else if (hash.startsWith(MD5_CRYPT_PREFIX)) {
            int saltEnd = hash.indexOf('$', MD5_CRYPT_PREFIX.length());
            if (saltEnd < 0) {
                throw new InvalidPasswordException();
            }
            byte[] salt = hash.substring(MD5_CRYPT_PREFIX.length(), saltEnd).getBytes(StandardCharsets.UTF_8);
            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                    md5Crypt(password, salt).getBytes(StandardCharsets.UTF_8));
        }
        throw new InvalidPasswordException();
    }

    /**
     * @return true if the hash was made with the older MD5-crypt method
     */
    public static boolean usesDeprecatedMethod(String hash) {
        return hash != null && hash.startsWith(MD5_CRYPT_PREFIX);
    }

    /**
     * @return true if the text has the form of a password hash
     */
    public static boolean isValidEncryptedPassword(String hash) {
        if (hash == null) {
            return false;
        }
        if (hash.startsWith(PBKDF2_PREFIX)) {
            return hash.substring(PBKDF2_PREFIX.length()).split("\\$").length == 3;
        }
        return hash.startsWith(MD5_CRYPT_PREFIX) && hash.indexOf('$', MD5_CRYPT_PREFIX.length()) > 0;
    }

    /**
     * The MD5-crypt method: "$1$" followed by the salt (up to 8 bytes), "$" and 22 characters of
     * hash.
     *
     * @param password the password
     * @param saltBytes the salt
     * @return the MD5-crypt hash
     */
    public static String md5Crypt(char[] password, byte[] saltBytes) {
        byte[] pw = toBytes(password);
        byte[] salt = Arrays.copyOf(saltBytes, Math.min(8, saltBytes.length));
        for (int i = 0; i < salt.length; i++) {
            if (salt[i] == '$') {
                salt = Arrays.copyOf(salt, i);
                break;
            }
        }
        byte[] magic = MD5_CRYPT_PREFIX.getBytes(StandardCharsets.US_ASCII);
        MessageDigest ctx = md5();
        ctx.update(pw);
        ctx.update(magic);
        ctx.update(salt);

        MessageDigest alternate = md5();
        alternate.update(pw);
        alternate.update(salt);
        alternate.update(pw);
        byte[] finalState = alternate.digest();
        for (int left = pw.length; left > 0; left -= 16) {
            ctx.update(finalState, 0, Math.min(16, left));
        }
        Arrays.fill(finalState, (byte) 0);
        for (int i = pw.length; i != 0; i >>>= 1) {
            if ((i & 1) != 0) {
                ctx.update(finalState, 0, 1);
            } else {
                ctx.update(pw, 0, 1);
            }
        }
        finalState = ctx.digest();

        for (int i = 0; i < 1000; i++) {
            MessageDigest round = md5();
            if ((i & 1) != 0) {
                round.update(pw);
            } else {
                round.update(finalState, 0, 16);
            }
            if (i % 3 != 0) {
                round.update(salt);
            }
            if (i % 7 != 0) {
                round.update(pw);
            }
            if ((i & 1) != 0) {
                round.update(finalState, 0, 16);
            } else {
                round.update(pw);
            }
            finalState = round.digest();
        }

        StringBuilder result = new StringBuilder(MD5_CRYPT_PREFIX);
        result.append(new String(salt, StandardCharsets.ISO_8859_1)).append('$');
        to64(result, (b(finalState[0]) << 16) | (b(finalState[6]) << 8) | b(finalState[12]), 4);
        to64(result, (b(finalState[1]) << 16) | (b(finalState[7]) << 8) | b(finalState[13]), 4);
        to64(result, (b(finalState[2]) << 16) | (b(finalState[8]) << 8) | b(finalState[14]), 4);
        to64(result, (b(finalState[3]) << 16) | (b(finalState[9]) << 8) | b(finalState[15]), 4);
        to64(result, (b(finalState[4]) << 16) | (b(finalState[10]) << 8) | b(finalState[5]), 4);
        to64(result, b(finalState[11]), 2);
        return result.toString();
    }

    /**
     * Decrypts a password kept encrypted in the site configuration (DES, Base64). The key is the
     * site option "sfmain.configuration.password_key" (Base64 of 8 bytes).
     *
     * @param encryptedPassword the encrypted password, may be null
     * @return the password, or null when there is none or it cannot be decrypted
     */
    public static String decryptDESPassword(String encryptedPassword) {
        if (StringUtil.isEmpty(encryptedPassword)) {
            return null;
        }
        String key = SfGlobalOptionsManager.getOptions().getOption(DES_KEY_OPTION);
        if (StringUtil.isEmpty(key)) {
            smLogger.error("No key (site option " + DES_KEY_OPTION + ") to decrypt the configured password");
            return null;
        }
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(Base64.getDecoder().decode(key.trim()))));
            byte[] clear = cipher.doFinal(Base64.getDecoder().decode(encryptedPassword.trim()));
            return new String(clear, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            smLogger.error("Unable to decrypt the configured password", e);
            return null;
        }
    }

    /*
     * ************************ Password rules ************************
     */

    /**
     * @return true if the password has both upper and lower case letters
     */
    public static boolean isPasswordMixedCase(String password) {
        boolean upper = false;
        boolean lower = false;
        for (int i = 0; password != null && i < password.length(); i++) {
            char c = password.charAt(i);
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
        }
        return upper && lower;
    }

    /**
     * @return true if the password has a digit
     */
    public static boolean doesPasswordHaveNumbers(String password) {
        for (int i = 0; password != null && i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the password has a character that is neither a letter nor a digit
     */
    public static boolean doesPasswordHaveNonAlphnum(String password) {
        for (int i = 0; password != null && i < password.length(); i++) {
            if (!Character.isLetterOrDigit(password.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the password is at least as long as the configured minimum length
     */
    public static boolean isPasswordMinimumLength(String password, UserSessionKey sessionKey) {
        int minimum = getConfiguration().getMinimumPasswordLength();
        return password != null && password.length() >= minimum;
    }

    /**
     * @return true if the password is not longer than the configured maximum length (no maximum
     *         when it is 0 or less)
     */
    public static boolean isPasswordWithinMaxLength(String password, UserSessionKey sessionKey) {
        return isPasswordWithinMaxLength(password, getConfiguration().getMaxPasswordLength());
    }

    /**
     * @return true if the password is not longer than the maximum (no maximum when it is 0 or
     *         less)
     */
    public static boolean isPasswordWithinMaxLength(String password, int maxLength) {
        return maxLength <= 0 || (password != null && password.length() <= maxLength);
    }

    /**
     * @return true if the password contains the user name (case ignored)
     */
    public static boolean isUserNameInPassword(String password, String username, UserSessionKey sessionKey) {
        if (StringUtil.isEmpty(password) || StringUtil.isEmpty(username)) {
            return false;
        }
        return password.toLowerCase(Locale.ENGLISH).contains(username.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return true if the password contains one of the configured forbidden words (comma
     *         separated, case ignored)
     */
    public static boolean isForbiddenString(String password, UserSessionKey sessionKey) {
        return getForbiddenMatchWord(password, sessionKey) != null;
    }

    /**
     * @return the first configured forbidden word the password contains, or null
     */
    public static String getForbiddenMatchWord(String password, UserSessionKey sessionKey) {
        String forbidden = getConfiguration().getForbiddenPassword();
        if (StringUtil.isEmpty(forbidden) || password == null) {
            return null;
        }
        String lowerPassword = password.toLowerCase(Locale.ENGLISH);
        for (String word : forbidden.split(",")) {
            String forbiddenWord = word.trim();
            if (forbiddenWord.length() > 0 && lowerPassword.contains(forbiddenWord.toLowerCase(Locale.ENGLISH))) {
                return forbiddenWord;
            }
        }
        return null;
    }

    /**
     * The dictionary is the word list "password-dictionary.txt" of the runtime configuration
     * directory; without it, no password is a dictionary word. The check is off when the
     * configuration allows dictionary words.
     *
     * @return true if the password is a dictionary word (case ignored)
     */
    public static boolean isDictionaryWord(String password, UserSessionKey sessionKey) {
        if (password == null || getConfiguration().getAllowPasswordDictionaryWord()) {
            return false;
        }
        return getDictionary().contains(password.trim().toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return true if the password meets the configured rules: mixed case, digits, other
     *         characters, minimum and maximum length, forbidden words
     */
    public static boolean isValidPassword(String password, UserSessionKey sessionKey) {
        ConfigurationDO configuration = getConfiguration();
        if (password == null) {
            return false;
        }
        if (configuration.getPasswordRequiresMixedCase() && !isPasswordMixedCase(password)) {
            return false;
        }
        if (configuration.getPasswordRequiresNumber() && !doesPasswordHaveNumbers(password)) {
            return false;
        }
        if (configuration.getPasswordRequiresNonAlphaNum() && !doesPasswordHaveNonAlphnum(password)) {
            return false;
        }
        if (configuration.getMinimumPasswordLength() > 0 && !isPasswordMinimumLength(password, sessionKey)) {
            return false;
        }
        if (!isPasswordWithinMaxLength(password, configuration.getMaxPasswordLength())) {
            return false;
        }
        return !isForbiddenString(password, sessionKey);
    }

    /*
     * ************************ Helpers ************************
     */

    private static ConfigurationDO getConfiguration() {
        return SfConfiguration.getConfiguration();
    }

    private static synchronized Set<String> getDictionary() {
        if (smDictionary == null) {
            Set<String> words = new HashSet<String>();
            File file = new File(SfPaths.runtimeConfPath(DICTIONARY_FILE));
            if (file.isFile()) {
                try {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        if (line.trim().length() > 0) {
                            words.add(line.trim().toLowerCase(Locale.ENGLISH));
                        }
                    }
                } catch (IOException e) {
                    smLogger.error("Unable to read the password dictionary " + file, e);
                }
            }
            smDictionary = words;
        }
        return smDictionary;
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, PBKDF2_KEY_BITS);
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new SfSystemException("Password hashing is not available", e);
        } finally {
            spec.clearPassword();
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new SfSystemException("MD5 is not available", e);
        }
    }

    private static byte[] toBytes(char[] password) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private static int b(byte value) {
        return value & 0xff;
    }

    private static void to64(StringBuilder out, int value, int count) {
        int v = value;
        for (int i = 0; i < count; i++) {
            out.append(ITOA64.charAt(v & 0x3f));
            v >>>= 6;
        }
    }
}
