package studio.calrotor.syntax.sample;

import javax.swing.text.Segment;

import org.gjt.sp.jedit.syntax.TokenHandler;
import org.gjt.sp.jedit.syntax.TokenMarker;

/**
 * <pre>
 * Description:
 * 输出JEdit语法解析后的词汇处理器
 * </pre>
 * 
 */
public class HtmlOutputTokenHandler implements TokenHandler
{

	/**
	 * Output accumulates across every handleToken call until reset is called.
	 */
	private StringBuffer buff = new StringBuffer();;

	@Override
	public void setLineContext(TokenMarker.LineContext lineContext)
	{
		//empty
	}

	@Override
	public void handleToken(Segment seg, byte id, int offset, int length,
			TokenMarker.LineContext context)
	{
		// The ampersand is escaped first; if it came after the angle brackets, each &lt; would
		// become &amp;lt;.
		String token = new String(seg.array, offset, length).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// 根据不同的词汇ID输出不同CSS类的HTML
		switch (id)
		{

		// 注释
		case 1:
		case 2:
		case 3:
		case 4:
			buff.append("<span class=comment>");
			buff.append(token).append("</span>");
			break;
		// 关键字
		case 8:
		case 9:
		case 10:
		case 11:
			buff.append("<span class=reservedWord>");
			buff.append(token).append("</span>");
			break;
		// 字面量
		case 13:
		case 14:
		case 15:
		case 16:
			buff.append("<span class=literal>");
			buff.append(token).append("</span>");
			break;
		// 运算符
		case 18:
			buff.append("<span class=operator>");
			buff.append(token).append("</span>");
			break;
		// 行结束标记, 不输出
		case 127:
			break;
		default:
			buff.append(token);
			break;
		}

	}

	/**
	 * Reset the text.
	 */
	public void reset()
	{
		// Empties the buffer so the same handler can render another text.
		buff.delete(0, buff.length());
	}

	public String getOutputText()
	{
		return buff.toString();
	}
}
