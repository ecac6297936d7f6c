/*
 * JPA static metamodel for DigestEntry, giving typed Criteria access to its six persistent
 * attributes; the provider fills these fields at startup.
 */
package com.galroto.ctf.messaging.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DigestEntry.class)
public abstract class DigestEntry_ {
	/**
	 * entryData and sourceData are raw byte arrays, stored as given to the repository's create.
	 */
	public static volatile SingularAttribute<DigestEntry, byte[]> entryData;
	public static volatile SingularAttribute<DigestEntry, String> id;
	public static volatile SingularAttribute<DigestEntry, byte[]> sourceData;
	public static volatile SingularAttribute<DigestEntry, String> userId;
	public static volatile SingularAttribute<DigestEntry, String> projectId;
	public static volatile SingularAttribute<DigestEntry, String> applicationName;
}
