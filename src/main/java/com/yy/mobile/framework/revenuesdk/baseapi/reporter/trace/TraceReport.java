/*
 * Single shared registry of in-flight TraceInfo records keyed by string. getCacheInfo creates or
 * returns a record, callers fill it in, and doReport logs it as one info line and removes it. Both
 * methods lock the instance, so concurrent callers asking for one key share one record.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace;

import com.yy.mobile.framework.revenuesdk.baseapi.log.RLog;

import java.util.HashMap;
import java.util.Map;

/**
 * desc:流程上报，按key缓存上报数据，上报写为一行日志（完整SDK的统计服务器不在本项目内）
 */
public class TraceReport {
    private static final String TAG = "TraceReport";
    private static final TraceReport INSTANCE = new TraceReport();

    private final Map<String, TraceInfo> cache = new HashMap<>();

    public static TraceReport getInstance() {
        return INSTANCE;
    }

    /**
     * The info cached under key, made with the current time as its apptime when there is none.
     */
    public synchronized TraceInfo getCacheInfo(String key) {
        TraceInfo info = cache.get(key);
        if (info == null) {
            info = new TraceInfo(System.currentTimeMillis());
            cache.put(key, info);
        }
        return info;
    }

    /**
     * Reports the info and drops it from the cache, so that the next flow is timed from its own start.
     */
    public synchronized void doReport(TraceInfo info) {
        // Removes by value: one entry holding this same instance, since TraceInfo keeps identity
        // equality; an info that was never cached is still logged.
        cache.values().remove(info);
        RLog.info(TAG, "doReport apptime=%d, completetime=%d, result=%s, returncode=%s",
                info.apptime, info.completetime, info.result, info.returncode);
    }
}
