/*
 * Implements the custom event handler repository on the shared base repository, building new
 * entities under a freshly generated key and answering lookups with named JPA queries.
 */
package com.galroto.ctf.event.custom.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.event.custom.repository.CustomEventHandlerRepository;
import com.galroto.ctf.event.model.CustomEventHandler;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.CustomEventHandlerKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class CustomEventHandlerRepositoryImpl extends BaseRepositoryImpl<CustomEventHandler> implements CustomEventHandlerRepository  {

	public CustomEventHandlerRepositoryImpl() {
		super(CustomEventHandler.class);
	}

	@Override
	public CustomEventHandler create(String name, String customizationName, String description, boolean enabled, int priority) {
		CustomEventHandler custEventHandler = new CustomEventHandler();
		// Each call generates a new key, so a name already stored gets a second record; the event
		// processor checks findByEventHandlerName before creating.
		custEventHandler.setId(TfKeyGenerator.generateOldWay(CustomEventHandlerKey.class).getGuid());
		custEventHandler.setCustomizationName(customizationName);
		custEventHandler.setName(name);
	    custEventHandler.setDescription(description);
		custEventHandler.setEnabled(enabled);
		custEventHandler.setPriority(priority);
		// Every field is set before the base create persists the entity, and the same instance is
		// returned.
		super.create(custEventHandler);

		return custEventHandler;
	}

	@Override
	public Collection<CustomEventHandler> findAllEventHandlers() {
		final TypedQuery<CustomEventHandler> query = getEntityManager().createNamedQuery("CustomEventHandler.findAllEventHandlers", CustomEventHandler.class);
		return query.getResultList();
	}

	@Override
	public Collection<CustomEventHandler> findByEventHandlerName(String name) {
		final TypedQuery<CustomEventHandler> query = getEntityManager().createNamedQuery("CustomEventHandler.findByEventHandlerName", CustomEventHandler.class);
		// The named query must declare a "name" parameter; getResultList gives an empty list, not
		// null, when nothing matches.
		query.setParameter("name", name);
		return query.getResultList();
	}

}
