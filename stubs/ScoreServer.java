// Stand-in for the online score service that SpriteSheet's client calls post to, which can't be had
// here: users, high scores and ratings, kept in memory. It reads the requests as SpriteSheet.openRequest
// and each call write them and answers in the layout that readResponse and the calls read.
// Run: java stubs/ScoreServer.java [port]   (default 8123, on the loopback address)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final Map<String, Integer> users = new HashMap<>();
    private static final Map<Integer, List<Object[]>> scores = new HashMap<>();
    private static final Map<Integer, Integer> ratings = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        int status = 200;
        try {
            if (in.readInt() != 90001) {
                throw new IOException("not a request");
            }
            String user = in.readUTF();
            int device = in.readInt();
            int game = in.readInt();
            in.readUTF();
            in.readInt();
            int id = in.readInt();
            String command = in.readUTF();
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF(command);
            out.writeInt(id);
            switch (command) {
            case "REGISTERUSER": {
                String name = in.readUTF();
                boolean taken = users.containsKey(name);
                if (!taken) {
                    users.put(name, device);
                }
                out.writeInt(taken ? 0 : 1);
                out.writeUTF(taken ? "name taken" : "registered " + name);
                break;
            }
            case "LookupUserProp": {
                Integer known = users.get(in.readUTF());
                out.writeInt(known == null ? 0 : 1);
                out.writeUTF(known == null ? "" : "device " + known);
                break;
            }
            case "addHighScore": {
                int scoreGame = in.readInt();
                String name = in.readUTF();
                int value;
                try {
                    value = Integer.parseInt(in.readUTF().trim());
                } catch (NumberFormatException e) {
                    out.writeInt(-1);
                    out.writeUTF("not a score");
                    break;
                }
                List<Object[]> list = scores.computeIfAbsent(scoreGame, g -> new ArrayList<>());
                list.add(new Object[] {name, value, user});
                list.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
                int rank = 1;
                for (Object[] row : list) {
                    rank += (Integer) row[1] > value ? 1 : 0;
                }
                out.writeInt(rank);
                out.writeUTF("rank " + rank);
                break;
            }
            case "getHighScore": {
                int scoreGame = in.readInt();
                int start = in.readInt();
                String mode = in.readUTF();
                List<Object[]> list = scores.get(scoreGame);
                if (list == null) {
                    out.writeInt(-1);
                    break;
                }
                int count = Math.max(0, list.size() - start);
                out.writeInt(count);
                out.writeUTF("High scores " + mode);
                out.writeInt(scoreGame);
                out.writeInt(list.size());
                out.writeInt(start);
                out.writeInt(count);
                for (int i = start; i < list.size(); i++) {
                    Object[] row = list.get(i);
                    out.writeInt(i + 1);
                    out.writeUTF((String) row[0]);
                    out.writeInt((Integer) row[1]);
                    out.writeUTF((String) row[2]);
                }
                break;
            }
            case "RATEGAME": {
                in.readInt();
                out.writeInt(ratings.merge(game, 1, Integer::sum));
                break;
            }
            default:
                status = 400;
            }
        } catch (IOException e) {
            status = 400;
        }
        byte[] bytes = status == 200 ? body.toByteArray() : new byte[0];
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
