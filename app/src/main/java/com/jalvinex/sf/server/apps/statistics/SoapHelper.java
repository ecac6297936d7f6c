package com.jalvinex.sf.server.apps.statistics;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.statistics.SfDotNetConfigurationException;
import com.jalvinex.sf.server.services.statistics.SfDotNetIntegrationException;

import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * Wraps Axis SOAP calls to one remote service. The credentials, endpoint URL and service name are
 * fixed when getHelper creates the instance.
 */
public class SoapHelper {
    private static final Logger smDotNetLogger = Logger.getLogger("dotNetService");
    private String mUsername;
    private String mPassword;
    private String mUrl;
    private String mServiceName;

    /**
     * Prepare a Soap call using the Axis library
     *
     * @param methodName - the method to call (on the SoapServer)
     * @return - A "running" call
     * @throws SfDotNetIntegrationException
     */
    public Call prepareCall(String methodName) throws SfDotNetIntegrationException {
        // Each prepared call gets its own new Axis Service.
        Service service = new Service();
        //Prepare call
        try {
            smDotNetLogger.debug("calling WS method " + methodName);
            Call call = (Call) service.createCall();
            call.setUsername(mUsername);
            call.setPassword(mPassword);
            call.setTargetEndpointAddress(mUrl);
            // mServiceName becomes the namespace URI of the operation's QName.
            // verifyDotNetIntegration also compares it to choose between two call styles.
            call.setOperationName(new QName(mServiceName, methodName));
            return call;
        } catch (Throwable th) {
            // Any Throwable, including Errors, is logged and rethrown as
            // SfDotNetIntegrationException. Only the message is carried over, not the cause.
            smDotNetLogger.error("error", th);
            throw new SfDotNetIntegrationException(th.getMessage());
        }
    }

    /**
     * Run a Soap call using the Axis library
     *
     * @param call       Run this call
     * @param parameters - the parameters. The number of parameters and their
     *                   order must be compatible with the Java SoapServer object
     * @return the boolean value returned by the SoapServer
     * @throws SfDotNetIntegrationException if the call fails
     */
    public boolean executeCall(Call call, Object[] parameters)
            throws SfDotNetIntegrationException {
        //make the call
        try {
            // The reply must be a String. Any other result type fails the cast and is rethrown as
            // SfDotNetIntegrationException.
            String returnValue = (String) call.invoke(parameters);
            smDotNetLogger.debug("returnValue from WS =" + returnValue);
            // Boolean.valueOf returns true only for "true" in any letter case. A null reply or any
            // other text gives false, not an exception.
            return Boolean.valueOf(returnValue).booleanValue();
        } catch (Throwable th) {
            smDotNetLogger.error("error", th);
            throw new SfDotNetIntegrationException(th.getMessage());
        }
    }

    /**
     * Shortcut method to prepare and execute a call in one step
     *
     * @param methodName - the remote SoapServer method to call
     * @param parameters - the parameters. The number of parameters and their
     *                   order must be compatible with the Java SoapServer object
     * @return the boolean value returned by the SoapServer
     * @throws SfDotNetIntegrationException if the call fails
     */
    public boolean call(String methodName, Object[] parameters)
            throws SfDotNetIntegrationException {
        Call call = prepareCall(methodName);
        return executeCall(call, parameters);
    }

    /**
     * Ask the SoapServer to verify that the mapping from sourceforge to dotnet
     * project is correct.
     *
     * @throws SfDotNetConfigurationException
     */
    public void verifyDotNetIntegration(String associatedFeatures[], String associatedValues[])
            throws SfDotNetConfigurationException {
        //make the call using ADM or ALM
        //Check to see if ADM or ALM
        try {
            boolean validProjectMapping;
            // "SfDotNetService" uses the first flow: checkAccount runs first and its boolean
            // result is ignored, so only a thrown failure stops it. Then both arrays go as two
            // parameters.
            if (this.mServiceName.equals("SfDotNetService")) {
                //First, check the account
                call("checkAccount", new Object[]{});
                //Now check the project mapping
                validProjectMapping =
                        call("checkProjectMapping", new Object[]{associatedValues, associatedFeatures});
            } else {
                // Every other service gets one flat list of strings with declared xsd:string
                // parameters.
                Call call = prepareCall("checkProjectMapping");
                call.setProperty("sendXsiTypes", Boolean.FALSE);
                // The array is sized from associatedFeatures, so both arrays must have the same
                // length. Values fill the first half and features the second: values {x,y} with
                // features {a,b} send [x, y, a, b].
                Object[] paramaters = new String[2 * associatedFeatures.length];
                //Add the associated values
                for (int i = 0; i < associatedValues.length; i++) {
                    paramaters[i] = associatedValues[i];
                    //Add parameter <parameter> with type xsd:string, mode IN
                    call.addParameter("arg0", XMLType.XSD_STRING, ParameterMode.IN);
                }
                //Add the associated fields
                for (int i = 0; i < associatedFeatures.length; i++) {
                    paramaters[i + associatedFeatures.length] = associatedFeatures[i];
                    //Add parameter <parameter> with type xsd:string, mode IN
                    call.addParameter("arg1", XMLType.XSD_STRING, ParameterMode.IN);
                }
                validProjectMapping = executeCall(call, paramaters);
            }
            // A false answer from either flow becomes a configuration error.
            if (!validProjectMapping) {
                smDotNetLogger.error("error in the project mapping");
                throw new SfDotNetConfigurationException(
                        "Error in the project mapping"
                );
            }
        } catch (SfDotNetIntegrationException e) {
            // Integration failures from either flow are rethrown as configuration errors with the
            // same message.
            smDotNetLogger.error("error", e);
            throw new SfDotNetConfigurationException(e.getMessage());
        }
    }

    /**
     * Output the statistics for a project to .net
     *
     * @param sfDotNetProjectId      - name of the .net project
     * @param sfceProfectId          - name of the SF.ce project
     * @param activityDate           - date of the statistic recorded
     * @param downloadCount          - number of downloads recorded
     * @param siteHitCount           - number of site hits for this project
     * @param cvsCommitCount         - number of cvs commits for this project
     * @param fileReleaseCount       - number of file releases for this project
     * @param projectAdminLoginCount - number of project admin logins
     * @param artifactCreatedCount   - number of artifacts created
     * @param postCount              - number of posts
     * @return the boolean value returned by the SoapServer
     * @throws SfDotNetIntegrationException if the call fails
     */
    public boolean loadStatistics(
            String sfDotNetProjectId,
            String sfceProfectId,
            Date activityDate,
            long downloadCount,
            long siteHitCount,
            long cvsCommitCount,
            long fileReleaseCount,
            long projectAdminLoginCount,
            long artifactCreatedCount,
            long postCount)
            throws SfDotNetIntegrationException {
        Call call = prepareCall("loadStatistics");
        // With sendXsiTypes off, Axis omits xsi:type attributes, so the parameters declared below
        // must match what the server expects.
        call.setProperty("sendXsiTypes", Boolean.FALSE);
        //Add parameters <parameter> with mode IN
        call.addParameter("arg0", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("arg1", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("arg2", XMLType.XSD_DATETIME, ParameterMode.IN);
        // Arguments arg3 to arg10 are declared as strings, so every count is sent as its decimal
        // text, for example 42 as "42".
        for (int i = 3; i < 11; i++) {
            call.addParameter("arg" + i, XMLType.XSD_STRING, ParameterMode.IN);
        }
        // There are 11 slots, and each index must match the argument declared above at the same
        // position.
        Object[] parameters = new Object[11];
        parameters[0] = sfDotNetProjectId;
        parameters[1] = sfceProfectId;
        parameters[2] = activityDate;
        parameters[3] = String.valueOf(downloadCount);
        parameters[4] = String.valueOf(siteHitCount);
        parameters[5] = String.valueOf(cvsCommitCount);
        parameters[6] = String.valueOf(fileReleaseCount);
        parameters[7] = String.valueOf(projectAdminLoginCount);
        parameters[8] = String.valueOf(artifactCreatedCount);
        //This statistic is always sent as zero
        parameters[9] = String.valueOf(0);
        // postCount goes last, at index 10, after the fixed zero at index 9.
        parameters[10] = String.valueOf(postCount);
        //Make the call
        return executeCall(call, parameters);
    }


    /**
     * The constructor is private, so instances come only from getHelper. It logs the username, URL
     * and service name, but not the password.
     */
    private SoapHelper(String username, String password, String serviceURL, String serviceName) {
        smDotNetLogger.debug("username is " + username);
        smDotNetLogger.debug("serviceURL is " + serviceURL);
        smDotNetLogger.debug("serviceName is " + serviceName);
        this.mUsername = username;
        this.mPassword = password;
        this.mUrl = serviceURL;
        this.mServiceName = serviceName;
    }

    /**
     * A static factory method to instantiate a SoapHelper instance.
     *
     * @param username
     * @param password
     * @param serviceURL
     * @param serviceName
     * @return a new SoapHelper
     */
    public static SoapHelper getHelper(String username, String password, String serviceURL, String serviceName) {
        return new SoapHelper(username, password, serviceURL, serviceName);
    }

}
