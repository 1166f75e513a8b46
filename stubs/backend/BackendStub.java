// Stand-in for the app's backend, which can't be had here: the JDK's HTTP server, tasks kept in
// memory, releases read from a folder of APK files whose names end in their version code
// (wardrobe-2.apk). Run: java stubs/backend/BackendStub.java PORT RELEASE_FOLDER
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class BackendStub {
    /** A try-on task: pending when made, done once fetched, or cancelled. */
    public static final class Task {
        final String id;
        public final byte[] image;
        public String status = "pending";
        public final List<String> sharedTo = new ArrayList<>();

        Task(String id, byte[] image) {
            this.id = id;
            this.image = image;
        }

        String json() {
            String result = status.equals("done") ? "/tasks/" + id + "/result" : "";
            return "{\"id\":\"" + id + "\",\"status\":\"" + status + "\",\"result\":\"" + result + "\"}";
        }
    }

    public final Map<String, Task> tasks = new ConcurrentHashMap<>();
    public final HttpServer server;
    private final File releases;

    public BackendStub(int port, File releases) throws IOException {
        this.releases = releases;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(Integer.parseInt(args[0]), new File(args[1]));
    }

    private static long versionCode(File apk) {
        return Long.parseLong(apk.getName().replaceAll("^.*?(\\d+)\\.apk$", "$1"));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = (exchange.getRequestURI().getPath() + "/" + exchange.getRequestMethod()).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Task task = tasks.get(path[2]);
        Object reply = null;
        if (path[1].equals("tasks") && path[2].equals("POST")) {
            task = new Task(String.valueOf(tasks.size() + 1), body);
            tasks.put(task.id, task);
            reply = task.json();
        } else if (path[1].equals("tasks") && task != null) {
            String action = path[3];
            if (action.equals("GET") && task.status.equals("pending")) {
                task.status = "done";
            } else if (action.equals("cancel") && task.status.equals("pending")) {
                task.status = "cancelled";
            } else if (action.equals("share") && task.status.equals("done")) {
                task.sharedTo.add(new String(body));
            }
            reply = action.equals("result") ? task.image : task.json();
        } else if (path[1].equals("releases")) {
            File[] apks = releases.listFiles((dir, name) -> name.matches(".*\\d\\.apk"));
            File newest = Stream.of(apks).max(Comparator.comparingLong(BackendStub::versionCode)).orElse(null);
            if (path[2].equals("latest")) {
                reply = newest == null ? "" : "{\"versionCode\":" + versionCode(newest) + ",\"path\":\"/releases/" + newest.getName() + "\"}";
            } else if (new File(releases, path[2]).isFile()) {
                reply = Files.readAllBytes(new File(releases, path[2]).toPath());
            }
        }
        byte[] bytes = reply instanceof String ? ((String) reply).getBytes() : (byte[]) reply;
        exchange.sendResponseHeaders(bytes == null ? 404 : bytes.length == 0 ? 204 : 200, bytes == null || bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes == null ? new byte[0] : bytes);
        exchange.close();
    }
}
