/*
 * Declares the calls the site makes on one integrated application: project configuration changes,
 * configuration and page component lookups, object titles and project ids, template parameter
 * checks, and SCM commit checks and notices. IntegratedAppRestConsumer implements each of them
 * over HTTP, and IntegratedAppConsumerFactory returns it for the REST service type. In that
 * implementation, RemoteException means the application could not be reached or its answer could
 * not be read, and IntegratedAppFault means it answered with an error status.
 */
package com.galroto.teamforge.ia.consumer;

import com.galroto.teamforge.ia.CreateProjectConfigurationRequest;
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
import com.galroto.teamforge.ia.GetTitleRequest;
import com.galroto.teamforge.ia.GetTitleResponse;
import com.galroto.teamforge.ia.IntegratedAppFault;
import com.galroto.teamforge.ia.PageComponentContentRequest;
import com.galroto.teamforge.ia.PageComponentContentResponse;
import com.galroto.teamforge.ia.SCMPostCommitRequest;
import com.galroto.teamforge.ia.SCMPreCommitRequest;
import com.galroto.teamforge.ia.SCMPreCommitResponse;
import com.galroto.teamforge.ia.ValidateParametersForTemplatizedProjectRequest;

import java.rmi.RemoteException;

/**
 * Calls the web service operations of one integrated application. Every operation takes the
 * one-time token that lets the application act for the current user.
 */
public interface IntegratedAppConsumer {

    /**
     * Void operations report only through exceptions; returning normally means the application
     * gave a success answer.
     */
    void createProjectConfiguration(String oneTimeToken, CreateProjectConfigurationRequest request)
            throws RemoteException, IntegratedAppFault;

    void editProjectConfiguration(String oneTimeToken, EditProjectConfigurationRequest request)
            throws RemoteException, IntegratedAppFault;

    /**
     * The REST implementation reads only the project id of the request's configuration and sends
     * it in the path, with no body.
     */
    void deleteProjectConfiguration(String oneTimeToken, DeleteProjectConfigurationRequest request)
            throws RemoteException, IntegratedAppFault;

    /**
     * In the REST implementation, a null project id is sent as the path segment null.
     */
    GetConfigurationParametersResponse getConfigurationParameters(String oneTimeToken,
            GetConfigurationParametersRequest request) throws RemoteException, IntegratedAppFault;

    GetTitleResponse getTitle(String oneTimeToken, GetTitleRequest request) throws RemoteException, IntegratedAppFault;

    GetProjectIdResponse getProjectId(String oneTimeToken, GetProjectIdRequest request)
            throws RemoteException, IntegratedAppFault;

    PageComponentContentResponse pageComponentContent(String oneTimeToken, PageComponentContentRequest request)
            throws RemoteException, IntegratedAppFault;

    GetPageComponentParametersResponse getPageComponentParameters(String oneTimeToken,
            GetPageComponentParametersRequest request) throws RemoteException, IntegratedAppFault;

    /**
     * Returns nothing, so a rejected parameter set can only come back as an IntegratedAppFault.
     */
    void validateParametersForTemplatizedProject(String oneTimeToken,
            ValidateParametersForTemplatizedProjectRequest request) throws RemoteException, IntegratedAppFault;

    /**
     * The response's boolean decides whether the commit may go ahead; a response without a result
     * element reads as false, the same as a refusal.
     */
    SCMPreCommitResponse scmPreCommit(String oneTimeToken, SCMPreCommitRequest request)
            throws RemoteException, IntegratedAppFault;

    DetailedSCMPreCommitResponse detailedScmPreCommit(String oneTimeToken, DetailedSCMPreCommitRequest request)
            throws RemoteException, IntegratedAppFault;

    /**
     * Search and template operations are not declared here; a caller that needs them must hold
     * IntegratedAppRestConsumer itself.
     */
    void scmPostCommit(String oneTimeToken, SCMPostCommitRequest request) throws RemoteException, IntegratedAppFault;

    void detailedScmPostCommit(String oneTimeToken, DetailedSCMPostCommitRequest request)
            throws RemoteException, IntegratedAppFault;
}
