/*
 * Runs debounced search-as-you-type requests through one static RxJava pipeline, built once in the
 * static initializer. search pushes each keyword into a PublishSubject; after 300 ms of quiet, the
 * latest keyword is posted as JSON to apiService.search. switchMap drops responses for superseded
 * keywords. Each result is enriched with generated ids, condition objects and a title list, then
 * delivered to the most recently registered AMRetrofitCallback. Errors are reported to that
 * callback and retry resubscribes the chain. The static block runs only once, so after dispose
 * later keywords reach no subscriber.
 */
package com.torrator.qingyan.network;

import android.text.TextUtils;

import com.torrator.qingyan.bean.texthint.Condition;
import com.torrator.qingyan.bean.texthint.ImProveData;
import com.torrator.qingyan.network.gsonconvert.CustomGsonConverterFactory;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

import app.util3.AppConfig;
import app.util3.CollectionUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.logging.Logger;

public class ImproveSearchUtils {
    public final static String TAG = "ImproveSearchUtils";

    /**
     * Holds the single pipeline subscription; dispose clears it.
     */
    private final static CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Keyword source. It replays nothing, so keywords emitted while nothing is subscribed are
     * lost.
     */
    private final static PublishSubject<String> publishSubject = PublishSubject.create();
    /**
     * A separate Retrofit instance whose base URL depends on isTestEnv. It reuses RetrofitClient's
     * OkHttp configuration and adds the RxJava3 call adapter, so search returns an observable.
     */
    public final static AMApiService apiService = new Retrofit.Builder()
            .baseUrl(AppConfig.getInstance().isTestEnv()?"https://test.assistant.example":"https://assistant.example/app/")
            .client(RetrofitClient.getOkHttpClient())
            .addConverterFactory(CustomGsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(AMApiService.class);
    /**
     * Holds one listener at a time; each search call replaces it, so results of a pending request
     * go to the newest caller.
     */
    public static AMRetrofitCallback<ImProveData> mRetrofitCallback;

    static {
        // Keywords emitted at 0, 100 and 250 ms produce a single request, for the third keyword,
        // fired 300 ms after it.
        compositeDisposable.add(
                publishSubject
                        .debounce(300, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .switchMap(keyword -> {
                            // The body is {"_id": user id, "prompt": keyword}. A JSONException is
                            // only printed, which leaves a partly filled body.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("_id", AppConfig.getInstance().getUserId());
                                jsonObject.put("prompt", keyword);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            RequestBody body = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json"));

                            // switchMap disposes the in-flight call when a newer keyword arrives,
                            // so only the latest keyword's response moves on.
                            return apiService.search(body);
                        })
                        .map(new Function<AMResponseData<ImProveData>, AMResponseData<ImProveData>>() {
                            @Override
                            public AMResponseData<ImProveData> apply(AMResponseData<ImProveData> imProveDataAMResponseData) {
                                if(imProveDataAMResponseData == null){
                                    return null;
                                }
                                // Responses without a result, or without docs, pass through
                                // unchanged.
                                ImProveData data = imProveDataAMResponseData.result;
                                if(data == null){
                                    return imProveDataAMResponseData;
                                }
                                Logger.warn("ImproveSearchUtils before improve data:" + data.toString());
                                List<ImProveData.DocBean> docBeans = data.getDoc();
                                if(CollectionUtils.isCollectionEmpty(docBeans)){
                                    return imProveDataAMResponseData;
                                }
                                List<String> titles = new ArrayList<>();
                                // 为每个子项目生成唯一id
                                for(ImProveData.DocBean docBean:docBeans){
                                    // Null docs are skipped. Every other doc gets ids and
                                    // conditions, and its non-empty title is collected in order
                                    // into data's title list.
                                    if(docBean == null){
                                        continue;
                                    }
                                    docBean.setConditionList(getConditions(docBean));

                                    if (!TextUtils.isEmpty(docBean.getTitle())) {
                                        titles.add(docBean.getTitle());
                                    }
                                }
                                data.setTitles(titles);

                                Logger.warn("ImproveSearchUtils after improve data:" + data.toString());
                                return imProveDataAMResponseData;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(e -> {
                            Logger.debug(TAG, "doOnError: " + e.toString() + ", thread:" + Thread.currentThread().getName());
                            if(mRetrofitCallback != null){
                                mRetrofitCallback.failed(-999, "");
                            }
                        })
                        .retry()
                        .subscribeWith(new DisposableObserver<AMResponseData<ImProveData>>() {
                            @Override
                            public void onNext(AMResponseData<ImProveData> responseData) {
                                Logger.debug(TAG, "onNext: " + responseData + ", thread:" + Thread.currentThread().getName());
                                if(mRetrofitCallback != null){
                                    // Success needs a non-null response whose message is exactly
                                    // "success". Unlike AMRetrofitCallback.onResponse, the status
                                    // is not examined here.
                                    if(responseData == null || !responseData.message.equals("success")){
                                        mRetrofitCallback.failed(-999, "");
                                    }else{
                                        mRetrofitCallback.success(responseData.result);
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.debug(TAG, "onError: "+ e.toString() + ", thread:" + Thread.currentThread().getName());
                                // Skips the callback once this observer has been disposed through
                                // dispose.
                                if(isDisposed()){
                                    Logger.warn(TAG + " failed to onError, because isDisposed is true");
                                    return;
                                }
                                if(mRetrofitCallback != null){
                                    mRetrofitCallback.failed(-999, "");
                                }
                            }

                            @Override
                            public void onComplete() {
                                Logger.debug(TAG, "onComplete: " + ", thread:" + Thread.currentThread().getName());
                            }
                        })
        );
    }

    /**
     * Gives the doc a fresh random UUID and pairs condition.get(j) with condition_text.get(j) by
     * index, each pair with its own UUID. Conditions [a, b] with texts [x, y] yield Conditions
     * (a,x) and (b,y). The text list must be at least as long as the condition list, or get
     * throws.
     */
    private static List<Condition> getConditions(ImProveData.DocBean docBean) {
        docBean.setId(java.util.UUID.randomUUID().toString());
        List<Condition> conditionList = new ArrayList<>();
        List<String> conditions = docBean.getCondition();
        List<String> conditionValueList = docBean.getCondition_text();

        for(int j=0;j<conditions.size();j++){
            conditionList.add(new Condition(java.util.UUID.randomUUID().toString(),  conditions.get(j), conditionValueList.get(j)));
        }
        return conditionList;
    }

    /**
     * After clear the static pipeline is not rebuilt, so search calls made afterwards deliver no
     * results.
     */
    public static void dispose() {
        compositeDisposable.clear();
        mRetrofitCallback = null;
    }

    /**
     * 提交搜索关键词，结果通过 callback 回调
     */
    public static void search(String wd, AMRetrofitCallback<ImProveData> callback) {
        // The keyword is emitted before the callback is stored. Delivery waits at least 300 ms, so
        // the new callback is normally in place when results arrive.
        publishSubject.onNext(wd);
        mRetrofitCallback = callback;
    }
}
