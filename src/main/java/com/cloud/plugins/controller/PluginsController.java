/*
 * Exposes two POST endpoints under /plugins and hands each straight to PluginsService. applyRoomId
 * validates its JSON body before the service runs, then returns the new room ID. videoCallback
 * takes the raw request body as a string, so the service can parse it and also forward the exact
 * text it received.
 */
package com.cloud.plugins.controller;

import com.cloud.plugins.dto.ApplyRoomIdReqDTO;
import com.cloud.plugins.service.PluginsService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plugins")
public class PluginsController {

    @Autowired
    private PluginsService pluginsService;

    @PostMapping("/applyRoomId")
    public Long applyRoomId(HttpServletRequest request, HttpServletResponse response, @Valid @RequestBody ApplyRoomIdReqDTO dto) {
        return pluginsService.applyRoomId(dto);
    }

    /**
     * The body is kept as an unparsed String because the service forwards it unchanged to the
     * stored callback URL.
     */
    @RequestMapping(value = "/videoCallback", method = {RequestMethod.POST})
    public void videoCallback(HttpServletRequest request, HttpServletResponse response, @RequestBody String param) {
        pluginsService.videoCallback(param);
    }
}
