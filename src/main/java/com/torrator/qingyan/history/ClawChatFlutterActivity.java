package com.torrator.qingyan.history;

import io.flutter.embedding.android.FlutterFragmentActivity;

/**
 * The Flutter screen every FlutterPageRoute route opens in (claw chat, group chat, task center ...):
 * FlutterRouterManager.pushRoute starts it on the cached engine with the route to show.
 */
public class ClawChatFlutterActivity extends FlutterFragmentActivity {
}
