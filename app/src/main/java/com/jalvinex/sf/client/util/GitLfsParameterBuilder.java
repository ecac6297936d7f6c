package com.jalvinex.sf.client.util;

import com.jalvinex.sf.client.apps.scm.CreateRepositoryForm;
import com.jalvinex.sf.server.services.scm.InvalidLfsParameterException;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.types.NamedValues;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This class helps prepare parameters for Git LFS
 */

public class GitLfsParameterBuilder {

    /**
     * Set inherited attributes for rendering the HttpServletRequest.
     * 
     * @param request
     *            HttpServletRequest
     * @param datas
     *            NameValues
     * @param adapterName
     *            String
     * @return HttpServletRequest
     */
    public static HttpServletRequest prepareFromInheritedValue(
            HttpServletRequest request, NamedValues datas,String adapterName) {

        // The LFS fields are enabled only for the adapter names "Git" and "MOCK_SCM"; the
        // attribute holds a Boolean.
        request.setAttribute("enableGitLfsParam", "Git".equals(adapterName)
                || "MOCK_SCM".equals(adapterName));

        // A blank or null inherited value parses to "false" rather than throwing.
        String lfsEnabled = datas.get("LFSEnabled");
        try {
            lfsEnabled = GitLfsParameterParser.parseLfsEnabled(lfsEnabled);
        } catch (InvalidLfsParameterException e) {
            // add session message
            SessionMessages.addSessionMessage(request,
                    "scm",
                    "repository.gitLfs.inherit.warning", lfsEnabled);
            // The warning shows the raw bad value, while the display falls back to "false", e.g.
            // "Inherited (false)".
            lfsEnabled = "false";
        }
        request.setAttribute("lfsStatusInherited", String.format(
                "%s (%s)", "Inherited", lfsEnabled));

        String lfsSize = datas.get("LFSMaxObjectSize");
        try {
            lfsSize = GitLfsParameterParser.parseLfsMaxObjectSize(lfsSize);
        } catch (InvalidLfsParameterException e) {
            // add session message
            SessionMessages.addSessionMessage(request,
                    "scm",
                    "repository.gitLfs.objectSize.inherit.warning", lfsSize);
            // An invalid inherited size falls back to READ_ONLY, which is not digit-led and so
            // skips the split below.
            lfsSize = "READ_ONLY";
        }
        //default
        request.setAttribute("lfsSizeByte", "m");
        // Keyword sizes are shown as they are, e.g. "Inherited (UNLIMITED)".
        String type = lfsSize;
        // The parser never returns an empty string, so charAt(0) is in range. For "100m",
        // byteInherit gets the Character 'm', sizeInherit gets "100", and the type becomes
        // "Limited To".
        if (Character.isDigit(lfsSize.charAt(0))) {
            int lastIdx = lfsSize.length()-1;
            request.setAttribute("byteInherit", lfsSize.charAt(lastIdx));
            lfsSize = lfsSize.substring(0,lastIdx);
            request.setAttribute("sizeInherit", lfsSize);
            type = "Limited To";
        }
        request.setAttribute("lfsTypeInherited", String.format("%s (%s)",
                "Inherited", type));
        return request;
    }

    /**
     * Generate a list of parameters for creating a git repository
     * that can be saved into database.
     * @param form
     *      form from Create Repository Form
     *      Note: this call does not perform any validation on the form.
     * @return
     *      List of Git parameters
     */
    public static List<RepositoryParamDO> prepareForRepositoryParam(CreateRepositoryForm form)  {
        List<RepositoryParamDO> plist = new ArrayList<RepositoryParamDO>();

        //LFS Enabled
        RepositoryParamDO param = new RepositoryParamDO();
        // Values other than "Inherited" are stored as given, without validation.
        String lfsEnabled = form.isGitLfsEnabled();
        if (lfsEnabled.equals("Inherited")) {
            // the LFS Parameter will be inherited from project
            lfsEnabled = null;
        }
        param.setParamKey("LFSEnabled");
        param.setParamValue(lfsEnabled);
        plist.add(param);

        //LFS size limit
        String lfsSizeParam = form.getGitLfsType();
        if (lfsSizeParam.equals("Limited To")) {
            String size = form.getGitLfsSize();
            // Non-numeric input throws NumberFormatException. 0 and -1 match the parser's "0" and
            // "-1" aliases; otherwise "100" plus "m" gives "100m".
            int sizeInt = Integer.parseInt(size);
            if (sizeInt == 0) {
                lfsSizeParam = "READ_ONLY";
            } else if (sizeInt == -1) {
                lfsSizeParam = "UNLIMITED";
            } else {
                lfsSizeParam = size + form.getGitLfsSizeByte();
            }
        } else if (lfsSizeParam.equals("Inherited")) {
            // inherit from project if set at project level
            lfsSizeParam = null;
        }
        // A fresh object is needed here; reusing param would overwrite the LFSEnabled entry
        // already in the list.
        param = new RepositoryParamDO();
        param.setParamKey("LFSMaxObjectSize");
        param.setParamValue(lfsSizeParam);
        plist.add(param);

        // Always two entries, LFSEnabled then LFSMaxObjectSize; a null value means inherited.
        return plist;
    }
}
