/*
 * In-memory form of the vault file: KDF settings, a passphrase-wrapped key, an optional
 * biometric-wrapped key with its accepted policy deviations, command entries and trusted Termux
 * certificates. toJson writes this layout. fromJson reads it back and rejects a wrong version or
 * algorithm, missing required fields and lists above their caps. The lists are final, but their
 * contents stay mutable.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VaultData {
    /**
     * fromJson accepts only version 1.
     */
    public int version = 1;
    public String salt;
    public int memoryKib;
    public int iterations;
    public int parallelism;
    public String passphraseIv;
    public String passphraseCiphertext;
    public String biometricIv;
    public String biometricCiphertext;
    /**
     * These identifiers are saved only together with a complete biometric pair, and at most 64 are
     * read back.
     */
    public final ArrayList<String> acceptedPolicyDeviations =
            new ArrayList<String>();
    public final ArrayList<CommandEntry> entries = new ArrayList<CommandEntry>();
    public final ArrayList<String> trustedCertificates = new ArrayList<String>();

    /**
     * This is a linear scan: a null id returns null at once, and with duplicate ids the first one
     * wins.
     */
    public final CommandEntry findEntry(String id) {
        if (id != null) {
            for (CommandEntry entry : entries) {
                if (id.equals(entry.id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", version);

        JSONObject kdf = new JSONObject();
        // The algorithm is always written as argon2id, which fromJson requires.
        kdf.put("algorithm", "argon2id");
        // With org.json, putting a null value removes the key, so a null salt, IV or ciphertext is
        // left out and fromJson would reject the file.
        kdf.put("salt", salt);
        kdf.put("memory_kib", memoryKib);
        kdf.put("iterations", iterations);
        kdf.put("parallelism", parallelism);
        root.put("kdf", kdf);

        JSONObject passphrase = new JSONObject();
        passphrase.put("iv", passphraseIv);
        passphrase.put("ciphertext", passphraseCiphertext);
        root.put("passphrase_vmk", passphrase);

        // Without both halves, no biometric block is written. An empty deviation list omits its
        // key, which reads back as an empty list.
        if (biometricIv != null && biometricCiphertext != null) {
            JSONObject biometric = new JSONObject();
            biometric.put("iv", biometricIv);
            biometric.put("ciphertext", biometricCiphertext);
            if (!acceptedPolicyDeviations.isEmpty()) {
                JSONArray acknowledgements = new JSONArray();
                for (String acknowledgement : acceptedPolicyDeviations) {
                    acknowledgements.put(acknowledgement);
                }
                biometric.put("accepted_policy_deviations", acknowledgements);
            }
            root.put("biometric_vmk", biometric);
        }

        JSONArray array = new JSONArray();
        for (CommandEntry entry : entries) {
            JSONObject item = new JSONObject();
            item.put("id", entry.id);
            item.put("title", entry.title);
            item.put("icon", entry.icon);
            item.put("dek_iv", entry.dekIv);
            item.put("dek_ciphertext", entry.dekCiphertext);
            item.put("command_iv", entry.commandIv);
            item.put("command_ciphertext", entry.commandCiphertext);
            // The three flags are always written, though fromJson treats them as optional.
            item.put("pause_after_run", entry.pauseAfterRun);
            item.put("notify_when_finished", entry.notifyWhenFinished);
            item.put("hide_terminal_output", entry.hideTerminalOutput);
            item.put("created_at", entry.createdAt);
            item.put("modified_at", entry.modifiedAt);
            array.put(item);
        }
        root.put("entries", array);

        JSONArray certificates = new JSONArray();
        for (String certificate : trustedCertificates) {
            certificates.put(certificate);
        }
        // The certificate array is written even when empty.
        root.put("trusted_termux_certificates", certificates);
        return root;
    }

    public static VaultData fromJson(JSONObject root) throws JSONException {
        VaultData vault = new VaultData();
        // getInt throws when the key is missing, so the version is required.
        vault.version = root.getInt("version");
        if (vault.version != 1) {
            throw new JSONException("Unsupported vault version");
        }

        JSONObject kdf = root.getJSONObject("kdf");
        if (!"argon2id".equals(kdf.getString("algorithm"))) {
            throw new JSONException("Unsupported vault KDF");
        }
        vault.salt = kdf.getString("salt");
        vault.memoryKib = kdf.getInt("memory_kib");
        vault.iterations = kdf.getInt("iterations");
        vault.parallelism = kdf.getInt("parallelism");

        JSONObject passphrase = root.getJSONObject("passphrase_vmk");
        vault.passphraseIv = passphrase.getString("iv");
        vault.passphraseCiphertext = passphrase.getString("ciphertext");

        // optJSONObject returns null when the key is missing or is not an object, so either case
        // counts as no biometric key.
        JSONObject biometric = root.optJSONObject("biometric_vmk");
        if (biometric != null) {
            vault.biometricIv = biometric.getString("iv");
            vault.biometricCiphertext = biometric.getString("ciphertext");
            // A key that is present but not an array is rejected, not ignored.
            if (biometric.has("accepted_policy_deviations")) {
                JSONArray acknowledgements =
                        biometric.optJSONArray("accepted_policy_deviations");
                if (acknowledgements == null) {
                    throw new JSONException("Invalid biometric policy acknowledgements");
                }
                // The cap is checked before any element is read, and it matches the 64-entry limit
                // kept by pruneAcknowledgements.
                if (acknowledgements.length() > 64) {
                    throw new JSONException("Too many biometric policy acknowledgements");
                }
                for (int i = 0; i < acknowledgements.length(); i++) {
                    vault.acceptedPolicyDeviations.add(acknowledgements.getString(i));
                }
                // The list is validated as a whole after all elements are read.
                if (!VaultBiometrics.isValidRequestList(vault.acceptedPolicyDeviations)) {
                    throw new JSONException("Invalid biometric policy acknowledgement");
                }
            }
        }

        JSONArray array = root.getJSONArray("entries");
        // More than 200 entries rejects the whole file.
        if (array.length() > 200) {
            throw new JSONException("Too many entries");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            CommandEntry entry = new CommandEntry();
            entry.id = item.getString("id");
            entry.title = item.getString("title");
            entry.icon = item.getString("icon");
            entry.dekIv = item.getString("dek_iv");
            entry.dekCiphertext = item.getString("dek_ciphertext");
            entry.commandIv = item.getString("command_iv");
            entry.commandCiphertext = item.getString("command_ciphertext");
            // A missing flag reads as false; a present one goes through getBoolean, which can
            // throw.
            entry.pauseAfterRun = item.has("pause_after_run")
                    && item.getBoolean("pause_after_run");
            entry.notifyWhenFinished = item.has("notify_when_finished")
                    && item.getBoolean("notify_when_finished");
            entry.hideTerminalOutput = item.has("hide_terminal_output")
                    && item.getBoolean("hide_terminal_output");
            // Both timestamps are required for every entry.
            entry.createdAt = item.getLong("created_at");
            entry.modifiedAt = item.getLong("modified_at");
            vault.entries.add(entry);
        }

        // Certificates are optional here; a missing key leaves the list empty, and more than 16
        // rejects the file.
        JSONArray certificates = root.optJSONArray("trusted_termux_certificates");
        if (certificates != null) {
            if (certificates.length() > 16) {
                throw new JSONException("Too many certificates");
            }
            for (int i = 0; i < certificates.length(); i++) {
                vault.trustedCertificates.add(certificates.getString(i));
            }
        }
        return vault;
    }
}
