package com.jalvinex.sf.customization.tools;

import org.apache.velocity.tools.generic.ListTool;

/**
 * The tool the customization templates use, as $ARRAY, to read arrays and lists alike (size,
 * get, contains, isEmpty, ...). It is the generic list tool of Velocity Tools.
 */
public class ArrayTool extends ListTool
{
}
