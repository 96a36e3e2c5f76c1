package com.termux;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for the Termux app (another app on the device, not part of this project). It installs
 * package com.termux with a signing certificate into Robolectric's package manager, so that the
 * app reads a real certificate from PackageManager, and can replace that certificate, as an
 * update signed by someone else would. Given the RUN_COMMAND service intent that the app started,
 * it does what Termux's RunCommandService does: runs RUN_COMMAND_PATH ($PREFIX expanded) with
 * RUN_COMMAND_ARGUMENTS on this machine's bash, with PREFIX a fresh folder whose bin/ links bash,
 * head and timeout and holds an {@code am} whose {@code am broadcast} is delivered to the app as
 * that broadcast, and HOME a fresh folder.
 */
public final class TermuxStandIn {
    public static final String PACKAGE = "com.termux";
    public static final String RUN_COMMAND_PERMISSION = "com.termux.permission.RUN_COMMAND";

    private TermuxStandIn() {}

    /** The signing certificate of a Termux build signed by the given signer. */
    public static Signature certificate(String signer) {
        return new Signature(("Termux stand-in signing certificate: " + signer).getBytes(StandardCharsets.UTF_8));
    }

    /** Installs (or updates) com.termux, signed by the given signer. */
    public static void install(Context context, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "0.118.0";
        info.setLongVersionCode(118);
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadow = Shadow.extract(signingInfo);
        shadow.setSignatures(new Signature[] {certificate(signer)});
        info.signingInfo = signingInfo;
        info.signatures = new Signature[] {certificate(signer)};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).deletePackage(PACKAGE);
    }

    /** What a finished Termux session left: its HOME folder and the text its terminal showed. */
    public static final class Session {
        public final File home;
        public final String output;

        Session(File home, String output) {
            this.home = home;
            this.output = output;
        }
    }

    /**
     * Runs the command of a com.termux.RUN_COMMAND service intent to its end (stdin at end of file,
     * as a user pressing Enter), then delivers the broadcasts its {@code am} was asked for.
     */
    public static Session runCommand(Context context, Intent service) throws IOException, InterruptedException {
        if (service == null || !"com.termux.RUN_COMMAND".equals(service.getAction())
                || !new ComponentName(PACKAGE, "com.termux.app.RunCommandService").equals(service.getComponent())) {
            throw new IllegalArgumentException("not a Termux RUN_COMMAND intent: " + service);
        }
        Path root = Files.createTempDirectory("termux-stand-in");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root.toFile())));
        Path prefix = root.resolve("usr");
        Path bin = Files.createDirectories(prefix.resolve("bin"));
        Path home = Files.createDirectories(root.resolve("home"));
        Path spool = Files.createDirectories(root.resolve("am-broadcasts"));
        Path tmp = Files.createDirectories(prefix.resolve("tmp"));
        for (String tool : new String[] {"bash", "head", "timeout"}) {
            Files.createSymbolicLink(bin.resolve(tool), hostTool(tool));
        }
        // Termux's am: only "am broadcast" is needed; it leaves its arguments, NUL-separated, for
        // the stand-in to turn into the broadcast.
        Path am = bin.resolve("am");
        Files.writeString(am, "#!" + bin.resolve("bash") + "\n"
                + "[ \"$1\" = broadcast ] || { echo \"am: only broadcast is supported\" >&2; exit 1; }\n"
                + "shift\n"
                + "printf '%s\\0' \"$@\" > '" + spool + "'/broadcast.$$.$RANDOM\n");
        am.toFile().setExecutable(true);

        String[] arguments = service.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS");
        String path = service.getStringExtra("com.termux.RUN_COMMAND_PATH").replace("$PREFIX", prefix.toString());
        List<String> command = new ArrayList<>();
        command.add(path);
        if (arguments != null) command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile());
        builder.environment().clear();
        builder.environment().put("PREFIX", prefix.toString());
        builder.environment().put("HOME", home.toString());
        builder.environment().put("PATH", bin.toString());
        builder.environment().put("TMPDIR", tmp.toString());
        File log = root.resolve("terminal.log").toFile();
        builder.redirectErrorStream(true).redirectOutput(log);
        Process process = builder.start();
        process.getOutputStream().close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("Termux session did not end");
        }
        File[] broadcasts = spool.toFile().listFiles();
        Arrays.sort(broadcasts);
        for (File file : broadcasts) {
            context.sendBroadcast(broadcast(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\0")));
        }
        ShadowLooper.idleMainLooper();
        return new Session(home.toFile(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    /** The intent of "am broadcast" with these arguments (-n, -a, --es, --ei, --receiver-foreground). */
    private static Intent broadcast(String[] args) {
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--receiver-foreground": intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND); break;
                case "-n": intent.setComponent(ComponentName.unflattenFromString(args[++i])); break;
                case "-a": intent.setAction(args[++i]); break;
                case "--es": intent.putExtra(args[++i], args[++i]); break;
                case "--ei": intent.putExtra(args[++i], Integer.parseInt(args[++i])); break;
                default: throw new IllegalArgumentException("am broadcast: unknown argument " + args[i]);
            }
        }
        return intent;
    }

    private static void deleteTree(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    private static Path hostTool(String name) throws IOException {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            Path tool = Paths.get(dir, name);
            if (Files.isExecutable(tool)) return tool;
        }
        throw new IOException(name + " not found on this machine");
    }
}
