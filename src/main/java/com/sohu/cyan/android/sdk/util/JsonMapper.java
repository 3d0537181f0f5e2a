/*
 * Maps a JSON object onto a new instance of a class by reflection. fromJson parses the text,
 * creates the instance through its no-argument constructor and sets each public field whose name
 * appears in the JSON, using readField for the value. readField passes simple types through
 * castSimple, builds collections and maps element by element, and reads any other type as a nested
 * object through objectFromJson, which recurses the same way. Every failure is thrown on unchanged
 * through rethrow.
 */
package com.sohu.cyan.android.sdk.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * json自实现转换
 */
public class JsonMapper {
	/**
	 * Only these declared field and element types are passed straight through, boxed ones
	 * included, so collections and maps of strings or numbers read them directly.
	 */
	private static final Set<Class> simpleTypes = new HashSet<Class>();
	static {
		simpleTypes.add(int.class);
		simpleTypes.add(long.class);
		simpleTypes.add(short.class);
		simpleTypes.add(boolean.class);
		simpleTypes.add(String.class);
		simpleTypes.add(float.class);
		simpleTypes.add(double.class);
		simpleTypes.add(Integer.class);
		simpleTypes.add(Long.class);
		simpleTypes.add(Short.class);
		simpleTypes.add(Boolean.class);
		simpleTypes.add(Float.class);
		simpleTypes.add(Double.class);
	}

	/**
	 * Returns null to signal a non-simple type, which readField uses to pick another path.
	 */
	private static <T> T castSimple(Object o, Class<T> type) {
		if (simpleTypes.contains(type)) {
			// Numbers are converted to the declared number type. Other values keep whatever
			// type org.json produced, and Field.set must accept it.
			if (o instanceof Number) {
				Number n = (Number) o;
				if (type == int.class || type == Integer.class) {
					// A JSON 3.0 read into an int field becomes 3 through intValue.
					return (T) Integer.valueOf(n.intValue());
				}
				if (type == long.class || type == Long.class) {
					return (T) Long.valueOf(n.longValue());
				}
				if (type == short.class || type == Short.class) {
					return (T) Short.valueOf(n.shortValue());
				}
				if (type == float.class || type == Float.class) {
					return (T) Float.valueOf(n.floatValue());
				}
				if (type == double.class || type == Double.class) {
					return (T) Double.valueOf(n.doubleValue());
				}
			}
			return (T) o;
		}
		return null;
	}

	public static <T> T fromJson(String json, Class<T> type) {
		try {
			// The top-level value must be an object; an array or scalar fails the cast and is
			// rethrown.
			JSONObject object = (JSONObject) new JSONTokener(json).nextValue();
			T t = type.newInstance();

			// getFields lists only public fields, inherited ones included; JSON keys without a
			// matching field are ignored.
			for (Field field : type.getFields()) {
				if (object.has(field.getName())) {
					field.set(t, readField(field, object));
				}
			}
			return t;
		} catch (Throwable e) {
			throw JsonMapper.<RuntimeException>rethrow(e);
		}
	}

	private static Object readField(Field field, JSONObject jsonObject) {
		try {
			Object temp;
			// Without this check a JSON null would reach Field.set as JSONObject.NULL, which a
			// String field rejects.
			if (field.getType() == String.class && jsonObject.isNull(field.getName())) {
				return null;
			}
			if ((temp = castSimple(jsonObject.get(field.getName()), field.getType())) != null) {
				return temp;
			}
			boolean isList = field.getType().equals(List.class) || field.getType().equals(ArrayList.class)
					|| field.getType().equals(Set.class) || field.getType().equals(HashSet.class);
			if (isList) {
				// The element type is the field's first type argument, e.g. String for
				// List<String>; the field must be declared with a concrete class argument for this
				// cast.
				Class<?> fieldType = (Class<?>) ((ParameterizedType) (field.getGenericType())).getActualTypeArguments()[0];
				Collection<Object> list = null;
				// Interfaces get ArrayList or HashSet; the concrete types are built by their
				// no-argument constructors.
				if (field.getType().isInterface()) {
					if (field.getType().equals(List.class)) {
						list = new ArrayList<Object>();
					}
					if (field.getType().equals(Set.class)) {
						list = new HashSet<Object>();
					}
				} else {
					list = (Collection<Object>) field.getType().newInstance();
				}

				JSONArray array = jsonObject.getJSONArray(field.getName());
				for (int i = 0; i < array.length(); i++) {

					if ((temp = castSimple(array.get(i), fieldType)) != null) {
						list.add(temp);
					} else {
						// An element that isn't simple must itself be a JSON object, or
						// getJSONObject throws.
						list.add(objectFromJson(array.getJSONObject(i), fieldType));
					}
				}
				return list;
			}
			boolean isMap = field.getType().equals(Map.class) || field.getType().equals(HashMap.class);
			if (isMap) {
				// Values take the second type argument; keys stay the JSON names as strings.
				Class<?> fieldType = (Class<?>) ((ParameterizedType) (field.getGenericType())).getActualTypeArguments()[1];
				Map<String, Object> map = null;
				if (field.getType().isInterface()) {
					map = new HashMap<String, Object>();
				} else {
					map = (Map<String, Object>) field.getType().newInstance();
				}
				JSONObject array = jsonObject.getJSONObject(field.getName());
				for (int i = 0; i < array.length(); i++) {
					String name = array.names().getString(i);
					if ((temp = castSimple(array.get(name), fieldType)) != null) {
						map.put(name, temp);
					} else {
						map.put(name, objectFromJson(array.getJSONObject(name), fieldType));
					}
				}
				return map;
			}
			// Any other field type is read as a nested JSON object.
			Object obj = objectFromJson(jsonObject.getJSONObject(field.getName()), field.getType());
			return obj;
		} catch (Throwable e) {
			throw JsonMapper.<RuntimeException>rethrow(e);
		}

	}

	/**
	 * Same field-filling loop as fromJson but on an already parsed object, so nesting recurses
	 * through readField.
	 */
	private static <T> T objectFromJson(JSONObject object, Class<T> type) {
		try {
			T t = type.newInstance();
			for (Field field : type.getFields()) {
				if (object.has(field.getName())) {
					field.set(t, readField(field, object));
				}
			}
			return t;
		} catch (Throwable t) {
			throw JsonMapper.<RuntimeException>rethrow(t);
		}
	}

	// rethrows any throwable unchanged, without wrapping or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
