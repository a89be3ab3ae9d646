/*
 * Derives database column metadata from classes whose public static String fields carry the Column
 * annotation. fill reflects over a class once and caches two parallel lists keyed by canonical
 * class name: the exported column names and, at the same index, a ColumnReader that uses the
 * Cursor getter matching that column's declared type. getColumns and getColumnReaders call fill
 * first, so callers need no setup step. buildCreateTableSql walks the same annotations on its own,
 * without the cache, to produce SQLite DDL.
 */
package com.miui.player.content;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.xiaomi.music.util.MusicLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ColumnCenter {
    static final String TAG = "ColumnCenter";

    /**
     * Both maps are read and written only inside synchronized (sCache), so the names and readers
     * for a key change together.
     */
    private static final Map<String, List<String>> sCache = new ArrayMap<String, List<String>>();
    private static final Map<String, List<ColumnReader>> sReaderCache = new ArrayMap<String, List<ColumnReader>>();
    private static final List<String> EMPTY = Arrays.asList();
    private static final List<ColumnReader> EMPTY_READER = Arrays.asList();

    /**
     * Reads one column of the cursor's current row and returns the boxed result of the matching
     * Cursor getter.
     */
    public interface ColumnReader {
        Object read(Cursor cr, int idx);
    }

    public static final ColumnReader INT_READER = new ColumnReader() {
        public Object read(Cursor cr, int idx) {
            return cr.getInt(idx);
        }
    };

    public static final ColumnReader LONG_READER = new ColumnReader() {
        public Object read(Cursor cr, int idx) {
            return cr.getLong(idx);
        }
    };

    public static final ColumnReader DOUBLE_READER = new ColumnReader() {
        public Object read(Cursor cr, int idx) {
            return cr.getDouble(idx);
        }
    };

    public static final ColumnReader FLOAT_READER = new ColumnReader() {
        public Object read(Cursor cr, int idx) {
            return cr.getFloat(idx);
        }
    };

    public static final ColumnReader TEXT_READER = new ColumnReader() {
        public Object read(Cursor cr, int idx) {
            return cr.getString(idx);
        }
    };

    public static final ColumnReader BLOB_READER = new ColumnReader() {
        public Object read(Cursor cr, int idx) {
            return cr.getBlob(idx);
        }
    };

    private static String key(Class<?> clz) {
        return clz.getCanonicalName();
    }

    /**
     * Returns the cached unmodifiable name list in getFields order, or the shared empty list when
     * the class exports nothing.
     */
    public static List<String> getColumns(Class<?> clz) {
        fill(clz);
        synchronized (sCache) {
            return sCache.get(key(clz));
        }
    }

    /**
     * Maps names to readers through the parallel lists: with columns [id, title] and readers
     * [LONG_READER, TEXT_READER], desired [title] yields [TEXT_READER]. A null desiredColumns
     * returns the whole reader list. Each desired name must be an exported column, because indexOf
     * gives -1 otherwise and the get throws.
     */
    public static List<ColumnReader> getColumnReaders(Class<?> clz, List<String> desiredColumns) {
        fill(clz);
        final String key = key(clz);
        List<String> clazzColumns;
        List<ColumnReader> clazzReaders;
        synchronized (sCache) {
            if (desiredColumns == null) {
                return sReaderCache.get(key);
            } else {
                clazzColumns = sCache.get(key);
                clazzReaders = sReaderCache.get(key);
            }
        }

        List<ColumnReader> res = Lists.newArrayList();
        for (String column : desiredColumns) {
            res.add(clazzReaders.get(clazzColumns.indexOf(column)));
        }
        return res;
    }

    /**
     * Uses every public field with a Column annotation, whether or not it is exported or hidden.
     * ID = "id" typed TEXT with primaryKey, plus N = "n" typed LONG with allowNull false, gives
     * CREATE TABLE IF NOT EXISTS t(id TEXT PRIMARY KEY,n INTEGER NOT NULL);
     */
    public static String buildCreateTableSql(String table, Class<?> clz) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(table);
        sb.append('(');
        Field[] fields = clz.getFields();
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            // name
            String val = null;
            // Any failure reading the value, including an instance field or a non-String value, is
            // rethrown as IllegalArgumentException.
            try {
                val = (String) field.get(null);
            } catch (Exception e) {
                throw new IllegalArgumentException("Field must be static, public, field=" + field.getName());
            }
            if (TextUtils.isEmpty(val)) {
                throw new IllegalArgumentException("Field must be non-null, field=" + field.getName()+", val="+val);
            }
            sb.append(val).append(' ');
            // type
            sb.append(getTypeText(column.type()));
            if (column.primaryKey()) {
                sb.append(" PRIMARY KEY");
            }
            if (!column.allowNull()) {
            	sb.append(" NOT NULL");
            }
            sb.append(',');
        }
        // Drops the comma after the last column. With no annotated fields the builder ends in '('
        // and yields an empty column list.
        int idx = sb.length() - 1;
        if (sb.charAt(idx) == ',') {
            sb.deleteCharAt(idx);
        }
        sb.append(')').append(';');
        return sb.toString();
    }

    /**
     * INT and LONG both become INTEGER, and FLOAT and DOUBLE both become FLOAT. parseReader keeps
     * them apart, so reads still use the Java width.
     */
    private static String getTypeText(Column.Type type) {
        switch (type) {
            case TEXT:
                return "TEXT";
            case INT:
            case LONG:
                return "INTEGER";
            case FLOAT:
            case DOUBLE:
                return "FLOAT";
            case BLOB:
                return "BLOB";
            default:
                throw new IllegalArgumentException("bad type, type=" + type);
        }
    }

    /**
     * Checks and stores under the lock but parses outside it, so two threads may parse one class
     * at once; the later put replaces the first with an equal result.
     */
    private static void fill(Class<?> clz) {
        final String key = key(clz);
        synchronized (sCache) {
            if (sCache.containsKey(key)) {
                return;
            }
        }
        final Pair<List<String>, List<ColumnReader>> ret = parse(clz);

        synchronized (sCache) {
            if (ret == null) {
                sCache.put(key, EMPTY);
                sReaderCache.put(key, EMPTY_READER);
            } else {
                sCache.put(key, Collections.unmodifiableList(ret.first));
                sReaderCache.put(key, Collections.unmodifiableList(ret.second));
            }
        }
    }

    /**
     * Returns null when there are no public fields or no exported columns, and fill turns that
     * into the shared empty lists.
     */
    private static Pair<List<String>, List<ColumnReader>> parse(Class<?> clz) {
        Field[] fields = clz.getFields();
        if (fields == null || fields.length == 0) {
            return null;
        }
        List<String> hiddenColumns = Lists.newArrayList();
        // A public field named HIDDEN_COLUMNS that holds a String[] lists column values to leave
        // out. Only the first such field is read, and a value of any other type is ignored.
        for(Field f : fields){
            if("HIDDEN_COLUMNS".equals(f.getName())){
                try {
                    Object val = f.get(null);
                    if(val instanceof String[]) {
                        hiddenColumns.addAll(Arrays.asList((String[])val));
                    }
                } catch (IllegalAccessException e) {
                    MusicLog.e(TAG, "clz=" + clz, e);
                } catch (IllegalArgumentException e) {
                    MusicLog.e(TAG, "clz=" + clz, e);
                }
                break;
            }
        }

        List<String> columns = Lists.newArrayList();
        List<ColumnReader> columnReaders = Lists.newArrayList();
        for (int i = 0; i < fields.length; i++) {
            try {
                // Compares the field's value, not its name, so a hidden entry must equal the
                // column string itself.
                if (!hiddenColumns.isEmpty() && hiddenColumns.contains(fields[i].get(null)))
                    continue;
                Column c = fields[i].getAnnotation(Column.class);
                // Name and reader are added together, so index i in both lists describes the same
                // column.
                if (c != null && c.export()) {
                    columns.add((String) fields[i].get(null));
                    columnReaders.add(parseReader(c.type()));
                }
            } catch (IllegalAccessException e) {
                MusicLog.e(TAG, "fields name=" + fields[i].getName(), e);
            } catch (IllegalArgumentException e) {
                MusicLog.e(TAG, "fields name=" + fields[i].getName(), e);
            }
        }
        return columns.isEmpty() ? null : Pair.create(columns, columnReaders);
    }

    private static ColumnReader parseReader(Column.Type type) {
        switch (type) {
            case TEXT:
                return TEXT_READER;
            case INT:
                return INT_READER;
            case LONG:
                return LONG_READER;
            case FLOAT:
                return FLOAT_READER;
            case DOUBLE:
                return DOUBLE_READER;
            case BLOB:
                return BLOB_READER;
            default:
                throw new IllegalArgumentException("bad type, type=" + type);
        }
    }

}
