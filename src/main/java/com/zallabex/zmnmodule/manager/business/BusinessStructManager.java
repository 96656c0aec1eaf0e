package com.zallabex.zmnmodule.manager.business;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;
import com.zallabex.zmnmodule.utils.net.ZmnBusinessForRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;


/**
 * 业务配置：登录后从服务器获取业务配置（按授权码），保存到本地；离线登录时读取本地保存的配置。
 * 配置为 JSON 数组，每项 {"key","name","icon","color","editview"}，editview 为该业务的表单模板。
 */
public class BusinessStructManager {

    public interface ConfigListener {
        /**
         * @param result 空表示成功，否则为错误信息
         */
        void onComplete(Object result);
    }

    private static BusinessStructManager instance;

    private final Map<String, BusinessStruct> structMap = new LinkedHashMap<String, BusinessStruct>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized BusinessStructManager getInstance() {
        if (instance == null) {
            instance = new BusinessStructManager();
        }
        return instance;
    }

    public Map<String, BusinessStruct> getStructMap() {
        return structMap;
    }

    public void updateBusinessVersion(String version) {
        AppSettings.getInstance().putString("business_version", version);
    }

    public void setSubmitRules(String rules) {
        AppSettings.getInstance().putString("submit_rules", rules);
    }

    /**
     * 从服务器获取业务配置
     */
    public void initOnline(final ConfigListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    String json = download();
                    parse(json);
                    save(json);
                    error = null;
                } catch (Exception e) {
                    Logger.log("获取业务配置失败：" + e.getMessage());
                    error = "获取业务配置失败：" + e.getMessage();
                }
                final String result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(result);
                    }
                });
            }
        }).start();
    }

    /**
     * 读取本地保存的业务配置
     */
    public void initOffline(ConfigListener listener) {
        File file = getConfigFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
                parse(new String(data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                Logger.log("读取本地业务配置失败：" + e.getMessage());
            }
        }
        listener.onComplete(null);
    }

    private String download() throws Exception {
        String key = MapzoneApplication.getInstance().getString(com.mapzone.zmn.R.string.mapzone_id);
        String body = new ZmnBusinessForRequest().getBusinessJson(key);
        if (body == null) {
            throw new Exception("服务器无响应");
        }
        body = body.trim();
        if (!body.startsWith("[")) {
            // 没有业务配置时服务器只返回（Base64 编码的）状态码
            String code = body.startsWith("{") ? body : new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
            throw new Exception("没有业务配置（" + code + "）");
        }
        return body;
    }

    private void parse(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        Map<String, BusinessStruct> map = new LinkedHashMap<String, BusinessStruct>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            BusinessStruct struct = new BusinessStruct();
            struct.setKey(item.getString("key"));
            struct.setName(item.optString("name", struct.getKey()));
            struct.setIcon(item.optString("icon", ""));
            struct.setColor(item.optString("color", ""));
            struct.setEditview(item.optString("editview", ""));
            map.put(struct.getKey(), struct);
        }
        synchronized (structMap) {
            structMap.clear();
            structMap.putAll(map);
        }
        for (BusinessStruct struct : map.values()) {
            BusinessDatabase.getInstance().getTemplateDao().save(struct.getKey(), struct.getName());
        }
    }

    private void save(String json) throws Exception {
        File file = getConfigFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private File getConfigFile() {
        String configPath = AppSettings.getInstance().getConfigPath();
        return new File(TextUtils.isEmpty(configPath) ? AppSettings.getInstance().getRootPath() : configPath, "business.json");
    }
}
