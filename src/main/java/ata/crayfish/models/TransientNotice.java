package ata.crayfish.models;

import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * A short-lived notice shown as a toast. data is a JSON object whose keys depend on type.
 */
public class TransientNotice extends Model {
    public int id;
    public int type;
    public long timestamp;
    public JSONObject data;
}
