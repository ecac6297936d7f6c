package com.galroto.ctf.oauth;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.configuration.SfPaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Handles the RSA keyset for OAuth service. Keyset is generated on startup.
 *
 * Current implementation stores the keyset into files. Both keys is stored in different file under the same directory,
 * within dataetc folder.
 *
 * The public and private keys are loaded when this class is initialized.
 */
public class KeySetHelper {

    private static Logger logger = Logger.getLogger(KeySetHelper.class);

    // public and private keys contains the RSA keyset for OAuth encoding and decoding.
    private static RSAPrivateKey privateKey;
    /**
     * Both keys are set by the static block. After a read failure they stay null, or only the
     * private key is set if the public read failed, and the getters retry.
     */
    private static RSAPublicKey publicKey;

    private static final String ALGORITHM = "RSA";

    private static final String KEYSET_DIR_NAME = "keyset";
    private static final String PUBLIC_KEY_FILE = "ctf-oauth.pub";
    private static final String PRIVATE_KEY_FILE = "ctf-oauth.key";

    static {
        // Will generate/read the keyset files when the class is loaded
        checkAndGenerateKeyPair();
    }

    /**
     * Checks if public/private key file is already present
     *
     * @return true if keys exists, false otherwise
     */
    private static boolean isKeyFileExists() {
        final File privateKeyFile = new File(SfPaths.dataEtcPath(KEYSET_DIR_NAME), PRIVATE_KEY_FILE);
        final File publicKeyFile = new File(SfPaths.dataEtcPath(KEYSET_DIR_NAME), PUBLIC_KEY_FILE);
        // Both files must exist. If only one is present, a new pair is generated and both files
        // are overwritten.
        return privateKeyFile.exists() && publicKeyFile.exists();
    }

    /**
     * Loads the keyset files if they exist. Otherwise generates a new keyset and saves it to files.
     */
    private static synchronized void checkAndGenerateKeyPair() {
        if (isKeyFileExists()) {
            try {
                privateKey = readPrivateKey();
                publicKey = readPublicKey();
                return;
            } catch (IOException e) {
                logger.error("Reading the OAuth keyset failed.", e);
                // On a read error the existing files are kept and no new pair is generated, so the
                // keys may still be null here.
                return;
            }
        }

        // No keyset files present, so create a new keyset
        try {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
            // The modulus is 2048 bits.
            keyPairGenerator.initialize(2048);

            final KeyPair keyPair = keyPairGenerator.genKeyPair();

            final KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

            final RSAPublicKeySpec pubKeySpec = keyFactory.getKeySpec(keyPair.getPublic(), RSAPublicKeySpec.class);
            // RSAPrivateKeySpec carries only the modulus and private exponent, so the stored and
            // reloaded private key has no CRT parameters.
            final RSAPrivateKeySpec priKeySpec = keyFactory.getKeySpec(keyPair.getPrivate(), RSAPrivateKeySpec.class);

            final File keySetDir = new File(SfPaths.dataEtcPath(KEYSET_DIR_NAME));
            if (!keySetDir.exists()) {
                // If the directory can't be created, the following saveToFile fails with an
                // IOException.
                keySetDir.mkdirs();
            }

            // The public file is written first. If the private write then fails, the public file
            // is left alone, and the next check regenerates because one file is missing.
            saveToFile(new File(SfPaths.dataEtcPath(KEYSET_DIR_NAME), PUBLIC_KEY_FILE), pubKeySpec.getModulus(),
                    pubKeySpec.getPublicExponent());
            saveToFile(new File(SfPaths.dataEtcPath(KEYSET_DIR_NAME), PRIVATE_KEY_FILE), priKeySpec.getModulus(),
                    priKeySpec.getPrivateExponent());

            // The fields are assigned only after both files are written. On a save IOException
            // they keep their previous values, so a pair that was not persisted is never used.
            privateKey = (RSAPrivateKey)keyPair.getPrivate();
            publicKey = (RSAPublicKey)keyPair.getPublic();

            logger.info("OAuth keyset generated successfully.");
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.error("Generating keyset for OAuth failed.");
            // Thrown during the static block, this surfaces as ExceptionInInitializerError on
            // first use of the class.
            throw new RuntimeException(e);
        } catch (IOException e) {
            // Do nothing, the error message was logged in saveToFile method
        }
    }

    /**
     * Serializes the public/private keys into the file, using ObjectOutputStream.
     *
     * @param file      file the keys should be serialized
     * @param modulus   modulus value used by RSA algorithm
     * @param exponent  exponent value used by RSA algorithm
     *
     * @throws IOException if any error happened.
     */
    private static void saveToFile(File file, BigInteger modulus, BigInteger exponent) throws IOException {
        // The file format is Java serialization of two BigIntegers, modulus first and exponent
        // second. FileOutputStream truncates an existing file.
        try (final OutputStream fileOutputStream = new FileOutputStream(file);
             final ObjectOutputStream outputStream =
                     new ObjectOutputStream(new BufferedOutputStream(fileOutputStream))) {
            outputStream.writeObject(modulus);
            outputStream.writeObject(exponent);
        } catch (IOException e) {
            logger.error("Saving the OAuth key file '" + file.getName() + "' failed.", e);
            throw e;
        }
    }

    /**
     * Reads the public key from the keyset file. Using modulus and exponent to create RSAPublicKeySpec.
     *
     * @return  RSAPublicKey decoded using KeyFactory with spec RSAPublicKeySpec.
     *
     * @throws  IOException if any error happened.
     * @throws  RuntimeException if error in ObjectInputStream reading.
     */
    private static RSAPublicKey readPublicKey() throws IOException {
        try (final InputStream fileInputStream = new FileInputStream(new File(SfPaths.dataEtcPath(KEYSET_DIR_NAME),
                PUBLIC_KEY_FILE));
             final ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream))) {
            // The read order must match saveToFile: modulus, then exponent.
            final BigInteger modulus = (BigInteger) inputStream.readObject();
            final BigInteger exponent = (BigInteger) inputStream.readObject();

            final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
            final KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (ClassNotFoundException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Should be never happened, but will consider them as exceptional scenario
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads private key from the file, in the same way readPublicKey() works, except it uses RSAPrivateKeySpec.
     *
     * @return  decoded RSAPrivateKey
     *
     * @throws  IOException if any error happened.
     * @throws  RuntimeException if any error in ObjectInputStream reading.
     *
     * @see com.galroto.ctf.oauth.KeySetHelper#readPublicKey()
     */
    private static RSAPrivateKey readPrivateKey() throws IOException {
        try (final InputStream fileInputStream = new FileInputStream(new File(SfPaths.dataEtcPath(KEYSET_DIR_NAME),
                PRIVATE_KEY_FILE));
             final ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream))) {
            // The read order must match saveToFile: modulus, then exponent.
            final BigInteger modulus = (BigInteger) inputStream.readObject();
            final BigInteger exponent = (BigInteger) inputStream.readObject();

            final RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, exponent);
            final KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            return (RSAPrivateKey)keyFactory.generatePrivate(keySpec);
        } catch (ClassNotFoundException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns instance of public key.
     *
     * @return public RSA key.
     *
     */
    public static RSAPublicKey getPublicKey() {
        // Retries a failed load. On an IOException it falls back to checkAndGenerateKeyPair, which
        // regenerates only when a file is missing, so this can still return null.
        if (publicKey == null) {
            try {
                publicKey = readPublicKey();
            } catch (IOException e) {
                logger.error("Reading the OAuth public key failed.");
                checkAndGenerateKeyPair();
            }
        }
        return publicKey;
    }

    /**
     * Returns instance of private key.
     *
     * @return private RSA key.
     *
     */
    public static RSAPrivateKey getPrivateKey() {
        if (privateKey == null) {
            try {
                privateKey = readPrivateKey();
            } catch (IOException e) {
                logger.error("Reading the OAuth private key failed.");
                // If a new pair is generated here, the public key is replaced too, so both keys
                // stay a matching pair.
                checkAndGenerateKeyPair();
            }
        }
        return privateKey;
    }
}
