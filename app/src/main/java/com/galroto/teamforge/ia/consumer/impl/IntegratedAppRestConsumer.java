package com.galroto.teamforge.ia.consumer.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.teamforge.ia.CreateProjectConfigurationRequest;
import com.galroto.teamforge.ia.CreateTemplateRequest;
import com.galroto.teamforge.ia.CreateTemplatizedProjectConfigurationRequest;
import com.galroto.teamforge.ia.DeleteProjectConfigurationRequest;
import com.galroto.teamforge.ia.DetailedSCMPostCommitRequest;
import com.galroto.teamforge.ia.DetailedSCMPreCommitRequest;
import com.galroto.teamforge.ia.DetailedSCMPreCommitResponse;
import com.galroto.teamforge.ia.EditProjectConfigurationRequest;
import com.galroto.teamforge.ia.GetConfigurationParametersRequest;
import com.galroto.teamforge.ia.GetConfigurationParametersResponse;
import com.galroto.teamforge.ia.GetPageComponentParametersRequest;
import com.galroto.teamforge.ia.GetPageComponentParametersResponse;
import com.galroto.teamforge.ia.GetProjectIdRequest;
import com.galroto.teamforge.ia.GetProjectIdResponse;
import com.galroto.teamforge.ia.GetTemplateContentRequest;
import com.galroto.teamforge.ia.GetTemplateContentResponse;
import com.galroto.teamforge.ia.GetTemplateMetadataRequest;
import com.galroto.teamforge.ia.GetTemplateMetadataResponse;
import com.galroto.teamforge.ia.GetTitleRequest;
import com.galroto.teamforge.ia.GetTitleResponse;
import com.galroto.teamforge.ia.IntegratedAppFault;
import com.galroto.teamforge.ia.PageComponentContentRequest;
import com.galroto.teamforge.ia.PageComponentContentResponse;
import com.galroto.teamforge.ia.SCMPostCommitRequest;
import com.galroto.teamforge.ia.SCMPreCommitRequest;
import com.galroto.teamforge.ia.SCMPreCommitResponse;
import com.galroto.teamforge.ia.SearchRequest;
import com.galroto.teamforge.ia.SearchResponse;
import com.galroto.teamforge.ia.ValidateParametersForTemplatizedProjectRequest;
import com.galroto.teamforge.ia.consumer.IntegratedAppConsumer;

import java.net.URI;
import java.rmi.RemoteException;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Calls the REST service of an integrated application. The resources lie below the application's
 * endpoint, one per operation, with the one-time token as the first path segment after the
 * resource name, e.g. POST &lt;endpoint&gt;/ProjectConfiguration/{onetimetoken}. Requests and
 * responses are XML.
 * <p>
 * A failure to reach the application is a RemoteException. An HTTP error status is an
 * IntegratedAppFault whose message is the status' reason phrase, e.g. "Not Found".
 */
public class IntegratedAppRestConsumer implements IntegratedAppConsumer {

    private static final Logger smLogger = Logger.getLogger(IntegratedAppRestConsumer.class);

    private final String mEndPoint;

    private final String mAppName;

    /**
     * @param endPoint the base address of the application's REST service
     * @param appName the name of the application, for messages
     */
    public IntegratedAppRestConsumer(String endPoint, String appName) {
        mEndPoint = endPoint;
        mAppName = appName;
    }

    public void createProjectConfiguration(String oneTimeToken, CreateProjectConfigurationRequest request)
            throws RemoteException, IntegratedAppFault {
        call(HttpMethod.POST, request, null, "ProjectConfiguration/{onetimetoken}", oneTimeToken);
    }

    public void editProjectConfiguration(String oneTimeToken, EditProjectConfigurationRequest request)
            throws RemoteException, IntegratedAppFault {
        call(HttpMethod.PUT, request, null, "ProjectConfiguration/{onetimetoken}", oneTimeToken);
    }

    /**
     * The project is named in the path, taken from the configuration of the request; no body is
     * sent.
     */
    public void deleteProjectConfiguration(String oneTimeToken, DeleteProjectConfigurationRequest request)
            throws RemoteException, IntegratedAppFault {
        call(HttpMethod.DELETE, null, null, "ProjectConfiguration/{onetimetoken}/{projectId}", oneTimeToken,
                request.getConfiguration().getProjectId());
    }

    /**
     * The parameters asked at registration belong to no project: the path then names the project "null", as the
     * resource takes the project as a path segment.
     */
    public GetConfigurationParametersResponse getConfigurationParameters(String oneTimeToken,
            GetConfigurationParametersRequest request) throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.GET, null, GetConfigurationParametersResponse.class,
                "ConfigurationParameters/{onetimetoken}/{projectId}", oneTimeToken,
                String.valueOf(request.getProjectId()));
    }

    public GetTitleResponse getTitle(String oneTimeToken, GetTitleRequest request)
            throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.GET, null, GetTitleResponse.class, "Title/{onetimetoken}/{objectId}", oneTimeToken,
                request.getObjectId());
    }

    public GetProjectIdResponse getProjectId(String oneTimeToken, GetProjectIdRequest request)
            throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.GET, null, GetProjectIdResponse.class, "ProjectId/{onetimetoken}/{objectId}",
                oneTimeToken, request.getObjectId());
    }

    public PageComponentContentResponse pageComponentContent(String oneTimeToken, PageComponentContentRequest request)
            throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.POST, request, PageComponentContentResponse.class, "PageComponentContent/{onetimetoken}",
                oneTimeToken);
    }

    public GetPageComponentParametersResponse getPageComponentParameters(String oneTimeToken,
            GetPageComponentParametersRequest request) throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.GET, null, GetPageComponentParametersResponse.class,
                "GetPageComponentParameters/{onetimetoken}/{projectId}/{locale}", oneTimeToken,
                request.getProjectId(), request.getLocale());
    }

    public void validateParametersForTemplatizedProject(String oneTimeToken,
            ValidateParametersForTemplatizedProjectRequest request) throws RemoteException, IntegratedAppFault {
        call(HttpMethod.POST, request, null, "validateParametersForTemplatizedProject/{onetimetoken}", oneTimeToken);
    }

    public SCMPreCommitResponse scmPreCommit(String oneTimeToken, SCMPreCommitRequest request)
            throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.POST, request, SCMPreCommitResponse.class, "ScmPreCommit/{onetimetoken}", oneTimeToken);
    }

    public DetailedSCMPreCommitResponse detailedScmPreCommit(String oneTimeToken, DetailedSCMPreCommitRequest request)
            throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.POST, request, DetailedSCMPreCommitResponse.class, "DetailedScmPreCommit/{onetimetoken}",
                oneTimeToken);
    }

    public void scmPostCommit(String oneTimeToken, SCMPostCommitRequest request)
            throws RemoteException, IntegratedAppFault {
        call(HttpMethod.POST, request, null, "ScmPostCommit/{onetimetoken}", oneTimeToken);
    }

    public void detailedScmPostCommit(String oneTimeToken, DetailedSCMPostCommitRequest request)
            throws RemoteException, IntegratedAppFault {
        call(HttpMethod.POST, request, null, "DetailedScmPostCommit/{onetimetoken}", oneTimeToken);
    }

    public SearchResponse search(String oneTimeToken, SearchRequest request) throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.POST, request, SearchResponse.class, "Search/{onetimetoken}", oneTimeToken);
    }

    public void createTemplate(String oneTimeToken, CreateTemplateRequest request)
            throws RemoteException, IntegratedAppFault {
        call(HttpMethod.POST, request, null, "Template/{onetimetoken}", oneTimeToken);
    }

    public void createTemplatizedProjectConfiguration(String oneTimeToken,
            CreateTemplatizedProjectConfigurationRequest request) throws RemoteException, IntegratedAppFault {
        call(HttpMethod.POST, request, null, "TemplatizedProjectConfiguration/{onetimetoken}", oneTimeToken);
    }

    public GetTemplateContentResponse getTemplateContent(String oneTimeToken, GetTemplateContentRequest request)
            throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.GET, null, GetTemplateContentResponse.class,
                "TemplateContent/{onetimetoken}/{templateName}/{locale}", oneTimeToken, request.getTemplateName(),
                request.getLocale());
    }

    public GetTemplateMetadataResponse getTemplateMetadata(String oneTimeToken, GetTemplateMetadataRequest request)
            throws RemoteException, IntegratedAppFault {
        return call(HttpMethod.GET, null, GetTemplateMetadataResponse.class, "TemplateMetadata/{onetimetoken}/{locale}",
                oneTimeToken, request.getLocale());
    }

    /**
     * Sends one request and reads the response.
     *
     * @param method the HTTP method
     * @param body the request to send as XML, or null for none
     * @param responseType the type of the XML response, or null if none is expected
     * @param pathTemplate the resource path below the endpoint
     * @param pathValues the values of the path template, in order; each is encoded as one segment
     * @return the response, or null if no response type is given
     */
    private <T> T call(String method, Object body, Class<T> responseType, String pathTemplate, Object... pathValues)
            throws RemoteException, IntegratedAppFault {
        URI uri = UriBuilder.fromUri(mEndPoint).path(pathTemplate).build(pathValues);
        Client client = ClientBuilder.newClient();
        try {
            // The token is part of the URI, so messages name the path template only.
            String operation = method + " " + pathTemplate;
            Response response;
            try {
                Invocation.Builder builder = client.target(uri).request(MediaType.APPLICATION_XML_TYPE);
                response = body == null ? builder.method(method)
                        : builder.method(method, Entity.entity(body, MediaType.APPLICATION_XML_TYPE));
            } catch (ProcessingException e) {
                throw new RemoteException("Error calling " + operation + " of " + mAppName, e);
            }
            try {
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    smLogger.warn(mAppName + " answered " + operation + " with " + response.getStatus());
                    throw new IntegratedAppFault(response.getStatusInfo().getReasonPhrase(), null);
                }
                if (responseType == null) {
                    return null;
                }
                return response.readEntity(responseType);
            } catch (ProcessingException e) {
                throw new RemoteException("Error reading the response of " + mAppName + " to " + operation, e);
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }
}
