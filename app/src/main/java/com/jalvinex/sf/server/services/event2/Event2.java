package com.jalvinex.sf.server.services.event2;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.event2.service.Event2Service;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.TransactionKey;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Event object.
 */
public class Event2 implements Serializable {


	/**
	 * Fixed so that serialized Event2 instances stay compatible across builds that keep the same
	 * fields.
	 */
	private static final long serialVersionUID = 6694734776615132988L;
	private String mTopic;
    private Map<String, Object> mProperties;
    private Event mOldEvent;
    /**
     * The naming context and service cache are static, so they are shared by all events and are
     * not serialized with them.
     */
    private static Context mContext = null;
    private static Map serviceCache = new ConcurrentHashMap();

    public static final String CATEGORY_FIELD = "category";
    public static final String OPERATION_FIELD = "operation";
    public static final String TOPIC_FIELD = "topic";
    public static final String USER_FIELD = "user";
    public static final String TIME_FIELD = "time";
    public static final String ORIGINAL_OBJECT_FIELD = "original.object";
    public static final String UPDATED_OBJECT_FIELD = "updated.object";
    public static final String USER_UPDATED_OBJECT_FIELD = "user.updated.object";
    public static final String COMMENT_FIELD = "comment";


    /**
     * Constructor.
     *
     * @param category The topic of the event
     * @param properties All the properties which apply to this object.
     * @param oldEvent the old event
     */
    public Event2(final String category, final Map<String, Object> properties, final Event oldEvent) {
        // Only the topic is required. The properties map and old event are stored as the same
        // references, not copied, so later changes to the map show through.
        if (category == null) {
            throw new NullPointerException("Topic cannot be null");
        }

        mTopic = category;
        mProperties = properties;
        mOldEvent = oldEvent;
    }

    /**
     * Method to get a property of this event
     *
     * @param name The name of the property
     * @return The value which corresponds to the given property
     */
    public final Object getProperty(final String name) {
        return mProperties.get(name);
    }

    /**
     * Method to get all the keys on this event.
     * @return All of the keys on the underlying property map
     */
    public final String[] getPropertyNames() {
        return mProperties.keySet().toArray(new String[0]);
    }

    /**
     * Replace the updated object in the DO. This is useful for listeners handling a SystemEvent who
     * want to mutate an object being updated.
     * @param updatedObject The updated Object
     * @return The Updated DO still, if it was an ObjectEvent
     */
    public ObjectDO updateDO(final ObjectDO updatedObject) {
        // The property is replaced even when there is no old ObjectEvent, so Event2 listeners see
        // the new object either way.
        mProperties.put(UPDATED_OBJECT_FIELD, updatedObject);
        // Only an ObjectEvent carries an updated DO; for any other old event, or none, the result
        // is null.
        if (mOldEvent instanceof ObjectEvent) {
            return ((ObjectEvent)mOldEvent).setUpdatedDO(updatedObject);
        } else {
            return null;
        }

    }

    /**
     * Getter for TOPIC
     * @return The topic
     */
    public final String getTopic() {
        return mTopic;
    }

    /**
     * method to check whether an event matches the given filter object.
     * @param filter The filter to apply
     * @return  Whether it matched or not.
     */
    public final boolean matches(final Event2Filter filter) {
        // A null filter matches every event.
        if (filter == null) {
            return true;
        } else if (mOldEvent != null) {
            // With an old event attached, a filter written against the old Event API can still
            // select this event even when its property match fails.
            return filter.match(mProperties) || filter.filterPass(mOldEvent);
        } else {
            return filter.match(mProperties);
        }
    }

    /**
     * @return the old event
     */
    public Event getOldEvent() {
        return mOldEvent;
    }

    /** {@inheritDoc}  */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Topic = " + this.mTopic);
        sb.append(" - Properties = {");
        // Tolerates a null properties map, printing empty braces.
        if (this.mProperties != null) {
            for (Map.Entry<String, Object> entry : this.mProperties.entrySet()) {
                sb.append(entry.getKey() + ": " + entry.getValue() + ", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }
    
    // forwards the event to the Event2 service
    public void notifyEvent() {
    	try {
    		// Each notification is sent under a new TransactionKey.
    		TransactionKey transactionKey = new TransactionKey(); 
    		Event2Service event2Service = (Event2Service) lookupService("java:global/teamforge/events-impl/Event2ServiceImpl!com.galroto.ctf.event2.service.Event2Service");
    		event2Service.notifyEvent(transactionKey, this);
    	}catch(SfApplicationException qse) {
    		// The checked exception is rethrown unchecked, so callers of notifyEvent need not
    		// declare it.
    		throw new SfSystemException(qse);
    	}
    }
	
    /**
     * Synchronized so that the first callers create a single context, which is then shared for
     * every later lookup.
     */
    private static synchronized Context getInitialContext() throws NamingException{
    	if (mContext == null) {
    		Hashtable<String, Object> map = new Hashtable<String, Object>();
         
            // enable the JBoss EJB client naming context
    		map.put("jboss.naming.client.ejb.context", true);
    		map.put(Context.URL_PKG_PREFIXES, "org.jboss.ejb.client.naming");
    		
    		mContext = new InitialContext(map);
    	}
    	return mContext;
    }
    

	public static Object lookupService(String name) {
        // A service is looked up once per name and then kept; this class never evicts entries.
        Object service = serviceCache.get(name);
        if (service == null) {
            try {
    			service = getInitialContext().lookup(name);	
    		} catch (NamingException e) {
    			// A failed lookup caches nothing, so the next call tries again.
    			throw new SfSystemException(e);
    		}            
            serviceCache.put(name, service);
        }
		return service;
    } 
}
