/*
 * Shows a grid of the attachments stored under a record guid, followed by one extra tile that
 * opens a capture menu. setTableInfo, setTaskBean and setActivity must be called before loadData
 * and before any tap. The query, the capture folders, the task update and the permission request
 * all read those fields. loadData sizes the columns to the screen, queries AdjunctManager and
 * hands the list to the inner adapter. Tapping a stored tile opens ZmnVideoPlayActivity on the
 * whole list. Tapping the last tile shows the popup, whose camera or audio button starts a capture
 * activity and sets the task's data type to "3".
 */
package com.zallabex.zmnmodule.utils.weight;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;

import cn.dradavo.mapzone.util.PermissionUtils;

import com.mapzone.common.R;
import com.mapzone.common.activity.ZmnVideoPlayActivity;
import com.calvira.dradavo.util.AppSettings;
import com.zallabex.zmnmodule.activity.TaskFormActivity;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.helper.common.DensityUtils;
import com.zallabex.zmnmodule.log.database.BusinessDatabase;

import java.io.File;
import java.util.ArrayList;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.audio.AudioRecorderActivity;
import main.com.mapzone_utils_camera.photo.activity.MediaFile;
import main.com.mapzone_utils_camera.util.image.ImageLoader;
import main.java.com.mz_map_adjunct.Adjunct;
import main.java.com.mz_map_adjunct.AdjunctManager;
import mapzone.engine.settings.FilesUtil;

public class CustomAdjunctView extends NoScrollGridView {

    /**
     * Cast to Activity in setWindowAlpha, so the view must be created with an Activity context.
     */
    private Context context;
    private String tableId;
    private String guid;
    private AdjunctAdapter adapter;
    /**
     * Used only as the target of the permission request, and stays null until setActivity is
     * called.
     */
    private Activity activity;
    /**
     * Replaced by each loadData query. The adapter and openVideoPlayer both read this same list,
     * so grid positions match the show_index passed to the player.
     */
    private ArrayList<Adjunct> adjuncts = new ArrayList<>();
    private TaskSimpleBean taskBean;

    public CustomAdjunctView(Context context) {
        super(context);
        this.context = context;
    }
    public void setActivity(TaskFormActivity activity) {
        this.activity = activity;
    }
    private String getCustomTakePhotoPath() {
        SharedPreferences preferences = context.getSharedPreferences("MAPZONE_3_SETTING", Context.MODE_PRIVATE);
        if(preferences != null){
            return preferences.getString(FilesUtil.Path_Takephoto_Dir,"");
        }else{
            return "";
        }

    }
    public void setTaskBean(TaskSimpleBean taskBean){
        this.taskBean = taskBean;
    }
    /**
     * Dims the host window while the popup is open. A value of exactly 1 restores full brightness
     * and clears FLAG_DIM_BEHIND; any other value sets that alpha and adds the flag.
     */
    public void setWindowAlpha(float bgAlpha) {
        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = bgAlpha;
        if (bgAlpha == 1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(params);
    }

    public void showSelectPopup() {
        PopupWindow popupWindow;
        View view = View.inflate(context, R.layout.select_image_item_pop, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setAnimationStyle(R.style.take_phtot_anim);
        // The window is dimmed before the popup shows and is restored only by the dismiss
        // listener, so every close path must go through dismiss().
        setWindowAlpha(0.5f);
        popupWindow.showAtLocation(CustomAdjunctView.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        Button btn_camera = (Button) view.findViewById(R.id.item_popup_camera);
        Button btn_audio = (Button) view.findViewById(R.id.item_popup_audio);
        Button btn_cancel = (Button) view.findViewById(R.id.item_popup_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        btn_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture activity starts before the popup closes and before the task row is
                // updated. taskBean must already be set, or the update line throws. The row
                // matched by taskId is rewritten from the whole bean with data type "3".
                openCapture("camera");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                taskBean.setDataType("3");
                ContentValues cv = BusinessDatabase.getInstance().getTaskDao().toContentValues(taskBean);
                BusinessDatabase.getInstance().getTaskDao().update(cv,"taskId  = ?", new String[]{taskBean.getTaskId()});
            }
        });
        btn_audio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the camera button, with the audio recorder as the capture screen.
                openCapture("audio");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                taskBean.setDataType("3");
                ContentValues cv = BusinessDatabase.getInstance().getTaskDao().toContentValues(taskBean);
                BusinessDatabase.getInstance().getTaskDao().update(cv,"taskId  = ?", new String[]{taskBean.getTaskId()});
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 恢复背景亮度
                setWindowAlpha(1.0f);
            }
        });


    }

    public CustomAdjunctView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setTableInfo(String guid, String tableId) {
        this.guid = guid;
        this.tableId = tableId;
    }

    public void loadData() {

        float density = context.getResources().getDisplayMetrics().density;

        float padding = 30;
        float itemSize = 90;
        float realSize = 80;
        // Column count is how many 90 dp cells fit in the width minus 30 dp. Spacing spreads what
        // remains after the 80 dp images over count + 1 gaps. At 1080 px width and density 3,
        // (1080 - 90) / 270 = 3.67 gives 3 columns, and (1080 - 90 - 3 × 240) / 4 gives 67 px
        // spacing.
        int spinculumCount = (int) ((context.getResources().getDisplayMetrics().widthPixels - padding * density) / (itemSize * density));
        setNumColumns(spinculumCount);
        int horizontalSpacing = (int) ((context.getResources().getDisplayMetrics().widthPixels - padding * density - spinculumCount * (realSize * density)) / (spinculumCount + 1));
        setVerticalSpacing((int) context.getResources().getDimension(com.zallabex.zmnmodule.R.dimen.x10));
        setHorizontalSpacing(horizontalSpacing);

        // Single quotes in guid are doubled so the value stays one SQL string literal; a null guid
        // becomes the text "null" through String.valueOf.
        adjuncts = AdjunctManager.getInstance().query("MAIN_BODY_GUID = '" + String.valueOf(guid).replace("'", "''") + "'");
        Log.e("loadData",guid);

        // The adapter is created once and reused; each call swaps its list, re-attaches it and
        // refreshes the grid.
        if (adapter == null) {
            adapter = new AdjunctAdapter();
        }
        adapter.setAdjunctItems(adjuncts);
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a MediaFile for every attachment, not just the tapped one, so pos can serve as
     * show_index in the same order the grid uses. Each path is getAdjunctDir plus the file name.
     */
    private void openVideoPlayer(int pos) {
        ArrayList adjunctList = new ArrayList<>();
        for (Adjunct entity : adjuncts) {
            String videoPath = getAdjunctDir(entity) + File.separator
                    + entity.getFileName();
            File file = new File(videoPath);
            adjunctList.add(MediaFile.fromFile(file));
        }
        Intent intent = new Intent(this.getContext(), ZmnVideoPlayActivity.class);
        intent.putExtra("adjunct_list", adjunctList);
        intent.putExtra("show_index", pos);
        intent.putExtra("isReadOnly", false);
        getContext().startActivity(intent);
    }

    /**
     * Any type other than "camera" opens the audio recorder. Pictures, videos and audio all go to
     * one folder under the data directory, built from tableId and guid. That folder is created
     * first if it does not exist.
     */
    private void openCapture(String type) {
        Class cls;
        if (type.equals("camera")){
            cls= CameraActivity.class;
        }else{
             cls= AudioRecorderActivity.class;
        }
        Intent in = new Intent(getContext(), cls);
        // 图片保存目录
        String pic_dir = AppSettings.getInstance().getDataDir() + File.separator
                + "附件" + File.separator  + tableId + File.separator + guid + "/照片/";
        File file = new File(pic_dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // 指定拍摄时照片路径
        in.putExtra("camera_picture_dir", pic_dir);
        in.putExtra("camera_video_dir", pic_dir);
        in.putExtra("camera_audio_dir", pic_dir);
        // 指定拍摄时照片名称

        in.putExtra("camera_picture_name", "");
        // 指定拍摄时拍照时间戳
        in.putExtra("camera_picture_name_unique", 0);
        // 指定拍摄时照片tableId
        in.putExtra("camera_picture_tableid", tableId);
        // 指定拍摄时照片Guid
        in.putExtra("camera_picture_guid", guid);

        in.putExtra("takemode", 1);
        getContext().startActivity(in);
    }

    /**
     * Requested with code 112 when PermissionUtils.hasPermissions fails. The result goes to the
     * activity set through setActivity, and the tapped action is not retried by this view.
     */
    static String[] PERMISSIONS=new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA};

    /**
     * Positions 0 to size - 1 show stored attachments, and position size shows the capture icon.
     * setAdjunctItems must run before the grid calls getCount.
     */
    private class AdjunctAdapter extends BaseAdapter {

        private ArrayList<Adjunct> adjunctItems;

        public void setAdjunctItems(ArrayList<Adjunct> items) {
            this.adjunctItems = items;
        }

        @Override
        public int getCount() {

            //多出一个，用于展示拍摄图标
            return adjunctItems.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return adjunctItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View viewGroupLayout = null;
            viewGroupLayout = View.inflate(context, com.zallabex.zmnmodule.R.layout.task_content_adjunct_item, null);

            ImageView imageView = viewGroupLayout.findViewById(com.zallabex.zmnmodule.R.id.adjunct_iv);
            if (position == adjunctItems.size()) {
                imageView.setImageResource(com.zallabex.zmnmodule.R.drawable.img_zhaopian);
            } else {
                Adjunct entity = adjunctItems.get(position);
                String path = getAdjunctDir(entity) + File.separator + entity.getFileName();
                // Type 2 loads a video thumbnail and type 3 shows the fixed audio icon; every
                // other type is loaded as an image from the same path.
                if (entity.getType() == 2) {
                    ImageLoader.getInstance(CustomAdjunctView.this.context).loadVideoThumbnail(path, imageView);
                }else if(entity.getType() == 3){
                    imageView.setImageResource(R.drawable.ic_audio_plan);
                }
                else
                {
                    ImageLoader.getInstance(CustomAdjunctView.this.context).loadImage(path, imageView);
                }
            }
            //图片控件的尺寸
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Image height is fixed at 60 dp while the width fills the cell.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dp2px(context,60));
            imageView.setLayoutParams(layoutParams);

            viewGroupLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Position is compared with the list size at click time. The extra last tile
                    // opens the capture popup, and any other tile opens the player at that index.
                    if (PermissionUtils.hasPermissions(context)){
                        if (position == adjunctItems.size()) {
                            showSelectPopup();
                        } else {
                            openVideoPlayer(position);
                        }
                    }else
                        ActivityCompat.requestPermissions(activity, PERMISSIONS,
                                112);
                }
            });
            return viewGroupLayout;
        }
    }

    /**
     * The path depends only on guid and the fixed TABLE_TASK_CONTENT folder, so every attachment
     * of one record resolves to the same folder.
     */
    public String getAdjunctDir(Adjunct entity) {
        return AppSettings.getInstance().getDataDir() + File.separator + "附件"
                + File.separator + "TABLE_TASK_CONTENT" + File.separator + guid + "/照片/";
    }
}
