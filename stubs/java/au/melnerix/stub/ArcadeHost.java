package au.melnerix.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the arcade part of the app's backend (test side, not app code): BackendHost hands it the paths under
 * /api/roms and /api/cores. Every answer is computed from stubs/data/arcade.tsv (the ROM library: system, file, size,
 * cover, title; the emulator cores: core, ABIs, size). ROM and core files are placeholder bytes generated from their
 * names, as long as the data says; a cover is a solid colour from a hash of its name. Every request needs a session
 * with the arcade feature (BackendHost.entitled: 403 {error:"feature_off", feature:"arcade"} without it).
 * Endpoints, and the app code that reads each answer:
 *   GET /api/roms                         ServerRoms.list: {games:[{system, file, title, cover}]}
 *   GET /api/roms/file?system=&file=      ServerRoms.fetch (a ROM, or a cover for BoxArt.url): the file's bytes
 *   GET /api/cores/file?abi=&core=        installArcade: lib{core}_libretro_android.so for that ABI; 404 for a core
 *                                         or ABI the data does not list
 */
final class ArcadeHost implements StubServer.Host {
    record Rom(String system, String file, int bytes, String cover, String title) {}
    record Core(String core, List<String> abis, int bytes) {}

    private final File file;
    private final BackendHost backend;

    ArcadeHost(File data, BackendHost backend) {
        file = new File(data, "arcade.tsv");
        this.backend = backend;
    }

    @Override
    public void handle(Call c) throws IOException {
        if (backend.entitled(c, "arcade") == null) return;
        switch (c.method + " " + c.path) {
            case "GET /api/roms" -> {
                List<Object> games = new ArrayList<>();
                for (Rom r : roms()) games.add(Json.obj("system", r.system, "file", r.file, "title", r.title, "cover", r.cover));
                c.json(200, Json.obj("games", games));
            }
            case "GET /api/roms/file" -> {
                String system = c.query.getOrDefault("system", ""), name = c.query.getOrDefault("file", "");
                for (Rom r : roms()) {
                    if (!r.system.equals(system)) continue;
                    if (r.file.equals(name)) { c.send(200, "application/octet-stream", bytes(system + "/" + name, r.bytes)); return; }
                    if (name.equals(r.cover)) { cover(c, system + "/" + name); return; }
                }
                c.json(404, Json.obj("error", "no file " + name + " for " + system));
            }
            case "GET /api/cores/file" -> {
                String core = c.query.getOrDefault("core", ""), abi = c.query.getOrDefault("abi", "");
                Core k = cores().stream().filter(x -> x.core.equals(core) && x.abis.contains(abi)).findFirst().orElse(null);
                if (k == null) c.json(404, Json.obj("error", "no core " + core + " for " + abi));
                else c.send(200, "application/octet-stream", bytes(abi + "/" + core, k.bytes));
            }
            default -> c.json(404, Json.obj("error", "no stand-in for " + c.method + " " + c.path));
        }
    }

    private List<Rom> roms() {
        return Data.table(file).stream().filter(r -> r[0].equals("rom") && r.length >= 6)
            .map(r -> new Rom(r[1], r[2], Integer.parseInt(r[3]), r[4].equals("-") ? null : r[4], r[5])).toList();
    }

    private List<Core> cores() {
        return Data.table(file).stream().filter(r -> r[0].equals("core") && r.length >= 4)
            .map(r -> new Core(r[1], Arrays.asList(r[2].split(",")), Integer.parseInt(r[3]))).toList();
    }

    /** [n] placeholder bytes, the same every time for the same [name]. */
    private static byte[] bytes(String name, int n) {
        byte[] b = new byte[n];
        new Random(name.hashCode()).nextBytes(b);
        return b;
    }

    /** A 320x180 box-art picture in one colour from a hash of [name]. */
    private static void cover(Call c, String name) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.55f, 0.6f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        WeatherHost.png(c, img);
    }
}
