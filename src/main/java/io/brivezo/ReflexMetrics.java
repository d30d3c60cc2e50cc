/*
 * Keeps the latest frame completed by ReflexScheduler and turns it, with GpuTimeCollector's clock
 * state, into the lines that DebugOverlayMixin adds to the F3 screen. Frames are copied on
 * arrival, since their collectors are reset right after.
 */
package io.brivezo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * F3 延迟指标。
 */
public class ReflexMetrics {
    private static final ReflexMetrics INSTANCE = new ReflexMetrics();

    // 最近完成的一帧：frameId, GPU 耗时, 输入→GPU 完成, CPU 帧耗时（ns）；null 表示尚无
    private volatile long[] latest = null;

    public static ReflexMetrics getInstance() {
        return INSTANCE;
    }

    public void onFrameComplete(GpuTimeCollector frame) {
        latest = new long[] {
                frame.frameId,
                frame.endTimeSystem - frame.startTimeSystem,
                frame.endTimeSystem - frame.inputSampleTime,
                frame.presentEndTime - frame.inputSampleTime};
    }

    public List<String> getMetricsLines() {
        List<String> lines = new ArrayList<>();
        long[] frame = latest;
        if (frame == null) {
            lines.add("§6[Reflex] §7No frame measured yet");
        } else {
            lines.add(String.format(Locale.ROOT,
                    "§6[Reflex] §7Frame #%d | GPU: §e%.3fms §7| Input→GPU done: §e%.3fms §7| CPU frame: §e%.3fms",
                    frame[0], frame[1] / 1_000_000.0, frame[2] / 1_000_000.0, frame[3] / 1_000_000.0));
        }
        lines.add(String.format(Locale.ROOT, "§6[Reflex GPU Clock] §7source: §e%s §7| offset: §e%.6fms §7| tick→ns: §e%s",
                GpuTimeCollector.offsetSourceDebug(), GpuTimeCollector.offsetValueNs() / 1_000_000.0,
                GpuTimeCollector.tickScaleDebug()));
        String fallback = GpuTimeCollector.fallbackStatusForF3();
        if (fallback != null) lines.add(fallback);
        return lines;
    }
}
