package com.galroto.ctf.idgeneration;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerationException;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

/**
 * Generates the string ids of new entities: the prefix of the entity ({@link Prefixable}) followed
 * by the next value of a database sequence, e.g. "topc1001" from discussion_topic_key_seq. The
 * sequence is named by the parameter "sequence" of the generator:
 *
 * <pre>
 * &#64;GenericGenerator(name = "TOPIC_SEQ",
 *         strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator",
 *         parameters = &#64;Parameter(name = "sequence", value = "discussion_topic_key_seq"))
 * </pre>
 */
public class StringSequenceGenerator implements IdentifierGenerator, Configurable {

    /** The name of the generator parameter naming the sequence. */
    public static final String SEQUENCE_PARAMETER = "sequence";

    /** A sequence name: letters, digits and underscores. */
    private static final String SEQUENCE_NAME_PATTERN = "[A-Za-z][A-Za-z0-9_]*";

    private String sequenceName;

    /** The statement reading the next value of the sequence, in the dialect of the database. */
    private String nextValueSql;

    @Override
    public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
        sequenceName = params.getProperty(SEQUENCE_PARAMETER);
        if (sequenceName == null || !sequenceName.matches(SEQUENCE_NAME_PATTERN)) {
            throw new MappingException("StringSequenceGenerator needs a sequence name in the parameter \""
                    + SEQUENCE_PARAMETER + "\", got: " + sequenceName);
        }
        Dialect dialect = serviceRegistry.getService(JdbcEnvironment.class).getDialect();
        nextValueSql = dialect.getSequenceNextValString(sequenceName);
    }

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
        if (!(object instanceof Prefixable)) {
            throw new IdentifierGenerationException("Entity has no id prefix: " + object.getClass().getName());
        }
        String prefix = ((Prefixable) object).getPrefix();
        if (prefix == null) {
            throw new IdentifierGenerationException("Entity has no id prefix: " + object.getClass().getName());
        }
        return prefix + nextValue(session);
    }

    /**
     * @return the next value of the sequence, read over the connection of the session
     */
    private long nextValue(SharedSessionContractImplementor session) {
        JdbcCoordinator jdbcCoordinator = session.getJdbcCoordinator();
        try {
            PreparedStatement statement = jdbcCoordinator.getStatementPreparer().prepareStatement(nextValueSql);
            try {
                ResultSet resultSet = jdbcCoordinator.getResultSetReturn().extract(statement);
                try {
                    if (!resultSet.next()) {
                        throw new IdentifierGenerationException("Sequence " + sequenceName + " returned no value");
                    }
                    return resultSet.getLong(1);
                } finally {
                    jdbcCoordinator.getLogicalConnection().getResourceRegistry().release(resultSet, statement);
                }
            } finally {
                jdbcCoordinator.getLogicalConnection().getResourceRegistry().release(statement);
                jdbcCoordinator.afterStatementExecution();
            }
        } catch (SQLException e) {
            throw session.getJdbcServices().getSqlExceptionHelper().convert(e,
                    "Cannot read the next value of sequence " + sequenceName, nextValueSql);
        }
    }
}
