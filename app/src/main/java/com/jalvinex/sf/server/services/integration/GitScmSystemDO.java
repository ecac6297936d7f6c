package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.scm.GitExternalSystemCheckoutCommandBuilder;

import java.io.File;

/**
 * Specialization of ScmSystemDO which can connect to a git repository.
 */
public class GitScmSystemDO extends ScmSystemDO {

    /**
     * Generated SVUID
     */
    private static final long serialVersionUID = 2982390481055102369L;

    /**
     * Host and port are fixed at empty and 0. The checkout and connection strings come from the
     * command builder instead.
     */
    @Override
    public String getHostName() {
        return "";
    }

    public int getHostPort() {
        return 0;
    }

    @Override
    public String getRepositoryRootPath() {
        return super.getRepositoryRootPath();
    }

    /**
     * Build the checkout string based on the git system and the
     * specified username and repository directory name
     *
     * @param username            user's username
     * @param repositoryDirPath the repository directory path
     * @return the checkout string
     */
    @Override
    public String getCheckoutString(String username, String repositoryDirPath) {
        // The builder derives the ssh command from this system, the username and the path.
        return new GitExternalSystemCheckoutCommandBuilder()
                .withUsername(username)
                .withRepositoryPath(repositoryDirPath)
                .withSystem(this)
                .build()
                .getSshCheckoutCommand();
    }

    /**
     * Generates the string used to connect to the git server using
     * the ssh protocol.
     *
     * @param username
     * @param repositoryDirPath
     * @return the string
     */
    @Override
    public String getConnectionString(String username, String repositoryDirPath) {
        return new GitExternalSystemCheckoutCommandBuilder()
                .withUsername(username)
                .withRepositoryPath(repositoryDirPath)
                .withSystem(this)
                .build()
                .getSshConnectionUrl();
    }

    /**
     * Return the name as it will be known to git when creating repos
     */
    public static String getGitRepositoryNameFromPath(String repositoryPath) {
        // Only the last path element is kept, e.g. "/repos/p/myrepo" gives "myrepo".
        File repoDir = new File(repositoryPath);
        return repoDir.getName();
    }

    public static String getCheckoutString(String username, String repositoryDirPath, String hostname, String sshPort, boolean useSsl) {
        return "git clone " + getConnectionString(username, repositoryDirPath, hostname, sshPort, useSsl);
    }

    public static String getConnectionString(String username, String repositoryDirPath, String hostname, String sshPort, boolean useSsl) {
        String gitRepoName = getGitRepositoryNameFromPath(repositoryDirPath);
        return getRepositoryBaseUrl(username, hostname, sshPort, useSsl) + "/" + gitRepoName;
    }

    private static String getRepositoryBaseUrl(String username, String hostname, String sshPort, boolean useSsl) {
        String prefix;
        String suffix = "";
        if ("guest".equals(username)) {
            // Anonymous access goes over http(s)
            prefix = "http" + (useSsl ? "s" : "") + "://";
            suffix = "/gerrit";
        } else {
            // Otherwise use ssh access
            prefix = "ssh://";
            if (!StringUtil.isEmpty(username)) {
                prefix += username + "@";
            }
            // A null port or "22" (surrounding spaces ignored) leaves out the port suffix.
            if (sshPort != null &&
                    !sshPort.trim().equals("22")) {
                suffix = ":" + sshPort;
            }
        }

        return prefix + hostname + suffix;
    }
}
