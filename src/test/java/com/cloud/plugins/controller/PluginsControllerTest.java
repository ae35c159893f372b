/*
 * Drives the plugin endpoints end to end through MockMvc against the real database, with a local
 * HTTP server receiving the relayed callbacks. Before each test a fresh receiver starts on a free
 * port. The tests register rooms through applyRoomId with that receiver's URL, then post
 * videoCallback bodies that name a mixed stream. They check both what the receiver got and what
 * was written to room_call_info. Each test instance draws its own random sdkAppId, and every query
 * filters on it, which keeps its rows apart from those of other runs.
 */
package com.cloud.plugins.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cloud.common.enums.APIResultCodeEnums;
import com.cloud.common.util.AssertUtils.AssertException;
import com.cloud.plugins.utils.TencentLiveUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class PluginsControllerTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Drawn from 1,000,000 up to Integer.MAX_VALUE - 1, so each instance gets an id unlikely to
     * have earlier rows; the expected room ids 100001 and 100002 assume a fresh id.
     */
    private final int sdkAppId = ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE);
    /**
     * The server's handler thread writes it and the test thread reads it, hence the atomic
     * reference; it stays null when no callback was relayed, which the refusal test checks.
     */
    private final AtomicReference<String> received = new AtomicReference<>();
    private HttpServer server;

    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 lets the OS pick a free port; receiverUrl reads the actual port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cb", exchange -> {
            // Only the latest request body is kept; each request is answered with "ok", which the
            // controller is expected to store as the local result.
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange ends the response, so the caller's read of the body can return.
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopReceiver() {
        server.stop(0);
    }

    private String receiverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cb";
    }

    private ResultActions apply(String url) throws Exception {
        // A blank url in this JSON makes the endpoint answer 400, as the first test asserts.
        return mockMvc.perform(post("/plugins/applyRoomId").contentType(MediaType.APPLICATION_JSON)
                .content("{\"sdkAppId\":" + sdkAppId + ",\"videCallUrl\":\"" + url + "\"}"));
    }

    private String callbackBody(String streamId) {
        return "{\"event_type\":100,\"stream\":{\"stream_id\":\"" + streamId + "\"}}";
    }

    private ResultActions callback(String body) throws Exception {
        return mockMvc.perform(post("/plugins/videoCallback").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private APIResultCodeEnums refusedCode(String body) {
        // An exception raised inside the controller comes out of MockMvc wrapped in a
        // ServletException whose cause is the AssertException, so its code tells which check
        // refused the body.
        ServletException e = assertThrows(ServletException.class, () -> callback(body));
        return ((AssertException) e.getCause()).getCode();
    }

    private List<Map<String, Object>> rows() {
        // Ordering by room_id makes index 0 the first room applied for and index 1 the second.
        return jdbcTemplate.queryForList("SELECT * FROM room_call_info WHERE sdk_app_id = ? ORDER BY room_id", sdkAppId);
    }

    @Test
    void applyRoomIdCountsFromRedisAndStoresRows() throws Exception {
        // A whitespace-only url is rejected with 400, and the next call is still expected to get
        // 100001.
        apply(" ").andExpect(status().isBadRequest());
        assertEquals("100001", apply(receiverUrl()).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        assertEquals("100002", apply(receiverUrl()).andReturn().getResponse().getContentAsString());

        List<Map<String, Object>> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(100002L, ((Number) rows.get(1).get("room_id")).longValue());
        assertEquals(receiverUrl(), rows.get(1).get("video_call_url"));

        ExecutorService pool = Executors.newFixedThreadPool(8);
        Callable<ResultActions> request = () -> apply(receiverUrl());
        // invokeAll returns only after all 20 requests have finished, so the count below sees
        // every row.
        pool.invokeAll(Collections.nCopies(20, request));
        pool.shutdown();
        // The 2 earlier rooms plus 20 concurrent ones must give 22 distinct room ids, so
        // concurrent applies must not hand out the same id.
        assertEquals(22, rows().stream().map(row -> row.get("room_id")).distinct().count());
    }

    @Test
    void videoCallbackRelaysBodyAndStoresAnswer() throws Exception {
        String roomId = apply(receiverUrl()).andReturn().getResponse().getContentAsString();
        // The mixed stream id is built from the same sdkAppId and the room id just returned, so
        // the callback refers to that room.
        String body = callbackBody(TencentLiveUtils.generateMixStreamId("live", sdkAppId, roomId));

        callback(body).andExpect(status().isOk());

        // The receiver must get the callback body unchanged, and the same text is stored in
        // video_call_data.
        assertEquals(body, received.get());
        Map<String, Object> row = rows().get(0);
        assertEquals(body, row.get("video_call_data"));
        assertEquals("ok", row.get("local_video_call_result"));
    }

    @Test
    void videoCallbackRefusesBadStreamsAndRecordsUnreachableUrl() throws Exception {
        apply(receiverUrl());
        // A body without stream_id is refused as an illegal parameter.
        assertEquals(APIResultCodeEnums.ILLEGAL_PARAMETER, refusedCode("{\"stream\":{}}"));
        // A member-style stream id, not a mixed one, is refused with UNEXCEPTED.
        assertEquals(APIResultCodeEnums.UNEXCEPTED, refusedCode(callbackBody("live_" + sdkAppId + "_100001_u1_main")));
        // A well-formed mixed id for room 999999, which was never applied for, yields
        // RESULT_EMPTY.
        assertEquals(APIResultCodeEnums.RESULT_EMPTY,
                refusedCode(callbackBody(TencentLiveUtils.generateMixStreamId("live", sdkAppId, "999999"))));
        // None of the three refused callbacks may reach the receiver or change the stored row.
        assertNull(received.get());
        assertNull(rows().get(0).get("video_call_data"));

        int closedPort;
        // Binding and then closing a socket leaves a port with most likely nothing listening, so
        // relaying to this room's url fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String roomId = apply("http://127.0.0.1:" + closedPort + "/cb").andReturn().getResponse().getContentAsString();
        callback(callbackBody(TencentLiveUtils.generateMixStreamId("live", sdkAppId, roomId))).andExpect(status().isOk());
        // The failed relay still answers 200 and records a result starting with "err:" instead of
        // throwing.
        assertTrue(((String) rows().get(1).get("local_video_call_result")).startsWith("err:"));
    }
}
