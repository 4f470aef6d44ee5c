/*
 * Part of the stand-in game server (see StandInServer): builds replies as maps and lists, which
 * Gson writes as JSON objects and arrays.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private Json() {
	}

	/**
	 * obj("a", 1, "b", "x") is {"a": 1, "b": "x"}; null values are left out.
	 */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
			}
		}
		return map;
	}

	static List<Object> arr(Object... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	/**
	 * {"array": [...]}, the list shape the client's ModelListCallback reads.
	 */
	static Map<String, Object> array(List<?> values) {
		return obj("array", values);
	}
}
