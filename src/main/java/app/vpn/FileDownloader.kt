/*
 * Downloads a URL fully into memory and fails if the server reports a non-2xx status or sends more
 * bytes than the caller announced. The whole download runs on the calling thread.
 */
package app.vpn

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Downloads files over HTTP into memory.
 */
object FileDownloader {

    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    @JvmField @Volatile var latestUpdate: UpdateManifest? = null
    @JvmField @Volatile var busy = false

    @JvmStatic fun downloadBytes(url: String, expectedSize: Long): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "example-android/0.7.1")
            // A non-2xx status throws IllegalStateException before any of the body is read.
            check(connection.responseCode in 200..299) { "server returned ${connection.responseCode}" }

            connection.inputStream.use { input ->
                // Reject a body larger than the announced size.
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // With expectedSize 100,000, a first read of 65,536 passes. A second read of
                    // 40,000 brings the total to 105,536, so it throws before those bytes are
                    // written. Bodies shorter than announced are accepted.
                    check(total <= expectedSize) { "the download is larger than announced" }
                    out.write(buffer, 0, read)
                }
                // Returning from inside use closes the stream first, and then the finally block
                // disconnects.
                return out.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }
}
