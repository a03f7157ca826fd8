package in.raltevik.payment.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts the payment host stand-in (stubs/host/server.js) on a free loopback port and points the SDK's
 * URL settings at it (or at one already running). The server exits when this process closes its stdin.
 */
public final class HostStub implements AutoCloseable {
    public final int port;
    private final Process process;

    private HostStub(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static HostStub start() throws IOException {
        File log = new File("target/host-stub.log");
        Process process = new ProcessBuilder("node", "stubs/host/server.js", "0")
                .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("HOST_PORT=")) {
            process.destroy();
            throw new IOException("host stand-in did not start, see " + log);
        }
        return use(new HostStub(process, Integer.parseInt(line.substring("HOST_PORT=".length()).trim())));
    }

    /** A host stand-in that is already running on this loopback port (the process of another run). */
    public static HostStub at(int port) {
        return use(new HostStub(null, port));
    }

    private static HostStub use(HostStub host) {
        String base = "http://127.0.0.1:" + host.port;
        RaltevikPaymentConstants.API_URL_DEV = RaltevikPaymentConstants.API_URL_UAT = RaltevikPaymentConstants.API_URL_PROD = base + "/api/";
        RaltevikPaymentConstants.CHARGE_SLIP_URL_DEV = RaltevikPaymentConstants.CHARGE_SLIP_URL_UAT =
                RaltevikPaymentConstants.CHARGE_SLIP_URL_PROD = base + "/slip";
        RaltevikPaymentConstants.SOCKET_URL_DEV = RaltevikPaymentConstants.SOCKET_URL_UAT =
                RaltevikPaymentConstants.SOCKET_URL_PROD = base + "/upi";
        ApiClient.instance = null;
        RaltevikPaymentConstants.getInstance().LOGIN_ID = null; // else ApiClient is built anew on each call
        // As on a device, Retrofit hands its callbacks to the main thread (its platform check misses Robolectric).
        ApiClient client = ApiClient.getInstance();
        client.retrofit = client.retrofit.newBuilder().callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
        client.apiInterface = client.retrofit.create(ApiInterface.class);
        return host;
    }

    /** Calls a path of the stand-in (e.g. "/stub/terminal") and returns the body; fails on a status of 400 or more. */
    public String call(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (Scanner s = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            String body = s.hasNext() ? s.next() : "";
            if (code >= 400) throw new IOException(method + " " + path + ": " + code + " " + body);
            return body;
        }
    }

    /** The transport key a test loads into the reader, as startKeyExchange does from the SDK's own store. */
    public static final String TEST_TLK = "0123456789ABCDEFFEDCBA9876543210";

    /**
     * Provisions the terminal at the stand-in with the test TLK, stores the session as a stored-token start
     * reads it, and runs the TMK/DUKPT chain (KeyExchangeAsyncTask) from the TLK on: the reader is keyed.
     */
    public void keyTerminal(Context context, String tid, String mid, String token) throws Exception {
        post("/stub/terminal", "{\"tid\":\"" + tid + "\",\"mid\":\"" + mid + "\",\"token\":\"" + token
                + "\",\"tlk\":\"" + TEST_TLK + "\"}");
        PaymentManager.getInstance().init(context, status -> { });
        TerminalParameters.getInstance().setTid(tid);
        TerminalParameters.getInstance().setMid(mid);
        TerminalParameters.getInstance().setLoginToken(token);
        KeyManager.getInstance().removeKeys();
        byte[] tlk = Utils.hexString2Bytes(TEST_TLK);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] k = new byte[24];
        System.arraycopy(tlk, 0, k, 0, 16);
        System.arraycopy(tlk, 0, k, 16, 8);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        byte[] kcv = java.util.Arrays.copyOf(des.doFinal(new byte[8]), 3);
        if (!KeyManager.getInstance().loadTlk(tlk, kcv)) throw new IllegalStateException("TLK not loaded");
        AtomicReference<String> result = new AtomicReference<>();
        new KeyExchangeAsyncTask(token, new KeyExchangeListener() {
            @Override public void onSuccess() { result.set("ok"); }
            @Override public void onFailure(String message) { result.set(message); }
        }).execute();
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!"ok".equals(result.get())) throw new IllegalStateException("key exchange: " + result.get());
    }

    /** Grants location access and gives the device a fresh last-known fix, which LocationHelper reads. */
    public static Location placeDevice(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return here;
    }

    public String post(String path, String json) throws IOException {
        return call("POST", path, json);
    }

    public String get(String path) throws IOException {
        return call("GET", path, null);
    }

    @Override
    public void close() {
        if (process != null) process.destroy();
    }
}
