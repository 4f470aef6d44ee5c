package ata.core.meta;

import org.json.JSONObject;

/**
 * A server object read from JSON by the {@link JsonModel} mapper.
 */
public abstract class Model extends JsonModel {

	public static <T extends Model> T create(Class<T> cls, JSONObject json) throws ModelException {
		return create(cls, json, null);
	}

	/**
	 * A new instance (through the no-arg constructor) loaded from json. Nested models get this
	 * instance as their parent.
	 */
	public static <T extends Model> T create(Class<T> cls, JSONObject json, Object parent) throws ModelException {
		T model;
		try {
			java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			model = constructor.newInstance();
		} catch (Exception e) {
			throw new ModelException("Unable to create " + cls.getSimpleName(), e);
		}
		model.parent = parent;
		model.loadFromJSON(json);
		return model;
	}

	/**
	 * The JSON form, which Model.create reads back.
	 */
	@Override
	public String toString() {
		try {
			return convertToJSON().toString();
		} catch (ModelException e) {
			return super.toString();
		}
	}
}
