/*
 * Builds a scrollable, text-only help screen entirely in code. onCreate wraps one vertical form
 * layout in a ScrollView and appends every heading, answer, code sample and button in display
 * order through the add helpers, each of which creates a UiStyles view and surrounds it with fixed
 * spacers. addQuestion records each question heading in sectionViews under its exact text, and the
 * contents links and the optional start-up scroll hand that same text to helper objects.
 * collectText walks a finished view tree depth-first and joins its visible, non-button text.
 */
package app.obtavik.secure;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import unnamed.AboutBackupClickListener;
import unnamed.ScrollToViewRunnable;
import unnamed.SelectionBaseActivity;
import unnamed.VaultBiometrics;
import unnamed.UiStyles;
import unnamed.ViewClickDispatcher;

/**
 * Holds two pieces of state that outlive onCreate: the root scroll view and the question-to-view
 * map. Both are public, so objects constructed with this activity can reach them.
 */
public final class AboutActivity extends SelectionBaseActivity {
    /**
     * Key of the optional string extra read from the launching intent. Only one value of it
     * changes behaviour; a missing extra or any other value leaves the screen at its top.
     */
    private static final String EXTRA_FAQ_SECTION = "app.obtavik.secure.extra.FAQ_SECTION";
    /**
     * Only extra value acted on, compared with equals, so the match is exact and case-sensitive.
     */
    private static final String SECTION_PREPARE_TERMUX = "prepare-termux";
    /**
     * Null until onCreate assigns it, so anything that scrolls must run after onCreate has built
     * the layout.
     */
    public ScrollView scrollView;
    /**
     * Raw map from question text to its heading TextView, filled only by addQuestion. Keys are the
     * exact strings passed in, so a label differing by one character finds no entry, and a
     * repeated question text would keep only the last heading.
     */
    public final HashMap sectionViews = new HashMap();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs the base activity's setup before any view is created or passed to enableSelection.
        super.onCreate(savedInstanceState);

        // A ScrollView accepts a single direct child, so every element below goes into the one
        // content layout rather than into the scroll view.
        scrollView = new ScrollView(this);
        LinearLayout content = UiStyles.createFormLayout(this);
        scrollView.addView(content);

        // Title view, passed to enableSelection like the other text views built here.
        TextView title = UiStyles.createTitleView(this, "Termux Vault FAQ");
        enableSelection(title);
        content.addView(title, UiStyles.matchWidthLayoutParams());

        // Introductory body followed by a 6-unit spacer before the first copy button.
        addBody(content, "This FAQ starts with the basic workflow and then explains the security details. Tap any question below to jump to it.");
        UiStyles.addSpacer(content, 6);

        // The listener is built with the content layout and 1, whereas each contents link builds
        // the same listener class with a question string and 0. Because collectText skips Button
        // views, a text walk over this layout would omit this button's own label.
        View copy = UiStyles.createButton(this, "Copy entire FAQ");
        copy.setOnClickListener(new AboutBackupClickListener(this, content, 1));
        content.addView(copy, UiStyles.matchWidthLayoutParams());

        // The link lists below are added in the same order as the answer sections that follow.
        addSectionHeading(content, "Contents");

        // Each link label here and in the following lists must equal, character for character, the
        // text later given to addQuestion or addQuestionAnswer, because it is handed on as a
        // sectionViews key.
        addLinkList(
            content,
            "Getting started",
            "What does Termux Vault do?",
            "How do I prepare Termux?",
            "How do I add and run a command?"
        );
        // Labels must match the Vault security questions below exactly, including curly or
        // straight punctuation.
        addLinkList(
            content,
            "Vault security",
            "What is encrypted at rest?",
            "How do the passphrase and biometrics differ?",
            "Why does Termux Vault require a Class 3 biometric?",
            "Where does Termux Vault get its randomness?",
            "Why does Vault verify Termux?"
        );
        addLinkList(
            content,
            "Backups and recovery",
            "How do encrypted backups work?",
            "What happens when I import a backup?",
            "What is an unprotected readable backup?",
            "What do Delete all entries and Reset vault do?"
        );
        // Handoff link labels; the "12 seconds" label must stay identical to its heading text
        // further down.
        addLinkList(
            content,
            "Secure handoff",
            "What happens during the handoff?",
            "How does Vault know it is talking to Termux?",
            "How is the command delivered?",
            "What if Termux startup takes longer than 12 seconds?",
            "Is the localhost handoff encrypted?",
            "Does Vault stay connected while the command runs?"
        );
        addLinkList(
            content,
            "Running commands",
            "Where does the command start?",
            "How should I enter multi-line commands?",
            "What does Hide terminal output do?",
            "How do pause and exit status work?",
            "How do completion notifications work?"
        );
        // Last contents list, followed by an 8-unit spacer from addLinkList before the first
        // section heading.
        addLinkList(
            content,
            "Privacy and integrations",
            "Can editing or the command itself leak a secret?",
            "How do widgets and Tasker work?"
        );

        // Answer sections start here; section headings are not recorded in sectionViews, so only
        // questions can be link targets.
        addSectionHeading(content, "Getting started");
        addQuestionAnswer(
            content,
            "What does Termux Vault do?",
            "Termux Vault keeps titled Termux commands encrypted and unlocks only the command you choose. After authentication, it opens a foreground Termux session and hands that command over for execution. Vault has no scheduler and no continuously running background service."
        );

        // Uses addQuestion alone because this answer spans several bodies, subheadings and code
        // blocks. This text is also passed to the start-up scroll at the end of onCreate, so it
        // must stay equal to that string and to its contents link.
        addQuestion(content, "How do I prepare Termux?");
        addBody(content, "Install Termux in the same Android profile as Termux Vault.");
        addSubheading(content, "1. Enable external commands in Termux");
        addBody(content, "In Termux, open:");
        // Code blocks render in monospace on the surface colour, visually separating literal file
        // paths and commands from prose.
        addCodeBlock(content, "~/.termux/termux.properties");
        addBody(content, "The required setting is usually already present but commented out:");
        // Shown with the leading # so the reader can recognise the commented-out form before the
        // enabled form below.
        addCodeBlock(content, "# allow-external-apps = true");
        addBody(content, "Remove the leading # to enable it. If the line is missing, add it manually. The enabled line should read:");
        addCodeBlock(content, "allow-external-apps = true");
        addBody(content, "Save the file, then run:");
        addCodeBlock(content, "termux-reload-settings");
        addBody(content, "If the change does not take effect, force stop Termux from Android App info, then reopen it.");

        // Numbered subheadings are plain text; the numbers are part of the string, not generated.
        addSubheading(content, "2. Check Termux Vault’s run permission");
        addBody(content, "When you first create a vault, Android asks whether Termux Vault may run commands in the Termux environment.");
        addBody(content, "If you did not grant this permission, open Termux Vault → Settings → Android access → Open Termux Vault app info. Select Permissions or Additional permissions, then allow Run commands in Termux environment.");
        addBody(content, "Vault may also ask to post notifications. Notifications are optional and control completion notifications; they do not control whether commands can run.");

        addSubheading(content, "3. Use Display over other apps only if needed");
        addBody(content, "Display over other apps is optional. Enable it only if Termux does not open reliably when Vault starts a command.");
        addBody(content, "In Termux Vault, open Settings → Android access → Open Termux app info, then select Display over other apps.");
        addBody(content, "On some Android variants, including GrapheneOS, Android may initially block this special access. If that happens, open Termux App info, tap ⋮ → Allow restricted settings (if shown), authenticate, and try again. On some devices, Allow restricted settings appears only after the first blocked attempt.");

        // Long answers are split with + into string literals; these are constant expressions, so
        // the joined text is fixed at compile time.
        addQuestionAnswer(
            content,
            "How do I add and run a command?",
            "Add an entry, choose its non-sensitive title and icon, and enter the command. You can optionally pause after success, hide normal terminal output, or request a completion notification. Tap the entry or its widget and authenticate. Vault then verifies "
                + "Termux, decrypts only that entry, completes the short handoff, and leaves Termux to run it."
        );

        // Each addQuestionAnswer adds a focusable question heading, registers it, then adds one
        // body paragraph.
        addSectionHeading(content, "Vault security");
        addQuestionAnswer(
            content,
            "What is encrypted at rest?",
            "Each command payload is encrypted with its own random key. Those keys are protected by a random vault master key using AES-256-GCM, which also detects changes. "
                + "The vault passphrase protects the master key through Argon2id using 64 MiB of memory, three iterations, and parallelism 4. Vault data stays in app-private, no-backup storage. "
                + "Titles, icons, entry IDs, timestamps, order, run choices—including the output-hiding choice—pending completion-token hashes, and trusted Termux certificate fingerprints are metadata and are not encrypted."
        );

        addQuestionAnswer(
            content,
            "How do the passphrase and biometrics differ?",
            "The vault passphrase provides cryptographic protection, not merely an access check. Argon2id derives a key from it, and that key decrypts the encrypted vault master key. "
                + "Biometric unlock is optional and adds another encrypted copy of the same master key, protected by a non-exportable AES key held by Android Keystore. "
                + "Vault requests hardware backing, hardware-enforced authorization, enrollment invalidation, and a fresh Class 3 biometric authorization for every use. "
                + "It checks the policy Android reports; if a functional Class 3 key does not confirm every requested protection, Vault lists only those fields and asks whether to continue. "
                + "Android device credentials and Class 2 biometrics are never accepted for this key. The decrypted master key exists only briefly in app memory. "
                + "The passphrase wrapper remains available when biometrics are enabled, so its strength still matters. "
                + "If enrolled biometrics change, Android invalidates that key. Reset verifies the vault passphrase, removes the unusable material, and returns biometric unlock to its initial Disabled state. "
                + "Normal biometric disabling also requires the vault passphrase. "
                + "Changing the vault passphrase generates a new master key and re-protects every command, so a copy encrypted with the previous passphrase cannot decrypt the updated vault. "
                + "Biometric unlock is then disabled until you enroll it again, because it wrapped the previous master key. "
                + "Vault allows any non-empty passphrase. Use a unique passphrase of 12 or more characters that includes uppercase and lowercase letters, a number, and a symbol. Weaker passphrases are allowed, but provide less protection."
        );
        // Extra paragraph that follows the previous answer visually; it has no heading of its own
        // and therefore no sectionViews entry.
        addBody(content, "Passphrase fields start masked. Their eye button can temporarily reveal exactly what you typed and automatically masks it again when the window loses focus. This does not change how the passphrase is stored or verified.");

        addQuestionAnswer(
            content,
            "Why does Termux Vault require a Class 3 biometric?",
            "Android classifies biometric implementations by strength. Class 3 (formerly Strong) is the class Android permits to authorize the Keystore cryptographic key used for Vault unlock. "
                + "Class 2 (formerly Weak) can be suitable for other phone features, but Android does not allow it to authorize this key. Vault therefore cannot enable Class 2 by simply relaxing a setting. "
                + "Supporting it would require a separate app-level gate and a differently protected vault key, weakening and complicating the security architecture. "
                + "If only Class 2 is available, the vault remains fully usable with its passphrase. "
                + "A functional Class 3 key that works but does not confirm every additional requested protection uses a soft warning and can proceed with explicit consent."
        );

        addQuestionAnswer(
            content,
            "Where does Termux Vault get its randomness?",
            "Termux Vault obtains all general-purpose cryptographic randomness from Android through java.security.SecureRandom. "
                + "This includes vault master keys, individual command-encryption keys, salts, encryption IVs, and one-time authentication tokens. "
                + "SecureRandom is a cryptographically strong generator that seeds itself from Android's platform entropy source when first used. "
                + "Vault does not create randomness from timestamps, device identifiers, passphrases, network services, or user behavior."
        );
        // Supplementary paragraph attached below the randomness answer rather than a separate
        // question.
        addBody(content, "The biometric wrapping key is different: Android Keystore generates and holds non-exportable key material that does not enter the application process. Vault requests secure-hardware enforcement and explicitly reports any requested protection that Android does not confirm.");

        addQuestionAnswer(
            content,
            "Why does Vault verify Termux?",
            "Before decrypting and again before handoff, Vault checks the installed com.termux signing certificate against the certificate you trusted. "
                + "The package name and version help you identify the app, but the signing certificate is the trust anchor. "
                + "An unexpected certificate change blocks execution until you explicitly review and trust it."
        );

        // Section heading, preceded by an 18-unit spacer that is larger than the 14-unit spacer
        // before a question.
        addSectionHeading(content, "Backups and recovery");
        addQuestionAnswer(
            content,
            "How do encrypted backups work?",
            "Settings can export all entries as a versioned block of encrypted, copyable text. Vault first requires the vault passphrase to authorize the export. "
                + "You can protect the result with that passphrase or enter and confirm a different, non-empty backup passphrase. Use a unique passphrase of 12 or more characters that includes uppercase and lowercase letters, a number, and a symbol. Weaker passphrases are allowed, but provide less protection. "
                + "A fresh Argon2id salt derives an independent key for every export, and AES-256-GCM encrypts the entire backup and detects an alteration."
        );
        // Two follow-up bodies, each followed by its own 5-unit spacer, extend the
        // encrypted-backup answer.
        addBody(content, "The backup preserves each title, icon, command, order, pause choice, notification choice, and output-hiding choice. It does not copy the vault master key, biometric material, trusted Termux certificates, original entry IDs or timestamps, pending completion tokens, widget bindings, or Tasker references.");
        addBody(content, "Vault does not write the backup to a file or cache. It appears on screen and enters Android's clipboard only after Copy. Android may reject an unusually large backup as one clipboard item; Vault reports that instead of writing a fallback file.");

        addQuestionAnswer(
            content,
            "What happens when I import a backup?",
            "Paste an encrypted or unprotected backup into Import backup. Vault validates the entire backup before showing how many entries it contains. "
                + "Review detects encrypted backup text and then opens a protected backup-passphrase dialog; unprotected JSON does not show that dialog. "
                + "A wrong passphrase clears only the passphrase field, leaving the pasted encrypted backup available for another attempt. "
                + "After you confirm and unlock the current vault, every entry is appended to the end with fresh encryption. Existing entries are never changed or removed. "
                + "Vault does not rename, skip, or combine duplicates; identical titles and commands are allowed."
        );
        // Follow-up paragraph belonging to the import question; only the question above it is a
        // link target.
        addBody(content, "Each imported entry receives a new internal UUID and new timestamps, but its title and command stay unchanged. The new UUID prevents an imported entry from colliding with an existing entry record; it is not part of the visible title. If the backup is invalid, its passphrase is wrong, the vault would exceed 200 entries, authentication is cancelled, or saving fails, no entries are imported.");

        addQuestionAnswer(
            content,
            "What is an unprotected readable backup?",
            "The Danger zone can export the same entry data as readable, indented JSON. It is plain text—not Base64 and not encryption—so a person can directly read every title and command. "
                + "The JSON identifies its format and version but deliberately has no cryptographic integrity or authenticity protection. It can be edited before import, and Vault will accept it only if the complete structure and every entry are valid."
        );
        // Follow-up paragraph for the readable-backup question.
        addBody(content, "This export requires the vault passphrase and a strong warning, but that does not protect the resulting text. Copying it places all command secrets on Android's clipboard, outside Vault's protection. Store it only where plaintext is safe and clear the clipboard afterward. Prefer an encrypted backup for normal use.");

        addQuestionAnswer(
            content,
            "What do Delete all entries and Reset vault do?",
            "Both destructive actions require the vault passphrase and a typed confirmation; biometric unlock alone is not accepted. "
                + "Delete all entries empties the current command list but keeps the vault passphrase, biometric setting, and trusted Termux identity. "
                + "Reset vault removes the complete vault and returns the app to initial setup. Existing widgets return to Choose command. "
                + "Neither action can be undone, and flash storage cannot promise forensic erasure of previously written blocks."
        );

        // Handoff section; its six questions correspond one-to-one to the six labels in the Secure
        // handoff link list.
        addSectionHeading(content, "Secure handoff");
        addQuestionAnswer(
            content,
            "What happens during the handoff?",
            "The short version is: Vault verifies Termux, asks its fixed service to create a terminal session, and immediately asks Android to bring Termux to the foreground. "
                + "Termux sends a fresh client token to prove it received Vault's private launch information; Vault returns a different fresh token so Termux can verify the reply came from the same one-time handoff. "
                + "Termux then validates the command, prepares its memory-only execution path, receives Vault's final GO reply, and runs it. Vault closes the connection and wipes its decrypted copy."
        );

        addQuestionAnswer(
            content,
            "How does Vault know it is talking to Termux?",
            "Vault first verifies Termux's Android signing certificate. It then sends a fixed bootstrap, a random localhost port, two fresh 256-bit one-use "
                + "authentication tokens, the non-sensitive title, and run settings directly to Termux through Android Binder IPC using an explicit service Intent. "
                + "If a completion notification is selected, that request also includes its own fresh one-use callback token. "
                + "Explicit means the request names Termux's exact service; it is not a broadcast, does not use the internet, and ordinary apps do not receive it. "
                + "The saved command, passwords or credentials inside that command, and vault keys are never included in the Intent. "
                + "The temporary tokens are the only secret launch values."
        );
        // Continuation of the previous answer, kept as a separate body so it appears as its own
        // paragraph.
        addBody(content, "Termux connects to the supplied localhost port and sends the client token. Vault checks it, then replies with the server token followed by a validation copy of the command. Termux checks that token before accepting or parsing the copy. It reports successful validation before Vault sends the execution copy. Each side has therefore proved that it received the original private launch information, and no command can execute before the final GO reply. The tokens expire with the 12-second handoff and are never reused.");

        addQuestionAnswer(
            content,
            "How is the command delivered?",
            "After mutual authentication, Vault streams the same command bytes once for silent Bash syntax validation and once for execution. "
                + "The validation copy is parsed but not run. Termux holds the execution copy only in memory, creates an anonymous kernel pipe, reports that the pipe is ready, and waits for Vault's final GO reply. "
                + "The protected Bash child starts only after GO and reads the command from that pipe. "
                + "No command file or named pipe is created, and terminal input stays attached normally. Supported Termux versions are also asked not to create per-command result or terminal-output logs."
        );

        // This heading text contains a digit and must stay in step with its contents link label.
        addQuestionAnswer(
            content,
            "What if Termux startup takes longer than 12 seconds?",
            "The 12-second timer starts before Vault asks Termux to run, so custom namespace setup or a superuser approval is part of that window. "
                + "If the authenticated exchange and memory-only preparation do not finish in time, Vault closes the listener and wipes the decrypted command. "
                + "Without GO, Termux does not start the protected child. If Termux did not open in the foreground, Android may have blocked it; check that Display over other apps is enabled for Termux. "
                + "If Termux opened, startup or superuser approval may have taken too long. After checking the applicable cause, return to Vault and try again. "
                + "While the run screen remains in memory, Vault retains only this fixed, non-sensitive failure and shows its timeout dialog when you return; the dialog can open Termux App info directly. "
                + "If Android kills the entire Vault process, Termux still shows its retry message, but no app screen remains to recover the Vault dialog."
        );

        addQuestionAnswer(
            content,
            "Is the localhost handoff encrypted?",
            "The localhost stream is mutually authenticated, but it is not wrapped in a second TLS or AES tunnel. "
                + "It is bound to 127.0.0.1 and never crosses Wi-Fi, mobile data, or another network interface. "
                + "Android app isolation prevents an ordinary app from passively reading another app's socket traffic, while the fresh tokens reject unauthorized connections. "
                + "Because Termux must execute plaintext, the command briefly exists in Vault memory, Android kernel buffers, the Termux anonymous pipe, and the executing shell's memory. "
                + "A rooted or compromised OS, debugger, privileged packet capture, or malicious trusted Termux build is outside this threat model. Transport encryption would add complexity without protecting either compromised endpoint."
        );

        addQuestionAnswer(
            content,
            "Does Vault stay connected while the command runs?",
            "No. Once Termux has authenticated, prepared the execution copy, and received GO, Vault closes the socket and wipes its command arrays. "
                + "Termux then runs independently; closing or swiping away Vault does not stop it. "
                + "An optional completion notification returns later through a separate authenticated Android broadcast, not the handoff socket. "
                + "Android can recreate Vault's receiver if its UI was closed, although force-stopping Vault blocks that receiver until Vault is opened again."
        );

        addSectionHeading(content, "Running commands");
        // Question followed by a body and a code block, so addQuestion and the helpers are called
        // separately.
        addQuestion(content, "Where does the command start?");
        addBody(content, "Vault leaves Termux's working-directory setting unset, so Termux chooses the current Android profile's $HOME. To start elsewhere, make the change of directory part of the saved command:");
        // The embedded \n makes one code TextView show two lines; the escaped quotes appear
        // literally in the displayed text.
        addCodeBlock(content, "cd -- \"/full/path\" || exit 1\nrest_of_command");

        // Multi-paragraph answer built from several addBody calls with one code block between
        // them.
        addQuestion(content, "How should I enter multi-line commands?");
        addBody(content, "For a multi-step command, enter each step on its own command line. Termux Vault sends the command lines to Termux in order, so wrapping the entire entry in another bash -lc command is normally unnecessary.");
        addBody(content, "Short shell wrappers are supported, but combining a large script, extensive quoting, background jobs, and many operations into one heavily nested line can make failures difficult to identify. Using separate command lines makes the entry easier to read, run, and troubleshoot.");
        addBody(content, "If Termux opens but no output appears, temporarily replace the entry with a simple test:");
        // Single-line sample command shown in a code block; its escaped quotes are displayed as
        // plain quote marks.
        addCodeBlock(content, "echo \"Termux Vault command received\"");
        addBody(content, "If that works, add the original command lines back gradually to identify the line causing the problem.");
        addBody(content, "For especially large scripts, you can store the script in Termux and have Vault run it. Remember that an external script is stored outside Termux Vault and is not encrypted or protected by the vault, so do not place passphrases, credentials, or other secrets in it.");

        addQuestionAnswer(
            content,
            "What does Hide terminal output do?",
            "Hide terminal output is optional and off by default. When enabled, the protected command's normal stdout and stderr are redirected to /dev/null instead of being shown or collected. "
                + "Termux still shows the non-sensitive title, one generic final success-or-failure result, and any selected pause prompt. Per-line command diagnostics are hidden too. "
                + "Vault's fixed syntax or handoff errors can still appear because they do not contain the command."
        );
        // Follow-up paragraph for the output-hiding question.
        addBody(content, "This reduces accidental leaks but is not a sandbox. A command can deliberately write to /dev/tty, files, logs, notifications, the clipboard, or the network, and its own redirections still work. Interactive prompts may also be hidden, so an interactive command can appear stuck. Typed input may echo unless that command disables terminal echo itself.");

        addQuestionAnswer(
            content,
            "How do pause and exit status work?",
            "The pause option does not modify the saved command. A fixed parent waits for the protected child and keeps track of ordinary unhandled Bash failures. "
                + "An earlier failure remains a failure even if a later line succeeds. Vault does not enable set -e or pipefail, so normal Bash rules for conditionals, "
                + "pipelines, subshells, exit, and exec still apply. Every run ends with either “All commands completed successfully.” or “At least one line in this command "
                + "failed.” Failures wait for Enter automatically; the checkbox adds that wait after success. With output visible, missing commands show only “Command not found on line N,” "
                + "while other detected failures show the saved-command line and numeric exit status. Hidden-output mode suppresses those per-line messages and keeps only the aggregate result. "
                + "The removable Hello world entry created with a new vault keeps terminal output visible, demonstrates the authenticated in-memory handoff, and pauses after success."
        );

        addQuestionAnswer(
            content,
            "How do completion notifications work?",
            "Enable Notify when finished on an entry. When the protected shell returns, Termux sends Vault only a random run ID, a fresh 256-bit callback token, and the aggregate outcome. "
                + "Vault stores only the token's hash, the non-sensitive title, and creation time. It consumes a valid token once and separately confirms that Termux is still trusted. "
                + "The command, terminal transcript, stdout, and stderr are never returned. The callback has a short hard timeout and cannot change the command's result. "
                + "Tap the notification to open Termux. Android notification permission and the Command completions channel must be enabled; Settings shows both notification channels and recovery links when either channel alone is disabled. "
                + "The removable Hello world entry created with a new vault enables completion notification by default to demonstrate this path; if notifications are blocked, the command still runs without one."
        );

        // Final section heading; after its two questions only the bottom buttons remain.
        addSectionHeading(content, "Privacy and integrations");
        addQuestionAnswer(
            content,
            "Can editing or the command itself leak a secret?",
            "The command editor supports normal copy, cut, and paste. Copying or cutting deliberately places plaintext in Android's clipboard, outside the vault, so clear it when finished. "
                + "Vault never copies commands automatically; a backup reaches the clipboard only when you explicitly tap its Copy button. "
                + "Passphrase eye buttons reveal text only after you tap them; fields start masked and remask when the app window loses focus. Screenshots are blocked. On Android 12 and newer, untrusted overlays are hidden; obscured touches are rejected on every supported Android version. "
                + "Sensitive fields also disable autofill, Android Assist/content capture, text classification, Share, and Process Text."
        );
        // A body string may also be joined with +; it is still a single paragraph view.
        addBody(content, "The keyboard's no-learning request is advisory: the active keyboard can see what you type and must be trusted. Enabled accessibility services can also observe or change visible content. A command may reveal its own secrets through output, tracing it enables, "
                + "process arguments, files, application logs, network requests, or the clipboard. Hide terminal output reduces normal stdout/stderr exposure but cannot prevent deliberate output. Prefer standard input over process arguments when supported. Vault never requests root, although a saved command may invoke a root helper inside Termux.");

        addQuestionAnswer(
            content,
            "How do widgets and Tasker work?",
            "To add a widget, long-press an empty area of the Android home screen, choose Widgets, find Termux Vault, and drag its 1×1 widget into place. "
                + "Select a fixed command, or choose Choose each time to keep one widget labeled Choose command. That mode shows the current command list on every tap. Either mode still requires authentication."
        );
        // The only text built at run time: getPackageName() is inserted as the Package value and
        // also passed to VaultBiometrics.runEntryAction to produce the displayed Action, so both
        // values follow the package the app runs under.
        addBody(content, "For Tasker, long-press an entry in Vault and choose Tasker ID. In Tasker, add a Send Intent action. "
                + "The Vault dialog provides separate Copy buttons for Action, Package, and Extra, plus Copy all. "
                + "Use Action “" + VaultBiometrics.runEntryAction(getPackageName()) + "”, Package “" + getPackageName() + "”, Extra “entry_id:<the displayed UUID>”, and Target “Broadcast Receiver”. "
                + "Tasker creates a notification in the Tasker authentication requests channel; tap it and authenticate to run. "
                + "Android notification permission is required. Neither widgets nor Tasker can decrypt or run a command unattended.");

        // Bottom copy button repeats the top one with identical listener arguments, so both act on
        // the same content layout.
        UiStyles.addSpacer(content, 12);
        View copyBottom = UiStyles.createButton(this, "Copy entire FAQ");
        copyBottom.setOnClickListener(new AboutBackupClickListener(this, content, 1));
        content.addView(copyBottom, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(content, 8);
        View close = UiStyles.createButton(this, "Close");
        // Close button listener is given this activity and 0.
        close.setOnClickListener(new ViewClickDispatcher(this, 0));
        content.addView(close, UiStyles.matchWidthLayoutParams());

        // The scroll view becomes the content view before any scroll is queued, so the runnable
        // acts on an attached hierarchy.
        setContentView(scrollView);
        // equals is called on the constant, so a missing extra (null) simply yields false instead
        // of throwing.
        if (SECTION_PREPARE_TERMUX.equals(getIntent().getStringExtra(EXTRA_FAQ_SECTION))) {
            // View.post queues the runnable on the UI thread's message queue, so it runs after
            // onCreate returns rather than while the layout is still being built. It receives the
            // question text, which matches a key addQuestion put into sectionViews, and false.
            scrollView.post(new ScrollToViewRunnable(this, "How do I prepare Termux?", false));
        }
    }

    // Collects the text of all visible non-button text views, separated by blank lines.
    public static void collectText(View view, StringBuilder output) {
        // The visibility test stops descent into invisible or gone subtrees entirely. The Button
        // test must come before the TextView test because Button extends TextView; without it,
        // button labels such as the copy and close buttons would be collected.
        if (view.getVisibility() != View.VISIBLE || view instanceof Button) {
            return;
        }

        // A TextView is a leaf here; only views that are not TextViews but are ViewGroups are
        // descended into.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null or empty text is skipped, so it adds no stray separator.
            if (text != null && text.length() > 0) {
                // The separator goes only between entries: a title "A" followed by a body "B"
                // yields "A\n\nB", with no leading blank line. If the caller passes a builder that
                // already holds text, a separator is added before the first new entry.
                if (output.length() > 0) {
                    output.append("\n\n");
                }
                // Appending the CharSequence keeps only its characters; the builder holds plain
                // text.
                output.append(text);
            }
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, which for the vertical layout built here is
            // top-to-bottom display order. A ScrollView is a ViewGroup, so the walk can start at
            // the root scroll view.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), output);
            }
        }
    }

    /**
     * Answer paragraph: 14-size text in the muted colour.
     */
    public final void addBody(LinearLayout target, String text) {
        TextView body = UiStyles.createTextView(this, text, 14, UiStyles.COLOR_TEXT_MUTED);
        // Adds 0 extra pixels and multiplies line height by 1.08, i.e. 8% more space between
        // wrapped lines.
        body.setLineSpacing(0f, 1.08f);
        enableSelection(body);
        target.addView(body, UiStyles.matchWidthLayoutParams());
        // Trailing 5-unit spacer, so consecutive bodies are separated without the caller adding
        // space.
        UiStyles.addSpacer(target, 5);
    }

    /**
     * Section heading framed by an 18-unit spacer above and a 4-unit spacer below; it is not
     * registered in sectionViews.
     */
    public final void addSectionHeading(LinearLayout target, String text) {
        UiStyles.addSpacer(target, 18);
        TextView heading = UiStyles.createHeadingView(this, text, 20, UiStyles.COLOR_ACCENT);
        enableSelection(heading);
        target.addView(heading, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(target, 4);
    }

    /**
     * Literal code or path sample, with a 4-unit spacer above and a 6-unit spacer below.
     */
    public final void addCodeBlock(LinearLayout target, String text) {
        UiStyles.addSpacer(target, 4);
        TextView code = UiStyles.createTextView(this, text, 14, UiStyles.COLOR_TEXT);
        // Monospace keeps the characters of paths and commands at equal width, making symbols like
        // # and -- easy to read.
        code.setTypeface(Typeface.MONOSPACE);
        enableSelection(code);
        code.setBackgroundColor(UiStyles.COLOR_SURFACE);
        // Inner padding of 12 horizontally and 10 vertically, each converted through UiStyles.dp,
        // keeps the text off the edges of the surface-coloured background.
        code.setPadding(
            UiStyles.dp(this, 12),
            UiStyles.dp(this, 10),
            UiStyles.dp(this, 12),
            UiStyles.dp(this, 10)
        );
        target.addView(code, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(target, 6);
    }

    /**
     * Question heading at size 18, preceded by a 14-unit spacer and followed by a 5-unit spacer.
     */
    public final void addQuestion(LinearLayout target, String text) {
        UiStyles.addSpacer(target, 14);
        TextView question = UiStyles.createHeadingView(this, text, 18, UiStyles.COLOR_TEXT);
        // Explicitly marked focusable so the heading can hold focus as a navigation target.
        question.setFocusable(true);
        enableSelection(question);
        target.addView(question, UiStyles.matchWidthLayoutParams());
        // Registered only after being added to the layout, so any view found through sectionViews
        // already has a parent. A repeated text would replace the earlier entry.
        sectionViews.put(text, question);
        UiStyles.addSpacer(target, 5);
    }

    /**
     * The question is added before its answer so the heading appears above the body.
     */
    public final void addQuestionAnswer(LinearLayout target, String question, String answer) {
        addQuestion(target, question);
        addBody(target, answer);
    }

    /**
     * Subheading at size 15, between an 8-unit and a 4-unit spacer; not registered, so it cannot
     * be a link target.
     */
    public final void addSubheading(LinearLayout target, String text) {
        UiStyles.addSpacer(target, 8);
        TextView heading = UiStyles.createHeadingView(this, text, 15, UiStyles.COLOR_TEXT);
        enableSelection(heading);
        target.addView(heading, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(target, 4);
    }

    /**
     * Adds a group label and one tappable line per question; with no questions it adds just the
     * label and the trailing spacer.
     */
    public final void addLinkList(LinearLayout target, String heading, String... questions) {
        TextView label = UiStyles.createHeadingView(this, heading, 15, UiStyles.COLOR_TEXT);
        enableSelection(label);
        target.addView(label, UiStyles.matchWidthLayoutParams());

        for (String question : questions) {
            TextView link = UiStyles.createTextView(this, question, 15, UiStyles.COLOR_ACCENT);
            // ORing in the underline flag keeps whatever paint flags the view already had, such as
            // anti-aliasing.
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setGravity(Gravity.CENTER_VERTICAL);
            // Minimum height of 48 after UiStyles.dp conversion gives each link a tap target that
            // is taller than the line of text itself.
            link.setMinHeight(UiStyles.dp(this, 48));
            link.setClickable(true);
            link.setFocusable(true);
            // Spoken description names the question text so screen-reader users hear where the
            // link leads.
            link.setContentDescription("Go to “" + question + "”");
            // Each link gets its own listener carrying this activity, its question string and 0;
            // the string is the same key addQuestion later stores.
            link.setOnClickListener(new AboutBackupClickListener(this, question, 0));
            target.addView(link, UiStyles.matchWidthLayoutParams());
        }
        // 8-unit spacer separates this group from whatever is added next.
        UiStyles.addSpacer(target, 8);
    }

}
