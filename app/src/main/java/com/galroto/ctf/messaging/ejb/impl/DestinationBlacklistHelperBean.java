package com.galroto.ctf.messaging.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.messaging.model.DestinationBlacklist;
import com.galroto.ctf.messaging.repository.DestinationBlacklistRepository;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.MessageDestination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper Bean that contains methods to support the destination blacklist functionality.
 */
@Dependent
public class DestinationBlacklistHelperBean {
	
	@Inject
	private Logger smLogger;
	
    @Inject
    private DestinationBlacklistRepository repo;
    
	@EJB
	private CacheService cacheService;
	
	@EJB
	private AuthenticationService authenticationService;
	
	/**
	 * Stores the specified MessageDestination in the destination blacklist.
	 */
	public void addAddressToBlacklist(MessageDestination d)
	{	
    	if(smLogger.isDebugEnabled())
		{
			smLogger.debug("Adding to blacklist: destination:" + d.stringValue() + "transport: " + d.getTransportMethod());
		}
   		// The store row is written before the cache is touched. A cache miss in
   		// getBlacklistedCache then reloads a set that already holds this destination.
   		repo.create(d.getTransportMethod(), d.stringValue(),
   				authenticationService.getCurrentUser().getId().getGuid());
   		
		Collection blacklistedCache = getBlacklistedCache(d.getTransportMethod());
		blacklistedCache.add(d.stringValue());
		if(smLogger.isDebugEnabled())
		{
			smLogger.debug("Adding blacklisted destination to cache: " + d.stringValue());
		}
	
	}
	
	/**
	 * Remove the specified address from the destination blacklist.
	 * if the supplied address was not blacklisted the call is ignored.
	 */
	public void deleteAddressFromBlacklist(MessageDestination d)throws InvalidMessageDestinationException
	{
    	if(smLogger.isDebugEnabled())
		{
			smLogger.debug("Removing from blacklist: destination:" + d.stringValue() + "transport: " + d.getTransportMethod());
		}
    	try{
       		// A destination that was never blacklisted raises NoSuchObjectException, which is
       		// ignored. The cache is still updated below, so the cached set no longer lists the
       		// destination.
       		DestinationBlacklist dbl = repo.findByDestination(d.getTransportMethod(), d.stringValue());
       		repo.remove(dbl);
		}catch (NoSuchObjectException e){
    		;//ignore the call.
		}
		//update cache.
		Collection blacklistedCache = getBlacklistedCache(d.getTransportMethod());
		blacklistedCache.remove(d.stringValue());
		if(smLogger.isDebugEnabled())
		{
			smLogger.debug("Unblackisted blacklisted destination from cache: " + d.stringValue());
		}
	}
	
	/**
	 * Retrieves all blacklisted destinations for the given transport.
	 * @param transport the transport method
	 * @return Collection containing the blacklisted destinations for the given
	 *   transport
	 */
	public Collection getBlacklistAddresses(String transport)
	{
		// Only the destination strings are returned. The list is empty when the transport has
		// none.
		Collection result = new ArrayList();
		Collection<DestinationBlacklist> dbls = repo.findByTransport(transport);
		Iterator it = dbls.iterator();
		while (it.hasNext())
		{
        	DestinationBlacklist element = (DestinationBlacklist)it.next();
    		result.add(element.getDestination());
       	}
		return result;
	}
	

	
	/**
	 * Retrieves cache that contains all blacklisted destinations for the specified transport.
	 * @param transport the transport method
	 * @return Collection containing the blacklisted destinations for the given
	 *   transport
	 */
	public Collection getBlacklistedCache(String transport)
	{
    	// The cache region is "DestinationBlacklistCache", keyed by transport. It is filled from
    	// the store on a miss. An empty set is still cached, so a transport with no entries is not
    	// queried again on every call.
    	synchronized (DestinationBlacklistHelperBean.class) {
    	if(cacheService.getCachedObject("DestinationBlacklistCache", transport) == null)
    	{
			HashSet blackListedCache = new HashSet();
			Collection blackListedEntries = getBlacklistAddresses(transport);
			// The set is cached even when no entries exist.
			if(blackListedEntries != null && blackListedEntries.size() > 0){
				blackListedCache.addAll(blackListedEntries);
			}
			cacheService.putCachedObject("DestinationBlacklistCache", transport, Collections.synchronizedSet(blackListedCache));
    	}
    	}
		// The set is read back from the cache service rather than returned from the local
		// variable.
		return (Collection)cacheService.getCachedObject("DestinationBlacklistCache", transport);
	}
}
