/*
 * Wraps many unrelated jobs in one class, told apart by an integer kind and an untyped target
 * object that each constructor fills in. Most methods cast target to the type they expect, so a
 * method only works on an instance built by the constructor that stores that type; a mismatch
 * throws ClassCastException. Examples are a Flutter method channel, a content or clip builder, a
 * preferences flow, a text Layout, a handler controller, a deque pool and Sentry options. The
 * companion object holds stateless helpers that turn back-gesture events into maps and parse
 * duration and byte-size strings.
 */
package app.platform.bridge

import a9.o0_2
import a9.p0_2

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Layout
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ContentInfo
import android.view.MenuItem
import android.window.BackEvent

import eb.s_2

import f1.f1_2

import gb.u_2

import i5.n_2

import io.flutter.plugin.common.MethodChannel
import io.sentry.IScopes
import io.sentry.IVersionDetector
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.q_2
import io.sentry.android.replay.util.l_2
import io.sentry.g2_2
import io.sentry.h2_2
import io.sentry.i3_2
import io.sentry.t1_2
import io.sentry.util.LazyEvaluator

import j0.n0_2
import j0.q0_2
import j0.x0_2
import j0.y0_2

import java.io.File
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

import k.m_2
import k.o

import k9.z_2

import kotlin.coroutines.coroutineContext

import l.f2_2

import l9.r_2

@Suppress("UNUSED")
class PlatformBridge :
    o0_2,
    e0.c_2,
    eb.d_2<Any?>,
    n_2,
    io.flutter.plugin.editing.b_2,
    IVersionDetector,
    h2_2,
    l_2,
    f2_2 {

    /**
     * Kind 28 registers a handler on the sensitive-content channel and leaves target null. Kind 29
     * stores the system-channel object in target. Any other kind registers a handler on the
     * back-gesture channel and keeps the channel in target.
     */
    constructor(messenger: c9.b_2, kind: Int) {
        this.kind = kind
        when (kind) {
            28 -> {
                val handler = z_2(this)
                MethodChannel(
                    messenger,
                    "flutter/sensitivecontent",
                    r_2.b,
                    null,
                ).b(handler)
            }
            29 -> {
                target = a7.e_2(messenger, "flutter/system", l9.j_2.a, null, 14)
            }
            else -> {
                val handler = k9.a_2()
                val channel = MethodChannel(
                    messenger,
                    "flutter/backgesture",
                    r_2.b,
                    null,
                )
                target = channel
                channel.b(handler)
            }
        }
    }

    /**
     * Fixes kind at 27 and registers a handler that holds this instance; target stays null.
     */
    constructor(messenger: l9.f_2) {
        kind = 27
        val handler = k9.d_2(this)
        MethodChannel(
            messenger,
            "flutter/keyboard",
            r_2.b,
            null,
        ).b(handler)
    }

    /**
     * Below API 25 (N_MR1) target is built by d7.k_2 with an extra 10, and from API 25 on by
     * g0.g_2.
     */
    constructor(uri: Uri, clip: ClipDescription, copyUri: Uri) {
        kind = 9
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            target = d7.k_2(uri, clip, copyUri, 10)
        } else {
            target = g0.g_2(uri, clip, copyUri)
        }
    }

    constructor(clip: ClipData, item: Int) {
        kind = 5
        target = a9.r_2.g(clip, item)
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 23 starts a counter at zero, and kind 24 seeds the preferences flow with y0_2.b. Every
     * other kind gets an empty deque, which is the pool that recycleEntry fills.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            21 -> {
                target = LazyEvaluator(g1.d_2(28))
            }

            23 -> {
                target = AtomicInteger(0)
            }

            24 -> {
                target = s_2(y0_2.b)
            }

            else -> {
                p5.m_2.a
                target = ArrayDeque<Any?>(0)
            }
        }
    }

    constructor(function: Function2<*, *, *>) {
        kind = 7
        target = function as ia.g_2
    }

    constructor(source: f1_2, key: g7.i) {
        kind = 11
        target = source
    }

    constructor(path: String) {
        kind = 22
        target = File(path)
    }

    /**
     * Copies map.a into a new HashMap before wrapping it, so later changes to the source map never
     * show through this read-only view.
     */
    constructor(map: b9.j_2) {
        kind = 4
        target = Collections.unmodifiableMap(HashMap(map.a))
    }

    @JvmField
    val kind: Int

    /**
     * Stays null for constructors that do not set it; getContexts fills it lazily.
     */
    @JvmField
    var target: Any? = null

    override fun h(uri: Uri?) {
        a9.r_2.s(target as ContentInfo.Builder, uri)
    }

    /**
     * Retries a compare-and-set until flow.d accepts the pair, so a concurrent writer cannot be
     * lost. A state of q0_2 or y0_2.b is replaced by value. A j0.c_2 state is replaced only when
     * value.a is larger: with current a=3, value a=5 wins, while value a=2 keeps current. An n0_2
     * state is kept as it is. A j0.p0_2 state logs and returns without writing, and any other
     * state throws.
     */
    fun updatePreferences(value: x0_2) {
        val flow = target as s_2
        var current: Any?
        var next: Any?
        do {
            // Re-read on every pass, because a failed d means another writer changed the state
            // after the last read.
            current = flow.b()
            next = current as x0_2?
            if (next !is q0_2 && next != y0_2.b) {
                if (next !is j0.c_2) {
                    if (next !is n0_2) {
                        if (next !is j0.p0_2) {
                            throw ca.b_2()
                        }
                        x1.c_2.k("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        return
                    }
                } else if (value.a > next.a) {
                    next = value
                }
            } else {
                next = value
            }
            // the flow stores nulls as its own marker object
            val nullMarker: u_2 = fb.h_2.a
            // The comparison in d has to see the same marker object that the flow holds, not a raw
            // null.
            if (current == null) {
                current = nullMarker
            }
            if (next == null) {
                next = nullMarker
            }
        } while (!flow.d(current, next))
    }

    /**
     * Returns the colour of the longest ForegroundColorSpan, with the first one winning a tie.
     * Returns null when the text is not Spanned or has no placed spans.
     */
    override fun d(): Int? {
        val layout = target as Layout
        if (layout.text is Spanned) {
            var maxLength = Int.MIN_VALUE
            var maxColor: Int? = null
            val spans = (layout.text as Spanned).getSpans(0, layout.text.length, ForegroundColorSpan::class.java)

            for (span in spans) {
                val start = (layout.text as Spanned).getSpanStart(span)
                val end = (layout.text as Spanned).getSpanEnd(span)

                if (start != -1 && end != -1) {
                    val length = end - start
                    if (length > maxLength) {
                        maxLength = length
                        maxColor = span.foregroundColor
                    }
                }
            }
            // Forces the alpha byte to 0xFF, so a span colour of 0x000000FF is returned as
            // 0xFF0000FF.
            if (maxColor != null) {
                maxColor = maxColor or -0x1000000
            }
            return maxColor
        }
        return null
    }

    /**
     * When the layout is ellipsized narrower than its full width, every line reports
     * ellipsizedWidth as its right edge instead of its measured right.
     */
    override fun b(lineIndex: Int): Float {
        val layout = target as Layout
        return if (layout.ellipsizedWidth > 0 && layout.ellipsizedWidth < layout.width) {
            layout.ellipsizedWidth.toFloat()
        } else {
            layout.getLineRight(lineIndex)
        }
    }

    /**
     * Uses the same ellipsis test as b; in that case every line starts at 0.
     */
    override fun j(lineIndex: Int): Float {
        val layout = target as Layout
        return if (layout.ellipsizedWidth > 0 && layout.ellipsizedWidth < layout.width) {
            0f
        } else {
            layout.getLineLeft(lineIndex)
        }
    }

    override fun g(lineIndex: Int): Int {
        return (target as Layout).getLineTop(lineIndex)
    }

    override fun i(lineIndex: Int): Int {
        return (target as Layout).getLineBottom(lineIndex)
    }

    override fun a(): Int {
        return (target as Layout).lineCount
    }

    /**
     * Reads the same flow that updatePreferences writes, so it needs an instance built with kind
     * 24.
     */
    fun getDataStoreState(): x0_2 {
        return (target as s_2).b() as x0_2
    }

    override fun q() {
    }

    /**
     * Runs the stored suspend function against a wrapper bound to the caller's coroutine context.
     * The wrapper's i() runs in finally, so it also runs when collection throws or is cancelled.
     */
    override suspend fun n(collector: eb.e_2<Any?>) {
        val safeCollector = fb.i(
            collector,
            coroutineContext,
        )
        try {
            (target as suspend (eb.e_2<Any?>) -> Any?)(safeCollector)
        } finally {
            safeCollector.i()
        }
    }

    override fun f(): Boolean {
        return i3_2.d().c(
            (target as SentryAndroidOptions).fatalLogger,
        )
    }

    /**
     * First clears every pending message on the controller's handler, because a null token matches
     * all of them. Then it finds the entry whose b is callbackId and returns early if none
     * matches. If one matches, it posts a task 200 ms ahead that gets the following entry, which
     * is null when the match is last. For example, with three entries and a match at index 2, the
     * next entry is null.
     */
    override fun c(
        callbackId: m_2,
        param: o,
    ) {
        val controller = target as k.g_2
        val handler = controller.q
        handler.removeCallbacksAndMessages(null)

        val callbacks = controller.s
        var index = -1

        for (i in callbacks.indices) {
            if (callbackId === (callbacks[i] as k.f_2).b) {
                index = i
                break
            }
        }

        if (index == -1) {
            return
        }

        val nextCallback: k.f_2? = if (index + 1 < callbacks.size) {
            callbacks[index + 1] as k.f_2
        } else {
            null
        }

        val delay: Long
        val arg: m_2
        delay = 200L
        arg = callbackId

        // Tags the post with callbackId, so e can later cancel just this task.
        handler.postAtTime(
            k.e_2(this, nextCallback, param, callbackId),
            arg,
            SystemClock.uptimeMillis() + delay,
        )
    }

    override fun k(flags: Int) {
        a9.r_2.r(target as ContentInfo.Builder, flags)
    }

    override fun setExtras(extras: Bundle?) {
        a9.r_2.t(target as ContentInfo.Builder, extras)
    }

    override fun build(): e0.f_2 {
        return e0.f_2(a5.a_2(
            (target as ContentInfo.Builder).build(),
        ))
    }

    /**
     * Removes only the messages tagged with callbackId, such as the delayed task that c posted.
     */
    override fun e(
        callbackId: m_2,
        param: MenuItem,
    ) {
        val controller = target as k.g_2
        controller.q.removeCallbacksAndMessages(callbackId)
    }

    /**
     * Builds an outbox watcher only when the outbox path is set and h2_2.x accepts it; otherwise
     * it logs an error and returns null.
     */
    override fun z(
        scopes: IScopes,
        options: SentryOptions,
    ): g2_2? {
        io.sentry.util.a_2.q(
            "Scopes are required",
            scopes,
        )
        io.sentry.util.a_2.q(
            "SentryOptions is required",
            options,
        )
        // The outbox path comes from the target's own options, while the logger, reader,
        // serializer and limits come from the options passed in.
        val options2 = (target as q_2).m
        val outboxDir = options2.outboxPath
        if (outboxDir != null &&
            h2_2
                .x(
                    outboxDir,
                    options.logger,
                )
        ) {
            val envelopeSender =
                t1_2(
                    scopes,
                    options.envelopeReader,
                    options.serializer,
                    options.logger,
                    options.flushTimeoutMillis,
                    options.maxQueueSize,
                )
            return g2_2(
                options.logger,
                outboxDir,
                envelopeSender,
                File(outboxDir),
            )
        }
        options.logger.v(
            SentryLevel.ERROR,
            "No outbox dir path is defined in options.",
        )
        return null
    }

    fun getContexts(): io.sentry.protocol.c_2 {
        if (target == null) {
            target = io.sentry.protocol.c_2()
        }
        return target as io.sentry.protocol.c_2
    }

    /**
     * Drains a SplitIterator over input into a list, casts each piece to String, and returns it
     * read-only.
     */
    fun splitToList(input: CharSequence): List<String> =
        (target as a5.a_2)
            .let { a ->
                val iterator = SplitIterator(a, this, input)
                val resultList =
                    buildList {
                        while (iterator.hasNext()) add(iterator.next() as String)
                    }
                return@let Collections.unmodifiableList(resultList)
            }

    /**
     * Clears b and c before pooling the entry, so a pooled entry holds no references. Synchronized
     * because the deque itself is not.
     */
    @Synchronized
    fun recycleEntry(entry: s4.c_2) {
        entry.b = null
        entry.c = null
        (target as ArrayDeque<s4.c_2>).offer(entry)
    }

    override fun D(renderer: io.flutter.embedding.engine.renderer.j_2?) {
        (target as p0_2).b = renderer
    }

    override fun l() {
        (target as p0_2).b = null
    }

    /**
     * Only kind 14 appends the fragment held in target.
     */
    override fun toString(): String =
        when (kind) {
            14 -> "${super.toString()}{fragment=${target as i5.l_2?}}"
            else -> super.toString()
        }

    companion object {
        @JvmStatic
        fun backEventToMap(backEvent: BackEvent): HashMap<String, Any?> {
            val map = HashMap<String, Any?>(3)
            val touchX = backEvent.touchX
            val touchY = backEvent.touchY
            val touchOffset =
                if (!touchX.isNaN() && !touchY.isNaN()) {
                    Arrays.asList(
                        touchX,
                        touchY,
                    )
                } else {
                    null
                }
            map["touchOffset"] = touchOffset
            map["progress"] = backEvent.progress
            map["swipeEdge"] = backEvent.swipeEdge
            return map
        }

        @JvmStatic
        fun parseDuration(spec: String): Double? {
            val trimmed = spec.trim()
            return try {
                when {
                    trimmed == "0" -> 0.0
                    trimmed.endsWith("ns") -> trimmed.substring(0, trimmed.length - 2).toDouble() / 1_000_000
                    trimmed.endsWith("us") -> trimmed.substring(0, trimmed.length - 2).toDouble() / 1_000
                    trimmed.endsWith("ms") -> trimmed.substring(0, trimmed.length - 2).toDouble()
                    trimmed.endsWith("s") -> trimmed.substring(0, trimmed.length - 1).toDouble() * 1_000
                    else -> null
                }
            } catch (_: NumberFormatException) {
                null
            }
        }

        @JvmStatic
        fun parseByteSize(spec: String): Long? {
            val trimmed = spec.trim()
            return try {
                when {
                    trimmed.endsWith("GB") -> trimmed.substring(0, trimmed.length - 2).toLong() * 1024 * 1024 * 1024
                    trimmed.endsWith("MB") -> trimmed.substring(0, trimmed.length - 2).toLong() * 1024 * 1024
                    trimmed.endsWith("KB") -> trimmed.substring(0, trimmed.length - 2).toLong() * 1024
                    trimmed.endsWith("B") -> trimmed.substring(0, trimmed.length - 1).toLong()
                    else -> null
                }
            } catch (_: NumberFormatException) {
                null
            }
        }
    }
}
