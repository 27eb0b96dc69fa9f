/*
 * Exercises, one by one under Robolectric, pieces the connect jobs depend on, each fed a hand-made
 * input and checked on its direct result. The parser test builds its replies with the stub back
 * end's BackendServer.encode, so it holds only while encode and ResponseParser.onParse stay
 * inverses. The profile test works on the shared ProfileManager store, so it compares counts taken
 * before and after rather than fixed sizes.
 */
package com.dornero.vpn.free

import android.widget.FrameLayout
import android.widget.ProgressBar
import backend.BackendServer
import com.dornero.vpn.free.adapter.TrafficAdapter
import com.dornero.vpn.free.bean.CountryX
import com.dornero.vpn.free.bean.Response
import com.dornero.vpn.free.net.ResponseParser
import com.dornero.vpn.free.ui.fragment.composeProfile
import com.dornero.vpn.free.utils.PingUtils
import com.github.shadowsocks.database.ProfileManager
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the connect jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun pingTimeIsReadFromPingsSummaryAndStaysUnsetWithoutReplies() = runBlocking {
        // A loopback address answers the ping, so delayTime must come back positive; an empty host
        // gets no reply and delayTime must stay null.
        val answering = CountryX("1", "127.0.0.1", "Local")
        PingUtils.getPingTime(answering)
        assertTrue(answering.delayTime!! > 0)
        val silent = CountryX("1", "", "Nowhere")
        PingUtils.getPingTime(silent)
        assertNull(silent.delayTime)
    }

    /**
     * okhttp's builder refuses to build without a request, protocol, code and message, so each is
     * set even where onParse ignores it.
     */
    private fun reply(code: Int, body: String) = okhttp3.Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/").build())
        .protocol(Protocol.HTTP_1_1).code(code).message("").body(body.toResponseBody()).build()

    @Test
    fun responseParserDecodesTheReorderedBase64AndTurnsFailuresIntoTheirStatus() {
        // Base64 texts of lengths 24, 26 and 27: tails of 0, 2 and 3 characters
        listOf("[\"a\",1,{\"b\":2}]", "{\"limb\":[1,2,3,4]}x", "{\"country\":[\"US\"]}").forEach {
            // Worked order of encode: a 26-character Base64 text has a tail of 2 and parts of 6,
            // so characters 12–17, 18–23, 6–11, 0–5, then 24–25 are sent.
            assertEquals(Response(0, it), ResponseParser().onParse(reply(200, "{\"t\":\"${BackendServer.encode(it)}\"}")))
        }
        // A JSON reply without a t field still counts as success, code 0, with an empty body.
        assertEquals(Response(0, ""), ResponseParser().onParse(reply(200, "{}")))
        // A 404 status comes back as the code itself, body empty.
        assertEquals(Response(404, ""), ResponseParser().onParse(reply(404, "")))
        // An unparseable body keeps the HTTP status 200 as the code, not 0, so callers can tell it
        // from success.
        assertEquals(Response(200, ""), ResponseParser().onParse(reply(200, "not json")))
    }

    @Test
    fun composeProfileReusesTheProfileOfTheSameHost() {
        val first = composeProfile("127.0.0.9", "Here")
        // Counted after the first profile exists: a second call on the same host must add none and
        // only rename it.
        val count = ProfileManager.allProfiles!!.size
        val again = composeProfile("127.0.0.9", "There")
        assertEquals(first.id, again.id)
        assertEquals("There", ProfileManager.getProfile(first.id)!!.name)
        assertEquals(count, ProfileManager.allProfiles!!.size)
        // Another host gets its own id.
        assertTrue(composeProfile("127.0.0.10", "Other").id != first.id)
    }

    @Test
    fun chartBarsScaleUpTo300KbPerSecond() {
        // Expected bars in order: negative and zero give 0, 512 gives 50 while 1024 gives 0, 150
        // KB gives 50, 300 KB and anything above give 100.
        val rates = arrayListOf(-5L, 0L, 512L, 1024L, 150L * 1024, 300L * 1024, 5L * 1024 * 1024)
        val adapter = TrafficAdapter(rates)
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val bars = rates.indices.map { position ->
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, position)
            val bar = holder.itemView.findViewById<ProgressBar>(R.id.progress)
            // Read as a percentage of max, so the check holds whatever max the layout sets.
            bar.progress * 100 / bar.max
        }
        assertEquals(listOf(0, 0, 50, 0, 50, 100, 100), bars)
    }
}
