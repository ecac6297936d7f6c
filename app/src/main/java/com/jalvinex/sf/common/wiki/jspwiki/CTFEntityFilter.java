package com.jalvinex.sf.common.wiki.jspwiki;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.filters.BasicPageFilter;
import com.ecyrd.jspwiki.filters.FilterException;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.common.wiki.WikiTranslator;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page filter that replaces the statistics tags
 * <ul>
 * <li>[sf:artifactStatistics]</li>
 * <li>[sf:taskStatistics]</li>
 * <li>[sf:documentStatistics]</li>
 * <li>[sf:frsStatistics]</li>
 * </ul>
 * with a notice text, converts the legacy table of contents markup and
 * translates CTF entity references after rendering.
 */
public class CTFEntityFilter extends BasicPageFilter {
    
    /**
     * Keys are the tag names written inside "[sf:...]". The value only chooses the notice text:
     * "task" gets its own text, and every other value gets the shared one.
     */
    private final static Map<String, String> STATISTICS_LINKS;
    
    private static final String LEGACY_TOC_PATTERN_STRING = "%%insert-toc([\\s]*)%%";
    private static final Pattern LEGACY_TOC_PATTERN = Pattern.compile(LEGACY_TOC_PATTERN_STRING);
	static{

		STATISTICS_LINKS = new HashMap<String, String>();
		STATISTICS_LINKS.put("artifactStatistics", "artifact");
		STATISTICS_LINKS.put("taskStatistics","task");
		STATISTICS_LINKS.put("documentStatistics","document");
		STATISTICS_LINKS.put("frsStatistics","frs");
	}

    /**
     * Replaces every statistics tag with a notice text and the legacy
     * insert-toc markup with the JSPWiki TableOfContents plugin.
     */
    public String preTranslate(WikiContext wikiContext, String content) throws FilterException{
    	for(Map.Entry<String, String> entry: STATISTICS_LINKS.entrySet()) {
			String tag=entry.getKey();
			String fullTag="[sf:" +tag + "]"; 
			// The brackets are escaped because replaceAll treats its first argument as a regex.
			// The notice texts contain no '$' or '\', so they are safe as replacement strings.
			String fullTagRegex="\\[sf:" +tag + "\\]"; 

			if(content.contains(fullTag)){
				String htmlText = null;
				if (entry.getValue().equals("task")) {
				    htmlText = "__The Task Statistics are discarded.__";
				} else {
				    htmlText = "__The Statistics charts are deprecated viewing from Wiki, It can be accessible from Project Home Page.__";
				}

				content = content.replaceAll(fullTagRegex, htmlText);
			}
		}
			
		Matcher tocMatcher = LEGACY_TOC_PATTERN.matcher(content);
		// The pattern accepts any whitespace between the markers, e.g. "%%insert-toc  %%". The
		// replaceAll below recompiles LEGACY_TOC_PATTERN_STRING, so it and LEGACY_TOC_PATTERN must
		// stay the same pattern.
		if (tocMatcher.find(0)) {
			content = content.replaceAll(LEGACY_TOC_PATTERN_STRING,"[{TableOfContents}]");
		}
        return content;
    }

    /**
     * Runs the rendered content through the CTF entity wiki translator.
     */
    public String postTranslate(WikiContext wikiContext, String content) throws FilterException{
    	// A new translator is built on every call.
    	WikiTranslator translator = WikiHelper.createCTFEntityWikiTranslator(null, "");
    	content = translator.translate(content);
        return content;
    }	
}
