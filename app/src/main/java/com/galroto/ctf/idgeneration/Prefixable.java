package com.galroto.ctf.idgeneration;

/**
 * An object whose id starts with a fixed prefix naming its kind, e.g. "topc" for a topic id such
 * as "topc1001". {@link StringSequenceGenerator} builds the ids of new entities from it.
 */
public interface Prefixable {

    /**
     * @return the prefix of the ids of this kind of object, or null if there is none
     */
    String getPrefix();
}
