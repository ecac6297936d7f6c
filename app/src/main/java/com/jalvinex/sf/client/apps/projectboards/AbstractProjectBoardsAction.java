package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.MessageUtil;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Base for project board actions. It reads JSON request bodies and renders messages from the
 * "projectboards" bundle. Checked I/O and parse failures are rethrown unchecked.
 */
public abstract class AbstractProjectBoardsAction extends AbstractAction {


    /**
     * This method returns the JSON post data from the request.
     * @param request
     * @return jsonobject
     */
    public JSONObject getJSONPostData(HttpServletRequest request) {
        JSONObject json = null;
        StringBuilder jb = new StringBuilder();
        String line = null;
        try {
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with nothing between them.
                // JSON needs no whitespace between tokens, so the parsed result does not change.
                jb.append(line);
            }
            json = getJSONFromString(jb.toString());
        }
        catch (IOException e1) {
            // we don't want sub classes worrying about using try/catch
            throw new SfSystemException(e1);
        }
        return json;

    }

    /**
     * This method returns a JSON object from the passed string
     * @param jsonString
     * @return JSONObject
     */
    public JSONObject getJSONFromString(String jsonString){

        JSONObject data =null;

        try {
            // The cast fails with ClassCastException when the body is a JSON array or a bare value
            // instead of an object. A JSON null literal returns null. Parse errors become
            // SfSystemException, so callers never see a checked exception.
            data = (JSONObject) new JSONParser().parse(jsonString);
        } catch (ParseException e) {
            // we don't want sub classes worrying about using try/catch
            throw new SfSystemException(e);
        }
        return data;
    }

    /**
     * This method is used to compose messages from the added input text and messageKey
     * @param request
     * @param messageKey
     * @param messageToAppend
     * @return
     */
    protected String getMessage(HttpServletRequest request, String messageKey, String messageToAppend) {
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(getMessage(request, messageKey));
        // The space is added only when there is text to append, so an empty or null suffix leaves
        // the bare message.
        if (!StringUtil.isEmpty(messageToAppend)) {
            msgBuilder.append(" ");
            msgBuilder.append(messageToAppend);
        }
        return msgBuilder.toString();
    }

    /**
     * This method is used to get messages from the properties file
     * @param request
     * @param key
     * @return
     */
    protected String getMessage(HttpServletRequest request, String key) {
        return MessageUtil.renderString(request, "projectboards", key);
    }

    /**
     * This method is used to get the messages from the properties file
     *
     * @param request
     * @param key
     * @param args
     * @return
     */
    protected String getMessage(HttpServletRequest request, String key, Object[] args) {
        return MessageUtil.renderString(request, "projectboards", key, args);
    }

}
