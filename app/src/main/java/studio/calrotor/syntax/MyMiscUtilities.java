/*
 * Converts a glob pattern into a regular expression string in one left-to-right pass, using a
 * stack of two marker objects to track which brace groups are open and whether each is negated.
 */
package studio.calrotor.syntax;

import java.util.Stack;

public class MyMiscUtilities
{
	//{{{ Private members
	private MyMiscUtilities() {}
	
	//{{{ globToRE() method
	/**
	 * Converts a `Unix-style' glob to a regular expression.
	 * ? becomes ., * becomes .*, {aa,bb} becomes (aa|bb).
	 * @param glob The glob pattern
	 */
	public static String globToRE(String glob)
	{
		// These markers are compared by identity, so each call gets its own pair.
		Object inGroup = new Object();
		Object inGroupNeg = new Object();

		final Stack parens = new Stack();
		StringBuffer buf = new StringBuffer();
		boolean backslash = false;

loop:		for(int i = 0; i < glob.length(); i++)
		{
			char c = glob.charAt(i);
			// The character after a backslash is emitted escaped, whatever it is.
			if(backslash)
			{
				buf.append('\\');
				buf.append(c);
				backslash = false;
				continue loop;
			}

			switch(c)
			{
				case '\\':
					backslash = true;
					break;
			case '?':
				buf.append('.');
				break;
			// These characters are regex metacharacters, so they are escaped to match literally.
			case '.':
			case '+':
			case '(':
			case ')':
				buf.append('\\');
				buf.append(c);
				break;
			case '*':
				buf.append(".*");
				break;
			case '|':
				if(backslash)
					buf.append("\\|");
				else
					// regex supports this natively
					buf.append('|');
				break;
			case '{':
				buf.append('(');
				// A following '!' is then copied as is, so "{!a}" becomes "(?!a).*", a negative
				// lookahead.
				if(i + 1 != glob.length()
					&& glob.charAt(i + 1) == '!')
				{
					buf.append('?');
					parens.push(inGroupNeg);
				}
				else
					parens.push(inGroup);
				break;
			case ',':
				// Only a plain group turns commas into alternation: "{aa,bb}" becomes "(aa|bb)".
				if(!parens.isEmpty()
					&& parens.peek() == inGroup)
					buf.append('|');
				else
					buf.append(',');
				break;
			case '}':
				// An unmatched '}' stays literal.
				if(!parens.isEmpty())
				{
					buf.append(")");
					if(parens.pop() == inGroupNeg)
						buf.append(".*");
				}
				else
					buf.append('}');
				break;
			default:
				buf.append(c);
			}
		}

		return buf.toString();
	} //}}}
	
}
