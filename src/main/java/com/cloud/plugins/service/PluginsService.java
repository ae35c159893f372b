/*
 * Service contract: room-ID allocation plus relaying of video callbacks.
 */
package com.cloud.plugins.service;

import com.cloud.plugins.dto.ApplyRoomIdReqDTO;

public interface PluginsService {
    Long applyRoomId(ApplyRoomIdReqDTO dto);

    void videoCallback(String param);
}
