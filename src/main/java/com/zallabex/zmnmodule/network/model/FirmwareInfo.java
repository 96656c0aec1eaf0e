/*
 * Read-only model of firmware metadata: a name, a version and a Detail that holds a list of Item
 * entries, each describing one firmware file by update time, name, URL, path, ID, size and MD5,
 * all as strings. No setter or constructor is present, so nothing in this class assigns the
 * fields.
 */
package com.zallabex.zmnmodule.network.model;

import java.util.List;

public class FirmwareInfo {
    private String name;
    private String version;
    private Detail detail;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {
        /**
         * The list stays null unless something outside this class assigns it, and getItems returns
         * that same reference.
         */
        private List<Item> items;

        public List<Item> getItems() {
            return items;
        }


        public static class Item {
            // 更新日期
            private String updateTime;
            // 固件名称
            private String fileName;
            // 固件链接
            private String fileUrl;

            // 文件路径
            private String filePath;

            // 文件ID
            private String fileId;
            // 这个文件大小
            private String fileSize;
            // md5
            private String md5;

            public String getUpdateTime() {
                return fileSize;
            }

            public String getFileName() {
                return fileUrl;
            }

            public String getFileUrl() {
                return md5;
            }

            public String getMd5() {
                return filePath;
            }

            public String getFileId() {
                return updateTime;
            }

            public String getFileSize() {
                return fileName;
            }

            public String getFilePath() {
                return fileId;
            }
        }
    }
}
