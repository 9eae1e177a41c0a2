/*
 * Tests that Crypto decrypts AES-128-CBC segments in two ways. In the first, the key is passed to
 * the constructor and the IV is written in the EXT-X-KEY line. In the second, no IV is given and
 * the key is fetched from the stub server relative to the playlist base URL. A METHOD=NONE line
 * then clears the key.
 */
package au.com.eldezo.eldezo.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test

import stubserver.Media
import stubserver.StubServer

import java.io.ByteArrayInputStream
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoTest {

    @Test
    fun decryptsWithAnExplicitIvOrTheSegmentsSequenceNumber() {
        val key = ByteArray(16) { (it * 7).toByte() }
        val iv = ByteArray(16) { it.toByte() }
        val plain = ByteArray(1000) { (it % 251).toByte() }
        val encrypted = Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(plain)
        // ISO-8859-1 maps each byte from 0 to 255 to one character, so the string carries the key
        // bytes unchanged.
        val given = Crypto("https://video-cdn.example/v1031/", String(key, Charsets.ISO_8859_1))
        // The hex IV reads 00 through 0f, the same bytes as iv above.
        given.updateKeyString("#EXT-X-KEY:METHOD=AES-128,URI=\"given.key\",IV=0x000102030405060708090a0b0c0d0e0f")
        assertArrayEquals(plain, given.wrapInputStream(ByteArrayInputStream(encrypted)).readBytes())

        // no IV: the key is fetched relative to the playlist, each segment's IV is its sequence number
        StubServer.start()
        val fetched = Crypto("https://video-cdn.example/v1031/", null)
        fetched.updateKeyString("#EXT-X-KEY:METHOD=AES-128,URI=\"high.key\"")
        for (n in 0 until Media.SEGMENTS) {
            val stream = fetched.wrapInputStream(URL("https://video-cdn.example/v1031/high-$n.ts").openStream())
            assertArrayEquals(Media.segment("v1031", "high", n), stream.readBytes())
        }

        fetched.updateKeyString("#EXT-X-KEY:METHOD=NONE")
        assertFalse(fetched.hasKey())
    }
}
