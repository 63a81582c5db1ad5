/*
 * Holds room and connection IDs, user and digital-human connection info and a code; every field
 * has a default.
 */
package com.torrator.qingyan.bean.agent

data class DigitalHumanInfo(
    val room_id: String = "",              //房间ID
    val conn_id: String = "",               //连接ID
    val client_connection_helper_param: RoomUserInfo? = null,                   //用户连接信息
    val digital_human_connection_helper_param: RoomUserInfo? = null,                      //数字人连接信息
    val code: Int = 0                   //返回码
) {
}
