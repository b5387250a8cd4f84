/*
 * Returns the string form of a name-based UUID built by UUID.nameUUIDFromBytes from ten bytes
 * drawn from a freshly reseeded SecureRandom.
 */
package galnofen.android.util;

import java.security.SecureRandom;
import java.util.UUID;

public class UUIDGenerator {
	
	public static String generateSecureUUID(){
		final SecureRandom random = new SecureRandom();
	    Integer.toString(random.nextInt());
	    random.setSeed(random.generateSeed(16));
	    byte[] key = new byte[10];
	    random.nextBytes(key);
	    UUID uuid = UUID.nameUUIDFromBytes(key);
		return uuid.toString();

	}
	
	
}
