/*
 * Lets an upload report progress while sending the wrapped body unchanged. writeTo routes the
 * body's bytes through a counting sink, which adds each chunk's size and calls onProgress with the
 * running count and contentLength.
 */
package com.ralrofen.common.net.request

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/** Sends [body] as it is, telling [onProgress] the bytes written so far and the whole length. */
class RequestProgressBody(
    private val body: RequestBody,
    private val onProgress: ((written: Long, total: Long) -> Unit)? = null
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: okio.Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                onProgress?.invoke(written, total)
            }
        }
        // The buffer sends data to the counting sink in chunks, so onProgress fires once per chunk
        // rather than once per small write.
        val buffered = (counting as Sink).buffer()
        body.writeTo(buffered)
        // Without this flush the end of the body could stay in the local buffer, never reaching
        // sink or the last progress call.
        buffered.flush()
    }
}
