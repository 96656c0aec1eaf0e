package cn.dradavo.mapzone.config;

/**
 * 当前服务器地址（不带 http:// 前缀），登录返回的 server_address
 */
public class ServerConfig {
    private static String serverAddress = "";

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static String getServerAddress() {
        return serverAddress;
    }
}
