package com.ibm.rational.datacollection.common.serialization;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ibm.rational.datacollection.common.exception.CommonException;

/**
 * Reflection shared by the JSON and RDF serializers: annotated fields, persistent types and
 * conversion of stored scalar values.
 */
public final class SerializationUtil {

	private SerializationUtil() {
		// static only
	}

	/**
	 * @return the public fields of the class and its superclasses carrying the annotation,
	 *         superclass fields first
	 */
	public static List<Field> getFields(Class<?> type, Class<? extends Annotation> annotation) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(annotation))
					own.add(f);
			// Each superclass's fields are inserted in front, so for C extends B extends A the
			// order is A's, then B's, then C's.
			fields.addAll(0, own);
		}
		return fields;
	}

	/**
	 * @return the type IRI of the class, or null if it has none
	 */
	public static String getTypeIri(Class<?> type) {
		PersistentType persistentType = type.getAnnotation(PersistentType.class);
		return persistentType == null ? null : persistentType.value();
	}

	/**
	 * @return the classes a value declared with this type may be loaded as: those of its
	 *         {@link PersistentTypesList}, else the type itself
	 */
	public static List<Class<?>> getCandidates(Class<?> declared) {
		PersistentTypesList list = declared.getAnnotation(PersistentTypesList.class);
		return list == null ? Collections.<Class<?>> singletonList(declared) : Arrays.asList(list.types());
	}

	/**
	 * @return the candidate whose type IRI is the given one; the declared class itself when it
	 *         has no {@link PersistentTypesList}
	 * @throws CommonException when there is none
	 */
	public static Class<?> getCandidate(Class<?> declared, String typeIri) throws CommonException {
		// Without a PersistentTypesList the declared class is returned whatever typeIri says.
		if (!declared.isAnnotationPresent(PersistentTypesList.class))
			return declared;
		// Candidates are tried in annotation order. A null typeIri never matches, so it leads to
		// the exception.
		for (Class<?> c : getCandidates(declared))
			if (typeIri != null && typeIri.equals(getTypeIri(c)))
				return c;
		throw new CommonException("Serializer_ERROR_UnknownType", typeIri, declared.getName()); //$NON-NLS-1$
	}

	/**
	 * @return a new instance made by the public no-argument constructor
	 */
	public static Object newInstance(Class<?> type) throws CommonException {
		try {
			// Needs a public no-argument constructor. A missing constructor, or one that throws,
			// ends up wrapped in a CommonException.
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CommonException(CommonException.GENERAL_ERROR_CATHCH_EXCEPTION, e, e.toString());
		}
	}

	/**
	 * @return the element class of a List field
	 */
	public static Class<?> getElementType(Field field) {
		if (field.getGenericType() instanceof ParameterizedType) {
			// The first type argument: List<String> gives String. A raw List, a type variable or a
			// wildcard gives Object.
			java.lang.reflect.Type arg = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
			if (arg instanceof Class)
				return (Class<?>) arg;
		}
		return Object.class;
	}

	/**
	 * @return whether values of the class are stored as a single literal
	 */
	public static boolean isScalar(Class<?> type) {
		// Object counts as scalar, so an untyped value is kept as loaded instead of being read as
		// a nested object.
		return type.isPrimitive() || type.isEnum() || type == String.class || type == Object.class
				|| Number.class.isAssignableFrom(type) || type == Boolean.class;
	}

	/**
	 * Converts a stored scalar (a String, Number or Boolean) to the given class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object toValue(Object value, Class<?> type) {
		// Null stays null, and a value already of the target class is returned unchanged.
		if (value == null || type.isInstance(value))
			return value;
		String text = value.toString();
		// Boolean.valueOf gives true only for "true" in any case. Every other text, e.g. "yes",
		// gives false.
		if (type == boolean.class || type == Boolean.class)
			return value instanceof Boolean ? value : Boolean.valueOf(text);
		// A Number is narrowed by intValue, so 3.9 becomes 3. Text is trimmed, so " 42 " becomes
		// 42; non-numeric text throws NumberFormatException.
		if (type == int.class || type == Integer.class)
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim());
		if (type == long.class || type == Long.class)
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim());
		// The name must match exactly, otherwise IllegalArgumentException.
		if (type.isEnum())
			return Enum.valueOf((Class<? extends Enum>) type, text);
		return text;
	}
}
