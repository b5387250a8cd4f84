/*
 * Common base of all messages, holding the subject, JSON body, source plugin name, and creation
 * and expiry timestamps, all set at construction. Subclasses add their own fields and name their
 * MessageType.
 */
package galnofen.android.core.messages;

import org.json.JSONObject;

public abstract class Message {
	private long expiryTs;
	private long createTs;
	private String subject;
	private JSONObject body;
	private String sourcePlugin;
	
	protected Message(String sourcePlugin,String subject,JSONObject body,long expiryTs, long createTs) {
		this.expiryTs = expiryTs;
		this.createTs = createTs;
		this.subject = subject;
		this.body = body;
		this.sourcePlugin = sourcePlugin;
	}
	
	public abstract MessageType getType();
	
	public long getExpiryTs() {
		return expiryTs;
	}

	public long getCreateTs() {
		return createTs;
	}

	public JSONObject getBody() {
		return body;
	}
	
	public String getSourcePlugin() {
		return sourcePlugin;
	}
	
	public String getSubject() {
		return subject;
	}
}
