/*
 * Produces the checkout commands and URLs for one repository, identified by project path and SCM
 * path, for a user with repository view permission. After the permission check, a missing user is
 * replaced by a guest, and the repository and its external system are looked up. The replication
 * strategy for that SCM system then yields a specification, either for the main server or, when a
 * replica id is given, for that replica server. The specification's protocol-keyed maps are
 * re-keyed by protocol name before they are placed in the response.
 */
package com.galroto.ctf.saturn.client.apps.scm;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.scm.ViewRepositoryPermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.replication.ReplicaStrategyFactory;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetCheckoutCommands implements
        Command<GetCheckoutCommandsRequest, GetCheckoutCommandsResponse> {

    private static Logger smLogger = Logger.getLogger(GetCheckoutCommands.class);
    
    @Inject
    private ViewRepositoryPermission mRepositoryPermission;

    @Inject
    private ScmService scm;
    @Inject
    private IntegrationService integration;


    @Override
    public Class<GetCheckoutCommandsRequest> getInputClass() {
        return GetCheckoutCommandsRequest.class;
    }

    @Override
    public GetCheckoutCommandsResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, GetCheckoutCommandsRequest input,
            Session session) {
        boolean hasViewPermission = mRepositoryPermission.get(sessionKey,
                currentUserData, input.getProjectPath());
        GetCheckoutCommandsResponse response = new GetCheckoutCommandsResponse();
        if (!hasViewPermission) {
            response.setReponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }
        
        // A null user that passed the permission check is given a UserDO named guest, so the
        // strategy calls and the response username get a non-null user. The permission check above
        // still saw null.
        if (currentUserData==null) {
            currentUserData = new UserDO();
            currentUserData.setUsername("guest");
        }
        
        FolderPath fp = new FolderPath(input.getProjectPath(), input.getScmPath());
        String replicaId = input.getReplicaId();

        // This lookup sits outside the try, so only exceptions from the calls inside the try are
        // mapped to the Error response type.
        RepositoryDO repositoryData = scm.getRepositoryData(fp, sessionKey);
        try {
            ExternalSystemDO system = integration.getExternalSystemData(
                    repositoryData.getSystemId(), sessionKey);

            // When the repository's system is not an SCM system, execute returns null instead of a
            // response object.
            if (!(system instanceof ScmSystemDO))
                return null;
            ScmSystemDO scmSystem = (ScmSystemDO) system;

            CheckoutCommand.CheckoutCommandSpecification specification;

            // An empty replica id selects the strategy's commands without a replica. Otherwise the
            // replica server is fetched by key and passed as the extra argument.
            if (StringUtil.isEmpty(replicaId)) {
                specification = ReplicaStrategyFactory.getInstance().get(
                        scmSystem).getCheckoutCommands(currentUserData,
                        repositoryData, scmSystem);

            } else {
                ReplicaServerDO replica = scm.getReplicaServer(
                        new ReplicaServerKey(replicaId), sessionKey);
                specification = ReplicaStrategyFactory.getInstance().get(
                        scmSystem).getCheckoutCommands(currentUserData,
                        repositoryData, scmSystem, replica);
            }
            response.setDefaultProtocol(specification.getDefaultProtocol()
                    .getName());

            // The response carries plain string keys, so each protocol is replaced by its name. If
            // two protocols share a name, the HashMap keeps only the later entry, and the
            // specification's iteration order is not kept.
            Map<String, String> commands = new HashMap<String, String>();
            for (Map.Entry<CheckoutCommand.Protocol, String> entry : specification.getCommands()
                    .entrySet()) {
                commands.put(entry.getKey().getName(), entry.getValue());
            }
            response.setCommands(commands);
            
            Map<String, String> urls = new HashMap<String, String>();
            for (Map.Entry<CheckoutCommand.Protocol, String> entry : specification.getUrls()
                    .entrySet()) {
                urls.put(entry.getKey().getName(), entry.getValue());
            }
            response.setUrls(urls);
            
            // Reports guest for a caller who had no user data, because of the substitution above.
            response.setUsername(currentUserData.getUsername());

            response.setReponseType(ReportsResponseType.Success);
            return response;
        } 
        catch (NoSuchObjectException e)
        {
            response.setReponseType(ReportsResponseType.Error);
        }

        // Reached only after a NoSuchObjectException; the caller then receives the Error type.
        return response;
    }
}
