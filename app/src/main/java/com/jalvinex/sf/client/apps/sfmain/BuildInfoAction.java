/*
 * Builds the build information page by filling request attributes with the OS name and release
 * text, the product version and build number, the instance name and the installed package list,
 * then forwarding to "buildInfo". Each text value comes from readFileContent, which stores a
 * file's trimmed content as a request attribute; processVersionInfo then reads the "version"
 * attribute back and splits it. Errors are logged and swallowed, so the page renders with whatever
 * attributes were set before the failure.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.command.Command;
import com.galroto.ctf.base.command.CommandResult;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.FileUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.SfMainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BuildInfoAction extends AbstractAction {

    private static final String INSTANCE_FILENAME = "instance.txt";
    private static final String VERSION_FILENAME = "core-version.txt";
    private static Logger smLogger = Logger.getLogger(BuildInfoAction.class);

    private static final String RPM_BINARY = "/bin/rpm";
    private static final String SYSCONF_DIRECTORY = "/etc";
    private static final String REDHAT_RELEASE_FILENAME = "redhat-release";
    private static final String SUSE_RELEASE_FILENAME = "SuSE-release";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {

        // Throws before any attribute is set when the user lacks the global view permission, so
        // nothing below runs.
        requireGlobalViewPerm();

        request.setAttribute("selectedLink", "buildInfo");
        request.setAttribute("sysTools", isSuperUser());
        request.setAttribute("showCustomEventHandlersLink", isCustomEventHandlersEnabled());

        String confDir = SfPaths.distConfDir();
        String versionDir = SfPaths.versionDir();

        String noneValue = MessageUtil.renderString(request, SfMainApplication.getName(), "value.none");

        try {

            request.setAttribute("osName", System.getProperty("os.name"));

            try {

                // Only FileNotFoundException falls back to the SuSE file and then to the
                // placeholder; any other IOException jumps to the outer catch, which skips the
                // version and instance reads as well.
                readFileContent(SYSCONF_DIRECTORY, REDHAT_RELEASE_FILENAME, request, "osVersion");

            } catch (FileNotFoundException rhel_e) {

                try {

                    readFileContent(SYSCONF_DIRECTORY, SUSE_RELEASE_FILENAME, request, "osVersion");

                } catch (FileNotFoundException susu_e) {

                    request.setAttribute("osVersion", noneValue);
                }
            }

            // There is no fallback here: a missing version file ends the whole block, leaving
            // "version", "buildNumber" and "instance" unset.
            readFileContent(versionDir, VERSION_FILENAME, request, "version");
            // Must follow the read above, because it takes its input from the "version" attribute
            // that read has just set.
            processVersionInfo(request);

            try {

                readFileContent(confDir, INSTANCE_FILENAME, request, "instance");

            } catch (FileNotFoundException e) {

                request.setAttribute("instance", noneValue);
            }
        } catch (Exception e) {

            smLogger.debug("Exception in BuildInfoAction::outputFile() :" + e);
        }
        // Kept in its own try so the package list is still attempted when any file read above has
        // failed.
        try {
            getRPMInfo(versionDir, request);

        } catch (Exception e) {

            smLogger.debug("Exception in BuildInfoAction:: calling getRPMInfo():" + e);
            smLogger.info("Exception in BuildInfoAction:: calling getRPMInfo():" + e);
        }

        return findForward(actionMapping, "buildInfo");
    }

    /**
     * Reads the whole file in 1024-byte chunks, decodes them with the platform default charset and
     * stores the trimmed text under reqAttrib. A missing file surfaces as FileNotFoundException,
     * which the callers above use to choose a fallback value.
     */
    public void readFileContent(String rootDirectory, String fileName, HttpServletRequest request, String reqAttrib)
        throws IOException {

        File document = new File(rootDirectory, fileName);
        FileInputStream in = null;

        try {

            in = new FileInputStream(document);
            StringBuffer sb = new StringBuffer();
            byte[] byteBuffer = new byte[1024];
            for (int length; (length = in.read(byteBuffer)) != -1;) {

                if (length > 0) {

                    sb.append(new String(byteBuffer, 0, length));
                }
            }
            request.setAttribute(reqAttrib, sb.toString().trim());
        } finally {
            // Runs even when reading throws, so the stream is released; in is still null here if
            // the file could not be opened.
            FileUtil.close(in);
        }
    }

    /**
     * Runs rpm with the -qa and --last options, using distDirectory as the working directory, and
     * exposes its standard output as the "rpm" attribute.
     */
    public void getRPMInfo(String distDirectory, HttpServletRequest request) throws Exception {

        File dist = new File(distDirectory);

        CommandResult result = Command.runCommand(new String[] { RPM_BINARY, "-qa", "--last" }, null, dist);

        request.setAttribute("rpm", result.getStdout());
    }

    // Splits the raw version file content into the version and the build number
    public void processVersionInfo(HttpServletRequest request) {

        String versionOriginal = (String) request.getAttribute("version");

        // Example: for the content "APPLICATION_VERSION=5.3 APPLICATION_BUILD_NUMBER=42", the text
        // after the first "=" and before the build marker is "5.3 ", trimmed to "5.3". The text
        // after the last "=" is "42". Without the marker, "version" keeps the raw text and
        // "buildNumber" is never set.
        if (versionOriginal.contains("APPLICATION_VERSION")) {

            String version = versionOriginal.substring(versionOriginal.indexOf("=") + 1, versionOriginal
                .indexOf("APPLICATION_BUILD_NUMBER"));
            version = version.trim();
            request.setAttribute("version", version);

            String buildNumber = versionOriginal.substring(versionOriginal.lastIndexOf("=") + 1);
            request.setAttribute("buildNumber", buildNumber);
        }
    }

}
