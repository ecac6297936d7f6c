package com.jalvinex.sf.common.filestorage;

import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.types.GuidKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stores raw file contents on disk below a storage root. Each stored file is named by its guid and
 * kept in a directory whose path is the guid's prefix: the last two characters of the guid, one
 * directory level each, so a guid ending in "3f" is stored as root/3/f/guid. Temporary files (for
 * uploads that are not yet committed) live in root/temp, named by their own guid.
 */
public class RawFileStorage {

    /** Number of guid characters (and directory levels) that make up a stored file's prefix. */
    private static final int PREFIX_LENGTH = 2;

    /** Name of the directory below the root that holds temporary files. */
    private static final String TEMP_DIRECTORY = "temp";

    /** Encoding of text files stored without a named one. */
    private static final String DEFAULT_TEXT_ENCODING = "UTF-8";

    /** Encoding reported for text that is neither marked nor valid UTF-8; it decodes every byte. */
    private static final String FALLBACK_TEXT_ENCODING = "ISO-8859-1";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static final SecureRandom smRandom = new SecureRandom();

    private final File mRoot;

    /**
     * @param root the storage root directory
     */
    public RawFileStorage(File root) {
        mRoot = root;
    }

    /**
     * @return a new random prefix; a key made from it with generateKey is stored below it
     */
    public char[] generatePrefix() {
        char[] prefix = new char[PREFIX_LENGTH];
        for (int i = 0; i < prefix.length; i++) {
            prefix[i] = HEX_DIGITS[smRandom.nextInt(HEX_DIGITS.length)];
        }
        return prefix;
    }

    /**
     * @param prefix a prefix from generatePrefix
     * @return a new key whose guid ends with the prefix
     */
    public GuidKey generateKey(char[] prefix) {
        String guid = GuidGenerator.newGuid();
        return new GuidKey(guid.substring(0, guid.length() - prefix.length) + new String(prefix));
    }

    /**
     * Returns the stored file for a key, creating its prefix directories. The file itself need not
     * exist yet.
     *
     * @param key the stored file's key
     * @param prefix the key's prefix
     * @return the file that holds the key's content
     * @throws IOException if the prefix directories cannot be created
     */
    public File getFile(GuidKey key, char[] prefix) throws IOException {
        File directory = mRoot;
        for (char c : prefix) {
            directory = new File(directory, String.valueOf(c));
        }
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create file storage directory " + directory);
        }
        return new File(directory, key.getGuid());
    }

    /**
     * @param key a stored file's key
     * @return the existing file that holds the key's content
     * @throws FileNotFoundException if no file is stored under the key
     */
    public File fetchStoredFile(GuidKey key) throws FileNotFoundException {
        File file = getStoredFileLocation(key);
        if (!file.isFile()) {
            throw new FileNotFoundException(key.getGuid());
        }
        return file;
    }

    /**
     * Stores the content of a stream as a new file. The stream is read to its end but not closed.
     *
     * @param in the content
     * @return the new file's key
     * @throws IOException if the content cannot be read or written
     */
    public GuidKey storeInputStream(InputStream in) throws IOException {
        char[] prefix = generatePrefix();
        GuidKey key = generateKey(prefix);
        write(in, getFile(key, prefix));
        return key;
    }

    /**
     * Stores text as a new file in the default encoding (UTF-8).
     *
     * @param text the text
     * @return the new file's key
     * @throws IOException if the file cannot be written
     */
    public GuidKey storeTextFile(String text) throws IOException {
        return storeTextFile(text, DEFAULT_TEXT_ENCODING);
    }

    /**
     * Stores text as a new file.
     *
     * @param text the text
     * @param encoding the encoding the text is written in
     * @return the new file's key
     * @throws IOException if the encoding is not supported or the file cannot be written
     */
    public GuidKey storeTextFile(String text, String encoding) throws IOException {
        char[] prefix = generatePrefix();
        GuidKey key = generateKey(prefix);
        Files.write(getFile(key, prefix).toPath(), text.getBytes(encoding));
        return key;
    }

    /**
     * Copies a stored file to a new one.
     *
     * @param key the stored file's key
     * @return the copy's key
     * @throws IOException if the file does not exist or cannot be copied
     */
    public GuidKey copyStoredFile(GuidKey key) throws IOException {
        File source = fetchStoredFile(key);
        char[] prefix = generatePrefix();
        GuidKey copyKey = generateKey(prefix);
        Files.copy(source.toPath(), getFile(copyKey, prefix).toPath());
        return copyKey;
    }

    /**
     * @param key a stored file's key
     * @throws FileNotFoundException if no file is stored under the key
     */
    public void deleteStoredFile(GuidKey key) throws FileNotFoundException {
        File file = fetchStoredFile(key);
        if (!file.delete() && file.exists()) {
            throw new SfSystemException("Cannot delete stored file " + key.getGuid());
        }
    }

    /**
     * @param key a stored file's key
     * @return the file's size in bytes
     * @throws FileNotFoundException if no file is stored under the key
     */
    public long getFileSize(GuidKey key) throws FileNotFoundException {
        return fetchStoredFile(key).length();
    }

    /**
     * @param key a stored text file's key
     * @param encoding the encoding the file is read in
     * @return the file's text
     * @throws IOException if the file does not exist, cannot be read or the encoding is not
     *             supported
     */
    public String getFileText(GuidKey key, String encoding) throws IOException {
        return new String(Files.readAllBytes(fetchStoredFile(key).toPath()), encoding);
    }

    /**
     * Works out the encoding of a stored text file: a byte order mark names it, otherwise content
     * that is valid UTF-8 is UTF-8 and anything else is read as ISO-8859-1.
     *
     * @param key a stored text file's key
     * @return the name of the file's encoding
     * @throws IOException if the file does not exist or cannot be read
     */
    public String detectFileEncoding(GuidKey key) throws IOException {
        byte[] bytes = Files.readAllBytes(fetchStoredFile(key).toPath());
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
                && (bytes[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if (bytes.length >= 2 && (((bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
                || ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe))) {
            // the UTF-16 decoder reads the byte order from the mark
            return "UTF-16";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return FALLBACK_TEXT_ENCODING;
        }
    }

    /**
     * Writes a stored file's content to a stream, which is left open.
     *
     * @param key a stored file's key
     * @param out the stream
     * @throws IOException if the file does not exist or cannot be read, or the stream fails
     */
    public void outputFile(GuidKey key, OutputStream out) throws IOException {
        Files.copy(fetchStoredFile(key).toPath(), out);
    }

    /**
     * Writes a zip archive of stored files to a stream, one entry per descriptor named by its
     * file name. The stream is left open.
     *
     * @param fileDescriptors the stored files and their names in the archive
     * @param out the stream
     * @throws IOException if a file does not exist or cannot be read, or the stream fails
     */
    public void outputArchive(RawFileDescriptor[] fileDescriptors, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (RawFileDescriptor descriptor : fileDescriptors) {
            File file = fetchStoredFile(descriptor.getKey());
            ZipEntry entry = new ZipEntry(descriptor.getFilename());
            entry.setTime(file.lastModified());
            zip.putNextEntry(entry);
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        }
        zip.finish();
    }

    /**
     * Creates a symbolic link to a stored file, replacing a link of the same name.
     *
     * @param linkName the link's name
     * @param linkDirectory the directory the link is created in; created when missing
     * @param key the stored file the link points at
     */
    public void storeSymLink(String linkName, String linkDirectory, GuidKey key) {
        try {
            Path target = fetchStoredFile(key).toPath().toAbsolutePath();
            Path directory = new File(linkDirectory).toPath();
            Files.createDirectories(directory);
            Path link = directory.resolve(linkName);
            if (Files.isSymbolicLink(link)) {
                Files.delete(link);
            }
            Files.createSymbolicLink(link, target);
        } catch (IOException e) {
            throw new SfSystemException("Cannot link " + linkName + " to stored file " + key.getGuid(), e);
        }
    }

    /**
     * Deletes a symbolic link. Anything at the path that is not a symbolic link is left alone.
     *
     * @param linkPath the link's path
     */
    public void deleteSymLink(String linkPath) {
        Path link = new File(linkPath).toPath();
        try {
            if (Files.isSymbolicLink(link)) {
                Files.delete(link);
            }
        } catch (IOException e) {
            throw new SfSystemException("Cannot delete link " + linkPath, e);
        }
    }

    /**
     * Creates a new empty temporary file.
     *
     * @return the temporary file's key
     * @throws IOException if the file cannot be created
     */
    public GuidKey createTempFile() throws IOException {
        GuidKey key = GuidKey.newKey();
        File file = getTempFileLocation(key);
        if (!file.createNewFile()) {
            throw new IOException("Temporary file already exists: " + key.getGuid());
        }
        return key;
    }

    /**
     * Stores the content of a stream as a new temporary file. The stream is read to its end but not
     * closed.
     *
     * @param in the content
     * @return the temporary file's key
     * @throws IOException if the content cannot be read or written
     */
    public GuidKey storeTempInputStream(InputStream in) throws IOException {
        GuidKey key = GuidKey.newKey();
        write(in, getTempFileLocation(key));
        return key;
    }

    /**
     * @param key a temporary file's key
     * @return the existing temporary file
     * @throws FileNotFoundException if there is no temporary file under the key
     */
    public File fetchTempFile(GuidKey key) throws FileNotFoundException {
        File file = new File(new File(mRoot, TEMP_DIRECTORY), key.getGuid());
        if (!file.isFile()) {
            throw new FileNotFoundException(key.getGuid());
        }
        return file;
    }

    /**
     * Copies a temporary file into the storage as a new stored file. The temporary file stays.
     *
     * @param key the temporary file's key
     * @return the stored file's key
     * @throws IOException if the temporary file does not exist or cannot be copied
     */
    public GuidKey copyTempFile(GuidKey key) throws IOException {
        File source = fetchTempFile(key);
        char[] prefix = generatePrefix();
        GuidKey storedKey = generateKey(prefix);
        Files.copy(source.toPath(), getFile(storedKey, prefix).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        return storedKey;
    }

    /**
     * @param key a temporary file's key
     * @throws FileNotFoundException if there is no temporary file under the key
     */
    public void deleteTempFile(GuidKey key) throws FileNotFoundException {
        File file = fetchTempFile(key);
        if (!file.delete() && file.exists()) {
            throw new SfSystemException("Cannot delete temporary file " + key.getGuid());
        }
    }

    /**
     * @return the location a key's stored file has, whether or not it exists
     */
    private File getStoredFileLocation(GuidKey key) {
        String guid = key.getGuid();
        File directory = mRoot;
        for (int i = Math.max(0, guid.length() - PREFIX_LENGTH); i < guid.length(); i++) {
            directory = new File(directory, String.valueOf(guid.charAt(i)));
        }
        return new File(directory, guid);
    }

    /**
     * @return the location of a key's temporary file, creating the temporary directory
     */
    private File getTempFileLocation(GuidKey key) throws IOException {
        File directory = new File(mRoot, TEMP_DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create temporary file directory " + directory);
        }
        return new File(directory, key.getGuid());
    }

    private static void write(InputStream in, File file) throws IOException {
        Files.copy(in, file.toPath());
    }
}
