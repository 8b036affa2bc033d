/*
 * Stand-in for the two servers the app talks to, which can't be had here: the shop API
 * (ApiProvider.getBaseUrl: my, user/{userId}/push-token, ratio/won-nik, charge/payment) under /shop/,
 * and the NIK pay API (provideNIKPAYApi: balance, payout) under /nikpay/v1/, on one JDK HTTP server
 * on 127.0.0.1. It keeps users, balances, merchants, the ratio, charges, payouts and push tokens in
 * memory, and serves files put under /files/. It has no ratio while the ratio is 0, and refuses a
 * balance without an address and a payout without a merchant. Every reply is {"code": …, "result": …},
 * code 200 when all went well. A request it can't carry out answers a code of 300 or more; a bad or
 * missing token, wrong merchant credentials or too low a balance answer code 3
 * (ERROR_CODE_INVALID_TOKEN) with an HTTP status of 300 or more.
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.lorlefen.mobile._network.ApiProvider.Companion.ERROR_CODE_INVALID_TOKEN
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(port: Int) {
    class User(val id: String, val address: String)
    class Fault(val code: Int, val status: Int = 200) : Exception()

    /** Users by bearer token. */
    val users = ConcurrentHashMap<String, User>()
    /** NIK balances by address. */
    val balances = ConcurrentHashMap<String, Double>()
    /** Merchants' keys by store name, their Basic credentials. */
    val merchants = ConcurrentHashMap<String, String>()
    /** Won per NIK. */
    @Volatile var ratio = 1
    val charges = CopyOnWriteArrayList<Map<String, Any?>>()
    val payouts = CopyOnWriteArrayList<Map<String, Any?>>()
    /** Registered push packets by user id. */
    val pushTokens = ConcurrentHashMap<String, Map<String, Any?>>()
    val files = ConcurrentHashMap<String, ByteArray>()

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun reset() {
        users.clear(); balances.clear(); merchants.clear(); charges.clear(); payouts.clear()
        pushTokens.clear(); files.clear(); ratio = 1
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/files/")) {
            val bytes = files[path.removePrefix("/files/")]
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            return
        }
        val (status, body) = try {
            200 to mapOf("code" to 200, "result" to route(exchange, "${exchange.requestMethod} $path"))
        } catch (fault: Fault) {
            fault.status to mapOf("code" to fault.code, "result" to null)
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json;charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, request: String): Any? {
        val pushToken = Regex("PUT /shop/user/([^/]+)/push-token").matchEntire(request)
        return when {
            request == "GET /shop/my" -> user(exchange).let { mapOf("id" to it.id, "klaytnAccount" to mapOf("address" to it.address)) }
            request == "GET /shop/ratio/won-nik" -> if (ratio > 0) mapOf("ratio" to ratio) else throw Fault(400)
            request == "POST /shop/charge/payment" -> {
                val user = user(exchange)
                val packet = body(exchange)
                val amount = (packet["amount"] as? Number)?.toDouble() ?: 0.0
                if (packet["userId"] != user.id || amount <= 0) throw Fault(400)
                val id = "${charges.size + 1}"
                charges += mapOf("id" to id, "userId" to user.id, "amount" to amount)
                mapOf("id" to id)
            }
            pushToken != null -> {
                if (user(exchange).id != pushToken.groupValues[1]) throw Fault(ERROR_CODE_INVALID_TOKEN, 403)
                pushTokens[pushToken.groupValues[1]] = body(exchange)
                null
            }
            request == "GET /nikpay/v1/balance" -> {
                merchant(exchange)
                val address = query(exchange)["address"]
                if (address.isNullOrEmpty()) throw Fault(400)
                mapOf("balance" to (balances[address] ?: 0.0))
            }
            request == "POST /nikpay/v1/payout" -> {
                val store = merchant(exchange)
                val packet = body(exchange)
                val address = packet["address"] as? String ?: throw Fault(400)
                val amount = (packet["amount"] as? Number)?.toDouble() ?: throw Fault(400)
                if ((packet["merchantId"] as? String).isNullOrEmpty()) throw Fault(400)
                synchronized(balances) {
                    val balance = balances[address] ?: 0.0
                    if (amount <= 0 || amount > balance) throw Fault(ERROR_CODE_INVALID_TOKEN, 402)
                    balances[address] = balance - amount
                }
                payouts += packet + ("store" to store)
                null
            }
            else -> throw Fault(404, 404)
        }
    }

    private fun user(exchange: HttpExchange): User {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return users[token] ?: throw Fault(ERROR_CODE_INVALID_TOKEN, 401)
    }

    /** The store named by valid Basic store:key credentials. */
    private fun merchant(exchange: HttpExchange): String {
        val basic = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ") ?: throw Fault(ERROR_CODE_INVALID_TOKEN, 401)
        val (store, key) = String(Base64.getDecoder().decode(basic)).split(":", limit = 2) + ""
        if (merchants[store] == null || merchants[store] != key) throw Fault(ERROR_CODE_INVALID_TOKEN, 401)
        return store
    }

    @Suppress("UNCHECKED_CAST")
    private fun body(exchange: HttpExchange): Map<String, Any?> =
        gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java) as Map<String, Any?>? ?: emptyMap()

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        /** The one server of this JVM, on the port that the build reserved for it. */
        val shared by lazy { StubServer(Integer.getInteger("lorlefen.stub.port", 0)) }
    }
}
