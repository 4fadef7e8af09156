/*
 * Starts and confirms payments against the server at BASE. init posts a JSON body and expects an
 * authorization URL plus a reference; verify and verifyDetailed fetch the status for that
 * reference. Each public call runs blocking HttpURLConnection work on a new named thread, then
 * posts its callback through the main-looper Handler UI, so callbacks run on the main thread. Any
 * exception becomes an error or unpaid result, and readAll reads the error stream for status 400
 * and above so server messages can still be parsed.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/* Client for the payment server's public init and verify endpoints.
   Each call runs on its own thread; callbacks are posted to the main thread. */
public final class PaystackClient {

    /** Read once per process; the system property points runs and tests at another server. */
    private static final String BASE = System.getProperty("payments.base", "https://payments.example");
    /**
     * Bound to the main looper at class load; every callback below is posted through it rather
     * than run on the worker thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public interface InitCallback { void onReady(String authUrl, String reference); void onError(String msg); }
    public interface VerifyCallback { void onResult(boolean paid, String state, String message); }

    private PaystackClient(){}

    /** Start the ad-free purchase. */
    public static void initAdFree(String email, String visitor, InitCallback cb){
        // A null packId keeps the "pack" key out of the request body.
        init("app_adfree", email, visitor, null, cb);
    }

    /** Start a sound-pack purchase for a pack id. */
    public static void initPack(String email, String visitor, String packId, InitCallback cb){
        init("app_pack", email, visitor, packId, cb);
    }

    private static void init(String kind, String email, String visitor, String packId,
                             InitCallback cb){
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                JSONObject body = new JSONObject();
                body.put("kind", kind);
                body.put("email", email);
                body.put("visitor", visitor);
                body.put("source", "drumpad-app");
                if (packId != null) body.put("pack", packId);
                URL url = new URL(BASE + "/api/payments/init-public");
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                // Each timeout is 12 seconds; a timeout throws and ends in the catch with the
                // connection message.
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Accept", "application/json");
                c.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
                int code = c.getResponseCode();
                // Statuses of 400 and above read the error stream; a body that is not JSON throws
                // in the next line and is reported as an unreachable desk.
                String text = readAll(c, code >= 400);
                JSONObject out = new JSONObject(text);
                // Success needs status 200 and an "ok" that is not false (a missing "ok" counts as
                // true). Fields may sit under "data" or at the top level, and the reference comes
                // from "ref", falling back to "reference".
                if (code == 200 && out.optBoolean("ok", true)) {
                    JSONObject data = out.optJSONObject("data");
                    if (data == null) data = out;
                    String auth = data.optString("authorization_url", "");
                    String ref = data.optString("ref", data.optString("reference", ""));
                    if (!auth.isEmpty() && !ref.isEmpty()) {
                        UI.post(() -> cb.onReady(auth, ref));
                        return;
                    }
                }
                // The message comes from the top-level "message", else error.message, else the
                // generic text below.
                String msg = out.optString("message", out.optJSONObject("error") != null
                        ? out.optJSONObject("error").optString("message", "") : "");
                UI.post(() -> cb.onError(msg.isEmpty()
                        ? "The payment desk could not start that payment. Nothing was charged, please try again." : msg));
            } catch (Throwable t) {
                UI.post(() -> cb.onError("The payment desk could not be reached. Check your connection and try again; nothing was charged."));
            } finally {
                if (c != null) c.disconnect();
            }
        }, "paystack-init").start();
    }

    /** Confirm a reference against the server. Paid only when the charge is
        settled and grants ad-free or a pack. */
    public static void verify(String reference, VerifyCallback cb){
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                // Encoding keeps a reference with characters like '/' or spaces inside one path
                // segment.
                URL url = new URL(BASE + "/api/payments/verify-public/"
                        + URLEncoder.encode(reference, "UTF-8"));
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                c.setRequestProperty("Accept", "application/json");
                int code = c.getResponseCode();
                String text = readAll(c, code >= 400);
                JSONObject out = new JSONObject(text);
                JSONObject data = out.optJSONObject("data");
                if (data != null) out = data;
                // Settled by any one of three signals, but paid also needs an ad-free or pack
                // grant: state "settled" with neither flag still reports unpaid and "not settled
                // yet".
                boolean settled = out.optBoolean("paid", false)
                        || "settled".equals(out.optString("state", ""))
                        || "paid".equals(out.optString("status", ""));
                boolean granted = out.optBoolean("adfree", false)
                        || out.optBoolean("pack", false);
                boolean paid = settled && granted;
                // Reported state prefers "state", then "status", then "unknown".
                String state = out.optString("state", out.optString("status", "unknown"));
                UI.post(() -> cb.onResult(paid, state,
                        paid ? "Payment confirmed by the server."
                             : "That payment has not settled yet."));
            } catch (Throwable t) {
                UI.post(() -> cb.onResult(false, "unreachable",
                        "The payment desk could not be reached to confirm. Your payment is safe; try confirm again."));
            } finally {
                if (c != null) c.disconnect();
            }
        }, "paystack-verify").start();
    }

    /** Pack-aware: returns the ad-free flag and pack id alongside paid. */
    public interface DetailedCallback {
        void onResult(boolean paid, boolean adfree, String packId, String state, String message);
    }

    /**
     * Same request and settlement test as verify, but it hands back the ad-free flag and pack_id
     * separately; packId is empty when the server sends none, and the raw pack flag itself is not
     * passed on.
     */
    public static void verifyDetailed(String reference, DetailedCallback cb){
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                URL url = new URL(BASE + "/api/payments/verify-public/"
                        + URLEncoder.encode(reference, "UTF-8"));
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                c.setRequestProperty("Accept", "application/json");
                int code = c.getResponseCode();
                String text = readAll(c, code >= 400);
                JSONObject out = new JSONObject(text);
                JSONObject data = out.optJSONObject("data");
                if (data != null) out = data;
                boolean settled = out.optBoolean("paid", false)
                        || "settled".equals(out.optString("state", ""))
                        || "paid".equals(out.optString("status", ""));
                boolean adfree = out.optBoolean("adfree", false);
                boolean pack = out.optBoolean("pack", false);
                String packId = out.optString("pack_id", "");
                boolean paid = settled && (adfree || pack);
                String state = out.optString("state", out.optString("status", "unknown"));
                UI.post(() -> cb.onResult(paid, adfree, packId, state,
                        paid ? "Payment confirmed by the server." : "That payment has not settled yet."));
            } catch (Throwable t) {
                // On any failure it reports unpaid, not ad-free, an empty pack id and the state
                // "unreachable".
                UI.post(() -> cb.onResult(false, false, "", "unreachable",
                        "The payment desk could not be reached to confirm."));
            } finally {
                if (c != null) c.disconnect();
            }
        }, "paystack-verify-detailed").start();
    }

    /**
     * Lines are joined without separators, since readLine strips line ends; this is enough for
     * JSON bodies.
     */
    private static String readAll(HttpURLConnection c, boolean error) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(error ? c.getErrorStream() : c.getInputStream(),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
