package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.apps.scm.CreateRepositoryForm;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility to build repository parameters from a create repository form.
 * 
 */
public class RepositoryParameterBuilder {

    /**
     * Creates an array of repository parameters from a create repository form.
     * 
     * @param form
     * @param isGitOrMockAdapter
     * @return parameters
     */
    public static RepositoryParamDO[] build(CreateRepositoryForm form, boolean isGitOrMockAdapter) {
        // Git and mock adapters get the history, category and LFS parameters first. The two id
        // flags are added for every adapter.
        List<RepositoryParamDO> plist = new ArrayList<RepositoryParamDO>();
        if (isGitOrMockAdapter) {
            plist.add(createParam("ProtectHistory", form.isProtectHistory()));
            plist.add(createParam("RepoCategory", getRepoCategory(form)));
            plist.addAll(GitLfsParameterBuilder.prepareForRepositoryParam(form));
        }
        plist.add(createParam("IdRequiredInOpenState", form.isIdRequiredInOpenState()));
        plist.add(createParam("IdOwnedByCommitter", form.isIdOwnedByCommitter()));
        return plist.toArray(new RepositoryParamDO[plist.size()]);
    }

    /**
     * Create option repository parameter
     * 
     * @param key
     * @param enabled
     * @return repository parameter
     */
    private static RepositoryParamDO createParam(String key, boolean enabled) {
        // Booleans are stored as the strings "enabled" or "disabled".
        return createParam(key, enabled ? "enabled" : "disabled");
    }

    /**
     * Create repository parameter with value
     * 
     * @param key
     * @param value
     * @return repository parameter
     */
    private static RepositoryParamDO createParam(String key, String value) {
        RepositoryParamDO param = new RepositoryParamDO();
        param.setParamKey(key);
        param.setParamValue(value);
        return param;
    }

    private static String getRepoCategory(CreateRepositoryForm form) {

        // Any selection other than "other" is passed through as is, without the custom-name check.
        if (!"other".equals(form.getRepositoryCategory())) {
            return form.getRepositoryCategory();
        }
        // Choosing "other" with a blank custom name falls back to "default".
        if (StringUtil.isEmpty(form.getCustomRepositoryCategory())) {
            return "default";
        }
        // Custom names must be 1 to 30 word characters. "team_a" passes, while "team-a" or a
        // 31-character name throws. The message is a resource key.
        if (!form.getCustomRepositoryCategory().matches("\\w{1,30}")) {
            throw new IllegalArgumentException("errors.invalid.parameter");
        }
        return form.getCustomRepositoryCategory();
    }
}
