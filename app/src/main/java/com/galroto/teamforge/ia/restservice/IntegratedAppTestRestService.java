/*
 * Exposes JAX-RS endpoints under /api, below the application's /rest root, that mirror the
 * integrated-app operations. Each endpoint takes a one-time token as a path segment and exchanges
 * XML bodies. Most handlers ignore their input and return an empty response object or nothing.
 * `getSearchResults` builds a fixed two-row result table, and `detailedScmPreCommit` accepts every
 * commit. The private helpers form a chain: the ctfbaseurl servlet init parameter gives the base
 * URL, the SOAP URL is derived from it, and SOAP stubs are built for that URL. `getSoapSessionId`
 * then uses a stub to exchange a one-time token for a session id.
 */
package com.galroto.teamforge.ia.restservice;

import com.galroto.ce.soap60.integratedapps.util.IntegratedApplicationSearchResults;
import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.pluggable.IPluggableAppSoap;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.teamforge.ia.CreateProjectConfigurationRequest;
import com.galroto.teamforge.ia.CreateTemplateRequest;
import com.galroto.teamforge.ia.CreateTemplatizedProjectConfigurationRequest;
import com.galroto.teamforge.ia.DetailedSCMPreCommitRequest;
import com.galroto.teamforge.ia.DetailedSCMPreCommitResponse;
import com.galroto.teamforge.ia.EditProjectConfigurationRequest;
import com.galroto.teamforge.ia.GetConfigurationParametersResponse;
import com.galroto.teamforge.ia.GetPageComponentParametersResponse;
import com.galroto.teamforge.ia.GetProjectIdResponse;
import com.galroto.teamforge.ia.GetTemplateContentResponse;
import com.galroto.teamforge.ia.GetTemplateMetadataResponse;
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

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/api")
public class IntegratedAppTestRestService {
	/**
	 * Name of the servlet context init parameter that holds the base URL; its value is prefixed to
	 * the SOAP services path.
	 */
	private static final String CTF_BASEURL = "ctfbaseurl";

	/**
	 * The XML body is unmarshalled into the request object; a void handler yields an empty
	 * response (204 No Content).
	 */
	@POST
	@Path("/ProjectConfiguration/{onetimetoken}")
	@Consumes(MediaType.APPLICATION_XML)
	public void createProjectConfiguration(@PathParam("onetimetoken") String onetimetoken, CreateProjectConfigurationRequest request) throws IntegratedAppFault {

	}

	/**
	 * Shares its URI with the create handler; JAX-RS picks one or the other by HTTP method (POST
	 * or PUT).
	 */
	@PUT
	@Path("/ProjectConfiguration/{onetimetoken}")
	@Consumes(MediaType.APPLICATION_XML)
	public void editProjectConfiguration(@PathParam("onetimetoken") String onetimetoken, EditProjectConfigurationRequest request) throws IntegratedAppFault {

	}

	@GET
	@Path("/ProjectId/{onetimetoken}/{objectId}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public GetProjectIdResponse getProjectIdForObject(@PathParam("onetimetoken") String onetimetoken, @PathParam("objectId") String objectId) throws IntegratedAppFault {
		// `objectId` is ignored; a new response with no fields set is marshalled back as XML.
		return new GetProjectIdResponse();
	}

	@GET
	@Path("/TemplateMetadata/{onetimetoken}/{locale}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public GetTemplateMetadataResponse getTemplateMetadata(@PathParam("onetimetoken") String onetimetoken, @PathParam("locale") String locale) throws IntegratedAppFault {
		// The locale is taken from the last path segment but not used.
		return new GetTemplateMetadataResponse();
	}

	@GET
	@Path("/TemplateContent/{onetimetoken}/{templateName}/{locale}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public GetTemplateContentResponse getTemplateContent(@PathParam("onetimetoken") String onetimetoken, @PathParam("templateName") String templateName,
			@PathParam("locale") String locale) throws IntegratedAppFault {
		// All three path values are ignored.
		return new GetTemplateContentResponse();
	}

	@POST
	@Path("/TemplatizedProjectConfiguration/{onetimetoken}")
	@Consumes(MediaType.APPLICATION_XML)
	public void createTemplatizedProjectConfiguration(@PathParam("onetimetoken") String onetimetoken, CreateTemplatizedProjectConfigurationRequest request)
			throws IntegratedAppFault {
	}

	/**
	 * Uses POST because the search criteria travel in the XML body rather than the path.
	 */
	@POST
	@Path("/Search/{onetimetoken}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public SearchResponse getSearchResults(
			@PathParam("onetimetoken") String onetimetoken, SearchRequest request) throws IntegratedAppFault {
		  
		  IntegratedApplicationSearchResults searchResults = new IntegratedApplicationSearchResults();
		  // Column headers; every row array below must supply exactly three values in this order.
		  String[] column = {"ProjectName","IntegratedAppLink","Title"};
		  searchResults.setSearchResultColumns(column);
		 
		  // The title is fixed, and the second argument is passed as an empty string.
		  searchResults.setTitle("Hello World", "");
		  // Raw list whose elements are `String[]` rows; the two added rows are identical, so
		  // every search returns the same duplicate pair.
		  List results = new ArrayList();
		  results.add(new String[]{"proj1001", "HelloWorld","Hello World"});
		  results.add(new String[]{"proj1001", "HelloWorld","Hello World"});
		  searchResults.setSearchResultRows(results);
		  SearchResponse response = new SearchResponse();
		  // The table is serialized by `convertToXML`, and the resulting content is stored as the
		  // response's results.
		  response.setResults(searchResults.convertToXML(null));
		  return response;

	}

	@POST
	@Path("/ScmPreCommit/{onetimetoken}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public SCMPreCommitResponse scmPreCommit(@PathParam("onetimetoken") String onetimetoken, SCMPreCommitRequest request) throws IntegratedAppFault {
		// Plain pre-commit returns an empty response whatever files or message the request
		// carries.
		return new SCMPreCommitResponse();
	}

	@POST
	@Path("/DetailedScmPreCommit/{onetimetoken}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public DetailedSCMPreCommitResponse detailedScmPreCommit(@PathParam("onetimetoken") String onetimetoken, DetailedSCMPreCommitRequest request)
			throws IntegratedAppFault {
		
		DetailedSCMPreCommitResponse response = new DetailedSCMPreCommitResponse();
		// Set unconditionally, so every detailed pre-commit check reports the commit as valid.
		response.setValidCommit(true);
		return response;
	}

	/**
	 * The body is bound to the pre-commit request type and discarded.
	 */
	@POST
	@Path("/DetailedScmPostCommit/{onetimetoken}")
	@Consumes(MediaType.APPLICATION_XML)
	public void detailedScmPostCommit(@PathParam("onetimetoken") String onetimetoken, DetailedSCMPreCommitRequest request)
			throws IntegratedAppFault {

	}

	/**
	 * Accepts a template definition and discards it.
	 */
	@POST
	@Path("/Template/{onetimetoken}")
	@Consumes(MediaType.APPLICATION_XML)
	public void createTemplate(@PathParam("onetimetoken") String onetimetoken, CreateTemplateRequest request)
			throws IntegratedAppFault {

	}

	@GET
	@Path("/GetPageComponentParameters/{onetimetoken}/{projectId}/{locale}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public GetPageComponentParametersResponse getPageComponentParameters(@PathParam("onetimetoken") String onetimetoken, @PathParam("projectId") String projectId,
			@PathParam("locale") String locale) throws IntegratedAppFault {
		// `projectId` and `locale` are ignored; parameters come back empty.
		return new GetPageComponentParametersResponse();
	}

	/**
	 * Post-commit notifications are accepted and dropped; a 204 No Content response is the only
	 * reply.
	 */
	@POST
	@Path("/ScmPostCommit/{onetimetoken}")
	@Consumes(MediaType.APPLICATION_XML)
	public void scmPostCommit(@PathParam("onetimetoken") String onetimetoken, SCMPostCommitRequest request) throws IntegratedAppFault {

	}

	@GET
	@Path("/ConfigurationParameters/{onetimetoken}/{projectId}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public GetConfigurationParametersResponse getConfigurationParameters(@PathParam("onetimetoken") String onetimetoken, @PathParam("projectId") String projectId)
			throws IntegratedAppFault {
		// Returns no configuration parameters for any `projectId`.
		return new GetConfigurationParametersResponse();
	}

	@GET
	@Path("/Title/{onetimetoken}/{objectId}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public GetTitleResponse getObjectTitle(@PathParam("onetimetoken") String onetimetoken, @PathParam("objectId") String objectId) throws IntegratedAppFault {
		// An empty title response is returned for every `objectId`.
		return new GetTitleResponse();
	}

	/**
	 * Shares the /ProjectConfiguration prefix with create and edit but adds a `projectId` segment,
	 * so a DELETE without an id matches no handler here.
	 */
	@DELETE
	@Path("/ProjectConfiguration/{onetimetoken}/{projectId}")
	@Consumes(MediaType.APPLICATION_XML)
	public void deleteProjectConfiguration(@PathParam("onetimetoken") String onetimetoken, @PathParam("projectId") String projectId) throws IntegratedAppFault {

	}

	/**
	 * The path starts in lowercase unlike the others; URI matching is case-sensitive, so clients
	 * must use this exact spelling.
	 */
	@POST
	@Path("/validateParametersForTemplatizedProject/{onetimetoken}")
	@Consumes(MediaType.APPLICATION_XML)
	public void validateParametersForTemplatizedProject(@PathParam("onetimetoken") String onetimetoken, ValidateParametersForTemplatizedProjectRequest request)
			throws IntegratedAppFault {

	}

	@POST
	@Path("/PageComponentContent/{onetimetoken}")
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public PageComponentContentResponse getPageComponentContent(@PathParam("onetimetoken") String onetimetoken, PageComponentContentRequest request)
			throws IntegratedAppFault {
		// Returns an empty content response whatever page component is requested.
		return new PageComponentContentResponse();
	}

	/**
	 * Builds a core SOAP stub for the deployment's base URL and asks it for a session id matching
	 * the one-time token.
	 */
	private String getSoapSessionId(String oneTimeToken, ServletContext sc) throws IntegratedAppFault {
		try {
			IGalroToSoap soapStub = getGalroToSoap(sc);
			return soapStub.getSessionId(oneTimeToken);
		} catch (RemoteException e) {
			// `RemoteException` is wrapped with its message and cause, so callers see only the
			// declared `IntegratedAppFault`.
			throw new IntegratedAppFault(e.getMessage(), e);
		}

	}

	private String getSoapURL(ServletContext sc) {

		// Plain concatenation, so the base URL must end with a slash: a base of X/ gives
		// X/ce-soap60/services. If the parameter is unset, the result starts with "null".
		return getCTFBaseURL(sc) + "ce-soap60/services";
	}

	private String getCTFBaseURL(ServletContext sc) {

		// Returns null when the deployment does not define the parameter.
		return sc.getInitParameter(CTF_BASEURL);
	}

	private IGalroToSoap getGalroToSoap(ServletContext sc) {
		// A new stub lookup happens on every call; this class keeps no cached stub.
		return (IGalroToSoap) ClientSoapStubFactory.getSoapStub(IGalroToSoap.class, getSoapURL(sc));

	}

	private IPluggableAppSoap getPluggableAppSoap(ServletContext sc) {
		// Same endpoint URL as the core stub, requested for the pluggable-app interface.
		return (IPluggableAppSoap) ClientSoapStubFactory.getSoapStub(IPluggableAppSoap.class, getSoapURL(sc));

	}

	private IRbacAppSoap getRbacAppSoap(ServletContext sc) {
		// Same endpoint URL again, requested for the RBAC interface.
		return (IRbacAppSoap) ClientSoapStubFactory.getSoapStub(IRbacAppSoap.class, getSoapURL(sc));

	}

}
