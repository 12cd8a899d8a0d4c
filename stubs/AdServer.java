// Stand-in for the ad server, which can't be had: java stubs/AdServer.java PORT ADS_FILE
// ADS_FILE holds one ad a line, its fields separated by tabs: id, title, text, pn, duration, positive, negative, AutoInstall.
// A load is answered with the ad at index popupId modulo the number of ads (0 when there are none);
// a click report, told by its popupid= or wallid=, is printed and answered with 1.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    static final String[] TAGS = {"id", "title", "text", "pn", "duration", "positive_", "negative_", "AutoInstall"};

    public static void main(String[] args) throws Exception {
        List<String> ads = Files.readAllLines(Path.of(args[1]));
        ads.removeIf(String::isBlank);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] field = pair.split("=", 2);
                query.put(field[0], field.length > 1 ? field[1] : "");
            }
            StringBuilder answer = new StringBuilder();
            if (query.containsKey("popupid") || query.containsKey("wallid")) {
                String id = query.containsKey("popupid") ? "popupid=" + query.get("popupid") : "wallid=" + query.get("wallid");
                System.out.println("click package=" + query.get("package") + " " + id);
                answer.append("1");
            } else if (ads.isEmpty()) {
                answer.append("0");
            } else {
                String[] fields = ads.get(Integer.parseInt(query.getOrDefault("popupId", "0")) % ads.size()).split("\t");
                answer.append("1");
                for (int i = 0; i < TAGS.length; i++)
                    answer.append("<").append(TAGS[i]).append(">").append(fields[i]).append("</").append(TAGS[i]).append(">");
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("ad server on http://127.0.0.1:" + args[0] + "/");
    }
}
