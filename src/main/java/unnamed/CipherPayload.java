package unnamed;

import java.io.IOException;

/**
 * Holds an IV and ciphertext pair, or, from the no-argument constructor, a pair of hex lookup
 * tables that decodeHex reads through ciphertext.
 */
public final class CipherPayload {

	public final byte[] iv;
	public final byte[] ciphertext;

	// Built without arguments, the two arrays are hex lookup tables: iv maps
	// values to lowercase digits and ciphertext maps digits back to values.
	public CipherPayload() {
		this.iv = new byte[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
		this.ciphertext = new byte[128];

		for (int index = 0; index < ciphertext.length; index++)
			ciphertext[index] = -1;

		for (int value = 0; value < iv.length; value++)
			ciphertext[iv[value]] = (byte) value;

		// Uppercase A-F reuse the lowercase entries, so decoding ignores case. Every other slot
		// stays -1.
		for (int upper = 'A', lower = 'a'; upper <= 'F'; upper++, lower++)
			ciphertext[upper] = ciphertext[lower];
	}

	public CipherPayload(byte[] iv, byte[] ciphertext) {
		this.iv = iv;
		this.ciphertext = ciphertext;
	}

	public byte[] decodeHex(int length, String hex) throws IOException {

		// The second test rejects a length longer than the string. Decoding always starts at index
		// 0.
		if (length < 0 || hex.length() - length < 0)
			throw new IndexOutOfBoundsException("invalid offset and/or length specified");

		else if ((length & 1) != 0)
			throw new IOException("a hexadecimal encoding must have an even number of characters");

		final int
		byteCount = length >>> 1,
		start = 0;

		byte[] decoded = new byte[byteCount];
		for (int index = 0, position = start; index < byteCount; index++) {

			int
			first = hex.charAt(position++),
			second = hex.charAt(position++),
			high = (first < ciphertext.length ? ciphertext[first] : -1) << 4,
			value = high | (second < ciphertext.length ? ciphertext[second] : -1);

			// An invalid digit, or a character past the table, maps to -1, and -1 << 4 is -16, so
			// either bad digit makes the OR negative. For example, "a5" gives 10 << 4 | 5 = 165,
			// stored as (byte) -91.
			if (value < 0)
				throw new IOException("invalid characters encountered in Hex string");

			else
				decoded[index] = (byte) value;
		}

		return decoded;
	}

	public void wipe() {

		CryptoUtil.wipe(iv);
		CryptoUtil.wipe(ciphertext);
	}
}
