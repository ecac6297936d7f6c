package com.galroto.ctf.common.util;

import com.jalvinex.sf.server.services.storedmessage.MessageDeserializationException;
import com.jalvinex.sf.server.services.storedmessage.MessageSerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Turns objects into bytes and back with Java serialization, for messages kept in the database.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    /**
     * @param object the object, serializable; may be null
     * @return its serialized form
     * @throws MessageSerializationException if the object cannot be serialized
     */
    public static byte[] serialize(Object object) throws MessageSerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new MessageSerializationException("Cannot serialize " + object, e);
        }
        return bytes.toByteArray();
    }

    /**
     * @param bytes the serialized form of an object
     * @return the object, null for null or no bytes
     * @throws MessageDeserializationException if the bytes hold no object of a known class
     */
    public static Object materialize(byte[] bytes) throws MessageDeserializationException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new MessageDeserializationException("Cannot deserialize a stored object", e);
        }
    }

    /**
     * Resolves classes through the class loader of the current thread first, so classes of
     * deployed modules are found.
     */
    private static final class ContextObjectInputStream extends ObjectInputStream {

        ContextObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }
}
