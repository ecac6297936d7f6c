/*
 * Serves customization resources over HTTP GET. The request path after the servlet mapping names a
 * customization property, and that property's value is a classpath resource location. doGet
 * resolves the location, sets the content type from it via getContentType, and copies the resource
 * bytes to the response in 512-byte chunks.
 */
package com.jalvinex.sf.client.common.customization;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.util.InvalidUrlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to serve images that are not shipped with the application, but are
 * provided as part of the customization.
 */
public class CustomizationServlet extends HttpServlet {

    private static final long serialVersionUID = 8128832235438004938L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            throw new InvalidUrlException(request.getRequestURI());
        }
        // Path info starts with "/", so "/logo" becomes the property id "logo".
        String propertyId = pathInfo.substring(1);
        String pageLocation = Customization.getPropertyValue(propertyId);
        // An unset or empty property is rejected as a bad URL, the same as a request with no path
        // info.
        if (StringUtil.isEmpty(pageLocation)) {
            throw new InvalidUrlException(request.getRequestURI());
        }
        InputStream inputStream = CustomizationServlet.class.getResourceAsStream(pageLocation);

        // The content type is set before the body is written, because headers can't change once
        // the response is committed.
        response.setContentType(getContentType(pageLocation));
        OutputStream outputStream = response.getOutputStream();

        byte[] bf = new byte[512];
        while (true) {
            int len = inputStream.read(bf);
            if (len < 0) {
                break;
            }
            outputStream.write(bf, 0, len);
        }
        inputStream.close();
    }

    private String getContentType(String imagePath) {
        // The content type is looked up by file extension, and unknown extensions map to
        // application/octet-stream.
        MimetypesFileTypeMap mimetypeMap = new MimetypesFileTypeMap();
        return mimetypeMap.getContentType(imagePath);
    }
}
