package unnamed;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Server side of the Termux handoff script: token, "OK <length> <token>", the command for the
 * syntax check, READY, the command again, STARTED, then GO. The outcome is posted to the main
 * thread as a HandoffTimeoutRunnable: 1 after GO, 2 for INVALID, and 0 for everything else.
 */
public final class HandshakeTask implements Runnable {
    public final ServerSocket server;
    public final String expectedReply;
    public final String sessionKey;
    public final byte[] command;
    public final long deadline;
    public final Handler callbackHandler;
    public final HandoffCompleter handoff;

    public HandshakeTask(ServerSocket server, String expectedReply, String sessionKey, byte[] command, long deadline, Handler callbackHandler, HandoffCompleter handoff) {
        this.server = server;
        this.expectedReply = expectedReply;
        this.sessionKey = sessionKey;
        this.command = command;
        this.deadline = deadline;
        this.callbackHandler = callbackHandler;
        this.handoff = handoff;
    }

    @Override public final void run() {
        int outcome = 0;
        AtomicReference<Socket> current = new AtomicReference<>();
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(new HandoffThreadFactory());
        byte[] okLine = null;
        byte[] reply = null;
        try {
            // At the deadline both sockets are closed, so a blocked accept, read or write fails at
            // once instead of outliving the 12 seconds.
            watchdog.schedule(new ActionRunnable(current, server, 7), deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            server.setSoTimeout(VaultBiometrics.remainingTimeoutMillis(deadline));
            Socket socket = server.accept();
            current.set(socket);
            // Only the one client is served; the port closes behind it.
            server.close();
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            // The client's first line must be the 64-hex token passed to it as $2.
            reply = VaultBiometrics.readLimitedLine(socket, input, 65, deadline);
            if (!CryptoUtil.constantTimeEquals(expectedReply.getBytes(StandardCharsets.US_ASCII), reply)) return;
            okLine = VaultBiometrics.buildOkLine(command.length, sessionKey);
            output.write(okLine);
            // First copy: Termux checks it with bash -n and answers INVALID or READY.
            output.write(command);
            output.flush();
            String answer = new String(VaultBiometrics.readLimitedLine(socket, input, 16, deadline), StandardCharsets.US_ASCII);
            if ("INVALID".equals(answer)) {
                outcome = 2;
                return;
            }
            if (!"READY".equals(answer)) return;
            // Second copy: the command that is run.
            output.write(command);
            output.flush();
            String started = new String(VaultBiometrics.readLimitedLine(socket, input, 16, deadline), StandardCharsets.US_ASCII);
            if (!"STARTED".equals(started)) return;
            // GO must also be sent before the deadline.
            VaultBiometrics.remainingTimeoutMillis(deadline);
            output.write(new byte[] {'G', 'O', '\n'});
            output.flush();
            outcome = 1;
        } catch (IOException | RuntimeException failed) {
            // A closed or timed-out socket, the deadline included, leaves outcome 0.
        } finally {
            watchdog.shutdownNow();
            VaultBiometrics.closeQuietly(current.getAndSet(null));
            try {
                server.close();
            } catch (IOException ignored) {
            }
            Arrays.fill(command, (byte) 0);
            CryptoUtil.wipe(okLine);
            CryptoUtil.wipe(reply);
            // HandoffCompleter touches the activity, so the outcome runs on the main thread.
            callbackHandler.post(new HandoffTimeoutRunnable(outcome, handoff));
        }
    }
}
