/*
 * Builds the git clone command lines and repository URLs offered to a user for one repository, and
 * packs them into a CheckoutCommandSpecification through provide(). The constructor validates its
 * input, reduces the path to its last segment, and falls back to SSH_ADVANCED when no default
 * protocol is given. Every URL is getHostBaseUrl plus "/" and that segment. When a valid replica
 * is set, clone URLs point at the replica, and the advanced commands add git config rules that
 * fetch from the replica but push to the main host. LFS adds an lfs.url setting that always points
 * at the main host over HTTP.
 */
package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.text.StringUtil;

public class GitCheckoutCommand implements CheckoutCommand {
    /**
     * Immutable host settings. The port is kept as text and may be null, and only a non-empty
     * hostname makes the entry valid.
     */
    static class HostData {
        private final String hostname;
        private final boolean useSsl;
        private final String port;

        HostData(String inputHostname, boolean inputUseSsl, String inputPort) {
            this.hostname = inputHostname;
            this.useSsl = inputUseSsl;
            this.port = inputPort;
        }

        public boolean isValid() {
            return !StringUtil.isEmpty(hostname);
        }

        public String getHostname() {
            return hostname;
        }

        public boolean isUseSsl() {
            return useSsl;
        }

        public String getPort() {
            return port;
        }
    }

    /**
     * Identity used in URLs and in git config. isExtendedUser is true only when a username plus a
     * full name or email is present, which unlocks the advanced commands.
     */
    static class User {
        private final String username;
        private final String userFullName;
        private final String email;

        User(String inputUsername, String inputUserFullName, String inputEmail) {
            this.username = inputUsername;
            this.userFullName = inputUserFullName;
            this.email = inputEmail;
        }

        public boolean isValid() {
            return !StringUtil.isEmpty(username);
        }

        public boolean isExtendedUser() {
            return isValid() && (!StringUtil.isEmpty(userFullName) || !StringUtil.isEmpty(email));
        }

        public String getUsername() {
            return username;
        }

        public String getUserFullName() {
            return userFullName;
        }

        public String getEmail() {
            return email;
        }
    }

    /**
     * Protocol keys for the specification. getName returns the constant name, which getHostBaseUrl
     * lowercases into the URL scheme.
     */
    enum GitProtocol implements Protocol {
        SSH, HTTP, ANONYMOUS,
        SSH_ADVANCED, HTTP_ADVANCED;

        @Override
        public String getName() {
            return name();
        }
    }

    private static final String CLONE_PREFIX = "git clone ";
    private static final String HTTP_SUFFIX = "/gerrit";

    private final String repositoryPath;
    private final HostData host;
    private final HostData replica;
    private final User user;

    private final GitProtocol defaultProtocol;
    private final boolean lfs;

    GitCheckoutCommand(String inputRepoPath, HostData inputHost, HostData inputReplica,
                       User inputUser, GitProtocol inputDefaultProtocol, boolean inputLfs) {
        // The null default falls back here, but provide() still avoids an advanced default for
        // users who get no advanced commands.
        if (inputDefaultProtocol == null) {
            inputDefaultProtocol = GitProtocol.SSH_ADVANCED;
        }
        validateInput(inputRepoPath, inputHost, inputUser);
        // Only the last path segment is kept, so "projects/team/app" becomes "app", and a path
        // with no slash is kept whole.
        this.repositoryPath = getGitRepositoryNameFromPath(inputRepoPath);
        this.host = inputHost;
        this.replica = inputReplica;
        this.user = inputUser;
        this.defaultProtocol = inputDefaultProtocol;
        this.lfs = inputLfs;
    }

    GitCheckoutCommand(String inputRepoPath, HostData inputHost, User inputUser,
                       GitProtocol inputDefaultProtocol, boolean inputLfs) {
        this(inputRepoPath, inputHost, null, inputUser, inputDefaultProtocol, inputLfs);
    }

    /**
     * Users named guest or nobody get only the anonymous HTTP command, and it is the default.
     * Other users get SSH, HTTP and ANONYMOUS in that order, so SSH is the default unless it is
     * changed. Advanced entries exist only for an extended user or with a replica, and then the
     * configured default is applied. Otherwise an advanced default is skipped so the default never
     * names a missing command, which leaves SSH as the default.
     */
    @Override
    public CheckoutCommandSpecification provide() {
        final CheckoutCommandSpecification.Builder builder
                = new CheckoutCommandSpecification.Builder();

        final String anonymous = getAnonymousCheckoutCommand();
        final String anonymousUrl = getAnonymousCheckoutUrl();

        if ("guest".equals(user.username) || "nobody".equals(user.username)) {
            builder.addDefaultCommand(GitProtocol.HTTP, anonymous, anonymousUrl);
        } else {
            final String sshUrl = getSshConnectionUrl();
            final String httpUrl = getHttpConnectionUrl();
            builder.addCommand(GitProtocol.SSH, getSshCheckoutCommand(), sshUrl);
            builder.addCommand(GitProtocol.HTTP, getHttpCheckoutCommand(), httpUrl);
            builder.addCommand(GitProtocol.ANONYMOUS, anonymous, anonymousUrl);
            if (user.isExtendedUser() || isReplica()) {
                builder.addCommand(GitProtocol.SSH_ADVANCED, getSshExtendedCheckoutCommand(), sshUrl);
                builder.addCommand(GitProtocol.HTTP_ADVANCED, getHttpExtendedCheckoutCommand(), httpUrl);
                builder.setDefaultProtocol(defaultProtocol);
            } else {
                if (!(GitProtocol.SSH_ADVANCED.equals(defaultProtocol) ||
                        GitProtocol.HTTP_ADVANCED.equals(defaultProtocol))) {
                    builder.setDefaultProtocol(defaultProtocol);
                }
            }
        }
        return builder.build();
    }

    public String getSshCheckoutCommand() {
        return CLONE_PREFIX + getLfsUrl() + getSshConnectionUrl();
    }

    public String getSshConnectionUrl() {
        if (isReplica()) {
            return getConnectionString(user.getUsername(), replica, GitProtocol.SSH);
        } else {
            return getConnectionString(user.getUsername(), host, GitProtocol.SSH);
        }
    }

    /**
     * Yields "-c 'lfs.url=<main host HTTP URL>.git/info/lfs' " with a trailing space, or an empty
     * string when LFS is off. It uses the main host even when a replica serves the clone.
     */
    private String getLfsUrl() {
        if (!lfs) return "";
        StringBuilder lfsUrl = new StringBuilder();
        lfsUrl.append("-c 'lfs.url=");
        lfsUrl.append(getConnectionString(user.getUsername(), host, GitProtocol.HTTP)).append(".git/info/lfs");
        lfsUrl.append("' ");
        return lfsUrl.toString();
    }

    /**
     * Chains these steps with &&, so a failing step stops the rest: clone, cd into the repository
     * folder, set the user name and email, add the replica rewrites, then download the commit-msg
     * hook from the host's /gerrit/tools/hooks path and make it executable. The LFS option is
     * included only when there is a replica.
     */
    private String getHttpExtendedCheckoutCommand() {
        StringBuilder command = new StringBuilder();
        HostData currentHost = resolveHostData();
        String repoUrl = getConnectionString(user.getUsername(), currentHost, GitProtocol.HTTP);
        String hostUrl = getHostBaseUrl(user.getUsername(), currentHost.getHostname(), currentHost.getPort(),
                currentHost.isUseSsl(), GitProtocol.HTTP);

        applyCloneCommand(command, repoUrl, lfs && isReplica());
        applyUserData(command);
        applyReplica(command, GitProtocol.HTTP);
        command.append(String.format(
                " && curl -o .git/hooks/commit-msg %s/tools/hooks/commit-msg", hostUrl));
        command.append(" && chmod +x .git/hooks/commit-msg");
        return command.toString();
    }

    /**
     * Runs the same chain as the HTTP variant, except that the commit-msg hook is copied with scp
     * from the user's SSH login on the clone host. The -P option is added whenever a port is set,
     * even port 22.
     */
    private String getSshExtendedCheckoutCommand() {
        StringBuilder command = new StringBuilder();
        HostData currentHost = resolveHostData();
        String repoUrl = getConnectionString(user.getUsername(), currentHost, GitProtocol.SSH);
        applyCloneCommand(command, repoUrl, lfs && isReplica());
        applyUserData(command);
        applyReplica(command, GitProtocol.SSH);
        command.append(String.format(
                " && scp %s%s@%s:hooks/commit-msg .git/hooks/",
                currentHost.getPort() != null ? "-P " + currentHost.getPort() + " " : "",
                user.getUsername(),
                currentHost.getHostname()));
        return command.toString();
    }

    private void applyReplica(StringBuilder command, GitProtocol protocol) {
        if (!isReplica()) {
            return;
        }
        String master, masterWithUsername,
                slave, slaveWithUsername;

        master = getHostBaseUrl(null, host.getHostname(), host.getPort(), host.isUseSsl(), protocol);
        masterWithUsername = getHostBaseUrl(user.getUsername(), host.getHostname(),
                host.getPort(), host.isUseSsl(), protocol);

        slave = getHostBaseUrl(null, replica.getHostname(), replica.getPort(),
                replica.isUseSsl(), protocol);
        slaveWithUsername = getHostBaseUrl(user.getUsername(), replica.getHostname(),
                replica.getPort(), replica.isUseSsl(), protocol);

        command.append(String.format(" && git config url.\"%s\".insteadOf \"%s\"", slave, master));
        command.append(String.format(" && git config url.\"%s\".insteadOf \"%s\"",
                slaveWithUsername, masterWithUsername));
        command.append(String.format(" && git config url.\"%s\".pushInsteadOf \"%s\"",
                masterWithUsername, slaveWithUsername));


    }

    private HostData resolveHostData() {
        HostData currentHost;
        if (isReplica()) {
            currentHost = replica;
        } else {
            currentHost = host;
        }
        return currentHost;
    }

    /**
     * Changes into the folder named by the repository segment, quoted and escaped for double
     * quotes.
     */
    private void applyCloneCommand(StringBuilder command, String repoUrl, boolean lfs) {
        command.append(String.format(
                "%s%s",
                lfs ? CLONE_PREFIX + getLfsUrl() : CLONE_PREFIX,
                repoUrl
        ));
        command.append(String.format(" && cd \"%s\"", escapeForDoubleQuotes(repositoryPath)));

    }

    /**
     * Apostrophes are dropped from the full name before escaping. An empty name or email adds no
     * config step.
     */
    private void applyUserData(StringBuilder command) {
        if (!StringUtil.isEmpty(user.userFullName)) {
            command.append(String.format(" && git config user.name \"%s\"",
                    escapeForDoubleQuotes(user.userFullName.replace("'", ""))));
        }
        if (!StringUtil.isEmpty(user.email)) {
            command.append(String.format(" && git config user.email \"%s\"", escapeForDoubleQuotes(user.email)));
        }
    }

    /**
     * Escapes the backslash first, so the backslashes added for the quote, dollar and backtick are
     * not doubled again. For example, Jo "J" $x becomes Jo \"J\" \$x.
     */
    private static String escapeForDoubleQuotes(String value) {
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
    }

    /**
     * Anonymous access uses the username guest, which getHostBaseUrl turns into
     * http(s)://host/gerrit/<repo> with no user part.
     */
    private String getAnonymousCheckoutCommand() {
        if (isReplica()) {
            return CLONE_PREFIX + getConnectionString("guest", replica, GitProtocol.HTTP);
        } else {
            return CLONE_PREFIX + getConnectionString("guest", host, GitProtocol.HTTP);
        }
    }

    private String getAnonymousCheckoutUrl() {
        if (isReplica()) {
            return getConnectionString("guest", replica, GitProtocol.HTTP);
        } else {
            return getConnectionString("guest", host, GitProtocol.HTTP);
        }
    }

    private String getHttpCheckoutCommand() {
        if (isReplica()) {
            return CLONE_PREFIX + getConnectionString(user.getUsername(), replica, GitProtocol.HTTP);
        } else {
            return CLONE_PREFIX + getConnectionString(user.getUsername(), host, GitProtocol.HTTP);
        }
    }

    private String getHttpConnectionUrl() {
        if (isReplica()) {
            return getConnectionString(user.getUsername(), replica, GitProtocol.HTTP);
        } else {
            return getConnectionString(user.getUsername(), host, GitProtocol.HTTP);
        }
    }

    private String getConnectionString(String username, HostData hostData, GitProtocol protocol) {
        return getHostBaseUrl(username, hostData.getHostname(), hostData.getPort(),
                hostData.isUseSsl(), protocol)
                + "/" + repositoryPath;
    }

    private String getHostBaseUrl(String username, String hostname, String sshPort, boolean useSsl, GitProtocol protocol) {
        String suffix = "";
        String prefix;
        if ("guest".equals(username)) {
            prefix = "http" + (useSsl ? "s" : "") + "://";
            suffix = HTTP_SUFFIX;
        } else {
            prefix = protocol.getName().toLowerCase()
                    + ((GitProtocol.HTTP.equals(protocol) && useSsl) ? "s" : "")
                    + "://";
            if (!StringUtil.isEmpty(username)) {
                prefix += username + "@";
            }
            if (GitProtocol.SSH.equals(protocol)) {
                if (sshPort != null && !sshPort.trim().equals("22")) {
                    suffix = ":" + sshPort;
                }
            } else if (GitProtocol.HTTP.equals(protocol)) {
                suffix = HTTP_SUFFIX;
            }
        }
        return prefix + hostname + suffix;
    }

    /**
     * Throws IllegalArgumentException for an empty path, a missing host or one without a hostname,
     * and a missing user or one without a username.
     */
    private void validateInput(String inputRepoPath, HostData inputHost, User inputUser) {
        if (StringUtil.isEmpty(inputRepoPath) || inputHost == null || !inputHost.isValid() || inputUser == null || !inputUser.isValid()) {
            throw new IllegalArgumentException("Arguments: repositoryPath, hostname, username are mandatory");
        }
    }

    private String getGitRepositoryNameFromPath(String inputPath) {
        String repoName = inputPath;
        final int lastSlash = inputPath.lastIndexOf('/');
        if (lastSlash >= 0) {
            repoName = inputPath.substring(lastSlash + 1);
        }
        return repoName;
    }

    /**
     * A replica counts only if it has a hostname; otherwise every URL uses the main host.
     */
    private boolean isReplica() {
        return replica != null && replica.isValid();
    }
}
