/*
 * Serializable holder for one stored message: an id, the name of its queue, a creation date and a
 * content object, filled either through one of three constructors or through the setters.
 */
package com.galroto.ctf.dataobject.storedmessage;

import java.io.Serializable;
import java.util.Date;

public class StoredMessageData implements Serializable {

	private static final long serialVersionUID = 7532379547460657630L;
	private String id;
	private String mQueue; // The queue it belongs to.
	private Date mDateCreated; // The date it was added.
	private Object mContent; // The Content


	public StoredMessageData() {
		super();
	}

	public StoredMessageData( String id, byte[] content ) {
		this.id = id;
		this.mContent = content;
	}


	/**
	 * The long is passed to Date(long), so it is read as milliseconds since the epoch and becomes
	 * the creation date returned by getDateCreated.
	 */
	public StoredMessageData( String id, byte[] content, String queue, long expiration ) {
		this.id = id;
		this.mContent = content;
		this.mQueue = queue;
		this.mDateCreated = new Date( expiration );
	}

	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public String getQueue() {
		return mQueue;
	}

	public void setQueue( String queue ) {
		this.mQueue = queue;
	}

	public Date getDateCreated() {
		return mDateCreated;
	}

	public void setDateCreated( Date dateCreated ) {
		this.mDateCreated = dateCreated;
	}

	public Object getContent() {
		return mContent;
	}

	public void setContent( Object content ) {
		this.mContent = content;
	}

}
