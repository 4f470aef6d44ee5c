package ata.core.meta;

import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reflective mapper between a JSON object and the fields of its subclasses.
 * <p>
 * Every non-static, non-transient field of the subclasses (public or not) maps to the JSON key that
 * is its name in snake_case ({@code userAchievements} to {@code user_achievements}), unless it is
 * marked {@link NotJson}. Handled types: primitives and their boxes, String, JSONObject, JSONArray,
 * {@link Model} subclasses, and List/ArrayList/ImmutableList and Map/HashMap/TreeMap/ImmutableMap
 * whose elements follow the {@link JSONObjects} rules (map keys are parsed from the JSON keys,
 * map values may also be lists). Fields of other types (listeners, timers, locks) are skipped.
 * <p>
 * A key that is missing is an error, except for {@link Optional} fields and mutable List or Map
 * fields, which keep their current value. A JSON null sets a reference field to null.
 */
public class JsonModel {

	/**
	 * The key may be absent; the field then keeps its initial value.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Optional {
	}

	/**
	 * The field is never read from or written to JSON.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface NotJson {
	}

	/**
	 * The parent passed to Model.create, handed on to nested models.
	 */
	protected transient Object parent;

	protected synchronized void loadFromJSON(JSONObject json) throws ModelException {
		for (Field field : mappedFields(getClass())) {
			String key = toKey(field.getName());
			Class<?> type = field.getType();
			try {
				if (!json.has(key)) {
					if (field.getAnnotation(Optional.class) == null && !isMutableCollection(type)) {
						throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(),
								new JSONException(getClass().getSimpleName() + ": missing key " + key));
					}
					continue;
				}
				if (json.isNull(key)) {
					if (!type.isPrimitive()) {
						field.set(this, null);
					}
					continue;
				}
				field.set(this, readValue(json, key, field));
			} catch (JSONException e) {
				throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(),
						new JSONException(getClass().getSimpleName() + "." + key + ": " + e.getMessage()));
			} catch (IllegalAccessException e) {
				throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
			}
		}
	}

	public JSONObject convertToJSON() throws ModelException {
		JSONObject json = new JSONObject();
		try {
			for (Field field : mappedFields(getClass())) {
				Object value = field.get(this);
				json.put(toKey(field.getName()), value == null ? JSONObject.NULL : toJSONValue(value));
			}
		} catch (JSONException e) {
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		}
		return json;
	}

	private Object readValue(JSONObject json, String key, Field field) throws JSONException, ModelException {
		Class<?> type = field.getType();
		if (type == int.class || type == Integer.class) {
			return json.getInt(key);
		}
		if (type == long.class || type == Long.class) {
			return json.getLong(key);
		}
		if (type == double.class || type == Double.class) {
			return json.getDouble(key);
		}
		if (type == float.class || type == Float.class) {
			return (float) json.getDouble(key);
		}
		if (type == boolean.class || type == Boolean.class) {
			// Same rule as JSONObjects: a number counts as true when nonzero.
			return json.optBoolean(key, json.optInt(key, 0) != 0);
		}
		if (type == String.class) {
			return json.getString(key);
		}
		if (type == JSONObject.class) {
			return json.getJSONObject(key);
		}
		if (type == JSONArray.class) {
			return json.getJSONArray(key);
		}
		if (Model.class.isAssignableFrom(type)) {
			return Model.create(type.asSubclass(Model.class), json.getJSONObject(key), this);
		}
		Type[] args = typeArguments(field);
		if (type == ImmutableList.class) {
			return JSONObjects.buildImmutableList(json.getJSONArray(key), this, (Class<?>) args[0]);
		}
		if (type == List.class || type == ArrayList.class) {
			return new ArrayList<Object>(JSONObjects.buildList(json.getJSONArray(key), this, (Class<?>) args[0]));
		}
		Class<?> keyType = (Class<?>) args[0];
		if (args[1] instanceof ParameterizedType) {
			// A map of lists.
			Class<?> element = (Class<?>) ((ParameterizedType) args[1]).getActualTypeArguments()[0];
			Map<?, ?> map = JSONObjects.buildListMap(json.getJSONObject(key), this, keyType, element);
			return type == ImmutableMap.class ? ImmutableMap.copyOf(map) : type == HashMap.class ? new HashMap<Object, Object>(map) : map;
		}
		if (type == ImmutableMap.class) {
			return JSONObjects.buildImmutableMap(json.getJSONObject(key), this, keyType, (Class<?>) args[1]);
		}
		Map<?, ?> map = JSONObjects.buildMap(json.getJSONObject(key), this, keyType, (Class<?>) args[1]);
		return type == HashMap.class ? new HashMap<Object, Object>(map) : map;
	}

	private static Object toJSONValue(Object value) throws ModelException, JSONException {
		if (value instanceof JsonModel) {
			return ((JsonModel) value).convertToJSON();
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object o : (List<?>) value) {
				array.put(o == null ? JSONObject.NULL : toJSONValue(o));
			}
			return array;
		}
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				obj.put(e.getKey().toString(), e.getValue() == null ? JSONObject.NULL : toJSONValue(e.getValue()));
			}
			return obj;
		}
		if (value instanceof Float) {
			return ((Float) value).doubleValue();
		}
		if (value instanceof Double) {
			// Checked here, as put would reject it.
			JSONObject.numberToString((Double) value);
		}
		return value;
	}

	private static Type[] typeArguments(Field field) throws ModelException {
		Type generic = field.getGenericType();
		if (!(generic instanceof ParameterizedType)) {
			throw new ModelException("Untyped collection " + field.getName());
		}
		return ((ParameterizedType) generic).getActualTypeArguments();
	}

	private static boolean isMutableCollection(Class<?> type) {
		return type == List.class || type == ArrayList.class || type == Map.class || type == HashMap.class
				|| type == java.util.TreeMap.class;
	}

	private static boolean isMappable(Class<?> type) {
		return type.isPrimitive() || type == Integer.class || type == Long.class || type == Double.class
				|| type == Float.class || type == Boolean.class || type == String.class || type == JSONObject.class
				|| type == JSONArray.class || Model.class.isAssignableFrom(type) || type == ImmutableList.class
				|| type == ImmutableMap.class || isMutableCollection(type);
	}

	private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<Class<?>, List<Field>>();

	private static List<Field> mappedFields(Class<?> cls) {
		synchronized (FIELDS) {
			List<Field> fields = FIELDS.get(cls);
			if (fields == null) {
				fields = new ArrayList<Field>();
				for (Class<?> c = cls; c != JsonModel.class && c != Model.class && c != null; c = c.getSuperclass()) {
					List<Field> own = new ArrayList<Field>();
					for (Field f : c.getDeclaredFields()) {
						int mod = f.getModifiers();
						if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
								|| f.getAnnotation(NotJson.class) != null || !isMappable(f.getType())) {
							continue;
						}
						f.setAccessible(true);
						own.add(f);
					}
					// Superclass fields come first.
					fields.addAll(0, own);
				}
				FIELDS.put(cls, fields);
			}
			return fields;
		}
	}

	/**
	 * camelCase to snake_case: userAchievements to user_achievements.
	 */
	static String toKey(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 4);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
