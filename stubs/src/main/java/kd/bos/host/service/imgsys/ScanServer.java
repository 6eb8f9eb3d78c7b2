package kd.bos.host.service.imgsys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.host.Settings;

/**
 * Image scanning system stand-in: its web service on 127.0.0.1, port from the setting imgsys.port.
 * It holds one client (settings imgsys.clientid, imgsys.clientsecret). POST
 * archivebase/scan/login/token {clientId, sign, timestamp, ...} answers an access token when sign
 * is the md5 hex of clientId + secret + timestamp; GET imgsys/bill/erp/bankReceipt/bankReceiptPageUrl
 * ?access_token= answers the bank receipt page URL for a token it gave. Answers are
 * {errcode ("0000" success), description, data}.
 */
public final class ScanServer {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    private ScanServer() {
    }

    /** Starts the server once when the port is set. */
    public static synchronized void startIfSet() throws IOException {
        String port = Settings.get("imgsys.port");
        if (server != null || port == null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
        server.createContext("/archivebase/scan/login/token", ScanServer::token);
        server.createContext("/imgsys/bill/erp/bankReceipt/bankReceiptPageUrl", ScanServer::pageUrl);
        // started from a daemon thread, its threads are daemons and end with the launcher
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void token(HttpExchange exchange) throws IOException {
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        String clientId = request.getString("clientId");
        String expected = DigestUtils.md5Hex(clientId + Settings.get("imgsys.clientsecret") + request.getString("timestamp"));
        if (!clientId.equals(Settings.get("imgsys.clientid")) || !expected.equals(request.getString("sign"))) {
            answer(exchange, "1001", "签名校验失败", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        JSONObject data = new JSONObject();
        data.put("accessToken", token);
        answer(exchange, "0000", "", data);
    }

    private static void pageUrl(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String token = query == null ? "" : query.replaceFirst(".*access_token=([^&]*).*", "$1");
        if (!TOKENS.contains(token)) {
            answer(exchange, "1002", "access_token无效", null);
            return;
        }
        JSONObject data = new JSONObject();
        data.put("bankReceiptPageUrl", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/imgsys/bill/erp/bankReceipt/page?access_token=" + token);
        answer(exchange, "0000", "", data);
    }

    private static void answer(HttpExchange exchange, String errcode, String description, JSONObject data)
            throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
