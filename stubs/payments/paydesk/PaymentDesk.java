/*
 * Stand-in for the payment desk: the server behind the two public endpoints PaystackClient
 * calls, which cannot be reached from here. It opens checkouts for real (checks the fields,
 * makes and remembers a new reference, serves a checkout page of its own) but takes no money,
 * so every reference it knows answers unpaid. A test that needs a paid answer brings its own
 * responder.
 *
 * Start it with `java stubs/payments/paydesk/PaymentDesk.java 8099` and run the app with
 * -Dpayments.base=http://127.0.0.1:8099
 */
package paydesk;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentDesk {

    private static final String VERIFY = "/api/payments/verify-public/";
    private static final String CHECKOUT = "/checkout/";

    private PaymentDesk() { }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Serves on 127.0.0.1:port until the returned server is stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + port;
        // Each reference made here, with what it was opened for (as the verify answer's fields).
        Map<String, String> refs = new ConcurrentHashMap<>();

        s.createContext("/api/payments/init-public", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"ok\":false,\"message\":\"Use POST.\"}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            for (String k : new String[] {"kind", "email", "visitor"}) {
                if (field(body, k).isEmpty()) {
                    send(ex, 400, "{\"ok\":false,\"message\":\"The payment request has no " + k
                            + ". Nothing was charged.\"}");
                    return;
                }
            }
            String ref = "slg_" + UUID.randomUUID().toString().replace("-", "");
            String pack = field(body, "pack");
            refs.put(ref, "\"adfree\":" + "app_adfree".equals(field(body, "kind"))
                    + ",\"pack\":" + !pack.isEmpty() + ",\"pack_id\":\"" + pack + "\"");
            send(ex, 200, "{\"ok\":true,\"authorization_url\":\"" + base + CHECKOUT + ref
                    + "\",\"ref\":\"" + ref + "\"}");
        });

        s.createContext(VERIFY, ex -> {
            String ref = ex.getRequestURI().getPath().substring(VERIFY.length());
            String what = refs.get(ref);
            // No billing stands behind this desk, so a known reference is never paid.
            if (what == null) send(ex, 404, "{\"ok\":false,\"message\":\"Unknown reference.\"}");
            else send(ex, 200, "{\"ok\":true,\"data\":{\"ref\":\"" + ref
                    + "\",\"paid\":false,\"state\":\"pending\"," + what + "}}");
        });

        // The page authorization_url opens: it says what it is, since no payment can be made.
        s.createContext(CHECKOUT, ex -> {
            String ref = ex.getRequestURI().getPath().substring(CHECKOUT.length());
            if (!refs.containsKey(ref)) { send(ex, 404, "{\"ok\":false,\"message\":\"Unknown reference.\"}"); return; }
            byte[] page = ("<!doctype html><title>Checkout stand-in</title><h1>Checkout stand-in</h1>"
                    + "<p>Reference " + ref + ". This desk takes no payments, so the reference"
                    + " stays unpaid.</p>").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(page); }
        });

        s.start();
        return s;
    }

    /** A string field of a flat JSON object, still escaped; "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
