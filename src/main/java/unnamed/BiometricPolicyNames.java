/*
 * Maps small integer codes to fixed strings. Twelve policy codes each have a field key, a display
 * title and a value label. Six codes have status labels and an availability flag. Three backup
 * mode codes convert to and from their names. Every lookup is a switch, and an unknown code throws
 * a NullPointerException through `throw null`.
 */
package unnamed;

// Codes are 1-based; 0 and out-of-range codes are rejected
public abstract class BiometricPolicyNames{
	/**
	 * Lists, in order, the twelve codes that getValueLabel, getFieldKey and getTitle accept.
	 */
	public static final int[]policyCodes={1,2,3,4,5,6,7,8,9,10,11,12};

	/**
	 * Accepts only codes 1 to 6 and returns true only for 1; codes 7 to 12 throw here even though
	 * the other policy lookups accept them.
	 */
	public static boolean isAvailable(int index){
		switch(index){
			case 1:
				return true;
			case 2: case 3: case 4: case 5: case 6:
				return false;
			default:
				// `throw null` raises a NullPointerException, the path every lookup in this class
				// takes for an unknown code.
				throw null;
		}
	}

	public static String getValueLabel(int index){
		switch(index){
			case 1: return "Available";
			case 2: return "AES";
			case 3: return "256 bits";
			case 4: return "Secure hardware";
			case 5: return "Enforced by secure hardware";
			case 6: return "Required";
			case 7: return "Class 3 biometric only";
			case 8: return "Every key use";
			case 9: return "Enabled";
			case 10: return "Encrypt and decrypt only";
			case 11: return "GCM only";
			case 12: return "No padding only";
			default: throw null;}
	}

	/**
	 * PolicyAcknowledgement uses these keys twice: as the prefix of an acknowledgement and as part
	 * of the text it hashes.
	 */
	public static String getFieldKey(int index){
		switch(index){
			case 1: return "policy_inspection";
			case 2: return "algorithm";
			case 3: return "key_size";
			case 4: return "hardware_backing";
			case 5: return "hardware_authorization";
			case 6: return "authentication_required";
			case 7: return "authenticator_type";
			case 8: return "authentication_duration";
			case 9: return "enrollment_invalidation";
			case 10: return "purposes";
			case 11: return "block_mode";
			case 12: return "encryption_padding";
			default: throw null;}
	}

	public static String getTitle(int index){
		switch(index){
			case 1: return "Android Keystore policy details";
			case 2: return "Key algorithm";
			case 3: return "Key size";
			case 4: return "Hardware-backed key storage";
			case 5: return "Biometric authorization enforcement";
			case 6: return "Authentication requirement";
			case 7: return "Allowed key authenticator";
			case 8: return "Authentication frequency";
			case 9: return "New-enrollment invalidation";
			case 10: return "Key purposes";
			case 11: return "Block mode";
			case 12: return "Encryption padding";
			default: throw null;
		}
	}

	/**
	 * Uses its own 1-to-6 range, the same range isAvailable accepts.
	 */
	public static String getStatusLabel(int index){
		switch(index){
			case 1: return "Allowed";
			case 2: return "Permission required";
			case 3: return "Disabled in Android";
			case 4: return "Channel unavailable";
			case 5: return "Channel disabled";
			case 6: return "Unavailable";
			default: throw null;}
	}

	public static String getModeName(int mode){
		switch(mode){
			case 1: return "EXPORT_ENCRYPTED";
			case 2: return "IMPORT";
			case 3: return "EXPORT_PLAINTEXT";
		 default: throw null;}
	}

	/**
	 * Converts a mode code to a 0-based ordinal, e.g. EXPORT_PLAINTEXT code 3 gives 2. Only 0 is
	 * rejected; any other value, negatives included, is returned minus one.
	 */
	public static int ordinalFromMode(int mode){
		if(mode==0)throw null;
		return mode-1;
	}

	/**
	 * Inverse of getModeName, e.g. "IMPORT" gives 2. Matching is exact and case-sensitive. Null
	 * throws NullPointerException, and any other string throws IllegalArgumentException with the
	 * string in its message.
	 */
	public static int modeFromName(String name){
		if(name==null)throw new NullPointerException("Name is null");
		if(name.equals("EXPORT_ENCRYPTED"))return 1;
		if(name.equals("IMPORT"))return 2;
		if(!name.equals("EXPORT_PLAINTEXT"))throw new IllegalArgumentException("No enum constant app.obtavik.secure.BackupActivity.Mode.".concat(name));
		return 3;
	}
	
}
