// Stub backend endpoints: the coverage tile server (MCCCollectTileServer) that the coverage map's
// 2G, 3G and 4G overlays fetch their tiles from.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves /MCCCollectTileServer/tiles/&lt;operator&gt;/&lt;2G|3G|4G&gt;_MCC/&lt;quadkey&gt;: for a valid
 * quadkey (one digit 0 to 3 per zoom level) a plain 256 x 256 PNG in the technology's colour,
 * and 404 for anything else. It keeps the paths it was asked for.
 */
public final class TileEndpoints {
    private static final Pattern TILE_PATH = Pattern.compile("/MCCCollectTileServer/tiles/\\d+/([234]G)_MCC/([0-3]{1,23})");
    private static final Map<String, Color> COLOURS = Map.of(
            "2G", new Color(0xE5, 0x39, 0x35), "3G", new Color(0xFB, 0x8C, 0x00), "4G", new Color(0x43, 0xA0, 0x47));
    private static final Map<String, byte[]> TILES = new ConcurrentHashMap<>();
    private static final List<String> REQUESTED = new ArrayList<>();

    private TileEndpoints() {
    }

    static void register() {
        StubBackend.handle("/MCCCollectTileServer/tiles/", TileEndpoints::tile);
    }

    /** The tile paths asked for so far, oldest first. */
    public static List<String> requested() {
        synchronized (REQUESTED) {
            return new ArrayList<>(REQUESTED);
        }
    }

    private static void tile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (REQUESTED) {
            REQUESTED.add(path);
        }
        Matcher matcher = TILE_PATH.matcher(path);
        if (!matcher.matches()) {
            StubBackend.respond(exchange, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubBackend.respond(exchange, 200, "image/png", TILES.computeIfAbsent(matcher.group(1), TileEndpoints::png));
    }

    /** A 256 x 256 PNG all in the technology's colour. */
    private static byte[] png(String technology) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int rgb = COLOURS.get(technology).getRGB();
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
