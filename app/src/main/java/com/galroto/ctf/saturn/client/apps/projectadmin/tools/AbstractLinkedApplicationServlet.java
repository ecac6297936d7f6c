/*
 * Turns a multipart form submission into a LinkedApplicationRequest for subclasses. The request is
 * parsed with Commons FileUpload. The part named "data" carries JSON that becomes the request
 * object, and the part named "file" supplies the icon name, bytes, size and content type copied
 * onto it. Subclasses call prepareRequest and pass the result on, for example to
 * CreateLinkedApplication.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.saturn.client.apps.common.JSONMapper;

import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Base servlet for linked application requests, turning a multipart request into a
 * LinkedApplicationRequest.
 */
public abstract class AbstractLinkedApplicationServlet extends HttpServlet {

    private static final long serialVersionUID = 7692664739656339010L;

    protected LinkedApplicationRequest prepareRequest(HttpServletRequest request)
            throws FileUploadException
    {

        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        ServletFileUpload fileUpload = new ServletFileUpload(diskFileItemFactory);
        // Every part of the request is parsed here; a request that is not multipart or cannot be
        // read raises FileUploadException to the caller.
        List<FileItem> fileItems = fileUpload.parseRequest(request);
        byte[] fileContent = null;
        String fileName = null;
        String fileContentType = null;
        String fieldsData = null;
        // Without a "file" part the icon fields stay null and the size stays 0, so no icon is
        // stored later.
        long fileSize = 0;

        for (FileItem fileItem : fileItems) {
            // Field names are matched ignoring case, and a later part with the same name replaces
            // an earlier one.
            if (fileItem.getFieldName().equalsIgnoreCase("file")) {
                fileContent = fileItem.get();
                fileName = fileItem.getName();
                fileContentType = fileItem.getContentType();
                fileSize = fileItem.getSize();
            }
            else if (fileItem.getFieldName().equalsIgnoreCase("data")) {
                fieldsData = fileItem.getString();
            }
        }
        // fieldsData is a JSON string that is converted to the request object
        JSONMapper mJSONMapper = new JSONMapper();
        LinkedApplicationRequest inputData = mJSONMapper.read(fieldsData,
                        LinkedApplicationRequest.class);
        inputData.setIconName(fileName);
        inputData.setIconData(fileContent);
        inputData.setIconSize(fileSize);
        inputData.setIconContentType(fileContentType);
        return inputData;

    }

}
