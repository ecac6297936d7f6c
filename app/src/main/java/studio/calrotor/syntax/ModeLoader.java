package studio.calrotor.syntax;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.Segment;

import org.gjt.sp.jedit.Mode;
import org.gjt.sp.jedit.syntax.ModeProvider;
import org.gjt.sp.jedit.syntax.TokenHandler;
import org.gjt.sp.jedit.syntax.TokenMarker;
import org.gjt.sp.util.XMLUtilities;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads jEdit edit modes from a mode catalog and runs a mode's token marker over a text. The
 * modes are registered with jEdit's ModeProvider, which reads each mode file the first time its
 * token marker is needed.
 */
public class ModeLoader
{
	private ModeLoader() {}

	//{{{ loadModeCatalog() method
	/**
	 * Reads a mode catalog (a MODES element with one MODE element per mode) and registers every
	 * mode it lists. The FILE of a mode is taken relative to the directory of the catalog.
	 *
	 * @param path the catalog: a file path, or a class path resource when resource is true
	 * @param resource whether path and the mode files are class path resources
	 * @throws IOException if the catalog cannot be read or parsed
	 */
	public static void loadModeCatalog(String path, boolean resource) throws IOException
	{
		InputStream in;
		String directory;
		if (resource)
		{
			String name = path.startsWith("/") ? path : "/" + path;
			in = ModeLoader.class.getResourceAsStream(name);
			if (in == null)
			{
				throw new IOException("Mode catalog resource not found: " + name);
			}
			directory = name.substring(0, name.lastIndexOf('/') + 1);
		}
		else
		{
			File catalog = new File(path);
			in = new FileInputStream(catalog);
			File parent = catalog.getAbsoluteFile().getParentFile();
			directory = parent.getPath() + File.separator;
		}

		// parseXML closes the stream and returns true when the catalog could not be parsed.
		if (XMLUtilities.parseXML(in, new CatalogHandler(directory)))
		{
			throw new IOException("Could not parse mode catalog " + path);
		}
	} //}}}

	//{{{ parseTokens() method
	/**
	 * Marks the tokens of text with the token marker of the named mode, one line at a time, and
	 * passes them to handler. Each line is handed over in its own array starting at index 0 and
	 * keeps its line break, so the offsets index the segment's array directly and the line breaks
	 * reach the handler as part of the tokens. The context at the end of a line is carried into
	 * the next one, so spans such as comments can cover several lines.
	 *
	 * @param text the text to mark
	 * @param modeName the name of a mode loaded with loadModeCatalog
	 * @param handler receives the tokens
	 * @throws IllegalArgumentException if no mode of that name is loaded
	 */
	public static void parseTokens(String text, String modeName, TokenHandler handler)
	{
		Mode mode = ModeProvider.instance.getMode(modeName);
		if (mode == null)
		{
			throw new IllegalArgumentException("No such edit mode: " + modeName);
		}
		TokenMarker marker = mode.getTokenMarker();
		if (marker == null)
		{
			throw new IllegalStateException("Edit mode " + modeName + " could not be loaded");
		}

		TokenMarker.LineContext context = null;
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			end = (end == -1) ? text.length() : end + 1;
			char[] line = text.substring(start, end).toCharArray();
			context = marker.markTokens(context, handler, new Segment(line, 0, line.length));
			start = end;
		}
	} //}}}

	//{{{ CatalogHandler class
	/**
	 * Registers one Mode per MODE element, with its file and its file name and first line globs.
	 */
	private static class CatalogHandler extends DefaultHandler
	{
		private final String directory;

		CatalogHandler(String directory)
		{
			this.directory = directory;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			// The DTD named by the catalog's DOCTYPE is the one shipped in jedit.jar.
			return XMLUtilities.findEntity(systemId, "catalog.dtd", Mode.class);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs)
		{
			if (!"MODE".equals(qName))
			{
				return;
			}
			String name = attrs.getValue("NAME");
			String file = attrs.getValue("FILE");
			if (name == null || file == null)
			{
				return;
			}

			Mode mode = new Mode(name);
			mode.setProperty("file", directory + file);
			String filenameGlob = attrs.getValue("FILE_NAME_GLOB");
			if (filenameGlob != null)
			{
				mode.setProperty("filenameGlob", filenameGlob);
			}
			String firstlineGlob = attrs.getValue("FIRST_LINE_GLOB");
			if (firstlineGlob != null)
			{
				mode.setProperty("firstlineGlob", firstlineGlob);
			}
			mode.init();
			ModeProvider.instance.addMode(mode);
		}
	} //}}}
}
