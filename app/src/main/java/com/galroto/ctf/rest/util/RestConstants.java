/*
 * Shared constants for REST resources: the versions path segment, a profile picture size cap, and
 * sample multipart bodies embedded in readable API notes for Swagger UI.
 */
package com.galroto.ctf.rest.util;

public class RestConstants {

    public static final String PATH_SEGMENT_VERSIONS = "versions";
    
    public static final int MAX_PROFILE_PICTURE_SIZE = 2000000; // 2MB, when represented in bytes
    /**
     * Used both inside the sample bodies and in the Content-Type value, so one change keeps the
     * two in step; it must not occur inside the encoded file content.
     */
    public static final String FORM_DATA_BOUNDARY = "4321MyBoundary";
    /**
     * Evaluates to "multipart/form-data; boundary=4321MyBoundary".
     */
    public static final String MULTI_PART_FORM_DATA_WITH_BOUNDARY = "multipart/form-data; boundary=" + FORM_DATA_BOUNDARY;
    
    
    /**
     * The part opens with "--" plus the boundary, and the body closes with "--", the boundary,
     * then "--"; lines are separated by \n.
     */
    public static final String SAMPLE_PICTURE_FORM_DATA
    	= "--" + FORM_DATA_BOUNDARY + "\n"
        + "Content-Disposition: form-data; name=\"picture\"; filename=\"profile.png\"\n"
        + "Content-Type: image/png\n"
        + "Content-Transfer-Encoding: base64\n"
        + "\n"
        + "<\u2026picture content in base64\u2026>\n"
        + "--" + FORM_DATA_BOUNDARY + "--";
    
    /**
     * Same layout as the picture sample, but the form field is named "file" and the file name
     * differs.
     */
    public static final String SAMPLE_FILE_FORM_DATA
		= "--" + FORM_DATA_BOUNDARY + "\n"
    	+ "Content-Disposition: form-data; name=\"file\"; filename=\"mypicture.png\"\n"
        + "Content-Type: image/png\n"
        + "Content-Transfer-Encoding: base64\n"
        + "\n"
        + "<\u2026file content in base64\u2026>\n"
        + "--" + FORM_DATA_BOUNDARY + "--";
    
    /**
     * Built only from compile-time constants, so the whole text is itself a constant; the sample
     * sits inside <pre> tags so its line breaks survive when the notes render as HTML.
     */
    public static final String SET_PROFILE_PICTURE_NOTES = 
    	"To test in Swagger UI, do not copy the Model Schema JSON to the body.  Instead, set the body to something like this:"
    	+ "\n\n"
    	+ "<pre>"
    	+ SAMPLE_PICTURE_FORM_DATA
    	+ "</pre>"
    	+ "\n\n"
    	+ " When using the API outside of Swagger, the boundary can be any value that does not also appear in the base64-encoded file content."
    	+ "  The boundary specified in the Content-Type request header should match the boundary used in the request body."
    	+ "  For example, if '" + FORM_DATA_BOUNDARY + "' is used in the request body, then the header is:"
    	+ "\n\n"
    	+ "<pre>"
    	+ "Content-Type: " + MULTI_PART_FORM_DATA_WITH_BOUNDARY
    	+ "</pre>";
    
    /**
     * Same text as the profile picture notes, except that it embeds the file sample.
     */
    public static final String UPLOAD_FILE_NOTES = 
        	"To test in Swagger UI, do not copy the Model Schema JSON to the body.  Instead, set the body to something like this:"
        	+ "\n\n"
        	+ "<pre>"
        	+ SAMPLE_FILE_FORM_DATA
        	+ "</pre>"
        	+ "\n\n"
        	+ " When using the API outside of Swagger, the boundary can be any value that does not also appear in the base64-encoded file content."
        	+ "  The boundary specified in the Content-Type request header should match the boundary used in the request body."
        	+ "  For example, if '" + FORM_DATA_BOUNDARY + "' is used in the request body, then the header is:"
        	+ "\n\n"
        	+ "<pre>"
        	+ "Content-Type: " + MULTI_PART_FORM_DATA_WITH_BOUNDARY
        	+ "</pre>";
}
