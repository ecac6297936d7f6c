/*
 * Base of the Git checkout command builders. It collects the system, user, repository path and LFS
 * flag through fluent setters, and offers checks that turn them into GitCheckoutCommand user and
 * host values. The type parameter is the concrete builder, so each setter returns that subclass
 * and a chain keeps access to its own methods. validateAndBuildHostData also reads the
 * DefaultProtocol adapter parameter into defaultProtocol, so subclasses must call it before
 * passing defaultProtocol on.
 */
package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.user.UserDO;

abstract class GitAbstractCommandBuilder<T extends GitAbstractCommandBuilder<T>> {
    protected ExternalSystemDO systemDo;

    protected String repositoryPath;
    protected UserDO user;
    /**
     * Stays null until validateAndBuildHostData reads a known protocol name. A null value later
     * becomes SSH_ADVANCED in GitCheckoutCommand.
     */
    protected GitCheckoutCommand.GitProtocol defaultProtocol;
    protected boolean lfs;

    public abstract GitCheckoutCommand build();

    /**
     * The unchecked cast holds as long as each subclass passes itself as T.
     */
    @SuppressWarnings({"unchecked"})
    public T withSystem(ExternalSystemDO inputSystemDo) {
        this.systemDo = inputSystemDo;
        return (T) this;
    }

    @SuppressWarnings({"unchecked"})
    public T withUser(UserDO inputUser) {
        this.user = inputUser;
        return (T) this;
    }

    @SuppressWarnings({"unchecked"})
    public T withRepositoryPath(String inputRepositoryPath) {
        this.repositoryPath = inputRepositoryPath;
        return (T) this;
    }

    @SuppressWarnings({"unchecked"})
    public T withLfs(boolean lfs) {
        this.lfs = lfs;
        return (T) this;
    }

    /**
     * A missing user or an empty username throws IllegalStateException. The full name and email
     * are copied as they are and may be empty.
     */
    protected GitCheckoutCommand.User validateAndBuildUser() throws IllegalStateException {
        if (null == user || StringUtil.isEmpty(user.getUsername())) {
            throw new IllegalStateException("Username cannot be empty!");
        } else {
            return new GitCheckoutCommand.User(user.getUsername(),
                            user.getFullName(),
                            user.getEmail());
        }
    }

    protected GitCheckoutCommand.HostData validateAndBuildHostData() throws IllegalStateException {
        if (null == systemDo ||
                StringUtil.isEmpty(repositoryPath)) {
            throw new IllegalStateException("Git System DO and repositoryPath cannot be empty!");
        } else {
            // valueOf needs the exact constant name, such as "HTTP". A value like "http", or any
            // other unknown name, leaves defaultProtocol unchanged.
            String protocolDef = systemDo.getAdapterParams().get("DefaultProtocol");
            if (!StringUtil.isEmpty(protocolDef)) {
                try {
                    defaultProtocol = GitCheckoutCommand.GitProtocol.valueOf(protocolDef);
                } catch (IllegalArgumentException ignored) {
                    // unknown protocol names are ignored
                }
            }
            // The host name and SSH port come from adapter parameters, while SSL is inferred from
            // the viewer URL.
            return new GitCheckoutCommand.HostData(systemDo.getAdapterParams().get("SshHost"),
                    useSsl(systemDo.getAdapterParams().get("ScmViewerUrl")),
                    systemDo.getAdapterParams().get("SshPort"));
        }
    }

    private boolean useSsl(String viewerUrl) {
        return !StringUtil.isEmpty(viewerUrl) && viewerUrl.toLowerCase().startsWith("https:");
    }

}
