package com.galroto.ctf.ejb.generator;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.server.types.ObjectType;
import com.jalvinex.sf.server.common.DataSource;


import javax.enterprise.context.Dependent;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Generates ids from the database sequences. The surrogate ids of a table come from its sequence
 * "&lt;table&gt;_key_seq".
 */
@Dependent
public class SequenceIdGenerator {

    /** Suffix of the name of a table's key sequence. */
    private static final String KEY_SEQUENCE_SUFFIX = "_key_seq";

    /** A table name: letters, digits and underscores. */
    private static final String TABLE_NAME_PATTERN = "[A-Za-z][A-Za-z0-9_]*";

    @PersistenceContext(unitName = "ctf-model")
    private EntityManager entityManager;

    /**
     * @param objectType the type of the new object
     * @return a new id of the type
     * @throws SfSystemException always: the object type of this layer carries no name or prefix
     *         to generate an id from
     */
    public String generateId(ObjectType objectType) {
        throw new SfSystemException("The object type carries no name to generate an id for: " + objectType);
    }

    /**
     * @param tableName the table, e.g. "sfuser"
     * @return the next surrogate id of the table, from its key sequence
     * @throws SfSystemException if the name is no table name or the sequence cannot be read
     */
    public int generateSurrogateId(String tableName) {
        if (tableName == null || !tableName.matches(TABLE_NAME_PATTERN)) {
            throw new SfSystemException("Not a table name: " + tableName);
        }
        String sequenceName = tableName + KEY_SEQUENCE_SUFFIX;
        Object nextValue;
        if ("Oracle".equals(DataSource.getDatabaseType())) {
            // A sequence is named in the statement; the name was checked above.
            nextValue = entityManager.createNativeQuery("SELECT " + sequenceName + ".NEXTVAL FROM dual")
                    .getSingleResult();
        } else {
            nextValue = entityManager.createNativeQuery("SELECT nextval(CAST(?1 AS regclass))")
                    .setParameter(1, sequenceName).getSingleResult();
        }
        return ((Number) nextValue).intValue();
    }
}
