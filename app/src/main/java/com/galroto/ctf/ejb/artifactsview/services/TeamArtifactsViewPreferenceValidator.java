/*
 * Checks a preference before it is created: project id through the inherited validateProjectId,
 * then the name, then that the user has no preference of that name in the project.
 */
package com.galroto.ctf.ejb.artifactsview.services;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.ArtifactsViewPreferenceAlreadyExistsException;
import com.galroto.ctf.common.exceptions.InvalidArtifactsViewPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.ejb.artifactsview.domain.TeamArtifactsViewPreferenceRepository;
import com.galroto.ctf.ejb.validator.AbstractValidator;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class TeamArtifactsViewPreferenceValidator extends AbstractValidator {
    
    @Inject
    TeamArtifactsViewPreferenceRepository teamArtifactsViewRepository;
    
    /**
     * Checks run cheapest first, so the repository is queried only for a name that passes both
     * text checks. Example: a 50-character name passes, 51 characters fails. Uniqueness is per
     * user and project, so the same name under another user id is accepted.
     */
    public void validate(String preferenceName, String projectId, int userSurrogateId) throws InvalidProjectException,
        ArtifactsViewPreferenceAlreadyExistsException, InvalidArtifactsViewPreferenceException {
        validateProjectId(projectId);
        if(StringUtil.isEmptyContents(preferenceName)){
            throw new InvalidArtifactsViewPreferenceException("Attempt to create artifacts view preference with empty name: ");
        }
        if (preferenceName.length() > 50) {
            throw new InvalidArtifactsViewPreferenceException(
                "Artifacts view preference name should not be more than 50 characters");
        }
        if (teamArtifactsViewRepository.findTeamArtifactsViewPreference(preferenceName, projectId, userSurrogateId) != null) {
            throw new ArtifactsViewPreferenceAlreadyExistsException(preferenceName);
        }
    }
   

}
