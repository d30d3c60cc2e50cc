/*
 * Runs the mod against a real GL 3.3 context through ExampleHost: it checks the F3 lines after
 * rendered frames, GpuTimeCollector's query timing and cleanup, that turning Reflex off stops new
 * measurements, and the glFinish fallback when the GPU timestamp read is mocked out. Every test
 * shares ModConfig.INSTANCE and the single host window opened in start, so defaults puts the three
 * settings the tests change back before each test.
 */
package io.brivezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import io.brivezo.config.ModConfig;
import io.brivezo.example.ExampleHost;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.mockito.MockedStatic;

/** Needs a display: a hidden GL 3.3 window under Xvfb. */
class MetricsTest {
    /**
     * Mirrors the frame line that ReflexMetrics.getMetricsLines formats, so the two must change
     * together; group 1 is the frame id, then GPU, input-to-GPU-done and CPU frame times in ms.
     */
    private static final Pattern FRAME = Pattern.compile(
            "Frame #(\\d+) \\| GPU: §e([\\d.]+)ms §7\\| Input→GPU done: §e([\\d.]+)ms §7\\| CPU frame: §e([\\d.]+)ms");

    @BeforeAll
    static void start() throws Exception {
        ExampleHost.start();
    }

    @BeforeEach
    void defaults() {
        ModConfig.INSTANCE.setReflexEnabled(true);
        ModConfig.INSTANCE.setShowLatencyMetrics(true);
        ModConfig.INSTANCE.setEnableDiagnosticLogging(false);
    }

    @Test
    void f3ShowsMeasuredFrameAfterVanillaLinesWhileEnabled() throws Exception {
        for (int i = 0; i < 10; i++) ExampleHost.renderFrame();
        List<String> lines = ExampleHost.systemInformation();
        // The nine lines from class_340 come first, so the Reflex frame line sits at index 9 and
        // the clock line at index 10.
        assertTrue(lines.get(0).startsWith("Java: "));
        Matcher m = FRAME.matcher(lines.get(9));
        assertTrue(m.find(), lines.get(9));
        double gpu = Double.parseDouble(m.group(2)), latency = Double.parseDouble(m.group(3));
        // GPU time can never exceed input-to-GPU-done latency, since both end at endTimeSystem and
        // inputSampleTime is stamped before the start query goes in.
        assertTrue(Long.parseLong(m.group(1)) >= 6 && gpu > 0 && gpu <= latency && Double.parseDouble(m.group(4)) > 0);
        assertTrue(lines.get(10).contains("source: §eglGetInteger64v"));

        ModConfig.INSTANCE.setShowLatencyMetrics(false);
        // With metrics hidden, only the nine lines from class_340 remain.
        assertEquals(9, ExampleHost.systemInformation().size());
    }

    @Test
    void checkQueryStampsOnNanoTimeAndResetDeletesPendingQueries() {
        GpuTimeCollector frame = new GpuTimeCollector();
        long before = System.nanoTime();
        frame.startQueryInsert();
        frame.endQueryInsert();
        // glFinish makes both queries complete, so the first checkQuery must already succeed.
        GL11C.glFinish();
        long after = System.nanoTime();
        assertTrue(frame.checkQuery());
        // endTimeSystem may be up to 1 ms past the later nanoTime reading.
        assertTrue(before <= frame.startTimeSystem && frame.startTimeSystem <= frame.endTimeSystem
                && frame.endTimeSystem <= after + 1_000_000L);

        frame.reset();
        frame.startQueryInsert();
        frame.endQueryInsert();
        // The query names are read before reset, and no glFinish runs, so the second reset must
        // delete queries that are still pending.
        int start = frame.startTimeQuery, end = frame.endTimeQuery;
        frame.reset();
        assertFalse(GL15C.glIsQuery(start) || GL15C.glIsQuery(end));
    }

    @Test
    void noFrameIsMeasuredWhileDisabled() throws Exception {
        ModConfig.INSTANCE.setReflexEnabled(false);
        // Frames already in flight may still complete.
        for (int i = 0; i < 8; i++) ExampleHost.renderFrame();
        String before = ReflexMetrics.getInstance().getMetricsLines().get(0);
        for (int i = 0; i < 5; i++) ExampleHost.renderFrame();
        assertEquals(before, ReflexMetrics.getInstance().getMetricsLines().get(0));
    }

    @Test
    void zeroTimestampReadFallsBackToGlFinishAndLogsOnlyWhileEnabled() {
        List<String> log = StartTest.captureLog();
        // The log is captured once and checked cumulatively, so the pass with logging off must
        // come first: it must leave no fallback line, and the later pass must add one.
        for (boolean logging : new boolean[] {false, true}) {
            ModConfig.INSTANCE.setEnableDiagnosticLogging(logging);
            // A good read first, so that the fallback calibrates at once.
            GpuTimeCollector.getGpuToSystemOffset();
            try (MockedStatic<GL32C> gl = mockStatic(GL32C.class, CALLS_REAL_METHODS)) {
                // Answering null skips the real call, so the array the collector passes is never
                // filled; CALLS_REAL_METHODS keeps every other GL32C call real.
                gl.when(() -> GL32C.glGetInteger64v(eq(GL33C.GL_TIMESTAMP), any(long[].class))).thenAnswer(call -> null);
                assertNotEquals(0L, GpuTimeCollector.getGpuToSystemOffset());
                assertEquals("glFinish", GpuTimeCollector.offsetSourceDebug());
                assertTrue(ReflexMetrics.getInstance().getMetricsLines().contains(GpuTimeCollector.fallbackStatusForF3()));
            }
            assertEquals(logging, log.stream().anyMatch(line -> line.contains("source=glFinish")));
        }
    }
}
