/*
 * Checks Model.create and convertToJSON on two small model classes. Outer covers scalar fields,
 * optional fields, a nested Inner, immutable and mutable collections, a map of lists and a
 * @NotJson field, and FULL supplies every key. Each test loads FULL or an edited copy of it, then
 * checks the fields, the failure or the written JSON.
 */
package ata.core.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The reflective JSON mapper: snake_case keys, required and optional keys, nested models and
 * collections, and the round trip through convertToJSON.
 */
public class ModelTest {

	public static class Inner extends Model {
		public int level;
	}

	/**
	 * Field names map to snake_case keys, so userId reads user_id and byId reads by_id.
	 */
	public static class Outer extends Model {
		public int userId;
		/**
		 * The FULL value 5000000000 is above Integer.MAX_VALUE, so this field shows that longs are
		 * read whole.
		 */
		public long bigValue;
		public boolean isOnline;
		public String name;
		@JsonModel.Optional
		public String motto = "none";
		@JsonModel.Optional
		public Integer count;
		public Inner inner;
		public ImmutableMap<Integer, Inner> byId;
		public ImmutableList<String> tags;
		/**
		 * The initial [7] reveals whether an absent key leaves the list as it was.
		 */
		public List<Integer> scores = new ArrayList<Integer>(Arrays.asList(7));
		public Map<String, List<Long>> series;
		@JsonModel.NotJson
		public String local = "kept";
	}

	/**
	 * is_online is 1 yet loads as true, the string keys of by_id load as Integer keys 10 and 2,
	 * and local is sent but ignored.
	 */
	private static final String FULL = "{\"user_id\": 12, \"big_value\": 5000000000, \"is_online\": 1, \"name\": \"ann\","
			+ " \"motto\": \"hi\", \"count\": 3, \"inner\": {\"level\": 4},"
			+ " \"by_id\": {\"10\": {\"level\": 1}, \"2\": {\"level\": 2}}, \"tags\": [\"a\", \"b\"],"
			+ " \"scores\": [1, 2], \"series\": {\"x\": [1, 2]}, \"local\": \"from server\"}";

	@Test
	public void loadsFieldsNestedModelsAndCollectionsFromSnakeCaseKeys() throws Exception {
		Outer o = Model.create(Outer.class, new JSONObject(FULL));

		assertEquals(12, o.userId);
		assertEquals(5000000000L, o.bigValue);
		assertTrue(o.isOnline);
		assertEquals("hi", o.motto);
		assertEquals(Integer.valueOf(3), o.count);
		assertEquals(4, o.inner.level);
		// Nested models, including map values, get the enclosing model as their parent.
		assertSame(o, o.inner.parent);
		assertEquals(2, o.byId.get(2).level);
		assertEquals(1, o.byId.get(10).level);
		assertSame(o, o.byId.get(10).parent);
		assertEquals(Arrays.asList("a", "b"), o.tags);
		assertEquals(Arrays.asList(1, 2), o.scores);
		assertEquals(Arrays.asList(1L, 2L), o.series.get("x"));
		assertEquals("kept", o.local);
	}

	/**
	 * A missing optional key keeps the field's initial value (motto stays none, count stays null),
	 * a missing collection keeps [7], and an explicit JSON null sets name to null.
	 */
	@Test
	public void absentOptionalKeysAndCollectionsKeepTheirValuesAndNullClears() throws Exception {
		JSONObject json = new JSONObject(FULL);
		json.remove("motto");
		json.remove("count");
		json.remove("scores");
		json.put("name", JSONObject.NULL);

		Outer o = Model.create(Outer.class, json);

		assertEquals("none", o.motto);
		assertNull(o.count);
		assertEquals(Arrays.asList(7), o.scores);
		assertNull(o.name);
	}

	@Test
	public void missingRequiredKeyOrWrongTypeIsModelException() throws Exception {
		JSONObject missing = new JSONObject(FULL);
		missing.remove("user_id");
		JSONObject nestedMissing = new JSONObject(FULL);
		nestedMissing.put("inner", new JSONObject());
		JSONObject wrongType = new JSONObject(FULL);
		wrongType.put("big_value", "lots");

		for (JSONObject json : Arrays.asList(missing, nestedMissing, wrongType)) {
			try {
				Model.create(Outer.class, json);
				fail("loaded " + json);
			} catch (ModelException e) {
				assertTrue(e.friendlyMessage.length() > 0);
			}
		}
	}

	@Test
	public void convertToJSONRoundTrips() throws Exception {
		Outer o = Model.create(Outer.class, new JSONObject(FULL));

		JSONObject json = o.convertToJSON();
		assertEquals(12, json.getInt("user_id"));
		assertEquals(4, json.getJSONObject("inner").getInt("level"));
		assertEquals(2, json.getJSONObject("by_id").getJSONObject("2").getInt("level"));
		// NotJson fields are left out of the output as well as the input.
		assertFalse(json.has("local"));

		Outer back = Model.create(Outer.class, new JSONObject(json.toString()));
		// Reloading the output and writing it again gives identical text, and toString returns
		// that same JSON text.
		assertEquals(json.toString(), back.convertToJSON().toString());
		assertEquals(json.toString(), o.toString());
	}
}
