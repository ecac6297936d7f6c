/*
 * Appends a site-specific HTML fragment at the bottom of a page. The file name is built from the
 * request's application name and input action. The file is read from the "templates/html" folder
 * under the configured overrides directory. The file is streamed into the page as UTF-8, and the
 * tag body is skipped on every path.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

public class CustomHtmlBottomTag extends TagSupport {

    private static final long serialVersionUID = 1434903841019727862L;

    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        String appName = RequestUtil.getApplicationName(request);
        String inputAction = RequestUtil.getInputAction(request);

        String templatesDir = SfConfiguration.getConfiguration().getOverridesDir() + "/templates/html";
        // For application "app" and input action "list" the file looked up is
        // "app-list-Bottom.html".
        String fileName = appName + "-" + inputAction + "-Bottom.html";
        File cusFile = new File(templatesDir, fileName);
        if (!cusFile.exists() && !cusFile.isFile()) {
            return SKIP_BODY;
        }
        try {
            InputStream inputStream = new FileInputStream(cusFile);
            try {
                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                char[] bf = new char[1024];
                int len;
                while ((len = reader.read(bf)) > 0) {
                    ResponseUtils.write(pageContext, new String(bf, 0, len));
                }
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            return SKIP_BODY;
        } catch (IOException fnfe) {
            return SKIP_BODY;
        }
        return SKIP_BODY;
    }

}
