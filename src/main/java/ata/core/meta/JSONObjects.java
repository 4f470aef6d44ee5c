/*
 * Converts org.json arrays and objects into typed Java lists and maps, and converts lists and maps
 * back into JSON. The builders walk each index or key. Keys go through keyFromString, and values
 * go through getObjectFromList or getObjectFromMap. Those either create a Model subclass with the
 * given parent or read a supported boxed scalar; any other type raises ModelException. The
 * overloads without a parent pass null, and the reverse conversion calls convertToJSON on Model
 * values and puts other values unchanged.
 */
package ata.core.meta;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjects {

	/**
	 * Elements are read in index order, and the first bad or wrongly typed element throws, so no
	 * partial list is ever returned.
	 */
	public static <E> ImmutableList<E> buildImmutableList(JSONArray array, Object parent, Class<E> type) throws JSONException,
			ModelException {
		ImmutableList.Builder<E> list = ImmutableList.builder();

		for (int i = 0; i < array.length(); i++) {
			list.add(type.cast(getObjectFromList(array, parent, i, type)));
		}

		return list.build();
	}

	public static <E> ImmutableList<E> buildImmutableList(JSONArray array, Class<E> type) throws JSONException, ModelException {
		return buildImmutableList(array, null, type);
	}

	public static <E> List<E> buildList(JSONArray array, Object parent, Class<E> type) throws JSONException, ModelException {
		List<E> list = new ArrayList<E>();

		for (int i = 0; i < array.length(); i++) {
			list.add(type.cast(getObjectFromList(array, parent, i, type)));
		}

		return list;
	}

	public static <E> List<E> buildList(JSONArray array, Class<E> type) throws JSONException, ModelException {
		return buildList(array, null, type);
	}

	/**
	 * ImmutableMap.Builder rejects duplicate keys when build is called, which can happen after
	 * parsing: "1" and "01" both become Integer 1.
	 */
	public static <K, V> ImmutableMap<K, V> buildImmutableMap(JSONObject map, Object parent, Class<K> keyType, Class<V> valueType)
			throws JSONException, ModelException {
		ImmutableMap.Builder<K, V> map2 = ImmutableMap.builder();

		Iterator<?> keys = map.keys();

		while (keys.hasNext()) {
			Object key = keys.next();
			Object key2 = keyFromString((String) key, keyType);
			Object obj = getObjectFromMap(map, parent, (String) key, valueType);
			map2.put(keyType.cast(key2), valueType.cast(obj));
		}

		return map2.build();
	}

	/**
	 * Every key must parse as an int; a key like "a" makes Integer.parseInt throw
	 * NumberFormatException rather than ModelException.
	 */
	public static <V> ImmutableMap<Integer, V> buildImmutableMap(JSONObject map, Class<V> valueType) throws JSONException,
			ModelException {
		return buildImmutableMap(map, null, Integer.class, valueType);
	}

	public static <K, V> Map<K, V> buildMap(JSONObject map, Object parent, Class<K> keyType, Class<V> valueType) throws JSONException,
			ModelException {
		// TreeMap orders entries by the parsed key's natural order, not JSON order, and keys that
		// parse to the same value silently overwrite each other.
		Map<K, V> map2 = new TreeMap<K, V>();

		Iterator<?> keys = map.keys();
		while (keys.hasNext()) {
			Object key = keys.next();
			Object key2 = keyFromString((String) key, keyType);
			Object obj = getObjectFromMap(map, parent, (String) key, valueType);
			map2.put(keyType.cast(key2), valueType.cast(obj));
		}

		return map2;
	}

	/**
	 * Builds a map whose values are lists; the values are stored untyped, so the
	 * declared value type {@code V} is not enforced.
	 */
	public static <K, V> Map<K, V> buildListMap(JSONObject map, Object parent, Class<K> keyType, Class valueType)
			throws JSONException, ModelException {
		Map map2 = new TreeMap();

		Iterator<?> keys = map.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			K key2 = keyType.cast(keyFromString(key, keyType));
			// Each value must itself be a JSON array, and its elements are built with the same
			// parent as the map's other values.
			List value = buildList(map.getJSONArray(key), parent, valueType);
			map2.put(key2, value);
		}

		return map2;
	}

	public static JSONArray convertToJSON(List<?> list) throws ModelException {
		JSONArray array = new JSONArray();

		for (Object obj : list) {
			if (obj instanceof Model) {
				array.put(((Model) obj).convertToJSON());
			} else {
				array.put(obj);
			}
		}

		return array;
	}

	public static JSONObject convertToJSON(Map<?, ?> map) throws ModelException {
		JSONObject obj = new JSONObject();

		try {
			// Keys are written with toString, so Integer key 5 becomes "5", which keyFromString
			// with Integer.class reads back as 5.
			for (Object key : map.keySet()) {
				Object val = map.get(key);
				if (val instanceof Model) {
					obj.put(key.toString(), ((Model) val).convertToJSON());
				} else {
					obj.put(key.toString(), val);
				}
			}
		} catch (JSONException e) {
			throw new ModelException("Bad getMessage.", e);
		}

		return obj;
	}

	protected static <E> Object getObjectFromList(JSONArray list, Object parent, int index, Class<E> type) throws JSONException,
			ModelException {
		// Model subclasses are checked first and are built from the element's JSON object,
		// receiving the caller's parent.
		if (Model.class.isAssignableFrom(type)) {
			return Model.create(type.asSubclass(Model.class), list.getJSONObject(index), parent);
		}
		if (type == Integer.class) {
			return list.getInt(index);
		}
		if (type == Boolean.class) {
			// This accepts a real boolean or a number: for the element 1, optBoolean falls back to
			// its default, optInt(1) != 0, which is true; a missing element gives false.
			return list.optBoolean(index, list.optInt(index, 0) != 0);
		}
		if (type == Long.class) {
			return list.getLong(index);
		}
		if (type == Double.class) {
			return list.getDouble(index);
		}
		if (type == String.class) {
			return list.getString(index);
		}

		throw new ModelException("Unsupported list element type " + type.getSimpleName());
	}

	/**
	 * No Boolean branch exists, so Boolean keys raise ModelException.
	 */
	protected static <E> Object keyFromString(String str, Class<E> type) throws ModelException {
		if (type == Integer.class) {
			return Integer.parseInt(str);
		}
		if (type == Long.class) {
			return Long.parseLong(str);
		}
		if (type == Double.class) {
			return Double.parseDouble(str);
		}
		if (type == String.class) {
			return str;
		}

		throw new ModelException("Unsupported key type " + type.getSimpleName());
	}

	protected static <E> Object getObjectFromMap(JSONObject map, Object parent, String key, Class<E> type) throws JSONException,
			ModelException {
		if (Model.class.isAssignableFrom(type)) {
			return Model.create(type.asSubclass(Model.class), map.getJSONObject(key), parent);
		}
		if (type == Integer.class) {
			return map.getInt(key);
		}
		if (type == Boolean.class) {
			// As in the list case, the numeric value 0 reads as false and any other number reads
			// as true.
			return map.optBoolean(key, map.optInt(key, 0) != 0);
		}
		if (type == Long.class) {
			return map.getLong(key);
		}
		if (type == Double.class) {
			return map.getDouble(key);
		}
		if (type == String.class) {
			return map.getString(key);
		}

		throw new ModelException("Unsupported map value type " + type.getSimpleName());
	}
}
