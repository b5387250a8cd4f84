/*
 * A message carrying a credit amount and a reason, taken either from its JSON body or from
 * explicit arguments. getType reports Credits so callers can pick these messages out of a mixed
 * list.
 */
package galnofen.android.core.messages;

import org.json.JSONObject;

public class CreditsMessage extends Message{

	private int credits;
	private String reason;
	private static final String KEY_CREDS = "credits";
	private static final String KEY_REASON = "reason";
	
	public CreditsMessage(String sourcePlugin,String subject,JSONObject body, long expiryTs, long createTs) {
		super(sourcePlugin,subject,body, expiryTs, createTs);
		// A missing or non-numeric "credits" gives 0, and a missing "reason" gives an empty
		// string. A null body throws a NullPointerException here.
		credits = body.optInt(KEY_CREDS,0);
		reason = body.optString(KEY_REASON,"");
	}
	 
	public CreditsMessage(String sourcePlugin,String subject,JSONObject body,int credits,String reason,long expiryTs, long createTs) {
		super(sourcePlugin,subject,body, expiryTs, createTs);
		this.credits = credits;
		this.reason = reason;
	}
	
	@Override
	public MessageType getType() {
		return MessageType.Credits;
	}

	public int getCredits() {
		return credits;
	}

	public String getReason() {
		return reason;
	}

	
	
}
