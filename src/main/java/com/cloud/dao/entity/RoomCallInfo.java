/*
 * One room_call_info row: a room id per sdkAppId, its callback URL and status, and the relayed
 * callback body with the local result of relaying it.
 */
package com.cloud.dao.entity;

import javax.persistence.Id;

import lombok.Data;

@Data
public class RoomCallInfo {

    @Id
    private Long id;

    private Long sdkAppId;

    private Long roomId;

    private String videoCallUrl;

    private Integer status;

    private String videoCallData;

    private String localVideoCallResult;
}
