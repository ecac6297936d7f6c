/*
 * Maps object type names to ObjectTypeKeys through the injected repository, creating a persisted
 * type the first time a name is deployed. It also reads the list of non-null prefixes through a
 * field query. deployObjectType reuses a type it finds by name, so deploying the same name again
 * returns a key for the same stored id.
 */
package com.galroto.ctf.applicationregistry.ejb.impl;

import com.galroto.ctf.applicationregistry.model.ObjectType;
import com.galroto.ctf.applicationregistry.repository.ObjectTypeRepository;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ObjectTypeFields;
import com.jalvinex.sf.server.services.application.NoSuchObjectTypeException;
import com.jalvinex.sf.server.types.ObjectTypeKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper for deploying persisted object types and mapping them to ObjectTypeKeys.
 */
@Dependent
public class ObjectTypeHelperBean {
  
  @Inject
  ObjectTypeRepository objectTypeRepository;

  public ObjectTypeKey deployObjectType(String objectTypeName, String applicationName, String prefix) {
    try {
      ObjectType objectType = objectTypeRepository.findByName(objectTypeName);
      // The repository implementation shown throws instead of returning null when nothing matches,
      // but a null result would also fall through to creation.
      if(objectType!=null) {
        return new ObjectTypeKey(objectType.getId());
      }
    }
    catch(NoSuchObjectException nsoe) {
      // not deployed yet, create it below
    }

    // Creation can still fail with SfSystemException when another type already holds this prefix,
    // because the repository checks prefix uniqueness too.
    ObjectType objectType = objectTypeRepository.create(objectTypeName, applicationName, prefix);
    return new ObjectTypeKey(objectType.getId());
  }
  
  public ObjectTypeKey getObjectTypeKey(com.jalvinex.sf.server.types.ObjectType objType) {
    try {
      ObjectType objectType = objectTypeRepository.findByName(objType.getObjectTypeName());
      return new ObjectTypeKey(objectType.getId());
    } catch (NoSuchObjectException e) {
      // The lookup failure is rethrown as the platform's NoSuchObjectTypeException, carrying the
      // type string.
      throw new NoSuchObjectTypeException(objType.getTypeString());
    } 
  }
  
  public List getObjectTypePrefixList() {
    ObjectTypeFields objectTypeFields = new ObjectTypeFields( );

    Query query = new Query( );
    // Only the prefix column is selected, of the types that have one.
    FieldElement prefixField = query.addMember( objectTypeFields.prefix( ), "prefix" );
    query.addSelect( prefixField );
    query.addWhere( new NullClause( prefixField, NullClause.IS_NOT_NULL ) );
    return query.selectSingle( null );
    
  }
}
