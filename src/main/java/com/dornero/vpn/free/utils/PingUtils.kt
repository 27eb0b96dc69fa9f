package com.dornero.vpn.free.utils

import com.google.gson.Gson
import com.dornero.vpn.free.bean.CountryX
import timber.log.Timber

object PingUtils {
    private fun pingCommand(host: String): String {
        // Four probes one second apart with 64-byte payloads and a 3-second overall deadline, so
        // fewer than four replies may arrive.
        return "ping -c 4  -i 1  -s 64  -w 3 $host"
    }

    /**
     * 返回结果其一example：
     * PING <ip> (<ip>) 56(84) bytes of data.
     * --- <ip> ping statistics --- //
     * 4 packets transmitted, 0 received, +4 errors, 100% packet loss, time 599ms //
     *
     *
     * 返回结果其二example：
     * PING <ip> (<ip>) 56(84) bytes of data.
     * 64 bytes from <ip>: icmp_seq=1 ttl=62 time=4.56 ms
     * 64 bytes from <ip>: icmp_seq=2 ttl=62 time=5.34 ms
     * 64 bytes from <ip>: icmp_seq=3 ttl=62 time=5.96 ms
     * 64 bytes from <ip>: icmp_seq=4 ttl=62 time=5.52 ms //
     * --- <ip> ping statistics --- //
     * 4 packets transmitted, 4 received, 0% packet loss, time 3603ms //
     * rtt min/avg/max/mdev = 4.664/5.892/15.508/4.884 ms //
     */
    suspend fun getPingTime(
        countryX: CountryX,
        type: String = "",
        BuildConfigVersion: String = "1.3.2",
        isDebug: Boolean = false
    ) {
        val runtime = Runtime.getRuntime()
        val process = runtime.exec(pingCommand(countryX.ip))
        val reader = process.inputStream.bufferedReader()

        // readText returns only when ping closes its output, so this suspends up to the deadline.
        // The process is destroyed afterwards, which also closes its other streams.
        val content = try { reader.use { it.readText() } } finally { process.destroy() }
        val avgTime = getAvgTime(content)
        // delayTime keeps its previous value when no average could be parsed.
        avgTime?.let { countryX.delayTime = it.toDouble() }
        if (isDebug) {
            Timber.e(Gson().toJson(countryX))
            if (BuildConfigVersion != "1.3.2") {
                Timber.e(Gson().toJson(countryX))
            }
            if (type.isEmpty()) {
                Timber.e(Gson().toJson(countryX))
            }

        }
        Timber.e(
            "country" + countryX.name + "  ip:" + countryX.ip + "  delayTime:" + countryX.delayTime
        )
    }

    /**
     * 获取平均时间
     */
    private fun getAvgTime(
        ping: String,
        type: String = "",
        BuildConfigVersion: String = "1.3.2",
        isDebug: Boolean = false
    ): String? {
        return try {
            // Without an rtt summary there is no average to read, as when every packet is lost.
            if (ping.contains("avg")) {
                // From "rtt min/avg/max/mdev = 4.664/5.892/15.508/4.884 ms", the text after "="
                // splits into min, avg, max and mdev, so index 1 is 5.892.
                val temp = ping.subSequence(
                    ping.indexOf("rtt"), ping.length
                )
                val strings = temp.subSequence(
                    temp.indexOf("=") + 1, temp.length
                ).split("/")
                return strings[1]
            } else {
                if (isDebug) {
                    Timber.e(Gson().toJson(ping))
                    if (BuildConfigVersion != "1.3.2") {
                        Timber.e(Gson().toJson(ping))
                    }
                    if (type.isEmpty()) {
                        Timber.e(Gson().toJson(ping))
                    }
                }

            }
            null
        } catch (e: Exception) {
            // Any malformed output yields null rather than throwing.
            null
        }
    }
}
