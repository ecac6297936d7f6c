/*
 * JPA static metamodel for StoredMessage, giving typed attribute handles for its sequence, id,
 * content and queue fields; the JPA provider fills these fields at runtime.
 */
package com.galroto.ctf.storedmessage;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StoredMessage.class)
public abstract class StoredMessage_
{
	public static volatile SingularAttribute<StoredMessage, Long> sequence;
	public static volatile SingularAttribute<StoredMessage, String> id;
	public static volatile SingularAttribute<StoredMessage, byte[]> content;
	public static volatile SingularAttribute<StoredMessage, String> queue;


}
