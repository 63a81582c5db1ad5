package com.torrator.qingyan.bean;

import java.util.List;

/**
 * One page of the user's cloud files, with the total count and the storage used.
 */
public class CloudKnowledgeData {
    private int total;
    private List<FilesBean> files;
    private StorageInfo storage_info;

    public int getTotal() {
        return total;
    }

    public List<FilesBean> getFiles() {
        return files;
    }

    public StorageInfo getStorage_info() {
        return storage_info;
    }

    public static class StorageInfo {
        private long use;
        private long total;

        public long getUse() {
            return use;
        }

        public long getTotal() {
            return total;
        }
    }

    /**
     * One cloud file (size in KB). itemType is a list row type set by the app, not the server:
     * 1 end row, 2 loading row, 3 file row as used by CloudFileAdapter.
     */
    public static class FilesBean {
        private String name;
        private String type;
        private String url;
        private String icon;
        private String upload_date;
        private long size;
        private long content_length;
        private int is_invalid;
        private String real_prompt;
        private int itemType;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getIcon() {
            return icon;
        }

        public String getUpload_date() {
            return upload_date;
        }

        public long getSize() {
            return size;
        }

        public long getContent_length() {
            return content_length;
        }

        public int getIs_invalid() {
            return is_invalid;
        }

        public String getReal_prompt() {
            return real_prompt;
        }

        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }
    }
}
