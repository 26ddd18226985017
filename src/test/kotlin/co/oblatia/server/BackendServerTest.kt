/*
 * An HTTP test of the in-process BackendServer covering sign-up and failing sign-ins, adding a
 * title to the library through GET /user, and the purchase after which the title's audio URL
 * answers once signed. call() sends raw HttpURLConnection requests and hands cookies back by hand.
 */
package co.oblatia.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class BackendServerTest {
    private val server = BackendServer()
    private var port = 0

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port; the port actually bound is read back for the
        // URLs.
        port = server.start(0).address.port
    }

    @After
    fun tearDown() = server.stop()

    private class Answer(val code: Int, val body: String, val cookies: List<String>) {
        fun json(): JsonObject = JsonParser.parseString(body).asJsonObject
    }

    private fun call(method: String, path: String, body: String? = null, type: String = "application/x-www-form-urlencoded", cookies: List<String> = emptyList()): Answer {
        val conn = URL("http://localhost:$port$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        // The app sends back each stored Set-Cookie string as it came.
        cookies.forEach { conn.addRequestProperty("Cookie", it) }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", type)
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws on getInputStream for codes of 400 and up, so the error stream
        // is read for those.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        // The error stream can be null, which leaves the body empty.
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        // Header names are matched without regard to case; the status line's null key matches
        // nothing.
        return Answer(conn.responseCode, text, conn.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten())
    }

    @Test
    fun aTitleAddedToTheLibraryComesBackInTheNextSync() {
        // A form with email and password but no username or facebook_id is a sign-up.
        val created = call("POST", "/session", "email=reader%40mail.example&password=pw1&firstname=Ann&lastname=Lee")
        assertEquals(200, created.code)
        val session = created.cookies.first { it.startsWith("session_id=") }

        assertEquals(401, call("POST", "/session", "username=reader%40mail.example&password=wrong").code)
        // A second sign-up with the same email is refused with 400.
        assertEquals(400, call("POST", "/session", "email=reader%40mail.example&password=x&firstname=A&lastname=B").code)
        assertEquals(401, call("GET", "/user").code)

        assertEquals(200, call("GET", "/user?addbook=103", cookies = listOf(session)).code)
        val library = call("GET", "/user", cookies = listOf(session)).json().getAsJsonArray("library")
        assertEquals(listOf(103L), library.map { it.asJsonObject.get("book_id").asLong })
        assertTrue(library[0].asJsonObject.getAsJsonArray("audio").size() > 0)

        // No purchase is accepted unless a test names its token.
        val refused = call("POST", "/androidsubscription", "{\"purchase_token\":\"t1\",\"plan_id\":\"p\"}", "application/json", listOf(session))
        assertEquals(403, refused.code)
        assertEquals("", call("GET", "/user", cookies = listOf(session)).json().get("policy").asString)
        server.acceptedPurchaseTokens.add("t1")
        val granted = call("POST", "/androidsubscription", "{\"purchase_token\":\"t1\",\"plan_id\":\"p\"}", "application/json", listOf(session)).json()
        // Keeps only the path of the audio URL, the part after the port.
        val audio = library[0].asJsonObject.getAsJsonArray("audio")[0].asJsonObject.get("url").asString.substringAfter("$port")
        assertEquals(403, call("GET", audio).code)
        // The policy, signature and user from the purchase answer go on as the Policy, Signature
        // and Key-Pair-Id query parameters.
        val signed = "$audio?Policy=${granted.get("policy").asString}&Signature=${granted.get("signature").asString}&Key-Pair-Id=${granted.get("user").asString}"
        assertEquals(200, call("GET", signed).code)
    }
}
