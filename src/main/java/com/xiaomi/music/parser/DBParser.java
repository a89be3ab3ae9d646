/*
 * Maps data objects to and from database rows through reflection, using the member holders that
 * ObjectParser provides. serializer builds one ContentValues per object, and deserialize builds
 * one object per cursor row. Both use small per-column Serializer and Deserializer objects, which
 * dispatch on the member's declared type: int, long, float, double, String or byte[]. Any failure,
 * including an unsupported type, surfaces as a RuntimeException.
 */
package com.xiaomi.music.parser;

import android.content.ContentValues;
import android.database.Cursor;

import com.xiaomi.music.util.MusicLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DBParser {
    static final String TAG = "DBParser";

    /**
     * 将数据对象的列表转换为数据库所对应的值列表。
     * 一般是为向数据库插入或更新行所准备。
     *
     * @param dataList 数据对象的列表
     * @param columns 指定的表元素
     * @return 返回数据对象在指定元素上对应的值列表
     */
    public static <T> ContentValues[] serializer(List<T> dataList,
            String[] columns) {
        // This early return keeps get(0) from failing on an empty list.
        if (dataList.isEmpty()) return new ContentValues[0];
        try {
            // The holders come from the first element's class and are then applied to every
            // element of the list.
            final Class<? extends Object> clz = dataList.get(0).getClass();
            Map<String, ObjectParser.MemberHolder> map = ObjectParser.getSerializers(clz);
            List<Serializer> serializerList = new ArrayList<Serializer>();
            // A null columns argument means every serializable member, in the map's iteration
            // order.
            if (columns == null) {
                for (ObjectParser.MemberHolder hold : map.values()) {
                    serializerList.add(new Serializer(hold));
                } // for
            } else {
                for (String key : columns) {
                    final ObjectParser.MemberHolder hold = map.get(key);
                    // A requested column with no matching member is logged and dropped instead of
                    // failing the call.
                    if (hold == null) {
                        MusicLog.w(TAG, "hold is null when serialize, column="
                                + key + ", clz=" + clz);
                        continue;
                    } // if
                    serializerList.add(new Serializer(hold));
                } // for
            } // if
            ContentValues[] values = new ContentValues[dataList.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = new ContentValues();
                for (Serializer serializer : serializerList) {
                    serializer.serialize(dataList.get(i), values[i]);
                } // for
            } // for
            return values;
        } catch (Throwable e) {
            // Reflection and type errors are wrapped unchecked, so callers see one exception kind.
            throw new RuntimeException(e);
        } // catch
    } // serializer

    /**
     * 从数据库Cursor读取数据，转换成数据对象
     *
     * @param clz 数据对象类型
     * @param cursor 数据库Cursor
     * @param columns 对应的数据表的元素
     * @return 返回Cursor中每一行对应的数据对象的列表
     */
    public static <T> List<T> deserialize(Class<T> clz, Cursor cursor,
            String[] columns) {
        // The caller's cursor position is saved here and restored in finally, even when
        // deserialization throws.
        int lastPosition = cursor.getPosition();
        try {
            if (columns == null) {
                // By default every cursor column is mapped; columns without a matching member are
                // skipped by the loop below.
                columns = cursor.getColumnNames();
            } // if
            Map<String, ObjectParser.MemberHolder> map = ObjectParser
                    .getDeserializers(clz);
            List<Deserializer> deserializerList = new ArrayList<Deserializer>();
            for (String key : columns) {
                ObjectParser.MemberHolder hold = map.get(key);
                if (hold == null) {
                    MusicLog.w(TAG, "hold is null when deserialize, column="
                            + key + ", clz=" + clz);
                    continue;
                } // if
                // A member name that is explicitly requested but absent from the cursor throws
                // here, unlike a column with no member, which is only logged.
                int index = cursor.getColumnIndex(key);
                if (index == -1) {
                    throw new IllegalArgumentException(
                            "cursor music contain the column, column=" + key);
                } // if
                deserializerList.add(new Deserializer(index, hold));
            } // for
            // Math.max guards against a negative count being used as the initial capacity.
            List<T> result = new ArrayList<T>(Math.max(0, cursor.getCount()));
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                    .moveToNext()) {
                // Each row needs an accessible no-argument constructor on clz.
                T data = clz.newInstance();
                for (Deserializer deserializer : deserializerList) {
                    deserializer.deserialize(data, cursor);
                } // for
                result.add(data);
            } // for
            return result;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            cursor.moveToPosition(lastPosition);
        } // finally
    } // deserialize

    /**
     * Pairs a member holder with a cursor column index that is resolved once, before the row loop.
     */
    static final class Deserializer {
        final ObjectParser.MemberHolder holder;
        final int index;

        public Deserializer(int index, ObjectParser.MemberHolder holder) {
            this.holder = holder;
            this.index = index;
        } // Deserializer

        public void deserialize(Object data, Cursor cursor)
                throws IllegalAccessException, IllegalArgumentException,
                InvocationTargetException {
            // The match is on the exact declared type, so a boxed Integer or Long member falls
            // through to the exception.
            final Class<?> clz = holder.getMemberClass();
            if (clz == int.class) {
                holder.setInt(data, cursor.getInt(index));
            } else if (clz == long.class) {
                holder.setLong(data, cursor.getLong(index));
            } else if (clz == float.class) {
                holder.setFloat(data, cursor.getFloat(index));
            } else if (clz == double.class) {
                holder.setDouble(data, cursor.getDouble(index));
            } else if (clz == String.class) {
                holder.set(data, cursor.getString(index));
            } else if (clz == byte[].class) {
                holder.set(data, cursor.getBlob(index));
            } else {
                throw new UnsupportedOperationException(
                        "bad class of field, clz=" + clz);
            } // if
        } // deserialize
    } // Deserializer

    static final class Serializer {
        final ObjectParser.MemberHolder holder;

        public Serializer(ObjectParser.MemberHolder holder) {
            this.holder = holder;
        } // Serializer

        public void serialize(Object dataHolder, ContentValues values)
                throws IllegalAccessException, IllegalArgumentException,
                InvocationTargetException {
            final Class<?> clz = holder.getMemberClass();
            // The ContentValues key is the holder's own name, not the requested column string.
            final String key = holder.getName();
            if (clz == int.class) {
                values.put(key, holder.getInt(dataHolder));
            } else if (clz == long.class) {
                values.put(key, holder.getLong(dataHolder));
            } else if (clz == float.class) {
                values.put(key, holder.getFloat(dataHolder));
            } else if (clz == double.class) {
                values.put(key, holder.getDouble(dataHolder));
            } else if (clz == String.class) {
                values.put(key, (String) holder.get(dataHolder));
            } else if (clz == byte[].class) {
                values.put(key, (byte[]) holder.get(dataHolder));
            } else {
                throw new UnsupportedOperationException(
                        "bad class of field, clz=" + clz);
            } // if
        } // serialize
    } // Serializer
} // DBParser
