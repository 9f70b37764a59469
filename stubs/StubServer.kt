/*
 * Stand-in for the app's API server, which cannot be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver and Gson. Every reply is computed from the request and the server's
 * state, held in memory and seeded from stubs/seed.json. Tests and the app's start (tools/StartApp.kt)
 * run it in-process on 127.0.0.1 and a free port. Texts it would send by SMS (OTPs) land in outbox.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToLong

class Account(
    var id: Int = 0, var name: String = "", var mobile: String = "", var email: String? = null,
    var password: String = "", var pin: String? = null, var city: String? = null, var balance: Double = 0.0,
    var active: Boolean = true, var blocked: Boolean = false, var otp: Boolean = false, var parent: Int? = null,
    var kyc: String = "pending", var failedLogins: Int = 0,
)

class Txn(
    val id: Int, @Transient val account: Int, val txnid: String, val service: String, val operator: String?,
    val number: String, val amount: Double, val commission: Double, val status: String, val message: String?,
    val created_at: String,
)

class Ledger(
    val id: Int, @Transient val account: Int, val type: String, val amount: Double, val balance: Double,
    val description: String, val ref: String?, val created_at: String,
)

class FundReq(
    val id: Int, @Transient val account: Int, val bank: String, val amount: Double, val utr: String,
    val mode: String, val note: String?, var status: String, val created_at: String,
)

class Ben(
    val id: Int, @Transient val account: Int, val name: String, val bank: String, val accountNumber: String,
    val ifsc: String, var verifyStatus: String,
)

class Complaint(@Transient val account: Int, val subject: String, val message: String, val txnid: String, val created_at: String)
class KycDoc(@Transient val account: Int, val customName: String, val createdAt: String, @Transient val bytes: Int)
class Order(val id: String, val account: Int, val amount: Int, var utr: String? = null)

private class Http(val code: Int, val body: Any?) : Exception()
private class Part(val name: String, val filename: String?, val data: ByteArray)
private class Req(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject, val parts: List<Part>, val token: String?) {
    fun s(k: String): String = (query[k] ?: body[k]?.takeUnless { it.isJsonNull }?.asString ?: "").trim()
    fun opt(k: String): String? = s(k).ifEmpty { null }
    fun d(k: String): Double = s(k).toDoubleOrNull() ?: 0.0
}

class StubServer : AutoCloseable {
    private val gson = GsonBuilder().serializeNulls().create()
    private val seed: JsonObject = StubServer::class.java.getResourceAsStream("/seed.json")!!
        .reader().use { JsonParser.parseReader(it).asJsonObject }
    private fun <T> list(key: String, type: TypeToken<List<T>>): MutableList<T> = gson.fromJson<List<T>>(seed[key], type.type).toMutableList()
    private fun obj(key: String): JsonObject = seed[key].asJsonObject

    /** The branding block, with its update prompt; a test may change it. */
    val branding: JsonObject = obj("branding")
    val accounts: MutableList<Account> = list("accounts", object : TypeToken<List<Account>>() {})
    val outbox = mutableListOf<Pair<String, String>>()
    val txns = mutableListOf<Txn>()
    val ledger = mutableListOf<Ledger>()
    val fundReqs = mutableListOf<FundReq>()
    val bens = mutableListOf<Ben>()
    val complaints = mutableListOf<Complaint>()
    val kycDocs = mutableListOf<KycDoc>()
    val orders = mutableMapOf<String, Order>()
    private val tokens = mutableMapOf<String, Account>()
    private val loginOtps = mutableMapOf<String, Pair<Account, String>>()
    private val resetOtps = mutableMapOf<String, Pair<Account, String>>()
    private val fetchedBills = mutableMapOf<String, String>()
    private val bills: JsonObject = obj("bills")
    private val operators = seed["operators"].asJsonArray.map { it.asJsonObject }
    private val billers = seed["bbps"].asJsonArray.flatMap { c -> c.asJsonObject["billers"].asJsonArray.map { it.asJsonObject } }
    private val rates = obj("rates")
    private val down = obj("down")
    private var seq = 100

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val root: String get() = "http://127.0.0.1:${server.address.port}/"
    val url: String get() = root + "api/"

    init {
        seed["transactions"].asJsonArray.map { it.asJsonObject }.forEach { t ->
            val code = t["operator"].asString
            txns += Txn(++seq, t["account"].asInt, "GT$seq", t["service"].asString, opName(code), t["number"].asString,
                t["amount"].asDouble, earning(code, t["amount"].asDouble), t["status"].asString, null, at(t["days_ago"].asLong))
        }
        seed["beneficiaries"].asJsonArray.map { it.asJsonObject }.forEach { b ->
            bens += Ben(++seq, b["account"].asInt, b["name"].asString, b["bank"].asString, b["accountNumber"].asString,
                b["ifsc"].asString, b["verifyStatus"].asString)
        }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    override fun close() = server.stop(0)

    fun account(mobile: String): Account = accounts.first { it.mobile == mobile }

    /** Ends every session of the account, as the server's admin sign-out does. */
    @Synchronized fun endSessions(mobile: String) { tokens.values.removeAll { it.mobile == mobile } }

    /** A session token for the account, as a completed login gives. */
    @Synchronized fun tokenFor(mobile: String): String = issue(account(mobile))

    /** Runs before each request is answered (tests: wait until the app's main thread is between two tasks). */
    var beforeReply: () -> Unit = {}

    @Synchronized private fun handle(ex: HttpExchange) {
        beforeReply()
        val (code, body) = try {
            if (ex.requestURI.path == "/logo.png") {
                val png = StubServer::class.java.getResourceAsStream("/logo.png")!!.readBytes()
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) }
                return
            }
            200 to route(request(ex))
        } catch (e: Http) {
            e.code to e.body
        } catch (e: Exception) {
            500 to mapOf("message" to "Server error: $e")
        }
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun request(ex: HttpExchange): Req {
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = JsonObject()
        var parts = emptyList<Part>()
        when {
            type.startsWith("application/json") && raw.isNotEmpty() ->
                JsonParser.parseString(String(raw)).asJsonObject.entrySet().forEach { body.add(it.key, it.value) }
            type.startsWith("application/x-www-form-urlencoded") -> form(String(raw)).forEach { (k, v) -> body.addProperty(k, v) }
            type.startsWith("multipart/form-data") -> parts = multipart(raw, type.substringAfter("boundary=").trim('"'))
        }
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return Req(ex.requestMethod, ex.requestURI.path.removePrefix("/api/"), form(ex.requestURI.rawQuery ?: ""), body, parts, auth)
    }

    private fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun multipart(raw: ByteArray, boundary: String): List<Part> =
        String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
            val head = chunk.indexOf("\r\n\r\n")
            if (head < 0) return@mapNotNull null
            val headers = chunk.substring(0, head)
            val name = Regex("""[; ]name="([^"]*)"""").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1)
            Part(name, file, chunk.substring(head + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }

    private fun route(r: Req): Any? {
        val seg = r.path.split('/')
        return when ("${r.method} ${r.path}") {
            "GET branding" -> mapOf("data" to branding.deepCopy().apply {
                val logo = get("logo")?.takeUnless { it.isJsonNull }?.asString
                if (logo != null && !logo.startsWith("http")) addProperty("logo", root + logo)
            })
            "POST login" -> login(r)
            "POST login/otp" -> verifyOtp(r)
            "POST login/pin" -> loginPin(r)
            "POST register" -> register(r)
            "POST password/forgot" -> forgot(r)
            "POST password/reset" -> reset(r)
            "POST password/resend" -> resend(r)
            "POST logout" -> { tokens.remove(r.token); mapOf("success" to true, "message" to "Logged out.") }
            "GET me" -> mapOf("user" to user(auth(r)))
            "GET dashboard" -> mapOf("data" to dashboard(auth(r)))
            "GET notifications" -> { auth(r); mapOf("data" to notices()) }
            "GET transactions" -> auth(r).let { a -> mapOf("data" to txns.filter { it.account == a.id }.sortedByDescending { it.created_at }) }
            "GET wallet/ledger" -> auth(r).let { a -> mapOf("data" to ledger.filter { it.account == a.id }.reversed()) }
            "GET fund/banks" -> { auth(r); mapOf("data" to mapOf("banks" to seed["deposit_banks"], "modes" to seed["deposit_modes"])) }
            "GET fund/requests" -> auth(r).let { a -> mapOf("data" to fundReqs.filter { it.account == a.id }.reversed()) }
            "POST fund/requests" -> fundRequest(r)
            "GET operators" -> mapOf("data" to operators.filter { r.opt("type") == null || it["type"].asString.equals(r.s("type"), true) })
            "GET circles" -> mapOf("data" to seed["circles"])
            "GET plans" -> plans(seed["plans"], r.s("operator"), null, "No plans found for this operator.")
            "GET offers" -> plans(seed["offers"], r.s("operator"), r.s("number"), "No special offers for this number.")
            "GET commission" -> mapOf("earning" to earning(r.s("operator"), r.d("amount")))
            "GET dth/info" -> dthInfo(r)
            "POST recharge" -> pay(r, bill = false)
            "POST bbps/pay" -> pay(r, bill = true)
            "POST add-money" -> addMoney(r)
            "POST add-money/confirm" -> confirmMoney(r)
            "GET bbps/billers" -> mapOf("categories" to seed["bbps"])
            "POST bbps/fetch" -> fetchBill(r)
            "GET lpg/states" -> mapOf("data" to obj("lpg").keySet())
            "GET lpg/districts" -> mapOf("data" to (obj("lpg")[r.s("state")]?.asJsonObject?.keySet() ?: emptySet()))
            "GET lpg/dealers" -> mapOf("data" to (obj("lpg")[r.s("state")]?.asJsonObject?.get(r.s("district")) ?: emptyList<Any>()))
            "GET dmt/beneficiaries" -> auth(r).let { a -> mapOf("data" to bens.filter { it.account == a.id }) }
            "POST dmt/beneficiaries" -> addBen(r)
            "POST dmt/transfer" -> transfer(r)
            "GET commission/chart" -> chart(r)
            "GET daybook" -> daybook(auth(r))
            "GET earnings" -> earnings(auth(r))
            "GET complaints" -> auth(r).let { a -> mapOf("data" to complaints.filter { it.account == a.id }.reversed()) }
            "POST complaints" -> addComplaint(r)
            "GET kyc" -> auth(r).let { a -> mapOf("data" to mapOf("status" to a.kyc, "remarks" to null, "documents" to kycDocs.filter { it.account == a.id })) }
            "POST kyc" -> uploadKyc(r)
            "GET downline" -> downline(auth(r))
            else -> when {
                r.method == "GET" && seg[0] == "number-info" -> numberInfo(seg[1])
                r.method == "GET" && seg[0] == "operators" && seg.getOrNull(2) == "status" ->
                    mapOf("available" to (down[seg[1]] == null), "reason" to down[seg[1]])
                r.method == "DELETE" && seg[0] == "dmt" -> deleteBen(r, seg[2].toInt())
                r.method == "POST" && seg[0] == "downline" -> moveFunds(r, seg[1].toInt(), seg[2])
                else -> throw Http(404, mapOf("message" to "Not found: ${r.method} ${r.path}"))
            }
        }
    }

    // ── sessions ──

    private fun issue(a: Account) = UUID.randomUUID().toString().also { tokens[it] = a }

    private fun auth(r: Req): Account {
        val a = tokens[r.token] ?: throw Http(401, mapOf("message" to "Unauthenticated."))
        if (a.blocked) throw Http(403, mapOf("success" to false))
        return a
    }

    /** A blocked or not yet activated account gets no session. */
    private fun admit(a: Account) {
        if (a.blocked) throw Http(403, mapOf("success" to false))
        if (!a.active) throw Http(403, mapOf("message" to "Your account is waiting for activation by the admin."))
    }

    private fun sendOtp(a: Account): String =
        (100000..999999).random().toString().also { outbox += a.mobile to "Your OTP is $it. Do not share it." }

    private fun mask(m: String) = "******" + m.takeLast(4)
    private val testMode get() = seed["otp_test_mode"].asBoolean

    private fun login(r: Req): Any {
        val mobile = r.s("mobile"); val password = r.s("password")
        if (mobile.isEmpty() || password.isEmpty()) throw Http(422, mapOf("message" to "The mobile and password fields are required."))
        val a = accounts.find { it.mobile == mobile }
        if (a != null && a.failedLogins >= 5) throw Http(429, mapOf("message" to "Too Many Attempts."))
        if (a == null || a.password != password) { a?.let { it.failedLogins++ }; throw Http(401, mapOf("success" to false)) }
        a.failedLogins = 0
        admit(a)
        if (!a.otp) return mapOf("success" to true, "token" to issue(a), "test_mode" to false, "message" to "Welcome, ${a.name}")
        val code = sendOtp(a)
        val token = UUID.randomUUID().toString().also { loginOtps[it] = a to code }
        val msg = "OTP sent to ${mask(a.mobile)}" + if (testMode) " (test mode: $code)" else ""
        return mapOf("success" to true, "otp_required" to true, "token" to token, "masked" to mask(a.mobile), "test_mode" to testMode, "message" to msg)
    }

    private fun verifyOtp(r: Req): Any {
        val (a, code) = loginOtps[r.s("token")] ?: return mapOf("success" to false, "message" to "OTP expired. Please login again.")
        if (r.s("otp") != code) return mapOf("success" to false, "message" to "Invalid OTP.")
        loginOtps.remove(r.s("token"))
        return mapOf("success" to true, "token" to issue(a), "message" to "Welcome, ${a.name}")
    }

    private fun loginPin(r: Req): Any {
        val a = accounts.find { it.mobile == r.s("mobile") }
        if (a == null || a.pin.isNullOrEmpty() || a.pin != r.s("pin")) throw Http(401, mapOf("success" to false))
        admit(a)
        return mapOf("success" to true, "token" to issue(a), "message" to "Welcome, ${a.name}")
    }

    /** With a known referrer the account joins its downline, active at once; without one it waits for activation. */
    private fun register(r: Req): Any {
        val mobile = r.s("mobile")
        if (r.s("name").isEmpty()) throw Http(422, mapOf("message" to "The name field is required."))
        if (!mobile.matches(Regex("\\d{10}"))) throw Http(422, mapOf("message" to "The mobile must be 10 digits."))
        if (r.s("password").length < 6) throw Http(422, mapOf("message" to "The password must be at least 6 characters."))
        if (accounts.any { it.mobile == mobile }) throw Http(422, mapOf("message" to "The mobile has already been taken."))
        val referrer = r.opt("referrer")?.let { ref -> accounts.find { it.mobile == ref } ?: throw Http(422, mapOf("message" to "Referrer not found.")) }
        val a = Account(accounts.maxOf { it.id } + 1, r.s("name"), mobile, r.opt("email"), r.s("password"),
            active = referrer != null, parent = referrer?.id)
        accounts += a
        return if (a.active) mapOf("success" to true, "token" to issue(a), "message" to "Registration successful.")
        else mapOf("success" to true, "token" to null, "message" to "Registration successful. Your account will be active once the admin approves it.")
    }

    private fun forgot(r: Req): Any {
        val id = r.s("identifier")
        val a = accounts.find { it.mobile == id || it.email.equals(id, true) }
            ?: return mapOf("success" to false, "message" to "No account found with this mobile or email.")
        val token = UUID.randomUUID().toString().also { resetOtps[it] = a to sendOtp(a) }
        return mapOf("success" to true, "message" to "OTP sent to ${mask(a.mobile)}", "token" to token)
    }

    private fun reset(r: Req): Any {
        val (a, code) = resetOtps[r.s("token")] ?: return mapOf("success" to false, "message" to "Session expired. Start again.")
        val password = r.s("password")
        return when {
            r.s("otp") != code -> mapOf("success" to false, "message" to "Invalid OTP.")
            password.length < 6 -> mapOf("success" to false, "message" to "The password must be at least 6 characters.")
            password != r.s("password_confirmation") -> mapOf("success" to false, "message" to "The password confirmation does not match.")
            else -> {
                a.password = password; a.failedLogins = 0; resetOtps.remove(r.s("token"))
                mapOf("success" to true, "message" to "Password changed. Please login with your new password.")
            }
        }
    }

    private fun resend(r: Req): Any {
        val (a, _) = resetOtps[r.s("token")] ?: return mapOf("success" to false, "message" to "Session expired. Start again.")
        resetOtps[r.s("token")] = a to sendOtp(a)
        return mapOf("success" to true, "message" to "OTP sent again to ${mask(a.mobile)}")
    }

    // ── account and wallet ──

    private fun at(daysAgo: Long = 0): String =
        LocalDateTime.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
    private val today get() = at().take(10)
    private fun money(v: Double) = (v * 100).roundToLong() / 100.0
    private fun rupee(v: Double) = "₹" + "%,.2f".format(v)

    /** Credits (amount > 0) or debits the wallet and records it in the ledger. */
    private fun move(a: Account, amount: Double, description: String, ref: String?) {
        a.balance = money(a.balance + amount)
        ledger += Ledger(++seq, a.id, if (amount >= 0) "credit" else "debit", money(Math.abs(amount)), a.balance, description, ref, at())
    }

    private fun user(a: Account) = mapOf("id" to a.id, "name" to a.name, "mobile" to a.mobile, "email" to a.email,
        "city" to a.city, "has_pin" to !a.pin.isNullOrEmpty(), "kyc_status" to a.kyc)

    private fun notices() = seed["notifications"].asJsonArray.map { it.asJsonObject }.map {
        mapOf("id" to it["id"].asInt, "title" to it["title"].asString, "body" to it["body"].asString, "created_at" to at(it["days_ago"].asLong))
    }

    private fun dashboard(a: Account): Any {
        val mine = txns.filter { it.account == a.id }
        val todays = mine.filter { it.created_at.startsWith(today) }
        return mapOf("balance" to a.balance, "today_sales" to todays.filter { it.status == "SUCCESS" }.sumOf { it.amount },
            "today_txns" to todays.size, "notifications" to notices().size,
            "month_commission" to money(mine.filter { it.status == "SUCCESS" && it.created_at.startsWith(today.take(7)) }.sumOf { it.commission }))
    }

    private fun fundRequest(r: Req): Any {
        val a = auth(r)
        val bank = seed["deposit_banks"].asJsonArray.map { it.asJsonObject }.find { it["id"].asInt == r.s("bank_id").toDoubleOrNull()?.toInt() }
            ?: return mapOf("success" to false, "message" to "Choose a deposit bank.")
        val utr = r.s("utr")
        return when {
            r.d("amount") < 1 -> mapOf("success" to false, "message" to "The amount must be at least 1.")
            utr.isEmpty() -> mapOf("success" to false, "message" to "The UTR is required.")
            fundReqs.any { it.utr == utr } -> mapOf("success" to false, "message" to "This UTR has already been used.")
            else -> {
                fundReqs += FundReq(++seq, a.id, bank["bank_name"].asString, r.d("amount"), utr, r.s("mode"), r.opt("note"), "pending", at())
                mapOf("success" to true, "message" to "Request submitted. It will be credited once approved.")
            }
        }
    }

    // ── recharge and bills ──

    private fun opName(code: String) = operators.find { it["code"].asString == code }?.get("name")?.asString

    /** What the retailer earns on an amount (negative: a charge), from the rate table. */
    private fun earning(code: String, amount: Double): Double {
        val rate = rates[code]?.asJsonObject ?: return 0.0
        val v = if (rate["type"].asString == "percent") amount * rate["value"].asDouble / 100 else rate["value"].asDouble
        return money(if (rate["mode"].asString == "charge") -v else v)
    }

    private fun numberInfo(number: String): Any {
        val hit = seed["series"].asJsonObject[number.take(4)]?.asJsonArray ?: return mapOf("ok" to false)
        val circle = seed["circles"].asJsonArray.map { it.asJsonObject }.find { it["code"].asString == hit[1].asString }
        return mapOf("ok" to true, "operator_code" to hit[0].asString, "operator" to opName(hit[0].asString),
            "circle_code" to hit[1].asString, "circle" to circle?.get("name")?.asString)
    }

    private fun plans(table: JsonElement, op: String, number: String?, none: String): Any {
        val found = table.asJsonObject[op] ?: return mapOf("ok" to false, "categories" to emptyList<Any>(), "message" to none)
        if (number == null) return mapOf("ok" to true, "categories" to found)
        if (number.length != 10) return mapOf("ok" to false, "categories" to emptyList<Any>(), "message" to "Enter a 10-digit number.")
        return mapOf("ok" to true, "categories" to listOf(mapOf("name" to "For ${mask(number)}", "plans" to found)))
    }

    private fun dthInfo(r: Req): Any {
        val op = operators.find { it["id"]?.asInt == r.s("operator").toIntOrNull() }?.get("code")?.asString
        val sub = obj("dth_subscribers")["$op:${r.s("number")}"]?.asJsonObject
            ?: return mapOf("status" to false, "error" to "No connection found for this subscriber ID.")
        return mapOf("status" to true, "data" to listOf(
            "Customer Name" to sub["name"].asString, "Plan" to sub["plan"].asString,
            "Monthly Amount" to sub["monthly"]?.let { "₹ %.2f".format(it.asDouble) }, "Balance" to "₹ %.2f".format(sub["balance"].asDouble),
            "Next Recharge Date" to sub["next"].asString,
        ).map { (l, v) -> mapOf("label" to l, "value" to v) })
    }

    /** A recharge or bill payment from the wallet: MPIN, operator state, bill and balance checked, then debited and recorded. */
    private fun pay(r: Req, bill: Boolean): Any {
        val a = auth(r)
        val code = r.s("operatorId"); val number = r.s("number"); val amount = r.d("amount")
        val name = (if (bill) billers.find { it["id"].asString == code }?.get("name")?.asString else opName(code))
            ?: throw Http(422, mapOf("message" to "Unknown operator."))
        fun fail(msg: String) = mapOf("success" to false, "message" to msg, "data" to null, "balance" to a.balance)
        if (amount < 1) throw Http(422, mapOf("message" to "The amount must be at least 1."))
        down[code]?.let { return fail(it.asString) }
        if (!a.pin.isNullOrEmpty() && r.s("apiMpin") != a.pin) return fail("Invalid MPIN.")
        val biller = billers.find { it["id"].asString == code }
        val billKey = r.opt("refid")?.let { fetchedBills[it] }
        if (bill && biller?.get("fetch")?.asBoolean == true) {
            val due = billKey?.let { bills[it]?.asJsonObject?.get("amount")?.asDouble } ?: return fail("Fetch the bill before paying.")
            if (due != amount) return fail("Pay the bill amount ${rupee(due)}.")
        }
        val earn = earning(code, amount)
        if (a.balance < amount + maxOf(0.0, -earn)) return fail("Insufficient wallet balance.")
        val txnid = "GT${++seq}"
        val playCode = if (code == "GPR") List(4) { (1000..9999).random() }.joinToString("-") else null
        val msg = if (bill) "Bill of ${rupee(amount)} paid to $name." else if (playCode != null) "Recharge successful. Google Play code: $playCode"
        else "Recharge of ${rupee(amount)} on $name $number successful."
        move(a, -amount, "${if (bill) "Bill" else "Recharge"} $name $number", txnid)
        if (earn != 0.0) move(a, earn, "${if (earn > 0) "Commission" else "Charge"} on $txnid", txnid)
        billKey?.let { bills[it].asJsonObject.addProperty("amount", 0.0) }
        val t = Txn(seq, a.id, txnid, if (bill) "bbps" else "recharge", name, number, amount, earn, "SUCCESS", msg, at())
        txns += t
        return mapOf("success" to true, "message" to msg, "data" to t, "balance" to a.balance)
    }

    private fun fetchBill(r: Req): Any {
        auth(r)
        val key = listOfNotNull(r.s("biller"), r.s("number"), r.opt("extra")).joinToString(":")
        val bill = bills[key]?.asJsonObject ?: return mapOf("success" to false, "message" to "No bill found for these details.")
        val due = bill["amount"].asDouble
        val rows = listOf(listOf("Customer", bill["customer"].asString), listOf("Due date", bill["due"].asString), listOf("Bill amount", rupee(due)))
        if (due <= 0) return mapOf("success" to true, "rows" to rows, "amount" to 0.0, "message" to "No amount is due. The bill is already paid.")
        val refid = "BR${++seq}".also { fetchedBills[it] = key }
        return mapOf("success" to true, "rows" to rows, "refid" to refid, "amount" to due)
    }

    private fun addMoney(r: Req): Any {
        val a = auth(r)
        val amount = r.d("amount").toInt()
        if (amount < 1) return mapOf("success" to false, "message" to "Enter an amount of at least ₹1.")
        val o = Order("ORD${++seq}", a.id, amount).also { orders[it.id] = it }
        val upi = obj("upi")
        return mapOf("success" to true, "data" to mapOf("order_id" to o.id, "amount" to amount, "vpa" to upi["vpa"].asString, "payee" to upi["payee"].asString))
    }

    /** The paid order with its UTR credits the wallet once. */
    private fun confirmMoney(r: Req): Any {
        val a = auth(r)
        val o = orders[r.s("order_id")]?.takeIf { it.account == a.id } ?: return mapOf("success" to false, "message" to "Unknown order.")
        return when {
            r.s("utr").isEmpty() -> mapOf("success" to false, "message" to "The UTR is required.")
            o.utr != null -> mapOf("success" to false, "message" to "This order is already credited.")
            else -> {
                o.utr = r.s("utr")
                move(a, o.amount.toDouble(), "Added online (UPI)", o.utr)
                mapOf("success" to true, "message" to "${rupee(o.amount.toDouble())} added to your wallet.")
            }
        }
    }

    // ── money transfer ──

    private fun dmt(ok: Boolean, message: String, error: String? = null) = mapOf("success" to ok, "message" to message, "error" to error)

    private fun addBen(r: Req): Any {
        val a = auth(r)
        val ifsc = r.s("ifsc").uppercase()
        return when {
            r.s("name").isEmpty() -> dmt(false, "", "The account holder name is required.")
            !r.s("account").matches(Regex("\\d{9,18}")) -> dmt(false, "", "The account number must be 9 to 18 digits.")
            !ifsc.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}")) -> dmt(false, "", "Enter a valid IFSC.")
            else -> {
                val bank = obj("ifsc_banks")[ifsc.take(4)]?.asString ?: "Bank ${ifsc.take(4)}"
                bens += Ben(++seq, a.id, r.s("name"), bank, r.s("account"), ifsc, "PENDING")
                dmt(true, "Beneficiary added. It will be verified on the first transfer.")
            }
        }
    }

    private fun deleteBen(r: Req, id: Int): Any {
        val a = auth(r)
        return if (bens.removeIf { it.id == id && it.account == a.id }) dmt(true, "Beneficiary removed.") else dmt(false, "", "Beneficiary not found.")
    }

    private fun transfer(r: Req): Any {
        val a = auth(r)
        val b = bens.find { it.id == r.s("beneficiary_id").toIntOrNull() && it.account == a.id } ?: return dmt(false, "", "Beneficiary not found.")
        val amount = r.d("amount")
        return when {
            a.pin.isNullOrEmpty() || r.s("pin") != a.pin -> dmt(false, "", "Invalid PIN.")
            amount < 1 -> dmt(false, "", "The amount must be at least 1.")
            a.balance < amount -> dmt(false, "", "Insufficient wallet balance.")
            else -> {
                val txnid = "GT${++seq}"
                move(a, -amount, "Transfer to ${b.name}", txnid)
                b.verifyStatus = "VERIFIED"
                txns += Txn(seq, a.id, txnid, "dmt", b.bank, b.accountNumber, amount, 0.0, "SUCCESS", null, at())
                dmt(true, "${rupee(amount)} sent to ${b.name}.")
            }
        }
    }

    // ── reports ──

    private fun rate(code: String, name: String?) = rates[code]?.asJsonObject?.let {
        mapOf("operator" to name, "mode" to it["mode"].asString, "type" to it["type"].asString, "value" to it["value"].asDouble)
    }

    private fun chart(r: Req): Any {
        auth(r)
        fun ofType(t: String) = operators.filter { it["type"].asString == t }.mapNotNull { rate(it["code"].asString, it["name"].asString) }
        val bbps = seed["bbps"].asJsonArray.map { it.asJsonObject }.map { c ->
            val items = if (c["key"].asString == "playcode") ofType("PlayCode")
            else c["billers"].asJsonArray.map { it.asJsonObject }.mapNotNull { rate(it["id"].asString, it["name"].asString) }
            mapOf("category" to c["key"].asString, "items" to items)
        }
        return mapOf("plan" to seed["plan"].asString, "mobile" to ofType("Mobile"), "dth" to ofType("DTH"), "bbps" to bbps)
    }

    private fun daybook(a: Account): Any {
        val mine = txns.filter { it.account == a.id }
        val todays = mine.filter { it.created_at.startsWith(today) }
        val ok = todays.filter { it.status == "SUCCESS" }
        return mapOf(
            "date" to today,
            "summary" to mapOf(
                "ordersToday" to todays.size, "cashCollected" to ok.sumOf { it.amount },
                "dispatchPending" to todays.count { it.status == "PENDING" }, "pendingOrders" to mine.count { it.status == "PENDING" },
                "receivable" to fundReqs.filter { it.account == a.id && it.status == "pending" }.sumOf { it.amount },
                "payable" to mine.filter { it.status == "PENDING" }.sumOf { it.amount },
            ),
            "operators" to ok.groupBy { it.operator ?: it.service }.map { (n, l) -> mapOf("name" to n, "collections" to l.size, "total" to l.sumOf { it.amount }) },
            "entries" to ledger.filter { it.account == a.id && it.created_at.startsWith(today) }.reversed()
                .map { mapOf("description" to it.description, "type" to it.type, "at" to it.created_at, "amount" to it.amount) },
        )
    }

    private fun earnings(a: Account): Any {
        val month = YearMonth.now().toString()
        val list = txns.filter { it.account == a.id && it.status == "SUCCESS" && it.created_at.startsWith(month) }.sortedByDescending { it.created_at }.map {
            mapOf("order_no" to it.txnid, "completed_at" to it.created_at, "gross" to it.amount, "commission" to it.commission,
                "net" to money(it.amount - it.commission))
        }
        return mapOf("data" to list, "total" to money(list.sumOf { it["net"] as Double }))
    }

    private fun addComplaint(r: Req): Any {
        val a = auth(r)
        if (r.s("subject").isEmpty() || r.s("message").isEmpty()) throw Http(422, mapOf("message" to "The subject and message are required."))
        complaints += Complaint(a.id, r.s("subject"), r.s("message"), r.s("txnid"), at())
        return mapOf("success" to true, "message" to "Complaint registered.")
    }

    private fun uploadKyc(r: Req): Any {
        val a = auth(r)
        val files = r.parts.filter { it.name == "documents[]" && it.filename != null && it.data.isNotEmpty() }
        if (files.isEmpty()) throw Http(422, mapOf("message" to "Choose a document to upload."))
        val name = r.parts.find { it.name == "custom_name" }?.let { String(it.data) }?.ifBlank { null } ?: "Document"
        files.forEach { kycDocs += KycDoc(a.id, name, at(), it.data.size) }
        if (a.kyc == "pending") a.kyc = "submitted"
        return mapOf("success" to true, "message" to "Uploaded ${files.size} document(s).")
    }

    // ── downline ──

    private fun member(m: Account) = mapOf("id" to m.id, "name" to m.name, "code" to "GT%04d".format(m.id), "mobile" to m.mobile,
        "city" to m.city, "balance" to m.balance, "active" to m.active)

    private fun downline(a: Account): Any {
        val list = accounts.filter { it.parent == a.id }
        return mapOf("data" to list.map(::member),
            "stats" to mapOf("total" to list.size, "active" to list.count { it.active }, "balance" to money(list.sumOf { it.balance })))
    }

    /** Transfer (into the member's wallet), reverse (back out of it) or toggle a member of this account's downline. */
    private fun moveFunds(r: Req, id: Int, action: String): Any {
        val a = auth(r)
        val m = accounts.find { it.id == id && it.parent == a.id } ?: throw Http(404, mapOf("message" to "Member not found."))
        if (action == "toggle") {
            m.active = !m.active
            return mapOf("success" to true, "message" to "${m.name} is now ${if (m.active) "active" else "inactive"}.", "active" to m.active)
        }
        val amount = r.d("amount")
        fun fail(msg: String) = mapOf("success" to false, "message" to msg, "member_balance" to m.balance)
        val (from, to) = if (action == "transfer") a to m else m to a
        return when {
            a.pin.isNullOrEmpty() || r.s("pin") != a.pin -> fail("Invalid PIN.")
            amount < 1 -> fail("The amount must be at least 1.")
            from.balance < amount -> fail("${from.name} has only ${rupee(from.balance)}.")
            else -> {
                move(from, -amount, "Fund moved to ${to.name}", r.opt("note"))
                move(to, amount, "Fund received from ${from.name}", r.opt("note"))
                mapOf("success" to true, "member_balance" to m.balance,
                    "message" to if (action == "transfer") "${rupee(amount)} added to ${m.name}." else "${rupee(amount)} debited from ${m.name}.")
            }
        }
    }
}
