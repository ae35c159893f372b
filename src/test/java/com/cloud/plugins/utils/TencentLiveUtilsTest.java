/*
 * Pins the string formats and request payloads produced by TencentLiveUtils. These cover member
 * and mixed stream ids, the parsers that read the room and sdkAppId back out of mixed ids, the
 * signed mix URL, and the JSON bodies for starting and cancelling a mix. The tests call only
 * static methods, so no state is shared between them.
 */
package com.cloud.plugins.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.Test;

class TencentLiveUtilsTest {

    @Test
    void streamNames() {
        // The older member id hashes the "room_user_main" part and prefixes the first argument;
        // the newer forms instead start with the numeric sdkAppId and keep the parts readable.
        assertEquals("biz_" + TencentLiveUtils.md5("12_u1_main"), TencentLiveUtils.generateMemberStreamId("biz", "12", "u1"));
        assertEquals("1400_12_u1_main", TencentLiveUtils.generateNewMemberStreamId(1400, "biz", "12", "u1"));
        // A room id of "012" comes out as "12", so this variant normalizes leading zeros away.
        assertEquals("1400_12_u1_main", TencentLiveUtils.generateMemberStreamIdNew("1400", "012", "u1"));
        // The bypass URL puts the first-argument prefix into the play host and the new-style
        // member id into the path.
        assertEquals("rtmp://biz.liveplay.myqcloud.com/live/1400_12_u1_main",
                TencentLiveUtils.generateBypassLiveUrl(1400, "biz", "12", "u1"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", TencentLiveUtils.md5("abc"));

        String mixId = TencentLiveUtils.generateMixStreamId("biz", 1400, "12");
        // A mixed id is the prefix, MIX, the sdkAppId, the room id and today's date as yyyyMMdd,
        // for example biz_MIX_1400_12_ followed by the date.
        assertEquals("biz_MIX_1400_12_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), mixId);
        assertTrue(TencentLiveUtils.isMixStream(mixId));
        // Both parsers read their field back out of that id, so building and parsing must agree on
        // field order.
        assertEquals("12", TencentLiveUtils.parseRoomIdFromMixStream(mixId));
        assertEquals("1400", TencentLiveUtils.parseSdkAppIdFromMixStream(mixId));
    }

    @Test
    void parsingRefusesOtherForms() {
        assertFalse(TencentLiveUtils.isMixStream(null));
        // A member-style id with an extra segment yields null rather than a wrong field.
        assertNull(TencentLiveUtils.parseRoomIdFromMixStream("1400_12_u1_main_x"));
        // Without the date segment the id is not taken as mixed, so the sdkAppId parser returns
        // null.
        assertNull(TencentLiveUtils.parseSdkAppIdFromMixStream("biz_MIX_1400_12"));

        // This form has an extra segment between sdkAppId and room id; only the isMixStreamTencent
        // family accepts it, and that family rejects the plain mixed form.
        String tencentId = "biz_MIX_1400_a_12_20261217";
        assertFalse(TencentLiveUtils.isMixStream(tencentId));
        assertTrue(TencentLiveUtils.isMixStreamTencent(tencentId));
        assertEquals("12", TencentLiveUtils.parseRoomIdFromMixStreamTencent(tencentId));
        assertNull(TencentLiveUtils.parseRoomIdFromMixStreamTencent("biz_MIX_1400_12_20261217"));
    }

    @Test
    void mixUrlIsSigned() {
        String url = TencentLiveUtils.generateMixUrl("http://mix.example/api", "1400", "key");
        // toMap also fails on a repeated parameter name, so each query key must appear only once.
        Map<String, String> query = URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8).stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
        assertEquals("1400", query.get("appid"));
        assertEquals("Mix_StreamV2", query.get("interface"));
        // The signature is the md5 hex of the key followed by the t value; for example, key "key"
        // with t=T signs md5("keyT").
        assertEquals(TencentLiveUtils.md5("key" + query.get("t")), query.get("sign"));
    }

    @Test
    void mixRequestLaysOutGrid() {
        // Insertion order is kept so that tile i can be matched to member "m"+i.
        Set<String> members = new LinkedHashSet<>();
        for (int i = 1; i <= 4; i++) {
            members.add("m" + i);
        }
        JSONObject para = TencentLiveUtils.generateMixRequestData("1400", "mix", members)
                .getJSONObject("interface").getJSONObject("para");
        JSONArray inputs = para.getJSONArray("input_stream_list");
        // Four members give five inputs: a canvas entry first, then one tile per member.
        assertEquals(5, inputs.size());
        JSONObject bg = inputs.getJSONObject(0).getJSONObject("layout_params");
        assertEquals(1366, bg.getIntValue("image_width"));
        // The canvas takes layer 1, and tile i takes layer i+1, so the tiles use layers 2 to 5.
        assertEquals(1, bg.getIntValue("image_layer"));

        Set<Integer> xs = new HashSet<>();
        Set<Integer> ys = new HashSet<>();
        for (int i = 1; i <= 4; i++) {
            JSONObject tile = inputs.getJSONObject(i);
            JSONObject layout = tile.getJSONObject("layout_params");
            assertEquals("m" + i, tile.getString("input_stream_id"));
            assertEquals(i + 1, layout.getIntValue("image_layer"));
            // Two columns across 1366 with three gaps of 10 give (1366 - 30) / 2 = 668 per tile.
            assertEquals((1366 - 3 * 10) / 2, layout.getIntValue("image_width"));
            assertTrue(layout.getIntValue("location_x") + layout.getIntValue("image_width") <= 1366);
            // The vertical bound also uses 1366, so each tile must fit inside a 1366 by 1366
            // square.
            assertTrue(layout.getIntValue("location_y") + layout.getIntValue("image_height") <= 1366);
            xs.add(layout.getIntValue("location_x"));
            ys.add(layout.getIntValue("location_y"));
        }
        assertEquals(2, xs.size());
        // Exactly two distinct x and two distinct y positions fit the four tiles into a 2 by 2
        // grid.
        assertEquals(2, ys.size());

        // A single member is refused with IllegalArgumentException instead of producing a one-tile
        // mix.
        assertThrows(IllegalArgumentException.class, () -> TencentLiveUtils.generateMixRequestData("1400", "mix", Set.of("m1")));
    }

    @Test
    void cancelRequestNamesMixStream() {
        JSONObject para = TencentLiveUtils.generalCancelMixRequestData("1400", "mix")
                .getJSONObject("interface").getJSONObject("para");
        // The cancel body names the cancel interface and uses the given id as both the session id
        // and the output stream id.
        assertEquals("mix_streamv2.cancel_mix_stream", para.getString("interface"));
        assertEquals("mix", para.getString("mix_stream_session_id"));
        assertEquals("mix", para.getString("output_stream_id"));
    }
}
