package com.galroto.ctf.common.server.types;

import java.io.Serializable;

/**
 * Type of the objects ids are generated for, in the newer service layer.
 */
public final class ObjectType implements Serializable {

    private static final long serialVersionUID = 1L;
}
