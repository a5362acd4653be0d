/*
 * Top-level copies of small Kotlin standard library and coroutine helpers: value clamping, range
 * and radix checks, stream and file copying, closing with suppressed exceptions, single-element
 * collections, coroutine context arithmetic and coroutine start-up, plus splitCidr for
 * address/prefix strings. Most carry LowPriorityInOverloadResolution, so the compiler prefers any
 * other matching overload. The file-level Suppress lets the code reach internal members such as
 * ContinuationImpl.intercepted and makeCompletingOnce. writeBytes closes through closeFinally,
 * which reports close errors through addSuppressed, and startCoroutineCancellable builds with
 * createCoroutineUnintercepted and then dispatches through intercepted.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")

package kotlin

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import com.dravefen.connect.model.CorporatePolicy
import com.dravefen.connect.vpn.TunnelRoutes
import com.dravefen.connect.vpn.VpnController
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.StringWriter
import java.lang.reflect.Method
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.CoroutineSingletons
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted as createFromSuspendFunction
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.internal.PlatformImplementations
import kotlin.internal.jdk7.JDK7PlatformImplementations
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.ClassReference
import kotlin.ranges.ClosedFloatRange
import kotlin.reflect.KClass
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.ScopeCoroutine
import renreNo.DialerController
import renreNo.RenreNo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Negative values become 0, so -5 gives 0 and 7 stays 7.
 */
@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceAtLeast(l: Long): Long {
    return if (l < 0L) 0L else l
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceIn(i: Int, i1: Int, i2: Int): Int {
    // An inverted range throws whatever the value is, as coerceIn(5, 9, 1) does; otherwise
    // coerceIn(12, 0, 10) gives 10 and coerceIn(-3, 0, 10) gives 0.
    if (i1 > i2) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum " + i2 + " is less than minimum " + i1 + ".")
    }
    if (i < i1) {
        return i1
    }
    if (i > i2) {
        return i2
    }
    return i
}

/**
 * The returned lazy runs initializer once, under a lock, on first access.
 */
@kotlin.internal.LowPriorityInOverloadResolution
public fun <T> lazy(initializer: () -> T): SynchronizedLazyImpl<T> {
    return SynchronizedLazyImpl<T>(initializer)
}

/**
 * Returns f1 when f is below it, so (0.2, 0.5) gives 0.5.
 */
@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceAtLeast(f: Float, f1: Float): Float {
    return if (f < f1) f1 else f
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceIn(l: Long, l1: Long, l2: Long): Long {
    // Same clamp and same empty-range check as the Int version, for Long bounds.
    if (l1 > l2) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum " + l2 + " is less than minimum " + l1 + ".")
    }
    if (l < l1) {
        return l1
    }
    if (l > l2) {
        return l2
    }
    return l
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceIn(f: Float, f1: Float, f2: Float): Float {
    if (f1 > f2) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum " + f2 + " is less than minimum " + f1 + ".")
    }
    if (f < f1) {
        return f1
    }
    if (f > f2) {
        return f2
    }
    return f
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceIn(d: Double, d1: Double, d2: Double): Double {
    if (d1 > d2) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum " + d2 + " is less than minimum " + d1 + ".")
    }
    if (d < d1) {
        return d1
    }
    if (d > d2) {
        return d2
    }
    return d
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceIn(f: Float, range: ClosedFloatRange): Comparable<Float> {
    if (range.isEmpty()) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: " + range + ".")
    }
    var value: Float
    value = f
    val f1 = range.start
    // The range's own lessThanOrEquals decides the order; the value moves to start only when
    // strictly below it and to endInclusive only when strictly above, so 0.5 in 1.0..2.0 gives 1.0
    // and 1.5 stays.
    if (range.lessThanOrEquals(value.toFloat(), f1.toFloat()) && !range.lessThanOrEquals(f1.toFloat(), value.toFloat())) {
        value = f1
    } else {
        val f2 = range.endInclusive
        if (range.lessThanOrEquals(f2.toFloat(), value.toFloat()) && !range.lessThanOrEquals(value.toFloat(), f2.toFloat())) {
            value = f2
        }
    }
    return value
}

public fun splitCidr(s: String): Pair<String, Int> {
    val i = s.indexOf('/')
    if (i < 0) {
        return Pair(s, 32)
    }
    return Pair(s.substring(0, i), s.substring(i + 1).toIntOrNull() ?: 32)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun addSuppressed(e: Throwable, exception: Throwable) {
    // An exception is never added to itself. Below SDK 19 the method is called through reflection
    // and skipped when it was not found; otherwise Throwable.addSuppressed is called directly.
    if (e !== exception) {
        val sdkVersion = JDK7PlatformImplementations.ReflectSdkVersion.sdkVersion
        if (sdkVersion != null && sdkVersion < 19) {
            val addSuppressed: Method? = PlatformImplementations.ReflectThrowable.addSuppressed
            addSuppressed?.invoke(e, exception)
        } else {
            (e as java.lang.Throwable).addSuppressed(exception)
        }
    }
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun checkRadix(radix: Int) {
    val progression = IntRange(2, 36)
    // Accepts 2 to 36 inclusive; 1 or 37 throws IllegalArgumentException.
    if (2 > radix || radix > progression.last) {
        throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(
            2,
            36
        ))
    }
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    // Indexes outside the size throw IndexOutOfBoundsException, as (2, 5, size 4) does; an
    // inverted pair inside the bounds throws IllegalArgumentException, as (3, 2, size 4) does.
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size)
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex)
    }
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun Closeable?.closeFinally(e: Throwable?) {
    if (this == null) {
        return
    }
    // With no pending exception a close failure propagates; with one, the close failure is
    // attached to it as suppressed so the caller can rethrow the original.
    if (e == null) {
        close()
    } else {
        try {
            close()
        } catch (closeException: Throwable) {
            addSuppressed(e, closeException)
        }
    }
}

/**
 * Returns f1 when f is above it, so (0.9, 0.5) gives 0.5.
 */
@kotlin.internal.LowPriorityInOverloadResolution
public fun coerceAtMost(f: Float, f1: Float): Float {
    return if (f > f1) f1 else f
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun compareValues(a: Comparable<*>?, b: Comparable<*>?): Int {
    // Identical references, two nulls included, compare as 0, and a null first argument sorts
    // before anything.
    if (a === b) return 0
    if (a == null) return -1
    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any?>).compareTo(b)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun copyTo(stream: InputStream, stream1: OutputStream) {
    // Copies in 8 KiB chunks until read returns -1; neither stream is flushed or closed here.
    val bs = ByteArray(8192)
    var read: Int = stream.read(bs)
    while (read >= 0) {
        stream1.write(bs, 0, read)
        read = stream.read(bs)
    }
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun createFailure(exception: Throwable): Result.Failure {
    return Result.Failure(exception)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun equals(c: Char, c1: Char, z: Boolean): Boolean {
    // With z set, 'a' and 'A' match because both uppercase to 'A'; the extra lowercase comparison
    // also matches letters whose uppercase forms differ but share a lowercase form.
    if (c == c1) {
        return true
    }
    if (!z) {
        return false
    }
    val upperCase: Char = Character.toUpperCase(c)
    val upperCase2: Char = Character.toUpperCase(c1)
    return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(
        upperCase2
    )
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun get(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
    // Acts as a one-element context: the element answers only its own key.
    if (element.key != key) {
        return null
    }
    return element
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun ClassReference.getJavaClass(): Class<Any> {
    @Suppress("UNCHECKED_CAST")
    return jClass as Class<Any>
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun KClass<*>.getJavaObjectType(): Class<*> {
    // Primitive classes become their boxed classes and void becomes Void; the switch narrows by
    // the name's hash and each branch confirms the exact name before mapping, so any other class
    // comes back unchanged.
    val jClass: Class<*> = (this as ClassBasedDeclarationContainer).jClass
    if (!jClass.isPrimitive) {
        return jClass
    }
    val name: String = jClass.getName()
    return when (name.hashCode()) {
        -1325958191 -> {
            if (!name.equals("double")) return jClass
            Double::class.javaObjectType
        }
        104431 -> {
            if (!name.equals("int")) return jClass
            Int::class.javaObjectType
        }
        3039496 -> {
            if (!name.equals("byte")) return jClass
            Byte::class.javaObjectType
        }
        3052374 -> {
            if (!name.equals("char")) return jClass
            Char::class.javaObjectType
        }
        3327612 -> {
            if (!name.equals("long")) return jClass
            Long::class.javaObjectType
        }
        3625364 -> {
            if (!name.equals("void")) return jClass
            Void::class.java
        }
        64711720 -> {
            if (!name.equals("boolean")) return jClass
            Boolean::class.javaObjectType
        }
        97526364 -> {
            if (!name.equals("float")) return jClass
            Float::class.javaObjectType
        }
        109413500 -> {
            if (!name.equals("short")) return jClass
            Short::class.javaObjectType
        }
        else -> jClass
    }
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun <T> Continuation<T>.intercepted(): Continuation<T> {
    // Continuations that are not ContinuationImpl come back unchanged. For the rest the result is
    // cached on the continuation, so the interceptor is looked up once, and without an interceptor
    // the continuation itself is cached and returned.
    val continuationImpl = this as? ContinuationImpl ?: return this
    var continuation: Continuation<Any?>? = continuationImpl.intercepted
    if (continuation == null) {
        val interceptor = continuationImpl.context.get(ContinuationInterceptor.Key)
        continuation =
            if (interceptor != null) DispatchedContinuation(interceptor as CoroutineDispatcher, continuationImpl) else continuationImpl
        continuationImpl.intercepted = continuation
    }
    @Suppress("UNCHECKED_CAST")
    return continuation as Continuation<T>
}


@kotlin.internal.LowPriorityInOverloadResolution
public fun Char.isWhitespace(): Boolean {
    // Also counts Unicode space characters that Character.isWhitespace rejects, such as the
    // no-break space.
    return Character.isWhitespace(this) || Character.isSpaceChar(this)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun <T> listOf(o: T): List<T> {
    // Returns an immutable one-element list.
    return Collections.singletonList(o)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
    // Removing the element's own key leaves the empty context; any other key leaves the element.
    if (element.key == key) {
        return EmptyCoroutineContext
    }
    return element
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
    // Adding the empty context returns the element unchanged; otherwise each element of context is
    // added onto element in turn.
    if (context === EmptyCoroutineContext) {
        return element
    }
    return context.fold(element as CoroutineContext, CoroutineContext::plus)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun readText(bufferedReader: BufferedReader): String {
    // Reads to the end in 8 KiB chunks; the reader is not closed.
    val stringWriter = StringWriter()
    val cs = CharArray(8192)
    var read: Int = bufferedReader.read(cs)
    while (read >= 0) {
        stringWriter.write(cs, 0, read)
        read = bufferedReader.read(cs)
    }
    val stringWriter2 = stringWriter.toString()
    return stringWriter2
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun <T> setOf(o: T): Set<T> {
    return Collections.singleton(o)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun IntRange.step(): IntProgression {
    val step2 = if (step > 0) 2 else -2
    return IntProgression.fromClosedRange(first, last, step2)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun throwOnFailure(obj: Any?) {
    // A Failure rethrows its stored exception; any other value passes.
    if (obj is Result.Failure) {
        throw obj.exception
    }
}


@kotlin.internal.LowPriorityInOverloadResolution
public fun ulongToDouble(j: Long): Double {
    // Reads j's bits as unsigned: the top 53 bits are scaled by 2048 and the low 11 added, so -1
    // gives about 1.8446744073709552E19 instead of -1.0.
    return (j ushr 11).toDouble() * 2048 + (j and 2047).toDouble()
}

@kotlin.internal.LowPriorityInOverloadResolution
public infix fun Int.until(to: Int): IntRange {
    // An end of Int.MIN_VALUE gives an empty range because to - 1 would wrap to Int.MAX_VALUE;
    // otherwise 0 until 3 is 0..2.
    if (to <= Integer.MIN_VALUE) {
        return IntRange.EMPTY
    }
    return IntRange(this, to - 1)
}

@kotlin.internal.LowPriorityInOverloadResolution
public fun writeBytes(file: File, bs: ByteArray) {
    val stream = FileOutputStream(file)
    // On a write failure the stream is closed with any close error added as suppressed and the
    // write error is rethrown; after a good write a close error propagates.
    try {
        stream.write(bs)
    } catch (e: Throwable) {
        stream.closeFinally(e)
        throw e
    }
    stream.closeFinally(null)
}

public fun createCoroutineUnintercepted(
    o: Any?,
    continuation: Continuation<in Any?>,
    function: Function2<Any?, Continuation<Any?>, Any?>
): Continuation<Unit> {
    // A function that is a BaseContinuationImpl builds its own coroutine through create; any other
    // is wrapped by the library's createCoroutineUnintercepted, imported here under an alias.
    return if (function is BaseContinuationImpl) {
        function.create(o, continuation)
    } else {
        val context = continuation.context
        if (context === EmptyCoroutineContext) {
            (function as suspend Any?.() -> Any?).createFromSuspendFunction(o, continuation)
        } else {
            (function as suspend Any?.() -> Any?).createFromSuspendFunction(o, continuation)
        }
    }
}

public fun startCoroutineCancellable(
    function: Function2<Any?, Continuation<Any?>, Any?>,
    coroutine: AbstractCoroutine<Any?>,
    completion: AbstractCoroutine<Any?>
) {
    // Any throwable from creating, intercepting or first resuming the coroutine is handed to
    // completion as a failure and then rethrown to the caller.
    try {
        val createCoroutineUnintercepted =
            createCoroutineUnintercepted(coroutine, completion, function).intercepted()
        createCoroutineUnintercepted.resumeCancellableWith(Result.success(Unit), null)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
        throw e
    }
}

public fun startUndispatchedOrReturn(
    coroutine: ScopeCoroutine<Any?>,
    scopeCoroutine: ScopeCoroutine<Any?>,
    function: Function2<Any?, Continuation<Any?>, Any?>
): Any? {
    // The block runs directly on the caller's thread; a throwable it raises becomes
    // CompletedExceptionally instead of escaping.
    val obj = try {
        function.invoke(scopeCoroutine, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e, false)
    }
    var result: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
    // When the block suspends, COROUTINE_SUSPENDED is returned as is; otherwise the coroutine
    // completes once with the block's result.
    if (obj !== result) {
        val obj2 = coroutine.makeCompletingOnce(obj)
        // While children are still running the caller gets COROUTINE_SUSPENDED; an exceptional
        // completion is thrown, and a normal one is unboxed and returned.
        if (obj2 !== COMPLETING_WAITING_CHILDREN) {
            if (obj2 is CompletedExceptionally) {
                throw obj2.cause
            }
            result = obj2.unboxState()
        }
    }
    return result
}
