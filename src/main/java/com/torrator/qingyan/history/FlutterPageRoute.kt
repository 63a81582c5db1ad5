/*
 * Builds Flutter route strings (a path plus a query) and pushes them onto ClawChatFlutterActivity
 * through FlutterRouterManager, using the engine group from MainProcessLauncher. buildRoute
 * encodes each parameter and by default adds a millisecond timestamp. Every openX helper ends in
 * open, either with a bare route constant or with a route that buildRoute has just made.
 */
package com.torrator.qingyan.history

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.torrator.qingyan.flutter.FlutterRouterManager
import com.torrator.qingyan.process.MainProcessLauncher
import io.flutter.embedding.android.FlutterActivityLaunchConfigs

object FlutterPageRoute {

    // Flutter route names
    const val ROUTE_GROUP_CHAT = "/groupChat"
    const val ROUTE_MAIN_CHAT_HOME = "/mainChatHome"
    const val ROUTE_TASK_CENTER = "/taskCenter"
    const val ROUTE_CLAW_CHAT = "/clawChat"
    const val ROUTE_CLAW_PRESET_TEAM = "/clawPresetTeam"
    const val ROUTE_GROUP_TEAM_SELECT = "/groupTeamSelect"

    @JvmStatic
    fun buildRoute(path: String, params: Map<String, String> = emptyMap(), addTimestamp: Boolean = true): String {
        val sb = StringBuilder(path)
        // LinkedHashMap keeps the caller's parameter order. If the caller already passed "t", the
        // timestamp replaces its value but keeps its position.
        val merged = LinkedHashMap<String, String>()
        merged.putAll(params)
        if (addTimestamp) {
            merged["t"] = System.currentTimeMillis().toString()
        }
        // The first entry gets "?" and the rest get "&". For example, buildRoute("/groupChat",
        // mapOf("group_id" to "a b")) gives "/groupChat?group_id=a%20b&t=<millis>". With no params
        // and addTimestamp false, the path comes back unchanged.
        merged.entries.forEachIndexed { index, (key, value) ->
            sb.append(if (index == 0) "?" else "&")
            sb.append(Uri.encode(key))
            sb.append("=")
            sb.append(Uri.encode(value))
        }
        return sb.toString()
    }

    @JvmStatic
    fun open(activity: Activity?, route: String) {
        // A null activity or a blank route makes this a silent no-op.
        if (activity == null || route.isBlank()) return
        Log.d("FlutterPageRoute", "open: route=$route, activity=$activity")
        // SINGLE_TOP and REORDER_TO_FRONT are the standard Intent flags for reusing an existing
        // activity instance instead of stacking a new one.
        FlutterRouterManager.obtainManager(activity, MainProcessLauncher.flutterEngineGroup)
            .pushRoute(
                ClawChatFlutterActivity::class.java,
                route,
                FlutterActivityLaunchConfigs.BackgroundMode.opaque,
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
    }

    @JvmStatic
    fun openTaskCenter(activity: Activity?) {
        // Task center and team select pass the bare constant, so their routes carry no query and
        // no timestamp.
        open(activity, ROUTE_TASK_CENTER)
    }

    @JvmStatic
    fun openGroupChat(activity: Activity?, groupId: String, groupName: String = "", targetId: String = "") {
        // An empty groupName or targetId is still sent, as "group_name=" or "target_id=".
        val params = mapOf(
            "group_id" to groupId,
            "group_name" to groupName,
            "target_id" to targetId,
        )
        open(activity, buildRoute(ROUTE_GROUP_CHAT, params))
    }

    @JvmStatic
    fun openClawPresetTeam(activity: Activity?, params: Map<String, String> = emptyMap()) {
        open(activity, buildRoute(ROUTE_CLAW_PRESET_TEAM, params))
    }

    @JvmStatic
    fun openGroupTeamSelect(activity: Activity?) {
        open(activity, ROUTE_GROUP_TEAM_SELECT)
    }
}
