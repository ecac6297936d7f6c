/*
 * Builds query text for the EventQ reporting service, posts it, and turns the JSON replies into
 * ObjectSummaryEntity objects for an associations result. A caller first gets a request builder
 * from getEventQClientBuilder and passes it to the query methods. getEventQObjectQuery and
 * getEventQAssociationsQuery compose the query, and executeEventQQuery posts it.
 * getObjectEntitySummary and includeAssociations parse the "items" array through
 * toObjectSummaryEntity. includeAssociations writes into a shared GetAssociationsEntity, either
 * filling in an existing summary through reconcile or adding a new one. One HTTP client is kept
 * per helper instance and closed when the helper is destroyed.
 */
package com.galroto.ctf.rest.foundation.controller.associations;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rest.foundation.entities.AssociationInfoEntity;
import com.galroto.ctf.rest.foundation.entities.AssociationsEntity;
import com.galroto.ctf.rest.foundation.entities.GetAssociationsEntity;
import com.galroto.ctf.rest.foundation.entities.ObjectSummaryEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class EventQHelper {
	
    /**
     * Used by parse when the normalized date has no dot; the Z pattern letter accepts an offset
     * such as "+0100", which is why parse strips the colon first.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";
    
    /**
     * Used by parse when the normalized date contains a dot, for example "2019-01-10
     * 03:52:16.884+0100".
     */
    private static final String DATE_FORMAT_WITH_MS = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * Request header that carries the access token on every EventQ call built by
     * getEventQClientBuilder.
     */
    private static final String ORCHESTRATE_SESSION  = "X-Orchestrate-Session";
    
    /**
     * Both services are filled by injection, so the helper has to be created by the container for
     * getEventQClientBuilder to work.
     */
    @Inject
    private PluggableService pluggableService;

	@Inject
	private AuthenticationService authenticationService;    
    
	// Built by the first getEventQClientBuilder call and closed when the helper is destroyed.
	private Client rClient;

	//invocation builder for eventQ client
	public Invocation.Builder getEventQClientBuilder(int timeout, UserDO userDo,
			UserSessionKey sessionKey) {
		
		// Stays null when no base URL is found, so callers must check the result before passing it
		// to executeEventQQuery.
		Invocation.Builder builder = null;
		String baseUrl = null;
		
		// Any exception from the plugin lookup is dropped and leaves baseUrl null, which makes the
		// method return null instead of throwing.
		try {
			baseUrl = this.pluggableService.getBaseUrlByPlugName("EventQ", sessionKey);
		} catch (Exception e){
		}		

		if (!StringUtil.isEmpty(baseUrl)) {
			
			// The token is requested for the user's name with the session-based authentication
			// method, so userDo must be non-null whenever a base URL exists.
			String accessToken = this.authenticationService.getAccessToken(
					userDo.getUsername(), Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()),
					null);
		
			//append api/stable/reporting
			StringBuilder targetUri = new StringBuilder(baseUrl);
			if (!baseUrl.endsWith("/")) {
				targetUri.append("/");
			}
			targetUri.append("api/stable/reporting");
		
			MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
	        headers.add(ORCHESTRATE_SESSION, accessToken);
	        headers.add(HttpHeaders.CONTENT_TYPE, "form-data");	
	        
	        //get values from properties       
	        final int connectionTimeout = (Integer) AppConfiguration.EVENTQ_CONNECTION_TIMEOUT.getValue();
	        final int socketTimeout = (Integer) AppConfiguration.EVENTQ_SOCKET_TIMEOUT.getValue();
	        
	        // A new builder is made on every call, but it is only used when rClient is still null,
	        // so later configuration changes do not reach the shared client.
	        ResteasyClientBuilder reClientBuilder = ((ResteasyClientBuilder) ClientBuilder.newBuilder())
	        		.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
	        		.readTimeout(socketTimeout, TimeUnit.MILLISECONDS);
	        
	        // The first call builds the client with these timeouts; later calls reuse it.
	        if (rClient == null) {
	        	rClient = reClientBuilder.build();
	        }
	        WebTarget wtarget = rClient.target(targetUri.toString());
	        // Each call gets a fresh request builder on the shared client, carrying the token and
	        // content-type headers, so callers must not share one builder across users.
	        builder =  wtarget.request().headers(headers);	        
	        	        
		}
	 
		return builder;
	}	
	
	@PreDestroy
	void closeClient() {
		// Guards the case where getEventQClientBuilder was never called or never reached client
		// creation.
		if (rClient != null) {
			rClient.close();
		}
	}
	
	//build a eventQ query with ID
	public String getEventQObjectQuery(String idExpression) {
		
		// A limit of 3 keeps any further colons in the last token: "sak:s1:a:b" gives type "sak",
		// value "s1" and id "a:b".
		String[] idTokens = idExpression.split(":", 3);
		String idType = null;
		String idTypeId = null;
		String id = null;
		
		if (idTokens.length > 0) {
			if (idTokens.length == 1) {
				// A bare token that is neither an artifact id nor a commit id is treated as event
				// ids. A bare token that is one of those becomes a remote-id lookup with no prefix
				// filter.
				if (!AssociationsUtil.isTfArtifactId(idTokens[0]) && !AssociationsUtil.isTfCommitId(idTokens[0])) {
					//default when not prefixed with idtype
					idType = "id";	
					idTypeId = idTokens[0];				
				} else {
					idType = "remoteid";	
					id = idTokens[0];
				}
			} else {
				// With a prefix, the second token feeds the type-specific filter and the optional
				// third token is the remote id added after the switch.
				idType = idTokens[0];	
				idTypeId = idTokens[1];
				id = idTokens.length > 2 ? idTokens[2] : null;
			}
		}
		
		// Defaults for the trailing remote-id filter; the repository case changes the field and
		// the id and opaqueid cases turn it off.
		String remoteIdField = "remote_id";	
		boolean addRemoteId = true;
		StringBuilder queryBuilder = new StringBuilder();
		
		if (idType != null) {
			switch (idType) {
			
				case "remoteid":
					//do nothing
					break;
				
				case "id":
					// Find by eventId
					String[] ids = idTypeId.split(",");
					StringBuilder idBuilder = new StringBuilder();
					for (String eventid : ids) {
						if (idBuilder.length() == 0) {
							//first
							idBuilder.append("[");	
						} else {
							idBuilder.append(",");
						}
						idBuilder.append("\"" + escapeQueryValue(eventid) + "\"");
					}
					if (idBuilder.length() > 0)
				        idBuilder.append ("]");
					queryBuilder.append("field_contains [\"id\", " + idBuilder.toString() + "]\n");
					// Event-id and opaque-id lookups are exact, so no remote-id filter is added
					// even if a third token was given.
					addRemoteId = false;
					break;
					
				case "opaqueid":
					// Find by opaque id
					queryBuilder.append("field_contains [\"opaque_id\", [\"" + escapeQueryValue(idTypeId) + "\"]]\n");
					addRemoteId = false;  
					break;
					
				case "sak":
					// Find by source (sak + repo)
					queryBuilder.append("in_source [\"" + escapeQueryValue(idTypeId) + "\"]\n");
					break;
					
				case "sourceid":
					queryBuilder.append("field_contains [\"source_id\", [\"" + escapeQueryValue(idTypeId) + "\"]]\n");
					break;  
					
				case "repository":
					// Inside a repository the remote id is matched as a revision number:
					// "repository:r1:42" gives in_repository ["r1"] followed by field_contains
					// ["revision_number", ["42"]].
					remoteIdField = "revision_number"; 
					queryBuilder.append("in_repository [\"" + escapeQueryValue(idTypeId) + "\"]\n");
					break;  					
			}
		}
		
		// The remote-id filter is added when an id token exists or when nothing else was written.
		// "sourceid:s1" therefore yields only the source filter, while a bare commit id yields
		// only the remote-id filter.
		if (addRemoteId && (id != null || queryBuilder.length() == 0)) {
			// Find by remote ID
			//edge case:  You may be trying to query a commit object using the CTF-ID. 
			//In those cases we need to search the ctf_item.ctf_id field.
			if (!StringUtil.isEmpty(id)) {
				// A commit id matched here redirects the filter to ctf_item.ctf_id and overrides
				// the repository case's revision_number field.
				boolean isCommitObject = AssociationsUtil.isTfCommitId(id);
				if (isCommitObject) {
					remoteIdField = "ctf_item.ctf_id";
				}
			}
			queryBuilder.append("field_contains [\"" + remoteIdField + "\", [\"" + escapeQueryValue(id) + "\"]]\n");
		}
		
		return queryBuilder.toString();
	}
	
	//escape a value for use inside a quoted eventQ string literal
	private static String escapeQueryValue(String value) {
		// String.valueOf turns a null value into the text "null" rather than failing.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	//build an associations ql query
	public String getEventQAssociationsQuery(String idExpression, int limit) {		
	
		// The object query selects the starting object, and the lines appended below ask for its
		// associations, so the result has one filter per line followed by "associations".
		String objectQuery = getEventQObjectQuery(idExpression);

		StringBuilder queryBuilder = new StringBuilder(objectQuery);		
		// An empty object query also lacks the trailing newline, so the "associations" line always
		// starts on its own line.
		if (!objectQuery.endsWith("\n")) {
			queryBuilder.append("\n");
		}
		
		queryBuilder.append("associations\n");
		
		// A zero or negative limit writes no limit line, leaving the result size to the service.
		if (limit > 0) {
			queryBuilder.append("limit " + limit + "\n");
		}
		
		return queryBuilder.toString();
	}

	/**
	 * Resolves the object for id, adding it to result if it is new, then gathers its associated
	 * objects and records them as generic associations. It returns the resolved summary, which may
	 * be null, or unchanged when EventQ has nothing to add.
	 */
	public ObjectSummaryEntity includeAssociations(GetAssociationsEntity result, Invocation.Builder clientBuilder, 
			String id,	int limit, boolean includePhantoms) {	
	
		int asscCount = 0;
	    List<ObjectSummaryEntity> associatedEventEntities = new ArrayList<ObjectSummaryEntity>();
	    String associationsQuery = null;
		
		// The summary already in result is reused when it has an event id; otherwise EventQ is
		// asked for the object.
		ObjectSummaryEntity entityForId = result.getSummaryById(id, true, true);

		if (entityForId == null || StringUtil.isEmpty(entityForId.getEventId())) {
			
			//executeQuery to get the item for the eventId
			ObjectSummaryEntity eventqObject = getObjectEntitySummary(clientBuilder, id);
			if (eventqObject != null) {
				//if phantom and should not include - stop here
				if (includePhantoms || eventqObject.isPhantom() == null || !eventqObject.isPhantom()) {
					if (entityForId != null) {
						reconcile(entityForId, eventqObject);
					} else {
						entityForId = eventqObject;
						result.getObjectSummaries().put(entityForId.getId(), entityForId);
					}
				} else {
					return entityForId;
				}
			} else {
				return entityForId;
			}
		}
		
		// A null array means the entity did not list its associations, which sends control to the
		// associations query below. An empty array means it has none.
		String[] associatedEventIds = entityForId.getAssociatedEventIds();
		
		if (associatedEventIds != null) {
			
			if (associatedEventIds.length == 0) { //no associations
				return entityForId;
			}
			
			List<String> fetchEventIds = new ArrayList();
			
			// Ids already in result are reused directly and only unresolved ones are fetched. With
			// limit 2 and ids [a, b, c], only a and b are considered.
			for (String associatedEventId : associatedEventIds) {
				//verify if resolved
				ObjectSummaryEntity associatedEventEntity = result.getSummaryById(associatedEventId, false, true);
				if (associatedEventEntity == null) {
					fetchEventIds.add(associatedEventId);
				} else {
					associatedEventEntities.add(associatedEventEntity);
				}
				asscCount++;
				
				if (limit > 0 && asscCount >= limit) {
					break;
				}
			}
			
			// An empty string, unlike null, skips both the fallback query and the request when
			// every listed id was already resolved.
			if (fetchEventIds.isEmpty()) {
				associationsQuery = "";
			} else {
				associationsQuery = getEventQObjectQuery("id:" + String.join(",", fetchEventIds));
			}			
		}
		
		//query for associations if not prepped above
		if (associationsQuery == null && (limit <= 0 || limit > asscCount)) {
			// This is only reached when no id list existed, so asscCount is still 0 and the limit
			// passes through unchanged.
			associationsQuery = getEventQAssociationsQuery(id, (limit - asscCount));
		}
		
		if (!StringUtil.isEmpty(associationsQuery)) {
			
			// Both query forms return the same JSON shape: an "items" array plus
			// source_display_data and, optionally, work_item_urls maps keyed by source id and
			// event id.
			String associationsQueryResult = executeEventQQuery(clientBuilder, associationsQuery);
			
			try {
				JSONParser parser = new JSONParser();
				JSONObject jsonObject = (JSONObject)parser.parse(associationsQueryResult);
				JSONArray items = (JSONArray)jsonObject.get("items");
				
				boolean hasAssociations = items.size() > 0;
				if (hasAssociations) {
					
					Iterator<JSONObject> iterator = items.iterator();
					
					while (iterator.hasNext()) {
						JSONObject item = iterator.next();
						
						ObjectSummaryEntity entity = toObjectSummaryEntity(item);
						
						//if phantom and should not include - set to null
						if ( !includePhantoms && entity.isPhantom() != null && entity.isPhantom() ) {
							entity = null;
						}
						
						if (entity != null) {
							
							//verify if already in the entity
							ObjectSummaryEntity existingEntity = result.getSummaryById(entity.getEventId(), false, true);
							boolean shouldReconcile = false;
							
							if (existingEntity == null && !StringUtil.isEmpty(entity.getTeamForgeId())) {
								existingEntity = result.getSummaryById(entity.getTeamForgeId(), true, false);
								shouldReconcile = (existingEntity != null && StringUtil.isEmpty(existingEntity.getEventId()));
							}		
							
							// A new entity is stored under its own id, which is the tf id when one
							// exists and the EventQ id otherwise.
							if (existingEntity == null) {
								result.getObjectSummaries().put(entity.getId(), entity);
							} else {
								if (shouldReconcile) {
									reconcile(existingEntity, entity);
									entity = existingEntity;
								}								
							}
							
							// Source name, icon and remote URL are only filled for entities that
							// are new or were just reconciled, so already resolved summaries are
							// not changed.
							if (existingEntity == null || shouldReconcile) {								
							
								String sourceId = (String) item.get("source_id");
								
								JSONObject sources = (JSONObject) jsonObject.get("source_display_data");
								
								// Looked up by the item's source_id; when the source has no
								// display data, the name and icon are left unset.
								JSONObject sourceInfo = (JSONObject) sources.get(sourceId);
								
								if (sourceInfo != null) {
									entity.setObjectTypeSourceName((String) sourceInfo.get("name"));
									
									//set icon link								
									JSONObject links = (JSONObject) sourceInfo.get("_links");
									
									if (links != null) {
										JSONObject iconJObject = null;
										String iconKey = "source_icon";
										// The source icon wins and the type icon is only used when
										// the source icon is absent; an empty href adds no link.
										if (links.containsKey(iconKey)) {
											iconJObject = (JSONObject) links.get(iconKey);
										}
										if (iconJObject == null) {
											//fallback to type_icon
											iconKey = "type_icon";
											if (links.containsKey(iconKey)) {
												iconJObject = (JSONObject) links.get(iconKey);
											}
										}
										if (iconJObject != null) {
											String iconUrl = (String) iconJObject.get("href");
											if (!StringUtil.isEmpty(iconUrl)) {
												entity.getLinks().add("icon", iconUrl);
											}
										}								
									}
								}
								
								//possible remoteUrl
								if (!entity.getLinks().containsKey("remoteUrl") && jsonObject.containsKey("work_item_urls")) {
									// The work-item URL is only used when the entity got no
									// remoteUrl from its own fields, so a type-specific URL takes
									// precedence.
									JSONObject wiUrls = (JSONObject) jsonObject.get("work_item_urls");
									String eventId = entity.getEventId();
									if (wiUrls.containsKey(eventId)) {
										entity.getLinks().add("remoteUrl", 
												(String) wiUrls.get(eventId));
									}
								}
							}
								
							associatedEventEntities.add(entity);
						}
					}
				}
			} catch (ParseException pe) {
				throw new InternalServerErrorException(pe);
			}
		}
		
		//add all if any:
		if (!associatedEventEntities.isEmpty()) {	
			// The associations entry for the main entity is obtained from result, and ids already
			// present as child associations are skipped. Each remaining entity is recorded as a
			// generic association whose last flag says whether it has a tf id.
			AssociationsEntity asscsEntity = result.supplyAssociationsEntity(entityForId.getId());			

			for (ObjectSummaryEntity entity : associatedEventEntities) {
			
				if (!asscsEntity.getChildAssociations().containsKey(entity.getId())) {	
					//skip those already in child associations
					AssociationInfoEntity asscInfoEntity = new AssociationInfoEntity(null, null,
							null, null, !StringUtil.isEmpty(entity.getTeamForgeId()));
                                        
                                        asscsEntity.getGenericAssociations().put(entity.getId(), asscInfoEntity);
				}
			}
		}	
			
		return entityForId;
		
	}
	
	/**
	 * Returns the first item matched by the object query for id, with its source name, icon and
	 * remote URL added, or null when nothing matches.
	 */
	public ObjectSummaryEntity getObjectEntitySummary(Invocation.Builder clientBuilder, String id) {
		ObjectSummaryEntity result = null;
		
		String objectQuery = getEventQObjectQuery(id);
		String queryResult = executeEventQQuery(clientBuilder, objectQuery);		
			
		try {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject)parser.parse(queryResult);
			JSONArray items = (JSONArray)jsonObject.get("items");
			
			if (items.size() > 0) {
				// Only the first item is used, even when the query matches several.
				JSONObject item = (JSONObject)items.get(0);
				result = toObjectSummaryEntity(item);
				String sourceId = (String) item.get("source_id");
								
				if (result != null) {
					
					JSONObject sources = (JSONObject) jsonObject.get("source_display_data");
					
					JSONObject sourceInfo = (JSONObject) sources.get(sourceId);
						
					// Unlike includeAssociations, this path expects display data to exist for the
					// item's source.
					result.setObjectTypeSourceName((String) sourceInfo.get("name"));

					//set icon link
					JSONObject links = (JSONObject) sourceInfo.get("_links");
	
					//use source_icon or fallback to the type_icon
					if (links != null) {
						JSONObject iconJObject = null;
						String iconKey = "source_icon";
						if (links.containsKey(iconKey)) {
							iconJObject = (JSONObject) links.get(iconKey);
						}
						if (iconJObject == null) {
							//fallback to type_icon
							iconKey = "type_icon";
							if (links.containsKey(iconKey)) {
								iconJObject = (JSONObject) links.get(iconKey);
							}
						}
						if (iconJObject != null) {
							String iconUrl = (String) iconJObject.get("href");
							if (!StringUtil.isEmpty(iconUrl)) {
								result.getLinks().add("icon", iconUrl);
							}
						}								
					}
					
					//possible remoteUrl
					if (!result.getLinks().containsKey("remoteUrl") && jsonObject.containsKey("work_item_urls")) {
						JSONObject wiUrls = (JSONObject) jsonObject.get("work_item_urls");
						if (wiUrls.containsKey(result.getEventId())) {
							result.getLinks().add("remoteUrl", 
									(String) wiUrls.get(result.getEventId()));
						}
					}
				}
			}
			
			return result;
		} catch (ParseException pe) {
			throw new InternalServerErrorException(pe);
		}		
	}
	
	//execute a eventQ query
	public String executeEventQQuery(Invocation.Builder clientBuilder, String query) {			
		// The query text is sent as a plain-text POST body and the whole response body is returned
		// as a string for the callers to parse as JSON.
		Invocation invocation = clientBuilder.buildPost(Entity.text(query));
		String queryResult = invocation.invoke(String.class);
		
		return queryResult;		
	}

	@SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
	public ObjectSummaryEntity toObjectSummaryEntity(JSONObject item) {
		// The type decides which fields are read. Each supported type maps to its own status, URL
		// and custom-data fields, and an unknown type only gets the common fields.
		String eventqId = (String) item.get("_id");
		String type = (String)item.get("_type");
		
		String descriptionFieldName = getDescriptionFieldName(type);
		String description = descriptionFieldName==null ? null :(String) item.get(descriptionFieldName);
		
		String titleFieldName = getTitleFieldName(type);
		String title = titleFieldName==null ? null : (String) item.get(titleFieldName);
		
		String createdBy = (String)item.get("created_by");
		
		Date createdDate = getCreatedDate(item);
						
		String updatedAtStr = (String) item.get("updated_at");
		Date updatedAt = null;
		try {
			updatedAt = parse(updatedAtStr);
		} catch (java.text.ParseException e) {
			updatedAt = null;
		}
		
		String tfId = null;
		String remoteId = null;
		String remoteUrlName = "remoteUrl";
		String remoteUrl = null;
		
		String status = null; //client display
		String statusClass = null;
		String statusFieldName = null;
		String statusClassFieldName = null;
		Map<String, String> customData = new LinkedHashMap<String, String>();
		boolean isDeleted = false;
		boolean isPhantom = false;
		Map<String, String> otherLinks = new HashMap<String, String>();
		
		// Commit summaries use revision_number as the remote id, take their tf id from
		// ctf_item.ctf_id and link through ctf_commit_url.
		if (type.equals("CommitSummary")) {
			JSONObject ctfItem = (JSONObject) item.get("ctf_item");
			if (ctfItem != null) {
				tfId = (String) ctfItem.get("ctf_id");
			}
			
			remoteId = (String) item.get("revision_number");
			
			remoteUrlName = "ctf_commit_url";
			remoteUrl = (String) item.get(remoteUrlName);
		} else {
			remoteId = (String) item.get("remote_id");
			
			if (type.equals("WorkItemSummary")) {
				//default fields:  deleted, closed, remote_id, priority 
				
				if (AssociationsUtil.isTfArtifactId(remoteId)) {
					// A work item whose remote id is an artifact id uses it as its tf id and gets
					// no open or closed status from this item.
					tfId = remoteId;
				} else {
					// The closed flag maps true to "Closed"/"Close" and false to "Open"/"Open".
					// These values are kept even when status fields are read later, because that
					// step only fills nulls.
					if (item.containsKey("closed")) {
						boolean isClosed = (Boolean) item.get("closed");
						statusClass = isClosed ? "Close" : "Open";		
						status = isClosed ? "Closed" : "Open";		
					}
				}
				
				if (item.containsKey("priority")) {
					Object obj = item.get("priority");
					if (obj != null) {
						customData.put("priority", obj.toString());
					}
				}
				
				if (item.containsKey("deleted")) {
					isDeleted = (Boolean) item.get("deleted");
				}					
			} else if (type.equals("BuildSummary")) {
				
				statusFieldName = "status_name";
				statusClassFieldName = "status_type";	
				remoteUrlName = "build_url";
				remoteUrl = (String) item.get(remoteUrlName);
				
				if (item.containsKey("test_results_url")) {
					otherLinks.put("testResults", (String) item.get("test_results_url"));
				}
				
				//custom data
				if (item.containsKey("duration")) {
					Object obj = item.get("duration");
					if (obj != null) {
						customData.put("duration", obj.toString());
					}
				}
				
				// Test counts are copied under their full property names, for example
				// test_results_failed_count.
				String[] testStatuses = new String[] {"failed", "ignored", "passed"};
				for (String testStatus : testStatuses) {
					String propertyName = "test_results_" + testStatus + "_count";
					if (item.containsKey(propertyName)) {
						Object obj = item.get(propertyName);
						if (obj != null) {
							customData.put(propertyName, obj.toString());
						}
					}
				}
										
			} else if (type.equals("ReviewRequestSummary")) {
				statusFieldName = "status_name";
				statusClassFieldName = "status_type";	
				remoteUrlName = "link";
				remoteUrl = (String) item.get(remoteUrlName);
			} else if (type.equals("CustomSummary")) {
				//status fields
				statusFieldName = "status_name";
				statusClassFieldName = "status_type";	
				
				//links
				if (item.containsKey("link_to")) {
					JSONArray linkToItem = (JSONArray) item.get("link_to");
					if (linkToItem != null && linkToItem.size() > 0) {
						remoteUrl = (String) linkToItem.get(0);
						if (linkToItem.size() > 1) {
							remoteUrlName = (String) linkToItem.get(1);
						}
					}
				}
				
				//custom data
				if (item.containsKey("custom_data")) {
					JSONObject customDataJObj = (JSONObject) item.get("custom_data");
					for (Object propertyName : customDataJObj.keySet()) {
						Object obj = customDataJObj.get(propertyName);
						if (obj != null) {
							customData.put(propertyName.toString(), obj.toString());
						}
					}
				}
			}
		}
		
		
		//status
		if (status == null) {
			// Work items set no status field names, so they keep the closed-derived status or stay
			// null.
			status = statusFieldName==null ? null : (String) item.get(statusFieldName);	
		}
		
		if (statusClass == null) {
			statusClass = statusClassFieldName==null ? null : (String) item.get(statusClassFieldName);	
		}
		
		if (item.containsKey("settled")) {
			// An item with settled false is a phantom. Without a settled key the item counts as
			// not phantom.
			isPhantom = !(Boolean) item.get("settled");
		}

		List<String> eventIdList = new ArrayList<String>();
		
		if (item.containsKey("associated_activity_summary_ids")) {
			JSONArray eventIds = (JSONArray) item.get("associated_activity_summary_ids");
		
			for (Object eventIdObj : eventIds) {
				eventIdList.add((String) eventIdObj);
			}			
		}
		
		//convert list to array
		String[] eventIdArray = eventIdList.toArray(new String[0]);
		
		//construct return object
		
		ObjectSummaryEntity entity = 
				new ObjectSummaryEntity(StringUtil.isEmpty(tfId) ? eventqId : tfId,
				title, createdBy, null,
				createdDate, updatedAt, -1,
				description, status, statusClass, 
				type,
				null, false, null);
		
		// These setters run after construction because the constructor takes only the chosen
		// display id, while both the tf id and the EventQ id are kept separately.
		entity.setDeleted(isDeleted);
		entity.setPhantom(isPhantom);
		entity.setTeamForgeId(tfId);
		entity.setEventId(eventqId);
		entity.setRemoteId(remoteId);
		
		if (!StringUtil.isEmpty(remoteUrl)) {
			entity.getLinks().add("remoteUrl", remoteUrl);
		}
		
		//other links like test results
		if (!otherLinks.isEmpty()) {
			for (String linkName : otherLinks.keySet()) {
				entity.getLinks().add(linkName, otherLinks.get(linkName));
			}
		}
		
		//the specific naming of custom data properties depends on object type.
		if (!customData.isEmpty()) {
			for (Map.Entry<String, String> entry : customData.entrySet()) {
				entity.getCustomData().put(entry.getKey(), entry.getValue());
			}
		}
		
		entity.setAssociatedEventIds(eventIdArray);
		
		return entity;
	}
	
	@SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
	private void reconcile(ObjectSummaryEntity existingEntity,	ObjectSummaryEntity newEntity) {

		// Also returns when both arguments are the same object, so an entity is never merged into
		// itself.
		if (existingEntity == null || newEntity == null || existingEntity == newEntity) {
			return;
		}
		
		//prefer to copy if missing
		if (StringUtil.isEmpty(existingEntity.getCreatedBy())) {
			existingEntity.setCreatedBy(newEntity.getCreatedBy());
		}
		if (StringUtil.isEmpty(existingEntity.getCreatedByFullName())) {
			existingEntity.setCreatedByFullName(newEntity.getCreatedByFullName());
		}
		if (existingEntity.getCreatedDate() == null) {
			existingEntity.setCreatedDate(newEntity.getCreatedDate());
		}
		if (StringUtil.isEmpty(existingEntity.getDescription())) {
			existingEntity.setDescription(newEntity.getDescription());
		}
		if (existingEntity.getLastModifiedDate() == null) {
			existingEntity.setLastModifiedDate(newEntity.getLastModifiedDate());
		}
		if (StringUtil.isEmpty(existingEntity.getObjectTypeSourceName())) {
			existingEntity.setObjectTypeSourceName(newEntity.getObjectTypeSourceName());
		}
		if (StringUtil.isEmpty(existingEntity.getStatus())) {
			existingEntity.setStatus(newEntity.getStatus());
		}
		if (StringUtil.isEmpty(existingEntity.getStatusClass())) {
			existingEntity.setStatusClass(newEntity.getStatusClass());
		}
		if (StringUtil.isEmpty(existingEntity.getRemoteId())) {
			existingEntity.setRemoteId(newEntity.getRemoteId());
		}
		if (StringUtil.isEmpty(existingEntity.getTeamForgeId())) {
			existingEntity.setTeamForgeId(newEntity.getTeamForgeId());
		}
		
		//prefer eventIds from new object
		existingEntity.setEventId(newEntity.getEventId());
		// Event id and association ids are always replaced, so a later includeAssociations call
		// uses the new object's association list.
		existingEntity.setAssociatedEventIds(newEntity.getAssociatedEventIds());
			
		//copy missing links
		LinkMap existingLinks = existingEntity.getLinks();
		LinkMap newLinks = newEntity.getLinks();
		
		// Existing links win; only link names missing from the existing entity are copied.
		if (existingLinks != null && newLinks != null) {
			for (String linkkey : newLinks.keySet()) {
				if (!existingLinks.containsKey(linkkey)) {
					Link link = newLinks.get(linkkey);
					if (link != null) {
						existingLinks.add(linkkey, link);
					}
						
				}				
			}
		}
		
	}	

	//fallback to various properties
	public Date getCreatedDate(JSONObject item) {
		String createdDateStr = null;
		// The first key present wins, even when its value is empty, in which case no date is
		// returned.
		if (item.containsKey("creation_time")) {
			createdDateStr = (String) item.get("creation_time");
		} else if (item.containsKey("time_created")) {
			createdDateStr = (String) item.get("time_created");
		} else if (item.containsKey("created_at")) {
			createdDateStr = (String) item.get("created_at");
		}
	
		Date createdDate = null;
		if (!StringUtil.isEmpty(createdDateStr)) {
			try {
				// An unparseable date becomes null instead of failing the whole conversion.
				createdDate = parse(createdDateStr);
			} catch (java.text.ParseException e) {
				createdDate = null;
			}
		}
		return createdDate;
	}

	/**
	 * Commits keep their text in message, and the other listed types in description. Any other
	 * type gets null, so toObjectSummaryEntity leaves the description empty.
	 */
	public static String getDescriptionFieldName(String activityType) {
		String result = null;
		if ("WorkItemSummary".equals(activityType)
				|| "ReviewRequestSummary".equals(activityType)
				|| "CustomSummary".equals(activityType)) {
			result = "description";
		} else if ("CommitSummary".equals(activityType)) {
			result = "message";
		}
		return result;
	}
	
	/**
	 * Only work items and review requests have a title field; others get a null title.
	 */
	public static String getTitleFieldName(String activityType) {
		String result = null;
		if ("WorkItemSummary".equals(activityType)
				|| "ReviewRequestSummary".equals(activityType)) {
			result = "summary";
		} 
		return result;
	}
	
	/**
	 * eventQ dates have the timezone as <b>"+HH:mm"</b>,
	 * so we parse it to <b>"+HHmm"</b> (with no <b>":"</b>) as {@link SimpleDateFormat}
	 * does not work with <b>"+HH:mm"</b>. 
	 * @param dateString e.g. 2019-01-10T03:52:16.884+01:00
	 * @return date
	 */
	private static Date parse(String dateString)
			throws java.text.ParseException {
		Date date = null;
		
		if(dateString != null) {
			
			/*
			 * replace("T", " "). Ex: 2019-01-10T03:52:16.884+00:00 -> 2019-01-10 03:52:16.884+00:00
			 */
			String parseableDate = dateString.replaceFirst("T", " ");
			
			/*
			 * Check if date has timezone in the format "-HH:mm" or "+HH:mm" at the end or ends with "Z" (zulu)
			 */
			if(parseableDate.endsWith("Z")) {
				// Zulu time becomes an explicit zero offset: "2019-01-10T03:52:16Z" turns into
				// "2019-01-10 03:52:16+0000".
				parseableDate = parseableDate.replace("Z", "+0000");
			} else {
				// For a negative offset no plus sign exists, so the last minus is taken. This is
				// the offset sign, because it comes after the date's dashes: "...16-05:00" turns
				// into "...16-0500".
				int index = parseableDate.lastIndexOf("+");
				if(index == -1) {
					index = parseableDate.lastIndexOf("-");
				}
				if(index != -1) {
					parseableDate = parseableDate.substring(0, index) + parseableDate.substring(index).replaceFirst(":", "");
				}				
			}
						
			/*
			 * "+HH:mm" has been changed in the previous step to "+HHmm", format it as SimpleDateFormat.
			 */
			if(parseableDate.indexOf(".") == -1) {
				// The dot test chooses between the two patterns, so dates with and without
				// fractional seconds both parse; a string matching neither throws ParseException
				// to the caller.
				date = new SimpleDateFormat(DATE_FORMAT).parse(parseableDate);
			} else {
				date = new SimpleDateFormat(DATE_FORMAT_WITH_MS).parse(parseableDate);
			}
		}
		
		return date;
	}
	
}
