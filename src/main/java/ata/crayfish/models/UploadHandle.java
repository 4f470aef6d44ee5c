package ata.crayfish.models;

import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * A pre-signed upload slot: the file is posted to url with every postParameters entry as a form
 * field and the file part named keyField; fileId then completes the upload.
 */
public class UploadHandle extends Model {
    public long fileId;
    public String url;
    public String keyField;
    public JSONObject postParameters;
}
