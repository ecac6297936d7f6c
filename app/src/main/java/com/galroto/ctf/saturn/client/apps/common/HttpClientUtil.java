package com.galroto.ctf.saturn.client.apps.common;

import com.jalvinex.sf.common.configuration.SfConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Calls pages of this site over HTTP, e.g. the custom report preview of the command line
 * application.
 */
public final class HttpClientUtil {

    private HttpClientUtil() {
    }

    /**
     * Posts the parameters as an HTML form (UTF-8) to a page of this site.
     *
     * @param relativeUrl the page, relative to the site's root URL, e.g. "/cli/app/..."
     * @param parameters the form parameters, by name; a null value is left out, a collection
     *            gives one parameter per element, any other value its string form
     * @return the body of the response
     * @throws IOException if the page cannot be reached or answers with an error status
     */
    public static String httpPost(String relativeUrl, Map<String, Object> parameters) throws IOException {
        String rootUrl = SfConfiguration.getConfiguration().getRootUrl();
        if (rootUrl == null) {
            throw new IOException("The site's root URL is not configured");
        }
        if (rootUrl.endsWith("/") && relativeUrl.startsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        byte[] body = encodeForm(parameters).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(rootUrl + relativeUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("POST " + relativeUrl + " answered HTTP " + status);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String encodeForm(Map<String, Object> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    for (Object element : (Collection<?>) value) {
                        appendParameter(form, entry.getKey(), element);
                    }
                } else {
                    appendParameter(form, entry.getKey(), value);
                }
            }
        }
        return form.toString();
    }

    private static void appendParameter(StringBuilder form, String name, Object value) throws IOException {
        if (value == null) {
            return;
        }
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                content.write(buffer, 0, length);
            }
            return new String(content.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
