package com.galroto.ctf.saturn.client.apps.common;

/**
 * 
 * Extracts a url pattern from a java class name
 *
 */
public class PatternExtractor {

	/**
	 * Strips the prefix from the full java class name, splits the rest on '.'
	 * and '$', lower-cases the first letter of each part and joins the parts
	 * with packageSplit, starting with extractPrefix.
	 * 
	 * @param klass
	 * @param prefix
	 * @param extractPrefix
	 * @param packageSplit
	 * @return the pattern, or null if the class name does not start with the
	 *         prefix
	 */
	public static String extract(Class<?> klass, String prefix, String extractPrefix, String packageSplit) {

		if (prefix == null) {
			prefix = "";
		}
		if (extractPrefix == null) {
			extractPrefix = "";
		}
		if (packageSplit == null) {
			packageSplit = "_";
		}

		// A trailing dot is added so that prefix a.b matches classes in a.b and its subpackages,
		// but not a.bc.X.
		if (!prefix.endsWith(".") && !prefix.isEmpty()) {
			prefix = prefix + ".";
		}

		String className = klass.getName();

		if (!className.startsWith(prefix)) {
			return null;
		}

		String prePathName = className.substring(prefix.length());

		// Both package dots and nested-class dollars become path segments. For example, foo.BarCmd
		// under the prefix gives /ctf-api/foo/barCmd.
		String[] tokens = prePathName.split("[.$]");

		StringBuilder sb = new StringBuilder();

		String split = extractPrefix;
		for (String token : tokens) {
			sb.append(split);

			// Every token must be non-empty. Digit tokens from anonymous or local classes, such as
			// "1", are kept unchanged.
			sb.append(token.substring(0, 1).toLowerCase());
			sb.append(token.substring(1));
			split = packageSplit;
		}

		return sb.toString();
	}



}
