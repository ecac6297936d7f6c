/*
 * Supplies replication settings for Git adapters from the external system's adapter params. Both
 * URLs start from ScmViewerUrl, with a null value read as empty: the viewer URL is that value
 * externalized, while the SCM URL first drops its last path segment. The context path and API
 * context are fixed, and approval, SvnEdge and the command queue all report false.
 */
package com.galroto.ctf.scm.replication;

import com.galroto.tf.server.apps.replication.domain.ReplicaServer;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.types.NamedValues;

import org.apache.commons.lang.StringUtils;

public class GitReplicationStrategy implements ReplicationStrategy
{
    private final ExternalSystemDO systemDO;

    static class Factory implements ReplicationStrategy.Factory
    {

        @Override
        public ReplicationStrategy create(ExternalSystemDO systemDO)
        {
            return new GitReplicationStrategy(systemDO);
        }
    }

    private GitReplicationStrategy(ExternalSystemDO systemDO)
    {
        this.systemDO = systemDO;
    }

    @Override
    public boolean isReplicationSupported()
    {
        // Supported only when a PublicKey param is present and is not an empty string.
        return StringUtils.isNotEmpty(getParam("PublicKey"));
    }

    @Override
    public String getScmUrl()
    {
        String adapterUrl = getAdapterUrl();
        adapterUrl = adjustAdapterUrl(adapterUrl);
        return UrlUtil.externalizeUrl(adapterUrl);
    }

    @Override
    public String buildContextPath()
    {
        return "/gerrit";
    }

    @Override
    public String getReplicaType()
    {
        return "Git";
    }

    @Override
    public String getScmViewerUrl()
    {
        return UrlUtil.externalizeUrl(getAdapterUrl());
    }


    @Override
    public int getScmReplicaViewerPort(ReplicaServer replicaServer)
    {
        // Uses the replica's console port, whereas the default strategy uses its plain port.
        return replicaServer.getConsolePort();
    }

    @Override
    public void appendApiContext(StringBuilder baseUrl)
    {
        // Same slash handling as the default strategy, but appends 'git/api/'; the builder must
        // not be empty.
        if (baseUrl.charAt(baseUrl.length() - 1) != '/')
        {
            baseUrl.append('/');
        }
        baseUrl.append("git/api/");
    }

    @Override
    public boolean requireApproval()
    {
        return false;
    }

    @Override
    public boolean isSvnEdge()
    {
        return false;
    }

    @Override
    public boolean supportsCommandQueue()
    {
        return false;
    }

    private String adjustAdapterUrl(String adapterUrl)
    {
        int lastSlash = adapterUrl.lastIndexOf('/');
        if (0 < lastSlash)
        {
            return adapterUrl.substring(0, lastSlash);
        }
        else
        {
            return adapterUrl;
        }
    }

    private String getAdapterUrl()
    {
        String result = getParam("ScmViewerUrl");
        if (result == null)
        {
            return "";
        }
        return result;
    }

    private String getParam(String paramName) {
        NamedValues externalSystemParams = systemDO.getAdapterParams();
        return externalSystemParams.get(paramName);
    }
}
