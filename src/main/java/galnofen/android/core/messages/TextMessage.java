/*
 * A message holding one text string, either passed in or read from the body's "text" key.
 */
package galnofen.android.core.messages;

import org.json.JSONObject;

public class TextMessage extends Message {
	private String text;
	private static final String KEY_TEXT = "text";

	public TextMessage(String sourcePlugin,String subject,JSONObject body, int expiryTs,
			int createTs, String text) {
		super(sourcePlugin, subject, body, expiryTs, createTs);
		this.text = text;
	}

	public TextMessage(String sourcePlugin,String subject, JSONObject body, int expiryTs,
			int createTs) {
		super(sourcePlugin, subject, body, expiryTs, createTs);
		// A missing "text" key gives an empty string, and a null body throws a
		// NullPointerException.
		this.text = body.optString(KEY_TEXT,"");
	}

	public String getText() {
		return text;
	}

	@Override
	public MessageType getType() {
		return MessageType.Text;
	}

}
