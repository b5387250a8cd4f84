/*
 * Base for configurations read from application metadata. It keeps the Context and loads the
 * metadata Bundle through ApplicationMetadataHelper on first use, then caches it.
 */
package galnofen.android.core.configuration;

import android.content.Context;
import android.os.Bundle;

import galnofen.android.util.ApplicationMetadataHelper;

abstract class ContextMetadataConfiguration extends GalnofenBaseConfiguration {
	
	private Context context;
	private Bundle metadata;

	protected ContextMetadataConfiguration(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public Bundle getMetadata(){
		if (metadata == null) {
			metadata = ApplicationMetadataHelper.getMetadata(getContext());
		}
		return metadata;
	}
}
