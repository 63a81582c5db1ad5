/*
 * Mutable model for one chat message and its loading, code-run, error and attachment state, with
 * value equality over nearly every field. equals and hashCode use the same twenty fields and leave
 * out only isReading, so two messages that differ in just that flag compare equal and hash alike.
 */
package com.torrator.qingyan.bean.chatdata;

import com.torrator.qingyan.bean.SearchImg;

import java.util.ArrayList;
import java.util.Objects;

public class ChatData {
    public String chatId;
    public String messageId;
    public int loadingType;
    public String text;
    public boolean isReading;
    public String score;
    public String prompt;
    public String codeStatus;
    public String codeResult;
    public String imgUrl;
    public boolean isCodeIng;
    public boolean isSplash;
    public boolean isError;
    public boolean isSensitive;
    public boolean isOnLongClickEnable;
    public boolean isEnd;

    public ArrayList<ChatLeftData> data;
    public ArrayList<ChatLeftData.MetaDataList> clickSpan;
    public ArrayList<ChatLeftData.MetaDataList> totalResultList;
    public ArrayList<ChatLeftData.MetaDataList> resultList;
    public SearchImg.PdfModel fileModel;

    /**
     * Lists are compared with ArrayList equality, so they match only with the same size and
     * pairwise-equal elements in the same order. Two null lists match, but a null list and an
     * empty list do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatData chatData = (ChatData) o;
        return isCodeIng == chatData.isCodeIng && loadingType == chatData.loadingType && isSplash == chatData.isSplash && isError == chatData.isError && isSensitive == chatData.isSensitive &&
                isOnLongClickEnable == chatData.isOnLongClickEnable && isEnd == chatData.isEnd && (Objects.equals(chatId, chatData.chatId)) &&
                Objects.equals(text, chatData.text) && Objects.equals(imgUrl, chatData.imgUrl) && Objects.equals(messageId, chatData.messageId) &&
                Objects.equals(clickSpan, chatData.clickSpan) && Objects.equals(codeStatus, chatData.codeStatus) && Objects.equals(codeResult, chatData.codeResult) &&
                Objects.equals(data, chatData.data) && Objects.equals(fileModel, chatData.fileModel) && Objects.equals(prompt, chatData.prompt) && Objects.equals(score, chatData.score) &&
                Objects.equals(totalResultList, chatData.totalResultList) && Objects.equals(resultList, chatData.resultList);
    }

    /**
     * The hash changes whenever a compared field changes, so an instance mutated after being put
     * into a HashSet or used as a HashMap key can no longer be found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(chatId, text, imgUrl, messageId, clickSpan, isCodeIng, codeStatus, codeResult, data, loadingType, isSplash, fileModel, isError, prompt,
                isSensitive, isOnLongClickEnable, score, isEnd, totalResultList, resultList);
    }
}
