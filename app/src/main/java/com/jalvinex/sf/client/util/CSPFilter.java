package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.AbstractCtfFilter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Filter to add Content Security Policy headers in the response.
 *  
 * This is used to configure "frame-ancestors" policy directive. This specifies the 
 * sources that can embed the protected resource. It is similar to the "X-Frame-Options" header. 
 * Configuring this will prevent the content from other domains to be loaded into an iframe.
 * 
 * We are configuring this to whitelisted origins of the application and default - self.
 * The header value is computed once per session and added to GET responses.
 */
@WebFilter(urlPatterns = "/*")
public class CSPFilter extends AbstractCtfFilter {

	private static final Logger smLogger = Logger.getLogger(CSPFilter.class);
	private static final String CSP_HEADER_VALUES = "CSP_HEADER_VALUES";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		if (httpRequest.getMethod().equalsIgnoreCase("GET")) {
			HttpSession session = SessionManager.getSession(httpRequest);
			String cspHeaderValues = (String)session.getAttribute(CSP_HEADER_VALUES);
			if (cspHeaderValues == null) {
				StringBuilder sources = getSources(httpRequest);
				StringBuilder sb = new StringBuilder("frame-ancestors ");
				sb.append(sources);
				sb.append("; ");
				cspHeaderValues = sb.toString();
				session.setAttribute(CSP_HEADER_VALUES, cspHeaderValues);
			}
			
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			httpResponse.addHeader("Content-Security-Policy", cspHeaderValues);
		}
		chain.doFilter(request, response);
	}
	private StringBuilder getSources(HttpServletRequest httpRequest) {
		Set<String> whiteListedOrigins = loadWhiteListedOrigins(httpRequest);
		HashSet<String> addedHosts = new HashSet<String>();
		StringBuilder sources = new StringBuilder("'self'");
		for(String origin : whiteListedOrigins) {
			try {
				String host = getHostName(origin);
				if (!addedHosts.contains(host)) {
					sources.append(" ");
					sources.append(host);
					addedHosts.add(host);
				}
			} catch (Exception e) {
				sources.append(" ");
				sources.append(origin);
				smLogger.error("Error parsing hostname from url - "+ origin);
			}
		}
		return sources;
	}

	private static String getHostName(final String url) throws URISyntaxException {
		URI uri = new URI(url);
		String hostName = uri.getHost();
		if (hostName == null) {
			throw new URISyntaxException(url, "No host in url");
		}
		return hostName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// nothing to do    	
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public void destroy() {
		// nothing to do    	
	}
}
