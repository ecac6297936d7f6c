/*
 * Describes the SshKey properties a client may name for sorting and field access. Each constant
 * binds a field name, a null-safe getter, and a string-based comparator built once. Unlike the
 * user and group fields, neither a legacy filter nor a common field is attached, so
 * getLegacyFilterField and getMercuryField return null for both. forValue looks names up in a
 * static map filled after the constants exist, returning null for unknown names.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.galroto.ctf.saturn.client.apps.comparators.GenericComparator;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum SshKeyField implements Field<SshKey> {

    Key("key", new KeyGet(), SortHelper.getStringComparator()),
    Fingerprint("fingerprint", new FingerprintGet(), SortHelper.getStringComparator());

    private String mFieldName;
    private Comparator<SshKey> mComparator;
    private Function<SshKey, ?> mGetFunction;

    /**
     * Populated in the static block, since constructors run before static fields are set.
     */
    private static final Map<String, SshKeyField> smMapping = new HashMap<String, SshKeyField>();

    static {
        for (SshKeyField f : values())
            smMapping.put(f.getFieldName(), f);
    }

    /**
     * Takes no filter arguments, matching the null returns below.
     */
    private <R extends Comparable<R>> SshKeyField(String fieldName, Function<SshKey, R> getFunction,
                                                  Comparator<? super R> delegate) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
        mComparator = new GenericComparator<SshKey, R>(getFunction, delegate);
    }

    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Comparator<SshKey> getComparator() {
        return mComparator;
    }

    @Override
    public Filterable getLegacyFilterField() {
        return null;
    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        return null;
    }

    @Override
    public Object get(SshKey instance) {
        return mGetFunction.apply(instance);
    }

    @JsonCreator
    public static SshKeyField forValue(String value) {
        // Case-sensitive: "key" gives Key, "Key" gives null.
        return smMapping.get(value);
    }

    private static final class KeyGet implements Function<SshKey, String> {
        @Override
        public String apply(SshKey input) {
            // A null key object yields null.
            return (input != null) ? input.getKey() : null;
        }
    }

    private static final class FingerprintGet implements Function<SshKey, String> {
        @Override
        public String apply(SshKey input) {
            return (input != null) ? input.getFingerprint() : null;
        }
    }
}
