package app.audio2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;

import com.google.mlkit.vision.text.internal.zzn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import app.audio.FileSortComparator;
import app.spool.RequestInfo;
import app.task.Task;
import app.task.TaskCompletionListener;
import app.task.TaskExecutor;
import app.task.TaskExecutors;
import app.task.TaskListener;
import kotlin.jvm.internal.Intrinsics;
import collections.CollectionUtils;
import collections.FloatArrays;
import collections.ISODateTimeFormat;
import common.ModelVersions;
import components.BackgroundExecutor;
import components.BlockingHelper;
import components.ComponentRegistry;
import detection.DetectionRunnable;
import errors.RecognitionException;
import image.InputImage;
import imageinfo.ImageInfoBuilder;
import ocr.RecognizerComponent;
import ocr.TextRecognizer;
import options.RecognizerOptions;
import recognition.RecognizeCallable;
import request.RequestBuilder;
import results.TextBlock;
import results.TextLine;
import results.TextResult;
import sync.CountDownCallback;
import threads.ThreadPool;
import threads.ThreadPools;
import util.LazyValue;
import util.TaskResults;

public abstract class TextExtractor {

    public static String recognizeText(Bitmap bitmap) throws InterruptedException, ExecutionException {
        RecognizerOptions options = RecognizerOptions.DEFAULT;
        RecognizerComponent recognizerComponent = (RecognizerComponent) ComponentRegistry.getInstance().get(RecognizerComponent.class);
        recognizerComponent.getClass();
        TextRecognizer textRecognizer = (TextRecognizer) recognizerComponent.provider.get(options);
        Executor executor = options.executor;
        BlockingHelper blockingHelper = recognizerComponent.holder;
        if (executor != null) {
            blockingHelper.getClass();
        } else {
            executor = (Executor) blockingHelper.executor.get();
        }
        ThreadPool threadPool = ThreadPools.of(options.threadName());
        zzn detector = new zzn(textRecognizer, executor, threadPool, options);
        long startTime = SystemClock.elapsedRealtime();
        InputImage inputImage = new InputImage(bitmap);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int allocationByteCount = bitmap.getAllocationByteCount();
        FirelogRecorder firelogRecorder;
        synchronized (FirelogRegistry.class) {
            byte b = (byte) ((byte) 1 | 2);
            if (b != 3) {
                StringBuilder sb = new StringBuilder();
                if ((b & 1) == 0) {
                    sb.append(" enableFirelog");
                }
                if ((b & 2) == 0) {
                    sb.append(" firelogEventType");
                }
                throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
            }
            FirelogKey firelogKey = new FirelogKey();
            synchronized (FirelogRegistry.class) {
                if (FirelogRegistry.instance == null) {
                    FirelogRegistry.instance = new LazyValue(1);
                }
                firelogRecorder = (FirelogRecorder) FirelogRegistry.instance.get(firelogKey);
            }
        }
        long constructionMillis = SystemClock.elapsedRealtime() - startTime;
        EventType eventType = EventType.INPUT_IMAGE_CONSTRUCTION;
        firelogRecorder.getClass();
        long now = SystemClock.elapsedRealtime();
        HashMap map = firelogRecorder.eventTimes;
        // Logs the image construction event at most once every 30 seconds
        if (map.get(eventType) == null || now - ((Number) map.get(eventType)).longValue() > TimeUnit.SECONDS.toMillis(30L)) {
            map.put(eventType, Long.valueOf(now));
            ImageInfoBuilder imageInfoBuilder = new ImageInfoBuilder();
            imageInfoBuilder.format = InputFormat.BITMAP;
            imageInfoBuilder.source = ImageSource.BITMAP;
            imageInfoBuilder.byteCount = allocationByteCount & Integer.MAX_VALUE;
            imageInfoBuilder.height = height & Integer.MAX_VALUE;
            imageInfoBuilder.width = Integer.MAX_VALUE & width;
            imageInfoBuilder.timestampMicros = constructionMillis & Long.MAX_VALUE;
            imageInfoBuilder.rotation = 0;
            ImageInfo imageInfo = new ImageInfo(imageInfoBuilder);
            RequestBuilder requestBuilder = new RequestBuilder(15, false);
            requestBuilder.imageInfo = imageInfo;
            RequestInfo requestInfo = new RequestInfo(requestBuilder);
            Task versionTask = firelogRecorder.task;
            String strVersion = versionTask.isSuccessful() ? (String) versionTask.getResult() : ModelVersions.versions.versionOf(firelogRecorder.modelOptions);
            BackgroundExecutor.INSTANCE.execute(new DetectionRunnable(firelogRecorder, requestInfo, strVersion));
        }
        Task recognitionTask;
        synchronized (detector) {
            if (detector.b.get()) {
                RecognitionException exception = new RecognitionException("This detector is already closed!", 14);
                recognitionTask = new Task();
                recognitionTask.setException(exception);
            } else if (inputImage.width >= 32 && inputImage.height >= 32) {
                recognitionTask = detector.f.a(detector.h, new RecognizeCallable(detector, inputImage), (CountDownCallback) detector.g.f);
            } else {
                RecognitionException exception = new RecognitionException("InputImage width and height should be at least 32!", 3);
                recognitionTask = new Task();
                recognitionTask.setException(exception);
            }
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        Looper looper = Looper.myLooper();
        if (looper != null) {
            String threadName = looper.getThread().getName();
            if ("GoogleApiHandler".equals(threadName)) {
                throw new IllegalStateException("Must not be called on GoogleApiHandler thread.");
            }
        }
        Intrinsics.checkNotNull(recognitionTask, "Task must not be null");
        Object result;
        if (recognitionTask.isComplete()) {
            result = TaskResults.getResult(recognitionTask);
        } else {
            // Blocks until the task completes, fails or is cancelled
            CountDownCallback countDownCallback = new CountDownCallback(3);
            TaskExecutor mainThread = TaskExecutors.mainThread;
            TaskListener successListener = new TaskListener((Executor) mainThread, countDownCallback);
            recognitionTask.listeners.add(successListener);
            recognitionTask.flushIfComplete();
            TaskListener failureListener = new TaskListener((Executor) mainThread, (TaskCompletionListener) countDownCallback);
            recognitionTask.listeners.add(failureListener);
            recognitionTask.flushIfComplete();
            TaskListener cancelListener = new TaskListener(mainThread, countDownCallback);
            recognitionTask.listeners.add(cancelListener);
            recognitionTask.flushIfComplete();
            ((CountDownLatch) countDownCallback.latch).await();
            result = TaskResults.getResult(recognitionTask);
        }
        Iterable iterable = Collections.unmodifiableList(((TextResult) result).blocks);
        Intrinsics.checkNotNullExpressionValue(iterable, "getTextBlocks(...)");
        ArrayList lines = new ArrayList();
        for (TextBlock textBlock : (Iterable<TextBlock>) iterable) {
            List blockLines;
            synchronized (textBlock) {
                blockLines = textBlock.lines;
            }
            Intrinsics.checkNotNullExpressionValue(blockLines, "getLines(...)");
            ISODateTimeFormat.addAll(lines, blockLines);
        }
        ArrayList boxedLines = new ArrayList();
        for (Object obj : lines) {
            if ((Rect) ((TextLine) obj).boundingBox != null) {
                boxedLines.add(obj);
            }
        }
        List sortedLines = FloatArrays.sortedWith(boxedLines, new FileSortComparator(3));
        if (sortedLines.isEmpty()) {
            return "";
        }
        ArrayList heights = new ArrayList(CollectionUtils.size(sortedLines));
        Iterator it2 = sortedLines.iterator();
        while (it2.hasNext()) {
            Rect boundingBox = (Rect) ((TextLine) it2.next()).boundingBox;
            Intrinsics.checkNotNull(boundingBox);
            heights.add(Integer.valueOf(boundingBox.height()));
        }
        int medianHeight = ((Number) FloatArrays.sorted(heights).get(sortedLines.size() / 2)).intValue();
        StringBuilder builder = new StringBuilder();
        Iterator it3 = sortedLines.iterator();
        Number number = null;
        while (it3.hasNext()) {
            TextLine textLine = (TextLine) it3.next();
            if (number != null) {
                int previousBottom = number.intValue();
                Rect boundingBox2 = (Rect) textLine.boundingBox;
                Intrinsics.checkNotNull(boundingBox2);
                // A gap larger than 1.1 median line heights starts a new paragraph
                builder.append(boundingBox2.top - previousBottom > medianHeight * 1.1 ? "\n\n" : "\n");
            }
            String text = (String) textLine.text;
            if (text == null) {
                text = "";
            }
            builder.append(text);
            Rect boundingBox3 = (Rect) textLine.boundingBox;
            Intrinsics.checkNotNull(boundingBox3);
            number = Integer.valueOf(boundingBox3.bottom);
        }
        String string = builder.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }
}
