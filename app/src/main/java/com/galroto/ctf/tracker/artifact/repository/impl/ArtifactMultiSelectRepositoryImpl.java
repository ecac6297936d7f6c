/*
 * Stores and finds ArtifactMultiselect entries through the base repository's entity manager. Each
 * finder runs one named query with its parameters bound and returns the full result list. Both
 * create methods build a new entity with a generated key, fill its fields and pass it to the base
 * create. Entries from createUserType carry a user field id and the fixed value type "sfuser",
 * which sets them apart from entries made by create.
 */
package com.galroto.ctf.tracker.artifact.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.tracker.artifact.model.ArtifactMultiselect;
import com.galroto.ctf.tracker.artifact.repository.ArtifactMultiSelectRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.ArtifactMultiselectKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class ArtifactMultiSelectRepositoryImpl extends BaseRepositoryImpl<ArtifactMultiselect>
    implements ArtifactMultiSelectRepository {

  /**
   * Passes the entity class up so that the base repository's shared operations act on
   * ArtifactMultiselect.
   */
  public ArtifactMultiSelectRepositoryImpl() {
    super(ArtifactMultiselect.class);
  }

  public Collection findByArtifactAndFieldValueId(String artifactId, String valueId) {
    TypedQuery<ArtifactMultiselect> query = getEntityManager().createNamedQuery(
        "ArtifactMultiselect.findByArtifactAndFieldValueId", ArtifactMultiselect.class);
    query.setParameter("artifactId", artifactId);
    // The caller's valueId fills the query parameter named fieldId.
    query.setParameter("fieldId", valueId);
    return query.getResultList();
  }

  public Collection findByArtifactAndUserFieldId(String artifactId, String fieldId) {
    TypedQuery<ArtifactMultiselect> query = getEntityManager().createNamedQuery(
        "ArtifactMultiselect.findByArtifactAndUserFieldId", ArtifactMultiselect.class);
    query.setParameter("artifactId", artifactId);
    query.setParameter("userFieldId", fieldId);
    return query.getResultList();
  }

  public Collection findByArtifactId(String artifactId) {
    TypedQuery<ArtifactMultiselect> query = getEntityManager().createNamedQuery("ArtifactMultiselect.findByArtifactId",
        ArtifactMultiselect.class);
    query.setParameter("artifactId", artifactId);
    return query.getResultList();
  }

  public Collection findByFieldId(String fieldId) {
    TypedQuery<ArtifactMultiselect> query = getEntityManager().createNamedQuery("ArtifactMultiselect.findByFieldId",
        ArtifactMultiselect.class);
    query.setParameter("fieldId", fieldId);
    return query.getResultList();
  }

  public Collection findByUserFieldId(String fieldId) {
    TypedQuery<ArtifactMultiselect> query = getEntityManager().createNamedQuery("ArtifactMultiselect.findByUserFieldId",
        ArtifactMultiselect.class);
    query.setParameter("userFieldId", fieldId);
    return query.getResultList();
  }

  /**
   * The value type is whatever the caller passes, and this method sets no user field id.
   */
  public ArtifactMultiselect create(String artifactId, String valueType, String fieldValueId) {

    ArtifactMultiselect artifactMultiselect = new ArtifactMultiselect();

    // Each entry gets a new GUID from the key generator, so two calls with the same arguments give
    // entries with different ids.
    artifactMultiselect.setId(TfKeyGenerator.generate(ArtifactMultiselectKey.class).getGuid());
    artifactMultiselect.setArtifactId(artifactId);
    artifactMultiselect.setValueType(valueType);
    artifactMultiselect.setValueId(fieldValueId);

    // The built entity is passed to the base create, and that same object is returned.
    super.create(artifactMultiselect);

    return artifactMultiselect;
  }

  public ArtifactMultiselect createUserType(String artifactId, String fieldId, String userId) {

    ArtifactMultiselect artifactMultiselect = new ArtifactMultiselect();

    artifactMultiselect.setId(TfKeyGenerator.generate(ArtifactMultiselectKey.class).getGuid());
    artifactMultiselect.setArtifactId(artifactId);
    // The value type is fixed here; userId is stored as the selected value and fieldId goes into
    // the user field id.
    artifactMultiselect.setValueType("sfuser");
    artifactMultiselect.setValueId(userId);
    artifactMultiselect.setUserFieldId(fieldId);

    super.create(artifactMultiselect);

    return artifactMultiselect;
  }

}
