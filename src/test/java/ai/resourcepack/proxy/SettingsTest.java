/*
 * Tests Settings.load, which reads config.yml from a folder into the mode, bind address, port and
 * public address. Checks the first-start copy of the bundled file, lenient parsing and the
 * defaults for an empty file.
 */
package ai.resourcepack.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path folder;

    @Test
    void theBundledConfigIsCopiedOnFirstStart() throws IOException {
        // The folder does not exist yet. Loading creates it, writes the bundled config and returns
        // that file's values.
        Settings settings = Settings.load(folder.resolve("rpe-proxy"));
        assertTrue(Files.isRegularFile(folder.resolve("rpe-proxy/config.yml")));
        assertEquals(new Settings(Settings.Mode.SERVE, "0.0.0.0", 8183, "http://127.0.0.1:8183"), settings);
    }

    @Test
    void modeInAnyCaseAndTrailingSlashes() throws IOException {
        Files.writeString(folder.resolve("config.yml"),
                "mode: ReLaY\nserve:\n  bind: 127.0.0.1\n  port: 9000\n  public-address: ' http://x:9000// '\n");
        assertEquals(new Settings(Settings.Mode.RELAY, "127.0.0.1", 9000, "http://x:9000"), Settings.load(folder));

        Files.writeString(folder.resolve("config.yml"), "mode: anything\n");
        // An unknown mode falls back to SERVE.
        assertEquals(Settings.Mode.SERVE, Settings.load(folder).mode());
    }

    @Test
    void anEmptyFileTakesTheDefaults() throws IOException {
        Files.writeString(folder.resolve("config.yml"), "");
        // An empty file gives the defaults, but with an empty public address.
        assertEquals(new Settings(Settings.Mode.SERVE, "0.0.0.0", 8183, ""), Settings.load(folder));
    }
}
