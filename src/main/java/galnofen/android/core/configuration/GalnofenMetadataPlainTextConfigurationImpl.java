/*
 * Reads its values once, at construction. It takes the API key string from metadata and the full
 * text of the raw resource whose id is stored under galnofen.android.config, and stores that text
 * as the bundle configuration.
 */
package galnofen.android.core.configuration;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import galnofen.android.util.Logger;

public class GalnofenMetadataPlainTextConfigurationImpl extends ContextMetadataConfiguration {
	
	private static Logger log = new Logger(GalnofenMetadataPlainTextConfigurationImpl.class);
	
	public GalnofenMetadataPlainTextConfigurationImpl(Context context) {
		super(context);
		this.prepare();
	}
	
	private void prepare() {
		String key = null;
		// A missing key stores a null API key.
		if (getMetadata().containsKey(Configuration.API_KEY)) {
			key = getMetadata().getString(Configuration.API_KEY);
		} 
		setApiKey(key);
		int id;
		// An IOException while opening or reading leaves this at {}. An unsupported charset is
		// caught inside instead, so whatever was written, possibly nothing, is used.
		String json = "{}";
		if (getMetadata().containsKey("galnofen.android.config")) {
			id = getMetadata().getInt("galnofen.android.config");
			try {
				InputStream is = getContext().getResources().openRawResource(id);
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} catch(UnsupportedEncodingException uee) {
					log.d("configuration exception ", uee);
				} finally {
					// Closed in finally so the resource stream is released even when reading
					// fails.
					is.close();
				}
				json = writer.toString();
			} catch (IOException e) {
				log.d("configuration exception ", e);
			}
		}
		this.setBundleConfiguration(json);
	}
}
