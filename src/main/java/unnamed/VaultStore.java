/*
 * One helper class whose role is fixed by its constructor and mode, with each method casting
 * target to the type that role needs. In the Context role it reads, validates, saves and deletes
 * the vault JSON through an AtomicFile, under a static lock shared by every instance. Each
 * successful write bumps the static revision, and computeDigest mixes that revision in, so a
 * digest captured at authorization stops matching after any later write. In its other roles it
 * acts as a callback or holder for an activity, a list, an identity map or SharedPreferences.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.text.Selection;
import android.text.Spannable;
import android.util.AtomicFile;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.EntryActivity;
import app.obtavik.secure.MainActivity;
import app.obtavik.secure.SetupActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.CharacterCodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

// Shared helper whose behaviour depends on the mode it was created with.
public final class VaultStore implements KeyOperationCallback, ResultListener {
  /**
   * Counts successful saves and deletes in this process only. It is not persisted and starts at 0
   * with each process.
   */
  public static long revision;
  /**
   * Java monitors are reentrant, so readVault and saveVault can lock again when they are called
   * from methods that already hold it.
   */
  public static final Object LOCK = new Object();
  public final int mode;
  public final Object target;

  /**
   * Modes 7 and 8 create their own target, and any other mode gets an empty ArrayList, which
   * record appends to.
   */
  public VaultStore(int mode) {
    this.mode = mode;
    switch (mode) {
      case 7:
        target = new Object();
        return;
      case 8:
        target = new IdentityHashMap<>();
        return;
      default:
        target = new ArrayList<>();
        return;
    }
  }

  /**
   * Mode 0 with an AtomicFile target is the only setup the file methods can use, because they cast
   * target to AtomicFile.
   */
  public VaultStore(Context context) {
    mode = 0;
    File dir = context.getNoBackupFilesDir();
    target = new AtomicFile(new File(dir, "vault-state.json"));
  }

  public VaultStore(Object target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  /**
   * Places a collapsed cursor only in an EditText whose position lies within 0..length, and
   * otherwise clears the selection. For example, with text of length 5, position 5 puts the cursor
   * at the end and position 6 removes the selection. Text that is not Spannable is left unchanged.
   */
  public static void setCursor(TextView view, int position) {
    CharSequence text = view.getText();
    if (text instanceof Spannable) {
      Spannable spannable = (Spannable) text;
      if (view instanceof EditText && position >= 0 && position <= text.length()) {
        Selection.setSelection(spannable, position);
        return;
      }
      Selection.removeSelection(spannable);
    }
  }

  /**
   * Walks the views depth first, adding a view before its children, so the list ends up in layout
   * order.
   */
  public static void collectSelectedTextViews(View view, ArrayList list) {
    if (view instanceof TextView) {
      TextView textView = (TextView) view;
      if (hasSelection(textView)) {
        list.add(textView);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectSelectedTextViews(group.getChildAt(i), list);
      }
    }
  }

  /**
   * A collapsed cursor (start 3, end 3) gives false. A backwards selection (start 5, end 2) still
   * gives true, because only inequality is tested.
   */
  public static boolean hasSelection(TextView view) {
    int selectionStart = view.getSelectionStart();
    int selectionEnd = view.getSelectionEnd();
    return selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd;
  }

  private void noOp() {}

  /**
   * A leftover ".bak" regular file counts as an existing vault, so a vault survives an interrupted
   * write.
   */
  public boolean isInitialized() {
    synchronized (LOCK) {
      File base = ((AtomicFile) target).getBaseFile();
      return base.isFile() || new File(base.getPath() + ".bak").isFile();
    }
  }

  /**
   * Uses exists rather than isFile and also checks ".new", so any leftover path at all is
   * reported. deleteVault relies on this to confirm that nothing remains.
   */
  public boolean anyFileExists() {
    File base = ((AtomicFile) target).getBaseFile();
    return base.exists()
      || new File(base.getPath() + ".bak").exists()
      || new File(base.getPath() + ".new").exists();
  }

  /**
   * Accepts files of 1 to 2097152 bytes (2 MiB). The result is returned only after fromJson and
   * validate both succeed.
   */
  public VaultData readVault() throws VaultException {
    synchronized (LOCK) {
      if (!isInitialized()) {
        throw new VaultException("Vault is not initialized");
      }
      try (FileInputStream in = ((AtomicFile) target).openRead()) {
        long size = in.getChannel().size();
        if (size <= 0 || size > 2097152L) {
          throw new VaultException("Vault data is invalid");
        }
        int expectedSize = (int) size;
        byte[] bytes = new byte[expectedSize];
        int read = 0;
        // A single read may return fewer bytes than requested, so it loops until the buffer is
        // full or end of stream.
        while (read < expectedSize) {
          int next = in.read(bytes, read, expectedSize - read);
          if (next < 0) {
            break;
          }
          read += next;
        }
        // A short read, or any byte past the measured size, means the file changed while it was
        // being read.
        if (read != expectedSize || in.read() != -1) {
          CryptoUtil.wipe(bytes);
          throw new VaultException("Vault data is invalid");
        }
        String json;
        try {
          if (bytes.length == 0 || bytes.length > 2097152) {
            CryptoUtil.wipe(bytes);
            throw new VaultException("Vault data is invalid");
          }
          json = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } finally {
          CryptoUtil.wipe(bytes);
        }
        VaultData vault = VaultData.fromJson(new JSONObject(json));
        validate(vault);
        return vault;
      } catch (VaultException error) {
        throw error;
      } catch (Exception error) {
        throw new VaultException(1, "Vault data could not be read", error);
      }
    }
  }

  /**
   * Validation runs before serialization, so data that fails validate is never written.
   * finishWrite replaces the file atomically. stream is nulled right after it, so the catch blocks
   * call failWrite only on a write that has not finished.
   */
  public void saveVault(VaultData vault) throws VaultException {
    synchronized (LOCK) {
      validate(vault);
      byte[] bytes = null;
      FileOutputStream stream = null;
      try {
        bytes = vault.toJson().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes.length <= 0 || bytes.length > 2097152) {
          throw new VaultException("Vault data is too large");
        }
        stream = ((AtomicFile) target).startWrite();
        stream.write(bytes);
        ((AtomicFile) target).finishWrite(stream);
        stream = null;
        // Incremented only after finishWrite succeeds, which makes digests captured earlier stale.
        ++revision;
        try {
          // Octal 0600 gives the owner read and write access only. A chmod failure is ignored, and
          // the save still counts.
          Os.chmod(((AtomicFile) target).getBaseFile().getAbsolutePath(), 0600);
        } catch (ErrnoException ignored) {
        }
      } catch (VaultException error) {
        if (stream != null) {
          ((AtomicFile) target).failWrite(stream);
        }
        throw error;
      } catch (Exception error) {
        if (stream != null) {
          ((AtomicFile) target).failWrite(stream);
        }
        throw new VaultException(1, "Vault data could not be saved", error);
      } finally {
        CryptoUtil.wipe(bytes);
      }
    }
  }

  /**
   * The file is deleted only if unwrapVaultKey returns without throwing for this passphrase. The
   * unwrapped key is used only as that gate and is wiped in finally.
   */
  public void deleteVault(char[] passphrase) throws VaultException {
    synchronized (LOCK) {
      byte[] key = null;
      try {
        key = VaultCrypto.unwrapVaultKey(readVault(), passphrase);
        ((AtomicFile) target).delete();
        // Catches a leftover base, ".bak" or ".new" file after delete.
        if (anyFileExists()) {
          throw new VaultException("Vault data could not be deleted");
        }
        ++revision;
      } catch (VaultException error) {
        throw error;
      } catch (RuntimeException error) {
        throw new VaultException(1, "Vault data could not be deleted", error);
      } finally {
        CryptoUtil.wipe(key);
      }
    }
  }

  /**
   * Returns the number of entries removed. For example, a vault with 3 entries returns 3 and is
   * saved with an empty list, and that save also bumps revision.
   */
  public int deleteEntries(char[] passphrase) throws VaultException {
    synchronized (LOCK) {
      byte[] key = null;
      try {
        VaultData vault = readVault();
        key = VaultCrypto.unwrapVaultKey(vault, passphrase);
        int count = vault.entries.size();
        vault.entries.clear();
        saveVault(vault);
        return count;
      } catch (VaultException error) {
        throw error;
      } catch (RuntimeException error) {
        throw new VaultException(1, "Vault entries could not be deleted", error);
      } finally {
        CryptoUtil.wipe(key);
      }
    }
  }

  /**
   * The digest is computed after the save, so it includes the incremented revision. It matches for
   * modifyVault and queryVault until the next write.
   */
  public byte[] initializeVault(VaultData vault) throws VaultException {
    synchronized (LOCK) {
      if (isInitialized()) {
        throw new VaultException("Vault is already initialized");
      }
      saveVault(vault);
      return computeDigest(vault);
    }
  }

  /**
   * The check, the update and the save all run under LOCK, so no other write can come between
   * verification and save. A mismatch throws code 3 before update runs. The save bumps revision,
   * so the caller needs a fresh digest for its next call.
   */
  public void modifyVault(byte[] verifiedDigest, VaultConsumer update) throws VaultException {
    synchronized (LOCK) {
      byte[] current = null;
      try {
        VaultData vault = readVault();
        current = computeDigest(vault);
        verifyDigest(verifiedDigest, current);
        update.accept(vault);
        saveVault(vault);
      } finally {
        CryptoUtil.wipe(current);
      }
    }
  }

  /**
   * Nothing is written here, so revision and the caller's digest stay valid after a successful
   * query.
   */
  public Object queryVault(byte[] verifiedDigest, VaultKeySource source) throws VaultException {
    synchronized (LOCK) {
      byte[] current = null;
      try {
        VaultData vault = readVault();
        current = computeDigest(vault);
        verifyDigest(verifiedDigest, current);
        return source.unlockKey(vault);
      } finally {
        CryptoUtil.wipe(current);
      }
    }
  }

  /**
   * Every validation failure ends with this same message.
   */
  public static void failInvalid() throws VaultException {
    throw new VaultException("Vault data is invalid");
  }

  // The digest covers the vault contents and the current write revision.
  public static byte[] computeDigest(VaultData vault) throws VaultException {
    // The serialized JSON may hold encrypted vault fields, so it is wiped in finally.
    byte[] json = null;
    synchronized (LOCK) {
      try {
        json = vault.toJson().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(json);
        long writeRevision = revision;
        // Appends revision as 8 bytes, big-endian. For example, revision 1 adds seven 0x00 bytes
        // followed by 0x01.
        for (int shift = 56; shift >= 0; shift -= 8) {
          digest.update((byte) (writeRevision >>> shift));
        }
        return digest.digest();
      } catch (NoSuchAlgorithmException | RuntimeException | org.json.JSONException error) {
        throw new VaultException(1, "Vault data is invalid", error);
      } finally {
        CryptoUtil.wipe(json);
      }
    }
  }

  /**
   * A null on either side fails. MessageDigest.isEqual compares the two arrays in constant time.
   * Code 3 sets this case apart from the code 1 read and parse failures.
   */
  public static void verifyDigest(byte[] verified, byte[] current) throws VaultException {
    if (verified == null || current == null || !MessageDigest.isEqual(verified, current)) {
      throw new VaultException(
          3,
          "The vault changed after authorization. Review the current state and try again.",
          null);
    }
  }

  /**
   * The IV must decode to exactly 12 bytes, and the ciphertext length must lie in [minLength,
   * maxLength]. A decode exception propagates, and validate wraps it.
   */
  public static void validateCipherParams(
      String ivText, String ciphertextText, int minLength, int maxLength)
      throws VaultException {
    byte[] iv = null;
    byte[] ciphertext = null;
    try {
      iv = CryptoUtil.base64Decode(ivText);
      ciphertext = CryptoUtil.base64Decode(ciphertextText);
      if (iv.length != 12 || ciphertext.length < minLength
          || ciphertext.length > maxLength) {
        failInvalid();
      }
    } finally {
      CryptoUtil.wipe(iv);
      CryptoUtil.wipe(ciphertext);
    }
  }

  /**
   * Rules enforced: version is 1; the salt decodes to 16..64 bytes; memoryKib is 32768..262144;
   * iterations is 1..10; parallelism is 1..4.
   */
  public static void validate(VaultData vault) throws VaultException {
    try {
      if (vault.version != 1) {
        failInvalid();
      }
      byte[] saltBytes = CryptoUtil.base64Decode(vault.salt);
      if (saltBytes.length < 16 || saltBytes.length > 64) {
        failInvalid();
      }
      Arrays.fill(saltBytes, (byte) 0);
      if (vault.memoryKib < 32768 || vault.memoryKib > 262144
          || vault.iterations < 1 || vault.iterations > 10
          || vault.parallelism < 1 || vault.parallelism > 4) {
        failInvalid();
      }
      validateCipherParams(
          vault.passphraseIv,
          vault.passphraseCiphertext,
          48,
          48);
      // The biometric IV and ciphertext must both be present or both be absent. For example, an IV
      // with a null ciphertext is rejected.
      if ((vault.biometricIv == null) != (vault.biometricCiphertext == null)) {
        failInvalid();
      }
      if (vault.biometricIv != null) {
        validateCipherParams(
            vault.biometricIv,
            vault.biometricCiphertext,
            48,
            48);
      }
      // Accepted policy deviations are allowed only when biometric data is present.
      if (vault.biometricIv == null && !vault.acceptedPolicyDeviations.isEmpty()) {
        failInvalid();
      }
      if (!VaultBiometrics.isValidRequestList(vault.acceptedPolicyDeviations)) {
        failInvalid();
      }
      if (vault.entries.size() > 200) {
        failInvalid();
      }
      java.util.HashSet<String> ids = new java.util.HashSet<>();
      for (CommandEntry entry : vault.entries) {
        // The length check rejects any id that is not 36 characters. UUID.fromString then throws
        // for 36-character strings that do not parse, and the catch at the end turns that into
        // code 1.
        if (entry.id == null || entry.id.length() != 36) {
          failInvalid();
        }
        UUID.fromString(entry.id);
        // HashSet.add returns false for a repeated id, so duplicate ids are rejected.
        if (!ids.add(entry.id)) {
          failInvalid();
        }
        if (VaultBiometrics.isBlank(entry.title) || entry.title.length() > 80) {
          failInvalid();
        }
        if (!IconMap.ICONS.containsKey(entry.icon)) {
          failInvalid();
        }
        validateCipherParams(
            entry.dekIv,
            entry.dekCiphertext,
            48,
            48);
        validateCipherParams(
            entry.commandIv,
            entry.commandCiphertext,
            16,
            262160);
      }
      for (String fingerprint : vault.trustedCertificates) {
        // matches requires the whole string to match, so lowercase hex or any length other than 64
        // fails.
        if (fingerprint == null || !fingerprint.matches("[0-9A-F]{64}")) {
          failInvalid();
        }
      }
    } catch (VaultException error) {
      throw error;
    } catch (Exception error) {
      throw new VaultException(1, "Vault data is invalid", error);
    }
  }

  /**
   * Mode 2 clears the exporting flag and cancels the pending task. Mode 5 closes the entry screen,
   * and mode 6 does nothing. Any other mode treats target as a SetupActivity and launches the main
   * activity with false.
   */
  @Override
  public void onCancelled() {
    switch (mode) {
      case 2: {
        BackupActivity activity = (BackupActivity) target;
        activity.exporting = false;
        activity.cancelPendingTask();
        return;
      }
      case 5:
        ((EntryActivity) target).finish();
        return;
      case 6:
        // Nothing to undo in this mode.
        break;
      default: {
        SetupActivity activity = (SetupActivity) target;
        activity.launchMainActivity(false);
        break;
      }
    }
  }

  /**
   * Casts target to SetupActivity whatever the mode.
   */
  @Override
  public void onSuccess() {
    SetupActivity activity = (SetupActivity) target;
    activity.launchMainActivity(false);
  }

  /**
   * Nothing is shown once the activity is finishing or destroyed. handleBiometricStatus gets the
   * first chance, and the enable-failure dialog appears only when it returns false.
   */
  @Override
  public void onFailure(UnlockError failure) {
    SetupActivity activity = (SetupActivity) target;
    if (!activity.isFinishing() && !activity.isDestroyed()
        && !VaultBiometrics.handleBiometricStatus(activity, failure, new SetupToggleCallback(activity, false))) {
      VaultBiometrics.showEnableFailure(activity, failure,
          "The vault is ready with its passphrase, and biometrics can be added later in Settings.",
          new SetupRunnable(activity, 1));
    }
  }

  @Override
  public void storeKeys(byte[] vaultKey, byte[] vaultDigest) {
    switch (mode) {
      case 2: {
        BackupActivity activity = (BackupActivity) target;
        SecretBag secrets = activity.pendingTask;
        // The field is cleared before the thread starts, so the pending secrets are handed off at
        // most once. A second call finds null and wipes its own key and digest.
        activity.pendingTask = null;
        if (secrets == null) {
          CryptoUtil.wipe(vaultKey);
          CryptoUtil.wipe(vaultDigest);
          activity.exporting = false;
        } else {
          new Thread(new TaskRunnable(this, vaultKey, vaultDigest, secrets, 1), "vault-backup-import").start();
        }
        return;
      }
      case 5: {
        EntryActivity activity = (EntryActivity) target;
        // The activity now owns the key and digest. The failure path below wipes and nulls them
        // there.
        activity.vaultKey = vaultKey;
        activity.vaultDigest = vaultDigest;
        byte[] plaintext = null;
        char[] command = null;
        try {
          // Uses a fresh file-backed store built from the activity as Context, checked against the
          // digest that was just delivered.
          EntryWithKey result = (EntryWithKey) new VaultStore(activity)
              .queryVault(activity.vaultDigest, new EntryResolver(activity, 0));
          plaintext = result.commandBytes;
          // With no plaintext, a null command is passed on to buildEditorForm.
          command = plaintext != null ? CryptoUtil.decodeUtf8(plaintext) : null;
          activity.buildEditorForm(result.entry, command);
        } catch (VaultException | CharacterCodingException error) {
          CryptoUtil.wipe(activity.vaultKey);
          activity.vaultKey = null;
          CryptoUtil.wipe(activity.vaultDigest);
          activity.vaultDigest = null;
          UiStyles.showDialog(new AlertDialog.Builder(activity).setTitle("Command unavailable")
              .setMessage("The protected command could not be opened.")
              .setPositiveButton("Close", new DialogClickHandler(activity, 1))
              .setOnCancelListener(new DialogCancelListener(activity, 4)));
        } finally {
          // The plaintext and command are wiped as soon as buildEditorForm returns.
          CryptoUtil.wipe(plaintext);
          CryptoUtil.wipe(command);
        }
        return;
      }
      default:
        // This branch needs only the digest, so the key is wiped at once.
        CryptoUtil.wipe(vaultKey);
        try {
          VaultStore store = new VaultStore((MainActivity) target);
          // Holding LOCK across read, verify and save keeps another writer from slipping in
          // between the check and the write.
          synchronized (LOCK) {
            byte[] current = null;
            try {
              VaultData vault = store.readVault();
              current = computeDigest(vault);
              verifyDigest(vaultDigest, current);
              vault.trustedCertificates.clear();
              store.saveVault(vault);
            } finally {
              CryptoUtil.wipe(current);
            }
          }
          ((MainActivity) target).refreshEntries();
        } catch (VaultException error) {
          UiStyles.showMessageDialog((MainActivity) target, "Termux trust could not be removed.");
        } finally {
          // The digest is wiped on every outcome, including failure.
          CryptoUtil.wipe(vaultDigest);
        }
        return;
    }
  }

  /**
   * Only failed checks are kept, each stored as a PolicyAcknowledgement in the list target.
   */
  public void record(int id, boolean passed, String reason) {
    if (!passed) {
      ((ArrayList) target).add(new PolicyAcknowledgement(id, reason));
    }
  }

  public void markUnavailable(int id) {
    record(id, false, "Unavailable");
  }

  /**
   * Compares values by identity and removes every key mapped to this ActionMode. iterator.remove
   * avoids ConcurrentModificationException.
   */
  public void forgetActionMode(ActionMode actionMode) {
    Iterator<? extends Map.Entry<?, ?>> iterator =
        ((IdentityHashMap<?, ?>) target).entrySet().iterator();
    while (iterator.hasNext()) {
      if (iterator.next().getValue() == actionMode) {
        iterator.remove();
      }
    }
  }

  /**
   * Clearing first means keys left out of timestamps are removed. apply commits asynchronously.
   */
  public void writeTimestamps(java.util.LinkedHashMap<String, Long> timestamps) {
    SharedPreferences.Editor editor = ((SharedPreferences) target).edit().clear();
    for (Map.Entry<String, Long> entry : timestamps.entrySet()) {
      editor.putLong(entry.getKey(), entry.getValue());
    }
    editor.apply();
  }

  /**
   * Locks this instance's target while it reads and rewrites the preferences of store. Stale or
   * malformed entries are pruned, and true is returned only when the command has no live
   * timestamp. For example, with entry:ls stored at 1000, now 3500 gives a difference of 2500, so
   * the entry is kept and the result is false. Now 4000 gives 3000, so the entry is dropped, the
   * claim succeeds and 4000 is written.
   */
  public boolean claimRateSlot(VaultStore store, String command, long now) {
    // An empty command or a negative time returns false without touching the preferences.
    if (command.isEmpty() || now < 0) return false;
    synchronized (target) {
      Map<String, ?> all = ((SharedPreferences) store.target).getAll();
      java.util.LinkedHashMap<String, Long> timestamps = new java.util.LinkedHashMap<>();
      boolean changed = false;
      if (all != null) {
        for (Map.Entry<String, ?> entry : all.entrySet()) {
          String qualified = entry.getKey();
          Object timestampValue = entry.getValue();
          if (qualified == null
              || !qualified.startsWith("entry:")
              || !(timestampValue instanceof Long)) {
            changed = true;
            continue;
          }
          long timestamp = (Long) timestampValue;
          // A timestamp later than now is dropped too, so a clock that moved backwards cannot
          // block a command.
          if (timestamp < 0 || timestamp > now || now - timestamp >= 3000) {
            changed = true;
            continue;
          }
          timestamps.put(qualified, (Long) timestampValue);
        }
      }
      String qualified = "entry:" + command;
      if (!timestamps.containsKey(qualified)) {
        timestamps.put(qualified, now);
        store.writeTimestamps(timestamps);
        return true;
      }
      // When the claim is refused, storage is rewritten only if something was pruned.
      if (changed) {
        store.writeTimestamps(timestamps);
      }
      return false;
    }
  }

}
