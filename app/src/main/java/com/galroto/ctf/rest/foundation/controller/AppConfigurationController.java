/*
 * Exposes site-wide application configuration over REST under /appconfiguration: it lists
 * application names, lists one application's properties, reads one property by name and patches a
 * batch of properties. Each endpoint passes the caller's session key to the configuration service
 * and wraps the result in a response entity. The two listing endpoints and the patch endpoint
 * first require a superuser and otherwise throw a permission-denied exception.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.services.configuration.AppConfigurationDO;
import com.galroto.ctf.configuration.service.AppConfigurationService;
import com.galroto.ctf.rest.foundation.entities.GetAppConfigValue;
import com.galroto.ctf.rest.foundation.entities.ListApplicationConfigurationPropertyEntity;
import com.galroto.ctf.rest.foundation.entities.ListApplicationNameEntity;
import com.galroto.ctf.rest.foundation.entities.PatchConfigurationEntity;
import com.galroto.ctf.rest.foundation.entities.PatchConfigurationsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Resource root for the configuration endpoints; the Swagger annotation documents JSON as both
 * request and response type. The container injects the service field.
 */
@Api(value = "Application Configuration", produces = "application/json", consumes = "application/json")
@Path("/appconfiguration")
public class AppConfigurationController extends FoundationController {

  /** logger */
  private final static Logger smLogger = Logger.getLogger(AppConfigurationController.class);

  /** service */
  @Inject
  AppConfigurationService     appConfigurationService;

  /**
   * Only superusers get the names. The check runs before any service call, so any other caller
   * gets the RBAC denial and the service is never reached.
   */
  @GET
  @ApiOperation(value = "Gets application names", nickname = "getApplicationNames", hidden = true, response = ListApplicationNameEntity.class)
  @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
      @ApiResponse(code = 404, message = "Invalid Application Name", response = ErrorEntity.class) })
  @Path("/applicationnames")
  public ListApplicationNameEntity getApplicationNames(@Context UserSessionKey sessionKey,
      @Context UserDO userDO) throws SfApplicationException {
    if (!userDO.getIsSuperUser()) {
      // anyone but siteadmin doesn't have permission
      throw new RBACPermissionDeniedException();
    }

    return ListApplicationNameEntity.fromApplicationNames(appConfigurationService.getApplicationNames(new UserSessionKey[] { sessionKey }));
  }

  /**
   * Returns one application's properties, and the requested name is passed to the entity along
   * with them. The name is taken as given from the path, and the annotations document a 404 for an
   * invalid application name.
   */
  @GET
  @Path("/{applicationName}")
  @ApiOperation(value = "Lists configuration properties for specified application name", nickname = "listConfigurationProperties", hidden = true, response = ListApplicationConfigurationPropertyEntity.class)
  @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
      @ApiResponse(code = 404, message = "Invalid Application Name", response = ErrorEntity.class) })
  public ListApplicationConfigurationPropertyEntity getAppConfigurations(
      @ApiParam(required = true, value = "applicationName")
      @PathParam("applicationName") String applicationName,
      @Context UserSessionKey sessionKey,
      @Context UserDO userDO) throws SfApplicationException {
    if (!userDO.getIsSuperUser()) {
      // anyone but siteadmin doesn't have permission
      throw new RBACPermissionDeniedException();
    }

    return ListApplicationConfigurationPropertyEntity.fromApplicationName(applicationName,
      appConfigurationService.getAppConfigurations(applicationName, new UserSessionKey[] { sessionKey }));
  }

  /**
   * Reads a single property by configuration name and builds the response entity using the version
   * number from the resource space.
   */
  @GET
  @Path("/by-name/{configname}")
  @ApiOperation(value = "Get value for specified configuration property", nickname = "getValueForSpecifiedConfigurationProperty", response = GetAppConfigValue.class)
  @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
    @ApiResponse(code = 404, message = "Invalid Configuration Name", response = ErrorEntity.class) })
  public GetAppConfigValue getApplicationValue(
      @ApiParam(required = true, value = "configname")
      @PathParam("configname") String configname,
      @Context UserSessionKey sessionKey,
      @Context UserDO userDO,
      @Context ResourceSpace resourceSpace) throws SfApplicationException {

    return GetAppConfigValue.fromAppConfigurationDO(
      appConfigurationService.getAppConfigurationData(configname, new UserSessionKey[] { sessionKey }), resourceSpace.getVersionNumber());
  }

  /**
   * Updates configuration properties in one service call after validating the whole request, so a
   * request that fails validation throws before anything is sent to the service. Returns 204 with
   * no body.
   */
  @PATCH
  @ApiOperation(value = "Updates configuration properties", nickname = "setConfigurations", code = 204)
  @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class) })
  public Response setConfigurations(
      @ApiParam(value = "List of configuration properties", required = true) PatchConfigurationsEntity entity,
      @Context UserSessionKey sessionKey,
      @Context UserDO userDO) throws SfApplicationException {

    if (!userDO.getIsSuperUser()) {
      // anyone but siteadmin doesn't have permission
      throw new RBACPermissionDeniedException();
    }

    entity.validate();

    List<PatchConfigurationEntity> properties = entity.getProperties();
    List<AppConfigurationDO> appConfigurationList = new ArrayList<AppConfigurationDO>();
    // Each patch entry is copied into a new data object with all eight fields set, so the service
    // receives the full description of each property and not only its value.
    for (PatchConfigurationEntity configEntity : properties) {

      AppConfigurationDO configDO = new AppConfigurationDO();
      configDO.setApplication(configEntity.getApplication());
      configDO.setName(configEntity.getName());
      configDO.setValue(configEntity.getValue());
      configDO.setValueType(configEntity.getValueType());
      configDO.setLabel(configEntity.getLabel());
      configDO.setDisplayType(configEntity.getDisplayType());
      configDO.setHelpText(configEntity.getHelpText());
      configDO.setFieldValues(configEntity.getFieldValues());

      appConfigurationList.add(configDO);
    }
    // The whole list goes to the service in a single update call.
    appConfigurationService.updateAppConfiguration(appConfigurationList, new UserSessionKey[] { sessionKey });
    return Response.noContent().build();
  }

}
