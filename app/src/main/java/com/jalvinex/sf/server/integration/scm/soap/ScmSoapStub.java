package com.jalvinex.sf.server.integration.scm.soap;

import com.jalvinex.sf.common.execution.ScmLimitationFault;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.externalintegration.ObjectAlreadyExistsFault;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * SOAP client of the integration daemon of an SCM server (the service at
 * "&lt;host&gt;:&lt;port&gt;&lt;SOAP path&gt;", for example "/integration/services/CvsScmServerDaemon").
 * <p>
 * Each operation is an RPC call whose name is the method name, qualified by the name of the
 * daemon's service (the last part of the SOAP path). Its first argument is a request key made
 * from the shared secret of the site and the SCM servers, so that the daemon can tell the call
 * comes from this site; the method's arguments follow. Operations that change the access of many
 * users at once are given the longer timeout. Every operation goes through
 * {@link #invoke(String, Object[])}.
 * <p>
 * A fault the daemon returns is handed on as the fault its code names (for example
 * "ScmLimitationFault" or "ObjectAlreadyExistsFault") where the operation declares it, as an
 * {@link IntegrationFault} otherwise. A daemon that cannot be reached gives an
 * {@link IntegrationFault} too.
 */
public class ScmSoapStub {

    /** The operations changing the access of many users, which take the longer timeout. */
    private static final Set<String> ACCESS_CHANGES = new HashSet<String>(
        Arrays.asList(new String[] { "addUsersToAccessGroup", "removeUsersFromAccessGroup", "setAccessList" }));

    /** The fault code of a daemon refusing a request beyond one of its limits. */
    private static final String SCM_LIMITATION_FAULT = "ScmLimitationFault";

    /** The fault code of a daemon refusing to create an object that exists. */
    private static final String OBJECT_ALREADY_EXISTS_FAULT = "ObjectAlreadyExistsFault";

    private final URL mEndpoint;

    private final String mServiceName;

    private final String mSharedSecret;

    private final int mTimeout;

    private final int mSyncPermissionsTimeout;

    /**
     * @param secure true to call the daemon over HTTPS
     * @param host the host of the SCM server
     * @param port the port of the daemon
     * @param soapPath the path of the daemon's SOAP service
     * @param sharedSecret the secret shared by the site and its SCM servers
     * @param timeout the timeout of a call, in milliseconds
     * @param syncPermissionsTimeout the timeout of a call changing the access of many users, in
     *        milliseconds
     * @throws ExternalSystemInvalidException if no host is given or the address is not valid
     */
    public ScmSoapStub(boolean secure, String host, int port, String soapPath, String sharedSecret, int timeout,
            int syncPermissionsTimeout) throws ExternalSystemInvalidException {
        if (host == null || host.trim().length() == 0) {
            throw new ExternalSystemInvalidException("No host name is given for the SCM server");
        }
        String path = soapPath == null ? "/" : soapPath;
        try {
            mEndpoint = new URL(secure ? "https" : "http", host.trim(), port, path);
        } catch (MalformedURLException e) {
            throw new ExternalSystemInvalidException("Invalid address of the SCM server: " + host + ":" + port + path);
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        mServiceName = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        mSharedSecret = sharedSecret;
        mTimeout = timeout;
        mSyncPermissionsTimeout = syncPermissionsTimeout;
    }

    /**
     * Calls an operation of the daemon. The operations changing the access of many users are
     * given the longer timeout, the others the normal one.
     *
     * @param method the name of the operation
     * @param params the arguments of the operation, without the request key
     * @return what the operation returned
     * @throws RemoteException if the call fails or the daemon returns a fault
     * @throws ServiceException if no call can be made
     */
    public Object invoke(String method, Object[] params) throws RemoteException, ServiceException {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(mEndpoint);
        call.setOperationName(new QName(mServiceName, method));
        call.setTimeout(Integer.valueOf(ACCESS_CHANGES.contains(method) ? mSyncPermissionsTimeout : mTimeout));
        Object[] arguments = new Object[params.length + 1];
        arguments[0] = new ScmRequestKeyGenerator(mSharedSecret).createKeyString();
        System.arraycopy(params, 0, arguments, 1, params.length);
        return call.invoke(arguments);
    }

    /**
     * Calls an operation whose faults are all integration faults.
     *
     * @param method the name of the operation
     * @param params the arguments of the operation, without the request key
     * @return what the operation returned
     * @throws IntegrationFault if the call fails or the daemon returns a fault
     */
    protected Object call(String method, Object[] params) throws IntegrationFault {
        try {
            return invoke(method, params);
        } catch (RemoteException e) {
            throw toIntegrationFault(method, e);
        } catch (ServiceException e) {
            throw toIntegrationFault(method, e);
        }
    }

    /**
     * Calls an operation changing the access of many users. Such an operation may be refused for
     * exceeding a limit of the SCM server.
     *
     * @param method the name of the operation
     * @param params the arguments of the operation, without the request key
     * @return what the operation returned
     * @throws ScmLimitationFault if the daemon refuses the request for exceeding one of its limits
     * @throws IntegrationFault if the call fails or the daemon returns another fault
     */
    protected Object callAccessChange(String method, Object[] params) throws IntegrationFault, ScmLimitationFault {
        try {
            return invoke(method, params);
        } catch (RemoteException e) {
            if (isFault(e, SCM_LIMITATION_FAULT)) {
                throw e instanceof ScmLimitationFault ? (ScmLimitationFault) e : new ScmLimitationFault(e.getMessage());
            }
            throw toIntegrationFault(method, e);
        } catch (ServiceException e) {
            throw toIntegrationFault(method, e);
        }
    }

    /**
     * @return true if the exception is a fault of the given code, or of the class of that name
     */
    protected static boolean isFault(RemoteException e, String faultName) {
        if (e.getClass().getSimpleName().equals(faultName)) {
            return true;
        }
        if (e instanceof AxisFault) {
            QName code = ((AxisFault) e).getFaultCode();
            return code != null && faultName.equals(code.getLocalPart());
        }
        return false;
    }

    /**
     * @return the exception as an integration fault: itself if it is one, else a fault naming the
     *         operation and the exception
     */
    protected static IntegrationFault toIntegrationFault(String method, Exception e) {
        if (e instanceof IntegrationFault) {
            return (IntegrationFault) e;
        }
        return new IntegrationFault("SCM server call " + method + " failed: " + e);
    }

    /**
     * @return the usernames (or other texts) an operation returned; empty for none
     */
    protected static String[] toStrings(Object result) {
        if (result == null) {
            return new String[0];
        }
        if (result instanceof String[]) {
            return (String[]) result;
        }
        Object[] values = (Object[]) result;
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i] == null ? null : values[i].toString();
        }
        return strings;
    }

    /**
     * Checks that the daemon answers and runs the given adapter.
     *
     * @param adapterName the name of the adapter of the external system
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void verifyExternalSystem(String adapterName) throws IntegrationFault {
        call("verifyExternalSystem", new Object[] { adapterName });
    }

    /**
     * Sets up the SCM server for an external system of this site.
     *
     * @param systemId the id of the external system
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void initializeExternalSystem(String systemId) throws IntegrationFault {
        call("initializeExternalSystem", new Object[] { systemId });
    }

    /**
     * Tells the SCM server that an external system of this site was deleted.
     *
     * @param systemId the id of the external system
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void deleteExternalSystem(String systemId) throws IntegrationFault {
        call("deleteExternalSystem", new Object[] { systemId });
    }

    /**
     * @return the directory the SCM server moves deactivated repositories to
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public String getArchiveRepositoryRootPath() throws IntegrationFault {
        return (String) call("getArchiveRepositoryRootPath", new Object[0]);
    }

    /**
     * Moves a repository out of use on the SCM server.
     *
     * @param repositoryPath the path of the repository on the SCM server
     * @return true if the repository was archived
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public Boolean archiveRepository(String repositoryPath) throws IntegrationFault {
        return Boolean.valueOf(Boolean.TRUE.equals(call("archiveRepository", new Object[] { repositoryPath })));
    }

    /**
     * Creates a repository on the SCM server.
     *
     * @param repositoryId the id of the repository, or null
     * @param repositoryPath the directory of the repository on the SCM server
     * @param systemId the id of the external system
     * @param repositoryBaseUrl the base URL of the server's repositories, or null
     * @return the path of the new repository on the SCM server
     * @throws ObjectAlreadyExistsFault if the repository exists
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public String createRepository(String repositoryId, String repositoryPath, String systemId,
            String repositoryBaseUrl) throws ObjectAlreadyExistsFault, IntegrationFault {
        try {
            return (String) invoke("createRepository",
                new Object[] { repositoryId, repositoryPath, systemId, repositoryBaseUrl });
        } catch (RemoteException e) {
            if (isFault(e, OBJECT_ALREADY_EXISTS_FAULT)) {
                throw e instanceof ObjectAlreadyExistsFault ? (ObjectAlreadyExistsFault) e
                    : new ObjectAlreadyExistsFault(e.getMessage());
            }
            throw toIntegrationFault("createRepository", e);
        } catch (ServiceException e) {
            throw toIntegrationFault("createRepository", e);
        }
    }

    /**
     * Configures a new repository on the SCM server (its hooks and access).
     *
     * @param systemId the id of the external system
     * @param repositoryId the id of the repository
     * @param repositoryPath the path of the repository on the SCM server
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void setupRepository(String systemId, String repositoryId, String repositoryPath) throws IntegrationFault {
        call("setupRepository", new Object[] { systemId, repositoryId, repositoryPath });
    }

    /**
     * Sets who may read a repository: its access level.
     *
     * @param repositoryPath the path of the repository on the SCM server
     * @param repositoryId the id of the repository
     * @param accessLevel the access level, as a number
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void setRepositoryAccessLevel(String repositoryPath, String repositoryId, String accessLevel)
            throws IntegrationFault {
        call("setRepositoryAccessLevel", new Object[] { repositoryPath, repositoryId, accessLevel });
    }
}
