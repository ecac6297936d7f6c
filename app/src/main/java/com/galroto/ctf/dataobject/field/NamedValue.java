package com.galroto.ctf.dataobject.field;

/**
 * A name and a value of a workflow transition, such as an allowed role (role id as name, role title
 * as value). It is a {@link com.jalvinex.sf.server.types.NamedValue}, so it can be used wherever
 * that type is expected.
 */
public class NamedValue extends com.jalvinex.sf.server.types.NamedValue {

    private static final long serialVersionUID = 1L;

    public NamedValue() {
    }
}
