/*
 * Pairs a preference value with an integer type code that says how the value is stored as text and
 * read back. Factories choose the type from a Java primitive or from an instanceof check, and
 * reuse shared instances for true, false and the null string and null string-set cases.
 * encodeValue produces the text kept in the storage table, writing string sets as JSON, and
 * decodeValue followed by build reverses it. equals compares type and value, so the same number as
 * INT and as LONG counts as two different values.
 */
package com.miui.player.content.preference;

import com.google.common.collect.Sets;
import com.xiaomi.music.parser.JSON;

import java.util.List;
import java.util.Set;

/*package*/final class PreferenceObj {
    
    // 在DB等地方的类型取值.
    public interface Type {
        /**
         * These codes are persisted in the type column, so renumbering them would make existing
         * rows decode as another type or fail.
         */
        int INT = 1;
        int LONG = 2;
        int FLOAT = 3;
        int STRING = 4;
        int STRING_SET = 5;
        int BOOLEAN = 6;
    }

    /**
     * Shared typed nulls: a null string or set still records its type, and each null of a type is
     * one instance.
     */
    private static final PreferenceObj sString_null = new PreferenceObj(null, Type.STRING);
    private static final PreferenceObj sStringSet_null = new PreferenceObj(null, Type.STRING_SET);
    private static final PreferenceObj sTrue = new PreferenceObj(Boolean.TRUE, Type.BOOLEAN);
    private static final PreferenceObj sFalse = new PreferenceObj(Boolean.FALSE, Type.BOOLEAN);

    public static PreferenceObj from(boolean v) {
        return v ? sTrue : sFalse;
    }

    public static PreferenceObj from(int v) {
        return new PreferenceObj(v, Type.INT);
    }

    public static PreferenceObj from(long v) {
        return new PreferenceObj(v, Type.LONG);
    }

    public static PreferenceObj from(float v) {
        return new PreferenceObj(v, Type.FLOAT);
    }

    public static PreferenceObj fromString(String v) {
        return v != null ? new PreferenceObj(v, Type.STRING) : sString_null;
    }

    public static PreferenceObj fromStringSet(Set<String> v) {
        return v != null ? new PreferenceObj(v, Type.STRING_SET) : sStringSet_null;
    }

    /**
     * Routes through the factories, so decoded booleans and null strings or sets become the shared
     * instances; a value whose class does not match the type code fails the cast.
     */
    public static PreferenceObj build(Object value, int type) {
        switch (type) {
            case Type.BOOLEAN:
                return PreferenceObj.from((boolean) value);
            case Type.INT:
                return PreferenceObj.from((int) value);
            case Type.LONG:
                return PreferenceObj.from((long) value);
            case Type.FLOAT:
                return PreferenceObj.from((float) value);
            case Type.STRING:
                return PreferenceObj.fromString((String) value);
            case Type.STRING_SET:
                //noinspection unchecked
                return PreferenceObj.fromStringSet((Set) value);
            default:
                throw new IllegalArgumentException("bad type, type=" + type);
        }
    }

    public static PreferenceObj nullString() {
        return sString_null;
    }

    public static PreferenceObj nullStringSet() {
        return sStringSet_null;
    }

    /**
     * Used for values read from SharedPreferences: any Set is tagged STRING_SET without checking
     * its elements, and an unsupported class yields null so the caller can skip it.
     */
    public static PreferenceObj guess(Object value) {
        if (value instanceof Integer) {
            return new PreferenceObj(value, Type.INT);
        } else if (value instanceof Long) {
            return new PreferenceObj(value, Type.LONG);
        } else if (value instanceof Float) {
            return new PreferenceObj(value, Type.FLOAT);
        } else if (value instanceof Boolean) {
            return new PreferenceObj(value, Type.BOOLEAN);
        } else if (value instanceof String) {
            return new PreferenceObj(value, Type.STRING);
        } else if (value instanceof Set) {
            //noinspection unchecked
            return new PreferenceObj(value, Type.STRING_SET);
        } else {
            return null;
        }
    }
    
    public final Object value;
    public final int type;
    
    private PreferenceObj(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Non-set values use String.valueOf, so true becomes true and 1.5f becomes 1.5; a null non-set
     * value stays null and leaves the column null.
     */
    public String encodeValue() {
        if (type == Type.STRING_SET) {
            return JSON.stringify(value);
        } else {
            return value != null ? String.valueOf(value) : null;
        }
    }

    /**
     * Numeric types throw NumberFormatException on null or bad text, while Boolean.valueOf returns
     * false for any text other than true in any case.
     */
    public static Object decodeValue(String value, int type) {
        switch (type) {
            case Type.BOOLEAN:
                return Boolean.valueOf(value);
            case Type.INT:
                return Integer.valueOf(value);
            case Type.LONG:
                return Long.valueOf(value);
            case Type.FLOAT:
                return Float.valueOf(value);
            case Type.STRING:
                return value;
            case Type.STRING_SET: {
                List list = JSON.parseArray(value, String.class /* array item type */);
                // Unparseable set text yields null, which build turns into the shared null
                // string-set instance.
                if (list == null) {
                    return null;
                }
                return Sets.newHashSet(list);
            }
            default:
                throw new IllegalArgumentException("bad type, type=" + type);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PreferenceObj)) {
            return false;
        }
        PreferenceObj po = (PreferenceObj)o;
        if (this.type != po.type) {
            return false;
        }
        if (value == null) {
            return po.value == null;
        } else {
            return value.equals(po.value);
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the value, which stays consistent with equals because equal objects always
        // hold equal values.
        return value != null ? value.hashCode() : 0;
    }
}
