/*
 * Gives generic CRUD for RoomCallInfo through the tk.mybatis Mapper and declares no methods of its
 * own.
 */
package com.cloud.dao.mapper;

import com.cloud.dao.entity.RoomCallInfo;

import tk.mybatis.mapper.common.Mapper;

public interface RoomCallInfoMapper extends Mapper<RoomCallInfo> {
}
