/*
 * Converts GL_TIMESTAMP query results from GPU time into System.nanoTime time so GPU work can be
 * placed on the same timeline as CPU frame stamps. Each instance tracks one frame:
 * startQueryInsert and endQueryInsert put timestamp queries into the command stream, checkQuery
 * polls them without blocking until both are read, and reset clears the frame for reuse. The
 * GPU-to-system offset is static and shared by all instances. It is read directly through
 * glGetInteger64v when that returns non-zero. Otherwise it is calibrated with glFinish every 120 s
 * and extrapolated between calibrations along a least-squares drift line. All GL calls need a
 * current GL context.
 */
package io.brivezo;

import io.brivezo.config.ModConfig;

import java.util.Locale;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;

/**
 * GPU 时间戳收集器 — 将 GL_TIMESTAMP 查询结果换算到系统时钟（nanoTime 基准）
 */
public class GpuTimeCollector {
    /**
     * Per-frame CPU timeline stamps set by callers; inside this class they are only written by
     * reset, which zeroes them.
     */
    public long frameId = 0;
    public long sleepReturnTime;
    public long inputSampleTime;
    public long simulationStartTime;
    public long simulationEndTime;
    public long renderSubmitStartTime;
    public long renderSubmitEndTime;
    public long presentStartTime;
    public long presentEndTime;
    public long sleepDurationNs;

    /**
     * Inside this class these are only cleared, in reset.
     */
    public Long projectedGpuFinishNs = null;
    public boolean alignmentPerformed = false;

    /**
     * Stay null until checkQuery converts the GPU values; clockOffset 0 means no usable offset has
     * been fetched for this frame yet, so the next read tries again.
     */
    public Long startTimeSystem = null;
    public Long endTimeSystem = null;
    public long clockOffset = 0;

    /**
     * Query ids are null when no query is pending, or once its result has been read and the query
     * deleted.
     */
    public Long startTimeGpu = null;
    public Long endTimeGpu = null;
    public Integer startTimeQuery = null;
    public Integer endTimeQuery = null;

    public boolean startQueryInserted = false;
    public boolean endQueryInserted = false;
    public boolean isReady = false;

    // GPU 时钟 tick → 纳秒。GL_TIMESTAMP 的结果按纳秒处理，因子固定为 1.0。
    private static long tickToNs(long rawTick) {
        // Identity mapping, so startTimeGpu and endTimeGpu hold the raw query values.
        return rawTick;
    }
    /** tick→ns 因子（恒 1.0）；F3/日志标识用 */
    public static String tickScaleDebug() {
        final double TIMESTAMP_FREQ = 1.0;
        return String.format(java.util.Locale.ROOT, "%.6f(fixed)", TIMESTAMP_FREQ);
    }

    /** 用临时 query 计算 GPU→系统时钟 offset，返回缓存的 offset */
    public static long getGpuToSystemOffset() {
        // The scratch query is created and deleted on every call, even when the fast path never
        // uses it; finally frees it if calibration throws.
        int scratch = GL32C.glGenQueries();
        try {
            computeGpuToSystemOffset(scratch);
        } finally {
            GL32C.glDeleteQueries(scratch);
        }
        // Returns the static value shared by all collectors, which may be an extrapolation rather
        // than a fresh reading.
        return cachedOffset;
    }

    // ================================================================
    // GPU 时钟 ↔ 系统时钟对齐：
    //   优先 glGetInteger64v(GL_TIMESTAMP) —— 不等待管线。
    //   读回 0 时，走 glFinish + glGetQueryObjecti64 兜底。
    // ================================================================

    private static long cachedOffset = 0;
    // offset 来源标识：0=unavailable 1=glGetInteger64v 2=glFinish
    private static long offsetSource = 0;
    // 上次 glFinish 标定时刻；0 表示尚未标定
    private static long lastFinishCalibNs = 0;

    // GL_TIMESTAMP 的计数位数；-1 表示查询失败。仅供日志标识。
    private static int counterBits = -1;

    // glFinish 兜底路径的重新标定间隔（120s）
    private static final long FALLBACK_REBASE_INTERVAL_NS = 120_000_000_000L;

    // 路1: glGetInteger64v(GL_TIMESTAMP) 直接读 GPU 时钟；0 = 读取失败。
    private static long readGpuClockFast() {
        // The array starts at 0, so if the driver writes nothing the result stays 0 and counts as
        // a failed read.
        long[] t = new long[1];
        GL33C.glGetInteger64v(GL33C.GL_TIMESTAMP, t);
        return t[0];
    }

    // glGetQueryiv(GL_TIMESTAMP, GL_QUERY_COUNTER_BITS)；调用抛异常时返回 -1。仅供日志标识。
    private static int queryTimestampCounterBits() {
        try {
            int[] bits = new int[1];
            GL33C.glGetQueryiv(GL33C.GL_TIMESTAMP, GL15C.GL_QUERY_COUNTER_BITS, bits);
            return bits[0];
        } catch (Throwable t) {
            return -1;
        }
    }

    // 路2: 插入时间戳查询，glFinish 后读取结果。
    private static long readGpuClockViaFinish(int scratchQuery) {
        GL33C.glQueryCounter(scratchQuery, GL33C.GL_TIMESTAMP);
        GL33C.glFinish();
        return GL33C.glGetQueryObjecti64(scratchQuery, GL15C.GL_QUERY_RESULT);
    }

    // 计算 offset = nowNs − gpuTickNs。
    //   路1 glGetInteger64v 读到非 0 → 直接使用；
    //   否则路2 glFinish 标定（首次或每 120s 一次），两次标定之间按漂移斜率外推 offset。
    private static long computeGpuToSystemOffset(int scratchQuery) {
        // Queried again on every calibration; it only feeds the diagnostic text.
        counterBits = queryTimestampCounterBits(); // 仅日志标识

        // === 路径1: glGetInteger64v 快路径 ===
        long tick = readGpuClockFast();
        if (tick != 0L) {
            offsetSource = 1;
            long nowFast = System.nanoTime();
            // Example: nanoTime 5_000_000_000 and tick 2_000_000_000 give an offset of
            // 3_000_000_000, so a later GPU stamp of 2_100_000_000 maps to 5_100_000_000.
            cachedOffset = nowFast - tick;
            // Clearing these makes a later fall to path 2 start as firstEver and calibrate at
            // once; the stored drift samples are kept and refitted when the next sample is added.
            lastFinishCalibNs = 0L;
            driftPerSecNs = 0.0;
            // 诊断日志：~10s 限流
            if (lastFastLogNs == 0L || nowFast - lastFastLogNs >= 10_000_000_000L) {
                lastFastLogNs = nowFast;
                logRawTickDiagnostic(tick, nowFast);
            }
            return cachedOffset;
        }

        // === 路径2: glFinish 阻塞兜底 ===
        final long now2 = System.nanoTime();
        final boolean firstEver = (lastFinishCalibNs == 0L);
        final boolean finishDue = !firstEver && (now2 - lastFinishCalibNs >= FALLBACK_REBASE_INTERVAL_NS);
        // Between calibrations no GL call is made, so the blocking glFinish runs at most once per
        // 120 s.
        if (!firstEver && !finishDue) {
            // 节流窗内：按上次标定的 offset 与漂移斜率外推
            cachedOffset = driftBaseOffset + (long) (driftPerSecNs * ((now2 - driftBaseNs) / 1_000_000_000.0));
            return cachedOffset;
        }
        tick = readGpuClockViaFinish(scratchQuery);
        // Stamped before the result is checked, so a failed read is also not retried until the
        // interval has passed.
        lastFinishCalibNs = now2;
        if (tick != 0L) {
            offsetSource = 2;
            // Read after glFinish returns, so the system time lies as close as possible after the
            // GPU stamp; the sample itself is keyed by now2.
            long nowFallback = System.nanoTime();
            long newOffset = nowFallback - tick;
            // 记录漂移采样，并以本次标定作为外推基点
            pushDriftSample(now2, newOffset);
            driftBaseOffset = newOffset;
            driftBaseNs = now2;
            cachedOffset = newOffset;
            logRawTickDiagnostic(tick, now2);
            return cachedOffset;
        } else {
            // 两条路径都读回 0 → 标记不可用
            offsetSource = 0;
            cachedOffset = 0;
            return 0L;
        }
    }

    // ================================================================
    // 漂移外推：路径2(glFinish)每次成功标定记录 (时刻, offset) 样本，
    // 用线性最小二乘拟合 offset 随时间的漂移斜率，供两次标定之间外推。
    // ================================================================
    private static long driftBaseOffset = 0;
    private static long driftBaseNs = 0;
    private static double driftPerSecNs = 0.0;     // 漂移线斜率（ns/s）
    private static final int driftCapacity = 8;
    private static final long[] driftNs = new long[driftCapacity];
    private static final long[] driftOffset = new long[driftCapacity];
    private static int driftCount = 0;             // 累计采样数（用于环形覆盖）

    /** 压入一个 glFinish 采样点，并用线性最小二乘重拟合漂移斜率 */
    private static void pushDriftSample(long ns, long offset) {
        // Ring buffer: the 9th sample (driftCount 8) goes to slot 0 and overwrites the oldest.
        final int idx = driftCount % driftCapacity;
        driftNs[idx] = ns;
        driftOffset[idx] = offset;
        driftCount++;
        final int n = Math.min(driftCount, driftCapacity);
        // A slope needs at least two points; the previous driftPerSecNs stays in force until then.
        if (n < 2) return;
        // 最小二乘：slope = Σ(ti−t̄)(oi−ō) / Σ(ti−t̄)²，斜率单位 ns/ns → 转 ns/s
        double meanT = 0, meanO = 0;
        for (int i = 0; i < n; i++) { meanT += driftNs[i]; meanO += driftOffset[i]; }
        meanT /= n; meanO /= n;
        double num = 0, den = 0;
        for (int i = 0; i < n; i++) {
            double dt = driftNs[i] - meanT;
            num += dt * (driftOffset[i] - meanO);
            den += dt * dt;
        }
        // den is 0 when all sample times are equal, which leaves no usable slope.
        if (den <= 0) return;
        // Converts ns per ns to ns per s. Example: two samples 2 s apart whose offsets differ by
        // 1_000 ns give 500 ns/s.
        double slopePerSec = (num / den) * 1_000_000_000.0;
        // 斜率绝对值超过 500μs/s 时拒绝采纳，沿用旧值
        if (Math.abs(slopePerSec) <= 500_000.0) driftPerSecNs = slopePerSec;
    }

    /** F3 用：仅在 glFinish 回退模式下返回状态行，否则返回 null */
    public static String fallbackStatusForF3() {
        if (offsetSource != 2L) return null;
        final int n = Math.min(driftCount, driftCapacity);
        // The slope is shown in µs/s; with fewer than two samples no line exists yet.
        final String slopeText = (n < 2) ? "未建立(等下次标定)"
                : String.format(java.util.Locale.ROOT, "%+.1fus/s", driftPerSecNs / 1000.0);
        return String.format(java.util.Locale.ROOT,
                "§6[Reflex GPU Clock] §e回退模式 §7(glGetInteger64v 读回0, 走 glFinish 标定) §7| drift: §e%s §7[%d/%d] §7| 每 %ds 重标",
                slopeText, n, driftCapacity, FALLBACK_REBASE_INTERVAL_NS / 1_000_000_000L);
    }

    // ================================================================
    // 诊断：打印 offset 来源、counterBits、offset 值与校验（rawTick + offset 对比 nowNs）。
    // ================================================================

    /** GL_TIMESTAMP counter-bits 描述 */
    private static String counterBitsDesc() {
        if (counterBits < 0) return "query-failed";
        if (counterBits == 0) return "0(规范允许, 此时读回0属正常)";
        if (offsetSource == 2) return counterBits + "(驱动报非0但读回0, 属该驱动异常)";
        return String.valueOf(counterBits);
    }

    /**
     * Time of the last fast-path diagnostic log; 0 means none has been written, so the first one
     * is never held back.
     */
    private static long lastFastLogNs = 0;

    private static void logRawTickDiagnostic(long rawTick, long now) {
        if (!ModConfig.INSTANCE.isEnableDiagnosticLogging()) return;
        final String gpuTickText;
        final String verify;
        if (rawTick != 0L) {
            gpuTickText = String.valueOf(rawTick);
            // 校验：rawTick + offset 应 ≈ nowNs
            final long computed = rawTick + cachedOffset;
            verify = String.format(Locale.ROOT, "%d vs %d 差=%.1fus", computed, now,
                    Math.abs(computed - now) / 1000.0);
        } else {
            gpuTickText = "n/a";
            verify = "n/a(本次未捕获 tick)";
        }
        ReflexClient.LOGGER.info("[Reflex GPUOffset] source={} | counterBits={} | offset={}ms"
                        + " | gpuTick={} nowNs={} | 校验:{} | drift{slope={}us/s samples={}}",
                offsetSourceDebug(), counterBitsDesc(), String.format(Locale.ROOT, "%.3f", cachedOffset / 1_000_000.0),
                gpuTickText, now, verify, String.format(Locale.ROOT, "%+.3f", driftPerSecNs / 1000.0),
                Math.min(driftCount, driftCapacity));
    }

    /** F3/日志用：offset 来源路径 */
    public static String offsetSourceDebug() {
        switch ((int) offsetSource) {
            case 1:
                return "glGetInteger64v";
            case 2:
                return "glFinish";
            default:
                return "unavailable";
        }
    }

    /** F3/日志用：当前 offset 值 (ns) */
    public static long offsetValueNs() { return cachedOffset; }

    public void startQueryInsert() {
        // A new query object every frame; checkQuery deletes it once read, and reset deletes it if
        // it was never read.
        startTimeQuery = GL32C.glGenQueries();
        GL33C.glQueryCounter(startTimeQuery, GL33C.GL_TIMESTAMP);
        startQueryInserted = true;
    }

    public void endQueryInsert() {
        // An end query without a start query is not inserted, so such a frame never becomes ready.
        if (!startQueryInserted) return;
        endTimeQuery = GL32C.glGenQueries();
        GL33C.glQueryCounter(endTimeQuery, GL33C.GL_TIMESTAMP);
        endQueryInserted = true;
    }

    public boolean checkQuery() {
        if (!startQueryInserted) return false;
        // Once ready, later calls do no GL work until reset.
        if (isReady) return true;

        if (startTimeSystem == null && startTimeQuery != null) {
            // Polls availability first so that reading GL_QUERY_RESULT never stalls the CPU;
            // unavailable results are simply retried on the next call.
            final long availableStart = GL33C.glGetQueryObjecti64(startTimeQuery, GL15C.GL_QUERY_RESULT_AVAILABLE);
            if (availableStart == GL11C.GL_TRUE) {
                final long val = GL33C.glGetQueryObjecti64(startTimeQuery, GL15C.GL_QUERY_RESULT);
                startTimeGpu = tickToNs(val);
                GL32C.glDeleteQueries(startTimeQuery);
                startTimeQuery = null;
                // offset = nowNs − gpuTickNs；本帧已有 offset 时沿用
                final long off = (clockOffset != 0) ? clockOffset : getGpuToSystemOffset();
                clockOffset = off;
                // With no offset, startTimeSystem stays null and is filled in when the end query
                // is read.
                if (off != 0L) startTimeSystem = startTimeGpu + off;
            }
        }

        // isReady is only ever set in this branch, so it needs the end query's result.
        if (endQueryInserted && endTimeSystem == null && endTimeQuery != null) {
            final long availableEnd = GL33C.glGetQueryObjecti64(endTimeQuery, GL15C.GL_QUERY_RESULT_AVAILABLE);
            if (availableEnd == GL11C.GL_TRUE) {
                final long val = GL33C.glGetQueryObjecti64(endTimeQuery, GL15C.GL_QUERY_RESULT);
                endTimeGpu = tickToNs(val);
                GL32C.glDeleteQueries(endTimeQuery);
                endTimeQuery = null;
                // offset = nowNs − gpuTickNs；本帧已有 offset 时沿用
                final long off = (clockOffset != 0) ? clockOffset : getGpuToSystemOffset();
                clockOffset = off;
                if (off != 0L) {
                    endTimeSystem = endTimeGpu + off;
                    // Covers a start value that was read while the offset was still 0.
                    if (startTimeSystem == null && startTimeGpu != null) {
                        startTimeSystem = startTimeGpu + off;
                    }
                } else {
                    // offset 不可用 → end 取当前时刻，start 取 end − GPU 跨度
                    final long nowNs = System.nanoTime();
                    if (endTimeSystem == null) endTimeSystem = nowNs;
                    if (startTimeSystem == null) {
                        // A start not yet read counts as a zero span, and max keeps the span from
                        // going negative if end precedes start.
                        final long gpuSpan = Math.max(0L,
                                endTimeGpu - (startTimeGpu != null ? startTimeGpu : endTimeGpu));
                        startTimeSystem = endTimeSystem - gpuSpan;
                    }
                }
                isReady = true;
            }
        }

        return isReady;
    }

    public void reset() {
        // Pending queries are deleted here so that frames reset before their results arrived do
        // not leave query objects behind.
        if (startTimeQuery != null) {
            GL32C.glDeleteQueries(startTimeQuery);
            startTimeQuery = null;
        }
        if (endTimeQuery != null) {
            GL32C.glDeleteQueries(endTimeQuery);
            endTimeQuery = null;
        }
        startTimeSystem = null;
        endTimeSystem = null;
        startTimeGpu = null;
        endTimeGpu = null;
        startQueryInserted = false;
        endQueryInserted = false;
        isReady = false;
        sleepDurationNs = 0;
        frameId = 0;
        sleepReturnTime = 0;
        presentEndTime = 0;
        inputSampleTime = 0;
        simulationStartTime = 0;
        simulationEndTime = 0;
        renderSubmitStartTime = 0;
        renderSubmitEndTime = 0;
        presentStartTime = 0;
        // Forces the next frame to fetch the current shared offset instead of reusing this
        // frame's.
        clockOffset = 0;
        projectedGpuFinishNs = null;
        alignmentPerformed = false;
        // 静态的 cachedOffset 与 driftPerSecNs 不在此清零
    }
}
