/*
 * An exception for a failed lookup that carries the package, the file path and a hash of that file
 * computed in the constructor. performRequest stores the hash as a cache entry, and reportTo
 * passes the exception to the error reporter only when a hash was obtained.
 */
package cloud.dralafen;

import java.io.FileNotFoundException;

import org.json.JSONObject;

import core.AppContext;
import reporting.ErrorReporter;
import app.lambada.DeviceMonitor;

public class CloudLookupException extends Exception {
	private final String pkg;
	private final String path;
	private final String content;

	public CloudLookupException(AppContext ctx, String pkg, String path) {
		this.pkg = pkg;
		this.path = path;
		this.content = readLocal(ctx);
	}

	private String readLocal(AppContext ctx) {
		String val = null;

		try {
			val = DeviceMonitor.getInstance().computeFileMd5(path);
		} catch  (FileNotFoundException ignored) { }

		return val;
	}

	String getContent() {
		return content;
	}

	String getPkg() {
		return pkg;
	}

	void reportTo(ErrorReporter errorReporter) {
		if (content != null) {
			errorReporter.report(this);
		}
	}

	@Override
	public String getMessage() {
		// The message is JSON with the path under "p" and, when one was computed, the hash under
		// "m".
		JSONObject obj = new JSONObject();
		try {
			obj.put("p", path);
			if (content != null) obj.put("m", content);
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}

		return obj.toString();
	}
}
