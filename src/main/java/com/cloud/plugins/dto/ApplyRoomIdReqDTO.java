/*
 * Request body for applyRoomId. Bean validation rejects a null sdkAppId or a videCallUrl that is
 * empty or only whitespace.
 */
package com.cloud.plugins.dto;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ApplyRoomIdReqDTO implements Serializable {

    private static final long serialVersionUID = 9075919850129303650L;

    /**
     * 腾讯sdkAppId
     */
    @NotNull(message = "sdkAppId不能为空")
    private Long sdkAppId;

    /**
     * 回调地址
     */
    @NotBlank(message = "回调地址videCallUrl不能为空")
    private String videCallUrl;
}
