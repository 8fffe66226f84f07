/*
 * Measures round-trip time to a host by running the system ping command and parsing its output.
 * The parsed time comes back as an Integer, or null when starting, reading, waiting or parsing
 * fails.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.Result.Failure;
import app.wireguard.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class PingTask implements Callable {
    public final String host;

    public PingTask(String host) {
        this.host = host;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        String str = host;
        Object processInput;
        try {
            // Sends two probes 0.2 s apart with a 2 s reply wait each; errors are merged into
            // stdout so the parser sees all output.
            Process process = new ProcessBuilder("ping", "-c", "2", "-i", "0.2", "-W", "2", str).redirectErrorStream(true).start();
            InputStream inputStream = process.getInputStream();
            Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
            Charset charset = Charsets.UTF_8;
            String output = Utils.readText(new BufferedReader(new InputStreamReader(inputStream, charset), 8192));
            // The output has already been read to its end, so this wait is capped at 5 seconds and
            // its result is ignored.
            process.waitFor(5, TimeUnit.SECONDS);
            processInput = Utils.parsePingTime(output);
        } catch (Throwable e) {
            processInput = new Failure(e);
        }
        // Any failure turns into null, so callers never see an exception.
        Integer castResult = (Integer) (processInput instanceof Failure ? null : processInput);
        return castResult;
    }
}
