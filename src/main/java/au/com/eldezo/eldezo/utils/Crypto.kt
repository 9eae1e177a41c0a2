package au.com.eldezo.eldezo.utils

import java.io.InputStream
import java.math.BigInteger
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * HLS segment decryption (METHOD=AES-128: AES, CBC, PKCS7 padding). The key comes from the
 * #EXT-X-KEY URI, relative to the playlist's base URL, unless one is given; without an IV
 * attribute the IV is the segment's sequence number, counted from 0 in the order segments are
 * wrapped.
 */
class Crypto(private val baseUrl: String, private val key: String?) {

    private var keyUri: String? = null
    private var iv: ByteArray? = null
    private var keyBytes: ByteArray? = key?.toByteArray(Charsets.ISO_8859_1)
    private var sequence = 0L

    /**
     * Reads a line such as #EXT-X-KEY:METHOD=AES-128,URI="key.bin",IV=0x0123...; METHOD=NONE
     * turns decryption off.
     */
    fun updateKeyString(line: String) {
        val attributes = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").findAll(line.substringAfter(':'))
                .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
        if (attributes["METHOD"] != "AES-128") {
            keyUri = null
            keyBytes = null
            return
        }
        val uri = attributes["URI"]
        if (uri != keyUri) {
            keyUri = uri
            keyBytes = key?.toByteArray(Charsets.ISO_8859_1)
        }
        iv = attributes["IV"]?.let { BigInteger(it.substring(2), 16).toByteArray().takeLast(16).toByteArray() }
                ?.let { ByteArray(16 - it.size) + it }
    }

    fun hasKey(): Boolean = keyBytes != null || keyUri != null

    fun wrapInputStream(stream: InputStream): InputStream {
        val bytes = keyBytes ?: fetchKey().also { keyBytes = it }
        val segmentIv = iv ?: ByteArray(8) + BigInteger.valueOf(sequence).toByteArray().let { ByteArray(8 - it.size) + it }
        sequence++
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(bytes, "AES"), IvParameterSpec(segmentIv))
        return CipherInputStream(stream, cipher)
    }

    private fun fetchKey(): ByteArray {
        val uri = keyUri ?: ""
        return URL(if (uri.startsWith("http")) uri else baseUrl + uri).openStream().use { it.readBytes() }
    }
}
