/*
 * Static helpers for live-stream mixing. They build and parse stream IDs: member IDs of the form
 * sdkAppId_roomId_memberId_main, and mix IDs of the form bizId_MIX_sdkAppId_roomId_date, which the
 * isMixStream checks recognise by their "_" part count. They also build the signed mix-API URL and
 * the JSON bodies for starting and cancelling a mix. generateMixRequestData nests the grid layout
 * from generateInputStreams inside those bodies. That layout comes from calculateGrid, which picks
 * a row and column count, and then from pixel positions placed on a fixed background canvas.
 */
package com.cloud.plugins.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.common.util.Java8DateUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

public class TencentLiveUtils {

    private static final Logger log = LoggerFactory.getLogger(TencentLiveUtils.class);

    private final static String SPLITER = "_";


    private static final String LIVE_TYPE = "main";

    private static final String MIX = "MIX";

    private static final String MIX_PARAM_KEY_APPID = "appid";
    private static final String MIX_PARAM_KEY_INTERFACE = "interface";
    private static final String MIX_PARAM_KEY_T = "t";
    private static final String MIX_PARAM_KEY_SIGN = "sign";
    private static final String MIX_PARAM_VALUE_INTERFACE_NAME = "Mix_StreamV2";

    @Deprecated
    public static String generateMemberStreamId(String bizId, String roomId, String memberId) {
        // Long.valueOf rejects a non-numeric roomId and normalises leading zeros, so "007" and "7"
        // hash the same way.
        long r = Long.valueOf(roomId);
        String str = Joiner.on(SPLITER).join(r, memberId, LIVE_TYPE);
        // The MD5 hex of "roomId_memberId_main" keeps the member details out of the visible ID,
        // which ends up as bizId_<32 hex chars>.
        String md5 = DigestUtils.md5DigestAsHex(str.getBytes());
        String streamId = Joiner.on(SPLITER).join(bizId, md5);

        log.debug("generateMemberStreamId stream id: {},bizId :{}, roomId :{}, memberId :{}",
                streamId, bizId, r, memberId);

        return streamId;
    }

    /**
     * 推流地址 "{sdkAppId}_{roomId}_{memberId}_{liveType}"，
     * 例如：13113_1_user01_main。
     */
    public static String generateNewMemberStreamId(int sdkAppId, String bizId, String roomId, String memberId) {
        return Joiner.on(SPLITER).join(sdkAppId, roomId, memberId, LIVE_TYPE);
    }

    public static String generateMemberStreamIdNew(String sdkAppId, String roomId, String memberId) {
        long r = Long.valueOf(roomId);
        String streamId = Joiner.on(SPLITER).join(sdkAppId, r, memberId, LIVE_TYPE);
        log.info("sdkAppId :{}, roomId :{}, memberId :{}, {}, {}",
                sdkAppId, r, memberId, LIVE_TYPE, streamId);
        return streamId;
    }

    /**
     * @return MIX_STREAM_ID
     *		"{bizId}_MIX_{sdkAppId}_{roomId}_{date}"，例如：${bizId}_MIX_10000_1_20180509
     */
    public static String generateMixStreamId(String bizId, int sdkAppId, String roomId) {
        // The date part is today's date in yyyyMMdd form, so the same bizId, sdkAppId and roomId
        // give a different ID on a different day.
        String dateFormatter = Java8DateUtils.formatter(new Date(), "yyyyMMdd");
        return Joiner.on(SPLITER).join(bizId, MIX, sdkAppId, roomId, dateFormatter);
    }


    /**
     * MIX_STREAM_ID "{bizId}_MIX_{sdkAppId}_{roomId}_{date}" 中解析roomId
     */
    public static String parseRoomIdFromMixStream(String streamId) {
        if (isMixStream(streamId)) {
            List<String> list = Splitter.on(SPLITER).splitToList(streamId);
            // Index 3 is the roomId. For example "biz_MIX_10000_1_20180509" gives "1".
            return list.get(3);
        }
        return null;
    }


    /**
     * MIX_STREAM_ID "{bizId}_MIX_{sdkAppId}_{roomId}_{date}" 中解析sdkAppId
     */
    public static String parseSdkAppIdFromMixStream(String streamId) {
        if (isMixStream(streamId)) {
            List<String> list = Splitter.on(SPLITER).splitToList(streamId);
            // Index 2 is the sdkAppId, which is "10000" for the same example.
            return list.get(2);
        }
        return null;
    }

    public static String parseRoomIdFromMixStreamTencent(String streamId) {
        if (isMixStreamTencent(streamId)) {
            List<String> list = Splitter.on(SPLITER).splitToList(streamId);
            // This form has six parts, so the roomId sits one slot later than in the five-part
            // form.
            return list.get(4);
        }
        return null;
    }


    public static boolean isMixStream(String streamId) {
        if (StringUtils.isEmpty(streamId)) {
            return false;
        }
        List<String> list = Splitter.on(SPLITER).splitToList(streamId);
        // The count must be exactly five, so a bizId that itself contains "_" makes the ID fail
        // this check.
        return !CollectionUtils.isEmpty(list) && 5 == list.size() && MIX.equals(list.get(1));
    }

    public static boolean isMixStreamTencent(String streamId) {
        if (StringUtils.isEmpty(streamId)) {
            return false;
        }
        List<String> list = Splitter.on(SPLITER).splitToList(streamId);
        return !CollectionUtils.isEmpty(list) && 6 == list.size() && MIX.equals(list.get(1));
    }


    /**
     * 接口名 "Mix_StreamV2"
     * appid 直播系统中每一个应用对应的唯一ID
     * t 签名串的有效期，是一个绝对时间的Unix时间戳（当前秒数加60秒）
     * sign 签名串：MD5（APISecret + Timestamp 拼接在一起的字符串的MD5值，32位十六进制字符串
     */
    public static String generateMixUrl(String baseUrl, String appId, String apiAuthKey) {
        List<NameValuePair> nvs = new ArrayList<>();
        nvs.add(new BasicNameValuePair(MIX_PARAM_KEY_APPID, appId));
        nvs.add(new BasicNameValuePair(MIX_PARAM_KEY_INTERFACE, MIX_PARAM_VALUE_INTERFACE_NAME));
        // t is the current Unix time in seconds plus 60, and the sign below is the MD5 hex of
        // apiAuthKey followed by that same number.
        int seconds = (int) ((System.currentTimeMillis() / 1000) + 60);
        nvs.add(new BasicNameValuePair(MIX_PARAM_KEY_T, String.valueOf(seconds)));
        String sign = apiAuthKey + seconds;
        nvs.add(new BasicNameValuePair(MIX_PARAM_KEY_SIGN, DigestUtils.md5DigestAsHex(sign.getBytes())));

        // The four parameters are URL-encoded as UTF-8 in the order they were added and joined to
        // baseUrl with a single "?".
        String queryStr = URLEncodedUtils.format(nvs, StandardCharsets.UTF_8);
        return Joiner.on("?").join(baseUrl, queryStr);
    }


    /**
     * 生成 合流接口的body
     */
    public static JSONObject generateMixRequestData(String appId,
                                                    String roomStreamId,
                                                    Set<String> memberStreamIds) {
        JSONObject interfaces = new JSONObject();
        JSONObject para = generalParamNameParaData(appId, roomStreamId, memberStreamIds);
        interfaces.put("para", para);
        interfaces.put("interfaceName", MIX_PARAM_VALUE_INTERFACE_NAME);

        JSONObject result = new JSONObject();
        // Both timestamp and eventId are the current epoch second, so two calls in the same second
        // carry the same eventId.
        result.put("timestamp", System.currentTimeMillis() / 1000);
        result.put("eventId", System.currentTimeMillis() / 1000);//请求ID，由于表示单次请求的唯一标识，分辨出时序性
        result.put("interface", interfaces);
        return result;
    }

    private static JSONObject generalParamNameParaData(String appId, String roomStreamId, Set<String> memberStreamIds) {
        JSONObject para = new JSONObject();
        para.put("app_id", appId);
        para.put("interface", "mix_streamv2.start_mix_stream_advanced");
        para.put("mix_stream_session_id", roomStreamId);

        para.put("output_stream_id", roomStreamId);
        para.put("output_stream_type", 1);

        // The member layout comes from generateInputStreams, so the set size must fall within the
        // range calculateGrid accepts, or an IllegalArgumentException escapes from here.
        JSONArray inputStreamList= generateInputStreams(memberStreamIds);
        para.put("input_stream_list", inputStreamList);
        return para;
    }

    /**
     * Builds a layer-1 entry with an empty input_stream_id, then one entry per member with layers
     * 2, 3 and so on, in the set's iteration order; no positions or sizes are filled in.
     */
    protected static JSONArray generalInputStreamList(Set<String> memberStreamIds) {
        JSONArray inputStreamList = new JSONArray();
        int i = 1;
        JSONObject backgroundStreamParam = new JSONObject();
        backgroundStreamParam.put("layout_params", generalLayoutParams(i));//底图
        backgroundStreamParam.put("input_stream_id", "");

        inputStreamList.add(backgroundStreamParam);

        for (String memberStreamId : memberStreamIds) {
            i++;
            JSONObject memberLayoutParams = generalLayoutParams(i);//主播小窗口

            JSONObject memberStreamParam = new JSONObject();
            memberStreamParam.put("layout_params", memberLayoutParams);
            memberStreamParam.put("input_stream_id", memberStreamId);
            inputStreamList.add(memberStreamParam);
        }

        return inputStreamList;
    }

    /**
     * Each param array is stored under the key at the same index in keys, and null arrays are
     * skipped; anything past the sixth key is dropped, and image_layer is set only when it is
     * non-null.
     */
    private static JSONObject generalLayoutParams(Integer imageLayer, Object[] ... param) {
        JSONObject params = new JSONObject();
        final String[] keys = new String[]{"image_width", "image_height", "location_x", "location_y","color","input_type"};
        if (imageLayer != null) {
            params.put("image_layer", imageLayer);
        }
        if(ArrayUtils.isNotEmpty(param)) {
            int min = param.length>keys.length?keys.length:param.length;
            for(int i = 0; i<min; i++) {
                if (param[i] != null) {
                    params.put(keys[i], param[i]);
                }
            }
        }
        return params;
    }


    /**
     * Maps a video count to a template number: 3 gives 310, 4 gives 410, 5 gives 510 and 6 gives
     * 610, and any other count gives 20.
     */
    protected static Integer generalLayoutTemplate(int videoNums) {
        int templateNum = 20;
        templateNum = videoNums==3?310:templateNum;
        templateNum = videoNums==4?410:templateNum;
        templateNum = videoNums==5?510:templateNum;
        templateNum = videoNums==6?610:templateNum;
        return templateNum;
    }

    public static String generateBypassLiveUrl(Integer sdkAppId, String bizId, String roomId, String memberId) {
        //rtmp://${发布域名}/live/${推流地址}
        String playerUrl = "rtmp" + "://" + bizId + ".liveplay.myqcloud.com" + "/live/" + TencentLiveUtils.generateNewMemberStreamId(sdkAppId, bizId, roomId, memberId);
        log.info("rtmp url = " + playerUrl);
        return playerUrl;
    }



    public static String md5(byte[] bytes) {

        String result = "";

        try {

            MessageDigest m = MessageDigest.getInstance("MD5");

            m.update(bytes);

            // encodeHexString produces lowercase hex, and any exception leaves the result as the
            // empty string.
            result = Hex.encodeHexString(m.digest());

        } catch (Exception e) {

            e.printStackTrace();

        }

        return result;
    }
    public static String md5(String str) {

        try {
            return md5(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 合流网格可选的列数
    private static int[] supportColumns = {2, 3, 4};

    private static final int MIN_MIX_STREAM_AMOUNT = 2;
    private static final int MAX_MIX_STREAM_AMOUNT = 15;
    private static final int
            BG_RESOLUTION_X = 1366,
            BG_RESOLUTION_Y = 1366,
            DEFAULT_VIDEO_RESOLUTION_X = 640,
            DEFAULT_VIDEO_RESOLUTION_Y = 640,
            PADDING = 10
    ;


    /**
     * Chooses rows × columns for the mix grid: the count must divide evenly by a supported column
     * count, and rows may not outnumber columns. If no column count fits, the count is raised by
     * one and tried again. For example, 5 fails on 2, 3 and 4 and so becomes 6. Six with 2 columns
     * gives 3 rows, which is more than the columns, so 3 columns × 2 rows is chosen.
     */
    static public Grid calculateGrid(int streamAmount) {
        if (streamAmount > MAX_MIX_STREAM_AMOUNT || streamAmount < MIN_MIX_STREAM_AMOUNT) {
            throw new IllegalArgumentException(String.format("mix stream support amount min : %s, max : %s , but %s", MIN_MIX_STREAM_AMOUNT, MAX_MIX_STREAM_AMOUNT, streamAmount));
        }

        int column = 0;
        int row = 0;
        for (int sc : supportColumns) {
            int quotient = streamAmount / sc;
            if (streamAmount % sc != 0 || quotient > sc) {//不能整除或行数多于列数时跳过
                continue;
            }
            column = sc;
            row = quotient;
            break;
        }

        if (column == 0) {
            //不可行，流数量+1，再次尝试
            streamAmount++;
            return calculateGrid(streamAmount);
        }

        return new Grid(row, column);
    }

    /**
     * row and column are package-private so that generateInputStreams can read them directly.
     */
    static class Grid {
        @Override
        public String toString() {
            return String.format("row : %s , column : %s", row, column);
        }

        int row;
        int column;

        private Grid(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }



    /**
     * 按网格布局生成合流的输入流列表，第一路为背景
     */
    public static JSONArray generateInputStreams(Set<String> streamIds) {
        // Only the member streams are counted here, and the background entry is added on top of
        // the grid.
        int amount = streamIds.size();
        Grid grid = calculateGrid(amount);
        // There is one PADDING gap before each column and one after the last, so 3 columns use 4 ×
        // 10 = 40 px across.
        int totalXPadding = (grid.column + 1) * PADDING;
        int totalYPadding = (grid.row + 1) * PADDING;

        int bgX = BG_RESOLUTION_X - totalXPadding;
        int videoSizeX = bgX / grid.column;
        // Both default resolutions are 640, so the tile height equals the width. For 3 columns
        // that gives (1366 − 40) / 3 = 442 px each way.
        int videoSizeY = (int) ((videoSizeX / (float) DEFAULT_VIDEO_RESOLUTION_X) * DEFAULT_VIDEO_RESOLUTION_Y);
        int bgY = videoSizeY * grid.row;
        int bgTotalY = bgY + totalYPadding;
        // The grid is centred vertically. With 6 streams in 2 rows: 2 × 442 + 30 = 914, and (1366
        // − 914) / 2 = 226 px of top padding.
        int topPadding = (BG_RESOLUTION_Y - bgTotalY) / 2;
        //开始构造主题stream

        JSONArray arr = new JSONArray();
        //背景stream
        JSONObject bgLayoutParam = new JSONObject();
        bgLayoutParam.put("image_width", BG_RESOLUTION_X);
        bgLayoutParam.put("image_height", BG_RESOLUTION_Y);
        // Layer 1 is the lowest layer, so every member tile, at layers 2 and up, is drawn above
        // the background.
        bgLayoutParam.put("image_layer", 1); //背景层级必须最低
        bgLayoutParam.put("input_type", "3");

        JSONObject bgInputStream = new JSONObject();
        bgInputStream.put("layout_params", bgLayoutParam);
        arr.add(bgInputStream);
        int i = 1;
        for (String streamId : streamIds) {
            //计算参数
            int remainder = i % grid.column;//当前放到第几列
            int row = i / grid.column;//当前放到第几行
            row = remainder == 0 ? row : row + 1;
            int column = remainder == 0 ? grid.column : remainder;
            // For 6 streams, tile 1 sits at (10, 236), tile 3 at (2 × 442 + 30, 236) = (914, 236)
            // and tile 4 at (10, 442 + 20 + 226) = (10, 688).
            int x = (column - 1) * videoSizeX + column * PADDING;
            int y = (row - 1) * videoSizeY + row * PADDING + topPadding; //最开始需要一个buffer
            JSONObject inputStream = new JSONObject();
            JSONObject layoutParam = new JSONObject();
            layoutParam.put("location_x", x);
            layoutParam.put("location_y", y);

            layoutParam.put("image_width", videoSizeX);
            layoutParam.put("image_height", videoSizeY);
            layoutParam.put("image_layer", i + 1); //视频的层级必须高于背景

            JSONObject cropParam = new JSONObject();
            // The crop takes the top-left corner of the source at exactly the tile size, so the
            // source is cut to fit rather than scaled.
            cropParam.put("crop_width", videoSizeX);
            cropParam.put("crop_height", videoSizeY);
            cropParam.put("crop_x", 0);
            cropParam.put("crop_y", 0);

            inputStream.put("layout_params", layoutParam);
            inputStream.put("crop_params", cropParam);
            inputStream.put("input_stream_id", streamId);
            arr.add(inputStream);
            i++;
        }
        return arr;
    }

    /**
     * 取消混流
     */
    public static JSONObject generalCancelMixRequestData(String appId,
                                                         String mixStreamId) {
        // Uses the same timestamp/eventId/interface envelope as generateMixRequestData but with
        // the cancel interface, which needs no input list.
        JSONObject interfaces = new JSONObject();
        JSONObject para = generateCancelParamNameParaData(appId, mixStreamId);
        interfaces.put("para", para);
        interfaces.put("interfaceName", MIX_PARAM_VALUE_INTERFACE_NAME);

        JSONObject result = new JSONObject();
        result.put("timestamp", System.currentTimeMillis() / 1000);
        result.put("eventId", System.currentTimeMillis() / 1000);//请求ID，由于表示单次请求的唯一标识，分辨出时序性
        result.put("interface", interfaces);
        return result;
    }

    private static JSONObject generateCancelParamNameParaData(String appId, String mixStreamId) {
        JSONObject para = new JSONObject();
        para.put("app_id", appId);
        para.put("interface", "mix_streamv2.cancel_mix_stream");
        // The session ID and the output ID are both the mix stream ID, matching how the start
        // request sets them to roomStreamId.
        para.put("mix_stream_session_id", mixStreamId);
        para.put("output_stream_id", mixStreamId);
        return para;
    }

}
