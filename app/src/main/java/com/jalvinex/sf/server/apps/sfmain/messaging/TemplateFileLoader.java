package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.configuration.SfConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * TemplateFileLoader class is a utility class for loading template file to the memory 
 * and parsing the subject and body parts of the template file.    
 *
 */
public class TemplateFileLoader {
	
	/**
	 * Resolved once at class load: the overrides directory plus "/templates/mail".
	 */
	private static final String smTemplatesDir = SfConfiguration.getConfiguration().getOverridesDir() +
    															"/templates/mail";
	private static final Logger smLogger = Logger.getLogger(TemplateFileLoader.class);

	/**
	 * Private constructor
	 */
	private TemplateFileLoader() {	}		
	
	/**
	 * Removes the template from the cache so that it is read from file again on next access
	 * @param templateName
	 */
	public static void loadTemplateFile(String templateName) {
		try {
			TemplateList.removeAll(templateName);
		}
		catch(Exception e) {
			smLogger.info("Exception in loading Templates:" , e);
		}
	}
	
	/**
	 * Given the file name adds the value of subject part and body part to the 
	 * transient cache
	 * @param fileName
	 */
	public static void setFileContents(String fileName) {
		smLogger.info("Setting file contents..");
		String fileContents = "";
		String templateKey = fileName;
		fileName = fileName + ".vm";
		File templateFile = new File(smTemplatesDir , fileName);
		InputStream iStream = null;
		byte[] out = new byte[0];
		if(templateFile.exists() || templateFile.isFile()) {
			try {
				iStream = new BufferedInputStream(new FileInputStream(templateFile));
				// A buffer of about 20 MB is allocated on every call; each read grows the result
				// by copying.
				int bufLen = 20480000;
				byte[] buf = new byte[bufLen];
                byte[] tmp = null;
                int len = 0;
                while((len = iStream.read(buf, 0, bufLen)) != -1) 
                {
                    tmp = new byte[out.length + len];
                    System.arraycopy(out, 0, tmp, 0, out.length);
                    System.arraycopy(buf, 0, tmp, out.length, len);
                    out = tmp;
                    tmp = null;
                }
                // Template files are decoded as UTF-8.
                fileContents = new String(out , "UTF-8");
                int subjectStartIndex = fileContents.indexOf("##subject");
				int subjectEndIndex = fileContents.lastIndexOf("##subject");
				subjectStartIndex = subjectStartIndex + "##subject".length();
				String subjectContents = fileContents.substring(subjectStartIndex, subjectEndIndex);
				TemplateList.registerSubject(templateKey , subjectContents);
                int bodyStartIndex = fileContents.indexOf("##body");
				int bodyEndIndex = fileContents.lastIndexOf("##body");
				bodyStartIndex = bodyStartIndex + "##body".length();
                String bodyContents = fileContents.substring(bodyStartIndex, bodyEndIndex);
				TemplateList.registerBody(templateKey , bodyContents);
			}
			catch (StringIndexOutOfBoundsException siobe) {
				TemplateList.removeAll(templateKey);
			}
			catch (Exception ioe) {
				smLogger.info("Exception in setting the contents" , ioe);
			}
			finally {
				if(iStream != null) {
					try {
						iStream.close();
					}
					catch (IOException ioe) {
						smLogger.info("IOException in reading file" , ioe);
					}
				}
			}
		}
	}
}
