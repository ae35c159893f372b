/*
 * Allocates room IDs and relays video callbacks. applyRoomId takes the next value from a Redis
 * counter kept per sdkAppId and saves a RoomCallInfo row that holds the caller's callback URL.
 * videoCallback reads stream.stream_id from the incoming JSON and takes the roomId and sdkAppId
 * from that mix-stream ID. It finds the matching row whose status is USED and POSTs the raw
 * payload to that row's URL. It then writes the payload and the response, or an error text, back
 * to the rows that the same query matches.
 */
package com.cloud.plugins.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.cloud.common.enums.APIResultCodeEnums;
import com.cloud.common.enums.StatusEnum;
import com.cloud.common.util.AssertUtils;
import com.cloud.common.util.HttpClientUtils;
import com.cloud.dao.entity.RoomCallInfo;
import com.cloud.dao.mapper.RoomCallInfoMapper;
import com.cloud.plugins.dto.ApplyRoomIdReqDTO;
import com.cloud.plugins.service.PluginsService;
import com.cloud.plugins.utils.RedisUtil;
import com.cloud.plugins.utils.TencentLiveUtils;

import java.io.IOException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import tk.mybatis.mapper.entity.Example;

@Service
public class PluginsServiceImpl implements PluginsService {
    private static final Logger log = LoggerFactory.getLogger(PluginsServiceImpl.class);

    @Resource
    private RoomCallInfoMapper roomCallInfoMapper;
    @Resource
    private RedisUtil redisUtil;
    @Resource(name = "stringRedisTemplate")
    private RedisTemplate redisTemplate;
    private static final String ROOM_ID = "room_id";
    @Value("${spring.profiles.active}")
    private String profilesActive;

    private static final Long MAX_ROOM_ID_VALUE = 4294967295L;

    @Override
    public Long applyRoomId(ApplyRoomIdReqDTO dto) {
        Long sdkAppId = dto.getSdkAppId();
        // A null result would stop here with RESULT_EMPTY before anything is inserted.
        Long roomId = getRoomId(sdkAppId);
        AssertUtils.assertNotNull(roomId, APIResultCodeEnums.RESULT_EMPTY, "没有获取到房间ID");
        RoomCallInfo info = new RoomCallInfo();
        info.setRoomId(roomId);
        info.setSdkAppId(sdkAppId);
        info.setVideoCallUrl(dto.getVideCallUrl());
        // insertSelective writes only non-null fields, so columns this code leaves unset keep
        // their database defaults.
        roomCallInfoMapper.insertSelective(info);
        return roomId;
    }

    @Override
    public void videoCallback(String data) {
        log.info("videoCallback ====" + data);
        JSONObject callbackInfoObject = JSONObject.parseObject(data);
        String streamInfo = callbackInfoObject.getString("stream");
        JSONObject streamInfoObject = JSONObject.parseObject(streamInfo);
        String streamId = streamInfoObject.getString("stream_id");
        // Non-text values such as null, "" or whitespace are rejected with ILLEGAL_PARAMETER.
        AssertUtils.assertHasText(streamId, APIResultCodeEnums.ILLEGAL_PARAMETER, "stream_id为空");

        // Both parsers return null unless streamId splits into exactly five "_" parts with "MIX"
        // second, and the assert below catches that case.
        String roomId = TencentLiveUtils.parseRoomIdFromMixStream(streamId);
        String sdkAppId = TencentLiveUtils.parseSdkAppIdFromMixStream(streamId);

        AssertUtils.assertFalse(StringUtils.isEmpty(roomId) || StringUtils.isEmpty(sdkAppId), APIResultCodeEnums.UNEXCEPTED,
                "roomId or sdkAppId parse failed ,streamId : " + streamId);

        // This one Example drives both the lookup and the later update, so the update reaches the
        // same sdkAppId/roomId/USED rows.
        Example example = new Example(RoomCallInfo.class);
        example.createCriteria()
                .andEqualTo("sdkAppId", sdkAppId)
                .andEqualTo("roomId", Long.valueOf(roomId))
                .andEqualTo("status", StatusEnum.USED.getCode());
        RoomCallInfo roomInfo = roomCallInfoMapper.selectOneByExample(example);
        AssertUtils.assertNotNull(roomInfo, APIResultCodeEnums.RESULT_EMPTY, "没有查到房间信息");
        final String videCallUrl = roomInfo.getVideoCallUrl();

        String resultStr = "";
        // The finally block runs even after the catch returns, so a failed POST is still recorded,
        // with "err:" plus the exception message as its result.
        try {
            resultStr = HttpClientUtils.sendHttpPost(videCallUrl, data);
        } catch (IOException e) {
            resultStr = "err:" + e.getMessage();
            return;
        } finally {
            RoomCallInfo roomCallInfo = new RoomCallInfo();
            roomCallInfo.setVideoCallData(data);
            roomCallInfo.setLocalVideoCallResult(resultStr);
            // The selective update writes only the two fields set above and leaves every other
            // column unchanged.
            roomCallInfoMapper.updateByExampleSelective(roomCallInfo, example);
        }
    }

    /**
     * Returns the next room ID for this sdkAppId from a Redis string counter.
     */
    private Long getRoomId(Long sdkAppId) {
        Long initialRoomId = 100000L;
        String key = ROOM_ID + "_" + sdkAppId;
        // setIfAbsent seeds the key only on first use, so the first increment for a new sdkAppId
        // returns 100001 and later calls return 100002, 100003 and so on.
        redisTemplate.opsForValue().setIfAbsent(key, initialRoomId.toString());
        Long tencentRoomId = redisTemplate.opsForValue().increment(key);
        log.info("create_a_new_roomid_for_sdkAppId：{}, {}", tencentRoomId, sdkAppId);
        // compareTo returns less than 1 when MAX_ROOM_ID_VALUE is at or below the counter, for
        // example 0 when the two are equal, so the branch is entered once the counter reaches
        // 4294967295.
        if (MAX_ROOM_ID_VALUE.compareTo(tencentRoomId) < 1) {
            log.info("房间号到达最大值, 重新设置房间号为100000");
        }
        return tencentRoomId;
    }

}
