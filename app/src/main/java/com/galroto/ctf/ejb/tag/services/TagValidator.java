/*
 * Checks tag names, descriptions and the count of tags in a mapping. It throws InvalidTagException
 * for a bad value, and ObjectAlreadyExistsException carrying the clashing tag's id when another
 * tag in the same project already uses the name. The create and update checks run the name first,
 * then the description, then the repository name lookup, so a malformed name fails before any
 * repository query.
 */
package com.galroto.ctf.ejb.tag.services;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.ejb.Validator;
import com.galroto.ctf.ejb.tag.domain.TagRepository;
import com.galroto.ctf.server.tag.jpa.JPATag;

import java.util.Set;

import javax.inject.Inject;

public class TagValidator extends Validator {

    @Inject
    TagRepository tagRepository;

    /**
     * Matches one or more characters, none of them in the excluded punctuation set. Letters,
     * digits, spaces and characters such as . - _ : pass, so "v1.2-rc" matches while "a,b" fails
     * on the comma.
     */
    private static final String TAG_NAME_REGEX = "^[^!~`@%&#$^*\'\"()<>+=\\[\\]{}|,?\\\\;/]+$";
    private static final Integer TAGS_LIMIT = 10;

    public void validateTagName(String tagName) throws InvalidTagException {
        if (StringUtil.isEmptyContents(tagName)) {
            throw new InvalidTagException("Attempt to create empty tag name: ");
        } else if (tagName.length() > 36) {
            throw new InvalidTagException("Tag name should not be more than 36 characters");
        } else if (!tagName.matches(TAG_NAME_REGEX)) {
            throw new InvalidTagException(
                    "Tag name may contain only alphanumeric characters, ., -, _, : ");
        }
    }

    public void validateTagDescription(String tagDescription) throws InvalidTagException {
        // Null passes; 1024 characters pass and 1025 fail.
        if (tagDescription != null && tagDescription.length() > 1024) {
            throw new InvalidTagException(
                    "Tag description should not be more than 1024 characters");
        }
    }

    public void validateTagCreate(String newTagName, String newTagDesc, String projectId)
            throws InvalidTagException, ObjectAlreadyExistsException {
        validateTagName(newTagName);
        validateTagDescription(newTagDesc);
        JPATag tag = tagRepository.getTagByName(projectId, newTagName);
        if (tag != null) {
            throw new ObjectAlreadyExistsException(tag.getId());
        }
    }

    public void validateTagUpdate(Tag tag, String newTagName, String newTagDesc)
            throws InvalidTagException, ObjectAlreadyExistsException {
        validateTagName(newTagName);
        validateTagDescription(newTagDesc);
        JPATag jpaTag = tagRepository.getTagByName(tag.getProjectId(), newTagName);
        // Finding the tag itself under the new name is not a clash, so an update that keeps the
        // tag's current name passes.
        if (jpaTag != null && !jpaTag.getId().equals(tag.getId())) {
            throw new ObjectAlreadyExistsException(jpaTag.getId());
        }
    }

    public void validateTagMapping(Set<String> tagIds) throws InvalidTagException {
        // TAGS_LIMIT is unboxed for the comparison, so exactly 10 ids pass and 11 fail. A null set
        // throws NullPointerException.
        if(tagIds.size() > TAGS_LIMIT) {
            throw new InvalidTagException("Maximum number of tags associated should not be more than ", TAGS_LIMIT.intValue());
        }
    }

}
