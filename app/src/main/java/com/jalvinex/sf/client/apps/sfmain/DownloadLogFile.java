package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.common.util.FileNameComparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provide information about a particular logFile
 **/
public class DownloadLogFile {

    private File mFile;

    private String mRootPath = null;

    private File mRootDirectory;

    private File mSubDirectory;

    private static final Logger smLogger = Logger.getLogger(DownloadLogFile.class);

    /**
     * Instances are built only by getLogFilesInDirectory and pair a file with the subdirectory
     * holding it.
     */
    private DownloadLogFile(File directory, File file) {
        mSubDirectory = directory;
        mFile = file;
    }

    /**
     * Returns map of all log files grouped by subdirectory
     * @param rootDirectory Root of directory hierarchy containing the logs
     */
    public static Map getLogFiles(String rootDirectory) throws Exception {
        Map logfiles = new HashMap();
        try {
            File rootPath = new File(rootDirectory);

            File[] subdirectories = rootPath.listFiles();
            if (subdirectories != null) {
                for (int i = 0; i < subdirectories.length; i++) {
                    File subdir = subdirectories[i];
                    if (subdir.isDirectory() && subdir.canRead()) {
                        logfiles.put(subdir.getName(), getLogFilesInDirectory(subdir));
                    }
                }
            } else {
                smLogger.info("No log files found under logging directory:" + rootPath);
            }
        } catch (Exception e) {
            smLogger.info("Permission Denied in viewing the log directory.");
        }
        return logfiles;
    }


    /**
     * Returns collection of file objects in directory sorted by filename
     */
    private static List getLogFilesInDirectory(File directory) {
        // Files are sorted with FileNameComparator before subdirectories and unreadable files are
        // filtered out. If listing fails before the list is created, null is returned and stored
        // for that subdirectory.
        List logs = null;
        try {
            File[] files = directory.listFiles();
            Arrays.sort(files, new FileNameComparator());
            logs = new ArrayList(files.length);
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (!f.isDirectory() && f.canRead()) {
                    logs.add(new DownloadLogFile(directory, f));
                }
            }
        } catch (Exception e) {
            smLogger.info("Permission Denied in viewing the log directory.");
        }
        return logs;
    }

    /**
     * Get a handle for a file located in a path
     * @throws FileNotFoundException
     */
    private File getLogFile(File rootDirectory, String fileName) throws FileNotFoundException {
        // Only a readable regular file is returned. Anything else throws with the absolute path.
        File file = new File(rootDirectory, fileName);

        if ((file.canRead()) && (file.isFile())) {
            return file;
        }

        throw new FileNotFoundException(file.getAbsolutePath());
    }

    /**
     * Get file handle for a file with a fully qualified path
     * @throws FileNotFoundException
     */
    private File getLogFile(File fileName) throws FileNotFoundException {
        if ((fileName.canRead()) && (fileName.isFile())) {
            return fileName;
        }

        // Cannot read the file
        throw new FileNotFoundException(fileName.getAbsolutePath());
    }

    /**
     * Return the size of the file
     * @throws FileNotFoundException
     */
    public long getFileSize(String fileName) throws FileNotFoundException {
        File rootDir = mSubDirectory;
        File storedFile = getLogFile(rootDir, fileName);

        if (storedFile.exists()) {
            return storedFile.length();
        }

        throw new FileNotFoundException(storedFile.getPath());
    }


    /**
     * Does Log file exist
     */
    public boolean fileExists(File fileName) {
        // True only for a readable regular file. Instance state is not used.
        try {
            getLogFile(fileName);
        } catch (FileNotFoundException e) {
            return false;
        }
        return true;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        mFile = file;
    }

    /**
     * return the file encapsulated by this object
     */
    public File asFile() {
        return mFile;
    }

    /**
     * Return a string representing the path of the file relative to the log root
     * This doesn't account for a different configured location of the log root
     */
    public String getPath() {
        // Drops the last component of the subdirectory's absolute path and appends the file name.
        // For example, /var/log/app/web with a.log gives /var/log/app/a.log. Any exception yields
        // null.
        try {
            String rootDirectory = getSubdirectory().getAbsolutePath();
            int index = rootDirectory.lastIndexOf(File.separator);            
            String subDirname = rootDirectory.substring(0,index);            
            subDirname.lastIndexOf(File.separator);            
            return subDirname + '/' + mFile.getName();
        }
        catch (Exception e) {
            return null;
        }            
    }

    public File getSubdirectory () {
        return mSubDirectory;
    }

    /**
     * File.length() returns 0 for a missing file rather than throwing.
     */
    public long getLength() throws Exception {
        return this.asFile().length();
    }

}
