/*
 * Decodes a hex string through one shared CipherPayload and rethrows any failure, including a null
 * string, as a CauseStateException that keeps the original exception as its cause.
 */
package unnamed;

public abstract class HexCodec{
	public static final CipherPayload decoder=new CipherPayload();
	
	public static byte[]decode(final String hex){
		try{
			return decoder.decodeHex(hex.length(),hex);
		}catch(Exception e){
			CauseStateException ex=new CauseStateException("exception decoding Hex string: "+e.getMessage());
			ex.cause=e;
			throw ex;
		}
	}
}
