/*
 * Reacts to asynchronous platform events for source repositories and keeps an external integration
 * in step with them. A folder event for a new repository registers a commit source for it through
 * a remote sources REST API. A commit event becomes a JSON post_commit payload, published to the
 * queue named by QUEUE_NAME through a RabbitMQ-based client. Both paths run inside a system-user
 * transaction, and both stop early when the project has no link to the integration. Publishing
 * needs a source association key for the repository plus queue credentials, both persisted through
 * IntegrationDataHelper; when the key is missing, the listener finds or creates the repository's
 * commit source remotely and saves what the reply returns. The remote base URL and the
 * certificate-validation switch sit in static fields shared by all instances.
 */
package com.galroto.ctf.orchestrate.listeners;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.orchestrate.IgnoreSSLValidationHttpClientExecutor;
import com.galroto.ctf.orchestrate.InvalidMessagingConfigurationException;
import com.galroto.ctf.orchestrate.OrchestrateConfiguration;
import com.galroto.ctf.orchestrate.OrchestrateUtil;
import com.galroto.ctf.orchestrate.rabbitmq.OrchestrateRabbitMQClient;
import com.galroto.ctf.orchestrate.util.IntegrationDataHelper;
import com.galroto.ctf.orchestrate.util.ScmDataHelper;
import com.galroto.ctf.saturn.common.messaging.MessagingClient;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.SfKey;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Listens for commit and repository folder events, creates Orchestrate commit
 * sources for repositories and sends post-commit messages to Orchestrate.
 */
public class CommitSourceListener implements AsynchronousEvent2Listener {
    private static final String QUEUE_NAME = "orchestrate.commits";
    private static final String REPO_ID = "repo_id";
    private static final String BRANCH_NAME = "branch_name";
    private static final String TYPE = "type";
    private static final String POST_COMMIT = "post_commit";
    private static final String COMMIT_MESSAGE = "message";
    private static final String CHANGES = "changes";
    private static final String PATH = "path";
    private static final String ACTION = "action";
    private static final String REVISION_ID = "revision_id";
    private static final String CREATED_BY = "created_by";
    private static final String SOURCE_COMMIT_TYPE = "CommitCTF";
    private static final String AUTHOR_TOKEN = "Author:";
    private static final String CTF_ID = "ctf_id";
    private static final String CTF_ITEM = "ctf_item";
    private static final String DISPLAY_NAME = "display_name";
    private static final String REPOSITORY_URI = "repository_uri";
    private static final String ACTIVE = "active";
    private static final String GIT_SHA1 = "GIT Commit";

    private static final Logger smLogger = Logger.getLogger(CommitSourceListener.class);

    /**
     * Filled lazily by getBaseUrl on first use and then kept for the life of the class; a failed
     * lookup leaves it null, so the next call tries again.
     */
    private static String smBaseUrl = null;
    private static boolean smIgnoreSSLValidation = false;

    static {
        // Read once when the class loads: only the value false, in any letter case, turns
        // certificate validation off for the REST clients; a missing or different value keeps it
        // on, and later option changes are not seen.
        String validateCerts = SfGlobalOptionsManager.getOptions()
                .getOption("sfmain.ssl.validate_certs");
        if ("false".equalsIgnoreCase(validateCerts)) {
            smIgnoreSSLValidation = true;
        }
    }
    
    @Override
    public void notifyAsynchronousEvent(SfKey id, Event2 event)
            throws SfApplicationException {
        // Only the wrapped old-style event is examined; the dispatch below goes by its runtime
        // class, and other event kinds are just logged.
        Event ev = event.getOldEvent();
        // The system-user transaction must be open before any service call below, and the finally
        // block clears it even when a handler throws.
        TransactionUtil.createSystemUserTransaction();
        try {
        if (ev instanceof CommitEvent) {
            notifyPostCommitMessage(ev);
        } else if (ev instanceof FolderEvent) {
            createCommitSource(ev);
        } else {
            smLogger.warn("unknown event " + ev.getEventCategory());
        }
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    private void notifyPostCommitMessage(Event event) {
        CommitEvent commitEvent = (CommitEvent) event;
        if (getScmDataHelper().isInternalRepo(commitEvent.getRepositoryKey().getGuid())) {
            //don't send commit source message for commits in svn/cvs internal repositories
            return;
        }
        try {
            CommitDO commitDO = (CommitDO) commitEvent.getUpdateDO();
            String projectId = commitDO.getProjectId().toString();
            // The project id comes from the commit itself; when the project has no link to the
            // integration, the commit is dropped with only the warning logged by
            // isOrchestrateIntegrated.
            if (!isOrchestrateIntegrated(projectId)) {
                return;
            }
            String author = getAuthorEmailFromCommitMsg(commitDO.getCommitMessage());
            if (!StringUtil.isEmpty(author)) {
                // An author email found in the commit message replaces createdBy on the commit
                // object, so the created_by field of the payload carries it.
                commitDO.setCreatedBy(author);
            }
            sendMessage(projectId, commitEvent.getRepositoryKey().getGuid(), getCommitData(commitEvent, commitDO));
        }catch(MessagingException nex) {
            smLogger.error("Unable to send commit message", nex);
        }
    }

    /*
     * SCM plugin expects author to be added in the commit message as
     * "Author:Display Name <Email>"
     */
    private String getAuthorEmailFromCommitMsg(String commitMessage) {
        // Lines are scanned from the last one upward, and the scan stops at the first empty line,
        // so only an Author line in the final block of non-empty lines is found and the lowest
        // such line wins; a line without a well-ordered angle-bracket pair ends the search with
        // null. Example: for the message Fix, a blank line, then Author:A <b>, the last token is
        // Author:A <b>, begin is 9 and end is 11, and the result is b.
        String[] tokens = commitMessage.split("\n");
        for (int i=tokens.length-1;i>=0;i--) {
            String token = tokens[i];
            if (StringUtil.isEmpty(token)) {
                break;
            }
            if (token.startsWith(AUTHOR_TOKEN)) {
                int begin = token.lastIndexOf("<");
                int end = token.lastIndexOf(">");
                // begin is above zero whenever the line contains an opening bracket, because it
                // starts with the Author token, so this checks that both brackets exist and that
                // the closing one comes after the last opening one.
                if (begin > 0 && end > 0 && begin < end) {
                    return token.substring(begin+1, end);
                }
                break;
            }
        }
        return null;
    }

    private boolean isOrchestrateIntegrated(String projectId) {
        try {
          // The integration counts as linked when a link id exists for the plug name; only
          // NoSuchObjectException means not linked, and any other exception propagates to the
          // caller.
          ServiceUtil.getPluggableService()
                .getLinkIdByPlugName(projectId, "EventQ");
        } catch (NoSuchObjectException e) {
            smLogger.warn("EventQ is not associated to project " + projectId);
            return false;
        }
        return true;
    }

    private JSONObject getCommitData(CommitEvent commitEvent, CommitDO commitDO) {

        // event_time comes from the time recorded on the event, not from the clock when the
        // message is built.
        String eventTime = OrchestrateUtil.getFormattedTimeStamp(commitEvent.getEventTime());

        JSONObject commitData = new JSONObject();
        commitData.put("event_time", eventTime);
        commitData.put(REPO_ID, commitEvent.getRepositoryKey().getGuid());
        commitData.put(TYPE, POST_COMMIT);
        // The message text comes from the event, while the file list, creator and id come from the
        // commit object.
        commitData.put(COMMIT_MESSAGE, commitEvent.getCommitMessage());
        String revisionId = null;
        JSONArray changes = new JSONArray();
        ScmFileList files = commitDO.getFiles();
        Iterator i = files.iterator();
        while (i.hasNext()) {
            ScmFileRow row = (ScmFileRow)i.next();
            //ignore the file which contains the commit sha1
            if (GIT_SHA1.equals(row.getFilename())) {
                // The row named by GIT_SHA1 always sets the revision, even after an earlier row
                // set it, and never appears in changes. Example: rows a.txt version 5 then GIT
                // Commit version abc give revision_id abc and one change for a.txt; without such a
                // row the first file's version is used, and with no rows at all revision_id is
                // null.
                revisionId = row.getVersion();
                continue;
            }
            JSONObject change = new JSONObject();
            change.put(PATH, row.getFilename());
            change.put(ACTION, row.getStatus());
            changes.add(change);
            if (revisionId == null) {
                revisionId = row.getVersion();
            }
        }
        commitData.put(REVISION_ID, revisionId);
        commitData.put(CHANGES, changes);
        commitData.put(CREATED_BY, commitDO.getCreatedBy());
        JSONObject ctf_item = new JSONObject();
        // The nested ctf_item object carries the commit's own id, separate from the repository id
        // in repo_id.
        ctf_item.put("ctf_id", commitDO.getId().getGuid());
        commitData.put(CTF_ITEM, ctf_item);
        
        return commitData;

    }

    private void sendMessage(String projectId, String repoId, JSONObject commitData) throws MessagingException {
        OrchestrateConfiguration config = getOrchestrateConfiguration(projectId, repoId);
        MessagingClient<String> client = getClient(config);
        // The commit payload is wrapped in an envelope with a fixed API version and the
        // association key from the resolved configuration.
        JSONObject msgBody = new JSONObject();
        msgBody.put("api_version", "1");
        msgBody.put("source_association_key", config.getAssociationKey());
        msgBody.put("commit_data", commitData);
        
        // A new client is created for each commit, from the configuration resolved above.
        client.sendMessage(msgBody.toJSONString());
    }

    private MessagingClient<String> getClient(OrchestrateConfiguration config) throws MessagingException {
        MessagingClient<String> client;
        try {
            // The three checked exceptions that building the client can throw are logged and
            // rethrown as CouldNotSendMessageException, with the cause kept.
            client = new OrchestrateRabbitMQClient(config);
        } catch (NoSuchAlgorithmException | KeyManagementException | URISyntaxException e) {
            smLogger.error("Orchestrate notification failed : " + e.getMessage(), e);
            throw new CouldNotSendMessageException("Unable to get client connection.", e);
        }
        return client;
    }

    private OrchestrateConfiguration getOrchestrateConfiguration(String projectId, String repoId)
            throws MessagingException {
        OrchestrateConfiguration config = null;
        // Fast path without locking: when the repository already has a stored association key and
        // the queue settings exist, the configuration is built from stored data with no remote
        // call.
        String sak = getSak(repoId);
        if (sak != null) {
            NamedValues data = getQueueConfigData();
            if  (data != null) {
                config = new OrchestrateConfiguration(data.get("queue_server"),
                    data.get("queue_username"), data.get("queue_password"), QUEUE_NAME, sak);
            }
        }

        // A null config here means either no stored key or no stored queue settings; the second
        // case also takes this path, finds the key again, stays null and is rejected by
        // validateConfiguration.
        if (config == null) {
            //get/create the commit source
            synchronized (repoId.intern()) {
                //check in db again as another thread might have created this json
                sak = getSak(repoId);
                // Interning gives every thread the same lock object for equal repository ids, so
                // within this JVM only one thread at a time runs the find-or-create step for a
                // given repository.
                if (sak == null) {
                    config = getOrCreateCommitSource(projectId, repoId);
                } else {
                    NamedValues data = getQueueConfigData();
                    if  (data != null) {
                        config = new OrchestrateConfiguration(data.get("queue_server"),
                            data.get("queue_username"), data.get("queue_password"), QUEUE_NAME, sak);
                    }
                }
            }
        }
        // Rejects a null configuration or one with any empty field, so nothing is published with
        // incomplete settings.
        validateConfiguration(config);
        return config;
    }

    private OrchestrateConfiguration getOrCreateCommitSource(String projectId, String repoId)
            throws MessagingException {
        String projectName = getProjectName(projectId);

        // The remote list is checked before anything is created, so a source that exists remotely
        // but whose key was never stored locally is reused rather than created a second time.
        JSONObject result = getCommitSource(projectName, repoId);
        if (result != null) {
            return saveSource(repoId, result);
        }

        String repoUri = null;
        try {
            RepositoryDO repoData = ServiceUtil.getScmService().getRepositoryData(new RepositoryKey(repoId));
            repoUri = getScmDataHelper().getRepositoryUri(repoData);
        } catch (NoSuchObjectException e) {
            throw new CouldNotSendMessageException("Repository not found", e);
        }
        result = createCommitSource(projectName, repoId, getRepositoryName(repoId), repoUri);
        // The create reply nests the new source under a source key, while the list lookup above
        // yields the source object itself; saveSource returns null when no association key is
        // present, and validateConfiguration then rejects it.
        return saveSource(repoId, (JSONObject)result.get("source"));
    }

    private void createCommitSource(Event event) {
        FolderEvent fEvent = (FolderEvent) event;
        String projectId = fEvent.getProjectData().getId().getGuid();
        String repoId = fEvent.getObjectId().getGuid();
        if (!isOrchestrateIntegrated(projectId)) {
            return;
        }
        try {
            // Repositories whose path contains /sf-svnroot or /cvsroot get no commit source; only
            // other repositories are registered when they are created.
            RepositoryDO repositoryDO = (RepositoryDO) fEvent.getUpdateDO();
            if (repositoryDO.getRepositoryPath().indexOf("/sf-svnroot") == -1 &&
                    repositoryDO.getRepositoryPath().indexOf("/cvsroot") == -1) {
                String repoUri = getScmDataHelper().getRepositoryUri(repositoryDO);
                JSONObject result = createCommitSource(getProjectName(projectId), repoId,
                    repositoryDO.getTitle(), repoUri);
                // The returned configuration is discarded; this call only stores the key and queue
                // settings so that the first commit can take the fast path.
                saveSource(repoId, (JSONObject)result.get("source"));
            }
        } catch (MessagingException | NoSuchObjectException e) {
            // Failures are logged and not rethrown; a repository left without a stored key is
            // handled again on the commit path, which finds or creates its source.
            smLogger.error("Unable to create commit source for repository :" + repoId, e);
        }
    }

    private String getProjectName(String projectId) throws MessagingException {
        try {
            return ServiceUtil.getCoreService()
                    .getProjectPath(new ProjectKey(projectId)).getProjectName();
        } catch (NoSuchObjectException e) {
            throw new CouldNotSendMessageException("Project does not exist: " + projectId, e);
        }
    }

    private String getRepositoryName(String repoId) throws MessagingException {
        try {
            return ServiceUtil.getCoreService().getTitleFromId(repoId);
        } catch (NoSuchObjectException e) {
            throw new CouldNotSendMessageException("Repository does not exist: " + repoId, e);
        }
    }

    private String getEndPoint(String projectName) throws MessagingException {
        // Example: with base URL B and project name p, the endpoint is
        // B/api/stable/projects/p/sources.
        return getBaseUrl() + "/api/stable/projects/" +
                projectName + "/sources";
    }

    private String getBaseUrl() throws MessagingException {
        if (smBaseUrl == null) {
            try {
                smBaseUrl = ServiceUtil.getPluggableService().getBaseUrlByPlugName("EventQ");
            } catch (NoSuchObjectException e) {
                throw new CouldNotSendMessageException("Orchestrate integration is not found", e);
            }
        }
        return smBaseUrl;
    }

    private JSONObject getCommitSource(String projectName, String repoId) throws MessagingException {
        Client client = null;

        try {
            String endPoint = getEndPoint(projectName);
            //get the access token of the current user
            client = IgnoreSSLValidationHttpClientExecutor.newClient(smIgnoreSSLValidation);
            Invocation.Builder request = client.target(endPoint).request();
            String username = ServiceUtil.getAuthenticationService().getCurrentUser().getUsername();
            // The session header carries an access token for the current user of the transaction,
            // requested with the JSESSION authentication method.
            request.header("X-Orchestrate-Session", ServiceUtil.getAuthenticationService()
                    .getAccessToken(username, Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION
                            .getAuthMethod()), null));
            request.header("Content-Type", "application/json");
            Response res = request.get();
            // A 404 means the project has no sources yet; returning null tells
            // getOrCreateCommitSource to create one.
            if (res.getStatus() == 404) {
                return null; 
            }
            return getCommitSource(repoId, (JSONObject)new JSONParser().parse(validateResponse(endPoint, res)));
        } catch (Exception e) {
            smLogger.error("Exception Occured while acessing Orchestrate sources API" ,e);
            // Every failure, including parse errors and the status errors from validateResponse,
            // is rethrown as InvalidMessagingConfigurationException carrying only the message
            // text, so the stack trace survives only in the log.
            throw new InvalidMessagingConfigurationException(e.getMessage());
        }finally {
            //releasing the client resources
            if ( client != null ){
                // Closing in finally releases the HTTP client whether the call returned, got a 404
                // or failed.
                client.close();
            }
        }
    }

    private JSONObject getCommitSource(String repoId, JSONObject sourcesObject) throws NoSuchObjectException {
        JSONObject commitSource = null;
        //retrieving the sources which are returned by the orc API
        if (sourcesObject.get("sources") != null){
            JSONArray sourcesArray = (JSONArray)sourcesObject.get("sources");      
            if (sourcesArray != null) {
                String repoUri = getScmDataHelper().getRepositoryUri(repoId);
                Iterator i = sourcesArray.iterator();
                while (i.hasNext()) {
                    JSONObject source = (JSONObject)i.next();  
                    String type = source.get("_type").toString();
                    // Only sources of type CommitCTF whose repository_uri equals this repository's
                    // URI match; the first match is kept and later ones are skipped, and null is
                    // returned when none match or the reply has no sources array.
                    if (SOURCE_COMMIT_TYPE.equals(type) && commitSource == null) {
                        String repositoryUri = (String)source.get(REPOSITORY_URI);
                        if (repoUri.equals(repositoryUri)) {
                            commitSource = source;
                        }
                    }
                }
            }
        }
        return commitSource;
    }

    private JSONObject createCommitSource(String projectName, String repoId, String repoName, String repoUri)
            throws MessagingException {
        if (StringUtil.isEmpty(repoUri)) {
            // An empty URI is rejected before any HTTP client is created.
            throw new InvalidMessagingConfigurationException("Commit source can't be created with empty repo uri :" + repoUri);
        }

        Client client = null;
        try {
            String endPoint = getEndPoint(projectName);
            //get the access token of the current user
            client = IgnoreSSLValidationHttpClientExecutor.newClient(smIgnoreSSLValidation);
            Invocation.Builder request = client.target(endPoint).request();
            String username = ServiceUtil.getAuthenticationService().getCurrentUser().getUsername();
            request.header("X-Orchestrate-Session", ServiceUtil.getAuthenticationService()
                    .getAccessToken(username, Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION
                            .getAuthMethod()), null));
            request.header("Content-Type", "application/json");
            Response res = request.post(Entity.entity(getInputDataForSource(repoId, repoName, repoUri), "application/json"));
            return (JSONObject)new JSONParser().parse(validateResponse(endPoint, res));
        } catch (Exception e) {
            smLogger.error("Exception Occured while acessing Orchestrate source API for repository:" + repoId, e);
            throw new InvalidMessagingConfigurationException(e.getMessage());
        }finally {
            //releasing the client resources
            if ( client != null ){
                client.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private String getInputDataForSource(String repoId, String displayName, String repoUri) {
        JSONObject inputData =  new JSONObject();
        inputData.put("_type", SOURCE_COMMIT_TYPE);
        inputData.put(DISPLAY_NAME, displayName);
        inputData.put(CTF_ID, repoId);
        inputData.put(REPOSITORY_URI, repoUri);
        // active is sent as the string true, not as a JSON boolean; the result has the shape
        // source holding _type, display_name, ctf_id, repository_uri and active.
        inputData.put(ACTIVE, "true");
        JSONObject source = new JSONObject();
        source.put("source", inputData);
        return source.toString();
    }

    private OrchestrateConfiguration saveSource(String repoId, JSONObject jsonObj) {
        if (jsonObj != null) {
            String username = (String)jsonObj.get("queue_username");
            String password = (String)jsonObj.get("queue_password");
            String serverUri = (String)jsonObj.get("queue_server");
            String sak = (String)jsonObj.get("source_association_key");
            // Nothing is stored without an association key, and null is then returned even if
            // queue settings were present.
            if (sak != null) {
                saveSak(repoId, sak, (String)jsonObj.get("id"));
                // These queue settings are read back by getQueueConfigData, which takes no
                // repository key, so they serve as one shared set for all repositories.
                saveQueueConfigData(serverUri, username, password);
                return new OrchestrateConfiguration(serverUri, username,
                        password, QUEUE_NAME, sak);
            }
        }
        return null;
    }

    private ScmDataHelper getScmDataHelper() {
        return ScmDataHelper.getInstance();
    }

    private  IntegrationDataHelper getIntegrationDataHelper() {
        return IntegrationDataHelper.getInstance();
    }

    private String getSak(String repoId) {
        return getIntegrationDataHelper().getRepositorySak(new RepositoryKey(repoId));
    }

    private  NamedValues getQueueConfigData() {
        return getIntegrationDataHelper().getQueueConfigData();
    }

    private void saveSak(String repoId, String sak, String sourceId) {
        getIntegrationDataHelper().saveSak(new RepositoryKey(repoId), sak, sourceId);
    }

    private void saveQueueConfigData(String queueServer, String queueUsername,
            String queuePassword) {
        getIntegrationDataHelper().saveQueueConfigData(queueServer, queueUsername, queuePassword);
    }

    /*
     * Validating the response received from the orc API.
     */
    private String validateResponse(String endPoint, Response response) throws MessagingException {
        // The body is read before the status is checked, so every error message below can include
        // the server's reply.
        String entity = response.readEntity(String.class);
        switch (response.getStatus()) {
        // 200 falls through to 201, so both return the body unchanged.
        case 200:
            // 200 is OK i.e the commit source is found for the given url
        case 201:
            //201 is Created i.e the commit source is created for the given url
            return entity;
        case 403:
            //403 is Forbidden
            throw new InvalidMessagingConfigurationException(
                    "Request was valid, but the server is refusing to respond to it:" + entity);
        case 422:
            //422 is Unprocessable Entity
            //If there is any error in the input file
            throw new InvalidMessagingConfigurationException(
                    "Invalid input; Status:"+ response.getStatus() +"; Response :" + entity);
        case 500:
            //500 is Internal Server Error.
            //If any error occurs in the servers from which it cannot process the request.
            throw new InvalidMessagingConfigurationException(
                    "Internal server error occured while accessing orchestrate API:" +entity);
        default:
            //If it is any other response then it is considered as invalid request.
            throw new InvalidMessagingConfigurationException(
                    "Error accessing Orc API, Status Code:" + response.getStatus() + "; Response:" + entity);
        }
    }

    private void validateConfiguration(OrchestrateConfiguration config) throws InvalidMessagingConfigurationException {
        if (config == null) {
            throw new InvalidMessagingConfigurationException(
                "Message is not sent as "
                        + "Orchestrate Configuration is null");
        }
        // All five fields must be non-empty, including the fixed queue name, before any message is
        // published.
        if (StringUtil.isEmpty(config.getServerUri())
            || StringUtil.isEmpty(config.getUsername())
            || StringUtil.isEmpty(config.getPassword())
            || StringUtil.isEmpty(config.getQueueName())
            || StringUtil.isEmpty(config.getAssociationKey())) {
            throw new InvalidMessagingConfigurationException(
                "Invalid Orchestrate Configuration : " + config);
        }
    }
}
