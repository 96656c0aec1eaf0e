// Stand-in for the maker's camera library (main.com.mapzone_utils_camera, not served by any registry): a media file
// handed to the attachment viewer.
package main.com.mapzone_utils_camera.photo.activity;

import java.io.File;
import java.io.Serializable;

public class MediaFile implements Serializable {
    private final String path;

    private MediaFile(String path) {
        this.path = path;
    }

    public static MediaFile fromFile(File file) {
        return new MediaFile(file.getAbsolutePath());
    }

    public String getPath() {
        return path;
    }
}
