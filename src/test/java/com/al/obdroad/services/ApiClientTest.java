/*
 * Each test starts the JDK HttpServer on a free loopback port, sends requests through
 * ApiClient.requestString and waits for a listener callback to fill a Result. The /ok handler
 * records the jsessionid header it receives, so the session test can compare it with the id saved
 * beforehand. Stopping the server mid-test turns the same port into one that refuses connections.
 */
package com.al.obdroad.services;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.Waits;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.util.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ApiClient against a server on 127.0.0.1: a reply reaches onSuccess, an HTTP error reaches
 * onFailure with its body, no reply reaches onFailure with no content; the session id is stored
 * encrypted and sent back as the jsessionid header.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, so it is declared
     * volatile.
     */
    private volatile String sessionHeader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            sessionHeader = exchange.getRequestHeaders().getFirst("jsessionid");
            reply(exchange, 200, "{\"Status\":\"S\"}");
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "not here"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void repliesReachTheListenerByOutcome() throws Exception {
        Result ok = request(base + "/ok");
        assertTrue(ok.success);
        assertEquals("{\"Status\":\"S\"}", ok.dto.getContent());
        // 7 is the third argument passed to requestString in request, handed back on the response.
        assertEquals(7, ok.dto.getServiceIdentifier());

        Result missing = request(base + "/missing");
        assertFalse(missing.success);
        assertEquals("not here", missing.dto.getContent());

        int closedPort = server.getAddress().getPort();
        server.stop(0);
        // The stopped server's port refuses the connection, so there is no HTTP status and no
        // body, only a failure with null content.
        Result noReply = request("http://127.0.0.1:" + closedPort + "/ok");
        assertFalse(noReply.success);
        assertNull(noReply.dto.getContent());
    }

    @Test
    public void sessionIdIsStoredEncryptedAndSentAsHeader() throws Exception {
        AldaApplication app = AldaApplication.getInstance();
        AppUtils.saveUrk(app, "urk", "0123456789abcdef", "fedcba9876543210");

        ApiClient.saveSessionId("session-42");

        // The stored string is non-empty and must not contain the plain id. Yet the next request
        // has to send the plain id, so the client turns the stored form back into the id before
        // sending it.
        String stored = SharedPrefs.getString(app, "current_session_id", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("session-42"));
        request(base + "/ok");
        assertEquals("session-42", sessionHeader);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body length is declared up front, and closing the response stream below completes
        // the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Result request(String url) throws InterruptedException {
        final Result result = new Result();
        new ApiClient().requestString(url, 1, 7, new HashMap<String, String>(), new RestResponseListener() {
            @Override
            public void onSuccess(RestSingleResponseDto responseDto) {
                // success is set before dto because the wait below ends as soon as dto is
                // non-null. onFailure never sets success, so it stays false.
                result.success = true;
                result.dto = responseDto;
            }

            @Override
            public void onFailure(RestSingleResponseDto responseDto) {
                result.dto = responseDto;
            }
        });
        // If the callback never arrives within the limit of 5, dto stays null, and the test's
        // later reads of dto fail.
        Waits.await(5, () -> result.dto != null);
        return result;
    }

    private static class Result {
        boolean success;
        RestSingleResponseDto dto;
    }
}
