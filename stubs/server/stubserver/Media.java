// Stands in for the media hosts: mp3, png, pdf and HLS bytes made here from the file names asked for.
package stubserver;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Builds every answer from the request path alone, where a host of stored files would return each
 * file's own bytes. Each PNG path gives a 64 by 64 square of one colour taken from the path's
 * hash, every PDF path gives the same blank page, and every known MP3 name gives the same silent
 * clip. PNG and PDF paths answer 200 even for file names the catalogue does not hold.
 */
public final class Media {
    public static final int SEGMENTS = 4;
    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    private Media() {}

    /** Answers a media path, or null (404) when the path or its file name is unknown. */
    static StubServer.Reply serve(String path, Predicate<String> known) {
        String[] p = path.substring(1).split("/");
        String last = p[p.length - 1];
        if (last.endsWith(".png")) return new StubServer.Reply(200, "image/png", png(path));
        if (last.endsWith(".pdf")) return new StubServer.Reply(200, "application/pdf", pdf());
        if (last.endsWith(".mp3")) {
            String name = last.substring(0, last.length() - 4);
            boolean high = name.startsWith("high-");
            name = name.replaceFirst("^(high|low)-", "");
            return known.test(name) ? new StubServer.Reply(200, "audio/mpeg", mp3(high)) : null;
        }
        if (p.length != 2 || !known.test(p[0])) return null;
        String f = p[0];
        if (last.equals(f + ".m3u8")) return text(master());
        if (last.equals("low.m3u8")) return text(mediaPlaylist("low", false));
        if (last.equals("high.m3u8")) return text(mediaPlaylist("high", true));
        if (last.equals("high.key")) return new StubServer.Reply(200, "application/octet-stream", key(f));
        if (last.matches("(low|high)-\\d+\\.ts")) {
            String variant = last.substring(0, last.indexOf('-'));
            int n = Integer.parseInt(last.substring(last.indexOf('-') + 1, last.length() - 3));
            if (n >= SEGMENTS) return null;
            byte[] seg = segment(f, variant, n);
            if (variant.equals("high")) seg = encrypt(seg, key(f), sequenceIv(n));
            return new StubServer.Reply(200, "video/mp2t", seg);
        }
        return null;
    }

    private static StubServer.Reply text(String s) {
        return new StubServer.Reply(200, "application/vnd.apple.mpegurl", s.getBytes(StandardCharsets.UTF_8));
    }

    static String master() {
        return "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\nhigh.m3u8\n";
    }

    /** Encrypted variant: one key line without an IV, so each segment's IV is its media sequence number. */
    static String mediaPlaylist(String variant, boolean encrypted) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int n = 0; n < SEGMENTS; n++) {
            if (encrypted && n == 0) b.append("#EXT-X-KEY:METHOD=AES-128,URI=\"high.key\"\n");
            b.append("#EXTINF:4.0,\n").append(variant).append('-').append(n).append(".ts\n");
        }
        return b.append("#EXT-X-ENDLIST\n").toString();
    }

    public static byte[] sequenceIv(int sequence) {
        byte[] iv = new byte[16];
        for (int i = 0; i < 4; i++) iv[15 - i] = (byte) (sequence >>> (8 * i));
        return iv;
    }

    /** The AES-128 key served at <fileName>/high.key. */
    public static byte[] key(String fileName) {
        return Arrays.copyOf(sha256("stub-key/" + fileName), 16);
    }

    /** Plain (unencrypted) bytes of one segment: 10 MPEG-TS packets with seeded payload. */
    public static byte[] segment(String fileName, String variant, int n) {
        // The payload is random bytes seeded from file, variant and number, so repeated requests
        // give identical bytes that carry no playable video.
        Random random = new Random((fileName + "/" + variant + "/" + n).hashCode());
        byte[] out = new byte[188 * 10];
        for (int i = 0; i < 10; i++) {
            int o = i * 188;
            out[o] = 0x47;
            out[o + 1] = (byte) (i == 0 ? 0x41 : 0x01);
            out[o + 2] = 0x00;
            out[o + 3] = (byte) (0x10 | (i & 0x0f));
            byte[] payload = new byte[184];
            random.nextBytes(payload);
            System.arraycopy(payload, 0, out, o + 4, 184);
        }
        return out;
    }

    static byte[] encrypt(byte[] plain, byte[] key, byte[] iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** About 5 s of silent MPEG-1 Layer III frames, mono 48 kHz, 64 kbit/s (high) or 32 kbit/s (low). */
    static byte[] mp3(boolean high) {
        return cache.computeIfAbsent(high ? "mp3-high" : "mp3-low", k -> {
            int frameSize = high ? 192 : 96; // 144 * bitrate / 48000
            byte[] out = new byte[frameSize * 208];
            for (int o = 0; o < out.length; o += frameSize) {
                out[o] = (byte) 0xFF;
                out[o + 1] = (byte) 0xFB;                       // MPEG-1, Layer III, no CRC
                out[o + 2] = (byte) ((high ? 5 : 1) << 4 | 1 << 2); // bitrate index, 48 kHz, no padding
                out[o + 3] = (byte) 0xC0;                       // mono
            }                                                   // side info and main data stay zero: silence
            return out;
        });
    }

    static byte[] png(String path) {
        return cache.computeIfAbsent(path, k -> {
            try {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(k.hashCode() & 0xFFFFFF));
                g.fillRect(0, 0, 64, 64);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A blank one-page PDF. */
    static byte[] pdf() {
        return cache.computeIfAbsent("pdf", k -> {
            String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                    "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>"};
            StringBuilder b = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
            for (int i = 0; i < objects.length; i++) {
                xref.append(String.format("%010d 00000 n \n", b.length()));
                b.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
            }
            int start = b.length();
            b.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
            return b.toString().getBytes(StandardCharsets.US_ASCII);
        });
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
