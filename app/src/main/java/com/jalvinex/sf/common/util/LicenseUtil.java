package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.user.domain.UserLicense;
import com.jalvinex.sf.common.InvalidLicenseKeyException;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;
import com.jalvinex.sf.common.NoLicenseKeyException;
import com.jalvinex.sf.common.configuration.SfPaths;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * License keys and license types.
 * <p>
 * A license key is the text "&lt;payload&gt;.&lt;signature&gt;", both parts Base64 encoded. The
 * payload is a properties text holding the values of the license:
 * <ul>
 * <li>RegisteredTo: the licensee;</li>
 * <li>RegisteredMachineIdentifier: the identifier of the machine the key is for
 * ({@link #determineMachineIdentifier()}), several separated by commas;</li>
 * <li>ExpirationDate: the last day of the license, MMddyyyy;</li>
 * <li>RegisteredNumAlmUsers, RegisteredNumScmUsers, RegisteredNumVcUsers,
 * RegisteredNumDevOpsUsers, RegisteredNumTrackersUsers, RegisteredNumCollaborationUsers,
 * RegisteredNumForgeIQUsers: the number of users allowed for each license type.</li>
 * </ul>
 * The signature is a SHA256withRSA signature of the payload bytes, made with the license
 * issuer's private key and checked with the issuer's public key. A key is accepted and read only
 * when its signature is verified; this build holds no issuer public key, so no key can be
 * verified and every key is refused.
 * <p>
 * The installed key is kept in the file "license.key" of the "etc" directory of the data
 * directory ({@link SfPaths#dataEtcPath(String)}).
 */
public final class LicenseUtil {

    private static final Logger smLogger = Logger.getLogger(LicenseUtil.class);

    /** Value names of a license key. */
    private static final String REGISTERED_TO = "RegisteredTo";
    private static final String MACHINE_IDENTIFIER = "RegisteredMachineIdentifier";
    private static final String EXPIRATION_DATE = "ExpirationDate";
    private static final String[] USER_LIMITS = { "RegisteredNumAlmUsers", "RegisteredNumScmUsers",
            "RegisteredNumVcUsers", "RegisteredNumDevOpsUsers", "RegisteredNumTrackersUsers",
            "RegisteredNumCollaborationUsers", "RegisteredNumForgeIQUsers" };

    /** Pattern of the expiration date. */
    private static final String EXPIRATION_DATE_PATTERN = "MMddyyyy";

    /** Algorithm of the key signature. */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /** Algorithm of the issuer public key. */
    private static final String KEY_ALGORITHM = "RSA";

    /**
     * The license issuer's public key (X.509 SubjectPublicKeyInfo, Base64). It is not part of this
     * source: without it no signature can be verified.
     */
    private static final String ISSUER_PUBLIC_KEY = null;

    /** Name of the file holding the installed key. */
    private static final String LICENSE_FILE = "license.key";

    /** Separator of the payload and the signature. */
    private static final char PART_SEPARATOR = '.';

    private LicenseUtil() {
    }

    /*
     * ************************ Installed key ************************
     */

    /**
     * Installs a license key, after checking its format and its signature. An empty key removes
     * the installed one.
     *
     * @param licenseKey the key text
     * @throws InvalidLicenseKeyFormatException if the key is not made of the expected parts and
     *             values
     * @throws InvalidLicenseKeyException if the signature of the key cannot be verified
     * @throws IOException if the key cannot be stored or removed
     */
    public static void setLicense(String licenseKey)
            throws InvalidLicenseKeyFormatException, InvalidLicenseKeyException, IOException {
        File file = getLicenseFile();
        if (licenseKey == null || licenseKey.trim().length() == 0) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        String key = normalize(licenseKey);
        LicenseKeyParts parts = split(key);
        readValues(parts.mPayload);
        verifySignature(parts);

        File directory = file.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        Files.write(file.toPath(), key.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @return the installed key, or "" if there is none
     */
    public static String getLicenseKey() {
        File file = getLicenseFile();
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            smLogger.error("Unable to read the license key " + file, e);
            return "";
        }
    }

    /**
     * @return the values of the installed key, by name
     * @throws NoLicenseKeyException if no key is installed
     * @throws InvalidLicenseKeyFormatException if the installed key is malformed or its signature
     *             cannot be verified
     */
    public static Map<String, String> getValueMapFromLicense()
            throws InvalidLicenseKeyFormatException, NoLicenseKeyException {
        String key = getLicenseKey();
        if (key.length() == 0) {
            throw new NoLicenseKeyException();
        }
        LicenseKeyParts parts = split(key);
        Map<String, String> values = readValues(parts.mPayload);
        try {
            verifySignature(parts);
        } catch (InvalidLicenseKeyException e) {
            throw new InvalidLicenseKeyFormatException("The installed license key cannot be verified", e);
        }
        return values;
    }

    /**
     * @return the values that apply without a license key: this machine's identifier and the
     *         default user limits
     */
    public static Map<String, String> getDefaultValueMap() {
        Map<String, String> values = new HashMap<String, String>();
        values.put(REGISTERED_TO, "");
        values.put(MACHINE_IDENTIFIER, determineMachineIdentifier());
        for (String limit : USER_LIMITS) {
            values.put(limit, "0");
        }
        values.put("RegisteredNumAlmUsers", LicenseUtilConstants.DEFAULT_ALM_USER_LIMIT);
        values.put("RegisteredNumDevOpsUsers", LicenseUtilConstants.DEFAULT_DEVOPS_USER_LIMIT);
        return values;
    }

    /*
     * ************************ Machine identifier ************************
     */

    /**
     * The identifier of this machine is the hardware address of its first network interface
     * (lowest index) that is up, not a loopback and not virtual, written as six hexadecimal
     * pairs separated by "-".
     *
     * @return the identifier, or "" if the machine has no such interface
     */
    public static String determineMachineIdentifier() {
        TreeMap<Integer, byte[]> addresses = new TreeMap<Integer, byte[]>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {
                    byte[] address = networkInterface.getHardwareAddress();
                    if (address != null && address.length == 6) {
                        addresses.put(networkInterface.getIndex(), address);
                    }
                }
            }
        } catch (SocketException e) {
            smLogger.error("Unable to read the network interfaces", e);
        }
        if (addresses.isEmpty()) {
            return "";
        }
        StringBuilder identifier = new StringBuilder();
        for (byte b : addresses.firstEntry().getValue()) {
            if (identifier.length() > 0) {
                identifier.append('-');
            }
            identifier.append(String.format("%02X", b & 0xff));
        }
        return identifier.toString();
    }

    /**
     * @param actualMachineIdentifier this machine's identifier
     * @param registeredMachineIdentifiers the identifiers a key is registered for, separated by
     *            commas
     * @return true if this machine is one of them (compared without case and separators)
     */
    public static boolean verifyMachineAddress(String actualMachineIdentifier, String registeredMachineIdentifiers) {
        String actual = normalizeIdentifier(actualMachineIdentifier);
        if (actual.length() == 0 || registeredMachineIdentifiers == null) {
            return false;
        }
        for (String registered : registeredMachineIdentifiers.split(",")) {
            if (actual.equals(normalizeIdentifier(registered))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the identifiers name this machine
     */
    public static boolean isValidMachineIdentifier(String machineIdentifiers) {
        return verifyMachineAddress(determineMachineIdentifier(), machineIdentifiers);
    }

    private static String normalizeIdentifier(String identifier) {
        return (identifier == null) ? "" : identifier.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.ENGLISH);
    }

    /*
     * ************************ License types ************************
     */

    /**
     * A user passes when holding at least one of the allowed license types.
     *
     * @param allowedLicenses the license types that give access
     * @param userLicenses the license types the user holds, may be null
     * @return true if the user holds one of the allowed types
     * @throws IllegalArgumentException if no allowed license types are given
     */
    public static boolean checkRequiredLicenseTypes(List<String> allowedLicenses, List<String> userLicenses) {
        if (allowedLicenses == null) {
            throw new IllegalArgumentException("No allowed license types given");
        }
        if (userLicenses == null) {
            return false;
        }
        for (String userLicense : userLicenses) {
            if (userLicense != null && allowedLicenses.contains(userLicense)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the names of the license types, in the same order
     */
    public static List<String> getLicenseList(List<LicenseType> licenseTypes) {
        List<String> names = new ArrayList<String>(licenseTypes.size());
        for (LicenseType licenseType : licenseTypes) {
            names.add(licenseType.getValue());
        }
        return names;
    }

    /**
     * @return the license type names of a user's licenses
     */
    public static List<String> getLicenseList(Set<? extends UserLicense> userLicenses) {
        List<String> names = new ArrayList<String>(userLicenses.size());
        for (UserLicense userLicense : userLicenses) {
            names.add(userLicense.getLicenseType());
        }
        return names;
    }

    /**
     * @return the names of the license types
     */
    public static Set<String> getLicenseSet(Set<LicenseType> licenseTypes) {
        Set<String> names = new LinkedHashSet<String>();
        for (LicenseType licenseType : licenseTypes) {
            names.add(licenseType.getValue());
        }
        return names;
    }

    /**
     * @return the names of the license types separated by commas, such as "ALM,SCM"
     */
    public static String getLicensesCSV(List<LicenseType> licenseTypes) {
        StringBuilder csv = new StringBuilder();
        for (LicenseType licenseType : licenseTypes) {
            if (csv.length() > 0) {
                csv.append(',');
            }
            csv.append(licenseType.getValue());
        }
        return csv.toString();
    }

    /*
     * ************************ Key parsing and verification ************************
     */

    /** The two decoded parts of a key. */
    private static final class LicenseKeyParts {
        private final byte[] mPayload;
        private final byte[] mSignature;

        private LicenseKeyParts(byte[] payload, byte[] signature) {
            mPayload = payload;
            mSignature = signature;
        }
    }

    private static File getLicenseFile() {
        return new File(SfPaths.dataEtcPath(LICENSE_FILE));
    }

    /**
     * @return the key without the white space a copy and paste may add
     */
    private static String normalize(String licenseKey) {
        return licenseKey.replaceAll("\\s", "");
    }

    private static LicenseKeyParts split(String key) throws InvalidLicenseKeyFormatException {
        int separator = key.indexOf(PART_SEPARATOR);
        if (separator <= 0 || separator != key.lastIndexOf(PART_SEPARATOR) || separator == key.length() - 1) {
            throw new InvalidLicenseKeyFormatException("The license key must be made of a payload and a signature");
        }
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            return new LicenseKeyParts(decoder.decode(key.substring(0, separator)),
                    decoder.decode(key.substring(separator + 1)));
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseKeyFormatException("The license key is not Base64 encoded", e);
        }
    }

    /**
     * @return the values of the payload, after checking that each one is present and well formed
     */
    private static Map<String, String> readValues(byte[] payload) throws InvalidLicenseKeyFormatException {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(new String(payload, StandardCharsets.UTF_8)));
        } catch (IOException | IllegalArgumentException e) {
            throw new InvalidLicenseKeyFormatException("The license values cannot be read", e);
        }
        Map<String, String> values = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name).trim());
        }

        if (values.get(REGISTERED_TO) == null) {
            throw new InvalidLicenseKeyFormatException("Missing " + REGISTERED_TO);
        }
        String machineIdentifier = values.get(MACHINE_IDENTIFIER);
        if (machineIdentifier == null || normalizeIdentifier(machineIdentifier).length() == 0) {
            throw new InvalidLicenseKeyFormatException("Missing " + MACHINE_IDENTIFIER);
        }
        String expirationDate = values.get(EXPIRATION_DATE);
        if (expirationDate == null) {
            throw new InvalidLicenseKeyFormatException("Missing " + EXPIRATION_DATE);
        }
        SimpleDateFormat format = new SimpleDateFormat(EXPIRATION_DATE_PATTERN);
        format.setLenient(false);
        try {
            format.parse(expirationDate);
        } catch (ParseException e) {
            throw new InvalidLicenseKeyFormatException("Invalid " + EXPIRATION_DATE + ": " + expirationDate, e);
        }
        for (String limit : USER_LIMITS) {
            String count = values.get(limit);
            if (count == null) {
                throw new InvalidLicenseKeyFormatException("Missing " + limit);
            }
            try {
                if (Integer.parseInt(count) < 0) {
                    throw new InvalidLicenseKeyFormatException("Invalid " + limit + ": " + count);
                }
            } catch (NumberFormatException e) {
                throw new InvalidLicenseKeyFormatException("Invalid " + limit + ": " + count, e);
            }
        }
        return values;
    }

    /**
     * Checks the signature of the payload with the license issuer's public key.
     *
     * @throws InvalidLicenseKeyException if there is no issuer key or the signature does not match
     */
    private static void verifySignature(LicenseKeyParts parts) throws InvalidLicenseKeyException {
        PublicKey issuerKey = getIssuerPublicKey();
        boolean verified;
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(issuerKey);
            signature.update(parts.mPayload);
            verified = signature.verify(parts.mSignature);
        } catch (GeneralSecurityException e) {
            throw new InvalidLicenseKeyException("The license key signature cannot be checked", e);
        }
        if (!verified) {
            throw new InvalidLicenseKeyException("The license key signature does not match its values");
        }
    }

    private static PublicKey getIssuerPublicKey() throws InvalidLicenseKeyException {
        if (ISSUER_PUBLIC_KEY == null) {
            throw new InvalidLicenseKeyException("No license issuer key is available to verify license keys");
        }
        try {
            byte[] encoded = Base64.getDecoder().decode(ISSUER_PUBLIC_KEY);
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidLicenseKeyException("The license issuer key cannot be read", e);
        }
    }
}
