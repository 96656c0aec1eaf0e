// Stand-in for the maker's attachment library (main.java.com.mz_map_adjunct, not served by any registry):
// its size limits for event and attendance attachments, in bytes (the app sets them from the server's
// configuration).
package main.java.com.mz_map_adjunct.config;

public class AdjunctConfig {
    public static long maxEventFileSize = 1024 * 1024;
    public static long maxAttendanceFileSize = 100 * 1024;
}
