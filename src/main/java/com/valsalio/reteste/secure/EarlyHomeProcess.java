/*
 * Tells whether the current process is the light ":home" process that the manifest gives
 * EarlyHomeActivity and its HOME entries.
 */
package com.valsalio.reteste.secure;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/** Identifica o processo leve da tela inicial. */
public final class EarlyHomeProcess {
    private static final String PROCESS = "com.valsalio.retestev5:home";
    private EarlyHomeProcess() {}

    public static boolean isBootProcess() {
        return PROCESS.equals(processName());
    }

    /** From API 28 the framework knows it; before that it is the first word of the cmdline. */
    private static String processName() {
        if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName();
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] bytes = SecureApi.readAll(in, 4096);
            int end = 0;
            while (end < bytes.length && bytes[end] != 0) end++;
            return new String(bytes, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
