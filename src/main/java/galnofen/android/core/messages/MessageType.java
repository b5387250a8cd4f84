/*
 * Message kinds with the short wire codes that Factory reads from "ty". getType turns a code back
 * into a kind and sends anything unrecognised to UnKnown.
 */
package galnofen.android.core.messages;

public enum MessageType
{
	Credits{
		@Override
		public String toString() {
			return "c";
		}
	},
	Text{
		@Override
		public String toString() {
			return "t";
		}
	},
	UnKnown{
		@Override
		public String toString() {
			return "unknown";
		}
	};
	
	public abstract String toString();
	
	public static MessageType getType(String type)
	{
		if (type.equals(Credits.toString()))
			return Credits;
		else if (type.equals(Text.toString()))
			return Text;
		else
			return UnKnown;
	}
}
