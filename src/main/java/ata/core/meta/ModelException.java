package ata.core.meta;

import ata.core.clients.RemoteClient;

/**
 * A JSON reply or model that does not fit the model's fields.
 */
public class ModelException extends RemoteClient.FriendlyException {
	private static final long serialVersionUID = 1L;

	public ModelException(String message) {
		super(message);
	}

	public ModelException(CharSequence message, Throwable cause) {
		super(message, cause);
	}
}
