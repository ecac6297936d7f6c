/*
 * Serves server-wide endpoints: general server info, the valid license types, license key
 * replacement and a health probe. The server-info and license-key methods read shared state from
 * inherited services, and the user service is injected. The JNDI data source is used only by the
 * thorough health check. The start time reported by the health endpoint is fixed once by a static
 * initializer when the class is initialized.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.foundation.LicenseUtilWrapper;
import com.galroto.ctf.rest.foundation.entities.GetHealthEntity;
import com.galroto.ctf.rest.foundation.entities.GetLicenseEntity;
import com.galroto.ctf.rest.foundation.entities.GetTfServerEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.LocaleHandler;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.inject.Inject;
import javax.sql.DataSource;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api("Server")
@Path("/server")
public class ServerController extends FoundationController {

    @Inject
    private UserService userService;

    /**
     * The data source is looked up by JNDI name, and only the database health check reads it.
     */
    @Resource(lookup = "java:/SourceForgeDS")
    private DataSource sourceForgeDS;

    /**
     * Each controller instance creates its own license wrapper, and the license-key endpoint reads
     * and writes through it.
     */
    private LicenseUtilWrapper licenseUtilWrapper = new LicenseUtilWrapper();

    /**
     * Set once in the static block when the class is initialized, then returned unchanged by
     * getStartupTime for the verbose health output.
     */
    private static final Date STARTUP_TIME;
    static {
        ZonedDateTime zdt = ZonedDateTime.now();
        STARTUP_TIME = Date.from(zdt.toInstant());
    }

    /**
     * Collects the version, hosted mode, broadcast message, server clock, UTC offset and default
     * locale into a single entity. The offset comes from the system default zone, for example
     * "+02:00", or "Z" for UTC.
     */
    @GET
    @ApiOperation(value = "Gets TeamForge server information",
                  response = GetTfServerEntity.class,
                  nickname = "getTeamForgeServerInfo")
    public GetTfServerEntity getItem(@Context UserSessionKey sessionKey,
                                   @Context UserDO userDO,
                                   @Context ResourceSpace resourceSpace) {

        String broadcast = coreService.getBroadcastMessage(
            "BROADCAST_MESSAGE", sessionKey);
        // A null hide flag is turned into false when the entity is built below.
        Boolean broadcastHidable = coreService.getBroadcastMessageCanBeHidden(
            "BROADCAST_MESSAGE", "BROADCAST_MESSAGE_CAN_BE_HIDDEN", sessionKey);
        ZonedDateTime zdt = ZonedDateTime.now();
        Date currentTime = Date.from(zdt.toInstant());

        String offset = zdt.getOffset().getId();
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        String version = config.getVersion();
        boolean isHosted = config.getIsHostedMode();
        Operation op = SysToolsType.CATEGORY_VIEW.VIEW;
        String localeStr = new LocaleHandler().convertToString(config.getSystemDefaultLocale());

        // canEditBroadcast stays false whenever the permission call throws, so a failing check
        // hides the edit option instead of failing the whole request.
        boolean canEditBroadcast = false;

        try {
            canEditBroadcast = hasGeneralPermission(userDO.getUsername(), op, sessionKey, false);
        } catch (Exception ignore) {
        }

        GetTfServerEntity result =
            new GetTfServerEntity(version, isHosted, broadcast, (broadcastHidable == null) ? false : broadcastHidable,  currentTime, offset, localeStr, canEditBroadcast, null);

        return result.closeAsVersion(resourceSpace.getVersionNumber());
    }

    @GET
    @ApiOperation(value = "Gets valid license types")
    @Path("/licensetypes")
    public Response getLicenseTypes(@Context UserSessionKey sessionKey, @Context UserDO userDO) {
        // Any valid session may call this method, because it makes no permission check of its own
        // before asking the user service.
        Set validLicenseTypes = userService.getValidUserLicenseTypes(null, sessionKey);
        Collection<GetLicenseEntity> licenseEntities = GetLicenseEntity.getLicenseEntities(validLicenseTypes);
        return Response.ok().entity(licenseEntities).build();
    }

    /**
     * Replaces the license key after a permission check whose rule depends on whether the current
     * license is valid. If the new key equals the stored one, the reply is 304 and nothing is
     * written.
     */
    @PUT
    @ApiOperation(value = "Sets/Updates license key",
            consumes = "application/json",
            code = 204,
            notes = "Empty parameter will remove the existing license key.")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "License key is set."),
            @ApiResponse(code = 304, message = "License key is not modified."),
            @ApiResponse(code = 400, message = "Invalid license key/license key format."),
            @ApiResponse(code = 500, message = "Internal server error.")
    })
    @Path("/licensekey")
    public Response enterLicenseKey(
            @ApiParam(value = "License key", required = false)
                    String licenseKey,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        checkPermissionForEditingLicensKey(userDO, sessionKey);

        String existingLicenseKey = licenseUtilWrapper.getLicenseKey();
        // existingLicenseKey is the receiver here, so a null body never matches it and always
        // proceeds to setLicense.
        if (existingLicenseKey.equals(licenseKey)) {
            return Response.notModified().build();
        }

        try {
            licenseUtilWrapper.setLicense(licenseKey);
            // Expiration is recalculated right after the new key is stored, so the new key takes
            // effect at once. An IOException from either call becomes a 500 response.
            accessControlService.forceCalculateExpiration(sessionKey);
        } catch (IOException e) {
            throw new InternalServerErrorException(e);
        } finally {
            // In the finally block, the user-limit recalculation is flagged even when setting the
            // key failed.
            accessControlService.markNeedToCalculateUserLimit(sessionKey);
        }

        return Response.noContent().build();
    }

    /**
     * Throws RBACPermissionDeniedException when the caller lacks the required global right, which
     * is view permission under an invalid license and edit permission under a valid one.
     */
    private void checkPermissionForEditingLicensKey(UserDO userDO, UserSessionKey sessionKey)
            throws RBACPermissionDeniedException {

        //If the license is not valid, users with global view permission may update the license key.
        if (!accessControlService.isLicenseValid(sessionKey)) {
            if (!hasGlobalViewPermission(userDO, sessionKey)) {
                throw new RBACPermissionDeniedException();
            }
        } else {
            if (!hasGlobalEditPermission(userDO, sessionKey)) {
                throw new RBACPermissionDeniedException();
            }
        }
    }

    /**
     * Runs a set of named checks and answers 200 when all pass, or 503 otherwise. Absent query
     * flags bind as false. Without verbose, the body is plain text, "OK" or "ERROR", and with
     * verbose it is a JSON entity holding each check.
     */
    @GET
    @ApiOperation(value = "Gets the health of the CTF core")
    @Path("/health")
    public Response getHealth(@QueryParam("verbose") boolean verbose,
                              @QueryParam("thorough") boolean thorough,
                              @QueryParam("assumeactive") boolean assumeActive,
                              @Context UserSessionKey sessionKey,
                              @Context UserDO userDO) {

        // The services, offline and clusterPassivation checks are always added. thorough adds
        // database and fileSystem, and assumeactive adds clusterActivity, giving 3 to 6 entries.
        Map<String, GetHealthEntity.Check> checks = new HashMap<>();
        checks.put("services", HealthCheck.checkServiceLookup());
        checks.put("offline", HealthCheck.checkMarkerFile());
        if (thorough) {
            checks.put("database", HealthCheck.checkDatabaseHealth(sourceForgeDS));
            checks.put("fileSystem", HealthCheck.checkFileSystemHealth());
        }
        checks.put("clusterPassivation", HealthCheck.checkIsNotDirtyBecauseOfClusterNodePassivation());
        if (assumeActive) {
            checks.put("clusterActivity", HealthCheck.checkIsActiveNodeInCluster());
        }

        // The map always has at least three entries, so reduce never yields an empty Optional. For
        // example, if the offline check is unhealthy with no flags set, the result is false and
        // the reply is 503 "ERROR".
        boolean overallHealth = checks.values().stream()
                .map(check -> check.isHealthy())
                .reduce((a, b) -> a && b)
                .get();

        if (verbose) {
            GetHealthEntity result = GetHealthEntity.getHealthEntity(
                    overallHealth, getHostName(), getVersion(sessionKey), getStartupTime(), checks);
            if (overallHealth) {
                return Response.ok().entity(result).type("application/json").build();
            }
            else {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE.getStatusCode())
                    .entity(result).type("application/json").build();
            }
        }
        else if (overallHealth) {
            return Response.ok().entity("OK").type("text/plain").build();
        }
        else {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE.getStatusCode())
                .entity("ERROR").type("text/plain").build();
        }
    }

    private String getVersion(UserSessionKey sessionKey) {
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        // The version joins the application version and build number with a dot; for example
        // "20.1" and "345" give "20.1.345".
        return config.getApplicationVersion() + "." + config.getApplicationBuildNumber();
    }

    /**
     * Returns the local host name, or "localhost" when the local address cannot be resolved.
     */
    private String getHostName() {
        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            host = "localhost";
        }
        return host;
    }

    private Date getStartupTime() {
        return STARTUP_TIME;
    }
}
