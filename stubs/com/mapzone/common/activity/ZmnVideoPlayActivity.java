// Stand-in for the maker's form library (com.mapzone.common): the attachment viewer. Shows the file at
// "show_index" of "adjunct_list" (a picture as an image, any other file by its path).
package com.mapzone.common.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import main.com.mapzone_utils_camera.photo.activity.MediaFile;

public class ZmnVideoPlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<?> files = (List<?>) getIntent().getSerializableExtra("adjunct_list");
        int index = getIntent().getIntExtra("show_index", 0);
        if (files == null || index < 0 || index >= files.size()) {
            finish();
            return;
        }
        String path = ((MediaFile) files.get(index)).getPath();
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            setContentView(image);
        } else {
            TextView text = new TextView(this);
            text.setText(path);
            setContentView(text);
        }
    }
}
