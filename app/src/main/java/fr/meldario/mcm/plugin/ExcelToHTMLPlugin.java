package fr.meldario.mcm.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.attachment.AttachmentManager;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.ecyrd.jspwiki.providers.ProviderException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.BoldStyle;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.Font;
import jxl.format.RGB;

/**
 * <p>
 * The <code>ExcelToHTMLPlugin</code> converts Excel file into an HTML
 * page using JExcelAPI.
 * 
 * </p><p>
 * It accepts the following parameters :
 * <ul>
 *  <li> src : a wiki attachment, a PATH to a file under the server's working directory or an internet link </li>
 *  <li> srcsheet : index of the sheet to be read </li>
 *  <li> height : table height </li>
 *  <li> width : table width </li>
 *  <li> border : table border </li>
 *  <li> cellpadding : table cellpadding </li>
 *  <li> cellspacing : table cellspacing </li>
 *  <li> background : a good old background image </li>
 *  <li> backgroundcolor : table background color </li>
 *  <li> keepformat : whether the original cell format is kept ("yes") or replaced by the given parameters ("no") </li>
 *  <li> headercolor : first row color </li>
 *  <li> headerbackgroundcolor : first row background color </li>
 *  <li> evenrowcolor : even rows color </li>
 *	<li> evenrowbackgroundcolor : even rows background color </li>
 *	<li> oddrowcolor : odd rows color </li>
 *	<li> oddrowbackgroundcolor : odd rows background color </li>
 *	<li> tableclass : table CSS class </li>
 *	<li> headerclass : header CSS class </li>
 *	<li> evenrowclass : even rows CSS class </li>
 *	<li> oddrowclass : odd rows CSS class </li>
 *	<li> stylesheet : CSS filename </li>
 * </ul>
 * </p>
 * <p>
 * All these parameters except src are optional.
 * </p>
 */
public class ExcelToHTMLPlugin implements WikiPlugin 
{
	/**
	 * Defines the HTML output character encoding.
	 */
    private static final String encoding = "UTF8";

    /** The parameter name used to provide the Excel document to be parsed. */
    private final static String PARAM_SRC = "src";
    /** The parameter name used to provide the sheet index to be parsed. */
    private final static String PARAM_SRCSHEET = "srcsheet";
    /** The parameter name used to provide the table height. */
    private final static String PARAM_HEIGHT = "height";
    /** The parameter name used to provide the table width. */
    private final static String PARAM_WIDTH = "width";
    /** The parameter name used to provide the table border. */
    private final static String PARAM_BORDER = "border";
    /** The parameter name used to provide the table cell padding. */
    private final static String PARAM_CELLPADDING = "cellpadding";
    /** The parameter name used to provide the table cell spacing. */
    private final static String PARAM_CELLSPACING = "cellspacing";
    /** The parameter name used to provide the table background image. */
    private final static String PARAM_BACKGROUND = "background";
    /** The parameter name used to provide the table background color. */
    private final static String PARAM_BACKGROUNDCOLOR = "backgroundcolor";
    /** The parameter name used to define whether the original format should be kept or 
     * replaced by given parameters. */
    private final static String PARAM_KEEPFORMAT = "keepformat";
    /** The parameter name used to provide the header color. */
    private final static String PARAM_HEADERCOLOR = "headercolor";
    /** The parameter name used to provide the header background color. */
    private final static String PARAM_HEADERBGCOLOR = "headerbackgroundcolor";
    /** The parameter name used to provide the even rows color. */
    private final static String PARAM_EVENROWCOLOR = "evenrowcolor";
    /** The parameter name used to provide the even rows background color. */
    private final static String PARAM_EVENROWBGCOLOR = "evenrowbackgroundcolor";
    /** The parameter name used to provide the odd rows color. */
    private final static String PARAM_ODDROWCOLOR = "oddrowcolor";
    /** The parameter name used to provide the odd rows background color. */
    private final static String PARAM_ODDROWBGCOLOR = "oddrowbackgroundcolor";
    /** The parameter name used to provide the table css class. */
    private final static String PARAM_TABLECLASS = "tableclass";
    /** The parameter name used to provide the header css class. */
    private final static String PARAM_HEADERCLASS = "headerclass";
    /** The parameter name used to provide the even rows css class. */
    private final static String PARAM_EVENROWCLASS = "evenrowclass";
    /** The parameter name used to provide the odd rows css class. */
    private final static String PARAM_ODDROWCLASS = "oddrowclass";
    /** The parameter name used to provide the css style sheet. */
    private final static String PARAM_STYLESHEET = "stylesheet";
    
    /** Document to be parsed. */
   String src = null;
    /** Sheet index to be parsed. */
    String srcsheet = null;
    /** The table height. */
	String height = null;
    /** The table width. */
	String width = null;
    /** The table border. */
	String border = null;
    /** The table Cell padding. */
	String cellpadding = null;
    /** The table Cell spacing. */
	String cellspacing = null;
    /** The table Background image. */
	String background = null;
    /** The table Background color. */
	String backgroundcolor = null;
    /** Whether the original format should be kept. */
	String keepformat = "no";
    /** The table header color. */
	String headercolor = "#000000";
    /** The table header background color. */
	String headerbackgroundcolor = null;
    /** The table even rows color. */
	String evenrowcolor = "#000000";
    /** The table even rows background color. */
	String evenrowbackgroundcolor = null;
    /** The table odd rows color. */
	String oddrowcolor = "#000000";
    /** The table odd rows background color. */
	String oddrowbackgroundcolor = null;
    /** The table CSS class. */
    String tableclass = "exceltable";
    /** The table header CSS class. */
    String headerclass = "exceltableheader";
    /** The table even rows CSS class. */
    String evenrowclass = "exceltableevenrow";
    /** The table odd rows CSS class. */
    String oddrowclass = "exceltableoddrow";
    /** The CSS style sheet. */
    String stylesheet = null;

    public String execute(WikiContext context, Map params) throws PluginException
    {
    	//
      // Initialize parameters
      //
      initializeParameters(context, params);

      Workbook workbook = null;
      InputStream is = null;
      try
      {
        // Open XL Workbook
        is = getInputStream(context, src);
        workbook = Workbook.getWorkbook(is);

        // Convert XL to HTML
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        this.ExcelToHtml(workbook, baos);
            
        return baos.toString(encoding);
      }
      catch (Exception e)
      {
        throw new PluginException("Failed to convert Excel to HTML: " + e.getMessage(), e);
      }
      finally
      {
        if (workbook != null) workbook.close();
        if (is != null)
        {
          try { is.close(); } catch (Exception e) { }
        }
      }
    }
    
    private final void initializeParameters(WikiContext context, Map params) throws PluginException 
    {
    	try
    	{
        // Get filename or url 
    		src = getCleanParameter(params, PARAM_SRC, src);
        srcsheet = getCleanParameter(params, PARAM_SRCSHEET, srcsheet);
        
        // Check mandatory params
        if (null == src)
        {
          throw new PluginException("Parameter 'src' is required");
        }
        
        // CSS stuff
        tableclass = getCleanParameter(params, PARAM_TABLECLASS, tableclass);
        headerclass = getCleanParameter(params, PARAM_HEADERCLASS, headerclass);
        evenrowclass = getCleanParameter(params, PARAM_EVENROWCLASS, evenrowclass);
        oddrowclass = getCleanParameter(params, PARAM_ODDROWCLASS, oddrowclass);
        
        // Where is my stylesheet ? 
        stylesheet = getCleanParameter(params, PARAM_STYLESHEET, stylesheet);
        if (stylesheet != null && stylesheet.length() > 0)
        {
          try
          {
            String attchUrl = resolveWikiAttachmentURL(context, stylesheet);
            if (attchUrl != null) stylesheet = attchUrl;
          }
          catch (ProviderException e)
          {
            throw new PluginException("Attachment info failed: " + e.getMessage());
          }
        }
        else stylesheet = null;

        // 
        // Other params
        // 

        height = getCleanParameter(params, PARAM_HEIGHT, height);
				width = getCleanParameter(params, PARAM_WIDTH, width);
        border = getCleanParameter(params, PARAM_BORDER, border);
				cellpadding = getCleanParameter(params, PARAM_CELLPADDING, cellpadding);
				cellspacing = getCleanParameter(params, PARAM_CELLSPACING, cellspacing);
        background = getCleanParameter(params, PARAM_BACKGROUND, background);
        if (background != null && background.length() > 0)
        {
          try
          {
            String attchUrl = resolveWikiAttachmentURL(context, background);
            if (attchUrl != null) background = attchUrl;
          }
          catch (ProviderException e)
          {
            throw new PluginException("Attachment info failed: " + e.getMessage());
          }
        }
        else background = null;
        
        // Get format management
        keepformat = getCleanParameter(params, PARAM_KEEPFORMAT, keepformat);

        // Parse colors
        backgroundcolor = getCleanParameter(params, PARAM_BACKGROUNDCOLOR, backgroundcolor);
        headercolor = getCleanParameter(params, PARAM_HEADERCOLOR, headercolor);
        headerbackgroundcolor = getCleanParameter(params, PARAM_HEADERBGCOLOR, headerbackgroundcolor);
        evenrowcolor = getCleanParameter(params, PARAM_EVENROWCOLOR, evenrowcolor);
        evenrowbackgroundcolor = getCleanParameter(params, PARAM_EVENROWBGCOLOR, evenrowbackgroundcolor);
        oddrowcolor = getCleanParameter(params, PARAM_ODDROWCOLOR, oddrowcolor);
        oddrowbackgroundcolor = getCleanParameter(params, PARAM_ODDROWBGCOLOR, oddrowbackgroundcolor);
      }
      catch (Exception e)
      {
        throw new PluginException("Failed to initialize: " + e.getMessage(), e);
      }
    }

    private final String resolveWikiAttachmentURL(WikiContext wikiContext, String fileName) throws ProviderException
    {
      String attchUrl = null;

      WikiEngine wikiEngine = wikiContext.getEngine();
      AttachmentManager attchManager = wikiEngine.getAttachmentManager();
      Attachment attch = attchManager.getAttachmentInfo(wikiContext, fileName);

      if (attch != null)
      {
        // direct it to the attachment because that is what we want to show
        String baseUrl = wikiEngine.getBaseURL();

        if (baseUrl == null || baseUrl.trim().equals(""))
        {
          throw new ProviderException("The property jspwiki.baseURL must be set for an attachment reference to work");
        }
        attchUrl = baseUrl + wikiEngine.getAttachmentURL(attch.getName());

      }
      return attchUrl;
    }
    
    /**
     * Instead of performing a direct get of the parameter, this method also pre-sanitizes
     * the parameter by replacing HTML entities.
     * @return The sanitized value, or the default value if the parameter is missing or blank
     */
    private static final String getCleanParameter( Map params, String key, String defValue )
    {
      String result = defValue;

      // Sanitize parameter
      String value = (String)params.get(key);
      if( value != null && value.trim().length() > 0 )
      {
        result = TextUtil.replaceEntities(value.trim());
      }
        
      return result;
    }

    /**
     * Gets the input stream from a wiki attachment, a URL or a local file.
     * 
     * @return the input stream
     * @throws Exception
     */
    private final InputStream getInputStream(WikiContext context, String filename) throws Exception
    {
      //
      // Try to get it in attachment
      //
        AttachmentManager am = context.getEngine().getAttachmentManager();
        Attachment xlhAtt = am.getAttachmentInfo(context, filename);
        InputStream result =  null;
        if (xlhAtt != null)
        {
          result = am.getAttachmentStream(xlhAtt);
        }
        else
        {
          //
          // Try to get it as a URL
          //
          URL url = null;
          InputStream is = null;
          try 
          {
            url = new URL(filename);
            // No host of the server's own networks: those are not internet links
            for (InetAddress address : InetAddress.getAllByName(url.getHost()))
            {
              if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress())
                throw new PluginException("Not an internet link: " + filename);
            }
            is = url.openStream();
          } catch (MalformedURLException murle)
          {
            // Not a good URL. So we'll pass off as a file name
            url = null;
          }
  
          //
          // Open input stream
          //
          if (url != null) 
          {
            result = is;
          }
          else 
          {
            //
            // Try to get it as a local file, kept inside the server's working directory
            //
            File file = new File(filename).getCanonicalFile();
            if (!file.toPath().startsWith(new File("").getCanonicalFile().toPath()))
              throw new PluginException("Not a file of the server's working directory: " + filename);
		        result = new FileInputStream(file);
          }
        }
        return result;
      } 

    /*
     * Excel Conversion implementation
     */

    private void ExcelToHtml(Workbook w, OutputStream os) throws Exception
    {
      OutputStreamWriter osw = new OutputStreamWriter(os, encoding);
      BufferedWriter writer = new BufferedWriter(osw);
      int startSheet, endSheet;

      // Add stylesheet ref
      if (stylesheet != null)
        embedStylesheetRef(writer, stylesheet);

		// Look for the sheet to be exported
      startSheet = 0;
      endSheet = w.getNumberOfSheets();
      if (null != srcsheet)
      {
        startSheet = Integer.parseInt(srcsheet);
        if ((startSheet >= 0) && (startSheet < endSheet))
      	  endSheet = startSheet + 1;
        else
          startSheet = 0;
      }

      // Parse the workbook
      for (int currSheet = startSheet; currSheet < endSheet; currSheet++)
      {
        // Get corresponding sheet
        Sheet s = w.getSheet(currSheet); 

			writer.write("<br><br>");
      writer.write("<table");

        // Write style definition
        this.writeAttribute(writer, "class", tableclass);
      this.writeAttribute(writer, "border", border);
      this.writeAttribute(writer, "height", height);
      this.writeAttribute(writer, "width", width);
      this.writeAttribute(writer, "cellpadding", cellpadding);
      this.writeAttribute(writer, "cellspacing", cellspacing);
      this.writeAttribute(writer, "background", background);
      this.writeAttribute(writer, "bgcolor", backgroundcolor);
      writer.write(">");

			Cell[] row = null;

			boolean even_row = true;
        int r = 0, c = 0;
        int rows = s.getRows();

        // Process each rows
        for (r = 0; r < rows; r++)
        {
          // Get a row
          row = s.getRow(r);
            if (row.length <= 0) 
            {
              // Ignore empty lines
              writer.newLine();
              continue;
            }
			writer.write("<tr");

			if (keepformat.indexOf("no") != -1)
            {
            	if (r == 0)
				{
					writeAttribute(writer, "class", headerclass);
				writeAttribute(writer, "style", "background-color:" + headerbackgroundcolor + ";");
            }
            	else
				{
					writeAttribute(writer, "class", (even_row ? evenrowclass : oddrowclass));
					writeAttribute(writer, "style", "background-color:" + (even_row ? evenrowbackgroundcolor : oddrowbackgroundcolor) + ";");
				}
			}
            writer.write(">");

            //
            // Cell format state, carried over from one cell to the next within the row
            //
            boolean cellItalic = false;
			boolean cellBold = false;
            boolean cellBorder = false;

            String cellFontColor = null;

			// Browse trough cells
            for (c = 0; c < row.length; c++)
            {
  			writer.write("<td");
      			if (keepformat.indexOf("no") != -1)
        			{
        					if (r == 0)
					{
						writeAttribute(writer, "class", headerclass);
						writeAttribute(writer, "style", "background-color:" + headerbackgroundcolor + ";");
					}
					else
					{
						writeAttribute(writer, "class", (even_row ? evenrowclass : oddrowclass));
						writeAttribute(writer, "style", "background-color:" + (even_row ? evenrowbackgroundcolor : oddrowbackgroundcolor) + ";");
					}
				}
				else
        			{
      				if (keepformat.indexOf("yes") != -1)
          			{
							// Get cell format
						CellFormat cf = row[c].getCellFormat();
						if (cf != null)
						{
              cellBorder = cf.hasBorders();

							// Get Background color
							Colour bgcolor = cf.getBackgroundColour();
							if (bgcolor != null)
							{
								RGB rgb = bgcolor.getDefaultRGB();
								if (rgb != null)
             	    writeAttribute(writer, "style", "background-color:rgb(" +
             	    	rgb.getRed() + "," + rgb.getGreen() + "," + rgb.getBlue() + ");");
							}

							Font f = cf.getFont();
							if (f != null)
							{
              	cellItalic = f.isItalic();
								cellBold = (f.getBoldWeight() == BoldStyle.BOLD.getValue());

								Colour color = f.getColour();
								if (color != null)
								{
						      RGB frgb = color.getDefaultRGB();
						      if (frgb != null)
						        cellFontColor = String.format("#%02x%02x%02x",
						          frgb.getRed(), frgb.getGreen(), frgb.getBlue());
								}
							}
						}
					}
        			}
        	writer.write(">");
        		if (cellItalic)
      				writer.write("<i>");
        		if (cellBold)
      				writer.write("<b>");
      			writer.write("<font");
      				if (keepformat.indexOf("no") != -1)
  					{
      					if (r == 0)
          					writeAttribute(writer, "color", headercolor);
      					else
        						writeAttribute(writer, "color", (even_row ? evenrowcolor : oddrowcolor));
    					}
      				else if (keepformat.indexOf("yes") != -1)
        					writeAttribute(writer, "color", cellFontColor);
      			writer.write(">");
      			writer.write(TextUtil.replaceEntities(row[c].getContents()));
            // keep empty bordered cells visible
            if ("".equals(row[c].getContents()) && (cellBorder))
            writer.write("&nbsp;");
          	writer.write("</font>");
      			if (cellBold)
      				writer.write("</b>");
      			if (cellItalic)
      				writer.write("</i>");
      		writer.write("</td>");
            } // End of cells processing

            writer.write("</tr>");
			even_row = !even_row;
          writer.newLine();
        }
        writer.write("</table><br><br>");
      }

      // Close
      writer.flush();
      writer.close();
    }
    
    private void writeAttribute(Writer w, String name, String value) throws Exception
    {
      // Single quotes are escaped so the value cannot leave the attribute
      if (value != null) w.write(" " + name + "='" + value.replace("'", "&#39;") + "'");
    }
    
    private void embedStylesheetRef(Writer w, String styleSheetURL) throws Exception
    {
      String lineSep = System.getProperty("line.separator");
			w.write("<STYLE TYPE='text/css'>" + lineSep);
			w.write("<!--" + lineSep);
			w.write("@import url(" + styleSheetURL + ");" + lineSep);
			w.write("-->" + lineSep);
			w.write("</STYLE>" + lineSep);
    }   
}
