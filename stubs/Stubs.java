// Stand-ins for the three servers the app talks to, on 127.0.0.1, for the start in the README.
// Run: java stubs/Stubs.java PORT (from the project's root; no build needed).
//  - Licence server stand-in: POST /v1/licenses/activate and /v1/licenses/validate always refuse
//    with 403 and a JSON "error"; no key passes it.
//  - Checkout stand-in (a billing service): POST /v1/licenses/stripe/create-checkout-session makes
//    a session id of its own and answers {"checkoutUrl": ...} to a page here that says nothing was
//    paid. Nothing marks anything paid.
//  - Geo-IP replacement: GET /json/ looks the caller's address up in stubs/geoip.csv and answers its
//    latitude and longitude, or 404 with an error for an address the table lacks.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public class Stubs {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> table = Files.readAllLines(Path.of("stubs/geoip.csv"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/licenses/activate", ex -> refuse(ex));
        server.createContext("/v1/licenses/validate", ex -> refuse(ex));
        server.createContext("/v1/licenses/stripe/create-checkout-session", ex -> {
            String url = "http://127.0.0.1:" + port + "/checkout/" + UUID.randomUUID();
            send(ex, 200, "application/json", "{\"checkoutUrl\":\"" + url + "\"}");
        });
        server.createContext("/checkout/", ex -> send(ex, 200, "text/html; charset=utf-8",
                "<html><body><h1>Pago de prueba</h1><p>Sesi\u00f3n " + ex.getRequestURI().getPath().substring(10)
                        + ": no se ha cobrado nada y no se ha pagado ninguna licencia.</p></body></html>"));
        server.createContext("/json/", ex -> {
            InetAddress caller = ex.getRemoteAddress().getAddress();
            for (String line : table) {
                String[] f = line.split(",");
                if (line.startsWith("#") || f.length != 3 || !inRange(caller, f[0])) continue;
                send(ex, 200, "application/json", "{\"ip\":\"" + caller.getHostAddress()
                        + "\",\"latitude\":" + f[1].trim() + ",\"longitude\":" + f[2].trim() + "}");
                return;
            }
            send(ex, 404, "application/json", "{\"error\":\"Direccion " + caller.getHostAddress() + " no encontrada\"}");
        });
        server.start();
        System.out.println("Stand-ins listening on 127.0.0.1:" + port);
    }

    /** Whether address lies in the CIDR range ("a.b.c.d/n"). */
    static boolean inRange(InetAddress address, String cidr) throws IOException {
        String[] parts = cidr.trim().split("/");
        byte[] base = InetAddress.getByName(parts[0]).getAddress();
        byte[] addr = address.getAddress();
        if (base.length != addr.length) return false;
        int shift = addr.length * 8 - Integer.parseInt(parts[1]);
        return new BigInteger(1, base).shiftRight(shift).equals(new BigInteger(1, addr).shiftRight(shift));
    }

    static void refuse(HttpExchange ex) throws IOException {
        send(ex, 403, "application/json", "{\"error\":\"Servidor de licencias de prueba: no acepta ninguna clave.\"}");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
