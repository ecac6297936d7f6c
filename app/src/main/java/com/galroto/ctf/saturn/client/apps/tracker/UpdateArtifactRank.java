/*
 * A JSON endpoint that moves one artifact to a new rank between a previous and a next artifact,
 * optionally inside a planning folder of a project. execute builds a project path, looks up the
 * planning folder key when a folder path is given, turns the neighbour ids into keys, and calls
 * the tracker service with the user's session key. Known failures become response types instead of
 * errors; an SfSystemException whose cause does not name NoSuchObjectException is rethrown to the
 * caller.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/tracker/updateArtifactRank")
public class UpdateArtifactRank
        extends
        JSONServlet<UpdateArtifactRankRequest, UpdateArtifactRankResponse> {

    /**
     * Fixed version id for the Serializable contract that servlets carry.
     */
    private static final long serialVersionUID = 3296277564191193769L;

    private final static Logger smLogger = Logger.getLogger(UpdateArtifactRank.class);
    
    /**
     * Both services are injected by the container; execute uses coreService for the folder lookup
     * and trackerService for the rank change.
     */
    @Inject TrackerService trackerService;
    
    @Inject
    private CoreService coreService;

    public UpdateArtifactRank() {
        // Passes the request class to JSONServlet, which gives execute its request as an
        // UpdateArtifactRankRequest.
        super(UpdateArtifactRankRequest.class);

    }

    @Override
    public UpdateArtifactRankResponse execute(HttpServletRequest req, HttpServletResponse resp,
            UpdateArtifactRankRequest updateArtifactRankRequest, Session session) {

        UpdateArtifactRankResponse response = new UpdateArtifactRankResponse();
        String artifactId = updateArtifactRankRequest.getArtifactId();
        updateArtifactRankRequest.getRequestSource();
        String prevArtifactId = updateArtifactRankRequest.getPrevArtifactId();
        String nextArtifactId = updateArtifactRankRequest.getNextArtifactId();
        // Stays null when no planning folder path is sent, so the rank is then set with a null
        // folder key.
        PlanningFolderKey planKey = null;
        try {
            ProjectPath projectPath = new ProjectPath(
                    updateArtifactRankRequest.getProjectPath());

            // The folder path is read relative to the project path, so both must belong to the
            // same project.
            if (!StringUtil.isEmpty(updateArtifactRankRequest.getSelectedPlanningFolderPath())) {
                FolderPath planningFolderPath = new FolderPath(projectPath,
                        updateArtifactRankRequest.getSelectedPlanningFolderPath());
                // The key is cast to PlanningFolderKey, so a path that names some other kind of
                // folder fails here with a ClassCastException.
                planKey = (PlanningFolderKey) coreService.getExistingFolderKey(
                        planningFolderPath, SessionManager.getUserSessionKey(req));
            }

            ArtifactKey prevArtfactKey = null;
            ArtifactKey nextArtfactKey = null;
            // A null neighbour id becomes a null key, for example when the artifact moves to the
            // top or the bottom; an empty string still builds a key.
            if (prevArtifactId != null) {
                prevArtfactKey = new ArtifactKey(prevArtifactId);
            }
            if (nextArtifactId != null) {
                nextArtfactKey = new ArtifactKey(nextArtifactId);
            }

            // The rank is set only after the folder lookup succeeds, so a bad folder path changes
            // nothing.
            trackerService.setArtifactRank(new ArtifactKey(artifactId), prevArtfactKey,
                        nextArtfactKey, planKey,
                        SessionManager.getUserSessionKey(req));
            // Reached only when every call in the try block returned without an exception.
            response.setResponseType(ArtifactResponseType.ArtifactRankUpdateOk);
        }
        catch (NoSuchObjectException e) {
            response.setResponseType(ArtifactResponseType.NoArtifact);
        }
        catch (InvalidRankException e) {
            // Only this failure and the one below are logged, as warnings with the artifact id and
            // the exception message.
            smLogger.warn("Exception Occured on updating artifactId:"+updateArtifactRankRequest.getArtifactId()+" message:"+e.getMessage());
            response.setResponseType(ArtifactResponseType.ArtifactRankUpdateFailed);
        }
        catch (InvalidPathException e) {
            response.setResponseType(ArtifactResponseType.InvalidPath);
        }
        catch (SfSystemException e) {
            // The cause is matched by its text, so a cause whose toString contains
            // NoSuchObjectException becomes InvalidArtifact, for example one thrown from the
            // folder lookup.
            if (e.getCause() != null && e.getCause().toString().indexOf("NoSuchObjectException") > -1) {
                smLogger.warn("Exception Occured on: " + updateArtifactRankRequest.getArtifactId()+" message:"+e.getMessage());
                response.setResponseType(ArtifactResponseType.InvalidArtifact);
            }
            else {
                // Any other system failure leaves execute here, and no response object is
                // returned.
                throw e;
            }
        }
        return response;
    }
}
