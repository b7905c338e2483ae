/*
 * Stand-in time server for this machine, since no real one can be reached here: answers NTP on
 * UDP 127.0.0.1:123 and any HTTPS GET on 127.0.0.1:443 with a Date header, both from this
 * machine's clock shifted by skewMs. The HTTPS side uses the key store that javax.net.ssl.keyStore
 * names (made by the build). Not part of the app.
 */
package stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLServerSocketFactory
import kotlin.concurrent.thread

class TimeServerStub(private val skewMs: Long, ntp: Boolean = true, https: Boolean = true) : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val udp = if (ntp) DatagramSocket(InetSocketAddress(loopback, 123)) else null
    private val tcp: ServerSocket? =
        if (https) SSLServerSocketFactory.getDefault().createServerSocket(443, 50, loopback) else null

    init {
        udp?.let { socket -> thread(isDaemon = true) { runCatching { while (true) answerNtp(socket) } } }
        tcp?.let { socket -> thread(isDaemon = true) { runCatching { while (true) answerHttps(socket) } } }
    }

    private fun serverTime() = System.currentTimeMillis() + skewMs

    private fun answerNtp(socket: DatagramSocket) {
        val request = DatagramPacket(ByteArray(48), 48)
        socket.receive(request)
        val reply = ByteArray(48)
        reply[0] = 0x24 // LI 0, version 4, mode 4 (server)
        reply[1] = 1 // stratum 1
        System.arraycopy(request.data, 40, reply, 24, 8) // originate = client's transmit time
        val now = serverTime()
        writeTimestamp(reply, 32, now)
        writeTimestamp(reply, 40, now)
        socket.send(DatagramPacket(reply, 48, request.socketAddress))
    }

    /** Seconds since 1900 and a 32-bit binary fraction, big-endian. */
    private fun writeTimestamp(buffer: ByteArray, offset: Int, unixMs: Long) {
        val seconds = unixMs / 1000 + 2208988800L
        val fraction = (unixMs % 1000) * 0x100000000L / 1000
        for (i in 0..3) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    /** The reply is written by hand, since the JDK's HttpsServer puts the real time in Date. */
    private fun answerHttps(server: ServerSocket) {
        val client = server.accept()
        thread(isDaemon = true) {
            runCatching {
                client.use {
                    val input = it.getInputStream().bufferedReader()
                    while (!input.readLine().isNullOrEmpty()) Unit
                    val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("GMT") }
                        .format(Date(serverTime()))
                    it.getOutputStream().write(
                        "HTTP/1.1 204 No Content\r\nDate: $date\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .toByteArray()
                    )
                }
            }
        }
    }

    override fun close() {
        udp?.close()
        tcp?.close()
    }
}
