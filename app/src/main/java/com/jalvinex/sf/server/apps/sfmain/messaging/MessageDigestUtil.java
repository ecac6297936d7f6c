/*
 * Renders a user's digest entries into one text message from the digest_email_template template.
 * Message bodies are grouped by the application on each entry's source, and the project is looked
 * up from the entry sources. The template context holds the sorted application names, the
 * name-to-bodies map, the project name, the project data, and a translator for the given locale.
 */
package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.ejb.DigestEntryWrapper;
import com.galroto.ctf.messaging.service.MessagingService;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDigestSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageDigestUtil {

    private static final Logger smLogger = Logger.getLogger(MessageDigestUtil.class);

    /**
     * With an empty array, the context gets an empty list and map and a null projectName and
     * project. TemplateDisabledException from the template call goes to the caller.
     */
    public static Message createMessageIgnoreAttachments(DigestEntryWrapper[] entries, Locale locale) throws TemplateDisabledException {
        MessagingService messageService = ServiceUtil.getMessagingService();
        ProjectDO projectData = null;
        String projectName = null;
        //applicationEntries will be a Map of application name to List of message bodies
        Map applicationEntries = new HashMap();
        for (int i = 0; i < entries.length; i++) {
            DigestEntryWrapper entry = entries[i];
            Message m = entry.getMessage();
            MessageDigestSource s = (MessageDigestSource) entry.getMessageSource();
            String application = s.getApplication();
            // The lookup repeats until a title is found, which is normally on the first entry;
            // later entries are assumed to share that project.
            if(projectName == null) {
                try {
                    CoreService coreService = ServiceUtil.getCoreService();
                    projectData = coreService.getProjectData(s.getProjectKey());
                    projectName = projectData.getTitle();
                }
                catch(NoSuchObjectException e) {
                    smLogger.error("error getting project data for message digest");
                    // projectData stays null in this case, so the template receives a fallback
                    // name but no project.
                    projectName = "(Name unknown)";
                }
            }
            // A null application is grouped under "Project". For example, bodies b1, b2 and b3
            // with applications Tracker, null and Tracker give {Tracker: [b1, b3], Project: [b2]},
            // with bodies kept in entry order.
            List appEntryList = (List)applicationEntries.get(application == null ? "Project" : application);
            if(appEntryList == null) {
                appEntryList = new ArrayList();
                if(application == null) {
                    application = "Project";
                }
                applicationEntries.put(application, appEntryList);
            }
            
            // get plaintext for message and add to apps list
            String body = m.getBody();
            appEntryList.add(body);
        }
        // next create list of applications and sort
        List appList = new ArrayList(applicationEntries.keySet());
        // Natural string order, which is case-sensitive, so the example above becomes [Project,
        // Tracker].
        Collections.sort(appList);
        Map messageContext = new HashMap();
        messageContext.put("applicationList", appList);
        messageContext.put("applicationEntries", applicationEntries);
        messageContext.put("projectName", projectName);
        messageContext.put("project", projectData);
        // have to create a translator by hand since we're not going through
        // normal message creation channels.
        Translator translator = new Translator();
        // The translator gets the recipient's locale so the template renders in that language.
        translator.setLocale(locale);
        messageContext.put("translator", translator);
        
        Message result = null;
        try {
            // No attachments are passed. A missing template raises NoSuchObjectException, which is
            // rethrown unchecked.
            result = messageService.getTextMessageFromTemplate("digest_email_template", messageContext, null, new MimeAttachment[0], locale, null, null);

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        return result;
    }

}
