/*
 * Holds the mod's five settings. INSTANCE is read from reflex.json in the loader's config folder
 * when the class loads: no file gives the defaults, and so does an unreadable one, with a warning.
 * save writes INSTANCE back to that file.
 */
package io.brivezo.config;

import io.brivezo.ReflexClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * 配置项；默认值与 ConfigScreen 的 setDefaultValue 一致。
 */
public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Static fields initialise in textual order, so GSON must be declared above this line for load
     * to find it set.
     */
    public static final ModConfig INSTANCE = load();

    /**
     * Gson builds the object through the no-argument constructor, so a key missing from the file
     * keeps the value these initialisers give it.
     */
    private boolean reflexEnabled = true;
    private boolean timelineDiagram = true;
    private boolean showLatencyMetrics = true;
    /**
     * The default differs between a development environment and a normal game.
     */
    private boolean enableDiagnosticLogging = isDevEnvironment();
    private double manualSleepOffsetMs = 0.0;

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("reflex.json");
    }

    static ModConfig load() {
        Path file = file();
        // A missing file is not created here; only save writes one.
        if (!Files.exists(file)) return new ModConfig();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Malformed JSON throws Gson's JsonSyntaxException, an unchecked exception, which is
            // why the catch takes any Exception.
            ModConfig config = GSON.fromJson(reader, ModConfig.class);
            // An empty file reads as null.
            if (config == null) throw new IOException("empty file");
            return config;
        } catch (Exception e) {
            // The unreadable file is left as it is and is only replaced by a later save.
            ReflexClient.LOGGER.warn("[Reflex] Could not read {}, using defaults: {}", file, e.toString());
            return new ModConfig();
        }
    }

    /**
     * Only INSTANCE is written; an object returned by a separate load call is never saved.
     */
    public static void save() {
        Path file = file();
        try {
            // Lets the first save succeed when the config folder does not exist yet.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(INSTANCE, writer);
            }
        } catch (IOException e) {
            ReflexClient.LOGGER.error("[Reflex] Could not save {}: {}", file, e.toString());
        }
    }

    public static boolean isDevEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    /**
     * Locale.ROOT keeps the decimal point a dot, so -2.5 prints as -2.50; tests compare configs
     * through this string.
     */
    public String toLogString() {
        return String.format(Locale.ROOT, "[Reflex] Config: reflexEnabled=%s, timelineDiagram=%s, showLatencyMetrics=%s,"
                        + " enableDiagnosticLogging=%s, manualSleepOffsetMs=%.2f",
                reflexEnabled, timelineDiagram, showLatencyMetrics, enableDiagnosticLogging, manualSleepOffsetMs);
    }

    /**
     * Setters change memory only; the file changes when save runs.
     */
    public boolean isReflexEnabled() { return reflexEnabled; }
    public void setReflexEnabled(boolean reflexEnabled) { this.reflexEnabled = reflexEnabled; }

    public boolean isTimelineDiagram() { return timelineDiagram; }
    public void setTimelineDiagram(boolean timelineDiagram) { this.timelineDiagram = timelineDiagram; }

    public boolean isShowLatencyMetrics() { return showLatencyMetrics; }
    public void setShowLatencyMetrics(boolean showLatencyMetrics) { this.showLatencyMetrics = showLatencyMetrics; }

    public boolean isEnableDiagnosticLogging() { return enableDiagnosticLogging; }
    public void setEnableDiagnosticLogging(boolean enableDiagnosticLogging) { this.enableDiagnosticLogging = enableDiagnosticLogging; }

    public double getManualSleepOffsetMs() { return manualSleepOffsetMs; }
    public void setManualSleepOffsetMs(double manualSleepOffsetMs) { this.manualSleepOffsetMs = manualSleepOffsetMs; }
}
