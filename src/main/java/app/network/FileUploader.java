package app.network;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.HashUtils;

public class FileUploader {

	private static JSONObject buildMetadata(String cloudService, File file, JSONObject metadata)
			throws JSONException {
		/*
		 * Add metadata to post (fields: md5, file_size, service, metadata) md5:
		 * the file's hash file_size: size of the file service: the name of the
		 * service which wants to use the file metadata: extra data, with the
		 * content type and file name added
		 */
		JSONObject postFields = new JSONObject();
		// Hashes the whole file before anything is sent, so large files take time here.
		postFields.put("md5", HashUtils.hashFile(file.getAbsolutePath()));
		postFields.put("file_size", file.length());
		postFields.put("service", cloudService);

		// Copies the given object so that adding content_type and file_name doesn't change the
		// caller's metadata.
		JSONObject receivedMetadata = (metadata == null) ? new JSONObject() : new JSONObject(metadata.toString());
		receivedMetadata.put("content_type", "application/octet-stream");
		receivedMetadata.put("file_name", file.getName());
		postFields.put("metadata", receivedMetadata);

		return postFields;
	}

	public static HttpResponse upload(String cloudService, File file, JSONObject metadata) {
		return uploadWithMetadata(cloudService, file, metadata, null);
	}

	/**
	 * Uploads in two steps: first registers the file, then uploads to the uri the register call
	 * returned; with no uri, the register response itself is returned.
	 */
	public static HttpResponse uploadWithMetadata(String cloudService, File file, JSONObject metadata,
			JSONObject fieldMetadata) {
		try {
			HttpClient httpClient = new HttpClient();

			// First, register in databases (manager:add)
			HttpResponse registerResponse = httpClient.request("katastif/manager", "add",
					buildMetadata(cloudService, file, fieldMetadata), metadata);
			if (registerResponse == null) {
				return null;
			}

			if (registerResponse.getCode() != 200) {
				return registerResponse;
			}

			JSONObject jsonAnswer = registerResponse.getJson();
			if (jsonAnswer != null) {
				String uri = jsonAnswer.optString("uri");
				if (uri != null && uri.length() > 0) { // we are good, the user can upload the file
					return httpClient.uploadFile(uri, file);
				}
			}

			return registerResponse;
		} catch (JSONException ex) {
			// Any JSON error while building the metadata becomes -106 with an empty JSON body.
			return new HttpResponse(-106, "{}");
		}
	}

}
