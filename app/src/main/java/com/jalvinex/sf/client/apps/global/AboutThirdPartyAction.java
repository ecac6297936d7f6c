/*
 * Builds the third-party tools About page from a conf file under the distribution directory.
 * protectedExecute parses the file into a TreeMap of section name to key/value map through
 * loadThirdPartyDetails. It then walks the sections in sorted name order and adds "appName" and an
 * alternating "styleClass" to each one. The result goes into a list under the "thirdPartyAppInfo"
 * request attribute. Any failure while reading or building is only logged at debug level, and the
 * "about3rdParty" forward is still returned.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that is responsible to display the third party tools About page.
 */
public class AboutThirdPartyAction extends AbstractAction
{
    private static Logger smLogger = Logger.getLogger(AboutThirdPartyAction.class);
    /**
     * The file name is resolved against the conf directory built in protectedExecute.
     */
    private static final String THIRDPARTY_SWTOOLS = "thirdparty_tools.conf";
     /**
      * Displays the third party tools About page.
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
        String confDir = SfPaths.distDir() + File.separator + "conf";
        try
        {
            File thirdPartySWToolFile = new File (confDir, THIRDPARTY_SWTOOLS);
            
            // A TreeMap keeps section names in natural String order, so the list built below comes
            // out sorted, for example "Ant", "Jetty", "Xerces".
            Map<String, Map<String, String>> thirdPartyToolsInfo = new TreeMap<String, Map<String, String>>();
            
            loadThirdPartyDetails(thirdPartySWToolFile, thirdPartyToolsInfo);
            // Zero-based row counter that picks the style class. Index 0 gets "OddRow" because it
            // is the first row when counted from one.
            int i =0;
            List<Map<String, String>>  appInfoList = new ArrayList<Map<String, String>>();
            Set<String> sortedApps = thirdPartyToolsInfo.keySet();
            for (String appName: sortedApps)
            {
                Map<String, String> sectionInfo = thirdPartyToolsInfo.get(appName);
                // Writes into the parsed section map itself, so a key named appName read from the
                // file is overwritten by the section name.
                sectionInfo.put("appName", appName);
                // For three sections, i runs 0, 1, 2, giving OddRow, EvenRow, OddRow.
                if (i%2 == 0)
                {
                    sectionInfo.put("styleClass", "OddRow");
                }
                else
                {
                    sectionInfo.put("styleClass", "EvenRow");
                }
                
                i++;
                appInfoList.add(sectionInfo);
            }
            // Only reached when no exception occurred. After a failure the attribute is left
            // unset, but the forward below still runs.
            request.setAttribute("thirdPartyAppInfo", appInfoList);
            
        }catch (Exception e)
        {
           smLogger.debug("Exception in AboutThirdPartyAction :" + e );
        }
        return findForward(actionMapping, "about3rdParty");
    }

    /**
     * Reads "[section]" headers and "key=value" lines of the given file into the map, keyed by section name.
     */
    private void loadThirdPartyDetails(File file, Map<String, Map<String, String>> dataMap) throws IOException
    {
        BufferedReader br = null;
        try
        {
            br =  new BufferedReader(new FileReader(file));
            String line = null;
            Map<String, String> sectionData = null;
            while ((line = br.readLine()) != null)
            {
                // Blank lines are skipped. A line made only of spaces is not empty and falls
                // through to the checks below.
                if (line.isEmpty())
                {
                    continue;
                }
                int index = line.indexOf("="); 
                // The "=" test comes first, so any line containing "=" is treated as key=value,
                // even one wrapped in brackets. Key and value are split at the first "=" and are
                // not trimmed, so "a=b=c" gives key "a" and value "b=c".
                if (index != -1)
                {
                    String key = line.substring(0,index);
                    String value = line.substring(index + 1);
                    // Pairs go into the section opened most recently.
                    sectionData.put(key, value);
                }
                else if ((line.startsWith("[") && line.endsWith("]")))
                {
                    sectionData = new HashMap<String, String>();
                    // A repeated section name replaces the earlier map in dataMap, and later pairs
                    // go into the new map.
                    dataMap.put(line.substring(1, line.length()-1), sectionData);
                }
            }
        }
        finally
        {
            // Closing happens in finally so the reader is released whether parsing succeeds or
            // throws. A failure on close is swallowed so it cannot hide the original exception.
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch ( IOException e )
                {
                    // ignore
                }
            }
        }

    }
     
}
