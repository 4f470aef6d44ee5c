/*
 * Part of the stand-in game server (see StandInServer): the media host on http://localhost:80.
 * GET serves the files under the media folder (State.mediaDir) by path, first as given, then
 * without its first folder (so /media/crayfish/images/... is <mediaDir>/crayfish/images/...), then
 * from its "images/" folder on (so /<media_prefix>/images/<dpi>/<name>.png is
 * <mediaDir>/images/<dpi>/<name>.png); 404 for anything else. POST /upload/<file_id> takes the
 * multipart avatar upload that file/upload_image_start handed out.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class MediaHost {
	private final State state;

	MediaHost(State state) {
		this.state = state;
	}

	Response handle(Request r) throws ApiException, IOException {
		if (r.method.equals("POST") && r.path.startsWith("upload/")) {
			return upload(r);
		}
		if (r.path.contains("..")) {
			throw new ApiException(404, "Not found");
		}
		File file = new File(state.mediaDir, r.path);
		int slash = r.path.indexOf('/');
		if (!file.isFile() && slash > 0) {
			file = new File(state.mediaDir, r.path.substring(slash + 1));
		}
		int images = r.path.indexOf("images/");
		if (!file.isFile() && images > 0) {
			file = new File(state.mediaDir, r.path.substring(images));
		}
		if (!file.isFile()) {
			throw new ApiException(404, "Not found");
		}
		String type = file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
		return Response.bytes(type, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Keeps the content of the multipart part named "file".
	 */
	private Response upload(Request r) throws ApiException {
		long fileId;
		try {
			fileId = Long.parseLong(r.path.substring("upload/".length()).replace("/", ""));
		} catch (NumberFormatException e) {
			throw new ApiException(404, "Not found");
		}
		int b = r.contentType.indexOf("boundary=");
		if (b < 0) {
			throw new ApiException(400, "Expected multipart/form-data");
		}
		byte[] boundary = ("--" + r.contentType.substring(b + "boundary=".length()).replace("\"", "").trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		String delimiter = new String(boundary, StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) {
				continue;
			}
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			synchronized (state) {
				if (!state.pendingUploads.containsKey(fileId)) {
					throw new ApiException(404, "Not found");
				}
				state.uploadedFiles.put(fileId, content.getBytes(StandardCharsets.ISO_8859_1));
			}
			return Response.ok(Json.obj());
		}
		throw new ApiException(400, "No file part");
	}
}
