// Stand-in for the pay server (a billing service, not rebuilt): answers GET /panduanzhifu/jiangzao.php on this
// machine with {"status":"unpaid"}; only a test's own call to markPaid() makes it answer "payed".
package payserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class PayServer {
    @Volatile
    private var status = "unpaid"
    val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/panduanzhifu/jiangzao.php") { exchange ->
            val body = "{\"status\":\"$status\"}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            requests.incrementAndGet()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun markPaid() {
        status = "payed"
    }

    fun stop() = server.stop(0)
}
