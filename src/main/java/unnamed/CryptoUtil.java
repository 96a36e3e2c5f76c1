/*
 * Static helpers for the vault's cryptography. A passphrase is turned into a 32-byte key with
 * Argon2id, and that key seals data with AES-GCM into a CipherPayload holding the IV and the
 * ciphertext. Strict UTF-8 conversion between chars and bytes, Base64 text form, random bytes, and
 * in-place zeroing of arrays support these. Each helper that uses a working buffer zeroes it in a
 * finally block before returning.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public abstract class CryptoUtil {

	/**
	 * One shared generator serves randomBytes, and through it every GCM IV.
	 */
	public static final SecureRandom
	RANDOM = new SecureRandom();

	/**
	 * Encoding errors are reported rather than replaced, so bad input throws
	 * CharacterCodingException instead of producing substitute bytes.
	 */
	public static byte[] encodeUtf8(char[] chars) throws java.nio.charset.CharacterCodingException {

		final CharsetEncoder
		encoder = StandardCharsets.UTF_8.newEncoder()
		.onMalformedInput(CodingErrorAction.REPORT)
		.onUnmappableCharacter(CodingErrorAction.REPORT);

		// The buffer is sized for the worst case so a single encode call fits everything: 5 chars
		// at up to 3 bytes each gives 15 bytes. The minimum of 1 lets an empty array still
		// allocate.
		final ByteBuffer
		buffer = ByteBuffer.allocate(
			Math.max(
				1,
				(int) Math.ceil(chars.length * encoder.maxBytesPerChar())
			)
		);

		try {

			final java.nio.charset.CoderResult
			result = encoder.encode(CharBuffer.wrap(chars), buffer, true);
			// REPORT hands unpaired surrogates back as a result; it is thrown here.
			if (result.isError())
				result.throwException();
			encoder.flush(buffer);
			// flip switches the buffer from writing to reading, so remaining() becomes the count
			// of encoded bytes.
			buffer.flip();
			final byte[]
			copy = new byte[buffer.remaining()];
			buffer.get(copy);
			return copy;

		} finally {
			// The heap buffer's backing array still holds the encoded secret, so it is zeroed
			// whether encoding returned or threw; the returned copy is unaffected.
			CryptoUtil.wipe(buffer.array());
		}
	}

	/**
	 * Uses payload.iv as the GCM nonce with a 128-bit tag. The aad must equal the bytes given at
	 * encryption, or doFinal throws because the tag check fails.
	 */
	public static byte[] aesGcmDecrypt(
		final byte[] key,
		final CipherPayload payload,
		final byte[] aad
	) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		final Cipher
		cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(
			Cipher.DECRYPT_MODE,
			new SecretKeySpec(key, "AES"),
			new GCMParameterSpec(128, payload.iv)
		);
		cipher.updateAAD(aad);
		return cipher.doFinal(payload.ciphertext);
	}

	/**
	 * Argon2id version 1.3 with the caller's salt and cost settings; memoryKb is in kibibytes. The
	 * output is always 32 bytes, an AES-256 key.
	 */
	public static byte[] argon2Derive(
		char[] passphrase,
		byte[] salt,
		int memoryKb,
		int iterations,
		int parallelism
	) {

		final Argon2Parameters
		parameters = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
		.withVersion(Argon2Parameters.ARGON2_VERSION_13)
		.withSalt(salt)
		.withMemoryAsKB(
			memoryKb
		)
		.withIterations(iterations)
		.withParallelism(parallelism)
		.build();

		final Argon2BytesGenerator
		generator = new Argon2BytesGenerator();
		generator.init(parameters);

		final byte[]
		key = new byte[32];
		generator.generateBytes(passphrase, key);
		return key;
	}

	/**
	 * A fresh 12-byte random IV is drawn on every call, and doFinal appends the 16-byte tag, so 10
	 * bytes of plaintext yield 26 bytes of ciphertext.
	 */
	public static CipherPayload aesGcmEncrypt(
		final byte[] key,
		final byte[] plaintext,
		final byte[] aad
	) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		final byte[]
		iv = randomBytes(12);

		final Cipher
		cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(
			Cipher.ENCRYPT_MODE,
			new SecretKeySpec(key, "AES"),
			new GCMParameterSpec(128, iv)
		);

		cipher.updateAAD(aad);
		return new CipherPayload(iv, cipher.doFinal(plaintext));
	}

	/**
	 * A null on either side is unequal; otherwise MessageDigest.isEqual does not stop early at the
	 * first differing byte.
	 */
	public static boolean constantTimeEquals(byte[] first, byte[] second) {

		if (first == null || second == null)
			return false;

		else
			return MessageDigest.isEqual(first, second);
	}

	/**
	 * The length cap of 2 × 1024 × 1024 = 2,097,152 chars is checked before any decoding.
	 */
	private static final int
	base64DecodeLimit = 2 * 1024 * 1024;

	/**
	 * The basic decoder accepts input without padding, as base64Encode writes it, and throws
	 * IllegalArgumentException on characters outside the alphabet.
	 */
	public static byte[] base64Decode(String encoded) {

		if (encoded == null || encoded.length() > base64DecodeLimit)
			throw new IllegalArgumentException("Invalid encoded data");

		else
			return Base64.getDecoder().decode(encoded);
	}

	public static byte[] randomBytes(int count) {

		final byte[]
		bytes = new byte[count];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	public static String base64Encode(byte[] bytes) {
		// Padding is omitted, so one byte encodes to 2 chars rather than 4.
		return Base64.getEncoder().withoutPadding().encodeToString(bytes);
	}

	public static char[] decodeUtf8(byte[] bytes) throws java.nio.charset.CharacterCodingException {

		final CharsetDecoder
		decoder = StandardCharsets.UTF_8.newDecoder()
		.onMalformedInput(CodingErrorAction.REPORT)
		.onUnmappableCharacter(CodingErrorAction.REPORT);

		// Each UTF-8 byte yields at most one char (a 4-byte sequence yields 2 chars), so
		// bytes.length chars always fit; the minimum of 1 covers empty input.
		final CharBuffer
		buffer = CharBuffer.allocate(
			Math.max(
				1,
				bytes.length
			)
		);

		try {
			final java.nio.charset.CoderResult
			result = decoder.decode(ByteBuffer.wrap(bytes), buffer, true);
			// REPORT hands malformed input back as a result; it is thrown here.
			if (result.isError())
				result.throwException();
			decoder.flush(buffer);
			buffer.flip();
			final char[]
			chars = new char[buffer.remaining()];
			buffer.get(chars);
			return chars;

		} finally {
			// Zeroes the working copy of the decoded chars, even when decoding throws.
			wipe(buffer.array());
		}
	}

	/**
	 * A null array is ignored, so cleanup code may pass arrays that were never assigned.
	 */
	public static void wipe(byte[] bytes) {

		if (bytes != null)
			Arrays.fill(bytes, (byte) 0);
	}

	public static void wipe(char[] chars) {

		if (chars != null)
			Arrays.fill(chars, '\0');
	}
}
