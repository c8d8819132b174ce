/*
 * Declares an abstract service contract and, in its companion, static helpers for coroutine jobs,
 * hint lookups, date conversion and small collections. The three job runners
 * (withCoroutineContext, runWithTimeout and runBlockingLoop) follow one path: build a context,
 * create a job, start the block, then return its value or COROUTINE_SUSPENDED, or throw the cause
 * of a FailedState. The hint helpers share one fixed key, which createTypeCheckHint writes and
 * getTypeCheckHint reads. The date helpers take their time zone and ISO parsing from a_2.
 */
package coroutines

import io.flutter.view.m_2
import io.sentry.Hint
import io.sentry.vendor.gson.internal.bind.util.a_2
import java.io.Closeable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.ParsePosition
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.locks.LockSupport
import builders.HashSetBuilder
import jobs.BlockingJob
import jobs.CompletionCallback
import jobs.CopyableElementCheck
import jobs.DefaultDelaySource
import jobs.DefaultDispatchers
import jobs.DeferredJob
import jobs.DelaySource
import jobs.DispatchedJob
import jobs.Dispatcher
import jobs.Disposable
import jobs.DisposeHandler
import jobs.EventLoops
import jobs.FailedState
import jobs.JobHandle
import jobs.JobStates
import jobs.LazyStandaloneJob
import jobs.PendingState
import jobs.Scope
import jobs.StandaloneJob
import jobs.TimeoutError
import jobs.TimeoutJob
import jobs.UndispatchedJob
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import scopes.ScopeJob
import scopes.ThreadContexts

/**
 * The companion helpers work without an instance, so none of them calls these abstract members.
 */
abstract class CoroutineUtils {

    abstract fun getConfig(): Config
    abstract fun getScheduler(): ScheduledExecutorService

    abstract fun setHandler(handler: CoreSupport)
    abstract fun start()
    abstract fun stop()
    abstract fun flush()

    abstract fun fork(): CoroutineUtils
    abstract fun getName(): String

    abstract fun attach(status: Status, selector: Selector)
    abstract fun createSession(args: SessionArgs): Session
    abstract fun log(level: Int, message: String)
    abstract fun logFormatted(level: Int, format: String, vararg args: Any?)

    companion object {

        // Key for the type-check value in a Hint, shared by createTypeCheckHint, getTypeCheckHint
        // and every check built on them.
        private const val TYPE_CHECK_HINT: String = "sentry:typeCheckHint"
        private const val APPLY_FROM_HYBRID_SDK: String = "sentry:isFromHybridSdk"

        // Nothing in this class reads these attribute keys.
        @JvmField
        val REMOTE_ADDR: TransportAttr =
            TransportAttr("io.grpc.Grpc.TRANSPORT_ATTR_REMOTE_ADDR")

        @JvmField
        val LOCAL_ADDR: TransportAttr =
            TransportAttr("io.grpc.Grpc.TRANSPORT_ATTR_LOCAL_ADDR")

        @JvmField
        val SSL_SESSION: TransportAttr =
            TransportAttr("io.grpc.Grpc.TRANSPORT_ATTR_SSL_SESSION")

        // The acceptor runs only when the stored value is non-null and an instance of cls;
        // otherwise nothing happens.
        @JvmStatic
        fun acceptIfInstance(hint: Hint, cls: Class<*>, acceptor: io.sentry.util.a_2<Any>) {
            val typeCheckHint = getTypeCheckHint(hint)
            if (cls.isInstance(getTypeCheckHint(hint)) && typeCheckHint != null)
                acceptor.accept(typeCheckHint)
        }

        // Zero and one element give compact immutable sets; more go into a LinkedHashSet, so
        // duplicates collapse and first-seen order stays.
        @JvmStatic
        fun setOf(vararg elements: Any?): Set<Any?> {
            return when (elements.size) {
                0 -> emptySet()
                1 -> Collections.singleton(elements[0])
                else -> LinkedHashSet<Any?>(m_2.c0(elements.size)).also { it.addAll(elements) }
            }
        }

        @JvmStatic
        fun isUnhandledHint(hint: Hint): Boolean {
            // && binds tighter than ||, so the result is true when the stored value is neither d_2
            // nor b_2, or whenever it is e0_2.
            return !io.sentry.hints.d_2::class.java.isInstance(getTypeCheckHint(hint)) &&
                    !io.sentry.hints.b_2::class.java.isInstance(getTypeCheckHint(hint)) ||
                    io.sentry.android.core.e0_2::class.java.isInstance(getTypeCheckHint(hint))
        }

        // Half-open range: (2, 5) gives 2..4, and start >= end gives an empty range; an end of
        // Int.MIN_VALUE returns early because subtracting one would overflow.
        @JvmStatic
        fun intRangeUntil(start: Int, endExclusive: Int): IntRange {
            if (endExclusive <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(start, endExclusive - 1)
        }

        // Has three paths: an unchanged context runs the block at once in a ScopeJob, a changed
        // interceptor sends it through dispatch, and any other change runs it at once in an
        // UndispatchedJob with the new thread context installed.
        @JvmStatic
        fun withCoroutineContext(
            continuation: Continuation<Any?>,
            context: CoroutineContext,
            block: Function2<Any?, Any?, Any?>
        ): Any? {
            val oldContext: CoroutineContext = continuation.context
            val newContext: CoroutineContext = if (!context.fold(false, CopyableElementCheck.INSTANCE)) {
                oldContext.plus(context)
            } else {
                m_2.E(oldContext, context, false)
            }
            m_2.B(newContext)
            // Identity comparison, true only when the merge changed nothing.
            if (newContext === oldContext) {
                val coroutine = ScopeJob(continuation, newContext)
                return CoreSupport.startUndispatched(coroutine, coroutine, block)
            }
            if (newContext[ContinuationInterceptor] != oldContext[ContinuationInterceptor]) {
                val coroutine = DispatchedJob(continuation, newContext)
                m_2.r0(block, coroutine, coroutine)
                // 0: undecided, 2: already resumed
                while (true) {
                    // Winning the 0-to-1 swap means the block has not finished, so the caller
                    // suspends; 2 means it already finished, so its result is returned or its
                    // failure thrown; any other value means a suspension was already decided.
                    when (DispatchedJob.DECISION.get(coroutine)) {
                        0 -> if (DispatchedJob.DECISION.compareAndSet(coroutine, 0, 1)) {
                            return COROUTINE_SUSPENDED
                        }
                        2 -> {
                            val state = JobStates.unbox(coroutine.readState())
                            if (state is FailedState) {
                                throw state.cause
                            }
                            return state
                        }
                        else -> throw IllegalStateException("Already suspended")
                    }
                }
            }
            val coroutine = UndispatchedJob(continuation, newContext)
            val coroutineContext = coroutine.context
            // The elements are put back in finally, so a throwing block does not leave them
            // installed on the thread.
            val oldValue = ThreadContexts.update(coroutineContext, null)
            try {
                return CoreSupport.startUndispatched(coroutine, coroutine, block)
            } finally {
                ThreadContexts.restore(coroutineContext, oldValue)
            }
        }

        @JvmStatic
        fun runWithTimeout(
            timeout: Long,
            block: Function2<Any?, Any?, Any?>,
            continuation: Continuation<Any?>
        ): Any? {
            // A non-positive timeout fails before the block runs or any timer is scheduled.
            if (timeout <= 0L) throw TimeoutError("Timed out immediately", null)
            val coroutine = TimeoutJob(timeout, continuation)
            // Uses the interceptor's delay source when it has one; the returned handle goes into a
            // completion handler on the job.
            val handle = findDelaySource(coroutine.continuation.context)
                .scheduleTimeout(coroutine.time, coroutine, coroutine.context)
            coroutine.invokeOnCompletion(DisposeHandler(handle, 0))
            var result: Any? = try {
                block.invoke(coroutine, coroutine)
            } catch (e: Throwable) {
                FailedState(e, false)
            }
            var outcome: Any? = COROUTINE_SUSPENDED
            if (result !== COROUTINE_SUSPENDED) {
                val state = coroutine.makeCompleting(result)
                // WAITING leaves outcome as COROUTINE_SUSPENDED, so the caller suspends.
                if (state !== JobStates.WAITING) {
                    if (state is FailedState) {
                        val cause = state.cause
                        // A failure other than this job's own timeout is rethrown. For its own
                        // timeout, a failing block's cause is thrown, and a block that returned
                        // normally still has its value returned.
                        if (cause !is TimeoutError || cause.coroutine !== coroutine) {
                            throw cause
                        }
                        if (result is FailedState) {
                            throw result.cause
                        }
                    } else {
                        result = JobStates.unbox(state)
                    }
                    outcome = result
                }
            }
            return outcome
        }

        @JvmStatic
        fun StringBuilder.appendElement(element: Any?, transform: ((Any?) -> CharSequence)?) {
            when {
                transform != null -> append(transform(element))
                element is CharSequence? -> append(element)
                element is Char -> append(element)
                else -> append(element.toString())
            }
        }

        @JvmStatic
        fun Scope.launchCoroutine(block: Function2<Any?, Any?, Any?>): DeferredJob {
            val newContext: CoroutineContext = m_2.e0(this, EmptyCoroutineContext)
            val coroutine = DeferredJob(newContext, true)
            coroutine.start(1, coroutine, block)
            return coroutine
        }

        @JvmStatic
        fun freezeSet(set: HashSetBuilder): HashSetBuilder {
            val backing = set.backing
            backing.checkIsMutable()
            backing.isReadOnly = true
            return if (backing.length <= 0) HashSetBuilder.EMPTY else set
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        CoreSupport.addSuppressed(cause, closeException)
                    }
                }
            }
        }

        @JvmStatic
        fun createTypeCheckHint(value: Any?): Hint {
            return Hint().also { it.c(value, TYPE_CHECK_HINT) }
        }

        @JvmStatic
        fun currentUtcDate(): Date {
            return Calendar.getInstance(a_2.a).time
        }

        @JvmStatic
        fun dateFromMillis(millis: Long): Date {
            val calendar = Calendar.getInstance(a_2.a)
            calendar.timeInMillis = millis
            return calendar.time
        }

        @JvmStatic
        fun parseIsoDate(value: String): Date {
            try {
                return a_2.c(value, ParsePosition(0))
            } catch (e: ParseException) {
                throw IllegalArgumentException("timestamp is not ISO format $value")
            }
        }

        @JvmStatic
        fun parseMillisDate(value: String): Date {
            try {
                return dateFromMillis(
                    BigDecimal(value).setScale(3, RoundingMode.DOWN).movePointRight(3).toLong()
                )
            } catch (exc: NumberFormatException) {
                throw IllegalArgumentException("timestamp is not millis format $value")
            }
        }

        @JvmStatic
        fun findDelaySource(context: CoroutineContext): DelaySource {
            val element = context[ContinuationInterceptor]
            return (element as? DelaySource) ?: DefaultDelaySource.INSTANCE
        }

        @JvmStatic
        fun getTypeCheckHint(hint: Hint): Any? {
            synchronized(hint) {
                return hint.a[TYPE_CHECK_HINT]
            }
        }

        @JvmStatic
        fun formatIsoDate(date: Date): String {
            val timeZone = a_2.a
            val calendar: Calendar = GregorianCalendar(timeZone, Locale.US)
            calendar.time = date
            val builder = StringBuilder(23 + if (timeZone.rawOffset == 0) 1 else 6)
            a_2.b(builder, calendar.get(Calendar.YEAR), 4)
            builder.append('-')
            a_2.b(builder, calendar.get(Calendar.MONTH) + 1, 2)
            builder.append('-')
            a_2.b(builder, calendar.get(Calendar.DAY_OF_MONTH), 2)
            builder.append('T')
            a_2.b(builder, calendar.get(Calendar.HOUR_OF_DAY), 2)
            builder.append(':')
            a_2.b(builder, calendar.get(Calendar.MINUTE), 2)
            builder.append(':')
            a_2.b(builder, calendar.get(Calendar.SECOND), 2)
            builder.append('.')
            a_2.b(builder, calendar.get(Calendar.MILLISECOND), 3)
            val offset = timeZone.getOffset(calendar.timeInMillis)
            if (offset != 0) {
                // An offset of -19800000 ms gives -330 minutes, so hours 5, minutes 30 and the
                // suffix "-05:30".
                val offsetMinutes = offset / 60000
                val hours = Math.abs(offsetMinutes / 60)
                val minutes = Math.abs(offsetMinutes % 60)
                builder.append(if (offset >= 0) '+' else '-')
                a_2.b(builder, hours, 2)
                builder.append(':')
                a_2.b(builder, minutes, 2)
            } else {
                builder.append('Z')
            }
            return builder.toString()
        }

        @JvmStatic
        fun JobHandle.invokeOnCompletionWithDefaults(
            onCancelling: Boolean,
            handler: CompletionCallback,
            flags: Int
        ): Disposable =
            invokeOnCompletion(if ((flags and 1) != 0) false else onCancelling, (flags and 2) != 0, handler)

        @JvmStatic
        fun isFromHybridSdk(hint: Hint): Boolean {
            val isFromHybridSdk = hint.b(Boolean::class.javaObjectType, APPLY_FROM_HYBRID_SDK)
            return isFromHybridSdk == true
        }

        @JvmStatic
        fun Scope.asyncCoroutine(
            dispatcher: Dispatcher,
            block: Function2<Any?, Any?, Any?>,
            flags: Int
        ): StandaloneJob {
            var context: CoroutineContext = dispatcher
            if ((flags and 1) != 0) {
                context = EmptyCoroutineContext
            }
            val start = if ((flags and 2) != 0) 1 else 0
            val newContext: CoroutineContext = m_2.e0(this, context)
            val coroutine: StandaloneJob = if (start == 2) {
                LazyStandaloneJob(newContext, block)
            } else {
                StandaloneJob(newContext, true)
            }
            coroutine.start(start, coroutine, block)
            return coroutine
        }

        @JvmStatic
        fun unwrapResult(state: Any?): Any? {
            return if (state is FailedState) m_2.y(state.cause) else state
        }

        @JvmStatic
        fun runBlockingLoop(block: Function2<Any?, Any?, Any?>): Any? {
            val currentThread: Thread = Thread.currentThread()
            val eventLoop = EventLoops.current()
            val context: CoroutineContext = m_2.E(EmptyCoroutineContext, eventLoop, true)
            val defaultDispatcher = DefaultDispatchers.DEFAULT
            val newContext: CoroutineContext =
                if (context !== defaultDispatcher && context[ContinuationInterceptor] == null) {
                    context.plus(defaultDispatcher)
                } else {
                    context
                }
            val coroutine = BlockingJob(newContext, currentThread, eventLoop)
            coroutine.start(1, coroutine, block)
            val loop = coroutine.eventLoop
            // The use count is raised before the loop and lowered in finally, so every exit path
            // lowers it once.
            loop?.incrementUseCount(false)
            try {
                // park until the coroutine leaves the pending state
                while (true) {
                    // An interrupt cancels the job with the same InterruptedException that is then
                    // thrown.
                    if (Thread.interrupted()) {
                        val interrupted = InterruptedException()
                        coroutine.cancelWith(interrupted)
                        throw interrupted
                    }
                    // The loop's next event time sets how long to park; with no loop the thread
                    // parks until unparked.
                    val parkNanos = loop?.processNextEvent() ?: Long.MAX_VALUE
                    if (coroutine.readState() !is PendingState) break
                    LockSupport.parkNanos(coroutine, parkNanos)
                }
            } finally {
                loop?.decrementUseCount(false)
            }
            // A failed job's cause is thrown; otherwise the unboxed value is returned.
            val state = JobStates.unbox(coroutine.readState())
            val failed = state as? FailedState
            if (failed != null) {
                throw failed.cause
            }
            return state
        }
    }
}
