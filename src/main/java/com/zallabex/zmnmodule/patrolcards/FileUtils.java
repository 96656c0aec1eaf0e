/*
 * Replaces the contents of one fixed text file under the app root path with a given string and
 * reports the outcome through a WriteListen. The file is deleted and recreated first, so even
 * though it is opened for appending, it ends up holding only this call's data.
 */
package com.zallabex.zmnmodule.patrolcards;

import android.os.Environment;

import com.calvira.dradavo.util.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
    /**
     * Both paths are fixed when the class loads, using the root path AppSettings reports at that
     * time.
     */
    public static File fileZip = new File(AppSettings.getInstance().getRootPath(), "trcak_json.zip");
    public static File file = new File(AppSettings.getInstance().getRootPath(), "card_trcak_json.txt");

    /**
     * 重新创建文件并写入数据，外部存储已挂载时才写入
     */
    public static void write(String date,WriteListen writeListen) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                writeListen.writrFailed();
            }
        }else {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                writeListen.writrFailed();
            }
        }
        // When external storage is not mounted, nothing is written and neither listener method is
        // called, although the file has already been recreated empty.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            //申请一个文件输出流
            FileWriter outputStream = null;
            try {
                //取得该文件的全局静态成员变量的的输出流
                outputStream = new FileWriter(file,true);
                //写入数据
                outputStream.write(date);
                //关闭
                outputStream.close();
                // Called only after write and close both succeed.
                writeListen.writrSucceed();
            } catch (IOException e) {
                e.printStackTrace();
                writeListen.writrFailed();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
    /**
     * Receives the outcome of write: success after the data is written, failure on an IOException.
     */
    public interface WriteListen{
        /**
         * 文件写入成功
         */
        void writrSucceed();

        /**
         * 文件写入失败
         */
        void writrFailed();
    }
}
