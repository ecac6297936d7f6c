/*
 * Stores object types through the generic base repository and looks them up with named queries by
 * name and by prefix. create refuses a name or prefix that already exists, then uses a new key's
 * guid as the id and persists the entity. Both finders turn JPA's no-result case into
 * NoSuchObjectException, and create depends on that exception to detect a free name or prefix.
 */
package com.galroto.ctf.applicationregistry.repository.impl;

import com.galroto.ctf.applicationregistry.model.ObjectType;
import com.galroto.ctf.applicationregistry.repository.ObjectTypeRepository;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.jalvinex.sf.server.types.ObjectTypeKey;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class ObjectTypeRepositoryImpl extends BaseRepositoryImpl<ObjectType> implements ObjectTypeRepository {
  
  public ObjectTypeRepositoryImpl() {
    super(ObjectType.class);
  }
  
  /* (non-Javadoc)
   * @see com.galroto.ctf.applicationregistry.repository.ObjectTypeRepository#create(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public ObjectType create(String name, String application, String prefix) {
    
    try {
      // The SfSystemException thrown next escapes this try, because the catch handles only
      // NoSuchObjectException. Reaching the catch means the name is unused.
      findByName(name);
      throw new SfSystemException("Object type already exists: " + name);
    }
    catch (NoSuchObjectException e) {
      // name is free
    }
    
    try {
      findByPrefix(prefix);
      throw new SfSystemException("Object type prefix already used: " + prefix);
    }
    catch (NoSuchObjectException e) {
      // prefix is free
    }
    
    ObjectType objectType = new ObjectType();
    // The id is the guid of a newly constructed ObjectTypeKey, which lets callers rebuild the key
    // later from getId().
    objectType.setId(new ObjectTypeKey().getGuid());
    objectType.setName(name);
    objectType.setApplication(application);
    objectType.setPrefix(prefix);
    
    super.create(objectType);
    return objectType;
  }
  
  /* (non-Javadoc)
   * @see com.galroto.ctf.applicationregistry.repository.ObjectTypeRepository#findByName(java.lang.String)
   */
  @Override
  public ObjectType findByName(String name) throws NoSuchObjectException {
    TypedQuery<ObjectType> query = getEntityManager().createNamedQuery("ObjectType.findByName", ObjectType.class);
    query.setParameter("name", name);
    try {
      // getSingleResult throws NoResultException on zero rows, which is mapped below. With more
      // than one matching row JPA throws NonUniqueResultException, which this method does not
      // catch.
      return query.getSingleResult();
    }
    catch (NoResultException e) {
      throw new NoSuchObjectException("No object type found with name: " + name);
    }
  }

  /* (non-Javadoc)
   * @see com.galroto.ctf.applicationregistry.repository.ObjectTypeRepository#findByPrefix(java.lang.String)
   */
  @Override
  public ObjectType findByPrefix(String prefix) throws NoSuchObjectException {
    TypedQuery<ObjectType> query = getEntityManager().createNamedQuery("ObjectType.findByPrefix", ObjectType.class);
    query.setParameter("prefix", prefix);
    try {
      return query.getSingleResult();
    }
    catch (NoResultException e) {
      throw new NoSuchObjectException("No object type found with prefix: " + prefix);
    }
  }
}
