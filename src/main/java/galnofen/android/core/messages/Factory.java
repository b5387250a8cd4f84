/*
 * Builds a Message from a JSON envelope. The type code under "ty" chooses the subclass, while
 * "subj", "creats", "expts" and the "body" object are read with defaults and passed to its
 * constructor.
 */
package galnofen.android.core.messages;

import galnofen.android.core.exception.GalnofenException;

import org.json.JSONObject;

public class Factory {

	private static final String KEY_TYPE = "ty";
	private static final String KEY_BODY = "body";
	private static final String KEY_CREATS = "creats";
	private static final String KEY_EXPTS = "expts";
	private static final String KEY_SUBJECT = "subj";
	
	public static Message getMessage(String sourcePlugin,JSONObject json) throws GalnofenException
	{
		JSONObject body = json.optJSONObject(KEY_BODY);
		int createTs = json.optInt(KEY_CREATS,0);
		int expTs = json.optInt(KEY_EXPTS,0);
		String subj = json.optString(KEY_SUBJECT,"");
		Message msg = null;
		// Type codes match MessageType.toString, so "c" builds a CreditsMessage and "t" a
		// TextMessage. A missing "ty" reads as an empty string, maps to UnKnown and ends in a
		// GalnofenException.
		switch (MessageType.getType(json.optString(KEY_TYPE)))
		{
		case Credits:
			msg = new CreditsMessage(sourcePlugin,subj,body,expTs,createTs);
			break;
		case Text:
			msg = new TextMessage(sourcePlugin,subj,body,expTs,createTs);
			break;
		default:
			throw new GalnofenException("Message Factory cannot create message");
		}
		
		return msg;
	}
}
