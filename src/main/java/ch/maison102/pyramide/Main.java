package ch.maison102.pyramide;

import java.util.List;

/** Point d'entrée : démarre le serveur (port en premier argument, 8102 par défaut) jusqu'à l'arrêt du processus. */
public final class Main {
    public static void main(String[] args) throws Exception {
        int port = new GameServer(List.of("Joueur 1", "Joueur 2")).start(args.length > 0 ? Integer.parseInt(args[0]) : 8102);
        System.out.println("pyramide " + BuildInfo.VERSION + " \u00e9coute sur le port " + port);
        // Le fil d'écoute est un démon : ce fil-ci garde la JVM en vie.
        Thread.currentThread().join();
    }
}
