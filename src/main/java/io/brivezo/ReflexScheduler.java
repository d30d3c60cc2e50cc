/*
 * Drives GpuTimeCollector from the frame loop. At a frame's start, while reflexEnabled is on, it
 * takes the next collector of a small ring, stamps it and inserts the start query; at the frame's
 * end it inserts the end query, stamps the present, and polls every collector still in flight.
 * Results arrive one or more frames late, so each ready collector is handed to ReflexMetrics and
 * then reset for reuse.
 */
package io.brivezo;

import io.brivezo.config.ModConfig;

/**
 * 帧调度：每帧驱动一个 GpuTimeCollector，结果就绪后交给 ReflexMetrics。
 */
public class ReflexScheduler {
    // 环形队列深度：查询结果通常晚 1~3 帧到达
    private static final int RING_SIZE = 4;

    private final GpuTimeCollector[] ring = new GpuTimeCollector[RING_SIZE];
    // 下一帧使用的槽位，也是在途帧中最旧的一个
    private int next = 0;
    private long frameCounter = 0;
    // 本帧的 collector；帧开始时未启用则为 null
    private GpuTimeCollector current = null;

    public ReflexScheduler() {
        // Runs while ReflexClient's statics are still being set, so it must not log.
        for (int i = 0; i < RING_SIZE; i++) ring[i] = new GpuTimeCollector();
    }

    public void onFrameStart() {
        if (!ModConfig.INSTANCE.isReflexEnabled()) return;
        GpuTimeCollector collector = ring[next];
        next = (next + 1) % RING_SIZE;
        // The ring has wrapped onto a frame whose results never arrived.
        if (collector.startQueryInserted) collector.reset();
        collector.frameId = ++frameCounter;
        collector.inputSampleTime = System.nanoTime();
        collector.startQueryInsert();
        current = collector;
    }

    public void onFrameEnd() {
        if (current != null) {
            current.endQueryInsert();
            current.presentEndTime = System.nanoTime();
            current = null;
        }
        // Oldest first, so the newest ready frame reaches ReflexMetrics last.
        for (int i = 0; i < RING_SIZE; i++) {
            GpuTimeCollector collector = ring[(next + i) % RING_SIZE];
            if (collector.checkQuery()) {
                ReflexMetrics.getInstance().onFrameComplete(collector);
                collector.reset();
            }
        }
    }
}
