/*
 * Turns syntax-marker tokens into HTML. Each handleToken call escapes the token text and appends
 * it to a shared buffer, opening a span with a CSS class whenever the token type changes.
 * getOutputText wraps the buffer in a pre block linked to syntax.css. The buffer, last type and
 * open-span flag carry over between calls, and reset clears them before a new text.
 */
package studio.calrotor.syntax;

import javax.swing.text.Segment;

import org.gjt.sp.jedit.syntax.Token;
import org.gjt.sp.jedit.syntax.TokenHandler;
import org.gjt.sp.jedit.syntax.TokenMarker;

/**
 * 将Token处理为HTML输出
 */
public class HtmlOutputTokenHandler_ implements TokenHandler
{

	//{{{ +handleToken(Segment, byte, int, int, LineContext) : void
	public void handleToken(Segment seg, byte id, int offset, int length,
		TokenMarker.LineContext context)
	{
		// Escape first so that text of every type, END included, is safe inside the pre block.
		String s = escapeHtml(new String(seg.array,offset, length));
		// END text is appended without touching lastID or the span, so an open span carries on
		// into the next line.
		if(id == Token.END)
		{
			buff.append(s);
			return;
		}

		// Runs of one type share a single span; KEYWORD1 followed by KEYWORD2 still differ, so the
		// span is closed and reopened with the same class.
		if(lastID == id)
		{
			buff.append(s);
		}
		else
		{
			switch (id)
			{
				case Token.COMMENT1:
				case Token.COMMENT2:
				case Token.COMMENT3:
				case Token.COMMENT4:
					if (spanOpen)
					{
						buff.append("</span>");
					}
					buff.append("<span class=comment>");
					spanOpen = true;
					break;
				case Token.KEYWORD1:
				case Token.KEYWORD2:
				case Token.KEYWORD3:
				case Token.KEYWORD4:
					if (spanOpen)
					{
						buff.append("</span>");
					}
					buff.append("<span class=reservedWord>");
					spanOpen = true;
					break;
				case Token.LITERAL1:
				case Token.LITERAL2:
				case Token.LITERAL3:
				case Token.LITERAL4:
					if (spanOpen)
					{
						buff.append("</span>");
					}
					buff.append("<span class=literal>");
					spanOpen = true;
					break;

				case Token.OPERATOR:
					if (spanOpen)
					{
						buff.append("</span>");
					}
					buff.append("<span class=operator>");
					spanOpen = true;
					break;
				// Any other type closes the current span and is written unstyled.
				default:
					if (spanOpen)
					{
						buff.append("</span>");
					}
					spanOpen = false;
					break;
			}
			buff.append(s);
		}
		this.lastID = id;
		isFirstToken = false;
	}

	//{{{ reset() : void
	public void reset()
	{
		buff.delete(0, buff.length());
		lastID = 0;
		isFirstToken = true;
		spanOpen = false;
	}

	//{{{ getOutputText() : String
	public String getOutputText()
	{
		// An empty buffer gives an empty string with no wrapper; otherwise a span still open after
		// the last token is closed here.
		if(buff.length() > 0) {
			return "<link href='syntax.css' rel='stylesheet' type='text/css' /><pre>"
				+ buff.toString() + (spanOpen ? "</span>" : "") + "</pre>";
		}
		return buff.toString();
	}

	private static String escapeHtml(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Only &, < and > are escaped, since the text never goes inside an attribute.
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else sb.append(c);
		}
		return sb.toString();
	}

	//{{{ setLineContext(TokenMarker.LineContext) - Not Used
	public void setLineContext(TokenMarker.LineContext context)
	{
	}

	//{{{ - Data - //
	private StringBuffer buff = new StringBuffer();
	int lastID = 0; // 0 标识开始
	boolean isFirstToken = true;
	private boolean spanOpen = false;

}
