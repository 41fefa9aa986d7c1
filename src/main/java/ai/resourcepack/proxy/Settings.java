/*
 * Loads the mode and the serve settings from config.yml in the given folder, first copying the
 * bundled default there when no such file exists. The YAML is read as nested maps, and anything
 * that is not a map at the top level or under "serve" counts as empty, so every setting falls back
 * to its default.
 */
package ai.resourcepack.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The mode and the little config it needs.
 *
 * <p>SERVE stores the packs the servers send and answers players with this
 * proxy's own address. RELAY forwards the link the server sent.
 */
public record Settings(Mode mode, String bind, int port, String publicAddress) {

    public enum Mode {
        SERVE,
        RELAY
    }

    @SuppressWarnings("unchecked")
    public static Settings load(Path folder) throws IOException {
        Path file = folder.resolve("config.yml");
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(folder);
            try (InputStream in = Settings.class.getResourceAsStream("/config.yml")) {
                Files.copy(in, file);
            }
        }
        Map<String, Object> root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            // An empty file, or one whose top level is a list or a scalar, gives an empty map
            // rather than an error.
            root = loaded instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        }
        // Case and surrounding spaces are ignored, so " Relay " becomes "RELAY"; any other value
        // selects SERVE.
        String mode = String.valueOf(root.getOrDefault("mode", "serve")).trim().toUpperCase(Locale.ROOT);
        Map<String, Object> serve = root.get("serve") instanceof Map<?, ?> map
                ? (Map<String, Object>) map : Map.of();
        String address = String.valueOf(serve.getOrDefault("public-address", "")).trim();
        // Every trailing slash is stripped, so "host:8183//" ends as "host:8183".
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        // The port is used only when YAML parses it as a number; a quoted "9000" is a string and
        // falls back to 8183.
        return new Settings(
                mode.equals("RELAY") ? Mode.RELAY : Mode.SERVE,
                String.valueOf(serve.getOrDefault("bind", "0.0.0.0")),
                serve.get("port") instanceof Number n ? n.intValue() : 8183,
                address
        );
    }
}
