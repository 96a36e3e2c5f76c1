/*
 * Builds an acknowledgement token for one biometric policy: the field key, a colon, then the
 * lowercase hex SHA-256 of a versioned text that joins the field key, the value label and the
 * detail.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PolicyAcknowledgement{
	public final int policy;
	public final String detail;
	
	public PolicyAcknowledgement(int policy,String detail){
		// detail passes through shortenLabel with 120 before it is stored, so the hash covers that
		// shortened form rather than the caller's string.
		this.policy=policy;this.detail=VaultBiometrics.shortenLabel(120,detail);
	}
	
	public final String computeAck(){
		final String canonical="termux-vault-biometric-policy-ack-v1\n"+BiometricPolicyNames.getFieldKey(policy)+"\n"+BiometricPolicyNames.getValueLabel(policy)+"\n"+detail;
		final StringBuilder acknowledgement=new StringBuilder().append(BiometricPolicyNames.getFieldKey(policy)).append(':');final byte[]source=canonical.getBytes(StandardCharsets.UTF_8);
		// The digest and the UTF-8 source bytes are zeroed in finally blocks, whether or not
		// hashing succeeds.
		try{
			final byte[]digest=MessageDigest.getInstance("SHA-256").digest(source);
			try{
				// Each byte becomes two hex digits, high nibble first, e.g. 0xA3 gives "a3", so 32
				// digest bytes yield 64 characters.
				final char[]characters=new char[digest.length*2];int offset=0;
				for(byte value:digest){
					int unsigned=Byte.toUnsignedInt(value);
					characters[offset++]="0123456789abcdef".charAt(unsigned>>>4);
					characters[offset++]="0123456789abcdef".charAt(unsigned&0x0F);
				}
				acknowledgement.append(new String(characters));
			}
			finally{CryptoUtil.wipe(digest);}
		}catch(NoSuchAlgorithmException exception){
			throw new IllegalStateException("SHA-256 unavailable",exception);
		}
		finally{CryptoUtil.wipe(source);}
		return acknowledgement.toString();
	}
}
