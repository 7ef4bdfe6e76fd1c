// Stand-in du serveur du site https://streaming.example pour les tests et les essais, sur 127.0.0.1.
// GET sert les fichiers du dossier donné (description de mise à jour, APK, vidéos), 404 s'il manque ;
// POST range chaque corps reçu (rapport de crash) dans ce dossier sous post-*.json et répond 201.
// Lancement : java stubs/SiteServer.java <dossier> [port] ; il écrit « port N » une fois prêt.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SiteServer {
    public static void main(String[] args) throws Exception {
        Path root = new File(args[0]).getCanonicalFile().toPath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", ex -> {
            try (ex) {
                if ("POST".equals(ex.getRequestMethod())) {
                    try (InputStream in = ex.getRequestBody()) {
                        Files.write(Files.createTempFile(root, "post-", ".json"), in.readAllBytes());
                    }
                    ex.sendResponseHeaders(201, -1);
                    return;
                }
                Path f = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                if (!f.startsWith(root) || !Files.isRegularFile(f)) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.sendResponseHeaders(200, Files.size(f));
                try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }
}
