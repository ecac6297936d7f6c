package com.galroto.ctf.base.util;

import com.galroto.ctf.base.SfSystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns serializable objects into bytes for storing in the database, and back.
 */
public final class ObjectMarshalingUtil {

    private ObjectMarshalingUtil() {
    }

    /**
     * @param object a serializable object (may be <code>null</code>)
     * @return the serialized form of the object
     */
    public static byte[] marshalObject(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new SfSystemException("Unable to marshal object", e);
        }
        return bytes.toByteArray();
    }

    /**
     * @param data bytes made by {@link #marshalObject(Object)}
     * @return the object read back; <code>null</code> for <code>null</code> data
     */
    public static Object unmarshalObject(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SfSystemException("Unable to unmarshal object", e);
        }
    }
}
