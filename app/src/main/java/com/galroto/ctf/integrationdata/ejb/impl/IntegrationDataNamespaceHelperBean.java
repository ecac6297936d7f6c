/*
 * Creates and looks up integration data namespaces by name, and returns each stored namespace's id
 * wrapped in an IntegrationDataNamespaceKey; creating a name that is already in use throws
 * ObjectAlreadyExistsException carrying the existing id.
 */
package com.galroto.ctf.integrationdata.ejb.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.integrationdata.model.IntegrationDataNamespace;
import com.galroto.ctf.integrationdata.repository.IntegrationDataNamespaceRepository;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class IntegrationDataNamespaceHelperBean {

	@Inject
	IntegrationDataNamespaceRepository integrationDataNamespaceRepository;
	
    /**
     * The exception drives the control flow: if findByName succeeds the name is a duplicate, and
     * only the NoSuchObjectException path reaches create, so the check and the insert are two
     * separate repository calls.
     */
    public IntegrationDataNamespaceKey createNamespace(String namespace) throws ObjectAlreadyExistsException {
    	try {
    		IntegrationDataNamespace nspace = integrationDataNamespaceRepository.findByName(namespace);
    		throw new ObjectAlreadyExistsException(nspace.getId());
    	} catch (NoSuchObjectException nex) {
    		IntegrationDataNamespace nspace = integrationDataNamespaceRepository.create(namespace);
    		return new IntegrationDataNamespaceKey(nspace.getId());
    	}
    }

	public IntegrationDataNamespaceKey getNamespaceId(final String namespace) throws NoSuchObjectException {
    	IntegrationDataNamespace nspace = integrationDataNamespaceRepository.findByName(namespace);
    	return new IntegrationDataNamespaceKey(nspace.getId());
	}

    
}
