package ch.maison102.pyramide;

/** Version du jeu, lue par les réponses du serveur. */
final class BuildInfo {
    /**
     * This is sent as "version" in the /api/ping reply.
     */
    static final String VERSION = "2.7.0";

    private BuildInfo() {}
}
