package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.FileUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.SfMainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that is responsible to display About page.
 */
public class AboutAction extends AbstractAction
{
     private static Logger smLogger = Logger.getLogger(AboutAction.class);
     /**
      * Read from the "conf" directory under SfPaths.distDir().
      */
     private static final String INSTANCE_FILENAME = "instance.txt";
     private static final String VERSION_FILENAME  = "core-version.txt";
     /**
      * Subdirectory of SfPaths.etcDir() that is scanned for ".pkg" files.
      */
     private static final String ADDONS_DIRNAME = "add-ons";

     /**
      * Displays the About page.
      *
      * @param actionMapping struts action mapping
      * @param actionForm The form populated for the given dialog request.
      * @param request The servlet request
      * @param response The servlet response
      * @return the forward specified in the struts-config
      */
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
    {

        // Evaluated once. It both gates the file reads below and is exposed to the view as
        // "isLoggedIn".
        boolean isLoggedIn = isLoggedIn(); 
            
        ConfigurationDO config = SfConfiguration.getConfiguration();
        // Any other failure is only logged at debug level. The attributes not yet set stay unset,
        // but "isHostedMode" and "isLoggedIn" are still set after this block.
        try
        {
            String appVersion = config.getApplicationVersion();
            String appBuildNumber = config.getApplicationBuildNumber();
            // For example, version "5.0" with build "42" gives "5.0.42".
            String versionBuildInfo = appVersion + "." + appBuildNumber;
            request.setAttribute("version", versionBuildInfo);

            // Instance and add-on details are read only for logged-in users. Anonymous visitors
            // get just the version.
            if (isLoggedIn)
            {
                String confDir = SfPaths.distDir() + File.separator + "conf";
                
                String etcAddOnsDir = SfPaths.etcDir() + File.separator + ADDONS_DIRNAME;
    
                // Localized fallback text, shared by the instance and add-on attributes.
                String noneValue = MessageUtil.renderString(
                                                            request,
                                                            SfMainApplication
                                                                             .getName(),
                                                            "value.none");
    
                try
                {
                    // A missing file is handled below. Any other IOException reaches the outer
                    // catch and leaves "instance" unset.
                    readFileContent(confDir, INSTANCE_FILENAME, request,
                                    "instance");
                }
                catch ( FileNotFoundException e )
                {
                    request.setAttribute("instance", noneValue);
                }
    
                try
                {
                    List<Map<String, String>> addOnsFilesInfoList = readAddOnsInfo(etcAddOnsDir);
                    // "addonspkginfo" holds a List when add-ons are found and the "none" string
                    // otherwise. "addonsinstalled" tells which one it is.
                    if (addOnsFilesInfoList.size()>0)
                    {
                        request.setAttribute("addonsinstalled",true);
                        request.setAttribute("addonspkginfo", addOnsFilesInfoList);
                    }
                    else
                    {
                        request.setAttribute("addonsinstalled",false);
                        request.setAttribute("addonspkginfo", noneValue);
                    }
                }
                catch ( FileNotFoundException e )
                {
                    // A missing directory or file is treated the same as no add-ons installed.
                    request.setAttribute("addonsinstalled",false);
                    request.setAttribute("addonspkginfo", noneValue);
                }
            }
        }
        catch (Exception e)
        {
            smLogger.debug("Exception in AboutAction::outputFile() :" + e);
        }
    
        request.setAttribute("isHostedMode", config.getIsHostedMode());
        request.setAttribute("isLoggedIn", isLoggedIn);

        return findForward(actionMapping, "about");
    }

    /**
     * Read AddOnsinfo parsing contents of ".pkg" files in addonsDirectory.
     *
     * @param addOnsDirectory directory containing the AddOn pkg files
     * @return the list of key-value pairs that contain AddOn package file info
     * @throws IOException if a file I/O problem occurs while reading AddOns info
     */
    private List<Map<String, String>> readAddOnsInfo(String addOnsDirectory) throws IOException
    {
        // Never returns null. A missing directory or no ".pkg" files yields an empty list.
        File addOnsDirEntry = new File(addOnsDirectory);
        List<Map<String, String>> addOnsFilesInfoList = new ArrayList<Map<String, String>>();

        if (!addOnsDirEntry.isDirectory())
        {
            return addOnsFilesInfoList;
        }

        List<File> addOnsFiles = listAddOnsFiles(addOnsDirEntry);
        
        if (addOnsFiles.size() == 0)
        {
            return addOnsFilesInfoList;
        }

        Iterator<File> addOnsFilesIterator = addOnsFiles.iterator();

        while (addOnsFilesIterator.hasNext())
        {
            File pkgFile = addOnsFilesIterator.next();
            // A file that fails to parse is logged and skipped, so it does not hide the other
            // packages. A file without a [package] section still adds an empty map.
            try
            {               
                addOnsFilesInfoList.add(getAddOnDetails(pkgFile)); 
            }
            catch (Exception e)
            {
                smLogger.warn("Exception in AboutAction::readAddOnsInfo() while processing pkg file ["
                              + pkgFile.toString() + "]:" + e);
            }
        }
        return addOnsFilesInfoList;
    }

    /**
     * Gets key-value pairs holding the details(name, version, release &
     * description) of an installed AddOn package.
     *
     * @param addOnPkgFile the ".pkg" file for the installed packaged
     * @return the key-value pairs for name, version, release & description for the installed AddOn package 
     * @throws IOException if a file I/O problem occurs
     */     
    private Map<String, String> getAddOnDetails(File addOnPkgFile) throws IOException
    {
        String newLine = "\n";
        Map<String, String> addOnPkgInfo = new HashMap<String, String>();
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(addOnPkgFile));
            // Everything before the first line exactly equal to "[package]" is skipped. Without
            // that line the returned map is empty.
            boolean pkgSection = false;
            String line = null;
            while ((line = br.readLine()) != null)
            {
                if (line.equals("[package]"))
                {
                    pkgSection = true;
                    break;
                }
            }
            if (pkgSection)
            {
                // Stops once four distinct keys are stored, at end of file, or at the next "[...]"
                // header. A repeated key overwrites its value without raising the count.
                while ((addOnPkgInfo.size()<4) && (line = br.readLine()) != null)
                {
                    // Leading and trailing spaces are removed before matching, so indented keys
                    // match and values carry no trailing spaces.
                    line = line.trim();
                    if (line.startsWith("name="))
                    {
                        addOnPkgInfo.put("name",line.substring("name=".length())); continue;
                    }
                    if (line.startsWith("version="))
                    {
                        addOnPkgInfo.put("version",line.substring("version=".length())); continue;
                    }
                    if (line.startsWith("release="))
                    {
                        addOnPkgInfo.put("release",line.substring("release=".length())); continue;
                    }
                    if (line.startsWith("description="))
                    {
                        // "description=<<EOF" starts a block that ends at the first line whose
                        // trimmed text equals "EOF". If that line never comes, no description is
                        // stored.
                        int index = line.indexOf("<<");
                        if (index > 0)
                        {
                            // multi-line description terminated by the delimiter following "<<"
                            String delimiterTxt = line.substring(index+2);
                            StringBuilder sb = new StringBuilder();
                            while ((line = br.readLine()) != null)
                            {
                                if (line.trim().equals(delimiterTxt))
                                {
                                    // Drops the newline appended after the last body line. For
                                    // example, body lines "a" and "b" give "a\nb".
                                    if (sb.length() > 0)
                                    {
                                        sb.replace(sb.length() - newLine.length(),sb.length(),"");
                                    }
                                    addOnPkgInfo.put("description", sb.toString());
                                    break;
                                }
                                else
                                {
                                    sb.append(line);
                                    sb.append(newLine);
                                }
                            }
                            // Goes back to the outer loop. If the block ran to end of file, the
                            // next readLine returns null and ends it.
                            continue;
                        }
                        else
                        {
                            addOnPkgInfo.put("description", line.substring("description=".length())); continue;
                        }
                        
                    }

                    // A following section header ends the [package] section.
                    if (line.startsWith("[")&& line.endsWith("]")) break;
                }
            }
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    // A close failure is ignored so it cannot replace an exception thrown while
                    // reading.
                    br.close();
                }
                catch ( IOException e )
                {
                    // ignore
                }
            }
        }
        return addOnPkgInfo;
    }

    /**
     * Gets a listing of all the files with extension pkg under the given
     * directory.
     *
     * @param addOnsDirEntry the directory to list
     * @return the sorted list of files with extension pkg under the given directory 
     * @throws IOException if a file I/O problem occurs when listing the AddOns files 
     */
    private List<File> listAddOnsFiles(File addOnsDirEntry) throws IOException
    {
        File[] addOnsFiles = addOnsDirEntry.listFiles(new FilenameFilter() { 
            public boolean accept(File dir, String name) 
            { 
                // Case-sensitive, so "X.PKG" is not listed.
                return name.endsWith(".pkg");
            } 
        } );
        
        // sort the pkg list
        Arrays.sort(addOnsFiles, new Comparator()
        {
            public int compare(Object fObjectA, Object fObjectB)
            {
                // Compares full path strings. Within one directory this orders by file name in
                // String order, with uppercase before lowercase.
                return fObjectA.toString().compareTo(fObjectB.toString());
            }
        });
         // The returned list is a fixed-size view backed by the array.
         return Arrays.asList(addOnsFiles);
    }

    /**
     * Read a file from file system into a request attribute variable.
     *
     * @param rootDirectory the directory for the file to be read
     * @param fileName the name of the file to be read
     * @param request Servlet request
     * @param reqAttrib the attribute for the key into the request to read the file into.
     * @throws IOException if the file cannot be read
     */
    public void readFileContent(String rootDirectory,
                                         String fileName,
                                         HttpServletRequest request,
                                         String reqAttrib)
        throws IOException

    {
        // The whole file becomes one String attribute. protectedExecute expects a missing file to
        // surface as FileNotFoundException.
        File document = new File(rootDirectory, fileName);
        request.setAttribute(reqAttrib, FileUtil.readTextFileAsString(document));
    }

}
