package com.ibm.rational.datacollection.common.serialization.json;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.serialization.SerializationUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

/**
 * Writes and reads objects as JSON through their {@link JsonPersistent} fields and their
 * {@link JsonSerializePropertyMethod}/{@link JsonLoadPropertyMethod} methods. An object whose class
 * has a type IRI carries it under "type", which selects the class on loading.
 */
public final class JsonSerializer {

	/** Key of the type IRI. */
	public static final String TYPE = "type"; //$NON-NLS-1$

	private JsonSerializer() {
		// static only
	}

	/**
	 * @return the JSON form of the object; null values are left out
	 */
	public static JSONObject serialize(Object o) {
		JSONObject json = new JSONObject();
		// The type IRI is written only for classes annotated with PersistentType.
		String typeIri = SerializationUtil.getTypeIri(o.getClass());
		if (typeIri != null)
			json.put(TYPE, typeIri);
		try {
			for (Field f : SerializationUtil.getFields(o.getClass(), JsonPersistent.class)) {
				// Null field values are left out, so loading leaves those fields at their
				// constructor defaults.
				Object value = toJson(f.get(o));
				if (value != null)
					json.put(f.getAnnotation(JsonPersistent.class).value(), value);
			}
			// getMethods includes inherited public methods. Only annotated ones are invoked.
			for (Method m : o.getClass().getMethods()) {
				JsonSerializePropertyMethod a = m.getAnnotation(JsonSerializePropertyMethod.class);
				Object value = a == null ? null : toJson(m.invoke(o));
				if (value != null)
					json.put(a.property(), value);
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Reflection failures are rethrown unchecked because serialize declares no checked
			// exception.
			throw new IllegalStateException(e);
		}
		return json;
	}

	/**
	 * Reads an object of the given type, or of the class its {@code PersistentTypesList} names
	 * for the object's "type"; without a "type", of the first such class that knows every key.
	 * 
	 * @throws CommonException when the type is unknown or a value does not fit its field
	 */
	public static Object load(JSONObject json, Class<?> type) throws CommonException {
		// The class is chosen from "type" or the keys before any instance is made.
		Class<?> c = getClass(json, type);
		Object o = SerializationUtil.newInstance(c);
		try {
			for (Field f : SerializationUtil.getFields(c, JsonPersistent.class)) {
				Object value = json.get(f.getAnnotation(JsonPersistent.class).value());
				if (value != null)
					f.set(o, fromJson(value, f.getType(), SerializationUtil.getElementType(f)));
			}
			// List setters run after all fields are set.
			for (Method m : c.getMethods()) {
				JsonLoadPropertyMethod a = m.getAnnotation(JsonLoadPropertyMethod.class);
				Object value = a == null ? null : json.get(a.property());
				if (value != null)
					m.invoke(o, fromJson(value, List.class, a.contentType()));
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// RuntimeException is included so values that do not fit become a CommonException.
			// Examples are a ClassCastException, a NumberFormatException or an unknown enum name.
			throw new CommonException(CommonException.GENERAL_ERROR_CATHCH_EXCEPTION, e, e.toString());
		}
		return o;
	}

	private static Class<?> getClass(JSONObject json, Class<?> type) throws CommonException {
		String typeIri = (String) json.get(TYPE);
		if (typeIri != null)
			return SerializationUtil.getCandidate(type, typeIri);
		List<Class<?>> candidates = SerializationUtil.getCandidates(type);
		// The first candidate in PersistentTypesList order whose keys cover every JSON key wins.
		// Reordering the list can change the loaded class.
		for (Class<?> c : candidates)
			if (getKeys(c).containsAll(json.keySet()))
				return c;
		// No match: a type without a list is loaded as itself, a type with a list throws
		// Serializer_ERROR_UnknownType.
		return SerializationUtil.getCandidate(type, null);
	}

	private static Set<String> getKeys(Class<?> c) {
		Set<String> keys = new HashSet<String>();
		// "type" never prevents a candidate from matching.
		keys.add(TYPE);
		for (Field f : SerializationUtil.getFields(c, JsonPersistent.class))
			keys.add(f.getAnnotation(JsonPersistent.class).value());
		for (Method m : c.getMethods())
			if (m.isAnnotationPresent(JsonLoadPropertyMethod.class))
				keys.add(m.getAnnotation(JsonLoadPropertyMethod.class).property());
		return keys;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object toJson(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		// Written by name, which Enum.valueOf reads back on load.
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			// Elements are converted one by one; null elements stay null.
			for (Object element : (List<?>) value)
				((List) array).add(toJson(element));
			return array;
		}
		// Any other object is nested as its own JSON object, with its own "type".
		return serialize(value);
	}

	private static Object fromJson(Object value, Class<?> type, Class<?> elementType) throws CommonException {
		if (List.class.isAssignableFrom(type)) {
			// A JSON array is read as a List. Its elements are converted to elementType, and the
			// result is always a new ArrayList.
			List<?> array = (List<?>) value;
			List<Object> list = new ArrayList<Object>(array.size());
			for (int i = 0; i < array.size(); i++)
				list.add(fromJson(array.get(i), elementType, null));
			return list;
		}
		// A JSONObject becomes a nested object only for non-scalar targets. An Object field keeps
		// the raw JSONObject.
		if (value instanceof JSONObject && !SerializationUtil.isScalar(type))
			return load((JSONObject) value, type);
		return SerializationUtil.toValue(value, type);
	}
}
