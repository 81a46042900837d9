/*
 * Turns a Throwable into three string-metadata keys: a type id from the class chain plus the
 * leading frames of the outermost exception, a stack key holding the full cause-chain trace, and a
 * message id hashed from the joined messages. recordException drives the whole path: digest,
 * stacktrace and message build the strings, and StringMetaDataService stores them. Two bounded
 * Guava caches, shared across threads, decide whether a message is new. New messages are throttled
 * per exception type by a RateLimiter, and a denied permit makes the result point at a fixed
 * rate-limited text instead. Callers obtain the single instance through getInstance.
 */
package com.navercorp.pinpoint.profiler.context.recorder;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.RateLimiter;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.common.arms.constants.HealthCheckType;
import com.navercorp.pinpoint.common.arms.eagleeye.EagleEyeCoreUtils;
import com.navercorp.pinpoint.profiler.metadata.StringMetaDataService;
import com.navercorp.pinpoint.profiler.monitor.health.HealthCheckManager;
import com.navercorp.pinpoint.profiler.monitor.health.Msg;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class ExceptionRecorderHandlerV3 implements ExceptionRecorder {
	public static final String PLACEHOLDER = "c4";
    private static final int EXCEPTION_DETAIL_MAX_LENGTH = 4096;
    private static final double MAX_QPS = 10;
    private static final int MAX_TYPE_OF_EXCEPTIONS = 512;
    private static final int MAX_NUMBER_OF_EXCEPTIONS = 4096;
    /**
     * MAX_QPS is a double, so this text reads "10.0/s".
     */
    private static final String RATE_LIMITED = "RATE LIMITED: occurrence of this exception exceeds " + MAX_QPS + "/s";
    private static final String CAUSE_CAPTION = "Caused by: ";
    private static final String MESSAGE_DELIM = "<MSG>";
    private static final String STACK_SUFFIX = "_s";
    private final Object cacheLock = new Object();
    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed
     * instance.
     */
    private static volatile ExceptionRecorder INSTANCE;
    private StringMetaDataService stringMetaDataService;
    private Cache<String, RateLimiter> rateLimiterCache;
    private Cache<String, Boolean> messageCache;

    /**
     * Only the first caller's stringMetaDataService is used; arguments passed on later calls are
     * ignored.
     */
    public static ExceptionRecorder getInstance(StringMetaDataService stringMetaDataService) {
        if (INSTANCE == null) {
            synchronized (ExceptionRecorderHandlerV3.class) {
                if (INSTANCE == null)
                    INSTANCE = new ExceptionRecorderHandlerV3(stringMetaDataService);
            }
        }
        return INSTANCE;
    }

    private ExceptionRecorderHandlerV3(StringMetaDataService stringMetaDataService) {
        this.stringMetaDataService = stringMetaDataService;
        // Holds one limiter per exception type id, up to 512 types; a type evicted here gets a
        // fresh limiter the next time it is seen.
        rateLimiterCache = CacheBuilder.newBuilder()
                .initialCapacity(MAX_TYPE_OF_EXCEPTIONS) //avoid resizing
                .maximumSize(MAX_TYPE_OF_EXCEPTIONS)
                .concurrencyLevel(64)
                .build();

        // Records message ids already stored, up to 4096; an evicted id is treated as unseen and
        // goes through the rate limiter again.
        messageCache = CacheBuilder.newBuilder()
                .initialCapacity(MAX_NUMBER_OF_EXCEPTIONS) //avoid resizing
                .maximumSize(MAX_NUMBER_OF_EXCEPTIONS)
                .concurrencyLevel(64)
                .build();
    }

    @Override
    public RecordResult recordException(Throwable throwable) {

        // A null throwable yields null, not an empty result.
        if (throwable == null)
            return null;

        RecordResult result = new RecordResult();

        String excepType = digest(throwable);
        // A throwable whose class name the health manager targets raises an alert under the
        // OUT_OF_MEMORY check name, with the type digest as its info.
        if (HealthCheckManager.getInstance().isTargetException(throwable.getClass().getName())) {
            Msg msg = new Msg();
            msg.setInfo(excepType);
            HealthCheckManager.getInstance().addAlert(HealthCheckType.OUT_OF_MEMORY.getName(), msg);
        }
        String excepTypeId = stringMetaDataService.cacheString(excepType);
        result.setExcepType(excepTypeId);
        String stacktrace = stacktrace(throwable);
        // The full trace is stored under the type id plus "_s", and the result carries that key
        // rather than the trace itself.
        stringMetaDataService.cacheKeyValue(excepTypeId + STACK_SUFFIX, stacktrace);
        result.setExcepInfo(excepTypeId + STACK_SUFFIX);

        String excepMsg = message(throwable);
        String excepMsgId = EagleEyeCoreUtils.digest(excepMsg);
        Boolean exists = messageCache.getIfPresent(excepMsgId);
        // Messages already stored skip the limiter, so repeated messages never use up permits.
        if (exists != null && exists.booleanValue()) {
            result.setExcepMsg(excepMsgId);
            return result;
        }

        //not seen this exception message yet
        RateLimiter rateLimiter = rateLimiterCache.getIfPresent(excepTypeId);
        if (rateLimiter == null) {
            // Re-checking under the lock makes threads that first see the same type at the same
            // time share one limiter, rather than each putting its own.
            synchronized (cacheLock) {
                rateLimiter = rateLimiterCache.getIfPresent(excepTypeId);
                if (rateLimiter == null) {
                    rateLimiter = RateLimiter.create(MAX_QPS);
                    rateLimiterCache.put(excepTypeId, rateLimiter);
                }
            }
        }

        // tryAcquire does not block; a type throwing 50 distinct messages within one second stores
        // about ten of them, and the rest get the RATE_LIMITED id.
        if (rateLimiter != null && rateLimiter.tryAcquire()) {
            stringMetaDataService.cacheKeyValue(excepMsgId, excepMsg);
            // The id is marked only after its text is stored, so a cache hit always refers to
            // stored text.
            messageCache.put(excepMsgId, Boolean.TRUE);
            result.setExcepMsg(excepMsgId);
        } else {
            result.setExcepMsg(stringMetaDataService.cacheString(RATE_LIMITED));
        }
        return result;
    }

    /**
     * Builds the type key from class names alone, without messages. For example, an IOException
     * caused by a SocketException, with stackTraceNum 2, gives "java.io.IOException at f0\n at
     * f1\nCaused by: java.net.SocketException".
     */
    private String digest(Throwable e) {
        if (e == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        Throwable t = e;

        // An identity set stops a looping cause chain with a circular marker, and equals overrides
        // cannot merge distinct throwables.
        Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        boolean first = true;
        while (t != null) {
            if (dejaVu.contains(t)) {
                sb.append("[CIRCULAR REFERENCE:" + t.getClass().getName() + "]\n");
                break;
            } else {
                dejaVu.add(t);
            }
            sb.append(t.getClass().getName());
            if (first) {
                StackTraceElement[] stackTraceElement = t.getStackTrace();
                int needStackTraceNum = DefaultProfilerConfig.stackTraceNum;
                int len;
                // Clamps the frame count to the frames actually available, so a short trace cannot
                // index past its end.
                if((len = stackTraceElement.length)<needStackTraceNum){
                	needStackTraceNum = len;
                }
                for (int i = 0; i < needStackTraceNum; i++) {
                    if (i == 0) {
                        sb.append(" at ");
                    } else {
                        sb.append("\n at ");
                    }
                    sb.append(stackTraceElement[i].toString());
                }
                //only collect the first exception stack
                first = false;
            }
            t = t.getCause();
            if (t != null) {
                sb.append("\n");
                sb.append(CAUSE_CAPTION);
            }
        }

        return sb.toString() ;
    }

    /**
     * Follows the printStackTrace layout but prints class names without messages and includes no
     * suppressed exceptions.
     */
    private String stacktrace(Throwable e) {
        if (e == null) {
            return "null";
        }
        Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        dejaVu.add(e);
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName());
        sb.append("\n");
        StackTraceElement[] trace = e.getStackTrace();
        for (StackTraceElement traceElement : trace) {
            sb.append("\tat ");
            sb.append(traceElement);
            sb.append("\n");
        }

        Throwable cause = e.getCause();

        if (cause != null) {
            printEnclosedStackTrace(cause, sb, trace, CAUSE_CAPTION, "", dejaVu);
        }
        return sb.toString();
    }

    /**
     * Joins each link's localized message with "<MSG>"; a null message appends "null", so an outer
     * "read failed" with a message-less cause gives "read failed<MSG>null".
     */
    private String message(Throwable e) {
        if (e == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        Throwable t = e;

        Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        while (t != null) {
            if (dejaVu.contains(t)) {
                sb.append("[CIRCULAR REFERENCE:" + t.getClass().getName() + "]\n");
                break;
            }
            dejaVu.add(t);
            sb.append(t.getLocalizedMessage());
            t = t.getCause();
            if (t != null) {
                sb.append(MESSAGE_DELIM);
            }
        }

        return sb.toString();
    }

    /**
     * Print our stack trace as an enclosed exception for the specified
     * stack trace.
     */
    private void printEnclosedStackTrace(Throwable cause, StringBuilder sb, StackTraceElement[] enclosingTrace, String caption, String prefix, Set<Throwable> dejaVu) {
        // Unlike the other lines, this marker uses cause.toString(), which includes the message.
        if (dejaVu.contains(cause)) {
            sb.append("\t[CIRCULAR REFERENCE:" + cause + "]\n");
        } else {
            dejaVu.add(cause);
            // Compute number of frames in common between this and enclosing trace
            StackTraceElement[] trace = cause.getStackTrace();
            // Walks both traces from their ends while frames match. A 5-frame cause sharing its
            // last 3 frames with the enclosing trace ends with m = 1, so it prints frames 0..1 and
            // then "... 3 more".
            int m = trace.length - 1;
            int n = enclosingTrace.length - 1;
            while (m >= 0 && n >= 0 && trace[m].equals(enclosingTrace[n])) {
                m--;
                n--;
            }
            int framesInCommon = trace.length - 1 - m;

            // Print our stack trace
            sb.append(prefix);
            sb.append(caption);
            sb.append(cause.getClass().getName());
            sb.append("\n");
            for (int i = 0; i <= m; i++) {
                sb.append(prefix);
                sb.append("\tat ");
                sb.append(trace[i]);
                sb.append("\n");
            }
            if (framesInCommon != 0) {
                sb.append(prefix);
                sb.append("\t... ");
                sb.append(framesInCommon);
                sb.append(" more\n");
            }

            Throwable ourCause = cause.getCause();
            if (ourCause != null) {
                // This cause's trace becomes the enclosing trace for the next link, so each level
                // elides only the frames it shares with its direct parent.
                printEnclosedStackTrace(ourCause, sb, trace, CAUSE_CAPTION, prefix, dejaVu);
            }
        }
    }

    /**
     * Cuts the string to maxWidth characters and adds "..."; a 10-character string with maxWidth 4
     * keeps 4 characters plus the dots.
     */
    private static String abbreviate(String str, int maxWidth) {
        if (str == null)
            return "null";
        if (str.length() > maxWidth) {
            StringBuilder buffer = new StringBuilder(maxWidth + 10);
            buffer.append(str, 0, maxWidth);
            buffer.append("...");
            return buffer.toString();
        }
        return str;
    }

}
