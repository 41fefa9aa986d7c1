/*
 * Holds the version string that the plugin annotation reads.
 */
package ai.resourcepack.proxy;

/** The plugin's version, in a class of its own. */
final class BuildInfo {

    static final String VERSION = "0.1.1";

    private BuildInfo() {}
}
