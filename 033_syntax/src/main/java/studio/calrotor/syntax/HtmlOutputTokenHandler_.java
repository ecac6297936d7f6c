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
		String s = new String(seg.array,offset, length);
		if(id == Token.END)
		{
			buff.append(s);
			return;
		}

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
					if (!isFirstToken)
					{
						buff.append("</span>");
					}
					buff.append("<span class=comment>");
					break;
				case Token.KEYWORD1:
				case Token.KEYWORD2:
				case Token.KEYWORD3:
				case Token.KEYWORD4:
					if (!isFirstToken)
					{
						buff.append("</span>");
					}
					buff.append("<span class=reservedWord>");
					break;
				case Token.LITERAL1:
				case Token.LITERAL2:
				case Token.LITERAL3:
				case Token.LITERAL4:
					if (!isFirstToken)
					{
						buff.append("</span>");
					}
					buff.append("<span class=literal>");
					break;

				case Token.OPERATOR:
					if (!isFirstToken)
					{
						buff.append("</span>");
					}
					buff.append("<span class=operator>");
					break;
				default:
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
	}

	//{{{ getOutputText() : String
	public String getOutputText()
	{
		if(buff.length() > 0) {
			buff.insert(0, "<link href='syntax.css' rel='stylesheet' type='text/css' /><pre>");
			buff.append("</span></pre>");
		}
		return buff.toString();
	}

	//{{{ setLineContext(TokenMarker.LineContext) - Not Used
	public void setLineContext(TokenMarker.LineContext context)
	{
	}

	//{{{ - Data - //
	private StringBuffer buff = new StringBuffer();
	int lastID = 0; // 0 标识开始
	boolean isFirstToken = true;

}
