/*
 * Creates object types and finds one by name or by prefix, signalling absence with the checked
 * NoSuchObjectException.
 */
package com.galroto.ctf.applicationregistry.repository;

import com.galroto.ctf.applicationregistry.model.ObjectType;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;

public interface ObjectTypeRepository {
  
  ObjectType create(String name, String application, String prefix);
  ObjectType findByName(String name) throws NoSuchObjectException;
  ObjectType findByPrefix(String prefix) throws NoSuchObjectException;
}
