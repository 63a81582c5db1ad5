/*
 * Shows an agent page as a HomeFragment and drives it through a setup sequence shared by the
 * subclasses. showAgent stores the configuration, builds arguments from its JSON extras, adds or
 * reuses the fragment by tag, and then calls executeAgent. executeAgent re-posts itself every 10
 * ms until the fragment has a view. It then runs prepareParams and applyFragmentState, and runs
 * dispatchRoute at once for a special assistant. Otherwise dispatchRoute waits for the JS bridge
 * to report ready.
 */
package app.quaderio;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.AssistantTTSConfig;
import com.torrator.qingyan.home.HomeFragment;

import org.json.JSONObject;

import app.util3.AgentTypeChecker;
import app.util3.JsonUtils;
import app.util3.MainThreadHandler;

import app.logging.Logger;

public abstract class AbsQuadeRioService implements QuadeRioService {
    public HomeFragment fragment;
    public QuadeRioConfiguration config;
    public MainThreadHandler runner = new MainThreadHandler();
    /**
     * Kept as one instance so that removeCallbacks in executeAgent cancels the very runnable that
     * postDelayed queued.
     */
    public Runnable executeTask = () -> runExecute();


    @Override
    public HomeFragment showAgent(FragmentManager fragmentManager, String fromTag, QuadeRioConfiguration config) {
        if (fragmentManager == null) {
            Logger.error("AbsQuadeRioService failed to show intelligent agent, e: fragmentManager is null.");
            return null;
        }
        Log.d("trace", "当前时间5: " + System.currentTimeMillis());
        // Must be set before buildArguments, which returns an empty Bundle while config is null.
        this.config = config;

        HomeFragment fragment = (HomeFragment) fragmentManager.findFragmentByTag(fromTag);


        Bundle arguments = buildArguments(fromTag);

        if (fragment == null) {
            fragment = createFragment();
            fragment.setArguments(arguments);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fl_content_cp, fragment, fromTag);
            // Commits synchronously so the fragment is added before executeAgent runs. Allowing
            // state loss keeps this from throwing after the host has saved its state.
            ft.commitNowAllowingStateLoss();
        } else {
            // A reused fragment only gets its page source from extraParams; the other freshly
            // built arguments are not applied to it.
            fragment.setPageSource(arguments.getString("extraParams", ""));
        }
        this.fragment = fragment;
        executeAgent();
        return fragment;
    }

    public final void executeAgent() {
        if (fragment == null) {
            return;
        }
        if (fragment.getView() == null) {
            Logger.error("AbsQuadeRioService AbsBotDetailsHandler execute getView==null");
            runner.postDelayed(executeTask, 10);
            return;
        }
        // Drops a retry that may still be queued, so the hooks do not run twice.
        runner.removeCallbacks(executeTask);
        executeOnFragment();
    }

    public final Bundle buildArguments(String fromTag) {
        //构造基础参数
        if (config == null) {
            return new Bundle();
        }
        String extras = config.getExtras();
        Bundle bundle = new Bundle();
        // Malformed extras throw here and are caught below. Keys put before the failure stay in
        // the bundle, and from_tag is still added.
        try {
            JSONObject json = new JSONObject(extras);
            bundle.putString("model_version", json.optString("model_version", "GLM-3"));
            String assistantId = json.optString("assistant_id", "");
            bundle.putString("model_id", assistantId);
            if (AgentTypeChecker.isValid(assistantId)) {
                //assistantId 有效时同时作为 conversationId
                bundle.putString("conversation_id", assistantId);
            }
            bundle.putString("preInputData", json.optString("preInputData", ""));
            bundle.putString("log_id", json.optString("log_id"));
            bundle.putString("model_bot_from", json.optString("botFrom", ""));
            bundle.putString("model_pds", json.optString("key", ""));
            String conversationId = json.optString("id", "");
            // The "id" value replaces the conversation_id put above. For example, id "" with an
            // assistant_id accepted by AgentTypeChecker and a conversation_id "C" ends as "C"
            // after the next check.
            bundle.putString("conversation_id", conversationId);
            if (TextUtils.isEmpty(conversationId) && AgentTypeChecker.isValid(assistantId)) {
                if (!TextUtils.isEmpty(json.optString("conversation_id"))) {
                    bundle.putString("conversation_id", json.optString("conversation_id"));
                }
            }

            bundle.putBoolean("from_chat_page", json.optBoolean("from_chat_page", false));
            String ctwm = json.optString("ctnm");
            if (!TextUtils.isEmpty(ctwm)) {
                bundle.putString("ctnm", ctwm);
            }

            bundle.putString("video_generated", json.optString("video_generated"));

            bundle.putString("chatId", json.optString("chatId"));

            String extraParams = json.optString("extraParams", "");
            if (!TextUtils.isEmpty(extraParams)) {
                bundle.putString("extraParams", extraParams);
            }
            bundle.putInt("lljChatType", json.optInt("chat_source", 0));

            //有 prompt 时一并传递对话开关
            if (!TextUtils.isEmpty(json.optString("prompt"))) {
                bundle.putString("prompt", json.optString("prompt"));
                bundle.putBoolean("chat_dr", json.optBoolean("chat_dr"));
                bundle.putBoolean("chat_net", json.optBoolean("chat_net"));
                bundle.putBoolean("chat_zero", json.optBoolean("chat_zero"));
            }


            String ttsConfig = json.optString("tts_config");
            if (!TextUtils.isEmpty(ttsConfig)) {
                // Parsed by JsonUtils into an AssistantTTSConfig and stored as a Parcelable.
                bundle.putParcelable("tts_config", (AssistantTTSConfig) JsonUtils.fromJson(ttsConfig, AssistantTTSConfig.class));
            }

            // set agent background
            bundle.putString("background", json.optString("background"));

            String sourceParams = json.optString("sourceParams");
            if (!TextUtils.isEmpty(sourceParams)) {
                bundle.putString("sourceParams", sourceParams);
            }
        } catch (Exception e) {
            Logger.error("AbsQuadeRioService failed to new getArgument, e:" + e);
        }
        bundle.putString("from_tag", fromTag);
        return bundle;
    }

    private void runExecute() {
        executeAgent();
    }

    /**
     * Reached only through executeAgent once the view exists, so fragment is non-null. Subclasses
     * cache config values in prepareParams because it runs before applyFragmentState and
     * dispatchRoute.
     */
    public final void executeOnFragment() {
        if (fragment.isDetached()) {
            Logger.error("AbsQuadeRioService failed to onExecute, fragment is isDetached.");
            return;
        }
        prepareParams();
        applyFragmentState();
        if (fragment.isSpecialAssistant()) {
            dispatchRoute();
        }
        // When the assistant is not special, routing happens only when the bridge reports ready
        // with fromJs true.
        fragment.setOnJsBridgeReadyListener(this::onJsBridgeReady);
    }

    private void onJsBridgeReady(boolean fromJs, boolean add) {
        if (fromJs) {
            dispatchRoute();
        } else {
            Logger.warn("AbsQuadeRioService onExecute must execute after dom loaded.");
        }
    }

    /**
     * Called only when no fragment with the tag exists yet.
     */
    abstract public HomeFragment createFragment();

    abstract public void prepareParams();

    abstract public void dispatchRoute();

    abstract public void applyFragmentState();
}
