/*
 * Carries one question from the home page to the chat web page as JSON. A caller builds it with
 * one of the constructors, fills the public mode and context fields directly, and serializes the
 * whole object, nested Agent and PdfModel included. Fields with only a setter, here and in
 * PdfModel, exist to be written out and are never read back in this class.
 */
package com.torrator.qingyan.bean;

import java.util.ArrayList;

/**
 * A question as the home page hands it to the chat web page ("searchImg" event, sent as JSON): the
 * text with its images and files, the mentioned agent, and the mode flags of the input bar.
 */
public class SearchImg {
    public String text;
    public ArrayList<String> images;
    public ArrayList<PdfModel> files;
    public Agent agent;
    public String chat_mode;
    public String selected_model;
    public boolean is_networking;
    public boolean new_session;
    public String ctvl;
    public String edu_question_id;
    public String edu_from_conversation_id;
    public String edu_source;
    public String pds;
    public String pdt;
    public String referenceKey;
    /**
     * Private with a setter only, so it reaches the web page only through a serializer that reads
     * fields directly.
     */
    private String optimization_id;

    /**
     * Leaves every field null or false; callers set the public fields one by one.
     */
    public SearchImg() {
    }

    /**
     * Stores the given lists as they are, so later changes to them show up in this object too.
     */
    public SearchImg(String text, ArrayList<String> images, ArrayList<PdfModel> files) {
        this.text = text;
        this.images = images;
        this.files = files;
    }

    /**
     * Reuses the three-argument constructor, then adds the mentioned agent.
     */
    public SearchImg(String text, ArrayList<String> images, ArrayList<PdfModel> files, Agent agent) {
        this(text, images, files);
        this.agent = agent;
    }

    public void setOptimization_id(String optimization_id) {
        this.optimization_id = optimization_id;
    }

    /**
     * The agent mentioned with @ in the input.
     */
    public static class Agent {
        public String id;
        public String name;
        public String avatar;
        /**
         * Not set by the constructor; it stays null unless a caller assigns it.
         */
        public String mention_conversation_id;

        public Agent(String id, String name, String avatar) {
            this.id = id;
            this.name = name;
            this.avatar = avatar;
        }
    }

    /**
     * An attached file (document, image or video). fileSize in bytes, fileDuration in seconds,
     * contentLength the file's text length in characters.
     */
    public static class PdfModel {
        /**
         * Read by the home page through getters for name, size, url and text length; the other
         * fields have setters only and are written for the JSON.
         */
        private String fileName;
        private long fileSize;
        private String fileUrl;
        private String fileIcon;
        private String fileType;
        private String fileId;
        private long fileDuration;
        private int fileWidth;
        private int fileHeight;
        private long contentLength;
        private float maxReadPercent;

        /**
         * Leaves the numbers at 0 and the strings null, so an unset size or duration goes out as
         * 0.
         */
        public PdfModel() {
        }

        /**
         * Sets only name, size and url; type, id, icon, dimensions, duration and read percent stay
         * 0 or null until their setters run.
         */
        public PdfModel(String fileName, long fileSize, String fileUrl) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.fileUrl = fileUrl;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public void setFileIcon(String fileIcon) {
            this.fileIcon = fileIcon;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public void setFileDuration(long fileDuration) {
            this.fileDuration = fileDuration;
        }

        public void setFileWidth(int fileWidth) {
            this.fileWidth = fileWidth;
        }

        public void setFileHeight(int fileHeight) {
            this.fileHeight = fileHeight;
        }

        public long getContentLength() {
            return contentLength;
        }

        public void setContentLength(long contentLength) {
            this.contentLength = contentLength;
        }

        public void setMaxReadPercent(float maxReadPercent) {
            this.maxReadPercent = maxReadPercent;
        }
    }
}
