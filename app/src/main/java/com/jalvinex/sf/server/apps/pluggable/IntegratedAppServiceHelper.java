/*
 * Handles calls from this server to one registered integrated application, sending each operation
 * either through a REST consumer built by IntegratedAppConsumerFactory or through an Axis SOAP
 * Call from IntegratedAppRemoteService. The transport is chosen per call from the service type
 * string captured at construction. Each public method copies its arguments into that transport's
 * request form, gets a fresh one-time token for the current session, invokes the remote operation
 * and maps any reply back into server-side types. Project configuration calls share two builders
 * that gather project id, title, path, primary parent, current user and a template flag from the
 * core and authentication services. Configuration parameters fetched for a project are cached
 * under project id plus application name, and the create, edit and delete calls evict that entry
 * before contacting the application.
 */
package com.jalvinex.sf.server.apps.pluggable;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.teamforge.ia.Configuration;
import com.galroto.teamforge.ia.ConfigurationParameter;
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
import com.galroto.teamforge.ia.GetTemplateContentRequest;
import com.galroto.teamforge.ia.GetTemplateContentResponse;
import com.galroto.teamforge.ia.GetTemplateMetadataRequest;
import com.galroto.teamforge.ia.GetTemplateMetadataResponse;
import com.galroto.teamforge.ia.GetTitleRequest;
import com.galroto.teamforge.ia.IntegratedAppFault;
import com.galroto.teamforge.ia.KeyValuePair;
import com.galroto.teamforge.ia.KeyValuesPair;
import com.galroto.teamforge.ia.PageComponentContentRequest;
import com.galroto.teamforge.ia.PageComponentContentResponse;
import com.galroto.teamforge.ia.SCMPostCommitRequest;
import com.galroto.teamforge.ia.SCMPreCommitRequest;
import com.galroto.teamforge.ia.SCMPreCommitResponse;
import com.galroto.teamforge.ia.ScmFile;
import com.galroto.teamforge.ia.SearchRequest;
import com.galroto.teamforge.ia.SearchResponse;
import com.galroto.teamforge.ia.ValidateParametersForTemplatizedProjectRequest;
import com.galroto.teamforge.ia.consumer.IntegratedAppConsumer;
import com.galroto.teamforge.ia.consumer.impl.IntegratedAppConsumerFactory;
import com.galroto.teamforge.ia.consumer.impl.IntegratedAppRestConsumer;
import com.jalvinex.sf.server.apps.search.SearchInfo;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppConfig;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppConfigParamDO;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppPreCommitResponse;
import com.jalvinex.sf.server.common.util.IntegratedAppRemoteService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPostCommitDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;
import com.jalvinex.sf.server.services.scm.ScmFileDO;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.encoding.XMLType;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Helper that invokes the web service methods of an integrated application,
 * either over REST or over SOAP.
 */
public class IntegratedAppServiceHelper {
	
	/**
	 * Logger
	 */
	private static final Logger smLogger = Logger
			.getLogger(IntegratedAppServiceHelper.class);

	/**
	 * Application Name, end point, service type.
	 */
	private String mAppName;

	/**
	 * Base address handed to both the REST consumer factory and IntegratedAppRemoteService; like
	 * the other two fields it is assigned only in the constructor and never changed afterwards.
	 */
	private String mEndPoint;

	/**
	 * Selects the transport per call. Methods that test mServiceType.equals(...) throw
	 * NullPointerException when it is null, while those using "REST".equals(...) treat null as
	 * SOAP. Some methods branch on "REST" and send anything else over SOAP, others branch on
	 * "SOAP" and send anything else over REST, so a value that is neither string goes different
	 * ways depending on the method.
	 */
	private String mServiceType;

	/**
	 * Constructor to set the application name, end point, service type from
	 * Integrated Application POJO.
	 * 
	 * @param componentLocal
	 *            POJO
	 */
	public IntegratedAppServiceHelper(IntegratedApplication componentLocal) {
		// The application name is passed to both transports and is also the suffix of every cache
		// key built in this class.
		mAppName = componentLocal.getName();
		mEndPoint = componentLocal.getEndPoint();
		mServiceType = componentLocal.getServiceType();
	}

	/**
	 * Creates a one-time token for the current session.
	 * 
	 * @return the one-time token
	 * @throws RemoteException
	 */
	private String getOneTimeToken() throws RemoteException {
		try {
			// No explicit session key is passed (an empty UserSessionKey array). Each remote
			// invoke in this class fetches its own token through this method, and no token is kept
			// in a field.
			return ServiceUtil.getAuthenticationService().getOneTimeToken(
					new UserSessionKey[0]);
		} catch (InvalidSessionKeyException invalidSessionKeyException) {
			// An invalid session is rethrown as RemoteException with the original exception as
			// cause, so callers handle it through the same checked exception as transport
			// failures.
			throw new RemoteException(
					"Error while generating onetimetoken in ",
					invalidSessionKeyException);
		}

	}
	
	/**
	 * This method is to edit the project configuration
	 * 
	 * @param plugCompParamDO
	 * @param projectLocal
	 * @param errMap
	 * @throws NoSuchObjectException
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public void callEditProjectConfig(
			PluggableComponentParameterDO[] plugCompParamDO,
			Project projectLocal, NamedValues errMap)
			throws NoSuchObjectException, RemoteException, IntegratedAppFault {
		// clean the cache before edit the project.
		String cacheKey = projectLocal.getId() + mAppName;
		// The cache key is the project id directly followed by the application name, e.g. project
		// proj1007 with app Tracker gives proj1007Tracker. The entry is evicted before the remote
		// call, so it is gone even if the call then fails, and the next
		// callGetConfigurationParameters fetches from the application again.
		cleanProjectConfigParamCache(cacheKey);
		
		// Any value other than "REST" goes to SOAP here; a null service type throws
		// NullPointerException after the cache has already been cleared.
		if (mServiceType.equals("REST")) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer(mServiceType, mEndPoint,
							mAppName);
			EditProjectConfigurationRequest request = new EditProjectConfigurationRequest();
			Configuration configuration = getProjectConfiguration(
					plugCompParamDO, projectLocal);
			request.setConfiguration(configuration);
			// The token is requested only after the configuration is built, so a failure inside
			// getProjectConfiguration stops the method before any token is issued.
			consumer.editProjectConfiguration(getOneTimeToken(), request);
		} else {
			// The SOAP path sends the parameters and project details to the editProjectConfig
			// operation with no template id, so the two-argument form is used and any reply is
			// dropped.
			validateWithIntegratedAppRemoteService(plugCompParamDO,
					projectLocal, "editProjectConfig", null);
		}
		

	}

	/**
	 * This method is to delete a project configuration
	 * 
	 * @param plugCompParamDO
	 * @param projectLocal
	 * @throws NoSuchObjectException
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public void callDeleteProjectConfig(
			PluggableComponentParameterDO[] plugCompParamDO,
			Project projectLocal) throws NoSuchObjectException,
			RemoteException, IntegratedAppFault {
		// Clean cache before delete the configuration
		String cacheKey = projectLocal.getId() + mAppName;
		// Evicted before either transport runs, using the same project-id-plus-app-name key as
		// create and edit.
		cleanProjectConfigParamCache(cacheKey);

		if (mServiceType.equals("REST")) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer(mServiceType, mEndPoint,
							mAppName);
			DeleteProjectConfigurationRequest request = new DeleteProjectConfigurationRequest();
			Configuration configuration = getProjectConfiguration(
					plugCompParamDO, projectLocal);
			request.setConfiguration(configuration);
			// REST delete still sends the full parameter list converted by
			// getProjectConfiguration; a null array gives a configuration with no parameters.
			consumer.deleteProjectConfiguration(getOneTimeToken(), request);
		} else {
			// SOAP delete is sent without parameters
			validateWithIntegratedAppRemoteService(null, projectLocal,
					"deleteProjectConfig", null);
		}
	}

	/**
	 * This method is to create a project configuration
	 * 
	 * @param plugCompParamDO
	 * @param projectLocal
	 */
	public void callCreateProjectConfig(
			PluggableComponentParameterDO[] plugCompParamDO,
			Project projectLocal) throws NoSuchObjectException,
			RemoteException, IntegratedAppFault {
		// clean the cache before creating the project.
		String cacheKey = projectLocal.getId() + mAppName;
		// Cleared first, so a parameter read that follows is fetched from the application instead
		// of served from an entry written before this change.
		cleanProjectConfigParamCache(cacheKey);
		if (mServiceType.equals("REST")) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer(mServiceType, mEndPoint,
							mAppName);
			CreateProjectConfigurationRequest projectConfigurationRequest = new CreateProjectConfigurationRequest();
			Configuration configuration = getProjectConfiguration(
					plugCompParamDO, projectLocal);
			projectConfigurationRequest.setConfiguration(configuration);
			consumer.createProjectConfiguration(getOneTimeToken(),
					projectConfigurationRequest);
		} else {
			// The SOAP path targets the createProjectConfig operation and uses the two-argument
			// invoke because no template id is given.
			validateWithIntegratedAppRemoteService(plugCompParamDO,
					projectLocal, "createProjectConfig", null);
		}
	}

	/**
	 * This method is to get the Configuration Parameter
	 * 
	 * @param projectId
	 * @throws NoSuchObjectException
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public IntegratedAppConfigParamDO[] callGetConfigurationParameters(
			String projectId) throws NoSuchObjectException, RemoteException,
			IntegratedAppFault {
		// getting from the cache.
		String cacheKey = projectId + mAppName;
		// A cached array, including an empty one, is returned as is without contacting the
		// application; only a missing entry (null) falls through to the remote fetch.
		IntegratedAppConfigParamDO[] paramDO = getProjectConfigParamCache(cacheKey);
		// Return from the cache IFF , cache is available.
		if (paramDO != null) {
			return paramDO;
		}

		// A null service type throws NullPointerException here, after the cache lookup has missed.
		if (mServiceType.equals("REST")) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer(
							"REST",
							mEndPoint, mAppName);
			GetConfigurationParametersRequest request = new GetConfigurationParametersRequest();
			request.setProjectId(projectId);
			GetConfigurationParametersResponse response = consumer
					.getConfigurationParameters(getOneTimeToken(), request);
			List<ConfigurationParameter> paramList = response
					.getConfigurationParameter();
			// The array is sized from the response list, so an empty list yields a zero-length
			// array, which is then cached and served on later calls like any other result.
			paramDO = new IntegratedAppConfigParamDO[paramList.size()];
			int index = 0;
			for (ConfigurationParameter p : paramList) {
				paramDO[index] = new IntegratedAppConfigParamDO();
				paramDO[index].setDefaultValue(p.getDefaultValue());
				paramDO[index].setDescription(p.getDescription());
				paramDO[index].setDisplayType(p.getDisplayType());
				paramDO[index].setMaxLength(p.getMaxLength());
				paramDO[index].setName(p.getName());
				paramDO[index].setTitle(p.getTitle());
				paramDO[index].setValueType(p.getValueType());
				index++;
			}
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("getConfigurationParameters");

			// The element bean mapping and the array mapping below are both registered on the same
			// Call, so the array declared as the return type can be deserialized element by
			// element into IntegratedAppConfigParamDO.
			Class clazz = IntegratedAppConfigParamDO.class;
			QName qnIntAppConfigDO = new QName("qConfigParamDO",
					"com.jalvinex.sf.server.common.pluggable.IntegratedAppConfigParamDO");

			call.registerTypeMapping(clazz, qnIntAppConfigDO,
					new BeanSerializerFactory(clazz, qnIntAppConfigDO),
					new BeanDeserializerFactory(clazz, qnIntAppConfigDO));

			clazz = IntegratedAppConfigParamDO[].class;
			QName qnIntAppConfigDOArray = new QName("ptNS:qArrayOfConfigParamDO", "ArrayOf_tns2_qConfigParamDO" );

			call.registerTypeMapping(clazz, qnIntAppConfigDOArray,
					new ArraySerializerFactory(clazz, qnIntAppConfigDOArray),
					new ArrayDeserializerFactory(qnIntAppConfigDOArray));


			// Parameters are declared in the same order as the values passed to invoke below:
			// token first, then project id.
			call.addParameter("oneTimeToken", XMLType.XSD_STRING,
					ParameterMode.IN);
			call.addParameter("projectId", XMLType.XSD_STRING, ParameterMode.IN);

			// Declaring the array QName as the return type makes Axis use the array deserializer
			// registered above, which is what allows the cast to IntegratedAppConfigParamDO[].
			call.setReturnType(qnIntAppConfigDOArray);
			paramDO = (IntegratedAppConfigParamDO[]) call
					.invoke(new Object[] { getOneTimeToken(), projectId });
		}

		// insert into cache
		insertProjectConfigParamCache(cacheKey, paramDO);
		// A null SOAP result is skipped by insertProjectConfigParamCache, so it reaches the caller
		// but is not cached, and the next call contacts the application again.
		return paramDO;
	}

	/**
	 * This method is to get the title of an object.
	 * 
	 * @param objectId
	 * @return
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public String callGetObjectTitle(String objectId) throws RemoteException,
			IntegratedAppFault {
		String title = null;
		// This method branches on "SOAP", so any other value uses REST; a null type throws
		// NullPointerException.
		if (mServiceType.equals("SOAP")) {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call serviceCall = service.getCall("getObjectTitle");
			// No parameter types or return type are declared on the Call; the token and object id
			// go positionally and the reply is cast to String.
			title = (String) serviceCall.invoke(new Object[] {
					getOneTimeToken(), objectId });
		} else {
			IntegratedAppConsumer iaConsumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer(
							"REST",
							mEndPoint, mAppName);
			GetTitleRequest request = new GetTitleRequest();
			request.setObjectId(objectId);
			// A new REST consumer is created for this call, and the title is read from the reply
			// object.
			title = iaConsumer.getTitle(getOneTimeToken(), request).getTitle();
		}
		return title;
	}

	/**
	 * This method is to get the Project Id for An object Id.
	 * 
	 * @param objectId
	 * @return
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public String callFindProjectIdForObject(String objectId)
			throws RemoteException, IntegratedAppFault {
		String projectId = null;
		// Same transport choice as callGetObjectTitle: "SOAP" selects Axis, any other value REST.
		if (mServiceType.equals("SOAP")) {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("findProjectIdForObject");
			projectId = (String) call.invoke(new Object[] { getOneTimeToken(),
					objectId });
		} else {
			IntegratedAppConsumer iaConsumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer(
							"REST",
							mEndPoint, mAppName);
			GetProjectIdRequest request = new GetProjectIdRequest();
			request.setObjectId(objectId);
			// The project id returned is the one the application reports as owning the given
			// object.
			projectId = iaConsumer.getProjectId(getOneTimeToken(), request)
					.getProjectId();
		}
		return projectId;
	}

	/**
	 * This method is to retrieve the search results from integrated component
	 * 
	 * @param searchInfo
	 * @param locale
	 * @return
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public String callGetSearchResults(SearchInfo searchInfo, String locale)
			throws RemoteException, IntegratedAppFault {
		String searchResultsXML;
		// Branches on "SOAP"; both branches return the results as a single XML string.
		if (mServiceType.equals("SOAP")) {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("getSearchResults");
			// SearchInfo registers its own serializers on the Call, so the whole object can be
			// sent as the second positional argument.
			SearchInfo.registerTypeMappings(call);
			searchResultsXML = (String) call.invoke(new Object[] {
					getOneTimeToken(), searchInfo, locale });
		} else {
			// The cast relies on the factory returning its REST implementation for "REST", since
			// search is called on that concrete type.
			IntegratedAppRestConsumer iaConsumer = (IntegratedAppRestConsumer) IntegratedAppConsumerFactory
					.getInstance().createConsumer(
							"REST",
							mEndPoint, mAppName);
			SearchRequest request = new SearchRequest();
			request.setIncludeAttachment(searchInfo.getAttachment());
			request.setIncludeComment(searchInfo.getComment());
			request.setIncludeDocument(searchInfo.getDocument());
			request.setIntegratedAppName(searchInfo.getPlugAppName());
			request.setKeyword(searchInfo.getKeyWord());
			// Selected projects are appended to the request's own list, so a null selection from
			// SearchInfo throws NullPointerException in addAll.
			request.getProjects().addAll(searchInfo.getSelectProject());

		    SearchResponse response = iaConsumer.search(getOneTimeToken(), request);
		    searchResultsXML = response.getResults();
		}

		return searchResultsXML;
	}

	/**
	 * This method is to get the page component contents
	 * 
	 * @param projectLinkId
	 * @param inputParam
	 * @param projectId
	 * @param itemsPerPage
	 * @param locale
	 * @return
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public String callGetPageComponentContent(String projectLinkId,
			String inputParam, String projectId, int itemsPerPage, String locale)
			throws RemoteException, IntegratedAppFault {
		// On REST the project link id is sent as the project integrated application id field of
		// the request.
		if (mServiceType.equals("REST")) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer(
							"REST",
							mEndPoint, mAppName);
			PageComponentContentRequest request = new PageComponentContentRequest();
			request.setProjectId(projectId);
			request.setLocale(locale);
			request.setPageComponentParam(inputParam);
			request.setProjectIntegratedApplicationId(projectLinkId);
			// Rows per page travels as text on REST, e.g. 25 becomes "25", while SOAP sends it as
			// an Integer.
			request.setRowsPerPage(new Integer(itemsPerPage).toString());
		    PageComponentContentResponse response = consumer.pageComponentContent(getOneTimeToken(), request);
			return response.getContent();
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("getPageComponentContent");
			// The SOAP argument order is token, project id, project link id, input parameter,
			// rows, locale, which differs from this method's own parameter order.
			return (String) call.invoke(new Object[] { getOneTimeToken(),
					projectId, projectLinkId, inputParam, new Integer(itemsPerPage),
					locale });
		}
	}

	/**
	 * This method is to get the page component parameter
	 * 
	 * @param projectId
	 * @param locale
	 * @return
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public String[] callGetPageComponentParameters(String projectId,
			String locale) throws RemoteException, IntegratedAppFault {
		if (mServiceType.equals("REST")) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			GetPageComponentParametersRequest request = new GetPageComponentParametersRequest();
			request.setProjectId(projectId);
			request.setLocale(locale);
			GetPageComponentParametersResponse response = consumer.getPageComponentParameters(getOneTimeToken(), request);
			List<String> params = response.getPageComponentParameters();
			// toArray with a zero-length array lets the list size the result; an empty list
			// returns an empty array.
			return params.toArray(new String[0]);
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call serviceCall = service.getCall("getPageComponentParameters");
			// The SOAP reply is cast directly to String[] with no type mapping registered on the
			// Call.
			return (String[]) serviceCall.invoke(new Object[] {
					getOneTimeToken(), projectId, locale });
		}

	}

	/**
	 * The method is to create a template for the source project.
	 * 
	 * @param sourceProjectId
	 * @param templateId
	 * @param templateName
	 * @param creatorId
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public void callCreateTemplate(String sourceProjectId, String templateId,
			String templateName, String creatorId) throws RemoteException,
			IntegratedAppFault {
		if (mServiceType.equals("REST")) {
			// The consumer is cast to the REST implementation before createTemplate is called on
			// it.
			IntegratedAppRestConsumer consumer = (IntegratedAppRestConsumer) IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			CreateTemplateRequest request = new CreateTemplateRequest();
			request.setCreatorId(creatorId);
			request.setSourceProjectId(sourceProjectId);
			request.setTemplateId(templateId);
			request.setTemplateName(templateName);
			consumer.createTemplate(getOneTimeToken(), request);
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("createTemplate");
			// Five positional arguments in this order; nothing is returned to the caller.
			call.invoke(new Object[] { getOneTimeToken(), sourceProjectId,
					templateId, templateName, creatorId });
		}
	}

	/**
	 * Validating the parameters for the templatized project.
	 * 
	 * @throws IntegratedAppFault
	 * @throws RemoteException
	 */
	public void callValidateParametersForTemplatizedProject(Map configParams)
			throws RemoteException, IntegratedAppFault {
		// A null or empty map sends nothing and returns at once, so no token is issued.
		if (configParams != null && !configParams.isEmpty()) {
			if ("REST".equals(mServiceType)) {
				IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
						.getInstance().createConsumer("REST", mEndPoint,
								mAppName);
				ValidateParametersForTemplatizedProjectRequest request = new ValidateParametersForTemplatizedProjectRequest();

				// Initial capacity equals the map size, since exactly one pair is added per entry.
				List<KeyValuePair> paramList = new ArrayList<KeyValuePair>(configParams.size());
				Iterator it = configParams.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry)it.next();
						KeyValuePair kvp = new KeyValuePair();
						// Keys and values are converted with toString, so a null key or value
						// throws NullPointerException; pairs follow the map's own iteration order.
						kvp.setKey(entry.getKey().toString());
						kvp.setValue(entry.getValue().toString());
						paramList.add(kvp);
					}
				request.getProjectConfigurationParameters().addAll(paramList);
			    consumer.validateParametersForTemplatizedProject(getOneTimeToken(), request);
			} else {
				IntegratedAppRemoteService service = new IntegratedAppRemoteService(
						mEndPoint, mAppName);
				// A freshly built IntegratedAppConfig with no fields set goes as the second
				// argument, and its registerTypeMappings call registers the needed serializers on
				// this Call before invoke.
				IntegratedAppConfig config = new IntegratedAppConfig();
				Call serviceCall = service
						.getCall("validateParametersForTemplatizedProject");
				config.registerTypeMappings(serviceCall);
				// The raw map is sent as the third argument and any reply is discarded.
				serviceCall.invoke(new Object[] { getOneTimeToken(), config,
						 configParams });
			}
		}
		return;
	}

	/**
	 * Create a template project for the source project.
	 * 
	 * @param project
	 * @param plugCompParamDO
	 * @param sourceProjectId
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public void callCreateTemplatizedProjectConfig(Project project,
			PluggableComponentParameterDO[] plugCompParamDO,
			String sourceProjectId) throws RemoteException, IntegratedAppFault {
		if ("REST".equals(mServiceType)) {
			IntegratedAppRestConsumer consumer = (IntegratedAppRestConsumer) IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			CreateTemplatizedProjectConfigurationRequest request = new CreateTemplatizedProjectConfigurationRequest();
			request.setTitle(project.getTitle());
			// The source project id fills the template id field on REST, while on SOAP it becomes
			// the non-null templateProjectId that selects the three-argument invoke with a logged
			// Boolean reply.
			request.setTemplateId(sourceProjectId);
			// Unlike create, edit and delete, no cached parameter entry is evicted before this
			// call.
			request.setConfiguration(getProjectConfiguration(plugCompParamDO,
					project));
			consumer.createTemplatizedProjectConfiguration(getOneTimeToken(),
					request);

		} else {
			validateWithIntegratedAppRemoteService(plugCompParamDO, project,
					"createTemplatizedProjectConfig", sourceProjectId);
		}
	}

	/**
	 * For a given template name, return its contents in a map.
	 * 
	 * @param templateName
	 *            The technical identifier of the template, as returned by
	 *            getTemplateMetadata.
	 * @param locale
	 *            The ISO locale string for which we need the template files,
	 *            e.g. en, fr-fr, etc.
	 * @return Map of Template contents
	 */
	public Map callGetTemplateContent(String templateName, String locale)
			throws RemoteException, IntegratedAppFault {
		// Starts empty, so a REST reply without entries yields an empty map; on SOAP the map is
		// replaced by whatever the call returns, which may be null.
		Map result = new HashMap();

		if ("REST".equals(mServiceType)) {
			IntegratedAppRestConsumer consumer = (IntegratedAppRestConsumer) IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			GetTemplateContentRequest request = new GetTemplateContentRequest();
			request.setTemplateName(templateName);
			request.setLocale(locale);
			GetTemplateContentResponse response = consumer.getTemplateContent(getOneTimeToken(), request);
			Iterator it = response.getTemplateContent().iterator();
			while(it.hasNext()) {
				KeyValuesPair kvp = (KeyValuesPair) it.next();
				// A repeated key overwrites the earlier value, so the last pair with that key
				// wins.
				result.put(kvp.getKey(), kvp.getValue());
			}
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("getTemplateContent");
			result = (Map) call.invoke(new Object[] { getOneTimeToken(),
					templateName, locale });
		}
		return result;
	}

	/**
	 * Returns the template metadata, keyed by template.
	 * 
	 * @param locale
	 *            The ISO locale string for which we need the template
	 *            descriptors, e.g. en, fr-fr, etc.
	 * @return Map of template metadata.
	 */
	public Map callGetTemplateMetadata(String locale) throws RemoteException,
			IntegratedAppFault {
		Map result = new HashMap();

		if ("REST".equals(mServiceType)) {
			IntegratedAppRestConsumer consumer = (IntegratedAppRestConsumer) IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			GetTemplateMetadataRequest request = new GetTemplateMetadataRequest();
			request.setLocale(locale);
			GetTemplateMetadataResponse response = consumer.getTemplateMetadata(getOneTimeToken(), request);
			Iterator it = response.getTemplateMetadata().iterator();
			while(it.hasNext()) {
				KeyValuesPair kvp = (KeyValuesPair) it.next();
				result.put(kvp.getKey(), kvp.getValue());
			}
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("getTemplateMetadata");
			// The SOAP reply is cast to HashMap, so it must deserialize to that class or a
			// subclass for the cast to pass.
			result = (HashMap) call
					.invoke(new Object[] { getOneTimeToken(), locale });
		}
		return result;
	}

	/**
	 * Return project configuration including Project and User details
	 */
	private Configuration getProjectConfiguration(
			PluggableComponentParameterDO[] plugCompParamDO, Project projectLocal) {
		// Used by the REST create, edit, delete and templatized configuration calls; it reads the
		// current user from the authentication service, so it depends on a current session.
		Configuration configuration = new Configuration();

		// A null parameter array is allowed and yields a configuration with no parameters.
		if (plugCompParamDO != null) {
			// Converting the PluggableComponentParameterDO to
			// ConfigurationParameter
			for (int i = 0; i < plugCompParamDO.length; i++) {
				ConfigurationParameter configurationParameter = new ConfigurationParameter();
				configurationParameter.setTitle(plugCompParamDO[i].getTitle());
				configurationParameter.setValueType(plugCompParamDO[i]
						.getValueType());
				// Default values are trimmed, e.g. "  main " is sent as "main"; a null default
				// value throws NullPointerException.
				configurationParameter.setDefaultValue(plugCompParamDO[i]
						.getDefaultValue().trim());
				configurationParameter.setMaxLength(plugCompParamDO[i]
						.getMaxLength());
				configurationParameter.setDescription(plugCompParamDO[i]
						.getDescription());
				configurationParameter.setName(plugCompParamDO[i].getName());
				configurationParameter.setDisplayType(plugCompParamDO[i]
						.getDisplayType());
				configuration.getConfigurationParameter().add(
						configurationParameter);
			}
		}
		configuration.setProjectId(projectLocal.getId());
		configuration.setProjectName(projectLocal.getTitle());
		CoreService coreService = ServiceUtil.getCoreService();
		// getProjectPath is called here and again for the template test below, both times for the
		// same project.
		configuration.setProjectURL(coreService.getProjectPath(projectLocal)
				.getProjectName());
		configuration.setParentProjectId(coreService
				.getPrimaryParent(projectLocal.getId()));
		User user = ServiceUtil.getAuthenticationService()
				.getCurrentUserPOJO(new UserSessionKey[0]);
		configuration.setUserId(user.getId());
		// A project counts as a template when its path string starts with the templates branch
		// path string; every other project gets false.
		if (coreService.getProjectPath(projectLocal).toString().startsWith(
				ProjectPath.TEMPLATES_BRANCH.toString())) {
			configuration.setTemplate(true);
		} else {
			configuration.setTemplate(false);
		}
		return configuration;
	}

	/**
	 * Invokes the given SOAP service of the integrated application with the
	 * project configuration.
	 * 
	 * @param paramDO
	 * @param projectLocal
	 * @param serviceName
	 * @param templateProjectId
	 * @throws RemoteException
	 */
	private void validateWithIntegratedAppRemoteService(
			PluggableComponentParameterDO[] paramDO, Project projectLocal,
			String serviceName, String templateProjectId)
			throws RemoteException {
		// SOAP counterpart of getProjectConfiguration that also performs the call. The named
		// operation receives the same project details, packed into IntegratedAppConfig with
		// IntegratedAppConfigParamDO parameters.
		IntegratedAppRemoteService service = new IntegratedAppRemoteService(
				mEndPoint, mAppName);
		Call call = service.getCall(serviceName);

		// Stays null when no parameters are given, so the SOAP delete sends a config whose
		// parameter array is null.
		IntegratedAppConfigParamDO[] appDO = null;
		if (paramDO != null) {
			// Converting the PluggableComponentParameterDO to
			// IntegratedAppConfigParamDO
			appDO = new IntegratedAppConfigParamDO[paramDO.length];
			for (int i = 0; i < paramDO.length; i++) {
				appDO[i] = new IntegratedAppConfigParamDO();
				appDO[i].setTitle(paramDO[i].getTitle());
				appDO[i].setValueType(paramDO[i].getValueType());
				// Same trimming rule as the REST builder: surrounding whitespace is removed and a
				// null default value throws NullPointerException.
				appDO[i].setDefaultValue(paramDO[i].getDefaultValue().trim());
				appDO[i].setMaxLength(paramDO[i].getMaxLength());
				appDO[i].setDescription(paramDO[i].getDescription());
				appDO[i].setName(paramDO[i].getName());
				appDO[i].setDisplayType(paramDO[i].getDisplayType());

				// Registration for every user defined parameter
				IntegratedAppConfigParamDO iacpdo = appDO[i];
				// The parameter type mapping is registered once per parameter, so with an empty or
				// null array it is not registered here and only the config's own mappings below
				// apply.
				IntegratedAppConfigParamDO
						.registerTypeMappings(call);
			}
		}

		IntegratedAppConfig integratedInfo = new IntegratedAppConfig();
		integratedInfo.setProjectId(projectLocal.getId());
		integratedInfo.setProjectName(projectLocal.getTitle());
		CoreService coreService = ServiceUtil.getCoreService();
		integratedInfo.setProjectUrl(coreService.getProjectPath(projectLocal)
				.getProjectName());
		integratedInfo.setParentProjectId(coreService
				.getPrimaryParent(projectLocal.getId()));
		User userDO = ServiceUtil.getAuthenticationService()
				.getCurrentUserPOJO(new UserSessionKey[0]);
		integratedInfo.setUserId(userDO.getId());
		integratedInfo.setConfigParam(appDO);
		// Same template rule as getProjectConfiguration: the path string must start with the
		// templates branch path.
		if (coreService.getProjectPath(projectLocal).toString().startsWith(
				ProjectPath.TEMPLATES_BRANCH.toString())) {
			integratedInfo.setTemplate(true);
		} else {
			integratedInfo.setTemplate(false);
		}

		// register configuration
		integratedInfo.registerTypeMappings(call);

		Boolean resp = null;
		// A template project id selects the three-argument form and a Boolean reply. Without it
		// two arguments go and the reply is discarded, leaving resp null so nothing is logged.
		if (templateProjectId != null) {
			resp = (Boolean) call.invoke(new Object[] { getOneTimeToken(),
					integratedInfo, templateProjectId });

		} else {
			call.invoke(new Object[] { getOneTimeToken(), integratedInfo });
		}
		if (resp != null) {
			smLogger.info("Integrated Application Response"
					+ resp.booleanValue());
		}
	}

	/**
	 * This method is to call scm web service method for pre commit
	 * 
	 * @param integratedAppId
	 * @param projectId
	 * @param userId
	 * @param ids
	 * @return result of the pre commit check as a string
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public String callScmPreCommit(String integratedAppId, String projectId,
			String userId, String[] ids) throws RemoteException,
			IntegratedAppFault {
		String result = "false";
		if ("REST".equals(mServiceType)) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			SCMPreCommitRequest request = new SCMPreCommitRequest();
			request.setIntegratedAppId(integratedAppId);
			request.setProjectId(projectId);
			request.setUserId(userId);
			List<String> objectIds = request.getObjectIds();
			// A null id array adds no object ids on REST, while SOAP passes the null array through
			// unchanged.
			if(ids != null) {
				for (int i = 0; i < ids.length; i++) {
					objectIds.add(ids[i]);
				}
			}
			// The boolean result is turned into "true" or "false", so REST gives the same string
			// form that the SOAP reply is cast to.
			SCMPreCommitResponse response = consumer.scmPreCommit(getOneTimeToken(), request);
			// return the value as string.
			result = String.valueOf(response.isResult());
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("scmPreCommit");
			result = (String) call.invoke(new Object[] { getOneTimeToken(),
					integratedAppId, projectId, userId, ids });
		}
		return result;
	}

	/**
	 * Calls the detail scm pre commit.
	 * 
	 * @param integratedAppId
	 * @param projectId
	 * @param userName
	 * @param repositoryId
	 * @param repositoryPath
	 * @param commitMessage
	 * @return
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public IntegratedAppPreCommitResponse callDetailedScmPreCommit(
			String integratedAppId, String projectId, String userName,
			String repositoryId, String repositoryPath, String commitMessage)
			throws RemoteException, IntegratedAppFault {
		
		// On REST this object is filled from the reply; on SOAP it is replaced by the deserialized
		// reply, which may be null.
		IntegratedAppPreCommitResponse result = new IntegratedAppPreCommitResponse();
		
		if("REST".equals(mServiceType)) {
			DetailedSCMPreCommitRequest request = new DetailedSCMPreCommitRequest();
			request.setCommitMessage(commitMessage);
			request.setRepositoryId(repositoryId);
			request.setRepositoryPath(repositoryPath);
			request.setIntegratedAppId(integratedAppId);
			request.setProjectId(projectId);
			request.setUserName(userName);
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			DetailedSCMPreCommitResponse detailedSCMPreCommitResponse = consumer.detailedScmPreCommit(
					getOneTimeToken(), request);
			result.setCommitValidityMessage(detailedSCMPreCommitResponse.getCommitValidityMessage());
			result.setValidCommit(detailedSCMPreCommitResponse.isValidCommit());
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
				mEndPoint, mAppName);
		    Call call = service.getCall("detailedScmPreCommit");
		    // Both the reply type and the request type are registered as beans on the Call, so
		    // Axis can write the request object and read the reply object.
		    Class clazz = IntegratedAppPreCommitResponse.class;
		    QName qnDtldPreCommitResponse = new QName("qDtldPreCommitResponse",
			"com.jalvinex.sf.server.common.pluggable.IntegratedAppPreCommitResponse");
		    call.registerTypeMapping(clazz, qnDtldPreCommitResponse, new BeanSerializerFactory(
			    clazz, qnDtldPreCommitResponse), new BeanDeserializerFactory(clazz,
			    qnDtldPreCommitResponse));

		    DetailedSCMPreCommitDO detailedSCMPreCommitDO = new DetailedSCMPreCommitDO();
		    detailedSCMPreCommitDO.setCommitMessage(commitMessage);
		    detailedSCMPreCommitDO.setRepositoryId(repositoryId);
		    detailedSCMPreCommitDO.setRepositoryPath(repositoryPath);
		    detailedSCMPreCommitDO.setIntegratedAppId(integratedAppId);
		    detailedSCMPreCommitDO.setProjectId(projectId);
		    detailedSCMPreCommitDO.setUserName(userName);

		    clazz = DetailedSCMPreCommitDO.class;

		    QName qDtldPreCommitRequest = new QName("qDtldPreCommitRequest",
			    "com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO");

		    call.registerTypeMapping(clazz, qDtldPreCommitRequest, new BeanSerializerFactory(
			    clazz, qDtldPreCommitRequest), new BeanDeserializerFactory(clazz,
			    qDtldPreCommitRequest));

		    // Parameter declarations match the invoke array order: token, then the request bean.
		    call.addParameter("oneTimeToken", XMLType.XSD_STRING, ParameterMode.IN);
		    call.addParameter("request", qDtldPreCommitRequest, ParameterMode.IN);

		    // The declared return type lets the reply be cast to IntegratedAppPreCommitResponse.
		    call.setReturnType(qnDtldPreCommitResponse);

		    result = (IntegratedAppPreCommitResponse) call.invoke(new Object[] {
			    getOneTimeToken(), detailedSCMPreCommitDO });
		}
		    return result;
	}

	/**
	 * Invoke scmpostcommit web service
	 * 
	 * @param integratedAppId
	 * @param projectId
	 * @param userId
	 * @param systemId
	 * @param repositoryPath
	 * @param commitId
	 * @param commitMessage
	 * @param filesChanged
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 */
	public void callScmPostCommit(String integratedAppId, String projectId,
			String userId, String systemId, String repositoryPath,
			String commitId, String commitMessage, String filesChanged)
			throws RemoteException, IntegratedAppFault {
		if ("REST".equals(mServiceType)) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			SCMPostCommitRequest request = new SCMPostCommitRequest();
			request.setIntegratedAppId(integratedAppId);
			request.setProjectId(projectId);
			request.setUserId(userId);
			// systemId is sent as the SCM integration server id.
			request.setScmIntegrationServerId(systemId);
			request.setRepositoryPath(repositoryPath);
			request.setCommitId(commitId);
			request.setCommitMessage(commitMessage);
			request.setFilesChanged(filesChanged);
			consumer.scmPostCommit(getOneTimeToken(), request);
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
			Call call = service.getCall("scmPostCommit");
			// Nine positional SOAP arguments in this exact order; filesChanged goes as one string,
			// unlike the row list of the detailed variant.
			call.invoke(new Object[] { getOneTimeToken(), integratedAppId,
					projectId, userId, systemId, repositoryPath, commitId,
					commitMessage, filesChanged });
		}

	}

	/**
	 * Detailed scmpostcommit web service method
	 * 
	 * @param integratedAppId
	 * @param projectId
	 * @param userName
	 * @param systemId
	 * @param repositoryId
	 * @param repositoryPath
	 * @param commitId
	 * @param commitMessage
	 * @param associationsCreated
	 * @param filesChanged
	 * @param commitDate
	 * @throws RemoteException
	 * @throws IntegratedAppFault
	 * @throws DatatypeConfigurationException 
	 */

	public void callDetailedScmPostCommit(String integratedAppId, String projectId,
			String userName, String systemId, String repositoryId,
			String repositoryPath, String commitId,
			String commitMessage, List<String> associationsCreated,
			List<ScmFileRow> filesChanged, Date commitDate)
			throws RemoteException, DatatypeConfigurationException, IntegratedAppFault {

		if ("REST".equals(mServiceType)) {
			IntegratedAppConsumer consumer = IntegratedAppConsumerFactory
					.getInstance().createConsumer("REST", mEndPoint, mAppName);
			DetailedSCMPostCommitRequest request = new DetailedSCMPostCommitRequest();
			request.setIntegratedAppId(integratedAppId);
			request.setProjectId(projectId);
			request.setUserName(userName);
			request.setScmIntegrationServerId(systemId);
			request.setRepositoryId(repositoryId);
			request.setRepositoryPath(repositoryPath);
			request.setCommitId(commitId);
			request.setCommitMessage(commitMessage);
			// associationsCreated must not be null, since addAll of null throws
			// NullPointerException.
			request.getAssociationsCreated().addAll(associationsCreated);
            // The commit date is converted through a GregorianCalendar in the JVM default time
            // zone to build the XML calendar. A null date throws NullPointerException, and a
            // failure to create the DatatypeFactory surfaces as DatatypeConfigurationException.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();  
            gregorianCalendar.setTime(commitDate);  
            XMLGregorianCalendar xmlGregorianCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
			request.setCommitDate(xmlGregorianCalendar);
			// Each changed file row becomes one ScmFile appended in list order; a null
			// filesChanged list throws NullPointerException.
			for (ScmFileRow scmFileRow : filesChanged) {
				ScmFile scmFile = new ScmFile();
				scmFile.setFileName(scmFileRow.getFilename());
				scmFile.setVersion(scmFileRow.getVersion());
				scmFile.setStatus(scmFileRow.getStatus());
				// The reference file name and version are copied from scmFileRow.
				scmFile.setRefFileName(scmFileRow.getRefFilename());
				scmFile.setRefVersion(scmFileRow.getRefVersion());
				request.getFilesChanged().add(scmFile);
			    }
			consumer.detailedScmPostCommit(getOneTimeToken(), request);
		} else {
			IntegratedAppRemoteService service = new IntegratedAppRemoteService(
					mEndPoint, mAppName);
		    Call call = service.getCall("detailedScmPostCommit");
		    // The array is sized from the list so each row fills one slot in order, e.g. three
		    // rows fill indexes 0, 1 and 2.
		    ScmFileDO scmFiles[] = new ScmFileDO[filesChanged.size()];
		    int i = 0;
		    for (ScmFileRow scmFileRow : filesChanged) {
			    ScmFileDO scmFile = new ScmFileDO();
			    scmFile.setFileName(scmFileRow.getFilename());
			    scmFile.setVersion(scmFileRow.getVersion());
			    scmFile.setStatus(scmFileRow.getStatus());
			    // The reference file name and version are copied from scmFileRow.
			    scmFile.setRefFileName(scmFileRow.getRefFilename());
			    scmFile.setRefVersion(scmFileRow.getRefVersion());
			    scmFiles[i++] = scmFile;
			}
		    DetailedSCMPostCommitDO detailedSCMPostCommitDO = new DetailedSCMPostCommitDO();
	        detailedSCMPostCommitDO.setIntegratedAppId(integratedAppId);
	        detailedSCMPostCommitDO.setProjectId(projectId);
	        detailedSCMPostCommitDO.setUserName(userName);
	        detailedSCMPostCommitDO.setScmIntegrationServerId(systemId);
	        detailedSCMPostCommitDO.setRepositoryId(repositoryId);
	        detailedSCMPostCommitDO.setRepositoryPath(repositoryPath);
	        detailedSCMPostCommitDO.setCommitId(commitId);
		    detailedSCMPostCommitDO.setCommitMessage(commitMessage);
		    // On SOAP the association list and the Date are passed as given, without the XML
		    // calendar conversion used on REST.
		    detailedSCMPostCommitDO.setAssociationsCreated(associationsCreated);
		    detailedSCMPostCommitDO.setCommitDate(commitDate);
		    detailedSCMPostCommitDO.setFilesChanged(scmFiles);
		    // The post-commit object registers its type mappings on the Call before invoke, so it
		    // can be serialized as the second argument.
		    detailedSCMPostCommitDO.registerTypeMappings(call);

		    // Invoking detailed scmpostcommit web service method
		    call.invoke(new Object[] { getOneTimeToken(), detailedSCMPostCommitDO });
		}
	}

	/**
	 * Insert into the cache
	 * 
	 * @param cacheKey
	 * @param paramDOs
	 */
	private void insertProjectConfigParamCache(String cacheKey,
			IntegratedAppConfigParamDO[] paramDOs) {
		// A null key or null array is ignored, so a null remote result is never stored.
		if (cacheKey != null && paramDOs != null) {
			CacheService cacheService = ServiceUtil.getCacheService();
			// All three cache helpers use this same region name, so entries written here are the
			// ones read and evicted by the other two.
			cacheService.putCachedObject(
					"ProjectIdToPlugConfigParamDOCache",
					cacheKey, paramDOs);
		}
	}

	/**
	 * Getting the cache object.
	 * 
	 * @param cacheKey
	 * @return the object.
	 */
	private IntegratedAppConfigParamDO[] getProjectConfigParamCache(
			String cacheKey) {
		// A null key returns null, which callers treat as a cache miss; the cast expects only
		// IntegratedAppConfigParamDO arrays under this region.
		if (cacheKey != null) {
			CacheService cacheService = ServiceUtil.getCacheService();
			return (IntegratedAppConfigParamDO[]) cacheService
					.getCachedObject(
							"ProjectIdToPlugConfigParamDOCache",
							cacheKey);
		}
		return null;
	}

	/**
	 * Removes the cached configuration parameters for the key.
	 * 
	 * @param cacheKey
	 */
	private void cleanProjectConfigParamCache(String cacheKey) {
		if (cacheKey != null) {
			CacheService cacheService = ServiceUtil.getCacheService();
			// Called before create, edit and delete, so a later parameter read goes back to the
			// application.
			cacheService.removeCachedObject(
					"ProjectIdToPlugConfigParamDOCache",
					cacheKey);
		}
	}
}
