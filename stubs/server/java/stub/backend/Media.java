// Placeholder media for the stub backend, a stand-in for the app's backend written for tests and
// local runs: every /media/... URL in the seed data is answered here with generated content.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Media {
    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    private Media() {
    }

    /** Answers /media/<kind>/<name>.<ext>: png image, html page, wav audio or mp4 video. */
    static void send(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = switch (ext) {
            case "png" -> "image/png";
            case "html" -> "text/html; charset=utf-8";
            case "wav" -> "audio/wav";
            case "mp4" -> "video/mp4";
            default -> null;
        };
        if (type == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = cache.computeIfAbsent(path, k -> switch (ext) {
            case "png" -> png(k.hashCode());
            case "html" -> html(name.substring(0, name.length() - 5));
            case "wav" -> wav();
            default -> mp4();
        });
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** A 48x48 PNG of one colour, the hue picked from the path so images differ. */
    private static byte[] png(int seed) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((seed & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] html(String title) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>Placeholder page from the stub backend.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Half a second of silence: 8 kHz, mono, 8-bit PCM. */
    private static byte[] wav() {
        int samples = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);          // PCM
        le(out, 1, 2);          // mono
        le(out, 8000, 4);       // sample rate
        le(out, 8000, 4);       // byte rate
        le(out, 1, 2);          // block align
        le(out, 8, 2);          // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, samples, 4);
        for (int i = 0; i < samples; i++)
            out.write(128);     // 8-bit silence
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >>> (8 * i));
    }

    /** A track-less MP4 (ftyp + moov/mvhd) one second long: a well-formed container with nothing to play. */
    private static byte[] mp4() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(512);
            out.writeBytes("isommp41");
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);                // version and flags
            out.writeInt(0);                // creation time
            out.writeInt(0);                // modification time
            out.writeInt(1000);             // time scale
            out.writeInt(1000);             // duration
            out.writeInt(0x00010000);       // rate 1.0
            out.writeShort(0x0100);         // volume 1.0
            out.write(new byte[10]);        // reserved
            for (int m : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000})
                out.writeInt(m);            // unity matrix
            out.write(new byte[24]);        // pre-defined
            out.writeInt(1);                // next track id
            return buf.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
