/*
 * Static helpers behind a biometric-or-passphrase vault unlock, a store of one-shot completion
 * requests, and the handling of sensitive text, labels and socket lines. runBiometricUnlock reads
 * the vault and its digest under VaultStore.LOCK, checks the stored biometric fields and the
 * Keystore alias, and initializes an AES-GCM decrypt cipher. It then hands the wrapped key and
 * digest to promptBiometricUnlock, which shows either a findings dialog or a BiometricPrompt;
 * every failure routes to showPassphraseFallback with a reason code. Each path stores its dialog,
 * cancellation signal and wipe task on the shared AuthSession before showing anything. Completion
 * requests are written by createCompletionRequest under requestLock as hashed JSON records in
 * private SharedPreferences, which loadRequestIndex, parseRequestRecord and findOldestKey validate
 * and prune.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.view.View;
import android.view.ViewStructure;
import android.view.inputmethod.EditorInfo;
import android.view.textclassifier.TextClassifier;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.obtavik.secure.MainActivity;
import app.obtavik.secure.RunEntryActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for biometric unlock, passphrase prompts, completion requests
 * and sensitive text handling.
 */
public abstract class VaultBiometrics {

    /** Android Keystore alias for the biometric unlock key. */
    private static final String BIOMETRIC_KEY_ALIAS =
            "termux-vault-biometric-v1";

    /** Serializes completion-request mutations within this process. */
    public static final Object requestLock = new Object();

    /** Serializes access to the setup-guide onboarding state. */
    public static final Object onboardingLock = new Object();

    /** Upper bound for stored completion requests. */
    private static final int MAX_PENDING_COMPLETION_REQUESTS = 64;

    /**
     * Decodes the value and accepts it only when it yields exactly 32 bytes, the SHA-256 length
     * that createCompletionRequest stores. Malformed Base64 that raises IllegalArgumentException
     * gives false. The finally block wipes the decoded bytes whichever way the method exits.
     */
    public static boolean isValidTokenHash(String value) {
        byte[] hash = null;
        try {
            hash = CryptoUtil.base64Decode(value);
            return hash.length == 32;
        } catch (IllegalArgumentException ignored) {
            return false;
        } finally {
            CryptoUtil.wipe(hash);
        }
    }

    /**
     * Returns an independent clone, so the caller can wipe its copy without touching the source;
     * null passes straight through.
     */
    public static byte[] copyBytes(byte[] source) {
        return source == null ? null : source.clone();
    }

    /**
     * Zeroes the array in place so key material does not linger on the heap; null is ignored.
     */
    public static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    /**
     * Parses one stored completion-request record. Any missing key, wrong JSON type or JSON error
     * returns null, so callers treat the entry as unusable rather than crash.
     */
    public static EntryRecord parseRequestRecord(String value) {
        try {
            JSONObject json = new JSONObject(value);
            long createdAt = json.getLong("created_at");
            String title = json.getString("title");
            String tokenHash = json.getString("token_hash");
            // The record must have a positive creation time, a title of 1 to 80 characters (the
            // same bound createCompletionRequest enforces) and a token hash that decodes to 32
            // bytes.
            if (createdAt <= 0 || title.isEmpty() || title.length() > 80
                    || !isValidTokenHash(tokenHash)) return null;
            return new EntryRecord(createdAt, title, tokenHash);
        } catch (JSONException | ClassCastException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Splits stored records into valid creation times and keys of unusable records. */
    @SuppressWarnings("unchecked")
    public static BiometricPolicyTask loadRequestIndex(Map<String, ?> records) {
        // The first map of the result receives id-to-value pairs for records that parse; the
        // second collects keys of entries to delete. createCompletionRequest reads both maps
        // through these same casts.
        BiometricPolicyTask index = new BiometricPolicyTask();
        for (Map.Entry<String, ?> entry : records.entrySet()) {
            Object value;
            // The key must be 32 lowercase hex characters, which is the id format
            // createCompletionRequest generates. The value is fetched and parsed only when the key
            // passes and is a String; anything else leaves request null.
            EntryRecord request = isHexOfLength(16, entry.getKey()) && (value = entry.getValue()) instanceof String
                    ? parseRequestRecord((String) value) : null;
            if (request == null) {
                ((HashMap<String, Boolean>) index.second).put(entry.getKey(), Boolean.TRUE);
            } else {
                ((HashMap<String, Long>) index.first).put(entry.getKey(), request.entryId);
                request.text = null;
            }
        }
        return index;
    }

    /** Accepts only strictly sorted "field:hash" entries naming known key properties. */
    public static boolean isValidRequestList(List<String> values) {
        // A null list or one with more than 64 entries is rejected before any entry is examined.
        if (values == null || values.size() > 64) return false;
        String previous = null;
        for (String raw : values) {
            boolean valid = false;
            // Each entry is a 2 to 40 character field name, a colon and 64 hex digits. That gives
            // 2+1+64 = 67 up to 40+1+64 = 105 characters, which is exactly this length window.
            if (raw != null && raw.length() >= 67 && raw.length() <= 105) {
                int separator = raw.indexOf(':');
                // indexOf finds the first colon. Requiring it exactly 65 characters from the end
                // leaves a 64-character hash and a field name that contains no colon.
                if (separator > 0 && separator == raw.length() - 65) {
                    String field = raw.substring(0, separator);
                    if (field.matches("[a-z_]{2,40}")) {
                        // Works on a copy of the first 12 policy codes, so the shared code array
                        // is never exposed to this loop.
                        int[] policies = new int[12];
                        System.arraycopy(BiometricPolicyNames.policyCodes, 0, policies, 0, 12);
                        for (int policy : policies) {
                            if (BiometricPolicyNames.getFieldKey(policy).equals(field)) {
                                // Once the field matches a policy's key name, the result depends
                                // only on the hash being 64 lowercase hex digits. A field that
                                // matches no policy leaves valid false.
                                valid = raw.substring(separator + 1).matches("[0-9a-f]{64}");
                                break;
                            }
                        }
                    }
                }
            }
            // Strict ascending order also rules out duplicates. For two identical entries,
            // compareTo returns 0 on the second one, and the whole list is rejected.
            if (!valid || previous != null && previous.compareTo(raw) >= 0) return false;
            previous = raw;
        }
        return true;
    }

    /** Shows the status dialog for unlock errors that map to a biometric status. */
    public static boolean handleBiometricStatus(SelectionBaseActivity activity, UnlockError status, DialogCallback callback) {
        // The error's ordinal selects the dialog kind: ordinal 13 maps to kind 4, ordinals 2
        // through 9 map to themselves, and every other ordinal yields 0. Kind 0 means no dialog is
        // shown and the method returns false. Reordering UnlockError constants would silently
        // change this mapping.
        int ordinal = status.ordinal();
        int kind;
        if (ordinal == 13) {
            kind = 4;
        } else if (ordinal >= 2 && ordinal <= 9) {
            // These errors share their numbering with the status kinds.
            kind = ordinal;
        } else {
            kind = 0;
        }
        if (kind == 0) return false;
        showBiometricStatusDialog(activity, kind, callback);
        return true;
    }

    /** Returns the package-scoped run-entry action. */
    public static String runEntryAction(String packageName) {
        // For example, package "app" gives the action "app.RUN_ENTRY".
        return packageName + ".RUN_ENTRY";
    }

    /**
     * Collapses control, format and whitespace characters and strips terminal
     * escape sequences from a command title, reading at most 80 code points.
     */
    public static String sanitizeCommandTitle(String value) {
        // Null input gets the fixed fallback label instead of an empty title.
        if (value == null) return "Protected command";
        StringBuilder sanitized = new StringBuilder(Math.min(value.length(), 80));
        int index = 0;
        boolean lastWasSpace = false;
        // The counter tracks code points consumed from the input, not characters written. An
        // escape sequence therefore uses up only one of the 80 steps, however long its parameters
        // are.
        for (int processed = 0; index < value.length() && processed < 80; processed++) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint == 27 && index < value.length()
                    && value.charAt(index) == '[') {
                index++;
                // Discard the rest of a terminal Control Sequence Introducer
                // up to and including its final byte.
                while (index < value.length()) {
                    int parameter = value.codePointAt(index);
                    index += Character.charCount(parameter);
                    if (parameter >= '@' && parameter <= '~') break;
                }
            }
            // Control, format and surrogate code points, whitespace and space separators all take
            // the else branch. Only the remaining code points are copied through.
            int type = Character.getType(codePoint);
            if (!Character.isISOControl(codePoint)
                    && type != Character.FORMAT && type != Character.SURROGATE
                    && !Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) {
                sanitized.appendCodePoint(codePoint);
                lastWasSpace = false;
            } else {
                // A run of removed characters collapses to one space, and nothing is emitted
                // before the first kept character, so the result never starts with a space.
                if (sanitized.length() > 0 && !lastWasSpace) {
                    sanitized.append(' ');
                }
                lastWasSpace = true;
            }
        }
        int length = sanitized.length();
        // Because runs collapse, at most one trailing space can exist, and dropping this single
        // character is enough.
        if (length > 0 && sanitized.charAt(length - 1) == ' ') {
            sanitized.setLength(length - 1);
        }
        // Input made up entirely of removed characters falls back to the default label as well.
        return sanitized.length() == 0 ? "Protected command" : sanitized.toString();
    }

    /**
     * Stores a new completion request keyed by a random identifier and returns
     * the identifier together with the hex completion secret.
     */
    @SuppressWarnings("unchecked")
    public static BiometricPolicyTask createCompletionRequest(RunEntryActivity activity, String title) throws VaultException {
        // Applies the same 1 to 80 character title bound that parseRequestRecord checks, so every
        // record written here can be read back as valid.
        if (title.isEmpty() || title.length() > 80) {
            BiometricKeySource.fail("Completion notification data is invalid");
            return null;
        }
        // 16 random bytes give the 32-character lowercase hex id that loadRequestIndex expects.
        // The 32-byte token becomes the 64-digit secret returned to the caller. Only the token's
        // SHA-256 hash is stored, and matchesHashedSecret later hashes a presented secret to
        // compare.
        byte[] requestRandom = CryptoUtil.randomBytes(16);
        byte[] token = CryptoUtil.randomBytes(32);
        byte[] tokenHash = null;
        try {
            String requestId = toHex(requestRandom);
            String completionSecret = toHex(token);
            try {
                tokenHash = MessageDigest.getInstance("SHA-256").digest(token);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 is unavailable", e);
            }

            JSONObject requestRecord = new JSONObject();
            // Wall-clock milliseconds are positive, which satisfies parseRequestRecord's
            // created_at check.
            requestRecord.put("created_at", System.currentTimeMillis());
            requestRecord.put("title", title);
            requestRecord.put("token_hash", CryptoUtil.base64Encode(tokenHash));

            // The load, prune and insert form one read-modify-write. requestLock orders it only
            // against other threads of this process.
            synchronized (requestLock) {
                SharedPreferences preferences = activity.getSharedPreferences(
                        "completion-requests", Context.MODE_PRIVATE);
                // Reads every stored entry and splits it into valid records and keys to purge, all
                // inside the same lock as the write below.
                BiometricPolicyTask state = loadRequestIndex(preferences.getAll());
                HashMap<String, Long> valid = (HashMap<String, Long>) state.first;
                HashMap<String, Boolean> invalid = (HashMap<String, Boolean>) state.second;
                // An id colliding with an existing valid record aborts instead of overwriting it.
                // Invalid entries are not checked here; an invalid entry with the same key would
                // be removed below and then replaced by the new record.
                if (valid.containsKey(requestId)) {
                    throw new VaultException("Completion notification could not be prepared");
                }
                SharedPreferences.Editor editor = preferences.edit();
                // Unusable records are deleted in the same commit as the new record.
                for (String invalidId : invalid.keySet()) editor.remove(invalidId);
                HashMap<String, Long> retained = new HashMap<>(valid);
                // Evicts oldest-first until fewer than 64 remain, leaving room for the new record.
                // With 64 valid records, one is removed, giving 63, and the insert brings the
                // total back to 64. The null check stops the loop when only null values remain.
                while (retained.size() >= MAX_PENDING_COMPLETION_REQUESTS) {
                    String oldest = findOldestKey(retained);
                    if (oldest == null) break;
                    retained.remove(oldest);
                    editor.remove(oldest);
                }
                editor.putString(requestId, requestRecord.toString());
                // commit() writes synchronously and returns false on failure. Throwing here means
                // no id or secret is handed out for a record that was not saved.
                if (!editor.commit()) {
                    throw new VaultException("Completion notification could not be prepared");
                }
            }
            return new BiometricPolicyTask(requestId, completionSecret, 2);
        } catch (JSONException e) {
            throw new VaultException(1,
                    "Completion notification could not be prepared", e);
        } finally {
            // Only the raw random bytes and the hash are wiped. The hex strings returned to the
            // caller are immutable and cannot be cleared here.
            Arrays.fill(requestRandom, (byte) 0);
            Arrays.fill(token, (byte) 0);
            CryptoUtil.wipe(tokenHash);
        }
    }

    /**
     * Reads the stored offer state under onboardingLock. Values other than 1 or 2 are treated as
     * 0, and only state 1 returns true. Any runtime failure reading preferences also yields false.
     */
    public static boolean isSetupGuideOffered(MainActivity activity) {
        try {
            SharedPreferences preferences = activity.getApplicationContext()
                    .getSharedPreferences("termux-setup-onboarding", Context.MODE_PRIVATE);
            synchronized (onboardingLock) {
                int state = preferences.getInt("setup-guide-offer-state", 0);
                if (state != 1 && state != 2) {
                    state = 0;
                }
                return state == 1;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Opens biometric enrollment, falling back to the security settings screen. */
    public static boolean openBiometricSettings(SelectionBaseActivity activity) {
        // Asks the system to enroll a Class 3 biometric. resolveActivity is checked first so a
        // device without that screen moves to the fallback instead of throwing.
        Intent enroll = new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_STRONG);
        try {
            if (enroll.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(enroll);
                return true;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the security settings screen.
        }

        // The second attempt opens the general security settings. The method returns false only
        // when neither intent resolves or both launches throw.
        Intent settings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        try {
            if (settings.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(settings);
                return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * An empty passphrase returns false here, so emptiness has to be handled by the caller. Length
     * is counted in code points, so a surrogate pair counts as one character toward the 12.
     */
    public static boolean isWeakPassphrase(char[] passphrase) {
        if (passphrase.length == 0) return false;
        if (Character.codePointCount(passphrase, 0, passphrase.length)
                < 12) return true;
        boolean hasUpper = false;
        boolean hasLower = false;
        boolean hasDigit = false;
        boolean hasSymbol = false;
        int index = 0;
        // Each code point falls into the first class it matches. Letters that are neither upper
        // nor lower case, such as many CJK characters, count toward no class. For example,
        // "Correcthorse1" has upper, lower and digit but no symbol, so it is weak.
        while (index < passphrase.length) {
            int codePoint = Character.codePointAt(passphrase, index);
            index += Character.charCount(codePoint);
            if (Character.isUpperCase(codePoint)) {
                hasUpper = true;
            } else if (Character.isLowerCase(codePoint)) {
                hasLower = true;
            } else if (Character.isDigit(codePoint)) {
                hasDigit = true;
            } else if (!Character.isLetter(codePoint) && !Character.isWhitespace(codePoint)
                    && !Character.isISOControl(codePoint)) {
                hasSymbol = true;
            }
        }
        return !(hasUpper && hasLower && hasDigit && hasSymbol);
    }

    public static void confirmWeakPassphrase(SelectionBaseActivity activity, int purpose,
            BooleanCallback callback) {
        // If the host cannot defer until resumed, the guard is marked dismissed and the callback
        // gets false at once, without building any dialog.
        DialogGuard dialog = new DialogGuard(activity, callback);
        if (!dialog.host.deferUntilResumed(dialog.dismissTask)) {
            dialog.dismissed.set(true);
            dialog.callback.onResult(false);
            return;
        }
        // Purpose 2 selects the backup wording; every other value uses the vault wording.
        String title = purpose == 2
                ? "Use a stronger backup passphrase?" : "Use a stronger vault passphrase?";
        // Each button and the cancel path use a listener built with the same guard and its own
        // numeric code. The dismiss listener is attached after creation because it is set on the
        // dialog, not on the builder.
        dialog.dialog = UiStyles.createSecureDialog(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("This passphrase does not meet the recommended strength policy "
                        + "(12 or more characters with uppercase and lowercase letters, a number, "
                        + "and a symbol) and may be easier to brute-force. Continue anyway?")
                .setPositiveButton("Choose a stronger passphrase",
                        new DialogClickListener2(dialog, 0))
                .setNegativeButton("Use anyway", new DialogClickListener2(dialog, 1))
                .setOnCancelListener(new DialogCancelListener(dialog, 7)));
        dialog.dialog.setOnDismissListener(new DialogDismissListener(dialog, 2));
        dialog.dialog.show();
    }

    /** Shows a trust decision for the currently installed Termux signer. */
    public static void showTrustPrompt(
            SelectionBaseActivity activity,
            TermuxIdentity identity,
            boolean differsFromPrevious,
            Runnable accept,
            Runnable cancel) {
        // A changed identity gets replacement wording. Both variants append the identity's own
        // description so the user can verify the fingerprint.
        String title = differsFromPrevious
                ? "Termux identity changed"
                : "Trust Termux installation";
        String message = (differsFromPrevious
                ? "The installed Termux certificate does not match the trusted installation. "
                        + "Verify this fingerprint before replacing trust."
                : "Verify and trust this Termux signing certificate. Future unrelated "
                        + "replacements will be blocked.")
                + "\n\n" + identity.describe();
        // The Cancel button and a back or outside cancel both run the same cancel runnable, so
        // dismissing without choosing counts as a refusal.
        UiStyles.showDialog(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(differsFromPrevious ? "Trust replacement" : "Trust Termux",
                        new RunnableDialogListener(accept, 0))
                .setNegativeButton("Cancel", new RunnableDialogListener(cancel, 1))
                .setOnCancelListener(new DialogCancelListener(cancel, 5)));
    }

    /**
     * Each byte is masked with 0xff before shifting so a negative byte does not sign-extend into
     * the higher bits. For example, bytes 01 02 00 00 give 0x0201 = 513. The method reads offset
     * through offset+3, which must be in range.
     */
    public static int readIntLittleEndian(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * Writes the lowest byte first. The unsigned shift and the byte casts keep only 8 bits per
     * slot, so negative values round-trip with readIntLittleEndian.
     */
    public static void writeIntLittleEndian(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Finds the record with the oldest timestamp in a single pass.
     *
     * <p>Ties are resolved lexically so the same record is always evicted
     * for the same input.</p>
     */
    public static String findOldestKey(HashMap<String, Long> valid) {
        // Long.MAX_VALUE is only a starting sentinel. The oldestKey == null clause still lets an
        // entry whose value is exactly MAX_VALUE be chosen.
        String oldestKey = null;
        long oldestCreatedAt = Long.MAX_VALUE;
        for (Map.Entry<String, Long> entry : valid.entrySet()) {
            Long createdAtValue = entry.getValue();
            // Null values are skipped. An empty map, or one holding only nulls, returns null,
            // which createCompletionRequest treats as nothing left to evict.
            if (createdAtValue == null) continue;
            long createdAt = createdAtValue;
            // On equal times the lexically smaller key wins. For example, {"b"=5, "a"=5} yields
            // "a" whatever order the HashMap iterates in.
            if (createdAt < oldestCreatedAt || (createdAt == oldestCreatedAt
                    && (oldestKey == null || entry.getKey().compareTo(oldestKey) < 0))) {
                oldestKey = entry.getKey();
                oldestCreatedAt = createdAt;
            }
        }
        return oldestKey;
    }

    public static long readLongLittleEndian(byte[] data, int offset) {
        // Both halves are masked to unsigned 32 bits. Otherwise a low word of -1 would sign-extend
        // and overwrite the high half after the OR.
        long low = readIntLittleEndian(data, offset) & 0xFFFFFFFFL;
        long high = readIntLittleEndian(data, offset + 4) & 0xFFFFFFFFL;
        return high << 32 | low;
    }

    /**
     * Creates a fresh AES-GCM key that requires Class 3 biometric authentication
     * for every use and is invalidated when new biometrics are enrolled.
     */
    public static BiometricPolicyTask createBiometricKey() throws GeneralSecurityException {
        // Any existing key under the alias is deleted first. Data wrapped by the old key can no
        // longer be decrypted once the new key exists.
        deleteBiometricKey();
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A validity duration of 0 with AUTH_BIOMETRIC_STRONG requires a fresh Class 3
        // authentication for each cryptographic use, which is why promptBiometricUnlock passes the
        // cipher as a CryptoObject. Randomized encryption makes the Keystore choose the GCM IV
        // during encryption.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                BIOMETRIC_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                        0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                .setInvalidatedByBiometricEnrollment(true)
                .build();
        generator.init(spec);
        SecretKey key = generator.generateKey();
        // Returns the new key together with the findings from checking it against the protections
        // requested above.
        return new BiometricPolicyTask(key, describeKeySecurity(key), 0);
    }

    /**
     * Missing aliases are not an error. IOException and provider RuntimeExceptions are both
     * rewrapped so callers only need to handle GeneralSecurityException.
     */
    public static void deleteBiometricKey() throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
                keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
            }
        } catch (IOException e) {
            throw new GeneralSecurityException("Android Keystore could not be loaded", e);
        } catch (RuntimeException e) {
            // Report provider-specific deletion failures as security errors.
            throw new GeneralSecurityException("Android Keystore key could not be deleted", e);
        }
    }

    public static BiometricPolicyTask loadBiometricKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException("Android Keystore could not be loaded", e);
        }
        // A missing alias returns null, and any non-secret entry fails the instanceof check, so
        // both cases raise the same error.
        Key key = keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);
        if (!(key instanceof SecretKey)) {
            throw new GeneralSecurityException("Biometric key is missing");
        }
        SecretKey secretKey = (SecretKey) key;
        return new BiometricPolicyTask(secretKey, describeKeySecurity(secretKey), 0);
    }

    /**
     * Reads Android Keystore metadata for the key and checks each expected
     * protection against what the provider reports.
     */
    public static BiometricFindings describeKeySecurity(SecretKey key) {
        // Each check below passes a policy number, whether the provider's value matches what
        // createBiometricKey requested, and a display label. Policies that cannot be read are
        // marked unavailable, and the result is built from the findings list the inspection fills.
        VaultStore inspection = new VaultStore(3);
        ArrayList findings = (ArrayList) inspection.target;

        String algorithm = "Unavailable";
        try {
            // The algorithm label is shortened to 40 characters before being compared with "AES",
            // and a failing getter leaves it as "Unavailable", which then fails the check.
            algorithm = shortenLabel(40, key.getAlgorithm());
        } catch (RuntimeException ignored) {
        }
        inspection.record(2,
                KeyProperties.KEY_ALGORITHM_AES.equals(algorithm), algorithm);

        final KeyInfo info;
        try {
            // KeyInfo for an Android Keystore key is obtained through a SecretKeyFactory from the
            // same provider. If that fails, every remaining check is marked unavailable and the
            // method returns early.
            info = (KeyInfo) SecretKeyFactory.getInstance(
                            key.getAlgorithm(), "AndroidKeyStore")
                    .getKeySpec(key, KeyInfo.class);
        } catch (GeneralSecurityException | RuntimeException e) {
            inspection.markUnavailable(1);
            inspection.markUnavailable(3);
            inspection.markUnavailable(4);
            inspection.markUnavailable(5);
            inspection.markUnavailable(6);
            inspection.markUnavailable(7);
            inspection.markUnavailable(8);
            inspection.markUnavailable(9);
            inspection.markUnavailable(10);
            inspection.markUnavailable(11);
            inspection.markUnavailable(12);
            return findings.isEmpty() ? BiometricFindings.EMPTY : new BiometricFindings(findings);
        }

        // Each property is read in its own try block, so one getter that throws only marks its own
        // policy unavailable.
        try {
            int bits = info.getKeySize();
            inspection.record(3, bits == 256, bits + " bits");
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(3);
        }

        try {
            // From API 31 the exact security level is reported; TEE, StrongBox and an unidentified
            // secure level pass, while software or unknown values fail. Older releases only expose
            // whether the key is inside secure hardware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int level = info.getSecurityLevel();
                inspection.record(4, level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                                || level == KeyProperties.SECURITY_LEVEL_STRONGBOX
                                || level == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE, level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                                ? "Trusted Execution Environment"
                                : level == KeyProperties.SECURITY_LEVEL_STRONGBOX
                                ? "StrongBox"
                                : level == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE
                                ? "Secure hardware (vendor did not identify the level)"
                                : level == KeyProperties.SECURITY_LEVEL_SOFTWARE
                                ? "Software" : "Unknown level (" + level + ")");
            } else {
                boolean hardware = info.isInsideSecureHardware();
                inspection.record(4, hardware,
                        hardware ? "Secure hardware" : "Software or unknown");
            }
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(4);
        }

        try {
            boolean hardwareAuth = info.isUserAuthenticationRequirementEnforcedBySecureHardware();
            inspection.record(5, hardwareAuth, hardwareAuth
                    ? "Enforced by secure hardware" : "Not hardware-enforced");
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(5);
        }

        try {
            boolean authRequired = info.isUserAuthenticationRequired();
            inspection.record(6, authRequired, authRequired
                    ? "Required" : "Not required by the key");
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(6);
        }

        try {
            int authType = info.getUserAuthenticationType();
            inspection.record(7, authType == KeyProperties.AUTH_BIOMETRIC_STRONG, authType == KeyProperties.AUTH_BIOMETRIC_STRONG
                            ? "Class 3 biometric only"
                            : authType == KeyProperties.AUTH_DEVICE_CREDENTIAL
                            ? "Device credential only"
                            : authType == (KeyProperties.AUTH_BIOMETRIC_STRONG
                            | KeyProperties.AUTH_DEVICE_CREDENTIAL)
                            ? "Class 3 biometric or device credential"
                            : "Unexpected authenticator mask (" + authType + ")");
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(7);
        }

        try {
            // Both 0 and -1 are accepted as per-use authentication, and 0 is what
            // createBiometricKey configures. Any positive number of seconds fails and is shown
            // with its value.
            int timeout = info.getUserAuthenticationValidityDurationSeconds();
            inspection.record(8, timeout == 0 || timeout == -1, timeout == 0 || timeout == -1
                            ? "Every key use (" + timeout + ")"
                            : timeout + " seconds");
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(8);
        }

        try {
            boolean invalidated = info.isInvalidatedByBiometricEnrollment();
            inspection.record(9, invalidated, invalidated
                    ? "Enabled" : "Not enabled");
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(9);
        }

        try {
            int purposes = info.getPurposes();
            // The purposes must match the encrypt-plus-decrypt mask exactly, so any extra purpose
            // flag fails the check.
            inspection.record(10, purposes
                            == (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT),
                    purposes == (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            ? "Encrypt and decrypt only" : "Purpose mask " + purposes);
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(10);
        }

        try {
            String[] blockModes = info.getBlockModes();
            // Exactly one block mode, GCM, is accepted; a null array or any additional mode fails.
            inspection.record(11, blockModes != null
                            && blockModes.length == 1
                            && KeyProperties.BLOCK_MODE_GCM.equals(blockModes[0]),
                    summarizeList(blockModes));
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(11);
        }

        try {
            String[] paddings = info.getEncryptionPaddings();
            // Same rule as the block modes: exactly one padding, NoPadding.
            inspection.record(12, paddings != null
                            && paddings.length == 1
                            && KeyProperties.ENCRYPTION_PADDING_NONE.equals(paddings[0]),
                    summarizeList(paddings));
        } catch (RuntimeException ignored) {
            inspection.markUnavailable(12);
        }

        return findings.isEmpty() ? BiometricFindings.EMPTY : new BiometricFindings(findings);
    }

    /** Produces a compact, deterministic, non-secret list summary. */
    public static String summarizeList(String[] values) {
        // At most 8 entries are shown, each shortened to 40 characters and sorted so the text does
        // not depend on provider order. For example, 10 values give the sorted 8 followed by "and
        // 2 more", and the whole string is capped at 120 characters.
        if (values == null) return "Unavailable";
        int shown = Math.min(values.length, 8);
        String[] sorted = Arrays.copyOf(values, shown);
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = shortenLabel(40, sorted[i]);
        }
        Arrays.sort(sorted);
        String list = Arrays.toString(sorted);
        if (values.length > sorted.length) list += " and " + (values.length - sorted.length) + " more";
        return shortenLabel(120, list);
    }

    /**
     * Shortens and normalizes provider names and labels before rendering.
     * The length limit is enforced inside the builder so large inputs never
     * produce a large allocation.
     */
    public static String shortenLabel(int maxLength, String value) {
        // Null input or a non-positive limit returns the "Unavailable" placeholder, the same text
        // used for an input with nothing printable.
        if (value == null || maxLength <= 0) return "Unavailable";
        StringBuilder checked = new StringBuilder(Math.min(value.length(), maxLength));
        int index = 0;
        boolean pendingWhitespace = false;
        while (index < value.length() && checked.length() < maxLength) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            // Control, format and separator characters collapse into a single space.
            if (type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
                    || Character.isWhitespace(codePoint)) {
                // Whitespace is only marked pending once something has been written, so leading
                // whitespace is dropped. A trailing run is never emitted because the space is only
                // added in front of a following visible character.
                pendingWhitespace = checked.length() > 0;
                continue;
            }
            // The inserted space counts toward maxLength, so it can use up the last slot.
            if (pendingWhitespace && checked.length() < maxLength) {
                checked.append(' ');
                pendingWhitespace = false;
            }
            int charsRequired = Character.charCount(codePoint);
            // A surrogate pair that would exceed the limit ends the loop instead of being split
            // into a lone surrogate. For example, shortenLabel(5, "  ab\n\ncd") gives "ab cd": the
            // leading spaces are skipped, the two newlines become one space, and "cd" fills the
            // fifth slot.
            if (checked.length() + charsRequired > maxLength) break;
            checked.appendCodePoint(codePoint);
        }
        String label = checked.toString().trim();
        return label.isEmpty() ? "Unavailable" : label;
    }

    /**
     * Only lowercase hex digits are accepted, matching what toHex produces; "AB" fails while "ab"
     * passes. The length must be exactly twice the byte count.
     */
    public static boolean isHexOfLength(int bytes, String value) {
        if (value == null || value.length() != bytes * 2) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /**
     * Keeps the field's text out of saved instance state, autofill, content capture and
     * text-classifier suggestions. On API 34 and later it is also marked as sensitive data.
     */
    public static void hardenSensitiveField(EditText field) {
        // Register the field with its owning activity.
        SelectionBaseActivity activity = SelectionBaseActivity.from(field.getContext());
        // The field is recorded in its activity's editTexts list only when the context resolves to
        // that activity type.
        if (activity != null) activity.editTexts.add(field);
        field.setSaveEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        field.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        field.setTextClassifier(TextClassifier.NO_OP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            SensitiveInput.markDataSensitive(field);
        }
    }

    public static boolean isBlank(String value) {
        if (value == null || value.isEmpty()) return true;
        int index = 0;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) return false;
            index += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Reads one byte at a time so nothing past the newline is consumed. Empty
     * means the line filled the whole limit without a terminator.
     */
    public static byte[] readLimitedLine(Socket socket, InputStream input, int limit, long deadlineNanos) throws IOException {
        // Reads a single byte per call so that bytes after the newline stay in the stream. The
        // socket timeout is recomputed before each read, so the whole line shares one deadline. A
        // carriage return is dropped wherever it appears, and end of stream ends the line like a
        // newline does.
        byte[] value = new byte[limit];
        int length = 0;
        try {
            while (length < limit) {
                socket.setSoTimeout(remainingTimeoutMillis(deadlineNanos));
                int next = input.read();
                if (next < 0 || next == '\n') break;
                if (next != '\r') value[length++] = (byte) next;
            }
            // The loop stops as soon as limit bytes are stored, without reading further. With
            // limit 4 and input "abcd\n", the result is empty and the newline is left unread.
            if (length == limit) return new byte[0];
            byte[] result = new byte[length];
            System.arraycopy(value, 0, result, 0, length);
            return result;
        } finally {
            // The working buffer is always zeroed. The trimmed copy returned to the caller is the
            // caller's to wipe.
            Arrays.fill(value, (byte) 0);
        }
    }

    public static int remainingTimeoutMillis(long deadlineNanos) throws SocketTimeoutException {
        // A deadline that has already passed throws at once instead of arming a timeout.
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) throw new SocketTimeoutException();
        // Never round a non-zero protocol deadline down to SO_TIMEOUT=0, which
        // Android interprets as unlimited blocking.
        long timeout = TimeUnit.NANOSECONDS.toMillis(remaining);
        // Rounds up to whole milliseconds. For example, 1.5 ms remaining converts to 1 ms; 1 ms is
        // less than 1.5 ms, so the timeout becomes 2. The result is clamped to between 1 and
        // Integer.MAX_VALUE.
        if (TimeUnit.MILLISECONDS.toNanos(timeout) < remaining) timeout++;
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, timeout));
    }

    /**
     * Produces the same lowercase, two-digits-per-byte text as toHex, formatting one byte at a
     * time.
     */
    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte value : data) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    public static String toHex(byte[] data) {
        final char[] digits = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking gives 0..255. The high nibble indexes the first digit and the low nibble the
            // second, so 0xAB becomes "ab".
            int value = data[i] & 0xff;
            hex[i * 2] = digits[value >>> 4];
            hex[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(hex);
    }

    /**
     * Hashes the hex secret and compares it with the stored hash without
     * secret-dependent early exits.
     */
    public static boolean matchesHashedSecret(String storedHash, String secretHex) {
        byte[] secret = null;
        byte[] actual = null;
        byte[] expected = null;
        try {
            // Only a 64-digit lowercase hex secret is decoded; any other length or character
            // returns false before hashing.
            secret = isHexOfLength(32, secretHex)
                    ? new byte[32] : null;
            if (secret == null) return false;
            for (int i = 0; i < 32; i++) {
                int high = Character.digit(secretHex.charAt(i * 2), 16);
                int low = Character.digit(secretHex.charAt(i * 2 + 1), 16);
                secret[i] = (byte) ((high << 4) | low);
            }
            try {
                actual = MessageDigest.getInstance("SHA-256").digest(secret);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 is unavailable", e);
            }
            // A stored hash that is not valid Base64 throws IllegalArgumentException, which is
            // caught below as false. IllegalStateException is not a subclass of it, so a missing
            // SHA-256 still propagates.
            expected = CryptoUtil.base64Decode(storedHash);
            // The length test depends only on the stored value, and the byte comparison itself
            // does not exit early. The finally block wipes the decoded secret, its digest and the
            // stored hash.
            return expected.length == 32
                    && CryptoUtil.constantTimeEquals(expected, actual);
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            wipe(secret);
            wipe(actual);
            wipe(expected);
        }
    }

    /** Opens the generic application settings page. */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a non-Activity context needs a new task. If the app details
        // screen fails, the app's notification settings are tried, and a second failure is
        // swallowed.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            Intent notifications = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            if (!(context instanceof Activity)) {
                notifications.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(notifications);
            } catch (RuntimeException secondIgnored) {
            }
        }
    }

    /** Opens the system settings of one notification channel. */
    public static void openChannelSettings(Context context, String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        // If the channel screen cannot be started, the method falls back to openAppSettings and
        // its own fallback chain.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            openAppSettings(context);
        }
    }

    /** Reports whether notifications on the given channel can be shown. */
    public static int getNotificationStatus(Context context, String channelId) {
        try {
            // Before API 33 there is no notification runtime permission, so it counts as granted.
            boolean permitted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                boolean enabled = manager.areNotificationsEnabled();
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                Integer importance;
                if (channel == null) {
                    importance = null;
                } else {
                    importance = channel.getImportance();
                }
                if (!permitted) return 2;
                if (!enabled) return 3;
                if (importance == null) return 4;
                if (importance == NotificationManager.IMPORTANCE_NONE) return 5;
                if (importance >= 0) return 1;
            }
        } catch (RuntimeException ignored) {
        }
        // A missing NotificationManager, a negative importance other than NONE, or any runtime
        // exception all end up here with 6.
        return 6;
    }

    public static void showEnableFailure(SelectionBaseActivity activity, UnlockError error, String details, Runnable onDone) {
        // Nothing is shown for a finishing or destroyed activity, and onDone is not run in that
        // case.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AtomicBoolean done = new AtomicBoolean(false);
        // The button and the cancel listener share one ActionRunnable that holds the same done
        // flag.
        ActionRunnable once = new ActionRunnable(done, onDone, 0);
        UiStyles.showDialog(new AlertDialog.Builder(activity)
                .setTitle("Biometric unlock not enabled")
                .setMessage("Biometric unlock was not enabled. " + error.message
                        + "\n\n" + details)
                .setPositiveButton("Continue", new DialogClickHandler(once, 0))
                .setOnCancelListener(new DialogCancelListener(once, 2)));
    }

    /** Shows recovery text when Android reports a biometric state other than Class 3 available. */
    public static void showBiometricStatusDialog(SelectionBaseActivity activity, int kind, DialogCallback callback) {
        // Kind 1 is the available state and returns without showing a dialog.
        if (kind == 1) {
            return;
        }
        final String title;
        // Titles are chosen by the index from ordinalFromMode, not by the kind directly;
        // biometricStatusMessage uses the same index, so the two switches must stay in step.
        switch (BiometricPolicyNames.ordinalFromMode(kind)) {
            case 0:
                title = "Class 3 biometric available";
                break;
            case 1:
                title = "Class 3 biometric required";
                break;
            case 2:
                title = "Set up a Class 3 biometric";
                break;
            case 3:
                title = "Biometric sensor temporarily unavailable";
                break;
            case 4:
                title = "Android security update required";
                break;
            case 5:
                title = "Biometrics disabled for apps";
                break;
            case 6:
                title = "No compatible biometric hardware";
                break;
            case 7:
                title = "Biometric unlock unavailable";
                break;
            case 8:
                title = "Biometric status unavailable";
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(biometricStatusMessage(kind))
                .setOnCancelListener(new DialogCancelListener(callback, 1));
        if (kind != 2 && kind != 3 && kind != 6 && kind != 9) {
            // Other states offer no settings shortcut.
            builder.setPositiveButton("Continue with passphrase",
                    new DialogClickListener(callback, 2));
        } else {
            builder.setPositiveButton("Open biometric settings",
                    new DialogClickListener(callback, 0))
                    .setNegativeButton("Continue with passphrase",
                            new DialogClickListener(callback, 1));
        }
        UiStyles.showDialog(builder);
    }

    public static String biometricStatusMessage(int kind) {
        // Uses the same ordinalFromMode index as the titles in showBiometricStatusDialog. An index
        // with no text throws IncompatibleClassChangeError instead of showing an empty message.
        switch (BiometricPolicyNames.ordinalFromMode(kind)) {
            case 0:
                return "Android reports an available Class 3 biometric.";
            case 1:
                return "Android reports that this device currently has only a Class 2 biometric available. Android does not allow Class 2 biometrics to authorize the cryptographic key used by Termux Vault, so biometric unlock cannot be enabled with this device configuration.\n\n"
                        + "This does not mean the biometric is unsafe for every purpose. Your vault remains fully available with its passphrase.";
            case 2:
                return "Android does not report an enrolled Class 3 biometric. Set one up in Android to use biometric unlock. Your vault remains fully available with its passphrase.";
            case 3:
                return "Android reports that the biometric sensor is temporarily unavailable. Try again later. Your vault remains fully available with its passphrase.";
            case 4:
                return "Android requires a security update before this biometric can authorize cryptographic keys. Your vault remains fully available with its passphrase.";
            case 5:
                return "Android currently prevents apps from using biometrics. Review the device's biometric settings, or continue using the vault passphrase.";
            case 6:
                return "Android reports no biometric hardware capable of authorizing the cryptographic key used by Termux Vault. The vault remains fully available with its passphrase.";
            case 7:
                return "Android does not support the strong cryptographic biometric operation required by Termux Vault. The vault remains fully available with its passphrase.";
            case 8:
                return "Android could not confirm that a Class 3 biometric is currently available. The vault remains fully available with its passphrase.";
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /** Maps Android's Class 3 biometric status onto the biometric status kinds. */
    public static int getBiometricAvailability(SelectionBaseActivity activity) {
        // Returns the kinds that showBiometricStatusDialog consumes. A missing manager gives 7,
        // and a strong-biometric success gives 1.
        BiometricManager manager = activity.getSystemService(BiometricManager.class);
        if (manager == null) return 7;
        try {
            int status = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                return 1;
            }
            // The weak check runs only after the strong check fails. A weak success (2) therefore
            // means only a weaker biometric is usable, and it takes priority over the strong
            // check's specific error.
            int weakStatus = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            if (weakStatus == BiometricManager.BIOMETRIC_SUCCESS) return 2;
            if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) return 4;
            if (status == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) return 5;
            // Status reported when biometrics are disabled for apps.
            if (status == 21) return 6;
            if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) return 7;
            if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return 3;
            // -2 is AndroidX's BIOMETRIC_ERROR_UNSUPPORTED, which the framework class does not name.
            if (status == -2) return 8;
            // Any unrecognized status, and any runtime exception from the manager, gives 9.
            return 9;
        } catch (RuntimeException ignored) {
            return 9;
        }
    }

    public static boolean isSensitiveMenuAction(int id, String accessibilityAction) {
        // Unlike isCopyBlocked, plain copy and cut are not included here. Any non-null
        // accessibility action counts as sensitive.
        return id == android.R.id.copyUrl
                || id == android.R.id.shareText
                || id == android.R.id.autofill
                || id == android.R.id.textAssist
                || id == android.R.id.replaceText
                || accessibilityAction != null;
    }

    public static boolean isCopyBlocked(int id, String accessibilityAction) {
        // Contains every id from isSensitiveMenuAction plus copy and cut, so anything that action
        // treats as sensitive is also blocked here.
        return id == android.R.id.copy
                || id == android.R.id.copyUrl
                || id == android.R.id.cut
                || id == android.R.id.shareText
                || id == android.R.id.autofill
                || id == android.R.id.textAssist
                || id == android.R.id.replaceText
                || accessibilityAction != null;
    }

    public static void copySelectionSecurely(SecureEditText input, boolean shouldCut) {
        Editable editable = input.getText();
        if (editable == null) return;
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();
        int length = editable.length();
        IntPair selection = null;
        // Start and end are ordered, so a backwards selection from 7 to 3 becomes 3..7. An empty
        // selection, a negative index or an end beyond the text means nothing is copied.
        if (selectionStart >= 0 && selectionEnd >= 0 && length >= 0) {
            int min = Math.min(selectionStart, selectionEnd);
            int max = Math.max(selectionStart, selectionEnd);
            if (min != max && max <= length) {
                selection = new IntPair(min, max);
            }
        }
        if (selection == null) return;
        int start = selection.first;
        int end = selection.second;
        ClipboardManager clipboard =
                input.getContext().getSystemService(ClipboardManager.class);
        if (clipboard == null) return;
        // The selection is placed on the clipboard as a clip marked sensitive.
        CharSequence selected = editable.subSequence(start, end);
        try {
            clipboard.setPrimaryClip(
                    newSensitiveClip("Sensitive text", selected));
        } catch (RuntimeException ignored) {
            // A failed clipboard write must not remove the secret.
            return;
        }
        // Text is only deleted after the clipboard write succeeded. The batch edit groups the
        // deletion into one change for the input method.
        if (shouldCut) {
            input.beginBatchEdit();
            try {
                editable.delete(start, end);
            } finally {
                input.endBatchEdit();
            }
        }
    }

    /** Creates a plain-text clip marked as sensitive. */
    public static ClipData newSensitiveClip(String label, CharSequence text) {
        // Existing description extras are copied rather than replaced. The key set below is the
        // platform's sensitive-clip extra, which lets the system hide the clipboard preview.
        ClipData clip = ClipData.newPlainText(label, text);
        ClipDescription description = clip.getDescription();
        PersistableBundle extras = description.getExtras();
        PersistableBundle updated;
        if (extras == null) {
            updated = new PersistableBundle();
        } else {
            updated = new PersistableBundle(extras);
        }
        updated.putBoolean("android.content.extra.IS_SENSITIVE", true);
        description.setExtras(updated);
        return clip;
    }

    /** Exposes nothing about a sensitive view to autofill and assist structures. */
    public static void clearAutofillStructure(ViewStructure structure) {
        // Clears text, hints, description and autofill data, and reports zero children so nested
        // views are not added to the structure either.
        structure.setDataIsSensitive(true);
        structure.setText(null);
        structure.setHint(null);
        structure.setContentDescription(null);
        structure.setAutofillType(View.AUTOFILL_TYPE_NONE);
        structure.setAutofillHints(null);
        structure.setAutofillOptions(null);
        structure.setAutofillValue(null);
        structure.setChildCount(0);
    }

    /** Builds an "OK nnnnnnnn message" response line and wipes the intermediate bytes. */
    public static byte[] buildOkLine(int sequence, String message) {
        // Builds the line from sequence and message; sequence 42 with "ready" gives "OK 00000042
        // ready\n". The buffer size is the number length + 4 (the "OK " prefix and the separating
        // space) + the message length + 1 for the newline. Longer numbers still fit because the
        // layout uses the actual byte count. Non-ASCII characters in the message are replaced
        // during US-ASCII encoding.
        String number = String.format(Locale.ROOT, "%08d", Integer.valueOf(sequence));
        Charset charset = StandardCharsets.US_ASCII;
        byte[] numberBytes = number.getBytes(charset);
        byte[] messageBytes = message.getBytes(charset);
        byte[] line = new byte[numberBytes.length + 4 + messageBytes.length + 1];
        line[0] = 'O';
        line[1] = 'K';
        line[2] = ' ';
        System.arraycopy(numberBytes, 0, line, 3, numberBytes.length);
        int messageOffset = numberBytes.length + 4;
        line[3 + numberBytes.length] = ' ';
        System.arraycopy(messageBytes, 0, line, messageOffset, messageBytes.length);
        line[messageOffset + messageBytes.length] = '\n';
        // Only the temporary byte arrays are cleared; the returned line is the caller's to wipe
        // after sending.
        Arrays.fill(numberBytes, (byte) 0);
        Arrays.fill(messageBytes, (byte) 0);
        return line;
    }

    /**
     * Close errors are ignored and null is accepted, so this can run in cleanup paths without
     * throwing.
     */
    public static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Null, empty or whitespace-only descriptions are replaced with a generic label. Other text is
     * returned unchanged; callers that render it shorten it themselves.
     */
    public static String safeOperationLabel(String operation) {
        if (operation != null && !isBlank(operation)) {
            return operation;
        }
        return "Protected vault operation";
    }

    /** Builds the dialog listing biometric key protections that could not be confirmed. */
    public static AlertDialog createUnverifiedDialog(SelectionBaseActivity activity,
                                                     BiometricFindings findings,
                                                     String operation,
                                                     String extraExplanation,
                                                     String confirmLabel,
                                                     String cancelLabel,
                                                     AuthCallback callback) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int horizontalPadding = UiStyles.dp(activity, 20);
        content.setPadding(horizontalPadding,
                UiStyles.dp(activity, 4),
                horizontalPadding,
                UiStyles.dp(activity, 4));

        List<PolicyAcknowledgement> items = findings.findings;
        StringBuilder summary = new StringBuilder(1024);
        summary.append("Termux Vault could not confirm every requested biometric protection on this device. "
                + "This can happen on older devices or customized firmware and does not necessarily mean your biometrics are unsafe.\n\n");
        // The operation is shortened to 180 characters. Unusable text comes back as "Unavailable",
        // in which case the Action section is left out.
        String shortOperation = shortenLabel(180, operation);
        if (!shortOperation.isEmpty() && !"Unavailable".equals(shortOperation)) {
            summary.append("Action:\n").append(shortOperation).append("\n\n");
        }
        summary.append("Could not confirm:\n");
        for (PolicyAcknowledgement item : items) {
            summary.append("\u2022 ").append(BiometricPolicyNames.getTitle(item.policy)).append('\n');
        }
        summary.append("\nYou can still use biometric unlock, but its protection may be weaker than Termux Vault normally expects. "
                + "Your vault passphrase will remain available.");
        TextView mainView = UiStyles.createTextView(activity,
                summary.toString(),
                14,
                UiStyles.COLOR_TEXT_MUTED);
        content.addView(mainView, UiStyles.matchWidthLayoutParams());

        if (extraExplanation != null && !extraExplanation.isEmpty()) {
            UiStyles.addSpacer(content, 8);
            content.addView(UiStyles.createTextView(activity,
                    extraExplanation,
                    14,
                    UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams());
        }

        // Each finding is shown with its policy title, the expected value and the provider's
        // reported detail. The last separator is trimmed so the text does not end in blank lines.
        StringBuilder techDetails = new StringBuilder(768);
        for (PolicyAcknowledgement item : items) {
            techDetails.append(BiometricPolicyNames.getTitle(item.policy)).append('\n')
                    .append("Expected: ").append(BiometricPolicyNames.getValueLabel(item.policy)).append('\n')
                    .append("Reported: ").append(item.detail).append("\n\n");
        }
        if (techDetails.length() >= 2) techDetails.setLength(techDetails.length() - 2);
        TextView detailsView = UiStyles.createTextView(activity, techDetails.toString(), 12, UiStyles.COLOR_TEXT_MUTED);
        detailsView.setTypeface(Typeface.MONOSPACE);
        // The details view starts hidden. The neutral button has no click listener here; the show
        // listener receives both the dialog and this view.
        detailsView.setVisibility(View.GONE);
        UiStyles.addSpacer(content, 8);
        content.addView(detailsView, UiStyles.matchWidthLayoutParams());

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        // The dialog is returned unshown so the caller can attach it to its session before showing
        // it.
        AlertDialog dialog = UiStyles.createSecureDialog(new AlertDialog.Builder(activity)
                .setTitle("Biometric protection not fully verified")
                .setView(scrollView)
                .setPositiveButton(confirmLabel, new DialogButtonListener(callback, 0))
                .setNegativeButton(cancelLabel, new DialogButtonListener(callback, 1))
                .setNeutralButton("Technical details", null)
                .setOnCancelListener(new DialogCancelListener(callback, 3)));
        dialog.setOnShowListener(new DialogShowListener(dialog, detailsView));
        return dialog;
    }

    /** Shows the passphrase dialog used when biometric unlock cannot authorize an action. */
    public static void showPassphraseFallback(
            SelectionBaseActivity activity,
            String operation,
            int reason,
            byte[] expectedFileHash,
            AuthSession session) {
        // The fallback needs the 32-byte vault digest and a live session. Otherwise the digest is
        // wiped and the session finished without any UI.
        if (expectedFileHash == null || expectedFileHash.length != 32 || !session.isActive()) {
            CryptoUtil.wipe(expectedFileHash);
            session.finish();
            return;
        }
        LinearLayout content = UiStyles.createFormLayout(activity);
        content.setPadding(UiStyles.dp(activity, 20), UiStyles.dp(activity, 8),
                UiStyles.dp(activity, 20), 0);
        int mutedColor = UiStyles.COLOR_TEXT_MUTED;
        TextView heading = UiStyles.createTextView(activity, "Action to authorize", 13, mutedColor);
        heading.setAccessibilityHeading(true);
        content.addView(heading, UiStyles.matchWidthLayoutParams());
        TextView actionView = UiStyles.createTextView(activity, safeOperationLabel(operation), 18,
                UiStyles.COLOR_TEXT);
        actionView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(actionView, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(content, 12);
        final String message;
        // The reason is mapped through ordinalFromMode. runBiometricUnlock and
        // promptBiometricUnlock pass reasons 1, 4 and 5, and any unmapped index throws.
        switch (BiometricPolicyNames.ordinalFromMode(reason)) {
            case 0:
                message = "Enter the vault passphrase to authorize this action.";
                break;
            case 1:
                message = "You chose to authorize with the vault passphrase. Enter it to continue.";
                break;
            case 2:
                message = "Biometric authorization did not complete. Enter the vault passphrase to continue; you can try biometric unlock again next time.";
                break;
            case 3:
                message = "Android invalidated biometric unlock, usually because enrolled biometrics changed. Enter the vault passphrase to continue. Open Settings and use Reset biometric unlock to remove the obsolete material; you can add biometric unlock again later.";
                break;
            case 4:
                message = "Biometric unlock is no longer available. Enter the vault passphrase to continue. Open Settings and use Reset biometric unlock to remove the unusable material; you can add biometric unlock again later.";
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        content.addView(UiStyles.createTextView(activity, message, 14, mutedColor),
                UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(content, 8);
        PassphraseField passphraseField = new PassphraseField(activity, "Vault passphrase");
        EditText input = passphraseField.passphraseInput;
        // Extract UI is disabled and personalized learning is turned off, so the keyboard neither
        // shows the passphrase full-screen nor learns it.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_DONE);
        content.addView(passphraseField, UiStyles.matchWidthLayoutParams());
        TextView errorView = UiStyles.createTextView(activity, "", 13, UiStyles.COLOR_ERROR);
        content.addView(errorView, UiStyles.matchWidthLayoutParams());
        AtomicBoolean complete = new AtomicBoolean(false);
        // The Unlock button is created with no listener. The show listener set below receives the
        // input, the error view, the completion flag and the digest.
        AlertDialog dialog = UiStyles.createSecureDialog(new AlertDialog.Builder(activity)
                .setTitle("Vault passphrase")
                .setView(content)
                .setPositiveButton("Unlock", null)
                .setNegativeButton("Cancel", new MainDialogClickListener(complete, session, 2))
                .setOnCancelListener(new CancelListener(complete, session)));
        // The session records this dialog and a wipe task for the digest before anything is shown.
        // A session that became inactive while the dialog was being built is finished at this
        // point, and the dialog is then never shown.
        DispatchRunnable wipe = new DispatchRunnable(expectedFileHash, 4);
        session.cancellationSignal = null;
        session.dialog = dialog;
        session.onCancel = wipe;
        if (!session.isActive()) session.finish();
        if (!session.isActive()) return;
        dialog.setOnShowListener(new DialogShowListener3(activity, session, dialog, input, errorView,
                complete, expectedFileHash));
        dialog.setOnDismissListener(new DialogDismissListener(input, 1));
        dialog.show();
    }

    /**
     * Uses the biometric prompt when every key protection is confirmed or
     * accepted; otherwise explains the findings and offers the passphrase.
     */
    public static void promptBiometricUnlock(
            SelectionBaseActivity activity,
            VaultData file,
            byte[] expectedFileHash,
            String operation,
            Cipher cipher,
            byte[] biometricWrappedKey,
            BiometricFindings findings,
            AuthSession session) {
        // When some findings are not covered by the vault's accepted deviations, the biometric
        // prompt is skipped entirely. The user sees the findings and can only continue with the
        // passphrase or cancel.
        if (findings.hasFindings()
                && !findings.allAcknowledged(file.acceptedPolicyDeviations)) {
            // An inactive session gets no dialog; both buffers this method now owns are wiped
            // before finishing.
            if (!session.isActive()) {
                CryptoUtil.wipe(biometricWrappedKey);
                CryptoUtil.wipe(expectedFileHash);
                session.finish();
                return;
            }
            AtomicBoolean complete = new AtomicBoolean(false);
            AlertDialog dialog = createUnverifiedDialog(activity,
                    findings,
                    operation,
                    "Termux Vault will use the vault passphrase for this action. "
                            + "Review biometric unlock in Settings if you want to accept these device-specific findings.",
                    "Use vault passphrase",
                    "Cancel",
                    new OnceAction(complete, session, biometricWrappedKey, activity, operation, expectedFileHash));
            // The dialog and a wipe task for both buffers are attached to the session before
            // showing, and the dialog is shown only if the session is still active after that.
            WipeTask wipe = new WipeTask(biometricWrappedKey, expectedFileHash, 1);
            session.cancellationSignal = null;
            session.dialog = dialog;
            session.onCancel = wipe;
            if (!session.isActive()) session.finish();
            if (session.isActive()) dialog.show();
            return;
        }

        if (!session.isActive()) {
            CryptoUtil.wipe(biometricWrappedKey);
            CryptoUtil.wipe(expectedFileHash);
            session.finish();
            return;
        }
        AtomicBoolean complete = new AtomicBoolean(false);
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Confirmation is required and only Class 3 biometrics are allowed. The negative button
        // leads to the passphrase path with the same completion flag and buffers as the
        // authentication callback.
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle("Unlock protected command")
                .setSubtitle(operation)
                .setConfirmationRequired(true)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButton("Use vault passphrase",
                        activity.getMainExecutor(), new DialogConfirmListener(complete, session, biometricWrappedKey, activity, operation, expectedFileHash))
                .build();
        WipeTask wipe = new WipeTask(biometricWrappedKey, expectedFileHash, 0);
        session.cancellationSignal = cancellationSignal;
        session.dialog = null;
        session.onCancel = wipe;
        if (!session.isActive()) session.finish();
        if (!session.isActive()) return;
        try {
            // The cipher is passed as the CryptoObject because the key requires authentication for
            // each use; the cipher only becomes usable after a successful prompt.
            prompt.authenticate(new BiometricPrompt.CryptoObject(cipher),
                    cancellationSignal,
                    activity.getMainExecutor(),
                    new BiometricAuthCallback(complete, session, biometricWrappedKey, expectedFileHash, activity, file, operation));
        } catch (RuntimeException ignored) {
            // The completion flag ensures that only one path handles the outcome. If a callback
            // has already claimed it, this failure is ignored. Otherwise the wrapped key is wiped
            // and the passphrase fallback with reason 5 takes ownership of the digest.
            if (!complete.compareAndSet(false, true)) return;
            session.clearRefs();
            CryptoUtil.wipe(biometricWrappedKey);
            showPassphraseFallback(activity,
                    operation,
                    5,
                    expectedFileHash,
                    session);
        }
    }

    public static void runBiometricUnlock(
            SelectionBaseActivity activity, KeyResolver actionProvider, KeyOperationCallback callback) {
        AuthSession session = new AuthSession(activity, callback);
        // If the host cannot defer until resumed, the session is marked finished and cancelled at
        // once, before the vault is read.
        if (!session.host.deferUntilResumed(session.cancelTask)) {
            session.finished.set(true);
            session.callback.onCancelled();
            return;
        }
        final VaultData file;
        final byte[] expectedFileHash;
        final String operation;
        try {
            VaultStore store = new VaultStore(activity);
            // The file, its digest and the operation label are taken under VaultStore.LOCK, so the
            // digest belongs to exactly the file that was read.
            synchronized (VaultStore.LOCK) {
                file = store.readVault();
                expectedFileHash = VaultStore.computeDigest(file);
                operation = safeOperationLabel(
                        actionProvider.describeOperation(file));
            }
        } catch (VaultException e) {
            if (session.isActive()) UiStyles.showMessageDialog(activity, e.getMessage());
            session.finish();
            return;
        }

        // A vault without stored biometric fields goes straight to the passphrase with reason 1.
        if (file.biometricIv == null || file.biometricCiphertext == null) {
            showPassphraseFallback(activity,
                    operation,
                    1,
                    expectedFileHash,
                    session);
            return;
        }

        boolean keyAvailable = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Any failure opening the Keystore counts as a missing key and leads to reason 5
            // below.
            keyAvailable = keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
        } catch (Exception ignored) {
            // A missing or unreadable key falls back to the passphrase.
        }
        if (!keyAvailable) {
            showPassphraseFallback(activity,
                    operation,
                    5,
                    expectedFileHash,
                    session);
            return;
        }

        byte[] iv = null;
        byte[] wrappedKey = null;
        try {
            iv = CryptoUtil.base64Decode(file.biometricIv);
            wrappedKey = CryptoUtil.base64Decode(file.biometricCiphertext);
            BiometricPolicyTask key = loadBiometricKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The stored IV and a 128-bit tag length initialize decryption. An invalidated key
            // typically fails here, before any prompt appears.
            cipher.init(Cipher.DECRYPT_MODE,
                    (SecretKey) key.first, new GCMParameterSpec(128, iv));
            // The wrapped key and file hash now belong to the prompt.
            promptBiometricUnlock(activity,
                    file,
                    expectedFileHash,
                    operation,
                    cipher,
                    wrappedKey,
                    (BiometricFindings) key.second,
                    session);
        } catch (KeyPermanentlyInvalidatedException e) {
            CryptoUtil.wipe(wrappedKey);
            showPassphraseFallback(activity,
                    operation,
                    4,
                    expectedFileHash,
                    session);
        } catch (Exception e) {
            // Other failures default to reason 5, unless a KeyPermanentlyInvalidatedException
            // appears anywhere in the cause chain, which gives reason 4.
            CryptoUtil.wipe(wrappedKey);
            int reason = 5;
            Throwable cause = e;
            while (cause != null) {
                if (cause instanceof KeyPermanentlyInvalidatedException) {
                    reason = 4;
                    break;
                }
                cause = cause.getCause();
            }
            showPassphraseFallback(activity,
                    operation,
                    reason,
                    expectedFileHash,
                    session);
        } catch (Error e) {
            // On an Error the digest is wiped too, since no fallback will take ownership of it;
            // the IV is also wiped in finally.
            CryptoUtil.wipe(iv);
            CryptoUtil.wipe(expectedFileHash);
            throw e;
        } finally {
            CryptoUtil.wipe(iv);
        }
    }

    /**
     * Checks whether the biometric key still exists and can be initialized
     * with the stored IV.
     */
    public static TextParser probeBiometricKey(byte[] iv) {
        // Returns 4 for an IV that is not 12 bytes, and also for other failures, which is why
        // reason starts at 4. Returns 2 when the alias is missing or the Keystore cannot be read,
        // 3 when the key is permanently invalidated (directly or in the cause chain), and 1 with
        // the key's findings when it initializes.
        int reason = 4;
        if (iv == null || iv.length != 12) {
            return new TextParser(4, BiometricFindings.EMPTY);
        }
        boolean keyAvailable = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyAvailable = keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
        } catch (Exception ignored) {
        }
        if (!keyAvailable) {
            return new TextParser(2, BiometricFindings.EMPTY);
        }
        try {
            BiometricPolicyTask key = loadBiometricKey();
            // Initialization alone detects an invalidated key; nothing is decrypted.
            Cipher.getInstance("AES/GCM/NoPadding").init(Cipher.DECRYPT_MODE,
                    (SecretKey) key.first, new GCMParameterSpec(128, iv));
            return new TextParser(1, (BiometricFindings) key.second);
        } catch (KeyPermanentlyInvalidatedException invalidated) {
            return new TextParser(3, BiometricFindings.EMPTY);
        } catch (GeneralSecurityException | RuntimeException e) {
            Throwable cause = e;
            while (cause != null) {
                if (cause instanceof KeyPermanentlyInvalidatedException) {
                    reason = 3;
                    break;
                }
                cause = cause.getCause();
            }
        }
        return new TextParser(reason, BiometricFindings.EMPTY);
    }

}
