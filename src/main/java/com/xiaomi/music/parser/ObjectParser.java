/*
 * Builds, per class, reflective lookup tables that map a name to a MemberHolder: one table for
 * reading values out (serializers) and one for writing values in (deserializers). It then uses
 * these tables to copy or fill objects. initFieldHolders builds the tables lazily on the first
 * getSerializers or getDeserializers call for a class, and they are then cached in two concurrent
 * maps shared by all callers. Public instance fields are included by default, and ParseField can
 * rename or restrict them; public instance methods join only when annotated with a non-empty name.
 * FieldHolder and MethodHolder put fields and accessor methods behind one typed get/set interface,
 * which fillValues, copy and the string conversions drive.
 */
package com.xiaomi.music.parser;

import android.text.TextUtils;

import com.xiaomi.music.util.MusicLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 注意：Field、Method、Class不得被混淆
 */
public final class ObjectParser {
	static final String TAG = "ObjectParser";

	// serializer: towards json
	private static final Map<Type, Map<String, MemberHolder>> sSerializers = new ConcurrentHashMap<Type, Map<String, MemberHolder>>();
	// deserializer: towards object
	private static final Map<Type, Map<String, MemberHolder>> sDeserializers = new ConcurrentHashMap<Type, Map<String, MemberHolder>>();

	/**
	 * Scans the class once and stores both tables. A name that appears twice in one table makes
	 * checkDuplicate throw before anything is cached, so a class with such a clash fails on every
	 * lookup.
	 */
	private synchronized static void initFieldHolders(Class<?> clasz) {
		// getFields returns only public fields, inherited ones included, so non-public fields
		// never become members.
		Field[] fields = clasz.getFields();
		Map<String, MemberHolder> serializers = new HashMap<String, MemberHolder>();
		Map<String, MemberHolder> deserializers = new HashMap<String, MemberHolder>();
		for (Field field : fields) {
			if ((field.getModifiers() & Modifier.STATIC) != 0) {
				continue;
			}

			// A field annotated with serialize and deserialize both false is left out of both
			// tables.
			ParseField annotation = field.getAnnotation(ParseField.class);
			if (annotation == null) {
				// Without the annotation, a field is both serialized and deserialized under its
				// own name.
				field.setAccessible(true);

				String name = field.getName();
				FieldHolder holder = new FieldHolder(name, field);
				checkDuplicate(serializers.put(name, holder));
				checkDuplicate(deserializers.put(name, holder));
			} else if (annotation.serialize() || annotation.deserialize()) {
				String name = annotation.name();
				// An empty annotation name falls back to the field's own name.
				if (TextUtils.isEmpty(name)) {
					name = field.getName();
				}

				field.setAccessible(true);
				FieldHolder holder = new FieldHolder(name, field);
				// The same holder goes into whichever tables the flags select; for example,
				// serialize=true with deserialize=false makes the field readable out but never
				// written in.
				if (annotation.serialize()) {
					checkDuplicate(serializers.put(name, holder));
				}
				if (annotation.deserialize()) {
					checkDuplicate(deserializers.put(name, holder));
				}
			}
		}

		// setter: xxsetXxX(Type v)
		// getter: xxgetXxX()
		Method[] methods = clasz.getMethods();
		for (Method method : methods) {
			if ((method.getModifiers() & Modifier.STATIC) != 0) {
				continue;
			}

			ParseField annotation = method.getAnnotation(ParseField.class);
			if (annotation == null) {
				continue;
			}

			// Unlike fields, methods are picked up only through the annotation, and they need an
			// explicit non-empty name.
			String name = annotation.name();
			if (TextUtils.isEmpty(name)) {
				continue;
			}

			// deserialize is tested first, so a method flagged both ways is treated only as a
			// one-argument setter, typed by its parameter. A setter that shares a name with a
			// deserializable field hits the duplicate check, because the field was put first.
			if (annotation.deserialize()) {
				if (method.getParameterTypes().length != 1) {
					continue;
				}
				checkDuplicate(deserializers.put(name, new MethodHolder(name,
						method, method.getParameterTypes()[0])));
			} else if (annotation.serialize()) {
				// A getter must take no arguments; its return type becomes the holder's type.
				if (method.getParameterTypes().length != 0) {
					continue;
				}
				checkDuplicate(serializers.put(name, new MethodHolder(name,
						method, method.getReturnType())));
			}
		}
		// Both tables are published only after the whole scan finishes, so readers never see a
		// partially filled table.
		sSerializers.put(clasz, serializers);
		sDeserializers.put(clasz, deserializers);
	}

	/**
	 * Map.put returns the previous holder for that name, so any non-null value means the name was
	 * registered twice.
	 */
	private static void checkDuplicate(MemberHolder mh) {
		if (mh != null) {
			throw new RuntimeException("duplicate member to be parsed, name="
					+ mh.getName());
		}
	}

	/**
	 * Returns the cached table, building both tables on the first request for this class. The
	 * returned map is the cached HashMap itself, so changes made to it affect every later lookup.
	 */
	public static Map<String, MemberHolder> getDeserializers(Class<?> clasz) {
		Map<String, MemberHolder> deserializers = sDeserializers.get(clasz);
		if (deserializers == null) {
			initFieldHolders(clasz);
			deserializers = sDeserializers.get(clasz);
		}
		return deserializers;
	}

	/**
	 * Uses the same lazy build as getDeserializers; one scan fills both tables.
	 */
	public static Map<String, MemberHolder> getSerializers(Class<?> clasz) {
		Map<String, MemberHolder> serializers = sSerializers.get(clasz);
		if (serializers == null) {
			initFieldHolders(clasz);
			serializers = sSerializers.get(clasz);
		}
		return serializers;
	}

	/**
	 * Arrays go through the package's JSON helper, because String.valueOf on an array yields only
	 * its type and identity hash. Any other value, such as a boxed 3, becomes "3".
	 */
	private static String stringify(Object obj) {
		if (obj == null) {
			return null;
		}

		if (obj.getClass().isArray()) {
			return JSON.stringify(obj);
		}
		return String.valueOf(obj);
	}

	/**
	 * Uses the declared no-argument constructor, made accessible so that private ones work too; a
	 * class without one throws NoSuchMethodException.
	 */
	protected static <T> T newInstance(Class<T> clz) throws NoSuchMethodException,
			InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		Constructor<T> constructor = clz.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * Builds a new instance of t's class and fills each deserializable member: names in freshDatas
	 * take their value from dftValue, and all others take it from t. For example, with freshDatas
	 * {"volume"}, volume is reset from dftValue while every other member keeps t's value. Any
	 * failure is logged, and the result is then null or a partially filled object.
	 */
	public static <T> T fillValues(Collection<String> freshDatas, T dftValue, T t) {
		T newObject = null;
		try {
			newObject = (T) newInstance(t.getClass());
			Collection<MemberHolder> fields = getDeserializers(newObject
					.getClass()).values();
			for (MemberHolder holder : fields) {
				if (freshDatas.contains(holder.getName())) {
					fillValue(holder, newObject, dftValue);
				} else {
					fillValue(holder, newObject, t);
				}
			}
		} catch (Throwable e) {
			MusicLog.e(TAG, "bad fill, dftValue=" + t, e);
		}
		return newObject;
	}

	/**
	 * Copies every deserializable member from src into dest using dest's class table; failures are
	 * logged and leave dest partly copied.
	 */
	public static <T> void copy(T dest, T src) {
		try {
			Collection<MemberHolder> holders = getDeserializers(dest.getClass()).values();
			for (MemberHolder holder : holders) {
				fillValue(holder, dest, src);
			}
		} catch (Throwable e) {
			MusicLog.e(TAG, "bad fill, dftValue=" + dest, e);
		}
	}

	private static <T> void fillValue(MemberHolder holder, T dest, T src)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// Primitive types use the typed accessors so the value is not boxed. Everything else is
		// copied as a reference, so for fields, arrays and objects end up shared between src and
		// dest.
		// A method holder here wraps a one-argument setter, which cannot read the value from src.
		if (!(holder instanceof FieldHolder)) {
			return;
		}
		// The holder's type picks the accessor; char, byte and short fall through to the boxing
		// get/set pair.
		Class<?> type = holder.getMemberClass();
		if (type == int.class) {
			holder.setInt(dest, holder.getInt(src));
		} else if (type == long.class) {
			holder.setLong(dest, holder.getLong(src));
		} else if (type == float.class) {
			holder.setFloat(dest, holder.getFloat(src));
		} else if (type == double.class) {
			holder.setDouble(dest, holder.getDouble(src));
		} else if (type == boolean.class) {
			holder.setBoolean(dest, holder.getBoolean(src));
		} else {
			holder.set(dest, holder.get(src));
		}
	}

	/**
	 * Gives a field or an accessor method one typed get/set surface. mClass is the value type that
	 * the primitive dispatch switches on.
	 */
	public static abstract class MemberHolder {
		private final String mName;
		private final Class<?> mClass;

		protected MemberHolder(String name, Class<?> clasz) {
			this.mName = name;
			this.mClass = clasz;
		}

		public String getName() {
			return mName;
		}

		public Class<?> getMemberClass() {
			return mClass;
		}

		public abstract void setInt(Object object, int val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract void setLong(Object object, long val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract void setFloat(Object object, float val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract void setDouble(Object object, double val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract void setBoolean(Object object, boolean val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		/**
		 * Parses str according to the member type; for example, "12" on an int member calls setInt
		 * with 12. A malformed number throws NumberFormatException, and any text other than "true"
		 * (ignoring case) sets a boolean to false. Arrays are parsed as JSON, and any other object
		 * type is rejected.
		 */
		public void setValueByString(Object object, String str)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			Class<?> type = mClass;
			if (type == int.class) {
				setInt(object, Integer.parseInt(str));
			} else if (type == long.class) {
				setLong(object, Long.parseLong(str));
			} else if (type == float.class) {
				setFloat(object, Float.parseFloat(str));
			} else if (type == double.class) {
				setDouble(object, Double.parseDouble(str));
			} else if (type == boolean.class) {
				setBoolean(object, Boolean.parseBoolean(str));
			} else if (type == String.class) {
				set(object, str);
			} else if (type.isArray()) {
				set(object, JSON.parseObject(str, type));
			} else {
				throw new IllegalArgumentException("no match type, type="
						+ mClass);
			}
		}

		public abstract void set(Object object, Object val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract int getInt(Object object)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract long getLong(Object object)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract float getFloat(Object object)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract double getDouble(Object object)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		public abstract boolean getBoolean(Object object)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException;

		/**
		 * 特别注意：从方法中获取结果对象时，请自行考虑多线程安全问题，尤其是当结果对象为成员变量时。
		 */
		public abstract Object get(Object object) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException;

		/**
		 * Reads through get and converts with stringify, so a null value yields null rather than
		 * the string "null".
		 */
		public String getValueAsString(Object object)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			return (stringify(get(object)));
		}
	}

	/**
	 * Delegates straight to the reflective Field, which was made accessible when the tables were
	 * built.
	 */
	final static class FieldHolder extends MemberHolder {
		private final Field mField;

		FieldHolder(String name, Field field) {
			super(name, field.getType());
			mField = field;
		}

		@Override
		public void setInt(Object object, int val)
				throws IllegalAccessException, IllegalArgumentException {
			mField.setInt(object, val);
		}

		@Override
		public void setLong(Object object, long val)
				throws IllegalAccessException, IllegalArgumentException {
			mField.setLong(object, val);
		}

		@Override
		public void setFloat(Object object, float val)
				throws IllegalAccessException, IllegalArgumentException {
			mField.setFloat(object, val);
		}

		@Override
		public void setDouble(Object object, double val)
				throws IllegalAccessException, IllegalArgumentException {
			mField.setDouble(object, val);
		}

		@Override
		public void setBoolean(Object object, boolean val)
				throws IllegalAccessException, IllegalArgumentException {
			mField.setBoolean(object, val);
		}

		@Override
		public void set(Object object, Object val)
				throws IllegalAccessException, IllegalArgumentException {
			mField.set(object, val);
		}

		@Override
		public int getInt(Object object) throws IllegalAccessException,
				IllegalArgumentException {
			return mField.getInt(object);
		}

		@Override
		public long getLong(Object object) throws IllegalAccessException,
				IllegalArgumentException {
			return mField.getLong(object);
		}

		@Override
		public float getFloat(Object object) throws IllegalAccessException,
				IllegalArgumentException {
			return mField.getFloat(object);
		}

		@Override
		public double getDouble(Object object) throws IllegalAccessException,
				IllegalArgumentException {
			return mField.getDouble(object);
		}

		@Override
		public boolean getBoolean(Object object) throws IllegalAccessException,
				IllegalArgumentException {
			return mField.getBoolean(object);
		}

		@Override
		public Object get(Object object) throws IllegalAccessException,
				IllegalArgumentException {
			return mField.get(object);
		}
	}

	/**
	 * 没有提供任何安全机制，开发时请注意维护，确保约定：
	 * getter: xxgetXxX()
	 * setter: xxsetXxX(Type v)
	 */
	final static class MethodHolder extends MemberHolder {
		private final Method mMethod;

		/**
		 * paramClasz is the setter's parameter type or the getter's return type, as chosen by
		 * initFieldHolders.
		 */
		MethodHolder(String name, Method method, Class<?> paramClasz) {
			super(name, paramClasz);
			this.mMethod = method;
		}

		@Override
		public void setInt(Object object, int val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			// invoke boxes the primitive argument and unboxes it again for the setter's parameter.
			mMethod.invoke(object, val);
		}

		@Override
		public void setLong(Object object, long val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			mMethod.invoke(object, val);
		}

		@Override
		public void setFloat(Object object, float val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			mMethod.invoke(object, val);
		}

		@Override
		public void setDouble(Object object, double val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			mMethod.invoke(object, val);
		}

		@Override
		public void setBoolean(Object object, boolean val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			mMethod.invoke(object, val);
		}

		@Override
		public void set(Object object, Object val)
				throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			mMethod.invoke(object, val);
		}

		@Override
		public int getInt(Object object) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException {
			// invoke returns primitives boxed, so the cast unboxes them. A getter whose return
			// type differs, such as an int getter read through getLong, throws ClassCastException.
			return (Integer) mMethod.invoke(object);
		}

		@Override
		public long getLong(Object object) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException {
			return (Long) mMethod.invoke(object);
		}

		@Override
		public float getFloat(Object object) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException {
			return (Float) mMethod.invoke(object);
		}

		@Override
		public double getDouble(Object object) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException {
			return (Double) mMethod.invoke(object);
		}

		@Override
		public boolean getBoolean(Object object) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException {
			return (Boolean) mMethod.invoke(object);
		}

		@Override
		public Object get(Object object) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException {
			return mMethod.invoke(object);
		}
	}
}
