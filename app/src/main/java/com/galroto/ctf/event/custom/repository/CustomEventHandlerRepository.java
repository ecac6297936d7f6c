/*
 * Declares the persistence operations for custom event handler records: creating one from its
 * field values, listing every record, and finding the records that match a name.
 */
package com.galroto.ctf.event.custom.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.event.model.CustomEventHandler;

import java.util.Collection;

public interface CustomEventHandlerRepository extends BaseRepository<CustomEventHandler> {
	
	CustomEventHandler create(String name, String customizationName, String description, boolean enabled, int priority);

	Collection<CustomEventHandler> findAllEventHandlers();

	Collection<CustomEventHandler> findByEventHandlerName(String name);
}
