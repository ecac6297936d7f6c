/*
 * Supplies replication settings for Subversion-style adapters, reading each value from the
 * external system's adapter params when it is asked for. Replication is always reported as
 * supported. The URLs come from RepositoryBaseUrl and ScmViewerUrl and pass through
 * UrlUtil.externalizeUrl, and the context path is taken from the base URL.
 */
package com.galroto.ctf.scm.replication;

import com.galroto.tf.server.apps.replication.domain.ReplicaServer;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.types.NamedValues;

import java.net.MalformedURLException;
import java.net.URL;

public class DefaultReplicationStrategy implements ReplicationStrategy
{

    static public class Factory implements ReplicationStrategy.Factory
    {

        @Override
        public ReplicationStrategy create(ExternalSystemDO systemDO)
        {
            return new DefaultReplicationStrategy(systemDO);
        }
    }

    private final ExternalSystemDO systemDO;

    private DefaultReplicationStrategy(ExternalSystemDO systemDO)
    {
        this.systemDO = systemDO;
    }

    @Override
    public boolean isReplicationSupported()
    {
        return true;
    }

    @Override
    public String getScmUrl()
    {
        return UrlUtil.externalizeUrl(getBaseUrl());
    }

    @Override
    public String getScmViewerUrl() {
        return UrlUtil.externalizeUrl( getViewerUrl());
    }

    @Override
    public String buildContextPath() throws ContextPathException {
        String baseUrl = getBaseUrl();
        String contextPath;
        try
        {
            contextPath = new URL(baseUrl).getPath();
        }
        catch (MalformedURLException e)
        {
            throw new ContextPathException("Master base URL '" + baseUrl + "'could not be parsed. " + e.getMessage());
        }
        if (contextPath.endsWith("/"))
        {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        return contextPath;
    }

    @Override
    public String getReplicaType()
    {
        return "subversion";
    }

    private String getBaseUrl()
    {
        return getParam("RepositoryBaseUrl");
    }

    private String getViewerUrl() {
        return getParam("ScmViewerUrl");
    }

    @Override
    public int getScmReplicaViewerPort(ReplicaServer replicaServer)
    {
        return replicaServer.getPort();
    }

    @Override
    public void appendApiContext(StringBuilder baseUrl)
    {
        if (baseUrl.charAt(baseUrl.length() - 1) != '/')
        {
            baseUrl.append('/');
        }
        baseUrl.append("svn-rest/");
    }

    @Override
    public boolean requireApproval()
    {
        // Only the text 'true', in any letter case, gives true. A null or any other value yields
        // false, and isSvnEdge reads isCSVN the same way.
        return Boolean.parseBoolean(getParam("RequireApproval"));
    }

    @Override
    public boolean isSvnEdge()
    {
        return Boolean.parseBoolean(getParam("isCSVN"));
    }

    @Override
    public boolean supportsCommandQueue()
    {
        return true;
    }


    private String getParam(String paramName) {
        NamedValues externalSystemParams = systemDO.getAdapterParams();
        return externalSystemParams.get(paramName);
    }
}
