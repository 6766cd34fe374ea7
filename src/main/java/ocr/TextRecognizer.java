/*
 * Recognizes text in an image through a delegate and records metrics for each attempt. recognize
 * runs the delegate under this instance's lock and then calls logMetrics on success or failure.
 * logMetrics times the call, logs it through the thread pool and queues a metrics record on
 * BackgroundExecutor. It also sends a batched item through the cache store, no more than once per
 * 30 minutes. The static firstCall flag marks calls as cold until the first success in any
 * instance.
 */
package ocr;

import android.content.Context;
import android.os.SystemClock;

import app.spool.RequestInfo;

import app.task.Task;
import app.task.TaskExecutor;
import app.task.TaskExecutors;
import app.task.TaskListener;

import i0.DetectorOptionsBuilder;

import j0.MetricBatch;
import j0.MetricItem;

import K0.MlKitException;

import l0.MetricsStore;

import N0.CountDownCallback;

import O0.BackgroundExecutor;
import O0.ComponentRegistry;
import O0.MonitorLock;
import O0.TextElement;

import Q0.InputImage;

import S0.TextOptions;
import S0.TextResult;

import V0.RecognizerOptions;

import a0.RequestStamp;

import x0.ErrorCode;
import x0.EventType;
import x0.ExecutionTask;
import x0.LanguageType;
import x0.MetricsEvent;
import x0.MetricsRecord;
import x0.OptionsHolder;
import x0.ThreadPool;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class TextRecognizer extends TextElement {
    /**
     * Shared by all instances; logMetrics reads it before recognize clears it, so the first
     * successful call is still reported as cold.
     */
    public static boolean firstCall = true;
    /**
     * Every instance uses this one lock object, which the constructor assigns as lock.
     */
    public static final MonitorLock sharedLock = new MonitorLock();
    public final ThreadPool logger;
    public final TextDelegate delegate;
    public final RequestInfo cacheStore;
    public final TextOptions options;

    public TextRecognizer(ThreadPool threadPool, TextDelegate textDelegate, TextOptions textOptions) {
        super();
        this.pendingCount = new AtomicInteger(0);
        this.closed = new AtomicBoolean(false);
        this.lock = sharedLock;
        this.logger = threadPool;
        this.delegate = textDelegate;
        Context context = ComponentRegistry.getInstance().getContext();
        this.cacheStore = new RequestInfo(context);
        this.options = textOptions;
    }

    @Override
    public final TextResult recognize(InputImage inputImage) throws MlKitException {
        TextResult textResult;
        synchronized (this) {
            long startTime = SystemClock.elapsedRealtime();
            try {
                textResult = this.delegate.process(inputImage);
                logMetrics(ErrorCode.NO_ERROR, startTime, inputImage);
                firstCall = false;
            } catch (MlKitException e) {
                // Error code 14 is reported as MODEL_NOT_DOWNLOADED and any other as
                // UNKNOWN_ERROR; the exception is rethrown after logging, and firstCall stays
                // true.
                logMetrics(e.b == 14 ? ErrorCode.MODEL_NOT_DOWNLOADED : ErrorCode.UNKNOWN_ERROR, startTime, inputImage);
                throw e;
            }
        }
        return textResult;
    }

    public final void logMetrics(ErrorCode errorCode, long startTime, InputImage inputImage) {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        LogMetricsTask logMetricsTask = new LogMetricsTask(this, elapsed, errorCode, inputImage);
        ThreadPool threadPool = this.logger;
        threadPool.log(logMetricsTask, EventType.ON_DEVICE_TEXT_DETECT);
        MetricsEvent metricsEvent = new MetricsEvent();
        metricsEvent.errorCode = errorCode;
        metricsEvent.isColdCall = firstCall;
        DetectorOptionsBuilder detectorOptionsBuilder = new DetectorOptionsBuilder(8, false);
        detectorOptionsBuilder.language = LanguageType.LATIN;
        metricsEvent.options = new OptionsHolder(detectorOptionsBuilder);
        MetricsRecord metricsRecord = new MetricsRecord(metricsEvent);
        CountDownCallback countDownCallback = new CountDownCallback(17, this);
        BackgroundExecutor.INSTANCE.execute(new ExecutionTask(threadPool, metricsRecord, elapsed, countDownCallback));
        long now = System.currentTimeMillis();
        // Wall-clock start of the call, found by subtracting the elapsed-realtime duration from
        // the current time.
        long startMillis = now - elapsed;
        RequestInfo requestInfo = this.cacheStore;
        // The item's first value depends only on whether the options report bundled; the cast
        // requires options to be a RecognizerOptions.
        int i = ((RecognizerOptions) this.options).isBundled() ? 24317 : 24306;
        int i2 = errorCode.code;
        synchronized (requestInfo) {
            AtomicLong atomicLong = (AtomicLong) requestInfo.lastLoggedAt;
            long nowElapsed = SystemClock.elapsedRealtime();
            // send at most once every 30 minutes
            if (atomicLong.get() == -1 || nowElapsed - ((AtomicLong) requestInfo.lastLoggedAt).get() > TimeUnit.MINUTES.toMillis(30L)) {
                TaskExecutor taskExecutor = TaskExecutors.a;
                Task task = ((MetricsStore) requestInfo.metricsStore).send(new MetricBatch(Arrays.asList(new MetricItem(i, i2, 0, startMillis, now, null, null, 0, -1)), 0));
                // The listener carries a RequestStamp built with this check's time and is run
                // through TaskExecutors.a.
                task.b.c(new TaskListener(taskExecutor, new RequestStamp(requestInfo, nowElapsed)));
                task.j();
            }
        }
    }
}
