/*
 * Stages the bundled dpkg setup scripts from the app assets into a cache directory and runs them
 * with the prefix's own Python interpreter to repair the package tools. ensureInstalled checks its
 * preconditions, stages each file through copyAsset, builds the command line and environment, then
 * waits briefly for the script to finish. Failures are logged, never thrown. The static lock
 * serializes calls in this process so they do not restage the same files at the same time.
 */
package com.termux.shared.termux.shell.command.environment;

import android.content.Context;

import com.termux.shared.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * @hide
 * Runs the bundled dpkg setup script with the Python interpreter of the app prefix.
 */
public final class AutoPieDpkgInstaller {

    private static final String LOG_TAG = "AutoPieDpkgInstaller";

    private AutoPieDpkgInstaller() {
    }

    /**
     * Repairs the dpkg package tools when the prefix has an executable Python and a
     * dpkg status file. Setup scripts are staged from the assets into the cache
     * directory and run by the prefix's Python interpreter.
     *
     * Exceptions are logged and otherwise ignored.
     */
    public static synchronized void ensureInstalled(Context context) {
        File prefix = new File(context.getFilesDir(), "usr");
        File python = new File(prefix, "bin/python");
        File dpkgStatus = new File(prefix, "var/lib/dpkg/status");
        // Without an executable interpreter or a dpkg status file, returns quietly before anything
        // is staged.
        if (!python.canExecute() || !dpkgStatus.isFile())
            return;

        Process process = null;
        File log = null;
        try {
            File staging = new File(context.getCacheDir(), "autopie-dpkg");
            if (!staging.isDirectory() && !staging.mkdirs())
                throw new IOException("Cannot create dpkg repair cache");
            File setup = copyAsset(context, staging, "dpkg_setup.py");
            File wrapper = copyAsset(context, staging, "dpkg.py");
            // A unique temporary name keeps concurrent or leftover logs apart; the finally block
            // deletes it.
            log = File.createTempFile("setup-", ".log", staging);
            ProcessBuilder builder = new ProcessBuilder(
                python.getAbsolutePath(), setup.getAbsolutePath(),
                "--prefix", prefix.getAbsolutePath(), "--wrapper", wrapper.getAbsolutePath()
            );
            // The am binary and am.apk are staged and passed after --am only when an entry named
            // am is listed in the asset folder.
            if (Arrays.asList(context.getAssets().list("autopie-dpkg")).contains("am")) {
                File amBinary = copyAsset(context, staging, "am");
                File amApk = copyAsset(context, staging, "am.apk");
                builder.command().addAll(Arrays.asList("--am", amBinary.getAbsolutePath(),
                    amApk.getAbsolutePath()));
            }
            Map<String, String> environment = builder.environment();
            environment.put("HOME", new File(context.getFilesDir(), "home").getAbsolutePath());
            environment.put("PATH", prefix.getAbsolutePath() + "/bin:/system/bin");
            environment.put("LD_LIBRARY_PATH", prefix.getAbsolutePath() + "/lib");
            environment.put("PYTHONHOME", prefix.getAbsolutePath());
            environment.put("TMPDIR", context.getCacheDir().getAbsolutePath());
            // The builder starts with a copy of the app's environment, so inherited values are
            // dropped to keep them from changing module or library loading for the prefix
            // interpreter.
            environment.remove("PYTHONPATH");
            environment.remove("LD_PRELOAD");
            // Stderr is merged into the log so a failure message carries both streams.
            builder.redirectErrorStream(true).redirectOutput(log);
            process = builder.start();
            // The script gets three seconds; a timed-out process is killed, and a zero exit logs
            // nothing.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                Logger.logError(LOG_TAG, "dpkg repair timed out; retry when opening a new shell");
            } else if (process.exitValue() != 0) {
                String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                Logger.logError(LOG_TAG, "dpkg repair deferred (exit " + process.exitValue() + "): " + output);
            }
        } catch (InterruptedException e) {
            if (process != null) process.destroyForcibly();
            // Restoring the interrupt flag lets the caller's thread still see the interruption.
            Thread.currentThread().interrupt();
            Logger.logError(LOG_TAG, "dpkg repair interrupted");
        } catch (Exception e) {
            // Repair failures are only logged.
            Logger.logError(LOG_TAG, "Cannot repair package tools: " + e);
        } finally {
            // Runs on every path, so only the staged assets remain in the cache.
            if (log != null) log.delete();
        }
    }

    /**
     * Copies into a temporary file in the same directory, syncs it to disk, then renames it onto
     * the target, so the target name never holds a partly written copy.
     */
    private static File copyAsset(Context context, File directory, String name) throws IOException {
        File target = new File(directory, name);
        File temporary = File.createTempFile("asset-" + name, ".tmp", directory);
        try {
            try (InputStream input = context.getAssets().open("autopie-dpkg/" + name);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1)
                    output.write(buffer, 0, count);
                output.getFD().sync();
            }
            if (!temporary.renameTo(target))
                throw new IOException("Cannot stage " + name);
        } finally {
            // After a successful rename this finds nothing to delete; after a failure it removes
            // the partial copy.
            temporary.delete();
        }
        return target;
    }
}
