/*
 * One cursor-based reader that works on whichever object the constructor stores in data: a char
 * array parsed as strict JSON-like backup text, a byte array read as big-endian length-prefixed
 * fields, a findings object with a slot count, or a list used as a pool of WideBlock objects. Each
 * method casts data to the kind it needs, so it must only be called on an instance built with that
 * kind, or the cast throws. For the text and byte forms, position is the read cursor that every
 * read advances. In the pool form, position is the maximum number of blocks kept. Every parse
 * error is raised through VaultBackupCodec.invalidBackupError, and buffers holding decoded secrets
 * are zeroed when parsing fails.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public final class TextParser implements Source {
    /**
     * Final, so the backing kind chosen by the constructor never changes.
     */
    public final Object data;
    /**
     * This is the read cursor for text and bytes, the slot count for findings, and the pool cap
     * for blocks.
     */
    public int position;

    public TextParser(char[] source) throws VaultException {
        // Empty text, and text longer than 16,777,216 characters, is rejected before any parsing
        // starts.
        if (source.length == 0 || source.length > 16777216) {
            throw VaultBackupCodec.invalidBackupError();
        }
        data = source;
    }

    public TextParser(byte[] source) {
        data = source;
    }

    public TextParser(int slotCount, BiometricFindings findings) {
        position = slotCount;
        data = findings;
    }

    /**
     * The list is presized to maxBlocks, and position keeps the same cap for release.
     */
    public TextParser(int maxBlocks) {
        this.position = maxBlocks;
        data = new ArrayList<WideBlock>(maxBlocks);
    }

    /**
     * Pops the most recently released block under the list lock, or creates a new one when the
     * pool is empty. A reused block is zeroed again before it is returned.
     */
    public WideBlock acquire() {
        WideBlock block = null;
        synchronized ((ArrayList) data) {
            if (!((ArrayList) data).isEmpty()) {
                block = ((ArrayList<WideBlock>) data).remove(((ArrayList<WideBlock>) data).size() - 1);
            }
        }
        if (block == null) {
            return new WideBlock();
        }
        // Zeroing can happen outside the lock because the popped block is no longer reachable
        // through the pool.
        Arrays.fill(block.words, 0L);
        return block;
    }

    /**
     * The block is zeroed first, then kept only while fewer than position blocks are pooled. For
     * example, with a cap of 4 and 4 already pooled, the block is not kept.
     */
    public void release(WideBlock block) {
        Arrays.fill(block.words, 0L);
        synchronized ((ArrayList) data) {
            if (((ArrayList) data).size() < position) {
                ((ArrayList<WideBlock>) data).add(block);
            }
        }
    }

    /**
     * Consumes exactly one character after skipping whitespace. Reaching the end of the input also
     * fails.
     */
    public void expectChar(char expected) throws VaultException {
        skipWhitespace();
        if (position >= ((char[]) data).length || ((char[]) data)[position++] != expected) {
            throw VaultBackupCodec.invalidBackupError();
        }
    }

    /**
     * The whole length is checked before any comparison, so short input fails without reading past
     * the end.
     */
    public void expectBytes(byte[] expected) throws VaultException {
        ensureAvailable(expected.length);
        for (byte value : expected) {
            if (((byte[]) data)[position++] != value) {
                throw VaultBackupCodec.invalidBackupError();
            }
        }
    }

    /**
     * Reads a quoted key as a JSON string and requires it to equal expected exactly. For "title"
     * the limit passed on is max(64, 5) = 64.
     */
    public void expectLiteral(String expected) throws VaultException {
        // Safety against oversized input
        char[] actual = readString(Math.max(64, expected.length()));
        try {
            // Comparing the lengths first keeps charAt in range. The loop stops at the first
            // character that differs.
            boolean ok = actual.length == expected.length();
            for (int index = 0; ok && index < actual.length; index++) {
                ok = actual[index] == expected.charAt(index);
            }
            if (!ok) throw VaultBackupCodec.invalidBackupError();
        } finally {
            // Scrub literal buffer immediately
            Arrays.fill(actual, '\0');
        }
    }

    /**
     * Only the bare words true or false match, after which the cursor moves past 4 or 5
     * characters. A quoted "true" fails because the text starts with a quote.
     */
    public boolean readBoolean() throws VaultException {
        skipWhitespace();
        boolean trueValue = VaultBackupCodec.regionStartsWith(((char[]) data), position, "true");
        if (trueValue) {
            position += 4;
            return true;
        }
        if (VaultBackupCodec.regionStartsWith(((char[]) data), position, "false")) {
            position += 5;
            return false;
        }
        throw VaultBackupCodec.invalidBackupError();
    }

    /**
     * Parses [task, task, ...] into a SecretBag. An input of [] gives an empty bag.
     */
    public SecretBag readArray() throws VaultException {
        char[] array = (char[]) data;
        SecretBag tasks = new SecretBag();
        try {
            expectChar('[');
            skipWhitespace();
            // This check for ] right after [ is the only way to get an empty array. Otherwise one
            // task is read before the loop starts.
            boolean empty = position < array.length && array[position] == ']';
            if (empty) ++position;
            if (!empty) {
                tasks.items.add(readTask());
                while (true) {
                    skipWhitespace();
                    if (position < array.length && array[position] == ']') {
                        ++position;
                        break;
                    }
                    // The limit is checked only before a comma, so up to 200 tasks are accepted.
                    // With 200 stored, a closing ] still succeeds but a further comma fails.
                    if (tasks.items.size() >= 200) {
                        throw VaultBackupCodec.invalidBackupError();
                    }
                    expectChar(',');
                    tasks.items.add(readTask());
                }
            }
            return tasks;
        } catch (VaultException | RuntimeException error) {
            tasks.wipeAll();
            if (error instanceof VaultException) throw (VaultException) error;
            throw VaultBackupCodec.wrapBackupError(error);
        }
    }

    /**
     * The six fields must appear in exactly this order, each key matched exactly, with no extra or
     * missing fields.
     */
    public SecretEntry readTask() throws VaultException {
        char[] title = null;
        char[] icon = null;
        char[] command = null;
        SecretEntry task;
        try {
            expectChar('{');
            expectLiteral("title");
            expectChar(':');
            // The limits 80 for the title and 32 for the icon are passed through to readString.
            title = readString(80);
            expectChar(',');
            expectLiteral("icon");
            expectChar(':');
            icon = readString(32);
            expectChar(',');
            expectLiteral("command");
            expectChar(':');

            // Cap commands at 256K characters
            command = readString(256 * 1024);
            boolean pauseAfterRun;
            expectChar(',');
            expectLiteral("pause_after_run");
            expectChar(':');
            pauseAfterRun = readBoolean();
            expectChar(',');
            expectLiteral("notify_when_finished");
            expectChar(':');
            boolean notifyWhenFinished = readBoolean();
            expectChar(',');
            expectLiteral("hide_terminal_output");
            expectChar(':');
            boolean hideTerminalOutput = readBoolean();
            expectChar('}');
            // The title and icon become Strings here, so their char buffers can be zeroed once the
            // record is built.
            String titleText = new String(title);
            String iconText = new String(icon);
            task = new SecretEntry(
                titleText,
                iconText,
                command,
                pauseAfterRun,
                notifyWhenFinished,
                hideTerminalOutput
            );
            // Validation runs after the record is built. If it throws, the catch also wipes the
            // command buffer.
            VaultBackupCodec.validateEntry(task);
        } catch (Throwable error) {
            // Clear local copies
            CryptoUtil.wipe(title);
            CryptoUtil.wipe(icon);
            CryptoUtil.wipe(command);
            throw error;
        }
        // The command buffer is now owned by the record
        Arrays.fill(title, '\0');
        Arrays.fill(icon, '\0');
        return task;
    }

    /**
     * Returns a new copy of the next byteCount bytes and advances the cursor. A count of zero
     * gives an empty array, and a negative count fails.
     */
    public byte[] readBytes(int byteCount) throws VaultException {
        if (byteCount < 0) throw VaultBackupCodec.invalidBackupError();
        ensureAvailable(byteCount);
        byte[] value = Arrays.copyOfRange(((byte[]) data), position, position + byteCount);
        position += byteCount;
        return value;
    }

    /**
     * Reads four bytes big-endian and rejects values with the top bit set. For example, 00 00 01
     * 00 gives 256, while 80 00 00 00 fails.
     */
    public int readInt() throws VaultException {
        ensureAvailable(Integer.BYTES);
        byte[] bytes = (byte[]) data;
        int value = (bytes[position] & 0xFF) << 24
            | (bytes[position + 1] & 0xFF) << 16
            | (bytes[position + 2] & 0xFF) << 8
            | (bytes[position + 3] & 0xFF);
        position += Integer.BYTES;
        if (value < 0) {
            throw VaultBackupCodec.invalidBackupError();
        }
        return value;
    }

    /**
     * A declared length above maxBytes fails before any payload is copied. readBytes then checks
     * that enough bytes remain.
     */
    public byte[] readLengthPrefixed(int maxBytes) throws VaultException {
        int length = readInt();
        if (length > maxBytes) throw VaultBackupCodec.invalidBackupError();
        return readBytes(length);
    }

    /**
     * Parses an unsigned decimal with no sign. The guard checks each digit before it is added:
     * from 214748364, a 7 passes because (2147483647 - 7) / 10 = 214748364, while an 8 fails
     * because the limit is 214748363.
     */
    public int readNumber() throws VaultException {
        skipWhitespace();
        char[] input = (char[]) data;
        if (position >= input.length || input[position] < '0' || input[position] > '9') {
            throw VaultBackupCodec.invalidBackupError();
        }
        int number = 0;
        int digits = 0;
        while (position < input.length && input[position] >= '0' && input[position] <= '9') {
            int digit = input[position++] - '0';
            if (number > (Integer.MAX_VALUE - digit) / 10) throw VaultBackupCodec.invalidBackupError();
            number = number * 10 + digit;
            ++digits;
        }
        // Reject leading zeros except single zero
        if (digits > 1 && input[position - digits] == '0') {
            throw VaultBackupCodec.invalidBackupError();
        }
        return number;
    }

    /**
     * Decodes a JSON string literal at the cursor into a new char array. Raw characters below
     * 0x20, unknown escapes and a missing closing quote all fail.
     */
    public char[] readString(int maxChars) throws VaultException {
        char[] input = (char[]) data;
        skipWhitespace();
        if (maxChars < 0 || position >= input.length || input[position++] != '"') {
            throw VaultBackupCodec.invalidBackupError();
        }
        // Characters collect in a CborWriter sized by maxChars. The finally block zeroes its
        // buffer on both success and failure.
        CborWriter output = new CborWriter(maxChars, 1);
        try {
            while (true) {
                if (position >= input.length) {
                    throw VaultBackupCodec.invalidBackupError();
                }
                char character = input[position++];
                if (character == '"') {
                    // Transfer ownership of validated result
                    char[] result = Arrays.copyOf(((char[]) output.buffer), output.position);
                    try {
                        VaultBackupCodec.assertWellFormedUtf16(result);
                        return result;
                    } catch (VaultException error) {
                        Arrays.fill(result, '\0');
                        throw error;
                    }
                }
                if (character < 0x20) {
                    throw VaultBackupCodec.invalidBackupError();
                }
                if (character != '\\') {
                    output.writeChar(character);
                    continue;
                }
                if (position >= input.length) {
                    throw VaultBackupCodec.invalidBackupError();
                }
                char escaped = input[position++];
                switch (escaped) {
                    case '"':
                    case '\\':
                    case '/':
                        output.writeChar(escaped);
                        break;
                    case 'b':
                        output.writeChar('\b');
                        break;
                    case 'f':
                        output.writeChar('\f');
                        break;
                    case 'n':
                        output.writeChar('\n');
                        break;
                    case 'r':
                        output.writeChar('\r');
                        break;
                    case 't':
                        output.writeChar('\t');
                        break;
                    case 'u': {
                        // Four characters must remain. Writing the test as position > length - 4
                        // avoids overflow; for example, with length 10 and position 7, 7 > 6
                        // fails.
                        if (position > input.length - 4) {
                            throw VaultBackupCodec.invalidBackupError();
                        }
                        int code = 0;
                        for (int index = 0; index < 4; ++index) {
                            int digit = ((int) input[position++]);
                            if (digit >= '0' && digit <= '9') digit -= '0';
                            else if (digit >= 'a' && digit <= 'f') digit -= 'a' - 10;
                            else if (digit >= 'A' && digit <= 'F') digit -= 'A' - 10;
                            else digit = -1;
                            if (digit < 0) {
                                throw VaultBackupCodec.invalidBackupError();
                            }
                            code = (code << 4) | digit;
                        }
                        output.writeChar((char) code);
                        break;
                    }
                    default:
                        throw VaultBackupCodec.invalidBackupError();
                }
            }
        } finally {
            // Clear intermediate builder buffer
            char[] buffer = (char[]) output.buffer;
            Arrays.fill(buffer, '\0');
            output.position = 0;
        }
    }

    /**
     * The test is written as position > length - byteCount so that a large count cannot overflow
     * int.
     */
    public void ensureAvailable(int byteCount) throws VaultException {
        if (byteCount < 0 || position > ((byte[]) data).length - byteCount) {
            throw VaultBackupCodec.invalidBackupError();
        }
    }

    /**
     * Only whitespace may follow the parsed value.
     */
    public void expectEnd() throws VaultException {
        skipWhitespace();
        if (position != ((char[]) data).length) {
            throw VaultBackupCodec.invalidBackupError();
        }
    }

    public void skipWhitespace() {
        // The codec receives the array length as the limit.
        position = VaultBackupCodec.skipWhitespace(((char[]) data), position, ((char[]) data).length);
    }
}
