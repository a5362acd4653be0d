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
import kotlin.coroutines.intrinsics.`IntrinsicsKt__IntrinsicsJvmKt$createCoroutineUnintercepted$$inlined$createCoroutineFromSuspendFunction$IntrinsicsKt__IntrinsicsJvmKt$3` as SuspendFunctionContinuation
import kotlin.coroutines.intrinsics.`IntrinsicsKt__IntrinsicsJvmKt$createCoroutineUnintercepted$$inlined$createCoroutineFromSuspendFunction$IntrinsicsKt__IntrinsicsJvmKt$4` as ContextSuspendFunctionContinuation
import kotlin.coroutines.intrinsics.`IntrinsicsKt__IntrinsicsJvmKt$createSimpleCoroutineForSuspendFunction$1` as SimpleSuspendFunctionCoroutine
import kotlin.coroutines.intrinsics.`IntrinsicsKt__IntrinsicsJvmKt$createSimpleCoroutineForSuspendFunction$2` as ContextSimpleSuspendFunctionCoroutine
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
import kotlinx.coroutines.JobKt
import kotlinx.coroutines.internal.AtomicKt
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.ScopeCoroutine
import renreNo.DialerController
import renreNo.RenreNo
import org.json.JSONArray
import org.json.JSONObject

public fun coerceAtLeast(l: Long): Long {
    return if (l < 0L) 0L else l
}

public fun coerceIn(i: Int, i1: Int, i2: Int): Int {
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

public fun <T> lazy(initializer: () -> T): SynchronizedLazyImpl<T> {
    return SynchronizedLazyImpl<T>(initializer)
}

public fun <T> unsafeLazy(initializer: () -> T): Lazy<T> {
    val value = UNINITIALIZED_VALUE
    val impl = UnsafeLazyImpl<T>()
    impl.initializer = initializer
    impl._value = value
    return impl
}

public fun coerceAtLeast(f: Float, f1: Float): Float {
    return if (f < f1) f1 else f
}

public fun coerceIn(l: Long, l1: Long, l2: Long): Long {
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

public fun coerceIn(f: Float, range: ClosedFloatRange): Comparable<Float> {
    if (range.isEmpty()) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: " + range + ".")
    }
    var value: Float
    value = f
    val f1 = range.start
    if (ClosedFloatRange.lessThanOrEquals(value.toFloat(), f1.toFloat()) && !ClosedFloatRange.lessThanOrEquals(f1.toFloat(), value.toFloat())) {
        value = f1
    } else {
        val f2 = range.endInclusive
        if (ClosedFloatRange.lessThanOrEquals(f2.toFloat(), value.toFloat()) && !ClosedFloatRange.lessThanOrEquals(value.toFloat(), f2.toFloat())) {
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

public fun addSuppressed(e: Throwable, exception: Throwable) {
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

public fun applyDns(root: JSONObject, policy: CorporatePolicy) {
    // Если DoH-резолвер не задан, DNS не трогаем.
    if (!policy.hasDns) return
    val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
    // Серверы DNS — DoH-адрес из политики.
    dns.put("servers", JSONArray().put(policy.dohUrl))
    // Имя DoH-хоста разрешаем статически через hosts.
    val hosts = dns.optJSONObject("hosts") ?: JSONObject()
    hosts.put(policy.dohHost!!, JSONArray().put(policy.dohIp))
    dns.put("hosts", hosts)
    Log.i("PolicyPatch", "политика: DNS переведён на резолвер компании (${policy.dohHost})")
}

public fun applyRules(root: JSONObject, policy: CorporatePolicy, list: List<String>) {
    val array: JSONArray = JSONArray()
    val allowDomains: List<String> = policy.allowDomains
    if (!allowDomains.isEmpty()) {
        val routing: JSONObject? = root.optJSONObject("routing")
        val balancers: JSONArray? = routing?.optJSONArray("balancers")
        val firstBalancer: JSONObject? = balancers?.optJSONObject(0)
        var s: String = firstBalancer?.optString("tag") ?: ""
        val allowRule: JSONObject
        if (s.isNotBlank()) {
            val domain: JSONObject = JSONObject().put("type", "field")
            val array2: JSONArray = JSONArray()
            for (domain2: String? in allowDomains) {
                array2.put(domain2)
            }
            allowRule = domain.put("domain", array2).put("balancerTag", s)
        } else {
            var str: String? = "proxy"
            val outbounds: JSONArray? = root.optJSONArray("outbounds")
            if (outbounds != null) {
                for (i in 0..<outbounds.length()) {
                    val outbound: JSONObject? = outbounds.optJSONObject(i)
                    s = outbound?.optString("tag") ?: ""
                    if (s.isNotBlank() && s != "block" && s != "direct") {
                        str = s
                        break
                    }
                }
            }
            allowRule = rule(str, allowDomains)
        }
        array.put(allowRule)
    }
    val list2: List<String> = list + policy.blockDomains
    if (!list2.isEmpty()) {
        array.put(rule("block", list2))
    }
    val blockTorrent: Boolean = policy.blockTorrent
    if (blockTorrent) {
        array.put(JSONObject().put("type", "field").put("protocol", JSONArray().put("bittorrent"))
            .put("outboundTag", "block"))
    }
    if (array.length() == 0) {
        return
    }
    var routing: JSONObject? = root.optJSONObject("routing")
    if (routing == null) {
        routing = JSONObject()
        root.put("routing", routing)
    }
    val existingRules: JSONArray = routing.optJSONArray("rules") ?: JSONArray()
    for (i in 0..<existingRules.length()) {
        array.put(existingRules.get(i))
    }
    routing.put("rules", array)
    val outbounds: JSONArray = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
    var hasBlock = false
    for (i in 0..<outbounds.length()) {
        if ((outbounds.optJSONObject(i)?.optString("tag")) == "block") {
            hasBlock = true
            break
        }
    }
    if (!hasBlock) {
        outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
    }
    Log.i(
        "PolicyPatch", "политика: правил " + array.length() + " (разрешено " + allowDomains.size + ", " +
                "запрещено " + list2.size + ", торренты " + (if (blockTorrent) "" else "не трогаем") + ")"
    )
}

public fun broadcast(context: Context, z: Boolean) {
    context.sendBroadcast(
        Intent("com.dravefen.connect.TUNNEL_STATUS").setPackage(context.packageName)
            .putExtra("running", z)
            .putExtra("error", VpnController.lastError)
            .putExtra("source", context.javaClass.getName())
    )
}

public fun checkRadix(radix: Int) {
    val progression = IntRange(2, 36)
    if (2 > radix || radix > progression.last) {
        throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(
            2,
            36
        ))
    }
}

public fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size)
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex)
    }
}

public fun Closeable?.closeFinally(e: Throwable?) {
    if (this == null) {
        return
    }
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

public fun coerceAtMost(f: Float, f1: Float): Float {
    return if (f > f1) f1 else f
}

public fun compareValues(a: Comparable<*>?, b: Comparable<*>?): Int {
    if (a === b) return 0
    if (a == null) return -1
    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any?>).compareTo(b)
}

public fun copyTo(stream: InputStream, stream1: OutputStream) {
    val bs = ByteArray(8192)
    var read: Int = stream.read(bs)
    while (read >= 0) {
        stream1.write(bs, 0, read)
        read = stream.read(bs)
    }
}

public fun createCoroutineUnintercepted(
    o: Any?,
    continuation: Continuation<in Any?>,
    function: Function2<Any?, Continuation<Any?>, Any?>
): Continuation<Unit> {
    return if (function is BaseContinuationImpl) {
        function.create(o, continuation)
    } else {
        val context = continuation.context
        if (context === EmptyCoroutineContext) {
            SuspendFunctionContinuation(o, continuation, function)
        } else {
            ContextSuspendFunctionContinuation(continuation, context, function, o)
        }
    }
}

public fun createFailure(exception: Throwable): Result.Failure {
    return Result.Failure(exception)
}

public fun defaultRouteExcluding(excluded: List<String>): List<TunnelRoutes.Route> {
    val arrayList = ArrayList<TunnelRoutes.Network>()
    for (str2 in excluded) {
        val network = parseNetwork(str2)
        if (network != null) {
            arrayList.add(network)
        }
    }
    val set = arrayList.toSet()
    if (set.isEmpty()) {
        return listOf(TunnelRoutes.Route("0.0.0.0", 0))
    }
    val arrayList2 = ArrayList<TunnelRoutes.Route>()
    split(0L, 0, set, arrayList2)
    return arrayList2
}

public fun equals(c: Char, c1: Char, z: Boolean): Boolean {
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

public fun get(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
    if (element.key != key) {
        return null
    }
    return element
}

public fun ClassReference.getJavaClass(): Class<Any> {
    @Suppress("UNCHECKED_CAST")
    return jClass as Class<Any>
}

public fun KClass<*>.getJavaObjectType(): Class<*> {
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

public fun <T> Continuation<T>.intercepted(): Continuation<T> {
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

public fun Context.isRunning(service: Class<*>): Boolean {
    val set = setOf<String>(service.getName())
    val systemService = getSystemService(ActivityManager::class.java)
    return systemService != null && systemService.getRunningServices(Int.MAX_VALUE).find { set.contains(it.service.className) } != null
}

public fun Char.isWhitespace(): Boolean {
    return Character.isWhitespace(this) || Character.isSpaceChar(this)
}

public fun <T> listOf(o: T): List<T> {
    return Collections.singletonList(o)
}

public fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
    if (element.key == key) {
        return EmptyCoroutineContext
    }
    return element
}

public fun parseNetwork(s: String): TunnelRoutes.Network? {
    val list = s.trim().split(*charArrayOf())
    val size = list.size
    if (size < 1 || size > 2) {
        return null
    }
    val str = list.get(0)
    val chars = charArrayOf()
    val list2 = str.trim().split(*chars)
    if (list2.size != 4) {
        return null
    }
    var l = 0L
    for (part in list2) {
        val octet = part.toIntOrNull() ?: return null
        if (octet < 0 || octet >= 256) {
            return null
        }
        l = l shl 8 or octet.toLong()
    }
    val i: Int
    if (list.size == 1) {
        i = 32
    } else {
        i = list.get(1).toIntOrNull() ?: return null
    }
    if (i < 0 || i >= 33) {
        return null
    }
    val j = 1L shl 32 - i
    return TunnelRoutes.Network(l - l % j, i)
}

public fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
    if (context === EmptyCoroutineContext) {
        return element
    }
    return context.fold(element as CoroutineContext, CoroutineContext::plus)
}

public fun prepareAssets(context: Context) {
    val dir = File(context.filesDir, "xray-assets")
    val file = File(dir, "geosite.dat")
    runCatching {
        val bs = context.assets.open("geosite.dat").use { inputStream ->
            val byteArrayOutputStream = ByteArrayOutputStream(maxOf(8192, inputStream.available()))
            inputStream.copyTo(byteArrayOutputStream)
            byteArrayOutputStream.toByteArray()
        }
        // Переписываем только если файла ещё нет или он другого размера.
        if (!file.exists() || file.length() != bs.size.toLong()) {
            dir.mkdirs()
            file.writeBytes(bs)
            Log.i("XrayEngine", "файл категорий разложен: ${file.length()}")
        }
        val start = JSONObject().put("apiVersion", 1).put("method", "setDatDir")
            .put("payload", JSONObject().put("", dir.absolutePath))
        val obj = RenreNo.invoke(start.toString())
        if (!JSONObject(obj).optBoolean("success")) {
            Log.w("XrayEngine", "каталог данных не принят: $obj")
        }
    }.onFailure { Log.w("XrayEngine", "файл категорий не разложен: ${it.message}") }
}

public fun readText(bufferedReader: BufferedReader): String {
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

public fun registerSocketProtector(function: (Long) -> Boolean) {
    val socketProtector = DialerController { fd -> function(fd) }
    RenreNo.registerDialerController(socketProtector)
    // Тот же протектор используется и для DNS-запросов самого Xray.
    runCatching { RenreNo.setDNS(socketProtector, "") }
}

public fun reportProgress(context: Context) {
    context.sendBroadcast(
        Intent("com.dravefen.connect.TUNNEL_PROGRESS").setPackage(context.packageName)
            .putExtra("progress", null as String?)
    )
}

public fun rule(str: String?, list: List<String>): JSONObject {
    val domain: JSONObject = JSONObject().put("type", "field")
    val array: JSONArray = JSONArray()
    for (domain2: String? in list) {
        array.put(domain2)
    }
    return domain.put("domain", array).put("outboundTag", str)
}

public fun <T> setOf(o: T): Set<T> {
    return Collections.singleton(o)
}

// Рекурсивно делит блок адресов на подсети, пока они пересекаются с исключёнными сетями;
// блоки, целиком покрытые исключённой сетью, отбрасываются.
public fun split(l: Long, i: Int, set: Set<TunnelRoutes.Network>, arrayList: ArrayList<TunnelRoutes.Route>) {
    val j = 1L shl 32 - i
    if (set.isNotEmpty()) {
        for (network in set) {
            val l2 = network.base
            if (l2 < l + j && l < (1L shl 32 - network.prefix) + l2) {
                var coveredByDenied = false
                for (network2 in set) {
                    if (network2.prefix <= i) {
                        val base = network2.base
                        if (l >= base && l + j <= (1L shl 32 - network2.prefix) + base) {
                            coveredByDenied = true
                            break
                        }
                    }
                }
                if (coveredByDenied) {
                    return
                } else {
                    split(l, i + 1, set, arrayList)
                    split(j / 2 + l, i + 1, set, arrayList)
                    return
                }
            }
        }
    }
    arrayList.add(
        TunnelRoutes.Route(
            "${l shr 24 and 0xffL}.${l shr 16 and 0xffL}.${l shr 8 and 0xffL}.${l and 0xffL}",
            i
        )
    )
}

public fun start(configJSON: String) {
    val start = JSONObject().put("apiVersion", 1).put("method", "runXrayFromJson")
        .put("payload", JSONObject().put("configJSON", configJSON))
    val obj = RenreNo.invoke(start.toString())
    val obj2 = runCatching { JSONObject(obj) }.getOrNull()
        ?: throw IllegalStateException("runXrayFromJson: invalid renreNo response: $obj")
    if (!obj2.optBoolean("success")) {
        val s1 = obj2.optString("error").ifEmpty { "unknown error" }
        val s2 = "runXrayFromJson failed: $s1"
        throw IllegalStateException(s2)
    }
}

public fun startCoroutineCancellable(
    function: Function2<Any?, Continuation<Any?>, Any?>,
    coroutine: AbstractCoroutine<Any?>,
    completion: AbstractCoroutine<Any?>
) {
    try {
        val createCoroutineUnintercepted =
            createCoroutineUnintercepted(coroutine, completion, function).intercepted()
        AtomicKt.resumeCancellableWith(createCoroutineUnintercepted, Result.success(Unit), null)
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
    val obj = try {
        function.invoke(scopeCoroutine, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e, false)
    }
    var result: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
    if (obj !== result) {
        val obj2 = coroutine.makeCompletingOnce(obj)
        if (obj2 !== JobKt.COMPLETING_WAITING_CHILDREN) {
            if (obj2 is CompletedExceptionally) {
                throw obj2.cause
            }
            result = JobKt.unboxState(obj2)
        }
    }
    return result
}

public fun IntRange.step(): IntProgression {
    val step2 = if (step > 0) 2 else -2
    return IntProgression.fromClosedRange(first, last, step2)
}

public fun stopIgnoringErrors() {
    runCatching {
        RenreNo.invoke(JSONObject().put("apiVersion", 1).put("method", "stopXray").toString())
    }
}

public fun throwOnFailure(obj: Any?) {
    if (obj is Result.Failure) {
        throw obj.exception
    }
}

public fun toHexKey(str: String): String {
    return Base64.decode(str, 0).joinToString("") { byte ->
        "%02x".format(byte)
    }
}

public fun ulongToDouble(j: Long): Double {
    return (j ushr 11).toDouble() * 2048 + (j and 2047).toDouble()
}

public infix fun Int.until(to: Int): IntRange {
    if (to <= Integer.MIN_VALUE) {
        return IntRange.EMPTY
    }
    return IntRange(this, to - 1)
}

public fun wrapWithContinuationImpl(
    o: Any?,
    continuation: Continuation<Any?>,
    function: Function2<Any?, Continuation<Any?>, Any?>
): Any? {
    val context = continuation.context
    val suspendLambda: BaseContinuationImpl =
        if (context === EmptyCoroutineContext)
            SimpleSuspendFunctionCoroutine(continuation) else
            ContextSimpleSuspendFunctionCoroutine(continuation, context)
    return function.invoke(o, suspendLambda)
}

public fun writeBytes(file: File, bs: ByteArray) {
    val stream = FileOutputStream(file)
    try {
        stream.write(bs)
    } catch (e: Throwable) {
        stream.closeFinally(e)
        throw e
    }
    stream.closeFinally(null)
}
