/*
 * Turns text into HTML with CSS-classed spans by running it through ModeLoader.parseTokens into an
 * HtmlOutputTokenHandler, which escapes each token and wraps it. The main method loads the mode
 * catalog before parsing, then reads a file as UTF-8 and prints the result inside a pre element.
 */
package studio.calrotor.syntax.sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import studio.calrotor.syntax.ModeLoader;

/**
 * <pre>
 * Description:
 * 一个根据JEdit语法解析Xml提取并输出语法高亮之后将其打印到一段HTML代码上的示例
 * </pre>
 * 
 */
public class HtmlSyntaxHighlighter
{
	
	private HtmlSyntaxHighlighter(){}
	/**
	 * 将文本转换成带CSS语法高亮的HTML文本
	 * 
	 * @param text
	 *            要转换的文本
	 * @param modeName
	 *            要进行语法解析的模式名称
	 */
	public static String syntaxTextToHtml(String text, String modeName)
	{
		// A new handler is made on each call, so text from earlier calls never builds up in its
		// buffer.
		HtmlOutputTokenHandler handler = new HtmlOutputTokenHandler();
		ModeLoader.parseTokens(text, modeName, handler);
		return handler.getOutputText();
	}

	public static void main(String[] args) throws Exception
	{
		// 加载模式的目录...
		ModeLoader.loadModeCatalog("modes/catalog", false);
		File testFile = new File("testfile");
		System.out.println("<pre>" + syntaxTextToHtml(convertStreamToString(new FileInputStream(testFile)), "xml") + "</pre>");
	}
	/**
	 * 将输入流中的内容读出成字符串
	 * @param is 输入流
	 * @return 字符串
	 * @throws IOException
	 */
	private static String convertStreamToString(InputStream is) throws IOException
	{
		// A null stream gives an empty string.
		if (is != null)
		{
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try
			{
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				// read may fill fewer than 1024 chars, so only the first n are written.
				while ((n = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, n);
				}
			}
			finally
			{
				is.close();
			}
			return writer.toString();
		}
		return "";
	}

}
