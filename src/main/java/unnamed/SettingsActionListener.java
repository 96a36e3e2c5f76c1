/*
 * Dispatches clicks on the settings screen. Each listener is built with a fixed action number, and
 * onClick maps that number to one outcome: starting another activity, showing a dialog, opening
 * system settings or closing the screen. The biometric button reads SettingsActivity's busy flag
 * and biometricState, and for review it reads the stored vault. Enabling biometrics sets busy
 * before starting the unlock flow.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obtavik.secure.AboutActivity;
import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.SettingsActivity;

public final class SettingsActionListener implements View.OnClickListener {
	/**
	 * Actions 0 to 11 have their own branches; any other value opens the app settings screen.
	 */
	public final int action;
	public final SettingsActivity activity;

	public SettingsActionListener(SettingsActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {

		switch (action) {
			// Biometric button: the reaction depends on the current biometric state.
			case 0:

				// While busy is set, further biometric clicks are ignored; the enable path below
				// sets it.
				if (activity.busy)
					return;

				else switch (activity.biometricState) {

					case SettingsActivity.BIO_STATUS_ENABLED:
					case SettingsActivity.BIO_STATUS_WARNING:
						// Enabled and warning states both require the passphrase, with false
						// passed as the dialog flag, before biometrics are turned off.
						activity.showBiometricPassphraseDialog(
							"Enter the vault passphrase. After biometric unlock is disabled,"
							+ " protected commands require the vault passphrase.",
							false
						);
						return;

					case SettingsActivity.BIO_STATUS_NEEDS_REVIEW:
						try {
							final VaultData
							vault = new VaultStore(activity).readVault();

							// If the vault has no stored biometric material, there is nothing to
							// review and the status is simply refreshed.
							if (
								vault.biometricIv == null
								|| vault.biometricCiphertext == null
							)
								activity.refreshBiometricStatus();

							else {
								byte[]
								biometricIv = null;

								TextParser
								probe;

								try {
									biometricIv = CryptoUtil.base64Decode(
										vault.biometricIv
									);
									probe = VaultBiometrics.probeBiometricKey(
										biometricIv
									);

								} finally {
									// The decoded IV is zeroed even if probing throws. wipe
									// ignores null, so a failed decode still reaches this point
									// without error.
									CryptoUtil.wipe(biometricIv);
								}

								final BiometricFindings
								findings = (BiometricFindings) probe.data;

								// Findings are examined only when the probe reports position 1;
								// any other result just refreshes the status.
								if (probe.position != 1)
									activity.refreshBiometricStatus();

								else if (
									findings.hasFindings()
									&& !findings.allAcknowledged(
										vault.acceptedPolicyDeviations
									)
								)
									VaultBiometrics.createUnverifiedDialog(
										activity,
										findings,
										"Review biometric protection for this vault",
										"Your vault passphrase is required before Termux Vault records this"
										+ " choice.",
										"Review with passphrase",
										"Keep passphrase only",
										new BiometricPolicyTask(
											probe,
											activity,
											6
										)
									).show();

								else
									activity.refreshBiometricStatus();
							}
						}
						catch (
							VaultException
							| IllegalArgumentException exception
						) {
							// Covers a vault read or probe that throws VaultException, and a
							// malformed Base64 IV that throws IllegalArgumentException; either way
							// the status is refreshed and a notice is shown.
							activity.refreshBiometricStatus();
							UiStyles.showMessageDialog(
								activity,
								"Biometric protection details could not be reviewed. The vault remains "
								+ "available with its passphrase."
							);
						}
						return;

					case SettingsActivity.BIO_STATUS_DISABLED: {
						final int
						availability = VaultBiometrics.getBiometricAvailability(activity);

						// Any availability other than 1 shows the status dialog instead of
						// starting enrollment.
						if (availability != 1) {
							VaultBiometrics.showBiometricStatusDialog(
								activity,
								availability,
								new BiometricEnrollCallback(
									activity,
									2
								)
							);
							return;
						}

						// busy is set before the refresh, so the refreshed status reflects that an
						// operation is in progress.
						activity.busy = true;
						activity.refreshBiometricStatus();

						final BiometricEnrollCallback
						callback = new BiometricEnrollCallback(
							activity,
							0
						);
						VaultBiometrics.runBiometricUnlock(
							activity,
							new EntryResolver(
								"Enable biometric unlock for this vault",
								3
							),
							callback
						);
						return;
					}

					case SettingsActivity.BIO_STATUS_RESET_CHANGED:
					case SettingsActivity.BIO_STATUS_RESET_INVALID: {
						final StringBuilder
						message0 = new StringBuilder();

						// Only the first sentence differs between the two reset states; both pass
						// true to the passphrase dialog.
						if (activity.biometricState == SettingsActivity.BIO_STATUS_RESET_CHANGED)
							message0.append(
								"Android invalidated biometric unlock because enrolled biometrics changed. ");

						else
							message0.append(
								"The biometric key is no longer usable. ");

						message0.append("Enter the vault passphrase to remove the ");
						message0.append("unusable biometric material. Biometric unlock will return ");
						message0.append("to its initial Disabled state.");
						activity.showBiometricPassphraseDialog(message0.toString(), true);
						return;
					}
				}

				// A biometric state matching none of the cases above does nothing.
				return;

			case 1: {
				final Intent
				appDetails = new Intent(
					"android.settings.APPLICATION_DETAILS_SETTINGS"
				);
				appDetails.setData(
					Uri.fromParts(
						"package",
						"com.termux",
						null
					)
				);

				// Starting the intent may throw if the system has no screen for it; the failure is
				// swallowed and the click has no effect.
				try {
					activity.startActivity(appDetails);

				} catch (RuntimeException ignored) {
					// No screen to show; nothing else to do.
				}

				return;
			}

			case 2:
				activity.startActivity(
					new Intent(activity, BackupActivity.class).putExtra(
						"mode",
						BiometricPolicyNames.getModeName(BackupActivity.MODE_DANGEROUS_EXPORT)
					)
				);
				return;

			case 3:
				activity.showDestructiveDialog(false);
				return;

			case 4:
				activity.showDestructiveDialog(true);
				return;

			case 5:
				activity.startActivity(new Intent(activity, AboutActivity.class));
				return;

			case 6:
				activity.finish();
				return;

			case 7: {
				final LinearLayout
				dialogLayout = activity.createDialogLayout();
				dialogLayout.addView(
					UiStyles.createTextView(
						activity,
						"Your new vault passphrase will protect a new encryption key for every "
						+ "command. A copy of the vault that was encrypted with the previous "
						+ "passphrase cannot decrypt commands after this change. Biometric unlock, "
						+ "if enabled, is disabled because it wrapped the previous key; you can "
						+ "enable it again afterward.\n\n"
						+ "Use a unique passphrase of 12 or more characters that includes uppercase "
						+ "and lowercase letters, a number, and a symbol. Weaker passphrases are "
						+ "allowed, but provide less protection.",
						14,
						UiStyles.COLOR_TEXT_MUTED
					),
					UiStyles.matchWidthLayoutParams()
				);
				UiStyles.addSpacer(dialogLayout, 8);

				final PassphraseField
				currentField = activity.createPassphraseField(
					"Current vault passphrase"
				),
				newField = activity.createPassphraseField(
					"New vault passphrase"
				),
				confirmField = activity.createPassphraseField(
					"Confirm new vault passphrase"
				);

				final EditText
				current = currentField.passphraseInput,
				replacement = newField.passphraseInput,
				confirmation = confirmField.passphraseInput;

				dialogLayout.addView(
					currentField,
					UiStyles.matchWidthLayoutParams()
				);

				dialogLayout.addView(
					newField,
					UiStyles.matchWidthLayoutParams()
				);
				dialogLayout.addView(
					confirmField,
					UiStyles.matchWidthLayoutParams()
				);

				final TextView
				status = UiStyles.createTextView(
					activity,
					"",
					13,
					UiStyles.COLOR_ERROR
				);
				dialogLayout.addView(status, UiStyles.matchWidthLayoutParams());

				// The positive button gets a null listener here; its handling is attached when the
				// dialog is shown, through PassphraseDialogShowListener, which also receives the
				// status view for messages.
				final AlertDialog
				dialog = UiStyles.createSecureDialog(
					new AlertDialog.Builder(activity)
					.setTitle("Change vault passphrase")
					.setView(dialogLayout)
					.setPositiveButton("Change", null)
					.setNegativeButton("Cancel", null)
				);

				dialog.setOnShowListener(
					new PassphraseDialogShowListener(
						dialog,
						current,
						replacement,
						confirmation,
						status,
						activity
					)
				);

				// Clears all three passphrase inputs however the dialog closes.
				dialog.setOnDismissListener(
					new ClearFieldsOnDismiss(
						current,
						replacement,
						confirmation
					)
				);

				dialog.show();
				return;
			}

			case 8:
				activity.startActivity(
					new Intent(activity, BackupActivity.class).putExtra(
						"mode",
						BiometricPolicyNames.getModeName(BackupActivity.MODE_EXPORT)
					)
				);
				return;

			// Mode 2 is passed as a bare number, converted to its name like the other backup
			// modes.
			case 9:
				activity.startActivity(
					new Intent(activity, BackupActivity.class).putExtra(
						"mode",
						BiometricPolicyNames.getModeName(2)
					)
				);
				return;

			case 10:
				VaultBiometrics.openChannelSettings(
					activity,
					"protected-command-completions"
				);
				return;

			case 11:
				VaultBiometrics.openChannelSettings(
					activity,
					"protected-command-requests"
				);
				return;

			default:
				VaultBiometrics.openAppSettings(activity);
		}
	}
}
