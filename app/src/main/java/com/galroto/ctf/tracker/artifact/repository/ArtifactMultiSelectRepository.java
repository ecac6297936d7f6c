/*
 * Declares the store for ArtifactMultiselect entries, each of which ties one artifact to one
 * selected value. It offers lookups by artifact, field value, field or user field, creation of
 * plain and user-typed entries, and removal.
 */
package com.galroto.ctf.tracker.artifact.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.tracker.artifact.model.ArtifactMultiselect;

import java.util.Collection;

public interface ArtifactMultiSelectRepository extends BaseRepository<ArtifactMultiselect> {

  public Collection findByArtifactAndFieldValueId(String artifactId, String valueId);

  public Collection findByArtifactAndUserFieldId(String artifactId, String fieldId);

  public Collection findByArtifactId(String artifactId);

  public Collection findByFieldId(String fieldId);

  public Collection findByUserFieldId(String fieldId);

  public ArtifactMultiselect create(String artifactId, String valueType, String fieldValueId);

  /**
   * Creates a user-typed entry, keeping the field id apart from the selected user id.
   */
  public ArtifactMultiselect createUserType(String artifactId, String fieldId, String userId);

  public void remove(ArtifactMultiselect artifactMultiselect);

}
