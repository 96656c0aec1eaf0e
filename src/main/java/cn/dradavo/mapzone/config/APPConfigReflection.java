package cn.dradavo.mapzone.config;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * 读取 assets/appconfig.properties（键为“分组.字段”，如 MainPager.isShowCreateButton=false），
 * 通过反射写入 APPConfiguration 的同名静态字段。没有配置文件时保留默认配置。
 */
public class APPConfigReflection {

    private static final String CONFIG_FILE = "appconfig.properties";

    private final Context context;

    public APPConfigReflection(Context context) {
        this.context = context;
    }

    /**
     * @return 配置可用（无配置文件或全部写入成功）时为 true
     */
    public boolean reflectionConfig() {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(in);
        } catch (FileNotFoundException e) {
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            for (String key : properties.stringPropertyNames()) {
                int dot = key.lastIndexOf('.');
                Class<?> group = Class.forName(APPConfiguration.class.getName() + "$" + key.substring(0, dot));
                Field field = group.getField(key.substring(dot + 1));
                String value = properties.getProperty(key).trim();
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, Boolean.parseBoolean(value));
                } else if (field.getType() == int.class) {
                    field.setInt(null, Integer.parseInt(value));
                } else if (field.getType() == String.class) {
                    field.set(null, value);
                } else if (field.getType() == Class.class) {
                    field.set(null, Class.forName(value));
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
