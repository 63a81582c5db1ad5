package com.torrator.qingyan.home;

import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import am.ChatCacheUtil;
import app.util3.CollectionUtils;
import am.HttpClientFactory;
import app.util3.JsonUtils;
import am.MainTask;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.torrator.qingyan.bean.ChatRecommedTip;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.chatdata.ChatAlltoolsData;
import com.torrator.qingyan.bean.chatdata.ChatAlltoolsDataNew;
import com.torrator.qingyan.bean.chatdata.ChatApitoolsData;
import com.torrator.qingyan.bean.chatdata.ChatCodeData;
import com.torrator.qingyan.bean.chatdata.ChatData;
import com.torrator.qingyan.bean.chatdata.ChatHistoryData;
import com.torrator.qingyan.bean.chatdata.ChatImgData;
import com.torrator.qingyan.bean.chatdata.ChatLeftData;
import com.torrator.qingyan.bean.chatdata.ChatLoadingData;
import com.torrator.qingyan.bean.chatdata.ChatOpenVipData;
import com.torrator.qingyan.bean.chatdata.ChatRecommendTextData;
import com.torrator.qingyan.bean.chatdata.ChatRequestParam;
import com.torrator.qingyan.bean.chatdata.ChatRightData;
import com.torrator.qingyan.bean.chatdata.ChatScribleData;
import com.torrator.qingyan.bean.chatdata.ChatTextData;
import com.torrator.qingyan.bean.chatdata.MSearchData;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import fm.LogUtil;

import fp.TtsPlayer;

import app.util3.ThreadUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;

import ip.VoicePlayer;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jo.MessageAdapter;

import app.util.ScreenUtils;
import app.util.NetworkUtils;

import app.dialog.LoadingDialogManager;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import po.ChatDiffCallback;
import po.TextParser;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;

import sh.ChatListAdapter;

/**
 * One instance exists per activity class, held in CONFIG_MAP. Its public fields are written both
 * from OkHttp reader threads and from the main thread, so the volatile and atomic fields below are
 * the only ones with cross-thread visibility guarantees.
 */
public class ChatDataUtil implements Serializable {
    private final static String TAG = "ChatDataUtil";
    /**
     * Keyed by the activity's fully qualified class name, not by the activity object, so two live
     * activities of the same class share one instance and its stream state.
     */
    public static final Map<String, ChatDataUtil> CONFIG_MAP = new HashMap<>();
    /**
     * When true, requestRecommend keeps the trailing loading item and does not append suggestion
     * items.
     */
    public boolean isEndTips;
    public boolean isEdit;
    /**
     * Reset to "" by resertState; the first packet carrying an id fills it and copies it into
     * every question item in chatlist. Sent as "ctid" in most analytics events.
     */
    public String chatId;
    /**
     * Set from the last intervene type being input_sensitive or output_sensitive; while true
     * finishStream skips suggestions and getValidMessageCount drops question items.
     */
    public boolean isSensitive;
    /**
     * True between a browser search, open_url or click tool call and the packet that closes it;
     * the next text, code, image or browser_result packet decides how the pending reading card is
     * finished.
     */
    public boolean webReadMode;
    /**
     * scrollToEnd only scrolls while this is 0 or 1, and appendChatText only notifies text growth
     * while it is at most 1 or the list sits at its bottom; finishStream resets it to 0.
     */
    public int mListLastItemType;
    /**
     * Holds the full answer text when a finishing packet no longer starts with the text already
     * typed; onStreamBComplete then writes it over the last text child.
     */
    public String inputAlltext;
    /**
     * Retrofit call of the pending suggestion request, cancelled by the next requestRecommend.
     */
    public Call call;
    public String tipText;
    public ChatLeftData.MetaDataBean meta_data;
    public TtsPlayer ttsPlayer;
    /**
     * The prefix of fullText already handed to speech; its length is where the next spoken chunk
     * starts.
     */
    public String secondTtsText;
    public OkHttpClient okHttpClient;
    public String fullSecondText;
    public long requestStartTime;
    /**
     * The question items of the current turn, rebuilt by addQuestion and parseHistory. Other
     * methods cast each element to ChatRightData, so only question items may be stored here.
     */
    public ArrayList<ChatData> chatlist;
    public HomeFragment homeFragment;
    /**
     * Volatile because stopActive sets it on the main thread while the OkHttp reader threads read
     * it to skip error handling after a user stop.
     */
    public volatile boolean isStop;
    /**
     * Error or busy text collected from the stream; onStreamAComplete shows it through
     * showErrorAndStop when non-empty.
     */
    public String allText;
    public String streamText;
    /**
     * Arguments of the last browser tool call; a system_error whose failedCommand equals this
     * string marks that tool card as failed.
     */
    public String planningContent;
    /**
     * Set when a system_error interrupts web reading; the next text packet then calls
     * markToolFailed with stopPartsBean instead of clearing the card's error.
     */
    public boolean mToolsMarked;
    public ChatLeftData.PartsBean stopPartsBean;
    public boolean showGoogleResult;
    /**
     * Receives every parsed packet from the network thread. A ReplaySubject keeps earlier packets,
     * and resertState replaces it each turn because a completed subject cannot emit again.
     */
    public ReplaySubject<ChatLeftData> subjectA;
    /**
     * Receives only new answer text for the typing pipeline; null means no typing pipeline exists
     * for this turn, which canStream treats as finished.
     */
    public ReplaySubject<String> subjectB;
    public String messageId;
    public Disposable streamingDisposableA;
    public Disposable streamingDisposableB;
    /**
     * logic_id of the first part of the last packet with content; stopPassive sends it so the
     * server can continue that answer.
     */
    public String handleId;
    /**
     * True while a stream request is open; requestRecommend does not add suggestions while it is
     * set.
     */
    public boolean isResponding;
    /**
     * Set when stream A's reader hits a socket error; the reader's finally block then leaves
     * subjectA open so stopPassive can keep feeding it.
     */
    public boolean isReconnecting;
    public CompositeDisposable compositeDisposableA;
    public CompositeDisposable compositeDisposableB;
    public ChatListAdapter adapter;
    /**
     * Counts every character handed to handleStreamChar since initStreamB reset it to 0, so 0
     * means the first character of the answer.
     */
    public int newLineCount;
    public RecyclerView recyclerView;
    /**
     * Decides in finishStream whether a membership prompt item replaces the suggestion request;
     * derived from plus_model_available in stream A packets.
     */
    public boolean isNeedVipTip;
    public LinearLayout loadingLayout;
    /**
     * Set when a function tool call card is opened; a following system_error marks that card
     * failed, and function_result clears it.
     */
    public boolean mSearchMarked;
    /**
     * Set by msearch tool calls and results; the next text packet turns it into a finished search
     * card and clears it.
     */
    public boolean showSearchText;
    /**
     * 停止主动对话
     */
    public PublishSubject<Boolean> subjectStop;
    /**
     * View of subjectB that ends when subjectStop emits; rebuilt by initStreamB.
     */
    public Observable<String> subB;
    /**
     * View of subjectA that ends when subjectStop emits; rebuilt by initStreamA.
     */
    public Observable<ChatLeftData> subA;
    /**
     * The running call to the stream endpoint; cancelling it makes the blocked readLine throw
     * inside the reader's try block.
     */
    public okhttp3.Call httpA;
    /**
     * Listener handed to stopPreChat; stream readers run it on the main thread from their catch
     * block while isStopPreChat is still set.
     */
    public OnStopListener preChatcallBack;
    /**
     * The running call to the continue_stream endpoint opened by stopPassive.
     */
    public okhttp3.Call httpB;
    /**
     * Set when the user-location tool fails; finishStream then keeps the chat cache and skips the
     * suggestion request.
     */
    public boolean closeDirectly;
    /**
     * Stream A's reader skips completing subjectA while this is true, and onStreamAComplete passes
     * it to finishStream as isShortPrompt.
     */
    public boolean responseFailed;
    /**
     * Last parsed packet; its id is the history_id for stop and continue requests, and its meta
     * data is copied onto each new reply item.
     */
    public ChatLeftData data;
    /**
     * Answer text already pushed into subjectB for the current reply. Packets carry the whole text
     * so far, so the part past this length is what is new.
     */
    public StringBuilder fullText = new StringBuilder();
    /**
     * Citation entries used to turn references in text into links; items share this list by
     * reference, so clearing it in place affects items already built.
     */
    public ArrayList<ChatLeftData.MetaDataList> clickSpan = new ArrayList<>();
    /**
     * Holds one or two pending backticks until a third one opens or closes a code block or another
     * character flushes them as text.
     */
    public StringBuilder codeText = new StringBuilder();
    /**
     * Buffers a possible image markdown "![alt](url)" while handleSpecialChar decides whether it
     * becomes an image item or plain text.
     */
    public StringBuilder tableText = new StringBuilder();
    /**
     * Set once a text part reports "finish"; initStreamA's filter then drops later packets.
     * Cleared by resertState and when the typing pipeline completes.
     */
    public AtomicBoolean streamingFlag = new AtomicBoolean(false);
    /**
     * Toggled by each fence of three backticks; while true, characters bypass image detection and
     * go straight into the current text child.
     */
    public boolean codeBlockStart = false;
    /**
     * Toggled by table-start pipes in handleStreamChar; while true, characters bypass image
     * detection.
     */
    public boolean tableBlockStart = false;
    /**
     * Number of consecutive backticks seen; appendText resets it on any other character.
     */
    public AtomicInteger backtickCount = new AtomicInteger(0);
    /**
     * State of image markdown detection: 0 idle, 1 after "!", 2 after "[", and above 2 once
     * characters after the bracket are buffered.
     */
    public AtomicInteger tableCount = new AtomicInteger(0);
    /**
     * Number of newlines immediately before the current character; any other character resets it
     * to 0.
     */
    public AtomicInteger newLineNum = new AtomicInteger(0);
    /**
     * Stream A finished flag; true between turns, cleared by resertState and initStreamA, set by
     * onStreamAComplete and the stop and error paths.
     */
    public boolean isFinished = true;
    /**
     * Stream B finished flag; cleared by resertState and initStreamB, set by onStreamBComplete and
     * the stop and error paths.
     */
    public boolean isFinished1 = true;
    public LinkedHashSet linkSet = new LinkedHashSet<>();
    public ArrayList extraList = new ArrayList<>();
    /**
     * Suggestion items from the last suggestion response; cleared by resertState and when a
     * pending suggestion call is cancelled.
     */
    public ArrayList<ChatData> numArray = new ArrayList<>();
    /**
     * When true, ending or stopping a turn also clears the fragment's pending input and stops its
     * voice player.
     */
    public boolean isNeedResetStatus = true;
    /**
     * True from stopPreChat until a reader's catch block or stopPreChat itself consumes
     * preChatcallBack; finishStream also clears it.
     */
    public boolean isStopPreChat = false;

    // 获取实例的方法
    public static ChatDataUtil getInstance(Activity activity) {
        // Returns null when getOrCreate has not been called for this activity class, because
        // HashMap.get returns null for a missing key.
        return CONFIG_MAP.get(activity.getClass().getName());
    }

    /**
     * Synchronized on the class, so two threads cannot both create an instance for the same
     * activity class.
     */
    public static synchronized ChatDataUtil getOrCreate(Activity activity) {
        if (!CONFIG_MAP.containsKey(activity.getClass().getName())) {
            CONFIG_MAP.put(activity.getClass().getName(), new ChatDataUtil());
        }
        return CONFIG_MAP.get(activity.getClass().getName());
    }

    /**
     * True when Gson can parse the string; only JsonSyntaxException is treated as "not JSON". Used
     * to spot plain JSON error bodies among the event-stream lines.
     */
    public static boolean isJson(String s) {
        try {
            JsonParser.parseString(s);
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * A match needs a non-null, non-empty messageId equal to id, so an empty id never matches;
     * setting messageId to "" is how other methods force a new reply item. Every element is cast
     * to ChatData.
     */
    public boolean containsMessageCompat(List list, String id) {
        for (ChatData item : (List<ChatData>) list) {
            if (item.messageId != null && !item.messageId.equals("") && item.messageId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the failing packet and sends stream_search_error, adding the error code and message
     * only when last_error is present.
     */
    public final void reportSearchError(ChatLeftData chatLeftData) {
        // Logged in full so the server's error packet can be inspected later.
        LogUtil.info(TAG, JsonUtils.toJson(chatLeftData));
        Map<String, String> param = new HashMap<>();
        param.put("ct", "stream_search_error");
        param.put("ctid", chatId);
        if (chatLeftData.getLast_error() != null) {
            param.put("ctvl", "" + chatLeftData.getLast_error().getError_code());
            param.put("extra", chatLeftData.getLast_error().getErr_msg());
        }
        Analytics.getInstance().sendPerfWithParams("detail", param);
    }

    /**
     * Applies a saved error or intervention to the reply being rebuilt by parseHistory. Does
     * nothing when last_error is null.
     */
    public final void applyLastError(ChatHistoryData.LastError last_error, ArrayList dataChildren, List filteredList, ChatLeftData chatLeftData) {
        if (last_error != null) {
            if (chatLeftData != null) {
                // Only an input_sensitive or output_sensitive intervention counts as sensitive;
                // other errors mark the reply as an error instead. The isSensitive field is
                // updated only when a reply item is passed, otherwise the previous value is used
                // below.
                isSensitive = TextUtils.equals(last_error.intervene_type, "input_sensitive") || TextUtils.equals(last_error.intervene_type, "output_sensitive");
                chatLeftData.isSensitive = isSensitive;
                chatLeftData.isError = !isSensitive;
                // Every question item of the current turn is flagged as errored and shares the
                // reply's sensitive flag.
                if (!CollectionUtils.isEmpty(chatlist)) {
                    for (ChatData chatDatum : chatlist) {
                        ChatRightData rightData = (ChatRightData) chatDatum;
                        rightData.isSensitive = isSensitive;
                        rightData.isError = true;
                    }
                }
            }
            // Needs at least one rebuilt item; the last one is the question just added for this
            // message.
            if (filteredList.size() >= 1) {
                Object lastItem = filteredList.get(filteredList.size() - 1);
                if (isSensitive) {
                    // A sensitive reply keeps none of its partial content, only the intervention
                    // text added below.
                    dataChildren.clear();
                }
                if (lastItem instanceof ChatRightData) {
                    ((ChatRightData) lastItem).isError = !isSensitive;
                }
                // The closing text is the server's intervention text or, when that is empty, a
                // fixed stop text; it is errored only when the reply is not sensitive.
                ChatTextData child = new ChatTextData();
                child.messageId = messageId;
                child.isError = !isSensitive;
                child.text = !TextUtils.isEmpty(last_error.intervene_text) ? last_error.intervene_text
                        : "\n\n^\u672c\u6b21\u56de\u7b54\u5df2\u88ab\u7ec8\u6b62~";
                dataChildren.add(child);
            }
            // A non-sensitive error re-enables input right away.
            if (!isSensitive) {
                homeFragment.resetInputState();
            }
        }
    }

    /**
     * Appends a loading placeholder; isRecommend marks it as the suggestion loader rather than the
     * answer loader.
     */
    public void showLoadingItem(boolean isRecommend) {
        ChatLoadingData mChatLoadingData = new ChatLoadingData();
        mChatLoadingData.isRecommend = isRecommend;
        List oldList = adapter.getData();
        List newList = new ArrayList<>(oldList);
        newList.add(mChatLoadingData);
        // The placeholder goes in through a diff so only one insertion is animated.
        dispatchDiff(newList, oldList);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int size = adapter.getItemCount();
        // Scrolls only in stack-from-end mode and only when the user is already near the bottom:
        // with 10 items after the insert, size becomes 8 and any last visible position of 8 or
        // more scrolls to the end.
        if (layoutManager.getStackFromEnd()) {
            size -= 2;
            if (lastVisibleItem >= size) {
                scrollToEnd();
            }
        }
    }

    /**
     * Builds the question items for a new turn: one text item, one image item and one item per
     * attached file, in that order. Images and files carry the question text in contText.
     */
    public void addQuestion(String text, String imgUrl, List fileList) {
        chatlist = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            ChatRightData d = new ChatRightData();
            d.text = text;
            chatlist.add(d);
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            ChatRightData d = new ChatRightData();
            d.imgUrl = imgUrl;
            d.contText = text;
            chatlist.add(d);
        }
        if (fileList != null && !fileList.isEmpty()) {
            for (SearchImg.PdfModel model : (List<SearchImg.PdfModel>) fileList) {
                ChatRightData d = new ChatRightData();
                d.fileModel = model;
                d.contText = text;
                chatlist.add(d);
            }
        }
        List oldList = adapter.getData();
        // Three ways of adding: a null list is replaced by a copy, an empty list gets a new list,
        // and a non-empty list is grown in place or through a diff.
        if (oldList == null) {
            adapter.setData(new ArrayList<>(chatlist));
            refreshList();
        } else if (CollectionUtils.isEmpty(adapter.getData())) {
            ArrayList newList = new ArrayList<>(oldList);
            newList.addAll(chatlist);
            adapter.setData(newList);
            refreshList();
        } else {
            int lastIndex = adapter.getItemCount() - 1;
            // With exactly one item the new questions are appended to the adapter's own list and
            // the whole list is refreshed.
            if (lastIndex == 0) {
                adapter.getData().addAll(chatlist);
                refreshList();
            } else {
                List currentList = adapter.getData();
                ChatData lastData = (ChatData) currentList.get(lastIndex);
                List newList = new ArrayList<>(currentList);
                newList.addAll(chatlist);
                // 上一条出错时整体刷新
                if (lastData.isError) {
                    adapter.setData(newList);
                    adapter.notifyDataSetChanged();
                } else {
                    dispatchDiff(newList, currentList);
                }
            }
        }
        // Scrolls after every path so the new question is visible.
        scrollToEnd();
    }

    /**
     * Finishes the last tool card after a failed browser command. Works only when the last adapter
     * item is a reply with children.
     */
    public final void markToolFailed(ChatLeftData.PartsBean partsBean) {
        if (!CollectionUtils.isEmpty(adapter.getData())) {
            Object lastData = adapter.getData().get(adapter.getItemCount() - 1);
            if (lastData instanceof ChatLeftData && !CollectionUtils.isEmpty(((ChatLeftData) lastData).data)) {
                ChatAlltoolsData chatAlltoolsData = new ChatAlltoolsData();
                chatAlltoolsData.loadingType = 1;
                chatAlltoolsData.messageId = messageId;
                // With no citations collected the card is failed; otherwise it is failed only when
                // the failing command is the current planned one. partsBean and its meta data are
                // read only in that second case.
                if (CollectionUtils.isEmpty(clickSpan)) {
                    chatAlltoolsData.isFailed = true;
                } else if (TextUtils.equals(partsBean.getMeta_data().failedCommand, planningContent)) {
                    chatAlltoolsData.isFailed = true;
                } else {
                    chatAlltoolsData.isFailed = false;
                    chatAlltoolsData.isError = false;
                }
                // newMsg false means updateAllTools updates the existing last tool card instead of
                // adding one.
                updateAllTools(chatAlltoolsData, false);
            }
        }
    }

    /**
     * Sends a loading-type-1 tool item to updateAllTools without newMsg; when the reply already
     * exists, updateAllTools copies only loadingType, isFailed and isReading onto the last tool
     * card, so the card ends with loading type 1 and both flags false.
     */
    public final void setAllToolError(boolean isError) {
        if (!CollectionUtils.isEmpty(adapter.getData())) {
            Object lastData = adapter.getData().get(adapter.getItemCount() - 1);
            if (lastData instanceof ChatLeftData && !CollectionUtils.isEmpty(((ChatLeftData) lastData).data)) {
                ChatAlltoolsData chatAlltoolsData = new ChatAlltoolsData();
                chatAlltoolsData.loadingType = 1;
                chatAlltoolsData.messageId = messageId;
                chatAlltoolsData.isError = isError;
                updateAllTools(chatAlltoolsData, false);
            }
        }
    }

    /**
     * Drops the entry for the activity's class so the next getOrCreate builds a fresh instance.
     */
    public synchronized void removeInstance(Activity activity) {
        if (!CONFIG_MAP.isEmpty()) {
            CONFIG_MAP.remove(activity.getClass().getName());
        }
    }

    /**
     * No-op when the list view is not set, in which case the adapter keeps its old list too.
     */
    public void dispatchDiff(List newList, List oldList) {
        if (recyclerView != null) {
            // 计算差异
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChatDiffCallback(oldList, newList), true);
            // The adapter must hold the new list before updates are dispatched, because the
            // dispatched insert and change calls read positions from the adapter's current data.
            adapter.setData(newList);
            diffResult.dispatchUpdatesTo(adapter);
        }
    }

    /**
     * Resumes an answer after stream A's socket dropped while the device is online and at least
     * one pipeline is still running. It posts the last logic_id and history id to continue_stream
     * and feeds parsed packets into the same subjectA, so initStreamA's pipeline keeps rendering
     * the same reply.
     */
    public final void stopPassive() {
        Map<String, String> param = new HashMap<>();
        param.put("ct", "stop_passive");
        param.put("ctid", "65940acff94777010aa6b796");
        Analytics.getInstance().sendPerfWithParams("detail", param);
        // A 1 ms delay makes the pacing pipelines replay the resumed content almost at once.
        AppConfig.streamDelay = 1;
        JSONObject json = new JSONObject();
        // Keys are added only when their values exist; an empty object is sent otherwise.
        try {
            if (!TextUtils.isEmpty(handleId)) {
                json.put("logic_id", handleId);
            }
            if (data != null) {
                json.put("history_id", data.getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(json.toString(), MediaType.parse("application/json"));
        // A new client is built for every request.
        okHttpClient = HttpClientFactory.create();
        Request request = new Request.Builder()
                .url(AppConfig.getInstance().baseUrl + "backend-api/assistant/continue_stream")
                .header("Accept", "text/event-stream; charset=utf-8")
                .addHeader("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()))
                .post(requestBody).build();
        httpB = okHttpClient.newCall(request);
        httpB.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Failure UI runs on the main thread and is skipped when the fragment is paused or
                // the user already stopped.
                new MainTask(() -> {
                    if (!homeFragment.isPaused && !isStop) {
                        showErrorMessage(e.getMessage());
                        finishStreamUi();
                    }
                }).post();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                BufferedReader reader = null;
                try {
                    InputStream inputStream = response.body().byteStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    // Event-stream loop: only lines starting with "data: " are packets;
                    // substring(6) removes that prefix, so "data: {...}" yields "{...}".
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("data: ")) {
                            String dataContent = line.substring(6);
                            Gson gson = new Gson();
                            data = gson.fromJson(dataContent, new TypeToken<ChatLeftData>() {
                            }.getType());
                            // Every packet with an id becomes the current messageId; only the
                            // first one also becomes chatId.
                            if (data != null && !TextUtils.isEmpty(data.getId())) {
                                messageId = data.getId();
                                if (TextUtils.isEmpty(chatId)) {
                                    chatId = data.getId();
                                    if (!CollectionUtils.isEmpty(chatlist)) {
                                        for (ChatData chatData : chatlist) {
                                            ((ChatRightData) chatData).chatId = chatId;
                                        }
                                    }
                                    Map<String, String> map = new HashMap<>();
                                    map.put("ct", "stream_search_respond_time");
                                    map.put("ctid", chatId);
                                    map.put("pds", "index_glm4");
                                    // Latency is measured from requestStartTime, which
                                    // startStreamA set when the original request began.
                                    map.put("ctnm", String.valueOf(System.currentTimeMillis() - requestStartTime));
                                    Analytics.getInstance().sendPerfWithParams("detail", map);
                                }
                            }
                            // A packet with content in its first part is forwarded; its logic_id
                            // is saved for another resume.
                            if (data != null && !CollectionUtils.isEmpty(data.getParts()) && data.getParts().get(0) != null && !CollectionUtils.isEmpty(data.getParts().get(0).getContent())) {
                                handleId = data.getParts().get(0).getLogic_id();
                                ChatLeftData.PartsBean.ContentBean contentBean = data.getParts().get(0).getContent().get(0);
                                subjectA.onNext(data);
                                // 正常接收完成
                                if (contentBean != null && "text".equals(contentBean.getType()) && "finish".equals(data.getParts().get(0).getStatus())) {
                                    streamingFlag.set(true);
                                }
                            } else if ("intervene".equals(data.getStatus())) {
                                subjectA.onNext(data);
                            } else if ("error".equals(data.getStatus())) {
                                allText = "^\u6e05\u8a00\u6b63\u5728\u5fd9\u788c\u4e2d\uff0c\u53ef\u80fd\u56de\u590d\u4e0d\u53ca\u65f6\uff0c\u60a8\u53ef\u4ee5\u7a0d\u540e\u518d\u95ee\u6211~";
                                responseFailed = true;
                            }
                        } else if (!TextUtils.isEmpty(line) && isJson(line)) {
                            allText = new JSONObject(line).optString("message");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.info(TAG, "onResponse: " + e.getMessage());
                    // A pending stopPreChat gets its listener run on the main thread and the flag
                    // is cleared so it runs once.
                    if (isStopPreChat && preChatcallBack != null) {
                        isStopPreChat = false;
                        new MainTask(() -> preChatcallBack.onStop()).post();
                    } else if ((e instanceof SocketException || e instanceof SocketTimeoutException) && !isStop) {
                        responseFailed = true;
                        Analytics.getInstance().trackError("chat", e.toString(), -1, JsonUtils.toJson(data));
                        new MainTask(() -> {
                            showStopError();
                            finishStreamUi();
                        }).post();
                    }
                } finally {
                    // Completing subjectA lets the pacing pipeline finish and call
                    // onStreamAComplete; the check avoids a second completion.
                    isResponding = false;
                    if (!subjectA.hasComplete()) {
                        subjectA.onComplete();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 刷新列表
     */
    public void refreshList() {
        // Posting defers the full rebind until after the current layout pass; nothing happens
        // before init.
        if (recyclerView != null) {
            recyclerView.post(() -> {
                adapter.notifyDataSetChanged();
            });
        }
    }

    public void startStreamAInit(ChatRequestParam param) {
        // Restores the normal 13 ms pacing that stopPassive or a finished first packet may have
        // lowered to 1 ms.
        AppConfig.streamDelay = 13;
        try {
            // Order matters: resertState creates the new subjectA and subjectStop, initStreamA
            // subscribes to them, and only then does startStreamA start feeding packets. Any
            // exception in this sequence is swallowed.
            resertState();
            initStreamA();
            if (NetworkUtils.isConnected(AppContext.getInstance().getContext())) {
                startStreamA(param);
            } else {
                // Offline the request is not sent; the turn ends with the stop tip instead.
                showStopError();
            }
        } catch (Exception ignored) {
        }
    }

    public void refreshItem(int position) {
        List list = adapter.getData();
        // Out-of-range positions are ignored; the notification is posted so it does not run during
        // a layout pass.
        if (position >= 0 && position < list.size()) {
            if (recyclerView != null) {
                recyclerView.post(() -> adapter.notifyItemChanged(position));
            }
        }
    }

    /**
     * Shows a loading dialog, fetches one saved conversation and rebuilds the list through
     * parseHistory. A failure only logs and dismisses the dialog.
     */
    public void loadChatHistory(String assistant_id, String conversation_id) {
        LoadingDialogManager.getInstance().show(homeFragment.getActivity().getFragmentManager(), "\u52a0\u8f7d\u4e2d...");
        AMServer.getChatHistoryData(assistant_id, conversation_id, new AMRetrofitCallback() {
            public void onHistoryLoaded(ChatHistoryData history) {
                LogUtil.info(TAG, JsonUtils.toJson(history));
                LoadingDialogManager.getInstance().dismiss();
                // Null or message-less history leaves the list unchanged.
                if (history != null && !CollectionUtils.isEmpty(history.messages)) {
                    Analytics.getInstance().trackHistory("chat", "history_data", assistant_id + "_" + conversation_id);
                    // Seeding data with the conversation and assistant ids makes the next
                    // buildRequestParam continue this conversation.
                    ChatDataUtil.this.data = new ChatLeftData();
                    ChatDataUtil.this.data.setConversation_id(history.conversation_id);
                    ChatDataUtil.this.data.setAssistant_id(assistant_id);
                    parseHistory(history.messages, history.conversation_id, history.plus_model_available, history.if_plus_model);
                }
            }

            @Override
            public void failed(int code, String msg) {
                LogUtil.info(TAG, msg);
                LoadingDialogManager.getInstance().dismiss();
            }

            @Override
            public void success(Object o) {
                onHistoryLoaded((ChatHistoryData) o);
            }
        });
    }

    /**
     * Collects consecutive backticks; the third one toggles the code block and discards the
     * buffered backticks. Example: "```" gives counts 1, 2, 3 and opens a block, while "``x" is
     * flushed as literal text by appendText.
     */
    public final void appendBacktick(String s) {
        backtickCount.incrementAndGet();
        codeText.append(s);
        if (backtickCount.get() == 3) {
            appendCodeText(" ", true);
            // backtickCount is not reset here, so a fourth consecutive backtick reaches 4 and is
            // buffered until appendText flushes it.
            codeText = new StringBuilder();
        }
    }

    /**
     * Entry for every non-backtick character; it ends any backtick run first.
     */
    public final void appendText(String s) {
        backtickCount.set(0);
        // One or two buffered backticks are not a fence, so they are written out as text together
        // with s.
        if (codeText.length() > 0) {
            codeText.append(s);
            appendCodeText(codeText.toString(), false);
            codeText = new StringBuilder();
        } else if (!codeBlockStart && !tableBlockStart) {
            handleSpecialChar(s);
        } else {
            appendCodeText(s, false);
        }
    }

    /**
     * 0 before init.
     */
    public int getItemCount2() {
        if (adapter != null) {
            return adapter.getItemCount();
        } else {
            return 0;
        }
    }

    /**
     * Synchronized with the other list updates; empties the children of the last reply and rebinds
     * the list.
     */
    public final synchronized void clearLastData() {
        if (adapter != null && adapter.getItemCount() >= 1) {
            int itemCount = adapter.getItemCount() - 1;
            if (adapter.getData().get(itemCount) instanceof ChatLeftData) {
                ChatLeftData lastData = (ChatLeftData) adapter.getData().get(itemCount);
                if (!CollectionUtils.isEmpty(lastData.data)) {
                    lastData.data.clear();
                    refreshList();
                }
            }
        }
    }

    /**
     * Counts list items other than loading placeholders, suggestions and membership prompts; the
     * stream path on API 24 and later and the loop below give the same number.
     */
    public int getValidItemCount() {
        if (adapter != null) {
            long count;
            if (Build.VERSION.SDK_INT >= 24) {
                count = adapter.getData().stream()
                        .filter(item -> !(item instanceof ChatLoadingData) && !(item instanceof ChatRecommendTextData)
                                && !(item instanceof ChatOpenVipData))
                        .count();
            } else {
                count = 0L;
                if (adapter != null) {
                    for (Object item : adapter.getData()) {
                        if (!(item instanceof ChatLoadingData) && !(item instanceof ChatRecommendTextData)
                                && !(item instanceof ChatOpenVipData)) {
                            count += 1L;
                        }
                    }
                }
            }
            return (int) count;
        }
        return 0;
    }

    /**
     * Removes only a trailing loading placeholder; the list must not be empty, since get(size - 1)
     * throws on an empty list.
     */
    public final void removeLoading(List list) {
        Object lastChildItem = list.get(list.size() - 1);
        if (lastChildItem instanceof ChatLoadingData) {
            list.remove(lastChildItem);
        }
    }

    /**
     * Builds the location block of a request from the location setting, runtime permissions, the
     * fragment's check flags and cached coordinates.
     */
    public final ChatRequestParam.LocationObject getLocationObject() {
        ChatRequestParam.LocationObject locationObject = new ChatRequestParam.LocationObject();
        String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        // 检查权限状态
        if (AppConfig.getInstance().isLocationEnabled() && !EasyPermissions.hasPermissions(homeFragment.getActivity(), perms)) {
            if (AppConfig.getInstance().getLocationDeniedCount() <= 3) {
                HomeFragment fragment = homeFragment;
                if (fragment.isChecked) {
                    if (fragment.isEnabled) {
                        locationObject.setUser_location_status(2);
                    } else {
                        locationObject.setUser_location_status(1);
                    }
                } else {
                    locationObject.setUser_location_status(0);
                }
            } else {
                locationObject.setUser_location_status(1);
            }
        } else if (homeFragment.isEnabled) {
            locationObject.setUser_location_status(2);
        } else {
            locationObject.setUser_location_status(0);
        }
        // -1.0 in either coordinate counts as no coordinates, so is_set_location is false and no
        // position is sent.
        if (AppConfig.getInstance().latitude != -1.0 && AppConfig.getInstance().longitude != -1.0) {
            locationObject.setLatitude(AppConfig.getInstance().latitude);
            locationObject.setLongitude(AppConfig.getInstance().longitude);
            locationObject.setIs_set_location(true);
        } else {
            locationObject.setIs_set_location(false);
        }
        return locationObject;
    }

    /**
     * Replaces the text of the last text child of the last reply with allText, parsed into links
     * against clickSpan. The last item is cast to ChatLeftData, so it must be a reply.
     */
    public final void updateLastText(String allText) {
        if (adapter != null && adapter.getItemCount() >= 1) {
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            int itemCount = newList.size() - 1;
            ChatLeftData lastData = (ChatLeftData) newList.get(itemCount);
            ArrayList childArray = lastData.data;
            if (!CollectionUtils.isEmpty(childArray)) {
                Object lastChild = childArray.get(childArray.size() - 1);
                if (lastChild instanceof ChatTextData) {
                    ChatTextData existingText = (ChatTextData) lastChild;
                    // The raw allText is compared with the stored, already parsed text, so the
                    // replacement runs whenever parsing changes the text.
                    if (!TextUtils.equals(existingText.text, allText)) {
                        existingText.text = TextParser.parseText(allText, clickSpan);
                        adapter.getData().set(itemCount, lastData);
                        // The changed item is dispatched only while mListLastItemType is 1 or the
                        // list cannot scroll further down; otherwise the item object is updated
                        // without a notification.
                        if (mListLastItemType == 1 || !recyclerView.canScrollVertically(1)) {
                            newList.set(itemCount, lastData);
                            dispatchDiff(newList, oldList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels any pending suggestion request, shows the suggestion loader and requests follow-up
     * questions for conversation id.
     */
    public final void requestRecommend(String id) {
        Call lastCall = call;
        if (lastCall != null) {
            lastCall.cancel();
            numArray.clear();
        }
        // Nothing is requested for an empty list.
        if (adapter.getItemCount() > 0) {
            showLoadingItem(true);
            call = AMServer.getChatRecommend(id, new AMRetrofitCallback() {
                public void onRecommendLoaded(ChatRecommedTip mSearchResults) {
                    int itemCount = adapter.getItemCount() - 1;
                    List newList = new ArrayList<>(adapter.getData());
                    List oldList = adapter.getData();
                    int newDataSize = newList.size();
                    // The trailing loading item is removed unless isEndTips is set.
                    if (itemCount >= 0 && !isEndTips && itemCount < newDataSize && newList.get(itemCount) instanceof ChatLoadingData) {
                        newList.remove(itemCount);
                    }
                    // Suggestions are added only when the answer stream is not running; otherwise
                    // only the loader removal is dispatched below.
                    if (mSearchResults != null && !CollectionUtils.isEmpty(mSearchResults.getList()) && !isResponding) {
                        // Bottom padding is removed so suggestion items sit directly under the
                        // reply.
                        homeFragment.setBottomPadding(ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 0.0F));
                        for (String mResult : mSearchResults.getList()) {
                            ChatRecommendTextData d = new ChatRecommendTextData();
                            d.text = mResult;
                            numArray.add(d);
                        }
                        if (!isEndTips) {
                            newList.addAll(numArray);
                            dispatchDiff(newList, oldList);
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            // Example: the loader removed leaves 6 items, 3 suggestions make 9, so
                            // size is 6 and the list scrolls only when the last visible position
                            // is 6.
                            int size = adapter.getItemCount() - numArray.size();
                            if (layoutManager.getStackFromEnd() && lastVisibleItem == size) {
                                scrollToEnd();
                            }
                        }
                        // Reports how many suggestions were shown.
                        Map<String, String> param = new HashMap<>();
                        param.put("ct", "chat_recommend_pop");
                        param.put("ctnm", "" + mSearchResults.getList().size());
                        param.put("pdt", "xiaozhi");
                        param.put("asid", "65940acff94777010aa6b796");
                        Analytics.getInstance().sendPerfWithParams("chat_recommend_pop", param);
                        return;
                    }
                    dispatchDiff(newList, oldList);
                }

                @Override
                public void failed(int i, String s) {
                    // A failed request only removes a trailing loader, and only while no answer is
                    // streaming.
                    if (!isResponding && adapter.getItemCount() > 0) {
                        int itemCount = adapter.getItemCount() - 1;
                        Object lastData = adapter.getData().get(itemCount);
                        List newList = new ArrayList<>(adapter.getData());
                        List oldList = adapter.getData();
                        if (lastData != null && lastData instanceof ChatLoadingData) {
                            newList.remove(itemCount);
                            dispatchDiff(newList, oldList);
                        }
                    }
                }

                @Override
                public void success(Object o) {
                    onRecommendLoaded((ChatRecommedTip) o);
                }
            });
        }
    }

    /**
     * Ends a turn with an error: every question item is flagged as errored and a text reply is
     * shown only when the answer loader is still the last item. Input is reset and both finished
     * flags are set whenever the list is not empty.
     */
    public final void showErrorAndStop(String mErrorText) {
        if (adapter.getItemCount() <= 0) {
            return;
        }
        int itemCount = adapter.getItemCount() - 1;
        Object lastData = adapter.getData().get(itemCount);
        if (!CollectionUtils.isEmpty(chatlist)) {
            for (ChatData chatDatum : chatlist) {
                ((ChatRightData) chatDatum).isError = true;
            }
        }
        if (lastData instanceof ChatLoadingData) {
            // An empty messageId makes containsMessage fail in appendChatText, so the error
            // becomes a new reply that replaces the loader.
            messageId = "";
            ChatTextData child = new ChatTextData();
            child.messageId = messageId;
            child.isError = true;
            // A null or empty mErrorText falls back to the fixed busy text.
            child.text = TextUtils.isEmpty(mErrorText)
                    ? "\n\n^\u6e05\u8a00\u6b63\u5728\u5fd9\u788c\u4e2d\uff0c\u53ef\u80fd\u56de\u590d\u4e0d\u53ca\u65f6\uff0c\u60a8\u53ef\u4ee5\u7a0d\u540e\u518d\u95ee\u6211~"
                    : mErrorText;
            child.isEnd = true;
            appendChatText(child, false);
        }
        homeFragment.resetInputState();
        isFinished = true;
        isFinished1 = true;
    }

    /**
     * Returns numArray itself when it has entries, so callers that change the returned list change
     * that field; otherwise it collects suggestion items from the adapter into a new list.
     */
    public ArrayList<ChatData> getRecommendData() {
        ArrayList<ChatData> list = new ArrayList<>();
        if (!CollectionUtils.isEmpty(numArray)) {
            return numArray;
        }
        if (adapter != null && !CollectionUtils.isEmpty(adapter.getData())) {
            for (Object item : adapter.getData()) {
                if (item instanceof ChatRecommendTextData) {
                    list.add((ChatRecommendTextData) item);
                }
            }
        }
        return list;
    }

    /**
     * Resets every per-turn flag, buffer and counter before a new request. It replaces subjectA
     * and subjectStop, drops subjectB, clears the citation list in place and sets the fragment's
     * location flags to false. Requires init because homeFragment is used.
     */
    public void resertState() {
        codeBlockStart = false;
        tableBlockStart = false;
        responseFailed = false;
        isFinished = false;
        isFinished1 = false;
        closeDirectly = false;
        // New builders rather than setLength(0), so text already taken from the old builders is
        // untouched.
        fullText = new StringBuilder();
        codeText = new StringBuilder();
        tableText = new StringBuilder();
        subjectA = ReplaySubject.create();
        subjectB = null;
        if (clickSpan != null) {
            clickSpan.clear();
        }
        // Cleared so the first packet of the next answer becomes chatId.
        chatId = "";
        streamingFlag.set(false);
        // 各种标志位的重置
        isSensitive = false;
        webReadMode = false;
        mListLastItemType = 0;
        inputAlltext = "";
        isResponding = false;
        secondTtsText = "";
        data = null;
        isStop = false;
        allText = "";
        mToolsMarked = false;
        numArray.clear();
        stopPartsBean = null;
        showGoogleResult = false;
        isReconnecting = false;
        showSearchText = false;
        subjectStop = PublishSubject.create();
        // CompositeDisposable.clear disposes what it holds, which ends the previous turn's pacing
        // pipelines.
        if (compositeDisposableA != null) {
            compositeDisposableA.clear();
        }
        if (compositeDisposableB != null) {
            compositeDisposableB.clear();
        }
        tableCount.set(0);
        backtickCount.set(0);
        newLineNum.set(0);
        HomeFragment fragment = homeFragment;
        fragment.isChecked = false;
        fragment.isEnabled = false;
        fragment.isPermissionGranted = false;
        handleId = "";
        // Restores the 36 dp bottom padding that shown suggestions reduce to 0.
        fragment.setBottomPadding(ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 36.0F));
    }

    public RecyclerView getRecyclerViewRef() {
        return recyclerView;
    }

    public void setTtsPlayer(TtsPlayer ttsPlayer) {
        this.ttsPlayer = ttsPlayer;
    }

    /**
     * Builds the request body of one user turn. Without a previous packet it targets a fixed
     * assistant id and an empty conversation id, otherwise it continues the conversation in data.
     */
    public ChatRequestParam buildRequestParam(String message, ArrayList<String> pictures, ArrayList<SearchImg.PdfModel> files, SearchImg.Agent agent, boolean isAsr, boolean isPlus) {
        ChatRequestParam param = new ChatRequestParam();
        param.setAssistant_id(data == null ? "65940acff94777010aa6b796" : data.getAssistant_id());
        param.setConversation_id(data == null ? "" : data.getConversation_id());

        // 构建元数据
        ChatRequestParam.MetaDataBean metaData = new ChatRequestParam.MetaDataBean();
        param.setMeta_data(metaData);
        // Fixed client and product tags sent with every request.
        metaData.setTm("android");
        metaData.setPdt("xiaozhi");
        metaData.setPds("index_glm4");
        metaData.setPlatform("android");
        metaData.setLocation(getLocationObject());
        // Voice input is tagged so the server knows the question came from speech.
        if (isAsr) {
            metaData.setQuestion_type("voice_chat");
        }
        if (agent != null) {
            metaData.setMention_assistant_id(agent.id);
            metaData.setMention_assistant_avatar(agent.avatar);
            metaData.setMention_assistant_name(agent.name);
            // && binds tighter than ||, so this reads "the agent has a conversation id, or the
            // previous packet's meta data has one"; the agent's own id wins when both exist.
            if (!TextUtils.isEmpty(agent.mention_conversation_id) || data != null && data.getMeta_data() != null && !TextUtils.isEmpty(data.getMeta_data().getMention_conversation_id())) {
                metaData.setMention_conversation_id(TextUtils.isEmpty(agent.mention_conversation_id) ? data.getMeta_data().getMention_conversation_id() : agent.mention_conversation_id);
            }
        } else {
            // The plus flag is sent only without an agent and only when plus mode is enabled in
            // the app config.
            if (AppConfig.getInstance().isPlusEnabled()) {
                metaData.setIf_plus_model(isPlus);
            }
        }
        // 消息
        ChatRequestParam.MessagesBean message_bean = new ChatRequestParam.MessagesBean();
        ArrayList<ChatRequestParam.MessagesBean> messagesBeans = new ArrayList<>();
        messagesBeans.add(message_bean);
        param.setMessages(messagesBeans);
        // Every request carries exactly one user message.
        message_bean.setRole("user");

        // 构建内容
        List<ChatRequestParam.MessagesBean.ContentBean> contentBeans = new ArrayList<>();
        // fullSecondText keeps the last non-empty question text.
        if (!TextUtils.isEmpty(message)) {
            fullSecondText = message;
            ChatRequestParam.MessagesBean.ContentBean contentBeanText = new ChatRequestParam.MessagesBean.ContentBean();
            contentBeanText.setType("text");
            contentBeanText.setText(message);
            contentBeans.add(contentBeanText);
        }

        // All pictures share one "image" content entry and all files one "file" entry. Example:
        // "hi" with two pictures and no files gives [text, image with 2 urls].
        if (!CollectionUtils.isEmpty(pictures)) {
            ChatRequestParam.MessagesBean.ContentBean contentBeanPicture = new ChatRequestParam.MessagesBean.ContentBean();
            contentBeanPicture.setType("image");

            ArrayList<ChatRequestParam.MessagesBean.ImageFile> images = new ArrayList<>();
            for (String image : pictures) {
                ChatRequestParam.MessagesBean.ImageFile imageFile = new ChatRequestParam.MessagesBean.ImageFile();
                imageFile.setImage_url(image);
                images.add(imageFile);
            }
            contentBeanPicture.setImage(images);
            contentBeans.add(contentBeanPicture);
        }

        if (!CollectionUtils.isEmpty(files)) {
            ChatRequestParam.MessagesBean.ContentBean contentBeanFile = new ChatRequestParam.MessagesBean.ContentBean();
            contentBeanFile.setType("file");
            ArrayList<ChatRequestParam.MessagesBean.File> fileArrayList = new ArrayList<>();
            for (SearchImg.PdfModel mPdfModel : files) {
                ChatRequestParam.MessagesBean.File fileModel = new ChatRequestParam.MessagesBean.File();
                fileModel.setFile_name(mPdfModel.getFileName());
                fileModel.setFile_size(mPdfModel.getFileSize());
                fileModel.setFile_url(mPdfModel.getFileUrl());
                fileArrayList.add(fileModel);
            }
            contentBeanFile.setFile(fileArrayList);
            contentBeans.add(contentBeanFile);
        }
        // 设置内容到消息
        message_bean.setContent(contentBeans);

        return param;
    }

    /**
     * 让RecyclerView滚动到底部
     */
    public void scrollToEnd() {
        // Scrolls to the last item on the next frame unless the list is computing a layout,
        // animating, covered by a popup, or mListLastItemType is above 1. Needs init, since
        // recyclerView is dereferenced first.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (!recyclerView.isComputingLayout() && !recyclerView.isAnimating()
                && !AppConfig.getInstance().isDisplayingPopup && mListLastItemType <= 1) {
            recyclerView.post(() -> {
                // The -200000 offset puts the last item's top far above the start edge, so a reply
                // taller than the screen is scrolled towards its end rather than its top.
                layoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, -200000);
                homeFragment.scrollToBottomButton.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Counts completed exchanges: replies without error or sensitive flags, and question items
     * without error while the current turn is not sensitive. Suggestions, loaders and prompts are
     * not counted.
     */
    public int getValidMessageCount() {
        ArrayList<ChatData> list = new ArrayList<>();
        if (adapter != null) {
            for (Object item : adapter.getData()) {
                if (item instanceof ChatRecommendTextData) {
                    continue;
                }
                if (item instanceof ChatLeftData) {
                    ChatLeftData leftData = (ChatLeftData) item;
                    if (!leftData.isError && !leftData.isSensitive) {
                        list.add(leftData);
                    }
                    continue;
                }
                if (item instanceof ChatRightData) {
                    ChatRightData rightData = (ChatRightData) item;
                    if (!rightData.isError && !isSensitive) {
                        list.add(rightData);
                    }
                }
            }
        }
        return list.size();
    }

    /**
     * User stop. isStop is set first so reader threads that fail after the cancels below skip
     * their own error handling.
     */
    public void stopActive() {
        isStop = true;
        isStopPreChat = false;
        // Asks the server to stop generating for the current history id.
        stopStreamRequest();
        // 停止 TTS 播放
        if (ttsPlayer != null) {
            ttsPlayer.stop();
        }
        // 停止正在执行的调用
        if (httpA != null) {
            httpA.cancel();
        }
        if (httpB != null) {
            httpB.cancel();
        }
        if (subjectStop != null) {
            subjectStop.onNext(Boolean.TRUE);
        }
        // 取消正在进行的操作
        if (streamingDisposableA != null && !streamingDisposableA.isDisposed()) {
            streamingDisposableA.dispose();
            try {
                subjectA.onComplete();
            } catch (Exception ignored) {
            }
        }
        if (streamingDisposableB != null && !streamingDisposableB.isDisposed()) {
            streamingDisposableB.dispose();
            try {
                subjectB.onComplete();
            } catch (Exception ignored) {
            }
        }
        // Marked finished by hand because the completion handlers do not run.
        isFinished = true;
        isFinished1 = true;
        homeFragment.resetInputState();
        // The stop tip is added only while the screen is visible.
        if (!homeFragment.isPaused) {
            showStopError();
        }
        Map<String, String> param = new HashMap<>();
        param.put("ct", "stop_active");
        param.put("ctid", "65940acff94777010aa6b796");
        Analytics.getInstance().trackDirect("detail", param);
    }

    /**
     * Builds clipboard text from text children, image URLs and code results, each of the latter
     * two followed by a newline, then strips markdown. Other child types are skipped.
     */
    public String getCopyText(ChatLeftData leftData) {
        StringBuilder builder = new StringBuilder();
        if (!CollectionUtils.isEmpty(leftData.data)) {
            for (ChatData child : leftData.data) {
                if (child != null) {
                    if (child instanceof ChatTextData) {
                        builder.append(child.text);
                        continue;
                    }
                    if (child instanceof ChatImgData) {
                        builder.append(child.imgUrl + "\n");
                        continue;
                    }
                    if (child instanceof ChatCodeData) {
                        builder.append(child.codeResult + "\n");
                    }
                }
            }
        }
        return TextParser.stripMarkdown(builder.toString());
    }

    /**
     * Disposes both pipelines without completing their subjects, so finishStream is not called;
     * only the finished flags and the input state are reset.
     */
    public final void finishStreamUi() {
        if (streamingDisposableA != null && !streamingDisposableA.isDisposed()) {
            streamingDisposableA.dispose();
        }
        if (streamingDisposableB != null && !streamingDisposableB.isDisposed()) {
            streamingDisposableB.dispose();
        }
        isFinished = true;
        isFinished1 = true;
        homeFragment.resetInputState();
    }

    /**
     * Number of children in the last row's nested list; 0 when that row is not laid out or is not
     * a message row.
     */
    public int getLastNestedItemCount() {
        int itemCount = adapter.getItemCount();
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(itemCount - 1);
        if (viewHolder != null && viewHolder instanceof MessageAdapter.MessageViewHolder) {
            RecyclerView nestedRecyclerView = ((MessageAdapter.MessageViewHolder) viewHolder).nestedRecyclerView;
            if (nestedRecyclerView != null && nestedRecyclerView.getAdapter() != null) {
                return nestedRecyclerView.getAdapter().getItemCount();
            }
        }
        return 0;
    }

    /**
     * Stops the previous turn before a new one starts and reports through listener when done.
     */
    public void stopPreChat(OnStopListener listener) {
        LogUtil.info(TAG, "stopPreChat: \u505c\u6b62\u4e0a\u4e00\u4e2a");
        try {
            // While stream A is still alive and a reader still feeds its subject, the listener is
            // left to that reader's catch block, which runs once the cancel breaks the read.
            // Otherwise it is called at the end of this method.
            boolean isNeedStopCall = true;
            // Set before the cancels below so the reader's catch block takes the listener path.
            isStopPreChat = true;
            stopStreamRequest();
            if (ttsPlayer != null) {
                ttsPlayer.stop();
            }
            if (subjectStop != null) {
                subjectStop.onNext(Boolean.TRUE);
            }
            if (streamingDisposableA != null && !streamingDisposableA.isDisposed()) {
                // Read before completing: if subjectA was not complete yet, a reader is still
                // feeding it and will run the listener after the cancel.
                isNeedStopCall = subjectA.hasComplete();
                try {
                    subjectA.onComplete();
                    streamingDisposableA.dispose();
                } catch (Exception ignored) {
                }
            }
            if (streamingDisposableB != null && !streamingDisposableB.isDisposed()) {
                try {
                    subjectB.onComplete();
                    streamingDisposableB.dispose();
                } catch (Exception ignored) {
                }
            }
            // Adds the stop tip directly to the interrupted reply's children.
            markLastError();
            HomeFragment fragment = homeFragment;
            // The interrupted question is not kept for a resend.
            fragment.pendingParam = null;
            if (isNeedResetStatus) {
                fragment.pendingInput = null;
                // 中止播放器当前播放
                if (fragment != null) {
                    VoicePlayer voicePlayer = fragment.voicePlayer;
                    if (voicePlayer != null) {
                        voicePlayer.stop();
                    }
                }
            }
            // Stored before the cancels so the reader's catch block finds it.
            preChatcallBack = listener;
            if (httpA != null) {
                httpA.cancel();
            }
            if (httpB != null) {
                httpB.cancel();
            }
            // 没有正在进行的流时直接回调
            if (isNeedStopCall && listener != null) {
                listener.onStop();
                // Cleared only on this immediate path; on the deferred path the reader's catch
                // block clears it.
                isStopPreChat = false;
            }
        } catch (Exception e) {
            LogUtil.info(TAG, "stopPreChat: " + e.getMessage());
        }
    }

    /**
     * Joins the text children outside code and table blocks with no separator; null or empty
     * replies give "".
     */
    public String getPlainText(ChatLeftData leftData) {
        StringBuilder builder = new StringBuilder();
        if (leftData != null && !CollectionUtils.isEmpty(leftData.data)) {
            for (ChatData child : leftData.data) {
                if (child != null && child instanceof ChatTextData) {
                    ChatTextData textData = (ChatTextData) child;
                    if (!textData.isCodeBlockStart && !textData.isTableBlockStart) {
                        builder.append(child.text);
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Sends the current history id to the server's stop endpoint and ignores the result; nothing
     * is sent when data or its id is missing.
     */
    public void stopStreamRequest() {
        if (data == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            if (data != null && !TextUtils.isEmpty(data.getId())) {
                params.put("history_id", data.getId());
                AMServer.stopStream(params.toString(), new AMRetrofitCallback() {
                    @Override
                    public void failed(int i, String s) {
                    }

                    @Override
                    public void success(Object o) {
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    public TtsPlayer getTtsPlayer() {
        return ttsPlayer;
    }

    /**
     * Queues speech only in voice-call mode 2 and only while the player has not been stopped for
     * the current messageId. Any exception is swallowed.
     */
    public final void playTts(String text, String status) {
        try {
            TTSData ttsData = new TTSData(messageId, TextParser.toSpeechText(text));
            if (AppConfig.getInstance().getVoiceCallMode(AppContext.getInstance().getContext()) == 2 && !ttsPlayer.isStopped(messageId)) {
                // An empty text is passed as "", so a "finish" status with no text can still be
                // queued.
                VoiceCallTtsData voiceCallTtsData = new VoiceCallTtsData(status, TextUtils.isEmpty(text) ? "" : TextParser.toSpeechText(text), messageId, 2, "", "");
                ttsData.setVoiceCallTtsData(voiceCallTtsData);
                ttsPlayer.play(ttsData, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the list from saved messages. Each message may hold the user's input, which becomes
     * question items, and the model's output, which becomes one reply whose children come from its
     * parts; the reply is added after its question.
     */
    public final void parseHistory(List messages, String conversationId, boolean plusModelAvailable, boolean isPlus) {
        List filteredList = new ArrayList<>();
        ArrayList<MSearchData> mMSearchDatas = new ArrayList<>();
        String toolArguments = null;
        String mPlugName = null;
        String status = null;
        MSearchData mMSearchData = null;
        for (ChatHistoryData.MessagesBean c : (List<ChatHistoryData.MessagesBean>) messages) {
            if (c == null) {
                continue;
            }
            if (c.input != null) {
                ArrayList<String> inputPic = new ArrayList<>();
                ArrayList<SearchImg.PdfModel> inputFile = new ArrayList<>();
                List<ChatRightData> fileData = new ArrayList<>();
                List mediaModels = new ArrayList<>();
                meta_data = c.input.meta_data;
                chatlist = new ArrayList<>();
                // History replaces any answer in progress, so the answer loader is hidden.
                loadingLayout.setVisibility(View.GONE);
                if (clickSpan != null) {
                    clickSpan.clear();
                }
                mMSearchDatas = new ArrayList<>();
                String question;
                // First pass only counts attachments: with more than one image or file, images are
                // shown as file cards instead of a single large image.
                if (!CollectionUtils.isEmpty(c.input.content)) {
                    for (ChatHistoryData.Content mContent : c.input.content) {
                        if (mContent != null && "image".equals(mContent.type) && !CollectionUtils.isEmpty(mContent.image)) {
                            mediaModels.addAll(mContent.image);
                        } else if (mContent != null && "file".equals(mContent.type) && !CollectionUtils.isEmpty(mContent.file)) {
                            mediaModels.addAll(mContent.file);
                        }
                    }
                    // question holds the text seen so far, so attachments that come before the
                    // text in content get an empty contText.
                    question = "";
                    for (ChatHistoryData.Content mContent : c.input.content) {
                        if (mContent != null && "text".equals(mContent.type)) {
                            ChatRightData d = new ChatRightData();
                            d.text = mContent.text;
                            d.chatId = c.id;
                            filteredList.add(d);
                            chatlist.add(d);
                            question = mContent.text;
                        } else if (mContent != null && "image".equals(mContent.type) && !CollectionUtils.isEmpty(mContent.image)) {
                            for (ChatHistoryData.ImageModel imageModel : mContent.image) {
                                ChatRightData d = new ChatRightData();
                                // 多个附件时按文件卡片展示
                                if (mediaModels.size() > 1) {
                                    SearchImg.PdfModel imgModel = new SearchImg.PdfModel(imageModel.file_name, imageModel.file_size, imageModel.image_url);
                                    // An image listed in the first output part's sensitive image
                                    // list shows the default image as its icon instead of its own
                                    // url.
                                    if (c.output != null && !CollectionUtils.isEmpty(c.output.parts) && c.output.parts.get(0) != null && c.output.parts.get(0).getMeta_data() != null && !CollectionUtils.isEmpty(c.output.parts.get(0).getMeta_data().getSensitive_img_list())) {
                                        if (c.output.parts.get(0).getMeta_data().getSensitive_img_list().contains(imageModel.image_url)) {
                                            imgModel.setFileIcon(c.output.parts.get(0).getMeta_data().getDefault_img());
                                        } else {
                                            imgModel.setFileIcon(imageModel.image_url);
                                        }
                                    } else {
                                        imgModel.setFileIcon(imageModel.image_url);
                                    }
                                    d.fileModel = imgModel;
                                } else {
                                    d.imgUrl = imageModel.image_url;
                                }
                                d.chatId = c.id;
                                d.contText = question;
                                d.order = imageModel.order;
                                fileData.add(d);
                                chatlist.add(d);
                                inputPic.add(imageModel.image_url);
                            }
                        } else if (mContent != null && "file".equals(mContent.type) && !CollectionUtils.isEmpty(mContent.file)) {
                            for (ChatHistoryData.FileMode fileMode : mContent.file) {
                                ChatRightData d = new ChatRightData();
                                SearchImg.PdfModel pdfModel = new SearchImg.PdfModel(fileMode.file_name, fileMode.file_size, fileMode.file_url);
                                d.fileModel = pdfModel;
                                d.chatId = c.id;
                                d.contText = question;
                                d.order = fileMode.order;
                                fileData.add(d);
                                chatlist.add(d);
                                inputFile.add(pdfModel);
                            }
                        }
                    }
                } else {
                    question = "";
                }
                // Attachments are sorted by their saved order and renumbered from 0. Example:
                // orders 5 and 2 become 2, 5 and are renumbered 0, 1; they follow the text item in
                // the list.
                Collections.sort(fileData, new Comparator<ChatRightData>() {
                    @Override
                    public int compare(ChatRightData lhs, ChatRightData rhs) {
                        return Integer.compare(lhs.order, rhs.order);
                    }
                });
                if (!CollectionUtils.isEmpty(fileData)) {
                    for (int i = 0; i < fileData.size(); i++) {
                        fileData.get(i).order = i;
                    }
                }
                filteredList.addAll(fileData);
                SearchImg.Agent mAgent;
                if (meta_data != null && !TextUtils.isEmpty(meta_data.getMmention_assistant_id())) {
                    mAgent = new SearchImg.Agent(meta_data.getMmention_assistant_id(), meta_data.getMention_assistant_name(), meta_data.getMention_assistant_avatar());
                    mAgent.mention_conversation_id = meta_data.getMention_conversation_id();
                } else {
                    mAgent = null;
                }
                // The last question is rebuilt as pendingParam so it can be sent again.
                homeFragment.pendingParam = buildRequestParam(question, inputPic, inputFile, mAgent, false, isPlus);
                // Plugin call state belongs to one question and is reset with it.
                toolArguments = null;
                mPlugName = null;
            }
            ChatHistoryData.OutputBean output = c.output;
            if (output != null) {
                messageId = c.id;
                status = output.status;
                // An errored last answer re-enables input.
                if (TextUtils.equals(status, "error")) {
                    homeFragment.resetInputState();
                }
                ChatLeftData mChatLeftData = new ChatLeftData();
                if (meta_data != null) {
                    mChatLeftData.setMeta_data(meta_data);
                }
                ArrayList dataChildren = new ArrayList<>();
                mChatLeftData.data = dataChildren;
                mChatLeftData.chatId = messageId;
                mChatLeftData.messageId = mChatLeftData.chatId;
                // Saved replies are complete, so they are marked ended.
                mChatLeftData.isEnd = true;
                if (!CollectionUtils.isEmpty(c.output.parts)) {
                    for (ChatLeftData.PartsBean parts : c.output.parts) {
                        if (!CollectionUtils.isEmpty(parts.getContent())) {
                            for (ChatLeftData.PartsBean.ContentBean mContent : parts.getContent()) {
                                if (mContent == null) {
                                    continue;
                                }
                                // Text outside an intervention: citations are loaded first so the
                                // text can be linked, and any open web reading is closed.
                                if ("text".equals(mContent.getType()) && !TextUtils.equals("intervene", parts.getStatus())) {
                                    updateCitations(parts);
                                    webReadMode = false;
                                    // A multi-search part shows its search card, with the queries
                                    // gathered so far, before its text.
                                    if (parts.getMeta_data() != null && parts.getMeta_data().isIf_msearch()) {
                                        showSearchText = false;
                                        ChatAlltoolsDataNew chatAlltoolsData = new ChatAlltoolsDataNew();
                                        chatAlltoolsData.resultData = (ArrayList) parts.getMeta_data().getCitations();
                                        chatAlltoolsData.isAnimation = true;
                                        chatAlltoolsData.loadingType = 1;
                                        chatAlltoolsData.isShowExpandContent = false;
                                        chatAlltoolsData.mSearchDatas = mMSearchDatas;
                                        dataChildren.add(chatAlltoolsData);
                                    }
                                    splitTextContent(dataChildren, mContent, messageId, c.score);
                                } else if (!"search_summary".equals(mContent.getType())) {
                                    // A function call is only remembered; its name and arguments
                                    // are used by the later "tool" role part that carries the
                                    // result.
                                    if ("tool_calls".equals(mContent.getType()) && mContent.getTool_calls() != null && parts.getMeta_data() != null && parts.getMeta_data().getToolCallRecipient() != null && (TextUtils.equals("function", parts.getMeta_data().getToolCallRecipient().toString()) && mContent.getTool_calls() != null)) {
                                        toolArguments = mContent.getTool_calls().getArguments();
                                        mPlugName = mContent.getTool_calls().getName();
                                        continue;
                                    }
                                    if ("tool_calls".equals(mContent.getType()) && mContent.getTool_calls() != null && TextUtils.equals("browser", mContent.getTool_calls().getName())) {
                                        // A failed browser call adds a stop-reading card only when
                                        // web reading was open.
                                        if (TextUtils.equals("error", parts.getStatus())) {
                                            if (webReadMode) {
                                                ChatAlltoolsData d = new ChatAlltoolsData();
                                                d.tipText = "\u505c\u6b62\u8054\u7f51\u9605\u8bfb\uff1a";
                                                d.loadingType = 1;
                                                dataChildren.add(d);
                                            }
                                        } else {
                                            String text = mContent.getTool_calls().getArguments();
                                            // 使用正则表达式提取想要的内容
                                            Matcher matcher = Pattern.compile("search\\(\"(.*?)\"").matcher(text);
                                            // 使用正则表达式提取 open_url 里的内容
                                            Matcher urlMatcher = Pattern.compile("open_url\\(.*?\"(.*?)\".*\\)").matcher(text);
                                            // 使用正则表达式，匹配click或 mclick，后面跟括号内的参数
                                            Matcher mSearchMatcher = Pattern.compile("(?:click|mclick)\\(([^\\)]+)\\)").matcher(text);
                                            // Only an open_url call shows a single page link as
                                            // its result.
                                            showGoogleResult = false;
                                            if (matcher.find()) {
                                                webReadMode = true;
                                                tipText = matcher.group(1);
                                                planningContent = text;
                                            } else if (urlMatcher.find()) {
                                                webReadMode = true;
                                                tipText = "\u6253\u5f00\u7f51\u9875" + urlMatcher.group(1);
                                                showGoogleResult = true;
                                            } else if (mSearchMatcher.find()) {
                                                // In a multi-search part the clicked ids and
                                                // citations go to the last query parsed from an
                                                // msearch call; elsewhere a click starts web
                                                // reading.
                                                if (parts.getMeta_data() != null && parts.getMeta_data().isIf_msearch()) {
                                                    showSearchText = true;
                                                    // Split on ", ", so "1, 3" gives ["1", "3"].
                                                    String[] idList = mSearchMatcher.group(1).split(", ");
                                                    if (mMSearchData != null) {
                                                        mMSearchData.setIds(idList);
                                                        mMSearchData.setCitations(parts.getMeta_data().getCitations());
                                                    }
                                                } else {
                                                    webReadMode = true;
                                                    planningContent = text;
                                                }
                                            } else if (text.startsWith("msearch")) {
                                                showSearchText = true;
                                                if (TextParser.parseSearchArgs(text) != null) {
                                                    mMSearchData = new MSearchData(TextParser.parseSearchArgs(text).getDescription(), TextParser.parseSearchArgs(text).getQueries());
                                                    mMSearchDatas.add(mMSearchData);
                                                }
                                            }
                                        }
                                    } else if ("image".equals(mContent.getType()) && !CollectionUtils.isEmpty(mContent.getImage())) {
                                        // Only the first image of an image part is shown.
                                        if (mContent.getImage().get(0) != null && !TextUtils.isEmpty(mContent.getImage().get(0).image_url)) {
                                            ChatImgData d = new ChatImgData();
                                            d.imgUrl = mContent.getImage().get(0).image_url;
                                            d.messageId = messageId;
                                            dataChildren.add(d);
                                        }
                                    } else if ("tool".equals(parts.getRole()) && !TextUtils.isEmpty(mPlugName) && !TextUtils.isEmpty(toolArguments)) {
                                        ChatApitoolsData apitoolsData = new ChatApitoolsData();
                                        apitoolsData.loadingType = -1;
                                        if (mContent.getContent() != null) {
                                            apitoolsData.result = mContent.getContent().toString();
                                        }
                                        apitoolsData.arguments = toolArguments;
                                        apitoolsData.title = mPlugName;
                                        if (TextUtils.equals("system_error", mContent.getType())) {
                                            apitoolsData.isFailed = true;
                                        }
                                        dataChildren.add(apitoolsData);
                                    } else if (TextUtils.equals("code", mContent.getType())) {
                                        ChatCodeData codeData = new ChatCodeData();
                                        codeData.isCodeIng = true;
                                        codeData.codeStatus = "done";
                                        if (mContent.getContent() != null && mContent.getContent() != null) {
                                            codeData.codeResult = mContent.getContent().toString();
                                        }
                                        codeData.code = mContent.getCode();
                                        codeData.recipient = parts.getRecipient();
                                        codeData.loadingType = -1;
                                        dataChildren.add(codeData);
                                    } else if (TextUtils.equals("browser_result", mContent.getType())) {
                                        // The result list becomes the citations: one entry from
                                        // the page title and url after open_url, otherwise the
                                        // whole metadata list replaces clickSpan.
                                        if (parts.getMeta_data() != null && !CollectionUtils.isEmpty(parts.getMeta_data().getMetadata_list())) {
                                            if (showGoogleResult) {
                                                if (meta_data != null && !TextUtils.isEmpty(parts.getMeta_data().getTitle()) && !TextUtils.isEmpty(parts.getMeta_data().getUrl())) {
                                                    clickSpan.clear();
                                                    ChatLeftData.MetaDataList citationsBean = new ChatLeftData.MetaDataList();
                                                    citationsBean.setTitle(parts.getMeta_data().getTitle());
                                                    citationsBean.setUrl(parts.getMeta_data().getUrl());
                                                    clickSpan.add(citationsBean);
                                                }
                                            } else {
                                                clickSpan = parts.getMeta_data().getMetadata_list();
                                            }
                                            if (parts.getMeta_data().isIf_msearch() && mMSearchData != null) {
                                                mMSearchData.setMetaDataList(parts.getMeta_data().getMetadata_list());
                                            }
                                        }
                                        ChatAlltoolsData d = new ChatAlltoolsData();
                                        // A result closes the open web-reading card. With
                                        // citations and a finished part it gets a copy of them;
                                        // the first card starts the reply's total list and later
                                        // ones add to it with their title hidden.
                                        if (webReadMode) {
                                            webReadMode = false;
                                            d.tipText = tipText;
                                            d.loadingType = -1;
                                            if (!CollectionUtils.isEmpty(clickSpan) && TextUtils.equals("finish", parts.getStatus())) {
                                                ArrayList metaDataList = new ArrayList<>();
                                                metaDataList.addAll(clickSpan);
                                                d.resultList = metaDataList;
                                                if (CollectionUtils.isEmpty(mChatLeftData.totalResultList)) {
                                                    mChatLeftData.totalResultList = new ArrayList<>(d.resultList);
                                                } else {
                                                    mChatLeftData.totalResultList.addAll(d.resultList);
                                                    d.hideTitle = true;
                                                }
                                            } else {
                                                ChatHistoryData.LastError last_error = c.output.last_error;
                                                // A specific error code on an unfinished part marks
                                                // the card ended with an error.
                                                if (last_error != null && last_error.error_code == 10024 && !TextUtils.equals("finish", parts.getStatus())) {
                                                    d.isEnd = true;
                                                    d.isError = true;
                                                }
                                            }
                                            // Multi-search results are shown in the search card,
                                            // not as a separate tool card.
                                            if (!parts.getMeta_data().isIf_msearch()) {
                                                dataChildren.add(d);
                                            }
                                        }
                                    } else if (TextUtils.equals("execution_output", mContent.getType())) {
                                        Object lastData;
                                        // Output belongs to the last code card when there is one;
                                        // otherwise a finished code card is created for it.
                                        if (dataChildren.size() > 0) {
                                            lastData = dataChildren.get(dataChildren.size() - 1);
                                        } else {
                                            lastData = null;
                                        }
                                        if (lastData != null && lastData instanceof ChatCodeData) {
                                            ChatCodeData existingText = (ChatCodeData) lastData;
                                            if (mContent.getContent() != null) {
                                                existingText.codeResult = mContent.getContent().toString();
                                            }
                                            existingText.loadingType = -1;
                                        } else {
                                            ChatCodeData codeData = new ChatCodeData();
                                            codeData.isCodeIng = true;
                                            codeData.codeStatus = "done";
                                            codeData.loadingType = -1;
                                            if (mContent.getContent() != null) {
                                                codeData.codeResult = mContent.getContent().toString();
                                            }
                                            dataChildren.add(codeData);
                                        }
                                    } else if (TextUtils.equals("system_error", mContent.getType())) {
                                        ChatAlltoolsData d = new ChatAlltoolsData();
                                        if (webReadMode) {
                                            webReadMode = false;
                                            // A failed read with no citations adds a failed card
                                            // with the search tip; with citations the last tool
                                            // card is failed only when the failing command matches
                                            // the planned one.
                                            if (CollectionUtils.isEmpty(clickSpan)) {
                                                d.tipText = tipText;
                                                d.isFailed = true;
                                                d.loadingType = 1;
                                                dataChildren.add(d);
                                            } else if (!CollectionUtils.isEmpty(clickSpan)) {
                                                String failed_command = parts.getMeta_data().failedCommand;
                                                Object lastData = dataChildren.get(dataChildren.size() - 1);
                                                if (lastData != null && lastData instanceof ChatAlltoolsData) {
                                                    ChatAlltoolsData existingText = (ChatAlltoolsData) lastData;
                                                    // 比较字符串是否相同
                                                    if (TextUtils.equals(failed_command, planningContent)) {
                                                        existingText.isFailed = true;
                                                    } else {
                                                        existingText.isFailed = false;
                                                    }
                                                    existingText.loadingType = -1;
                                                }
                                            }
                                        }
                                    } else if (mContent.getTool_calls() != null && TextUtils.equals("cogview", mContent.getTool_calls().getName()) && TextUtils.equals("error", parts.getStatus())) {
                                        mChatLeftData.isError = true;
                                        ChatTextData child = new ChatTextData();
                                        child.text = "";
                                        child.messageId = messageId;
                                        child.isError = true;
                                        child.isSensitive = TextUtils.equals(parts.getError().intervene_type, "input_sensitive");
                                        dataChildren.add(child);
                                    }
                                }
                            }
                        } else if (showSearchText) {
                            showSearchText = false;
                            ChatAlltoolsDataNew chatAlltoolsData = new ChatAlltoolsDataNew();
                            chatAlltoolsData.isAnimation = true;
                            chatAlltoolsData.loadingType = 1;
                            chatAlltoolsData.isShowExpandContent = true;
                            chatAlltoolsData.isError = true;
                            chatAlltoolsData.mSearchDatas = mMSearchDatas;
                            dataChildren.add(chatAlltoolsData);
                        }
                    }
                }
                // error and intervene outputs get their saved last error applied to this reply.
                if (TextUtils.equals("error", c.output.status) || TextUtils.equals("intervene", c.output.status)) {
                    applyLastError(c.output.last_error, dataChildren, filteredList, mChatLeftData);
                }
                filteredList.add(mChatLeftData);
            }
        }
        // The membership prompt shows when plus mode was asked for, is not available for this
        // conversation, and member status is not 2.
        boolean showVipTip = !plusModelAvailable && AppConfig.getInstance().getMemberStatus() != 2 && isPlus;
        if (showVipTip) {
            filteredList.add(new ChatOpenVipData());
            AppConfig.getInstance().showVipPrompt = false;
        }
        // Replaces the adapter's list in one step, then rebinds and scrolls to the end.
        adapter.setData(filteredList);
        refreshList();
        scrollToEnd();
        // Suggestions are requested only when the last output did not fail, was not sensitive and
        // no membership prompt was added.
        if (!TextUtils.equals(status, "error") && !isSensitive && !showVipTip) {
            requestRecommend(conversationId);
        }
    }

    /**
     * Switches edit mode on scribble and welcome items, rebinds the whole list and scrolls to the
     * top.
     */
    public void setEditMode(Boolean mode) {
        for (int i = new ArrayList<>(adapter.getData()).size() - 1; i >= 0; i--) {
            ChatData item = (ChatData) adapter.getData().get(i);
            if (item instanceof ChatScribleData) {
                ((ChatScribleData) item).isEdit = mode;
            }
            if (item instanceof HomeWelcomeData) {
                ((HomeWelcomeData) item).isEdit = mode;
            }
        }
        adapter.notifyDataSetChanged();
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Splits a saved text content into text, code, table and image children. Splitting on ``` puts
     * plain text at even indices and code at odd ones, e.g. "a```b```c" gives text "a", code "b",
     * text "c"; String.split drops trailing empty parts.
     */
    public final void splitTextContent(ArrayList list, ChatLeftData.PartsBean.ContentBean contentBean, String msgId,
            ChatHistoryData.Score score) {
        String[] blocks = contentBean.getTextX().split("```");
        int length = blocks.length;
        int i = 0;
        // No fence: text with image markdown is split around the images, otherwise around tables.
        if (length == 1) {
            if (!TextParser.containsImage(contentBean.getTextX())) {
                String[] tables = TextParser.splitTables(contentBean.getTextX());
                // Tables alternate with text the same way code does: even pieces are text, odd
                // pieces are tables. Table pieces carry no score.
                if (tables.length > 1) {
                    for (; i < tables.length; i++) {
                        if (i % 2 == 0) {
                            System.out.println("\u6587\u672c\u90e8\u5206:\n" + tables[i]);
                            ChatTextData d = new ChatTextData();
                            d.text = TextParser.parseText(tables[i], clickSpan);
                            d.clickSpan = clickSpan;
                            d.messageId = msgId;
                            d.chatId = msgId;
                            d.isEnd = true;
                            if (score != null) {
                                d.score = score.status;
                            }
                            list.add(d);
                        } else {
                            System.out.println("\u8868\u683c:\n" + tables[i]);
                            ChatTextData d = new ChatTextData();
                            d.text = TextParser.parseText(tables[i], clickSpan);
                            d.clickSpan = clickSpan;
                            d.isTableBlockStart = true;
                            d.messageId = msgId;
                            d.chatId = msgId;
                            d.isEnd = true;
                            list.add(d);
                        }
                    }
                } else {
                    // A single block is a table only if it starts with "|" and has a line break.
                    boolean isTable = contentBean.getTextX().startsWith("|") && contentBean.getTextX().contains("\n");
                    ChatTextData d = new ChatTextData();
                    d.text = TextParser.parseText(contentBean.getTextX(), clickSpan);
                    d.clickSpan = clickSpan;
                    d.messageId = msgId;
                    d.isTableBlockStart = isTable;
                    d.chatId = msgId;
                    d.isEnd = true;
                    if (score != null) {
                        d.score = score.status;
                    }
                    list.add(d);
                }
            } else {
                // Segments starting with "![" that yield an image url become images; every other
                // segment stays text.
                String[] segments = TextParser.splitImages(contentBean.getTextX());
                if (segments.length > 0) {
                    for (String segment : segments) {
                        if (!TextUtils.isEmpty(TextParser.extractImageUrl(segment)) && segment.startsWith("![")) {
                            ChatImgData d = new ChatImgData();
                            d.imgUrl = TextParser.extractImageUrl(segment);
                            d.isTextImg = true;
                            d.isHidePoster = true;
                            list.add(d);
                        } else {
                            ChatTextData d = new ChatTextData();
                            d.text = TextParser.parseText(segment, clickSpan);
                            d.clickSpan = clickSpan;
                            d.messageId = msgId;
                            d.chatId = msgId;
                            d.isEnd = true;
                            if (score != null) {
                                d.score = score.status;
                            }
                            list.add(d);
                        }
                    }
                }
            }
        } else {
            // 奇数段为代码块
            for (; i < blocks.length; i++) {
                // Every text and code child shares the same clickSpan list and message id.
                if (i % 2 == 0) {
                    System.out.println("\u6587\u672c\u90e8\u5206:\n" + blocks[i]);
                    ChatTextData d = new ChatTextData();
                    d.text = TextParser.parseText(blocks[i], clickSpan);
                    d.clickSpan = clickSpan;
                    d.messageId = msgId;
                    d.chatId = msgId;
                    d.isEnd = true;
                    if (score != null) {
                        d.score = score.status;
                    }
                    list.add(d);
                } else {
                    System.out.println("\u4ee3\u7801\u5757:\n" + blocks[i]);
                    ChatTextData d = new ChatTextData();
                    d.text = TextParser.parseText(blocks[i], clickSpan);
                    d.clickSpan = clickSpan;
                    d.isCodeBlockStart = true;
                    d.messageId = msgId;
                    d.chatId = msgId;
                    d.isEnd = true;
                    if (score != null) {
                        d.score = score.status;
                    }
                    list.add(d);
                }
            }
        }
    }

    /**
     * Rebinds the last child of the row's nested list so growing text is measured again. Does
     * nothing when the row is not laid out or is not a message row.
     */
    public void scrollItemIntoView(int targetPosition) {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(targetPosition);
        if (viewHolder instanceof MessageAdapter.MessageViewHolder) {
            RecyclerView nestedRecyclerView = ((MessageAdapter.MessageViewHolder) viewHolder).nestedRecyclerView;
            if (nestedRecyclerView.getAdapter() != null) {
                nestedRecyclerView.post(() -> nestedRecyclerView.getAdapter()
                        .notifyItemChanged(nestedRecyclerView.getAdapter().getItemCount() - 1));
            }
        }
    }

    /**
     * Opens the main answer stream. Requires resertState and initStreamA first, because every
     * parsed packet goes into subjectA.
     */
    public final void startStreamA(ChatRequestParam param) {
        // Start time for the latency metrics of this answer and of a resumed one.
        requestStartTime = System.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        map.put("ct", "stream_answer_start");
        map.put("ctid", chatId);
        map.put("pds", "index_glm4");
        Analytics.getInstance().sendPerfWithParams("detail", map);
        // Set before the request so suggestion results that arrive meanwhile are not added.
        isResponding = true;
        // 创建请求体
        param.setIs_cache(1);
        RequestBody requestBody = RequestBody.create(JsonUtils.toJson(param), MediaType.parse("application/json"));

        // 创建 OkHttpClient
        okHttpClient = HttpClientFactory.create();

        Request request = new Request.Builder()
                .url(AppConfig.getInstance().baseUrl + "backend-api/assistant/stream")
                .header("Accept", "text/event-stream; charset=utf-8")
                .addHeader("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()))
                .post(requestBody)
                .build();
        httpA = okHttpClient.newCall(request);
        httpA.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e1) {
                // Failures before any response end the turn with the error text unless the screen
                // is paused or the user stopped.
                LogUtil.info(TAG, "onResponse: " + e1.getMessage());
                new MainTask(() -> {
                    if (!homeFragment.isPaused && !isStop) {
                        finishStreamUi();
                        showErrorMessage(TextUtils.isEmpty(e1.getMessage()) ? e1.toString() : e1.getMessage());
                    }
                }).post();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                BufferedReader reader = null;
                try {
                    InputStream inputStream = response.body().byteStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Same event-stream parsing as stopPassive: the "data: " prefix is removed
                        // and the rest parsed as one ChatLeftData.
                        if (line.startsWith("data: ")) {
                            String dataContent = line.substring(6);
                            Gson gson = new Gson();
                            data = gson.fromJson(dataContent, new TypeToken<ChatLeftData>() {
                            }.getType());
                            if (data != null && !TextUtils.isEmpty(data.getId())) {
                                messageId = data.getId();
                                // The server's total answer time is reported once a packet carries
                                // a positive value.
                                if (data.getMeta_data() != null && data.getMeta_data().getTotal_time() > 0.0F) {
                                    Map<String, String> map1 = new HashMap<>();
                                    map1.put("ct", "stream_search_respond_to_end_time");
                                    map1.put("ctid", chatId);
                                    map1.put("ctnm", "" + data.getMeta_data().getTotal_time());
                                    map1.put("pds", "index_glm4");
                                    Analytics.getInstance().sendPerfWithParams("detail", map1);
                                }
                                // When plus_model_available is a Boolean, members with status 2
                                // and an available model see no prompt, and otherwise the prompt
                                // shows exactly when the model is unavailable. Example: status 1
                                // and false gives a prompt.
                                Object aiModelAvailable = data.getMeta_data() != null ? data.getMeta_data().getPlus_model_available() : null;
                                if (aiModelAvailable != null && aiModelAvailable instanceof Boolean) {
                                    if (AppConfig.getInstance().getMemberStatus() == 2 && (Boolean) aiModelAvailable) {
                                        isNeedVipTip = false;
                                    } else {
                                        isNeedVipTip = !(Boolean) aiModelAvailable;
                                    }
                                } else if (AppConfig.getInstance().getMemberStatus() == 2 || data.getMeta_data() != null && !data.getMeta_data().isIf_plus_model()) {
                                    isNeedVipTip = false;
                                }
                                // The first id of the answer becomes chatId, is copied into the
                                // question items and starts the response latency metric.
                                if (TextUtils.isEmpty(chatId)) {
                                    chatId = data.getId();
                                    if (!CollectionUtils.isEmpty(chatlist)) {
                                        for (ChatData chatData : chatlist) {
                                            ((ChatRightData) chatData).chatId = chatId;
                                        }
                                    }
                                    Map<String, String> map1 = new HashMap<>();
                                    map1.put("ct", "stream_search_respond_time");
                                    map1.put("ctid", chatId);
                                    map1.put("pds", "index_glm4");
                                    map1.put("ctnm", String.valueOf(System.currentTimeMillis() - requestStartTime));
                                    Analytics.getInstance().sendPerfWithParams("detail", map1);
                                }
                            }
                            // Interventions are forwarded so handleStreamB can show their text.
                            if (data != null && "intervene".equals(data.getStatus())) {
                                subjectA.onNext(data);
                            } else if (data != null && "error".equals(data.getStatus())) {
                                allText = "^\u6e05\u8a00\u6b63\u5728\u5fd9\u788c\u4e2d\uff0c\u53ef\u80fd\u56de\u590d\u4e0d\u53ca\u65f6\uff0c\u60a8\u53ef\u4ee5\u7a0d\u540e\u518d\u95ee\u6211~";
                                reportSearchError(data);
                            } else if (data != null && !CollectionUtils.isEmpty(data.getParts()) && data.getParts().get(0) != null && !CollectionUtils.isEmpty(data.getParts().get(0).getContent())) {
                                handleId = data.getParts().get(0).getLogic_id();
                                ChatLeftData.PartsBean.ContentBean contentBean = data.getParts().get(0).getContent().get(0);
                                subjectA.onNext(data);
                                // 正常接收完成
                                if (contentBean != null && "text".equals(contentBean.getType()) && "finish".equals(data.getParts().get(0).getStatus())) {
                                    streamingFlag.set(true);
                                } else if (contentBean != null && TextUtils.equals("system_error", contentBean.getType()) && data.getParts().get(0).getMeta_data() != null && TextUtils.equals("get_user_location()", data.getParts().get(0).getMeta_data().failedCommand)) {
                                    closeDirectly = true;
                                    new MainTask(() -> {
                                        LogUtil.info(TAG, "onResponse: \u83b7\u53d6\u5b9a\u4f4d\u4fe1\u606f");
                                        homeFragment.refreshLocation();
                                    }).post();
                                }
                            }
                        } else if (!TextUtils.isEmpty(line) && isJson(line)) {
                            LogUtil.info(TAG, JsonUtils.toJson(line));
                            int statusCode = new JSONObject(line).optInt("status");
                            Map<String, String> map1 = new HashMap<>();
                            map1.put("ct", "stream_error");
                            map1.put("ctid", chatId);
                            map1.put("extra", allText + "/\u9519\u8bef\u7801:" + statusCode);
                            Analytics.getInstance().sendPerfWithParams("detail", map1);
                            // A 401, read from the body's status or the HTTP code, resends the
                            // last message from the fragment instead of showing an error.
                            if (statusCode != 401 && response.code() != 401) {
                                allText = new JSONObject(line).optString("message");
                            } else {
                                // 鉴权失败时重新发送
                                ThreadUtil.runAsync(() -> {
                                    Map<String, String> map2 = new HashMap<>();
                                    map2.put("ct", "stream_retry");
                                    map2.put("extra", "" + statusCode);
                                    Analytics.getInstance().sendPerfWithParams("detail", map2);
                                    new MainTask(() -> homeFragment.resendLastMessage()).post();
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.info(TAG, "onResponse: " + e.getMessage() + "isStop" + isStopPreChat);
                    // A pending stopPreChat consumes its listener here, because the cancel makes
                    // readLine throw.
                    if (isStopPreChat && preChatcallBack != null) {
                        isStopPreChat = false;
                        new MainTask(() -> preChatcallBack.onStop()).post();
                    } else if ((e instanceof SocketException || e instanceof SocketTimeoutException) && !isStop) {
                        if (!isStopPreChat) {
                            isReconnecting = true;
                            Analytics.getInstance().trackError("chat", e.toString(), -1, JsonUtils.toJson(data));
                            new MainTask(() -> {
                                if (NetworkUtils.isConnected(AppContext.getInstance().getContext()) && !canStream()) {
                                    stopPassive();
                                } else {
                                    responseFailed = true;
                                    LogUtil.info(TAG, "stopPreChat: \u5f02\u5e38\u505c\u6b62\u505c\u6b62\u4e0a\u4e00\u6b21\u5bf9\u8bdd");
                                    stopActive();
                                }
                            }).post();
                        }
                    }
                } finally {
                    isResponding = false;
                    try {
                        // subjectA is left open after a failure or while reconnecting, so
                        // stopPassive can keep feeding it; otherwise it is completed once.
                        if (!responseFailed && !subjectA.hasComplete() && !isReconnecting) {
                            subjectA.onComplete();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Adds or updates a plugin card. When no item has d's messageId a new reply replaces the
     * loader with d as its only child; otherwise the last reply, which must be a ChatLeftData, is
     * updated.
     */
    public final synchronized void updateApiTool(ChatApitoolsData d, boolean newMsg) {
        if (!CollectionUtils.isEmpty(adapter.getData()) && !containsMessage(adapter.getData(), d.messageId)) {
            // Spoken only when the plugin card opens a new reply.
            playTts("\u6b63\u5728\u6253\u5f00\u5de5\u5177\u7bb1\uff0c\u8bf7\u7a0d\u540e", "playing");
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            removeLoading(newList);
            ChatLeftData mChatLeftData = new ChatLeftData();
            mChatLeftData.messageId = d.messageId;
            mChatLeftData.chatId = d.messageId;
            mChatLeftData.clickSpan = clickSpan;
            if (data != null) {
                mChatLeftData.setMeta_data(data.getMeta_data());
            }
            ArrayList childList = new ArrayList<>();
            childList.add(d);
            mChatLeftData.data = childList;
            mChatLeftData.clickSpan = clickSpan;
            newList.add(mChatLeftData);
            dispatchDiff(newList, oldList);
        } else {
            adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            int itemCount = newList.size() - 1;
            ChatLeftData lastData = (ChatLeftData) newList.get(itemCount);
            int loadingType = d.loadingType;
            // A positive loading type is also copied onto the reply.
            if (loadingType > 0) {
                lastData.loadingType = loadingType;
            }
            ArrayList childList = lastData.data;
            if (!CollectionUtils.isEmpty(childList)) {
                Object lastChild = childList.get(childList.size() - 1);
                // A tool card ends the text child before it.
                if (lastChild instanceof ChatTextData) {
                    ((ChatTextData) lastChild).isEnd = true;
                }
                if (lastChild instanceof ChatApitoolsData) {
                    ChatApitoolsData existingText = (ChatApitoolsData) lastChild;
                    // newMsg false updates the open plugin card in place; true adds another card
                    // after it.
                    if (!newMsg) {
                        existingText.loadingType = d.loadingType;
                        existingText.isFailed = d.isFailed;
                        existingText.result = d.result;
                    } else {
                        childList.add(d);
                    }
                } else {
                    childList.add(d);
                }
                adapter.setData(newList);
                // Only the last row is rebound.
                refreshItem(itemCount);
            }
        }
    }

    /**
     * Detects image markdown "![alt](url)" one character at a time. Example: "!" sets the count to
     * 1, "[" to 2, "a" shows a loading image placeholder and buffers, and ")" after "]" ends the
     * match.
     */
    public final void handleSpecialChar(String s) {
        // A "!" starts a new buffer only while idle; the buffer keeps the "!" for flushing as
        // text.
        if ("!".equals(s) && tableCount.get() < 1) {
            tableText = new StringBuilder();
            tableText.append(s);
            tableCount.set(0);
            tableCount.incrementAndGet();
        } else if ("[".equals(s) && 1 <= tableCount.get() && tableCount.get() <= 2) {
            tableText.append(s);
            tableCount.incrementAndGet();
        } else if (tableCount.get() >= 2) {
            // The first character after "![" confirms a likely image and shows a placeholder for
            // it.
            if (tableCount.get() == 2) {
                ChatImgData imgData = new ChatImgData();
                imgData.imgUrl = "default";
                imgData.messageId = messageId;
                imgData.loadingType = 2;
                updateImage(imgData);
            }
            tableText.append(s);
            tableCount.incrementAndGet();

            int startIndex = tableText.lastIndexOf("[");
            int endIndex = tableText.lastIndexOf("]");

            // The match ends at a ")" once the buffer has both brackets. With an image url the
            // placeholder becomes that image; without one the placeholder is cleared and the
            // buffer is written as text.
            if (startIndex != -1 && endIndex != -1 && tableText.toString().endsWith(")")) {
                if (!TextUtils.isEmpty(TextParser.extractImageUrl(tableText.toString()))) {
                    ChatImgData imgData = new ChatImgData();
                    imgData.imgUrl = TextParser.extractImageUrl(tableText.toString());
                    imgData.messageId = messageId;
                    imgData.loadingType = 2;
                    imgData.isHidePoster = true;
                    imgData.isTextImg = true;
                    updateImage(imgData);
                    tableCount.set(0);
                    tableText = new StringBuilder();
                } else {
                    ChatImgData imgData = new ChatImgData();
                    imgData.imgUrl = "";
                    imgData.messageId = messageId;
                    imgData.loadingType = 2;
                    updateImage(imgData);
                    appendCodeText(tableText.toString(), false);
                    tableCount.set(0);
                    tableText = new StringBuilder();
                }
            }
        } else {
            tableCount.set(0);
            if (tableText.length() > 0) {
                tableText.append(s);
                appendCodeText(tableText.toString(), false);
                tableText = new StringBuilder();
            } else {
                appendCodeText(s, false);
            }
        }
    }

    /**
     * Adds or updates a web tool card, with the same new-reply and last-reply rules as
     * updateApiTool.
     */
    public final synchronized void updateAllTools(ChatAlltoolsData d, boolean newMsg) {
        if (!CollectionUtils.isEmpty(adapter.getData()) && !containsMessage(adapter.getData(), d.messageId)) {
            playTts("\u6b63\u5728\u8054\u7f51\u67e5\u8be2\uff0c\u8bf7\u7a0d\u540e", "playing");
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            removeLoading(newList);
            ChatLeftData mChatLeftData = new ChatLeftData();
            mChatLeftData.messageId = d.messageId;
            mChatLeftData.chatId = d.messageId;
            mChatLeftData.clickSpan = clickSpan;
            if (data != null) {
                mChatLeftData.setMeta_data(data.getMeta_data());
            }
            ArrayList childList = new ArrayList<>();
            childList.add(d);
            mChatLeftData.data = childList;
            mChatLeftData.clickSpan = clickSpan;
            newList.add(mChatLeftData);
            dispatchDiff(newList, oldList);
        } else {
            adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            int itemCount = newList.size() - 1;
            ChatLeftData lastData = (ChatLeftData) newList.get(itemCount);
            int loadingType = d.loadingType;
            if (loadingType > 0) {
                lastData.loadingType = loadingType;
            }
            ArrayList childList = lastData.data;
            if (!CollectionUtils.isEmpty(childList)) {
                Object lastChild = childList.get(childList.size() - 1);
                if (lastChild instanceof ChatTextData) {
                    ((ChatTextData) lastChild).isEnd = true;
                }
                if (lastChild instanceof ChatAlltoolsData) {
                    ChatAlltoolsData existingText = (ChatAlltoolsData) lastChild;
                    if (!newMsg) {
                        // Results replace the open card's list and are added to the reply's total
                        // list, which is created as a copy the first time.
                        if (!CollectionUtils.isEmpty(d.resultList)) {
                            existingText.resultList = d.resultList;
                            // 汇总到父元素的结果列表
                            if (CollectionUtils.isEmpty(lastData.totalResultList)) {
                                lastData.totalResultList = new ArrayList<>(existingText.resultList);
                            } else {
                                lastData.totalResultList.addAll(existingText.resultList);
                            }
                        }
                        existingText.loadingType = d.loadingType;
                        existingText.isFailed = d.isFailed;
                        existingText.isReading = d.isReading;
                    } else {
                        // A further card in the same reply hides its title and keeps the previous
                        // card's expanded state.
                        d.hideTitle = true;
                        d.isExpand = existingText.isExpand;
                        childList.add(d);
                    }
                } else if (newMsg) {
                    childList.add(d);
                }
                adapter.setData(newList);
                refreshItem(itemCount);
            }
        }
    }

    /**
     * Builds the typing pipeline for one reply and resets its counters.
     */
    public final void initStreamB() {
        LogUtil.info(TAG, "handelDataStreamB: \u65b0\u5efa");
        isFinished1 = false;
        inputAlltext = "";
        secondTtsText = "";
        newLineCount = 0;
        subjectB = ReplaySubject.create();
        // 打字机效果：每两个字符一组，逐字延迟输出
        streamingDisposableB = subjectB.concatMap(s -> {
                    List<Flowable<String>> chunkObservables = new ArrayList<>();
                    for (int start = 0; start < s.length(); start += 2) {
                        String chunk = s.substring(start, Math.min(s.length(), start + 2));
                        List<Flowable<String>> innerChunkObservables = new ArrayList<>();
                        for (char character : chunk.toCharArray()) {
                            // streamDelay is read when each delta is mapped, so lowering it speeds
                            // up the deltas still to come.
                            innerChunkObservables.add(Flowable.just(String.valueOf(character)).delay(AppConfig.streamDelay, TimeUnit.MILLISECONDS));
                        }
                        chunkObservables.add(Flowable.concat(innerChunkObservables).delay(AppConfig.streamDelay, TimeUnit.MILLISECONDS));
                    }
                    return Flowable.concat(chunkObservables).toObservable();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    new MainTask(this::onStreamBComplete).post();
                    streamingFlag.set(false);
                    fullText = new StringBuilder();
                }).subscribe(this::handleStreamChar, this::onStreamBError);
        // A new container is made for each pipeline; resertState clears it at the next turn.
        compositeDisposableB = new CompositeDisposable();
        compositeDisposableB.add(streamingDisposableB);
        subB = subjectB.takeUntil(subjectStop);
    }

    /**
     * Adds or updates a multi-search card, with the same new-reply and last-reply rules as
     * updateApiTool; the last item must be a reply.
     */
    public final synchronized void updateSearch(ChatAlltoolsDataNew d, boolean newMsg, MSearchData mSearchData) {
        if (!CollectionUtils.isEmpty(adapter.getData()) && !containsMessage(adapter.getData(), d.messageId)) {
            playTts("\u6b63\u5728\u8054\u7f51\u67e5\u8be2\uff0c\u8bf7\u7a0d\u540e", "playing");
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            removeLoading(newList);
            ChatLeftData mChatLeftData = new ChatLeftData();
            mChatLeftData.messageId = d.messageId;
            mChatLeftData.chatId = d.messageId;
            ArrayList list = new ArrayList<>();
            list.add(d);
            // A new reply gets mSearchData as its first query only when newMsg is set.
            if (newMsg) {
                ArrayList<MSearchData> searchData = new ArrayList<>();
                searchData.add(mSearchData);
                d.mSearchDatas = searchData;
            }
            mChatLeftData.data = list;
            newList.add(mChatLeftData);
            dispatchDiff(newList, oldList);
        } else {
            adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            int itemCount = newList.size() - 1;
            ArrayList childList = ((ChatLeftData) newList.get(itemCount)).data;
            if (!CollectionUtils.isEmpty(childList)) {
                Object lastChild = childList.get(childList.size() - 1);
                if (lastChild instanceof ChatAlltoolsDataNew) {
                    ChatAlltoolsDataNew existingText = (ChatAlltoolsDataNew) lastChild;
                    ArrayList<MSearchData> dataList = existingText.mSearchDatas;
                    if (!CollectionUtils.isEmpty(dataList)) {
                        // Without newMsg the latest query takes over non-empty citations, ids and
                        // metadata, and the card takes the new results and loading type; with
                        // newMsg the query is added as another entry.
                        if (!newMsg) {
                            MSearchData lastDataList = dataList.get(dataList.size() - 1);
                            if (lastDataList != null) {
                                if (!CollectionUtils.isEmpty(mSearchData.getCitations())) {
                                    lastDataList.setCitations(mSearchData.getCitations());
                                }
                                if (mSearchData.getIds() != null) {
                                    lastDataList.setIds(mSearchData.getIds());
                                }
                                if (!CollectionUtils.isEmpty(mSearchData.getMetaDataList())) {
                                    lastDataList.setMetaDataList(mSearchData.getMetaDataList());
                                }
                            }
                            ArrayList<ChatLeftData.PartsBean.MetaDataBeanX.CitationsBean> citationList = d.resultData;
                            if (citationList != null) {
                                existingText.resultData = citationList;
                            }
                            existingText.loadingType = d.loadingType;
                        } else {
                            dataList.add(mSearchData);
                        }
                    }
                } else if (newMsg) {
                    ArrayList<MSearchData> searchData = new ArrayList<>();
                    searchData.add(mSearchData);
                    d.mSearchDatas = searchData;
                    childList.add(d);
                }
            }
            adapter.setData(newList);
            refreshItem(itemCount);
            scrollToEnd();
        }
    }

    /**
     * Merges search results into the last tool card of the current reply through updateAllTools;
     * does nothing for an empty result list or when the last item is not a reply with children.
     */
    public final void appendSearchResults(ArrayList dataList) {
        if (!CollectionUtils.isEmpty(adapter.getData()) && !CollectionUtils.isEmpty(dataList)) {
            Object lastData = adapter.getData().get(adapter.getItemCount() - 1);
            if (lastData instanceof ChatLeftData && !CollectionUtils.isEmpty(((ChatLeftData) lastData).data)) {
                ChatAlltoolsData chatAlltoolsData = new ChatAlltoolsData();
                chatAlltoolsData.loadingType = 0;
                ArrayList resultList = new ArrayList<>();
                resultList.addAll(dataList);
                chatAlltoolsData.resultList = resultList;
                chatAlltoolsData.messageId = messageId;
                updateAllTools(chatAlltoolsData, false);
            }
        }
    }

    /**
     * Adds or updates a code card, with the same new-reply rule as updateApiTool; the update path
     * needs more than one list item.
     */
    public final synchronized void updateCode(ChatCodeData d) {
        if (!CollectionUtils.isEmpty(adapter.getData()) && !containsMessage(adapter.getData(), d.messageId)) {
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            removeLoading(newList);
            ChatLeftData mChatLeftData = new ChatLeftData();
            mChatLeftData.messageId = d.messageId;
            mChatLeftData.clickSpan = d.clickSpan;
            mChatLeftData.chatId = d.messageId;
            if (data != null) {
                mChatLeftData.setMeta_data(data.getMeta_data());
            }
            ArrayList childList = new ArrayList<>();
            childList.add(d);
            mChatLeftData.data = childList;
            newList.add(mChatLeftData);
            dispatchDiff(newList, oldList);
            scrollToEnd();
            playTts("\u6b63\u5728\u8fd0\u884c\u4ee3\u7801\uff0c\u8bf7\u7a0d\u540e", "playing");
        } else if (adapter.getItemCount() > 1) {
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            int itemCount = newList.size() - 1;
            ChatLeftData lastData = (ChatLeftData) newList.get(itemCount);
            ArrayList childList = lastData.data;
            if (!CollectionUtils.isEmpty(childList)) {
                Object lastChild = childList.get(childList.size() - 1);
                if (lastChild instanceof ChatTextData) {
                    ((ChatTextData) lastChild).isEnd = true;
                }
                if (lastChild instanceof ChatCodeData) {
                    ChatCodeData existingText = (ChatCodeData) lastChild;
                    // Code and recipient are overwritten only with non-empty values, while the
                    // result is replaced every time, even with null.
                    if (!TextUtils.isEmpty(d.code)) {
                        existingText.code = d.code;
                    }
                    if (!TextUtils.isEmpty(d.recipient)) {
                        existingText.recipient = d.recipient;
                    }
                    if (!TextUtils.equals(existingText.codeStatus, d.codeStatus)) {
                        existingText.codeStatus = d.codeStatus;
                    }
                    existingText.codeResult = d.codeResult;
                } else {
                    childList.add(d);
                }
                newList.set(itemCount, lastData);
                dispatchDiff(newList, oldList);
            }
        }
    }

    /**
     * Subscribes the packet pacing pipeline to subjectA, which resertState must have created.
     */
    public final void initStreamA() {
        LogUtil.info(TAG, "handelDataStreamA: \u65b0\u5efa");
        isFinished = false;
        // Once a text part has finished, later packets are dropped.
        streamingDisposableA = subjectA.filter(leftData -> !streamingFlag.get())
                .concatMap(leftData -> {
                    List<Flowable<ChatLeftData>> chunkObservables = new ArrayList<>();
                    List<Flowable<ChatLeftData>> innerChunkObservables = new ArrayList<>();
                    // Each packet waits streamDelay twice before the next is handled, so at 13 ms
                    // ten queued packets take about 260 ms.
                    innerChunkObservables.add(Flowable.just(leftData).delay(AppConfig.streamDelay, TimeUnit.MILLISECONDS));
                    chunkObservables.add(Flowable.concat(innerChunkObservables).delay(AppConfig.streamDelay, TimeUnit.MILLISECONDS));
                    return Flowable.concat(chunkObservables).toObservable();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> new MainTask(this::onStreamAComplete).post())
                .subscribe(this::handleStreamA, throwable -> LogUtil.error(TAG, "Error occurred: " + throwable.getMessage(), throwable));
        compositeDisposableA = new CompositeDisposable();
        compositeDisposableA.add(streamingDisposableA);
        subA = subjectA.takeUntil(subjectStop);
    }

    /**
     * 输入框状态处理完毕的结束调用
     */
    public final void finishStream(boolean isShortPrompt) {
        // Closes a turn. isShortPrompt is true on error and stop paths, which keep the loading
        // view and the pending question and skip suggestions.
        AppConfig.streamDelay = 13;
        if (!isShortPrompt) {
            loadingLayout.setVisibility(View.GONE);
            homeFragment.pendingParam = null;
        }
        LogUtil.info(TAG, "\u7ed3\u679c" + isShortPrompt);
        // The chat cache is kept when the turn ended for a location refresh.
        if (!closeDirectly) {
            ChatCacheUtil.clear(AppContext.getInstance().getContext());
        }
        // The list must not be empty; its last item is marked ended.
        ChatData lastChatData = (ChatData) adapter.getData().get(adapter.getItemCount() - 1);
        lastChatData.isEnd = true;
        if (isNeedResetStatus) {
            HomeFragment mHomeFragment = homeFragment;
            mHomeFragment.pendingInput = null;
            // 中止播放器当前播放
            if (mHomeFragment != null) {
                VoicePlayer voicePlayer = mHomeFragment.voicePlayer;
                if (voicePlayer != null) {
                    voicePlayer.stop();
                }
            }
        }
        isStopPreChat = false;
        if (!isSensitive && !isStop && !isShortPrompt) {
            // With mListLastItemType above 1 the last row is kept at its current top offset, 0
            // when not laid out, and stacking from the end is turned off.
            if (mListLastItemType > 1) {
                int positionstart = adapter.getItemCount() - 1;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                View scrollXChild = layoutManager.findViewByPosition(positionstart);
                int scrollXIndex = scrollXChild == null ? 0 : scrollXChild.getTop();
                layoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, scrollXIndex);
                layoutManager.setStackFromEnd(false);
            }
            refreshList();
            ChatLeftData leftData = this.data;
            if (leftData != null) {
                try {
                    // Either the membership prompt is added or suggestions are requested for the
                    // conversation, never both; any exception is swallowed.
                    if (isNeedVipTip) {
                        adapter.getData().add(new ChatOpenVipData());
                        refreshList();
                        AppConfig.getInstance().showVipPrompt = false;
                        scrollToEnd();
                    } else if (!closeDirectly) {
                        // 获取推荐结果
                        requestRecommend(leftData.getConversation_id());
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            // On a stopped, sensitive or short ending the last item only takes the sensitive flag.
            lastChatData.isSensitive = isSensitive;
            refreshList();
        }
        // Flushes the speech queue with an empty finishing chunk.
        playTts("", "finish");
        mListLastItemType = 0;
        Map<String, String> map = new HashMap<>();
        map.put("ct", "stream_search_finish");
        map.put("ctid", chatId);
        map.put("pds", "index_glm4");
        Analytics.getInstance().sendPerfWithParams("detail", map);
        isFinished = true;
        isFinished1 = true;
        // Dropping subjectB lets the next text packet create a new typing pipeline.
        subjectB = null;
    }

    /**
     * handel stream data
     *
     * @param leftData data model
     */
    public final void handleStreamB(ChatLeftData leftData) {
        // Runs on the main thread for every paced packet. Normal packets are mapped by the type of
        // their first part's first content; intervene and error packets end the reply.
        boolean isIntervene = "intervene".equals(leftData.getStatus());
        if (!isIntervene && !"error".equals(leftData.getStatus())) {
            if (!CollectionUtils.isEmpty(leftData.getParts()) && leftData.getParts().get(0) != null
                    && !CollectionUtils.isEmpty(leftData.getParts().get(0).getContent())) {
                ChatLeftData.PartsBean partsBean = leftData.getParts().get(0);
                ChatLeftData.PartsBean.ContentBean contentBean = partsBean.getContent().get(0);
                if (contentBean != null && "text".equals(contentBean.getType()) && !TextUtils.isEmpty(contentBean.getTextX())) {
                    // A finished text part loads its citations before the text is linked.
                    if ("finish".equals(partsBean.getStatus())) {
                        LogUtil.info(TAG, "handleDataStreamB: \u66f4\u65b0\u94fe\u63a5");
                        updateCitations(partsBean);
                    }
                    // Text after web reading closes the reading card: failed if a system_error was
                    // recorded, otherwise without error.
                    if (webReadMode) {
                        if (mToolsMarked) {
                            mToolsMarked = false;
                            markToolFailed(stopPartsBean);
                        } else {
                            setAllToolError(false);
                        }
                        webReadMode = false;
                    } else if (mToolsMarked) {
                        mToolsMarked = false;
                        markToolFailed(stopPartsBean);
                    }
                    // A pending multi-search is closed with its citations rebuilt into clickSpan
                    // and the card set to loading type 1.
                    if (showSearchText) {
                        showSearchText = false;
                        MSearchData mSearchData = new MSearchData();
                        ChatAlltoolsDataNew chatAlltoolsData = new ChatAlltoolsDataNew();
                        if (partsBean.getMeta_data() != null && partsBean.getMeta_data().isIf_msearch()
                                && !CollectionUtils.isEmpty(partsBean.getMeta_data().getCitations())) {
                            chatAlltoolsData.resultData = (ArrayList) partsBean.getMeta_data().getCitations();
                            clickSpan.clear();
                            if (!CollectionUtils.isEmpty(partsBean.getMeta_data().getCitations())) {
                                for (ChatLeftData.PartsBean.MetaDataBeanX.CitationsBean citations : partsBean.getMeta_data().getCitations()) {
                                    ChatLeftData.MetaDataList citationsBean = new ChatLeftData.MetaDataList();
                                    if (citations.getMetadata() != null) {
                                        citationsBean.setTitle(citations.getMetadata().getTitle());
                                        citationsBean.setUrl(citations.getMetadata().getUrl());
                                        if (citations.getMetadata().getExtra() != null) {
                                            citationsBean.setIndex(citations.getMetadata().getExtra().getCited_message_idx());
                                        }
                                        clickSpan.add(citationsBean);
                                    }
                                }
                            }
                        }
                        chatAlltoolsData.loadingType = 1;
                        chatAlltoolsData.messageId = messageId;
                        updateSearch(chatAlltoolsData, false, mSearchData);
                    }
                    // The first text of a reply needs a typing pipeline. A packet that already
                    // arrives finished is typed at 1 ms in one go, unless a pipeline already
                    // exists.
                    if (fullText.length() == 0) {
                        if ("finish".equals(partsBean.getStatus())) {
                            if (subjectB != null) {
                                return;
                            }
                            adapter.notifyDataSetChanged();
                            initStreamB();
                            AppConfig.streamDelay = 1;
                            subjectB.onNext(contentBean.getTextX());
                            subjectB.onComplete();
                            return;
                        }
                        initStreamB();
                    }
                    streamText = contentBean.getTextX();
                    // The server sends the whole text so far, so only the suffix is typed.
                    // Example: fullText "Hello" and packet "Hello, wor" push ", wor".
                    if (!TextUtils.isEmpty(streamText) && streamText.startsWith(fullText.toString())) {
                        // 只处理新增的文本
                        String add = streamText.substring(fullText.length());
                        if (!TextUtils.isEmpty(add)) {
                            subjectB.onNext(add);
                            fullText.append(add);
                            // Speech is cut at "!" or either of the two escaped characters: the
                            // first chunk once 20 characters exist, later chunks once 60 new
                            // characters follow the last spoken one. Example: 25 characters are
                            // spoken, then at 90 the next 65.
                            if (add.endsWith("\uff0c") || add.endsWith("\u3002") || add.endsWith("!")) {
                                if (TextUtils.isEmpty(secondTtsText) && fullText.length() >= 20) {
                                    playTts(fullText.toString(), "playing");
                                    secondTtsText = fullText.toString();
                                } else if (fullText.substring(secondTtsText.length()).length() >= 60) {
                                    playTts(fullText.substring(secondTtsText.length()), "playing");
                                    secondTtsText = fullText.toString();
                                }
                            }
                        }
                        // A finished part completes the typing pipeline and speaks whatever is
                        // left.
                        if ("finish".equals(partsBean.getStatus())) {
                            LogUtil.info(TAG, "handleDataStreamB: \u6253\u5b57\u673a\u7ed3\u675f");
                            updateCitations(partsBean);
                            subjectB.onComplete();
                            playTts(fullText.substring(secondTtsText.length()), "playing");
                        }
                    } else if ("finish".equals(partsBean.getStatus())) {
                        subjectB.onComplete();
                        inputAlltext = streamText;
                    }
                } else if (contentBean == null || !"search_summary".equals(contentBean.getType())) {
                    if (contentBean != null && "image".equals(contentBean.getType())) {
                        // Only a finished image part is shown, using its first image and prompt.
                        if ("finish".equals(partsBean.getStatus()) && !CollectionUtils.isEmpty(contentBean.getImage())) {
                            ChatImgData data1 = new ChatImgData();
                            data1.imgUrl = contentBean.getImage().get(0).image_url;
                            data1.messageId = messageId;
                            data1.loadingType = 1;
                            data1.isError = true;
                            if (partsBean.getMeta_data() != null) {
                                data1.prompt = partsBean.getMeta_data().getPrompt();
                            }
                            updateImage(data1);
                        }
                    } else if (contentBean != null && "system_error".equals(contentBean.getType())) {
                        LogUtil.info(TAG, JsonUtils.toJson(leftData));
                        if (webReadMode) {
                            webReadMode = false;
                            mToolsMarked = true;
                            stopPartsBean = partsBean;
                            markToolFailed(partsBean);
                        } else if (mSearchMarked) {
                            mSearchMarked = false;
                            ChatApitoolsData apitoolsData = new ChatApitoolsData();
                            apitoolsData.loadingType = 1;
                            apitoolsData.messageId = messageId;
                            apitoolsData.isFailed = true;
                            updateApiTool(apitoolsData, false);
                        }
                    } else if (contentBean != null && "function_result".equals(contentBean.getType())) {
                        mSearchMarked = false;
                        ChatApitoolsData apitoolsData = new ChatApitoolsData();
                        apitoolsData.loadingType = 1;
                        apitoolsData.messageId = messageId;
                        if (contentBean.getContent() != null) {
                            apitoolsData.result = contentBean.getContent().toString();
                        }
                        apitoolsData.isFailed = false;
                        updateApiTool(apitoolsData, false);
                    } else if (contentBean != null && "tool_calls".equals(contentBean.getType())) {
                        if (contentBean.getTool_calls() != null) {
                            String arguments = contentBean.getTool_calls().getArguments();
                            // An image generation call closes any web reading and shows a
                            // placeholder image.
                            if ("cogview".equals(contentBean.getTool_calls().getName())) {
                                if (webReadMode) {
                                    setAllToolError(false);
                                    webReadMode = false;
                                }
                                ChatImgData chatImgData = new ChatImgData();
                                chatImgData.imgUrl = "default";
                                chatImgData.messageId = messageId;
                                chatImgData.loadingType = 0;
                                updateImage(chatImgData);
                            } else if (partsBean.getMeta_data() != null && partsBean.getMeta_data().getToolCallRecipient() != null
                                    && TextUtils.equals("function", partsBean.getMeta_data().getToolCallRecipient().toString())) {
                                ChatApitoolsData apitoolsData = new ChatApitoolsData();
                                mSearchMarked = true;
                                apitoolsData.loadingType = 0;
                                apitoolsData.messageId = messageId;
                                if (contentBean.getTool_calls() != null) {
                                    apitoolsData.title = contentBean.getTool_calls().getName();
                                    apitoolsData.arguments = contentBean.getTool_calls().getArguments();
                                }
                                updateApiTool(apitoolsData, true);
                            } else if ("create_repsitory_for_authenticated_user".equals(contentBean.getTool_calls().getName())) {
                                showErrorAndStop("\u9996\u9875\u6682\u4e0d\u652f\u6301\u8be5\u667a\u80fd\u4f53\uff0c\u8bf7\u53bb\u667a\u80fd\u4f53\u9875\u9762\u4f7f\u7528~");
                            } else if (!TextUtils.isEmpty(arguments)) {
                                mToolsMarked = false;
                                // 使用正则表达式提取想要的内容
                                Matcher matcher = Pattern.compile("search\\(\"(.*?)\"").matcher(arguments);
                                // 使用正则表达式提取 open_url 里的内容
                                Matcher urlMatcher = Pattern.compile("open_url\\(.*?\"(.*?)\".*\\)").matcher(arguments);
                                // 使用正则表达式，匹配click或 mclick，后面跟括号内的参数
                                Matcher mSearchMatcher = Pattern.compile("(?:click|mclick)\\(([^\\)]+)\\)").matcher(arguments);
                                showGoogleResult = false;
                                // Browser arguments are matched in order: search opens a new
                                // reading card, open_url a page card with a fixed prefix, click or
                                // mclick either adds ids to the last query or starts reading, and
                                // msearch adds a new query.
                                if (matcher.find()) {
                                    webReadMode = true;
                                    String searchContent = matcher.group(1);
                                    planningContent = arguments;
                                    if (!CollectionUtils.isEmpty(adapter.getData())) {
                                        ChatAlltoolsData chatAlltoolsData = new ChatAlltoolsData();
                                        chatAlltoolsData.tipText = searchContent;
                                        chatAlltoolsData.loadingType = 0;
                                        chatAlltoolsData.messageId = messageId;
                                        chatAlltoolsData.text = "";
                                        updateAllTools(chatAlltoolsData, true);
                                    }
                                } else if (urlMatcher.find()) {
                                    webReadMode = true;
                                    String openUrlContent = urlMatcher.group(1);
                                    showGoogleResult = true;
                                    ChatAlltoolsData chatAlltoolsData = new ChatAlltoolsData();
                                    chatAlltoolsData.tipText = "\u8bfb\u53d6\u7f51\u7ad9\uff1a" + openUrlContent;
                                    chatAlltoolsData.loadingType = 0;
                                    chatAlltoolsData.messageId = messageId;
                                    updateAllTools(chatAlltoolsData, true);
                                } else if (mSearchMatcher.find()) {
                                    planningContent = arguments;
                                    if (partsBean.getMeta_data() != null && partsBean.getMeta_data().isIf_msearch()) {
                                        showSearchText = true;
                                        String[] idList = mSearchMatcher.group(1).split(", ");
                                        MSearchData mSearchData = new MSearchData();
                                        ChatAlltoolsDataNew chatAlltoolsData = new ChatAlltoolsDataNew();
                                        mSearchData.setIds(idList);
                                        mSearchData.setCitations(partsBean.getMeta_data().getCitations());
                                        chatAlltoolsData.loadingType = 0;
                                        chatAlltoolsData.messageId = messageId;
                                        updateSearch(chatAlltoolsData, false, mSearchData);
                                    } else {
                                        webReadMode = true;
                                        ChatAlltoolsData chatAlltoolsData = new ChatAlltoolsData();
                                        chatAlltoolsData.isReading = true;
                                        chatAlltoolsData.messageId = messageId;
                                        updateAllTools(chatAlltoolsData, false);
                                    }
                                } else if (arguments.startsWith("msearch")) {
                                    showSearchText = true;
                                    MSearchData mSearchData = TextParser.parseSearchArgs(arguments);
                                    ChatAlltoolsDataNew chatAlltoolsData = new ChatAlltoolsDataNew();
                                    chatAlltoolsData.loadingType = 0;
                                    chatAlltoolsData.messageId = messageId;
                                    updateSearch(chatAlltoolsData, true, mSearchData);
                                }
                            }
                        }
                    } else if (contentBean != null && "browser_result".equals(contentBean.getType())) {
                        // The msearch flag of the part's meta data decides whether results go to
                        // the web tool card or the search card.
                        if (leftData.getParts() != null) {
                            CollectionUtils.isEmpty(leftData.getParts());
                        }
                        if (!partsBean.getMeta_data().isIf_msearch()) {
                            ChatLeftData.PartsBean.MetaDataBeanX metaDataBeanX = partsBean.getMeta_data();
                            if (metaDataBeanX != null && !showGoogleResult) {
                                // Without open_url the whole metadata list becomes the citations;
                                // after open_url the page title and url become the single
                                // citation.
                                clickSpan = metaDataBeanX.getMetadata_list();
                            } else if (showGoogleResult && metaDataBeanX != null && !TextUtils.isEmpty(metaDataBeanX.getTitle())
                                    && !TextUtils.isEmpty(metaDataBeanX.getUrl())) {
                                clickSpan.clear();
                                ChatLeftData.MetaDataList citationsBean = new ChatLeftData.MetaDataList();
                                citationsBean.setTitle(metaDataBeanX.getTitle());
                                citationsBean.setUrl(metaDataBeanX.getUrl());
                                clickSpan.add(citationsBean);
                            }
                            appendSearchResults(clickSpan);
                        } else {
                            showSearchText = true;
                            MSearchData mSearchData = new MSearchData();
                            ChatAlltoolsDataNew chatAlltoolsData = new ChatAlltoolsDataNew();
                            mSearchData.setMetaDataList(partsBean.getMeta_data().getMetadata_list());
                            chatAlltoolsData.loadingType = 0;
                            chatAlltoolsData.messageId = messageId;
                            updateSearch(chatAlltoolsData, false, mSearchData);
                        }
                    } else if (contentBean != null && "code".equals(contentBean.getType())) {
                        // Code closes any web reading; only a finished part carries the code and
                        // recipient.
                        if (webReadMode) {
                            setAllToolError(false);
                            webReadMode = false;
                        }
                        ChatCodeData codeData = new ChatCodeData();
                        codeData.isCodeIng = true;
                        codeData.codeStatus = partsBean.getStatus();
                        codeData.messageId = messageId;
                        if (TextUtils.equals(partsBean.getStatus(), "finish")) {
                            codeData.code = contentBean.getCode();
                            codeData.codeStatus = "done";
                            codeData.recipient = partsBean.getRecipient();
                        }
                        updateCode(codeData);
                    } else if (contentBean != null && "execution_output".equals(contentBean.getType())) {
                        // Execution output updates the code card's result.
                        ChatCodeData codeData = new ChatCodeData();
                        codeData.isCodeIng = false;
                        codeData.codeStatus = "done";
                        codeData.messageId = messageId;
                        if (contentBean.getContent() != null) {
                            codeData.codeResult = contentBean.getContent().toString();
                        }
                        updateCode(codeData);
                    }
                }
            }
        } else {
            // intervene and error packets end the reply.
            LogUtil.info(TAG, JsonUtils.toJson(leftData));
            // With intervention text, any open web reading is failed first and the packet's id
            // becomes the messageId.
            if (leftData.getLast_error() != null && !TextUtils.isEmpty(leftData.getLast_error().getIntervene_text())) {
                if (webReadMode && !CollectionUtils.isEmpty(leftData.getParts())) {
                    if (leftData.getParts().get(0) != null) {
                        markToolFailed(leftData.getParts().get(0));
                    }
                    webReadMode = false;
                }
                messageId = leftData.getId();
                isSensitive = "input_sensitive".equals(leftData.getLast_error().getIntervene_type())
                        || "output_sensitive".equals(leftData.getLast_error().getIntervene_type());
                String text;
                if (TextUtils.isEmpty(leftData.getLast_error().getIntervene_text())) {
                    text = "^\u6e05\u8a00\u6b63\u5728\u5fd9\u788c\u4e2d\uff0c\u53ef\u80fd\u56de\u590d\u4e0d\u53ca\u65f6\uff0c\u4f60\u53ef\u4ee5\u7a0d\u540e\u518d\u95ee\u6211~";
                } else {
                    text = leftData.getLast_error().getIntervene_text();
                }
                // A sensitive reply loses its partial content and types out the intervention text
                // through a new pipeline, marking the last question sensitive, speaking the text
                // and reporting which side was sensitive.
                if (isSensitive) {
                    // 中止当前的Disposable
                    if (streamingDisposableB != null && !streamingDisposableB.isDisposed()) {
                        streamingDisposableB.dispose();
                    }
                    if (!CollectionUtils.isEmpty(chatlist)) {
                        ((ChatRightData) chatlist.get(chatlist.size() - 1)).isSensitive = true;
                        refreshList();
                    }
                    clearLastData();
                    initStreamB();
                    subjectB.onNext(text);
                    subjectB.onComplete();
                    playTts(text, "playing");
                    Map<String, String> param = new HashMap<>();
                    param.put("ct", "stream_sensitive");
                    param.put("ctid", chatId);
                    param.put("extra", "input_sensitive".equals(leftData.getLast_error().getIntervene_type()) ? "input" : "output");
                    Analytics.getInstance().sendPerfWithParams("detail", param);
                } else {
                    // 中止当前的Disposable
                    if (streamingDisposableB != null && !streamingDisposableB.isDisposed()) {
                        streamingDisposableB.dispose();
                    }
                    showStopError();
                }
            } else {
                // 中止当前的Disposable
                if (streamingDisposableB != null && !streamingDisposableB.isDisposed()) {
                    streamingDisposableB.dispose();
                    showStopError();
                }
            }
        }
    }

    /**
     * Ends the reply with a stop tip. Its fixed text depends on NetworkUtils.isConnected. No second
     * tip is added when the last child is already one.
     */
    public final void showStopError() {
        // Every question item is flagged as errored. With the answer loader still last, an empty
        // messageId makes the tip a new reply in its place; otherwise the last reply's last child
        // is finished and the tip is added as a separate child. Both paths end with
        // finishStream(true).
        if (adapter.getItemCount() <= 0) {
            return;
        }
        int itemCount = adapter.getItemCount() - 1;
        Object lastData = adapter.getData().get(itemCount);
        if (!CollectionUtils.isEmpty(chatlist)) {
            for (ChatData chatDatum : chatlist) {
                ((ChatRightData) chatDatum).isError = true;
            }
        }
        String busyText = "\n\n^\u6e05\u8a00\u6b63\u5728\u5fd9\u788c\u4e2d\uff0c\u53ef\u80fd\u56de\u590d\u4e0d\u53ca\u65f6\uff0c\u60a8\u53ef\u4ee5\u7a0d\u540e\u518d\u95ee\u6211~";
        if (lastData instanceof ChatLoadingData) {
            messageId = "";
            ChatTextData child = new ChatTextData();
            child.messageId = messageId;
            child.isError = true;
            child.text = NetworkUtils.isConnected(AppContext.getInstance().getContext()) ? "\n\n^\u672c\u6b21\u56de\u7b54\u5df2\u88ab\u7ec8\u6b62~" : busyText;
            child.isEnd = true;
            appendChatText(child, false);
        } else if (lastData instanceof ChatLeftData) {
            ChatLeftData leftData = (ChatLeftData) lastData;
            leftData.isError = true;
            boolean needAppendErrorItem;
            if (!CollectionUtils.isEmpty(leftData.data)) {
                ArrayList children = leftData.data;
                Object mChatData = children.get(children.size() - 1);
                // An open web tool card stops loading and is marked errored.
                if (mChatData instanceof ChatAlltoolsData) {
                    ChatAlltoolsData efData = (ChatAlltoolsData) mChatData;
                    efData.loadingType = 0;
                    efData.isEnd = true;
                    efData.isError = true;
                }
                // A search card is set to loading type 1 with an error and still gets the tip.
                if (mChatData instanceof ChatAlltoolsDataNew) {
                    // 停止时，搜索轨迹状态输出错误
                    ChatAlltoolsDataNew efData = (ChatAlltoolsDataNew) mChatData;
                    efData.loadingType = 1;
                    efData.isEnd = true;
                    efData.isError = true;
                    needAppendErrorItem = true;
                } else if (mChatData instanceof ChatTextData) {
                    ChatTextData textData = (ChatTextData) mChatData;
                    textData.isEnd = true;
                    needAppendErrorItem = !textData.isErrorTip;
                } else {
                    if (mChatData instanceof ChatCodeData) {
                        ((ChatCodeData) mChatData).isError = true;
                    } else if (mChatData instanceof ChatLeftData) {
                        ((ChatLeftData) mChatData).isError = true;
                    }
                    needAppendErrorItem = true;
                }
            } else {
                needAppendErrorItem = true;
            }
            if (needAppendErrorItem) {
                ChatTextData child = new ChatTextData();
                child.messageId = messageId;
                child.isEnd = true;
                child.text = NetworkUtils.isConnected(AppContext.getInstance().getContext()) ? "^\u672c\u6b21\u56de\u7b54\u5df2\u88ab\u7ec8\u6b62~" : busyText;
                child.isError = true;
                child.isErrorTip = true;
                // finishText true makes appendChatText add the tip as a new child instead of
                // appending it to the previous text.
                appendChatText(child, true);
            }
        }
        finishStream(true);
    }

    /**
     * Rebuilds clickSpan in place from the part's citations; a citation without metadata still
     * adds an entry with empty title and url, so the list has one entry per citation. No citations
     * clear it.
     */
    public final void updateCitations(ChatLeftData.PartsBean parts) {
        if (parts.getMeta_data() != null && !CollectionUtils.isEmpty(parts.getMeta_data().getCitations())) {
            clickSpan.clear();
            for (ChatLeftData.PartsBean.MetaDataBeanX.CitationsBean mCitationsBean : parts.getMeta_data().getCitations()) {
                if (mCitationsBean.getMetadata() != null) {
                    ChatLeftData.MetaDataList citationsBean = new ChatLeftData.MetaDataList();
                    citationsBean.setTitle(mCitationsBean.getMetadata().getTitle());
                    citationsBean.setUrl(mCitationsBean.getMetadata().getUrl());
                    if (mCitationsBean.getMetadata().getExtra() != null) {
                        citationsBean.setIndex(mCitationsBean.getMetadata().getExtra().getCited_message_idx());
                    }
                    clickSpan.add(citationsBean);
                } else {
                    ChatLeftData.MetaDataList citationsBean = new ChatLeftData.MetaDataList();
                    citationsBean.setTitle("");
                    citationsBean.setUrl("");
                    clickSpan.add(citationsBean);
                }
            }
        } else {
            clickSpan.clear();
        }
    }

    /**
     * Ends the turn after a request failure in the same way as showStopError, but the tip is added
     * after every kind of last child, images are also marked errored, and stream_error is reported
     * unless the user stopped.
     */
    public final void showErrorMessage(String message) {
        if (adapter.getItemCount() <= 0) {
            return;
        }
        int position = adapter.getItemCount() - 1;
        Object lastData = adapter.getData().get(position);
        if (!CollectionUtils.isEmpty(chatlist)) {
            for (ChatData chatDatum : chatlist) {
                ((ChatRightData) chatDatum).isError = true;
            }
        }
        String busyText = "\n\n^\u6e05\u8a00\u6b63\u5728\u5fd9\u788c\u4e2d\uff0c\u53ef\u80fd\u56de\u590d\u4e0d\u53ca\u65f6\uff0c\u60a8\u53ef\u4ee5\u7a0d\u540e\u518d\u95ee\u6211~";
        if (lastData instanceof ChatLoadingData) {
            messageId = "";
            ChatTextData child = new ChatTextData();
            child.messageId = messageId;
            child.isError = true;
            child.text = NetworkUtils.isConnected(AppContext.getInstance().getContext()) ? "\n\n^\u672c\u6b21\u56de\u7b54\u5df2\u88ab\u7ec8\u6b62~" : busyText;
            child.isEnd = true;
            appendChatText(child, false);
        } else if (lastData instanceof ChatLeftData) {
            ChatLeftData leftData = (ChatLeftData) lastData;
            leftData.isError = true;
            if (!CollectionUtils.isEmpty(leftData.data)) {
                ArrayList children = leftData.data;
                Object mChatData = children.get(children.size() - 1);
                if (mChatData instanceof ChatAlltoolsData) {
                    ChatAlltoolsData efData = (ChatAlltoolsData) mChatData;
                    efData.loadingType = 0;
                    efData.isEnd = true;
                    efData.isError = true;
                } else if (mChatData instanceof ChatTextData) {
                    ((ChatTextData) mChatData).isEnd = true;
                } else if (mChatData instanceof ChatCodeData) {
                    ((ChatCodeData) mChatData).isError = true;
                } else if (mChatData instanceof ChatLeftData) {
                    ((ChatLeftData) mChatData).isError = true;
                } else if (mChatData instanceof ChatImgData) {
                    ((ChatImgData) mChatData).isError = true;
                }
            }
            ChatTextData child = new ChatTextData();
            child.messageId = messageId;
            child.isEnd = true;
            child.text = NetworkUtils.isConnected(AppContext.getInstance().getContext()) ? "^\u672c\u6b21\u56de\u7b54\u5df2\u88ab\u7ec8\u6b62~" : busyText;
            child.isError = true;
            child.isErrorTip = true;
            appendChatText(child, true);
        }
        finishStream(true);
        Map<String, String> map = new HashMap<>();
        map.put("ct", "stream_error");
        map.put("ctid", chatId);
        map.put("extra", message);
        if (!isStop) {
            Analytics.getInstance().sendPerfWithParams("detail", map);
        }
    }

    /**
     * Routes one typed character. Backticks go to fence detection, newlines are counted, and a "|"
     * starts or ends a table when it follows exactly two newlines outside code, or is the first
     * character of the reply. Example: "text\n\n|a|" opens a table at the third "|".
     */
    public final void handleStreamChar(String s) {
        if (s.equals("`")) {
            appendBacktick(s);
        } else if (s.equals("\n")) {
            newLineNum.incrementAndGet();
            appendText(s);
        } else {
            // && binds tighter than ||: a "|" after two newlines, or any character inside a table
            // after two newlines, toggles the table, both only outside code.
            if (s.equals("|") && newLineNum.get() == 2 && !codeBlockStart || tableBlockStart && newLineNum.get() == 2 && !codeBlockStart) {
                appendTableText(s, true);
            } else if (s.equals("|") && newLineCount == 0) {
                appendTableText(s, true);
            } else {
                appendText(s);
            }
            newLineNum.set(0);
        }
        // The empty string sent by onStreamBComplete counts as a character too and flushes pending
        // backticks or image buffers as text.
        newLineCount++;
    }

    /**
     * Adds or updates an image, with the same new-reply rule as updateApiTool; the update path
     * needs the last item to be a reply.
     */
    public final synchronized void updateImage(ChatImgData d) {
        if (!CollectionUtils.isEmpty(adapter.getData()) && !containsMessage(adapter.getData(), d.messageId)) {
            playTts("\u6b63\u5728\u7ed8\u5236\u56fe\u7247\uff0c\u8bf7\u7a0d\u540e", "playing");
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            removeLoading(newList);
            ChatLeftData mChatLeftData = new ChatLeftData();
            mChatLeftData.messageId = d.messageId;
            mChatLeftData.clickSpan = d.clickSpan;
            mChatLeftData.chatId = d.messageId;
            if (data != null) {
                mChatLeftData.setMeta_data(data.getMeta_data());
            }
            ArrayList childList = new ArrayList<>();
            childList.add(d);
            mChatLeftData.data = childList;
            newList.add(mChatLeftData);
            dispatchDiff(newList, oldList);
            scrollToEnd();
        } else {
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            int itemCount = newList.size() - 1;
            ChatLeftData lastData = (ChatLeftData) newList.get(itemCount);
            ArrayList childList = lastData.data;
            if (!CollectionUtils.isEmpty(childList)) {
                Object lastChild = childList.get(childList.size() - 1);
                if (lastChild instanceof ChatTextData) {
                    ((ChatTextData) lastChild).isEnd = true;
                }
                if (lastChild instanceof ChatImgData) {
                    ChatImgData existingText = (ChatImgData) lastChild;
                    String beforeUrl = existingText.imgUrl;
                    // A loading-type-0 image with a new url is another generated image and becomes
                    // a new child; any other update replaces the last image's fields.
                    if (d.loadingType == 0 && !d.imgUrl.equals(beforeUrl)) {
                        // 不同的图片，需要新增item
                        childList.add(d);
                        adapter.setData(newList);
                        adapter.notifyDataSetChanged();
                    } else {
                        // 绘画状态，直接替换
                        existingText.imgUrl = d.imgUrl;
                        existingText.isHidePoster = d.isHidePoster;
                        existingText.isTextImg = d.isTextImg;
                        existingText.loadingType = d.loadingType;
                    }
                    // A changed url rebinds the whole list; the new-child case already did so and
                    // leaves the old item's url unchanged.
                    if (!TextUtils.equals(existingText.imgUrl, beforeUrl)) {
                        adapter.setData(newList);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    childList.add(d);
                    newList.set(itemCount, lastData);
                    dispatchDiff(newList, oldList);
                }
            }
        }
    }

    /**
     * Closes the last reply with the stop tip without touching the adapter: the last child is
     * finished and, unless it is already a tip, the tip is added directly to the children. Used by
     * stopPreChat; does nothing when the last item is not a reply with children.
     */
    public final void markLastError() {
        if (adapter.getItemCount() <= 0) {
            return;
        }
        int itemCount = adapter.getItemCount() - 1;
        Object lastData = adapter.getData().get(itemCount);
        if (lastData instanceof ChatLeftData) {
            ChatLeftData leftData = (ChatLeftData) lastData;
            leftData.isError = true;
            if (!CollectionUtils.isEmpty(leftData.data)) {
                ArrayList children = leftData.data;
                Object mChatData = children.get(children.size() - 1);
                boolean needAppendErrorItem;
                if (mChatData instanceof ChatAlltoolsData) {
                    ChatAlltoolsData efData = (ChatAlltoolsData) mChatData;
                    efData.loadingType = 0;
                    efData.isEnd = true;
                    efData.isError = true;
                    needAppendErrorItem = true;
                } else if (mChatData instanceof ChatTextData) {
                    ChatTextData textData = (ChatTextData) mChatData;
                    textData.isEnd = true;
                    needAppendErrorItem = !textData.isErrorTip;
                } else {
                    if (mChatData instanceof ChatCodeData) {
                        ((ChatCodeData) mChatData).isError = true;
                    } else if (mChatData instanceof ChatLeftData) {
                        ((ChatLeftData) mChatData).isError = true;
                    }
                    needAppendErrorItem = true;
                }
                if (needAppendErrorItem) {
                    ChatTextData child = new ChatTextData();
                    child.messageId = messageId;
                    child.isEnd = true;
                    child.text = NetworkUtils.isConnected(AppContext.getInstance().getContext()) ? "^\u672c\u6b21\u56de\u7b54\u5df2\u88ab\u7ec8\u6b62~"
                            : "\n\n^\u6e05\u8a00\u6b63\u5728\u5fd9\u788c\u4e2d\uff0c\u53ef\u80fd\u56de\u590d\u4e0d\u53ca\u65f6\uff0c\u60a8\u53ef\u4ee5\u7a0d\u540e\u518d\u95ee\u6211~";
                    child.isError = true;
                    child.isErrorTip = true;
                    leftData.data.add(child);
                }
            }
        }
    }

    /**
     * Must run before any method that uses the adapter, list view, loading layout or fragment.
     */
    public void init(ChatListAdapter adapter, RecyclerView recyclerView, LinearLayout loadingLayout, HomeFragment fragment) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.loadingLayout = loadingLayout;
        homeFragment = fragment;
    }

    /**
     * Merges streamed text into the list. A non-empty text whose messageId is not in the list
     * starts a new reply in place of the loader; otherwise the last reply is extended. Example:
     * "Hel" then "lo" leave one text child "Hello".
     */
    public final synchronized void appendChatText(ChatTextData d, boolean finishText) {
        if (adapter != null && !TextUtils.isEmpty(d.text) && !CollectionUtils.isEmpty(adapter.getData()) && !containsMessage(adapter.getData(), d.messageId)) {
            List oldList = adapter.getData();
            List newList = new ArrayList<>(adapter.getData());
            removeLoading(newList);
            ChatLeftData mChatLeftData = new ChatLeftData();
            mChatLeftData.chatId = d.messageId;
            mChatLeftData.messageId = mChatLeftData.chatId;
            mChatLeftData.isError = d.isError;
            if (data != null) {
                mChatLeftData.setMeta_data(data.getMeta_data());
            }
            ArrayList childList = new ArrayList<>();
            childList.add(d);
            mChatLeftData.data = childList;
            newList.add(mChatLeftData);
            dispatchDiff(newList, oldList);
        } else {
            if (adapter != null && adapter.getItemCount() >= 1) {
                List oldList = adapter.getData();
                List newList = new ArrayList<>(adapter.getData());
                int itemCount = newList.size() - 1;
                Object lastItem = newList.get(itemCount);
                if (lastItem instanceof ChatLeftData) {
                    ChatLeftData lastData = (ChatLeftData) lastItem;
                    ArrayList childList = lastData.data;
                    if (!CollectionUtils.isEmpty(childList)) {
                        Object lastChild = childList.get(childList.size() - 1);
                        // finishText closes the current text child and then adds d as a new child
                        // below.
                        if (lastChild instanceof ChatTextData && finishText) {
                            ((ChatTextData) lastChild).isEnd = true;
                        }
                        if (lastChild instanceof ChatTextData && !finishText) {
                            ChatTextData existingText = (ChatTextData) lastChild;
                            // The whole text is re-parsed after each append so links spanning
                            // several characters are found. The item is notified only while the
                            // list follows the end, and the nested row is rebound afterwards.
                            existingText.text = TextParser.parseText(existingText.text + d.text, clickSpan);
                            existingText.clickSpan = clickSpan;
                            existingText.isError = d.isError;
                            existingText.isEnd = isFinished1;
                            if (mListLastItemType <= 1 || !recyclerView.canScrollVertically(1)) {
                                newList.set(itemCount, lastData);
                                dispatchDiff(newList, oldList);
                                recyclerView.post(() -> scrollItemIntoView(itemCount));
                            }
                        } else {
                            // A non-text last child, or finishText, adds d as a new child and
                            // copies its error and sensitive flags to the reply.
                            lastData.isError = d.isError;
                            lastData.isSensitive = d.isSensitive;
                            childList.add(d);
                            adapter.setData(newList);
                            refreshItem(itemCount);
                        }
                    } else {
                        lastData.isError = d.isError;
                        lastData.isSensitive = d.isSensitive;
                        ArrayList newChildList = new ArrayList<>();
                        newChildList.add(d);
                        lastData.data = newChildList;
                        adapter.setData(newList);
                        refreshItem(itemCount);
                    }
                }
            }
        }
    }

    /**
     * 两路流是否都已结束
     */
    public boolean canStream() {
        // True when stream A has finished and stream B has finished or was never created. Example:
        // a reply with only an image never creates stream B, so stream A's completion alone ends
        // the turn.
        return isFinished && isFinished1 || isFinished && subjectB == null;
    }

    /**
     * Each call toggles the table state and adds the toggle as its own child, because the flag is
     * also passed as finishText.
     */
    public final void appendTableText(String s, boolean toggleTableBlockStart) {
        ChatTextData d = new ChatTextData();
        d.text = s;
        d.clickSpan = clickSpan;
        d.messageId = messageId;
        if (toggleTableBlockStart) {
            tableBlockStart = !tableBlockStart;
            d.isTableBlockStart = tableBlockStart;
        }
        appendChatText(d, toggleTableBlockStart);
    }

    /**
     * With toggleCodeBlockStart the code state flips and the fence becomes its own child; without
     * it s is appended to the current text child.
     */
    public final void appendCodeText(String s, boolean toggleCodeBlockStart) {
        ChatTextData d = new ChatTextData();
        d.text = s;
        d.clickSpan = clickSpan;
        d.messageId = messageId;
        if (toggleCodeBlockStart) {
            codeBlockStart = !codeBlockStart;
            d.isCodeBlockStart = codeBlockStart;
        }
        appendChatText(d, toggleCodeBlockStart);
    }

    /**
     * Same rule as containsMessageCompat: a null or empty messageId never matches; the stream path
     * is used on API 24 and later.
     */
    public boolean containsMessage(List list, String id) {
        if (Build.VERSION.SDK_INT >= 24) {
            return list.stream().anyMatch(item -> {
                ChatData chatData = (ChatData) item;
                return chatData.messageId != null && !chatData.messageId.equals("") && chatData.messageId.equals(id);
            });
        }
        return containsMessageCompat(list, id);
    }

    /**
     * Runs on the main thread through initStreamA's pipeline and skips null packets.
     */
    private void handleStreamA(ChatLeftData leftData) {
        if (leftData != null) {
            handleStreamB(leftData);
        }
    }

    /**
     * With both pipelines finished, any collected error text is shown and the turn closes, short
     * when the response failed; while typing continues the error text is shown now, unless the
     * user stopped.
     */
    private void onStreamAComplete() {
        LogUtil.info(TAG, "handleDataStreamA: \u7ed3\u675f");
        isFinished = true;
        if (canStream()) {
            if (!TextUtils.isEmpty(allText)) {
                showErrorAndStop(allText);
            }
            finishStream(responseFailed);
        } else if (!TextUtils.isEmpty(allText) && !isStop) {
            showErrorAndStop(allText);
        }
    }

    /**
     * Closes the turn only when stream A is also finished: the rewritten full text replaces the
     * last text, the empty character flushes pending buffers, and finishStream runs normally.
     */
    private void onStreamBComplete() {
        isFinished1 = true;
        LogUtil.info(TAG, "handleDataStreamB: \u7ed3\u675f");
        if (canStream()) {
            if (!TextUtils.isEmpty(inputAlltext)) {
                updateLastText(inputAlltext);
            }
            handleStreamChar("");
            finishStream(false);
        }
    }

    /**
     * A pipeline error leaves isFinished1 unset; only the loading view is hidden.
     */
    private void onStreamBError(Throwable throwable) {
        LogUtil.error(TAG, "Error occurred: " + throwable.getMessage(), throwable);
        new MainTask(() -> loadingLayout.setVisibility(View.GONE)).post();
    }

    /**
     * Called once the previous answer has been stopped, either directly by stopPreChat or by a
     * stream reader after its call was cancelled.
     */
    public interface OnStopListener {
        void onStop();
    }
}
