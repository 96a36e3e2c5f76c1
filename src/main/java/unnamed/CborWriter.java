package unnamed;

import java.util.Arrays;

public final class CborWriter {
    public int position;
    public final int mode;
    public Object buffer;
    public final int limit;

    public CborWriter(int maximumLength, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                buffer = new char[256];
                limit = maximumLength;
                break;
            default:
                buffer = new byte[256];
                limit = maximumLength;
                break;
        }
    }

    public final void ensureCapacity(int needed) throws VaultException {
        int max = this.limit;
        switch (mode) {
            case 0:
                byte[] current;
                if (needed < 0 || position > max - needed) {
                    BiometricKeySource.fail("Backup data is too large");
                    return;
                }
                int required = position + needed;
                current = (byte[]) buffer;
                if (required <= current.length) {
                    return;
                }
                int capacity = current.length;
                do {
                    if (capacity >= required) {
                        byte[] larger = Arrays.copyOf((byte[]) buffer, capacity);
                        Arrays.fill((byte[]) buffer, (byte) 0);
                        buffer = larger;
                        return;
                    }
                    capacity = Math.min(max, capacity + Math.max(256, capacity / 2));
                } while (!(capacity < required && capacity == max));
                BiometricKeySource.fail("Backup data is too large");
                break;
            default:
                char[] currentChars;
                if (needed < 0 || position > max - needed) {
                    BiometricKeySource.fail("Backup text is too large");
                    return;
                }
                int requiredChars = position + needed;
                currentChars = (char[]) buffer;
                if (requiredChars <= currentChars.length) {
                    return;
                }
                int charCapacity = currentChars.length;
                do {
                    if (charCapacity >= requiredChars) {
                        char[] largerChars = Arrays.copyOf((char[]) buffer, charCapacity);
                        Arrays.fill((char[]) buffer, '\u0000');
                        buffer = largerChars;
                        return;
                    }
                    charCapacity = Math.min(max, charCapacity + Math.max(256, charCapacity / 2));
                } while (!(charCapacity < requiredChars && charCapacity == max));
                BiometricKeySource.fail("Backup text is too large");
                break;
        }
    }

    public void writeChar(char value) throws VaultException {
        ensureCapacity(1);
        char[] values = (char[]) buffer;
        int index = position;
        position = index + 1;
        values[index] = value;
    }

    public void writeString(String value) throws VaultException {
        ensureCapacity(value.length());
        value.getChars(0, value.length(), (char[]) buffer, position);
        position += value.length();
    }

    public void writeBytes(byte[] value) throws VaultException {
        if (value == null) {
            throw VaultBackupCodec.invalidBackupError();
        }
        ensureCapacity(value.length);
        System.arraycopy(value, 0, (byte[]) buffer, position, value.length);
        position += value.length;
    }

    public void writeInt(int value) throws VaultException {
        if (value < 0) {
            throw VaultBackupCodec.invalidBackupError();
        }
        ensureCapacity(Integer.BYTES);
        byte[] bytes = (byte[]) buffer;
        bytes[position++] = (byte) (value >>> 24);
        bytes[position++] = (byte) (value >>> 16);
        bytes[position++] = (byte) (value >>> 8);
        bytes[position++] = (byte) value;
    }

    public void writeQuoted(String text, char[] chars) throws VaultException {
        int length = (text != null) ? text.length() : chars.length;
        writeChar('"');
        for (int i = 0; i < length; ++i) {
            char ch = (text != null) ? text.charAt(i) : chars[i];
            switch (ch) {
                case '\n':
                    writeString("\\n");
                    break;
                case '\r':
                    writeString("\\r");
                    break;
                case '\t':
                    writeString("\\t");
                    break;
                case '\b':
                    writeString("\\b");
                    break;
                case '\f':
                    writeString("\\f");
                    break;
                case '\\':
                    writeString("\\\\");
                    break;
                case '\"':
                    writeString("\\\"");
                    break;
                default:
                    if (ch < ' ') {
                        String hex = "0123456789abcdef";
                        writeString("\\u00");
                        writeChar(hex.charAt(ch >>> 4 & 0xF));
                        writeChar(hex.charAt(ch & 0xF));
                    } else if (Character.isHighSurrogate(ch)) {
                        ++i;
                        if (i >= length) {
                            throw VaultBackupCodec.invalidBackupError();
                        }
                        char low = (text != null) ? text.charAt(i) : chars[i];
                        if (!Character.isLowSurrogate(low)) {
                            throw VaultBackupCodec.invalidBackupError();
                        }
                        writeChar(ch);
                        writeChar(low);
                    } else if (!Character.isLowSurrogate(ch)) {
                        writeChar(ch);
                    } else {
                        throw VaultBackupCodec.invalidBackupError();
                    }
                    break;
            }
        }
        writeChar('"');
    }
}
