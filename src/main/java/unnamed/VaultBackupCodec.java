/*
 * Converts vault command entries between three backup forms: a length-prefixed binary payload, a
 * passphrase-keyed encrypted container written as unpadded base64 behind a text header, and a
 * fixed-layout JSON document. Export runs decryptVault, then encodeBinaryBackup, then key
 * derivation, encryption and toArmoredChars. Import through parseBackup either reverses that chain
 * into decodeBinaryBackup or reads the JSON directly. validateTitleAndIcon and validateEntry are
 * the entry rules both paths share, and almost every rejection uses the same "Backup data is
 * invalid" message. Temporary arrays holding secrets are wiped in finally blocks, and a partly
 * built SecretBag is wiped when a later step fails.
 */
package unnamed;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

/**
 * Backup file formats and validation.
 */
public abstract class VaultBackupCodec {
    /** Magic prefix of the binary backup payload. */
    public static final byte[] VAULT_MAGIC = {'T', 'V', 'B', '1'};
    /** Magic prefix of the encrypted backup container. */
    public static final byte[] ENCRYPTED_VAULT_MAGIC = {'T', 'V', 'E', '1'};
    /** Associated data bound to the encrypted backup. */
    public static final byte[] AAD_LABEL = "termux-vault|portable-backup|v1".getBytes(StandardCharsets.US_ASCII);

    /** Rejects text containing unpaired UTF-16 surrogates. */
    public static void assertWellFormedUtf16(char[] chars) throws VaultException {
        // Walks UTF-16 code units, requiring every high surrogate to be followed at once by a low
        // one and rejecting a low surrogate with no high before it. Example: U+D83D U+DE00 passes,
        // a lone U+DE00 throws, and U+D83D as the last unit throws.
        for (int index = 0; index < chars.length; index++) {
            char current = chars[index];
            if (Character.isHighSurrogate(current)) {
                // The pre-increment consumes the low surrogate, so the loop's own increment then
                // moves past the whole pair. A high surrogate in the final slot makes index equal
                // chars.length and fails.
                if (++index >= chars.length || !Character.isLowSurrogate(chars[index])) {
                    throw invalidBackupError();
                }
            } else if (Character.isLowSurrogate(current)) {
                throw invalidBackupError();
            }
        }
    }

    /** Decrypts every vault entry into a plaintext bag. */
    public static SecretBag decryptVault(VaultData vault, byte[] key) throws VaultException {
        // Only 32-byte keys are accepted; any other length goes to BiometricKeySource.fail before
        // any entry is touched.
        if (key.length != 32) {
            BiometricKeySource.fail("Vault key is invalid");
            return null;
        }
        // The cap of 200 entries matches the count limit in encodeBinaryBackup and
        // decodeBinaryBackup, so the encoder does not reject a decrypted vault for its size.
        if (vault.entries.size() > 200) {
            BiometricKeySource.fail("Vault data is invalid");
            return null;
        }
        SecretBag bag = new SecretBag();
        char[] command = null;
        byte[] commandBytes = null;
        try {
            for (CommandEntry entry : vault.entries) {
                // Title and icon are checked before decryption, so an entry with a bad title or
                // icon fails before its command is decrypted.
                validateTitleAndIcon(entry.title, entry.icon);
                try {
                    // Each entry is decrypted with the vault key, and the result is strictly
                    // decoded as UTF-8. A CharacterCodingException from the decoder is reported as
                    // "Command data is invalid".
                    commandBytes = VaultCrypto.decryptCommand(entry, key);
                    command = CryptoUtil.decodeUtf8(commandBytes);
                    SecretEntry record = new SecretEntry(entry.title, entry.icon, command, entry.pauseAfterRun,
                            entry.notifyWhenFinished, entry.hideTerminalOutput);
                    validateEntry(record);
                    bag.items.add(record);
                    // The record now owns the command characters.
                    command = null;
                } catch (CharacterCodingException ex) {
                    throw new VaultException(1, "Command data is invalid", ex);
                } finally {
                    // Runs for every entry. The raw decrypted bytes are always wiped, but the
                    // command characters are wiped only when the record was not added, because a
                    // successful add sets command to null first.
                    CryptoUtil.wipe(commandBytes);
                    CryptoUtil.wipe(command);
                    commandBytes = null;
                    command = null;
                }
            }
            return bag;
        } catch (VaultException | RuntimeException ex) {
            // Any failure wipes the entries decrypted so far, so no partial bag of plaintext is
            // left behind. A VaultException passes through unchanged, while runtime failures are
            // wrapped with the export message.
            bag.wipeAll();
            if (ex instanceof VaultException) {
                throw (VaultException) ex;
            }
            throw new VaultException(1, "Backup could not be created", ex);
        }
    }

    /** Parses an encrypted or plaintext backup document. */
    public static SecretBag parseBackup(char[] text, char[] passphrase) throws VaultException {
        // Input must be 1 to 16,777,216 characters; empty text is rejected before any parsing.
        if (text.length == 0 || text.length > 16 * 1024 * 1024) {
            throw invalidBackupError();
        }
        int position = skipWhitespace(text, 0, text.length);
        // The header may be preceded by JSON whitespace. Finding it is what selects the encrypted
        // path; any other text falls through to the JSON parser below.
        if (text.length != 0 && regionStartsWith(text, position, "OBTAVIK-ENCRYPTED-BACKUP-V1:")) {
            if (passphrase == null || passphrase.length == 0) {
                BiometricKeySource.fail("Backup passphrase cannot be empty");
                return null;
            }
            // The header "OBTAVIK-ENCRYPTED-BACKUP-V1:" is 28 characters, so the payload
            // starts right after it and any leading whitespace.
            int payloadStart = skipWhitespace(text, 0, text.length) + 28;
            int end = text.length;
            while (end > payloadStart && isJsonWhitespace(text[end - 1])) end--;
            // Trailing whitespace has been trimmed, so length counts only the base64 body.
            int length = end - payloadStart;
            // Unpadded base64 never has a length of 1 mod 4: 1, 2 and 3 bytes encode to 2, 3 and 4
            // characters. A 5-character body is therefore rejected before decoding. The
            // 6,291,456-character cap bounds the decoded size to 4,718,592 bytes.
            if (length <= 0 || length > 6_291_456 || length % 4 == 1) {
                throw invalidBackupError();
            }
            byte[] compact = null;
            byte[] encrypted = null;
            CipherPayload payload = null;
            byte[] salt = null;
            byte[] iv = null;
            byte[] ciphertext = null;
            byte[] key = null;
            byte[] inner = null;
            try {
                compact = new byte[length];
                // Only unpadded base64 characters are accepted.
                for (int index = 0; index < compact.length; index++) {
                    char current = text[payloadStart + index];
                    if ((current < 'A' || current > 'Z') && (current < 'a' || current > 'z')
                            && (current < '0' || current > '9')
                            && current != '+' && current != '/') {
                        throw invalidBackupError();
                    }
                    // The narrowing cast loses nothing, because the check above admits only ASCII
                    // letters, digits, '+' and '/'. It also rejects '=' padding and any whitespace
                    // inside the body.
                    compact[index] = (byte) current;
                }
                // The standard decoder accepts unpadded input. A format error it still finds is
                // thrown as IllegalArgumentException, which the catch below turns into the generic
                // invalid-backup error.
                encrypted = Base64.getDecoder().decode(compact);
                TextParser reader = new TextParser(encrypted);
                // The container holds the magic, version 1, the memory, time and lanes parameters,
                // a 16-byte salt, a 12-byte IV and a length-prefixed ciphertext, in the order
                // exportEncryptedBackup writes them.
                reader.expectBytes(ENCRYPTED_VAULT_MAGIC);
                if (reader.readInt() != 1) {
                    throw invalidBackupError();
                }
                int memory = reader.readInt();
                int time = reader.readInt();
                int lanes = reader.readInt();
                // The derivation parameters are range-checked before use, so a file cannot push
                // key derivation past these bounds. The export values 65536, 3 and 4 fall inside
                // 32768–262144, 1–10 and 1–4.
                if (memory < 32 * 1024 || memory > 256 * 1024 || time < 1 || time > 10
                        || lanes < 1 || lanes > 4) {
                    throw invalidBackupError();
                }
                salt = reader.readBytes(16);
                iv = reader.readBytes(12);
                // The cap of 4,194,320 is the 4,194,304-byte binary payload limit plus 16. A
                // ciphertext shorter than 16 bytes is rejected, and so is any byte left after it.
                ciphertext = reader.readLengthPrefixed(4194320);
                if (ciphertext.length < 16 || reader.position != encrypted.length) {
                    throw invalidBackupError();
                }
                // The key is derived from the passphrase with the stored salt and parameters.
                // Decryption then uses AAD_LABEL as associated data, so a container sealed under a
                // different label fails authentication.
                key = CryptoUtil.argon2Derive(passphrase, salt, memory, time, lanes);
                payload = new CipherPayload(iv, ciphertext);
                inner = CryptoUtil.aesGcmDecrypt(key, payload, AAD_LABEL);
                // The decrypted payload goes through the same binary decoder as any other payload;
                // the finally block wipes it afterwards.
                return decodeBinaryBackup(inner);
            } catch (AEADBadTagException ex) {
                throw new VaultException(1, "Backup passphrase is incorrect or the encrypted backup is damaged", ex);
            } catch (VaultException ex) {
                throw ex;
            } catch (GeneralSecurityException | IllegalArgumentException ex) {
                throw wrapBackupError(ex);
            } finally {
                // Every intermediate buffer, including the derived key and the decrypted payload,
                // is wiped on both success and failure.
                CryptoUtil.wipe(compact);
                CryptoUtil.wipe(encrypted);
                CryptoUtil.wipe(salt);
                CryptoUtil.wipe(iv);
                CryptoUtil.wipe(ciphertext);
                CryptoUtil.wipe(key);
                CryptoUtil.wipe(inner);
                if (payload != null) payload.wipe();
            }
        }
        position = skipWhitespace(text, 0, text.length);
        // On the JSON path, the first character after leading whitespace must be '{'.
        if (position >= text.length || text[position] != '{') throw invalidBackupError();
        TextParser reader = new TextParser(text);
        SecretBag bag = null;
        try {
            // Keys are read in one fixed order (format, version, protection, entries), which is
            // the order writePlaintextJson emits them. The parser accepts no other order and no
            // extra keys before the closing brace.
            reader.expectChar('{');
            reader.expectLiteral("format");
            reader.expectChar(':');
            char[] format = reader.readString(64);
            try {
                // The length check plus the prefix check make this an exact match.
                // "termux-vault-plaintext-backup" is 29 characters, so a longer value that shares
                // the prefix is rejected.
                if (format.length != 29 || !regionStartsWith(format, 0, "termux-vault-plaintext-backup")) {
                    throw invalidBackupError();
                }
            } finally {
                Arrays.fill(format, '\0');
            }
            reader.expectChar(',');
            reader.expectLiteral("version");
            reader.expectChar(':');
            if (reader.readNumber() != 1) throw invalidBackupError();
            reader.expectChar(',');
            reader.expectLiteral("protection");
            reader.expectChar(':');
            char[] protection = reader.readString(16);
            try {
                // The same exact match is done for "none": the value must be exactly 4 characters
                // and start with it.
                if (protection.length != 4 || !regionStartsWith(protection, 0, "none")) {
                    throw invalidBackupError();
                }
            } finally {
                Arrays.fill(protection, '\0');
            }
            reader.expectChar(',');
            reader.expectLiteral("entries");
            reader.expectChar(':');
            // readArray builds the bag of entries; if any later step throws, the catch blocks wipe
            // it.
            bag = reader.readArray();
            reader.expectChar('}');
            reader.expectEnd();
            // Encoding validates the parsed entries against the binary limits.
            byte[] binary = encodeBinaryBackup(bag);
            // The encoded bytes are only a by-product of validation, so they are zeroed at once
            // and the bag itself is returned.
            Arrays.fill(binary, (byte) 0);
            return bag;
        } catch (VaultException ex) {
            if (bag != null) bag.wipeAll();
            throw ex;
        } catch (RuntimeException ex) {
            if (bag != null) bag.wipeAll();
            throw wrapBackupError(ex);
        } catch (Error ex) {
            if (bag != null) bag.wipeAll();
            throw ex;
        }
    }

    /** Decodes the binary backup payload. */
    public static SecretBag decodeBinaryBackup(byte[] bytes) throws VaultException {
        // Payloads of 1 to 4,194,304 bytes are accepted; null or empty input is rejected.
        if (bytes == null || bytes.length <= 0 || bytes.length > 4 * 1024 * 1024) {
            throw invalidBackupError();
        }
        TextParser reader = new TextParser(bytes);
        // data is the parser's backing array, read directly below for the single flags byte after
        // each entry.
        byte[] data = (byte[]) reader.data;
        SecretBag bag = new SecretBag();
        try {
            reader.expectBytes(VAULT_MAGIC);
            // The header is the magic "TVB1" and version 1, then an entry count from 0 to 200; a
            // count of zero yields an empty bag.
            if (reader.readInt() != 1) throw invalidBackupError();
            int count = reader.readInt();
            if (count < 0 || count > 200) throw invalidBackupError();
            for (int index = 0; index < count; index++) {
                byte[] titleBytes = null;
                byte[] iconBytes = null;
                byte[] commandBytes = null;
                char[] title = null;
                char[] icon = null;
                char[] command = null;
                try {
                    // Each entry is three length-prefixed UTF-8 fields capped at 320, 64 and
                    // 262,144 bytes, then one flags byte. All three fields must be non-empty.
                    titleBytes = reader.readLengthPrefixed(320);
                    iconBytes = reader.readLengthPrefixed(64);
                    commandBytes = reader.readLengthPrefixed(262144);
                    if (titleBytes.length == 0 || iconBytes.length == 0 || commandBytes.length == 0) {
                        throw invalidBackupError();
                    }
                    boolean containsNul = false;
                    // A NUL byte anywhere in the command rejects the whole payload.
                    for (byte item : commandBytes) {
                        if (item == 0) {
                            containsNul = true;
                            break;
                        }
                    }
                    if (containsNul) {
                        throw invalidBackupError();
                    }
                    // Room for the flags byte is checked before the direct array read, so a
                    // payload cut off here fails as invalid.
                    reader.ensureAvailable(Byte.BYTES);
                    int flags = data[reader.position++] & 0xFF;
                    // Only bits 0–2 are defined: bit 0 is pause after run, bit 1 notify when
                    // finished, bit 2 hide terminal output. Example: 5 (0b101) sets pause and
                    // hide, while 8 fails this mask.
                    if ((flags & 0b1111_1000) != 0) {
                        throw invalidBackupError();
                    }
                    // Decoding is strict UTF-8; a malformed sequence raises
                    // CharacterCodingException, which is reported as invalid backup data.
                    title = CryptoUtil.decodeUtf8(titleBytes);
                    icon = CryptoUtil.decodeUtf8(iconBytes);
                    command = CryptoUtil.decodeUtf8(commandBytes);
                    String titleText = new String(title);
                    String iconText = new String(icon);
                    // Title length and icon key are checked on the decoded strings. validateEntry
                    // then re-checks the command in its UTF-8 form.
                    validateTitleAndIcon(titleText, iconText);
                    SecretEntry record = new SecretEntry(titleText, iconText, command,
                            (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0);
                    validateEntry(record);
                    bag.items.add(record);
                    // The record now owns the command characters.
                    command = null;
                } catch (CharacterCodingException ex) {
                    throw new VaultException(1, "Backup data is invalid", ex);
                } finally {
                    CryptoUtil.wipe(titleBytes);
                    CryptoUtil.wipe(iconBytes);
                    CryptoUtil.wipe(commandBytes);
                    // The String objects hold their own copies, so the title and icon char arrays
                    // can be wiped. The command array is wiped only if the record did not take it.
                    CryptoUtil.wipe(title);
                    CryptoUtil.wipe(icon);
                    CryptoUtil.wipe(command);
                }
            }
            // Bytes left after the last entry make the payload invalid.
            if (reader.position != data.length) throw invalidBackupError();
            return bag;
        } catch (VaultException ex) {
            // Any failure wipes the entries decoded so far before the exception leaves.
            bag.wipeAll();
            throw ex;
        } catch (RuntimeException ex) {
            bag.wipeAll();
            throw wrapBackupError(ex);
        }
    }

    /** Encodes a bag into the binary backup payload. */
    public static byte[] encodeBinaryBackup(SecretBag bag) throws VaultException {
        // A closed bag or one with more than 200 entries is rejected up front.
        if (bag.closed || bag.items.size() > 200) throw invalidBackupError();
        // The writer is created with 4,194,304 bytes, the same maximum that decodeBinaryBackup
        // accepts.
        CborWriter writer = new CborWriter(4194304, 0);
        try {
            writer.writeBytes(VAULT_MAGIC);
            writer.writeInt(1);
            writer.writeInt(bag.items.size());
            for (SecretEntry record : bag.items) {
                // Each record is revalidated, and the byte limits below mirror the ones the
                // decoder checks.
                validateEntry(record);
                byte[] titleBytes = null;
                byte[] iconBytes = null;
                byte[] commandBytes = null;
                try {
                    // The title and icon are copied into char arrays for strict UTF-8 encoding,
                    // and those copies are wiped right after.
                    char[] title = record.title.toCharArray();
                    try {
                        titleBytes = CryptoUtil.encodeUtf8(title);
                    } finally {
                        CryptoUtil.wipe(title);
                    }
                    char[] icon = record.icon.toCharArray();
                    try {
                        iconBytes = CryptoUtil.encodeUtf8(icon);
                    } finally {
                        CryptoUtil.wipe(icon);
                    }
                    commandBytes = CryptoUtil.encodeUtf8(record.command);
                    if (titleBytes.length == 0 || titleBytes.length > 320
                            || iconBytes.length == 0 || iconBytes.length > 64
                            || commandBytes.length == 0
                            || commandBytes.length > 262144) {
                        throw invalidBackupError();
                    }
                    boolean containsNul = false;
                    for (byte item : commandBytes) {
                        if (item == 0) {
                            containsNul = true;
                            break;
                        }
                    }
                    if (containsNul) {
                        throw invalidBackupError();
                    }
                    // The field order and length prefixes match what decodeBinaryBackup reads:
                    // title, icon and command, then the flags byte.
                    writer.writeInt(titleBytes.length);
                    writer.writeBytes(titleBytes);
                    writer.writeInt(iconBytes.length);
                    writer.writeBytes(iconBytes);
                    writer.writeInt(commandBytes.length);
                    writer.writeBytes(commandBytes);
                    // The three booleans are packed into bits 0–2; pause plus notify alone gives
                    // 3.
                    int flags = (record.pauseAfterRun ? 1 : 0)
                            | (record.notifyWhenFinished ? 2 : 0)
                            | (record.hideTerminalOutput ? 4 : 0);
                    // The flags byte is written straight into the buffer after room is ensured, so
                    // the position moves by exactly one.
                    writer.ensureCapacity(Byte.BYTES);
                    ((byte[]) writer.buffer)[writer.position++] = (byte) flags;
                } catch (CharacterCodingException ex) {
                    throw new VaultException(1, "Backup data is invalid", ex);
                } finally {
                    CryptoUtil.wipe(titleBytes);
                    CryptoUtil.wipe(iconBytes);
                    CryptoUtil.wipe(commandBytes);
                }
            }
            // A right-sized copy is returned. The finally block then zeroes the writer's whole
            // buffer, so it no longer holds entry text.
            return java.util.Arrays.copyOf((byte[]) writer.buffer, writer.position);
        } finally {
            Arrays.fill((byte[]) writer.buffer, (byte) 0);
            writer.position = 0;
        }
    }

    /** Builds a passphrase-protected, armored backup of the vault. */
    public static char[] exportEncryptedBackup(VaultData vault, byte[] key, char[] passphrase) throws VaultException {
        // An empty or null passphrase is refused before any vault data is decrypted.
        if (passphrase == null || passphrase.length == 0) {
            BiometricKeySource.fail("Backup passphrase cannot be empty");
            return null;
        }
        SecretBag backup = null;
        byte[] binary = null;
        byte[] salt = null;
        byte[] backupKey = null;
        CipherPayload packet = null;
        byte[] encrypted = null;
        byte[] armored = null;
        try {
            // The pipeline decrypts every vault entry and encodes the binary payload. It then
            // derives a key from the passphrase and a fresh 16-byte salt with fixed parameters
            // 65536, 3 and 4, and encrypts with AAD_LABEL.
            backup = decryptVault(vault, key);
            binary = encodeBinaryBackup(backup);
            salt = CryptoUtil.randomBytes(16);
            backupKey = CryptoUtil.argon2Derive(passphrase, salt, 65536, 3, 4);
            packet = CryptoUtil.aesGcmEncrypt(backupKey, binary, AAD_LABEL);
            byte[] ciphertext = packet.ciphertext;
            // Writes the layout that parseBackup reads back: magic, version, the three derivation
            // parameters, salt, IV, then the length and the ciphertext.
            CborWriter writer = new CborWriter(4194432, 0);
            try {
                writer.writeBytes(ENCRYPTED_VAULT_MAGIC);
                writer.writeInt(1);
                writer.writeInt(65536);
                writer.writeInt(3);
                writer.writeInt(4);
                writer.writeBytes(salt);
                writer.writeBytes(packet.iv);
                writer.writeInt(ciphertext.length);
                writer.writeBytes(ciphertext);
                encrypted = java.util.Arrays.copyOf((byte[]) writer.buffer, writer.position);
            } finally {
                Arrays.fill((byte[]) writer.buffer, (byte) 0);
                writer.position = 0;
            }
            // The output is encoded without padding because parseBackup rejects '=' characters.
            armored = Base64.getEncoder().withoutPadding().encode(encrypted);
            return toArmoredChars(armored);
        } catch (VaultException ex) {
            throw ex;
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new VaultException(1, "Encrypted backup could not be created", ex);
        } finally {
            // All intermediates, including the decrypted bag, the binary payload and the derived
            // key, are wiped on every exit path.
            if (backup != null) backup.wipeAll();
            CryptoUtil.wipe(binary);
            CryptoUtil.wipe(salt);
            CryptoUtil.wipe(backupKey);
            if (packet != null) packet.wipe();
            CryptoUtil.wipe(encrypted);
            CryptoUtil.wipe(armored);
        }
    }

    /** Builds the invalid-backup exception. */
    public static VaultException invalidBackupError() {
        // Almost every validation failure uses this one message, so it does not show which check
        // failed.
        return new VaultException("Backup data is invalid");
    }

    /** Wraps a failure as an invalid-backup exception. */
    public static VaultException wrapBackupError(Exception ex) {
        // Uses the same message as invalidBackupError but keeps the underlying cause attached.
        return new VaultException(1, "Backup data is invalid", ex);
    }

    /** Returns whether a backup JSON character is whitespace. */
    public static boolean isJsonWhitespace(char value) {
        // Only space, tab, CR and LF count, the four whitespace characters JSON allows between
        // tokens.
        return value == ' ' || value == '\t' || value == '\r' || value == '\n';
    }

    /** Returns whether a text region starts with a value. */
    public static boolean regionStartsWith(char[] text, int position, String value) {
        // A negative position, or too little room after it, returns false instead of throwing.
        // Example: a 5-character text at position 3 cannot start with a 3-character value.
        if (position < 0 || text.length - position < value.length()) return false;
        for (int index = 0; index < value.length(); index++) {
            if (text[position + index] != value.charAt(index)) return false;
        }
        return true;
    }

    /** Prefixes ASCII backup bytes with the encrypted-backup header. */
    public static char[] toArmoredChars(byte[] value) throws VaultException {
        // This header must stay identical to the one parseBackup detects and the 28 characters it
        // skips.
        String magic = "OBTAVIK-ENCRYPTED-BACKUP-V1:";
        // The cap matches the 6,291,456-character body limit in parseBackup.
        if (value.length > 6_291_456) throw invalidBackupError();
        char[] result = new char[magic.length() + value.length];
        magic.getChars(0, magic.length(), result, 0);
        for (int index = 0; index < value.length; index++) {
            int item = value[index] & 0xFF;
            // Any byte above 127 aborts the call, zeroing the partial result first. Base64 output
            // is pure ASCII, so encoder output passes.
            if (item > 127) {
                Arrays.fill(result, (char) 0);
                throw invalidBackupError();
            }
            result[magic.length() + index] = (char) item;
        }
        return result;
    }

    /** Returns the first non-whitespace position before the end. */
    public static int skipWhitespace(char[] text, int position, int end) {
        // Returns end when only whitespace remains; for example, two spaces scanned from 0 to 2
        // give 2.
        int result = position;
        while (result < end && isJsonWhitespace(text[result])) result++;
        return result;
    }

    /** Validates an entry title and its icon key. */
    public static void validateTitleAndIcon(String title, String icon) throws VaultException {
        // The title must pass VaultBiometrics.isBlank and be at most 80 UTF-16 units. The icon
        // must be a key of IconMap.ICONS, so a null or unknown icon fails.
        if (VaultBiometrics.isBlank(title) || title.length() > 80
                || icon == null || !IconMap.ICONS.containsKey(icon)) {
            throw invalidBackupError();
        }
        char[] chars = null;
        byte[] bytes = null;
        try {
            chars = title.toCharArray();
            // Fails on titles that are not valid UTF-16.
            bytes = CryptoUtil.encodeUtf8(chars);
        } catch (CharacterCodingException ex) {
            throw wrapBackupError(ex);
        } finally {
            CryptoUtil.wipe(chars);
            // Only whether the encoding succeeds matters, so both the copied characters and the
            // encoded bytes are wiped.
            CryptoUtil.wipe(bytes);
        }
    }

    /** Validates a complete backup entry. */
    public static void validateEntry(SecretEntry record) throws VaultException {
        // The command is checked in encoded form: 1 to 262,144 UTF-8 bytes with no NUL, the same
        // limits the binary format uses.
        if (record == null || record.command == null) {
            throw invalidBackupError();
        }
        validateTitleAndIcon(record.title, record.icon);
        byte[] command = null;
        try {
            command = CryptoUtil.encodeUtf8(record.command);
            if (command.length == 0 || command.length > 262144) {
                throw invalidBackupError();
            }
            for (byte item : command) {
                if (item == 0) {
                    throw invalidBackupError();
                }
            }
        } catch (CharacterCodingException ex) {
            throw wrapBackupError(ex);
        } finally {
            CryptoUtil.wipe(command);
        }
    }

    /** Writes the bag as a plaintext JSON backup. */
    public static void writePlaintextJson(CborWriter writer, SecretBag bag) throws VaultException {
        // Emits the layout that parseBackup's JSON path reads, with keys in the same order. Title
        // and icon go to writeQuoted as Strings, while the command is passed as its char array.
        writer.writeString("{\n");
        writer.writeString("  \"format\": ");
        writer.writeQuoted("termux-vault-plaintext-backup", null);
        writer.writeString(",\n  \"version\": 1,\n  \"protection\": \"none\"");
        writer.writeString(",\n  \"entries\": [");
        // With an empty bag the array closes on the same line, giving "entries": []. Otherwise
        // each entry starts on its own line.
        if (!bag.items.isEmpty()) writer.writeChar('\n');
        for (int index = 0; index < bag.items.size(); index++) {
            SecretEntry item = bag.items.get(index);
            writer.writeString("    {\n      \"title\": ");
            writer.writeQuoted(item.title, null);
            writer.writeString(",\n      \"icon\": ");
            writer.writeQuoted(item.icon, null);
            writer.writeString(",\n      \"command\": ");
            writer.writeQuoted(null, item.command);
            writer.writeString(",\n      \"pause_after_run\": ");
            writer.writeString(item.pauseAfterRun ? "true" : "false");
            writer.writeString(",\n      \"notify_when_finished\": ");
            writer.writeString(item.notifyWhenFinished ? "true" : "false");
            writer.writeString(",\n      \"hide_terminal_output\": ");
            writer.writeString(item.hideTerminalOutput ? "true" : "false");
            writer.writeString("\n    }");
            // Only the last entry has no trailing comma, which keeps the output valid JSON.
            writer.writeString(index + 1 == bag.items.size() ? "\n" : ",\n");
        }
        // The closing bracket is indented only when entries were written.
        writer.writeString(bag.items.isEmpty() ? "]\n}\n" : "  ]\n}\n");
    }
}
