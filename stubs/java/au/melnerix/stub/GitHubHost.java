package au.melnerix.stub;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for GitHub's releases API and its release downloads (test side, not app code), computed from
 * stubs/data/releases.tsv (per repository: tag, date, asset names, asset size), read again on every request.
 * Endpoints, and the app code that reads each answer:
 *   api.github.com  GET /repos/{owner}/{name}/releases/latest   downloadTizenTube: {tag_name, published_at,
 *                   assets:[{name, size, browser_download_url}]}, the newest release of the repository; 404 without one
 *   github.com      GET /{owner}/{name}/releases/download/{tag}/{asset}   the asset: its size in bytes generated from
 *                   a seed of its repository, tag and name (so not a signed APK)
 */
final class GitHubHost implements StubServer.Host {
    static final List<String> NAMES = List.of("api.github.com", "github.com");

    private final File releases;

    GitHubHost(File data) {
        releases = new File(data, "releases.tsv");
    }

    @Override
    public void handle(Call c) throws IOException {
        String[] p = c.path.split("/");
        if (c.host.equals("api.github.com") && p.length == 6 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("latest")) {
            String repo = p[2] + "/" + p[3];
            String[] r = Data.table(releases).stream().filter(row -> row[0].equals(repo)).max(Comparator.comparing((String[] row) -> row[2])).orElse(null);
            if (r == null) { c.json(404, Json.obj("message", "Not Found")); return; }
            c.json(200, Json.obj("tag_name", r[1], "published_at", r[2] + "T00:00:00Z", "assets", Arrays.stream(r[3].split(","))
                    .map(a -> Json.obj("name", a, "size", Long.parseLong(r[4]),
                            "browser_download_url", "https://github.com/" + repo + "/releases/download/" + r[1] + "/" + a)).toList()));
            return;
        }
        // "", owner, name, releases, download, tag, asset
        if (c.host.equals("github.com") && p.length == 7 && p[3].equals("releases") && p[4].equals("download")) {
            String repo = p[1] + "/" + p[2];
            String[] r = Data.table(releases).stream()
                    .filter(row -> row[0].equals(repo) && row[1].equals(p[5]) && Arrays.asList(row[3].split(",")).contains(p[6])).findFirst().orElse(null);
            if (r == null) { c.json(404, Json.obj("error", "Not Found")); return; }
            byte[] bytes = new byte[Integer.parseInt(r[4])];
            new Random((repo + "/" + p[5] + "/" + p[6]).hashCode()).nextBytes(bytes);
            c.send(200, "application/vnd.android.package-archive", bytes);
            return;
        }
        c.json(404, Json.obj("message", "no stand-in for " + c.host + c.path));
    }
}
