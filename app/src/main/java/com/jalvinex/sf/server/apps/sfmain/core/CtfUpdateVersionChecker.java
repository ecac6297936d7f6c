/*
 * Reads the auto-update file named in the configuration and joins all its lines with no separators
 * between them. The result is stored on the core service as the new version string. If the file
 * does not exist, nothing is read and the stored value is left as it was. Any failure while
 * reading is rethrown as SfSystemException, naming the file.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Utility class that checks for the system update version
 *
 */
public class CtfUpdateVersionChecker implements Runnable {

    public CtfUpdateVersionChecker() {
        
    }
    
    public void run(){
        String autoUpdateFile = SfConfiguration.getConfiguration()
            .getAutoUpdateFile();
        
        File f  = new File(autoUpdateFile);
        StringBuilder ctfNewVersion = new StringBuilder();
        // A missing file is silent: no exception and no update.
        if(f.exists()){
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f)));
                String line = null;
                try {
                    // Line breaks are dropped, so a file holding "1.2" and "3" on two lines yields
                    // "1.23".
                    while ((line = br.readLine()) != null)
                        ctfNewVersion.append(line);
                } finally {
                    // Closing in finally releases the file even when a read fails partway through.
                    br.close();
                }
            } catch (Exception e) {
                throw new SfSystemException(
                    "Unable to read autoupdate file : "
                        + autoUpdateFile, e);
            }
            // This is reached only after the whole file has been read without error.
            CoreService coreService = ServiceUtil.getCoreService();
            coreService.setCtfNewVersion(ctfNewVersion.toString());
        }
    }
}
