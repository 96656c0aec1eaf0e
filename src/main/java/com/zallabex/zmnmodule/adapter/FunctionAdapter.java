/*
 * Builds the tiles of a function grid in a RecyclerView. The constructor puts a fixed "我的轨迹" tile
 * first, then adds "智能日志" and "请假管理" when their config flags are set, then every entry of the
 * supplied map except the one keyed "ATTENDANCE". onBindViewHolder picks the icon source and scale
 * from the tile's name. For the track tile it fills two status lines through refreshTrackStatus,
 * which reads the shared AppStatus and TrackRecorder singletons and formats elapsed time with
 * formatDuration. Each holder records the height of its layout's placeholder icon once, and every
 * bind scales its bitmap to that height.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.BusinessStructEdit;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.core.status.AppStatus;
import com.zallabex.zmnmodule.network3.TrackUploader;
import com.zallabex.zmnmodule.log.drawable.ColorDrawables;

import gis.app.base.core.common.data.track.TrackRecorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FunctionAdapter extends RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder> {
    /**
     * Tile order is fixed by the constructor: the track tile at index 0, then any config-enabled
     * tiles, then the map's entries in the map's own iteration order.
     */
    List<BusinessStruct> items=new ArrayList<>();
    Context context;
    private OnItemClickListener<BusinessStruct> listener;
    private String userPhone;
    private FunctionAdapter.FunctionViewHolder holder;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public FunctionAdapter(Context context,Map<String,BusinessStruct> businessStructs) {
        this.context=context;

        // A logged-in user must exist here, because the result of getUser() is dereferenced
        // directly.
        userPhone = UserSession.getInstance().getUser().getUser_phone_num();
        Date date = new Date();
        SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = sdf1.format(date);


        this.context=context;
        BusinessStruct businessStruct_track;
        businessStruct_track=new BusinessStructEdit();
        businessStruct_track.setName("我的轨迹");
        businessStruct_track.setKey("我的轨迹");
        items.add(businessStruct_track);
    //如果配置了就显示智能日志
        BusinessStruct businessStruct;
        if(com.zallabex.zmnmodule.utils.XhAppConfiguration.FunctionParameter.isUserZNRZ){
            businessStruct=new BusinessStructEdit();
            businessStruct.setName("智能日志");
            businessStruct.setKey("智能日志");
            items.add(businessStruct);
        }
        //如果配置了，显示请假管理
        if(com.zallabex.zmnmodule.helper.config.AppConfig.showLeaveManagement){
            businessStruct=new BusinessStructEdit();
            businessStruct.setName("请假管理");
            businessStruct.setKey("请假管理");
            items.add(businessStruct);
        }
        // The "ATTENDANCE" key is matched case-insensitively, so "attendance" or "Attendance" is
        // skipped as well.
        for(String key:businessStructs.keySet()){
            if(key.equalsIgnoreCase("ATTENDANCE")){
                continue;
            }
            items.add(businessStructs.get(key));
        }

    }
    /**
     * The listener is attached during binding, so a listener set after rows are bound only reaches
     * rows bound later.
     */
    public void setOnItemClickListener(OnItemClickListener<BusinessStruct> listener){
        this.listener=listener;
    }

    @Override
    public void onBindViewHolder(FunctionAdapter.FunctionViewHolder holder, final int position) {
        // Rows are inflated with a null parent in onCreateViewHolder, which drops the root layout
        // params, so full width and wrapped height are set on every bind.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.itemView.setLayoutParams(params);
        // Both extra areas are hidden up front because holders are recycled. Only the track
        // branch, through refreshTrackStatus, makes the text container visible again.
        holder.startTrackLayout.setVisibility(View.GONE);
        holder.textContainer.setVisibility(View.GONE);
        final BusinessStruct item = items.get(position);
        if(listener !=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item and position are captured when the row is bound, so a click reports
                    // that row's data at that moment.
                    listener.onItemClick(item, position);
                }
            });
        }
        // Branches are chosen by the display name, which for the built-in tiles equals the text
        // set in the constructor.
        if(item.getName().equals("我的轨迹")){

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.business_track_new);
            if(bitmap!=null) {
                // The target size comes from the drawable the icon's layout gives it, which must not
                // be null. For example, 48 / 96 = 0.5 draws the bitmap at half its height.
                float h = holder.iconBaseHeight/bitmap.getHeight();    //计算缩放比例
                Matrix matrix = new Matrix();
                matrix.postScale(h, h);
                Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                holder.icon.setImageBitmap(resizeBmp);
            }else{
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
            }
            holder.nameView.setText(item.getName());
            holder.imageLayout.setBackground(ColorDrawables.fromColor("#00000000"));

            // The container is rebuilt with exactly two TextViews so that refreshTrackStatus's
            // child-count check passes and it can fill both lines.
            List<TextView> textViews = holder.createTextViews(2);
            //update status
            refreshTrackStatus(holder);

        }
        else if(item.getName().equals("智能日志")){

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.xh_xinxi_tab_log_btn);
            if(bitmap!=null) {
                // The log and leave icons are drawn at 0.7 of the base height. For example, a base
                // of 48 and a bitmap height of 96 give h = 0.5 and a final scale of 0.35, about
                // 33.6 px tall.
                float h = holder.iconBaseHeight/bitmap.getHeight();    //计算缩放比例
                Matrix matrix = new Matrix();
                matrix.postScale((float)(h*0.7) , (float)(h*0.7) );
                Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                holder.icon.setImageBitmap(resizeBmp);
            }else{
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
            }
            holder.nameView.setText(item.getName());
            holder.imageLayout.setBackground(ColorDrawables.fromColor("#00000000"));


        }else if(item.getName().equals("请假管理")){
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.img_qingjiaguanli);
            if(bitmap!=null) {
                float h = holder.iconBaseHeight/bitmap.getHeight();    //计算缩放比例
                Matrix matrix = new Matrix();
                matrix.postScale((float)(h*0.7) , (float)(h*0.7) );
                Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                holder.icon.setImageBitmap(resizeBmp);
            }else{
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
            }
            holder.nameView.setText(item.getName());
            holder.imageLayout.setBackground(ColorDrawables.fromColor("#00000000"));
        }
        else {


            BitmapFactory bitmapFactory = new BitmapFactory();
            // Icons for map-supplied tiles are read from a file at the app root path plus the
            // item's icon path. BitmapFactory returns null when the file is missing or can't be
            // decoded, and that case falls back to R.drawable.test.
            Bitmap bitmap = bitmapFactory.decodeFile(com.calvira.dradavo.util.AppSettings.getInstance().getRootPath() + item.getIcon());
            if(bitmap!=null) {
                float h = holder.iconBaseHeight/bitmap.getHeight();    //计算缩放比例
                Matrix matrix = new Matrix();
                matrix.postScale(h, h);
                Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                holder.icon.setImageBitmap(resizeBmp);
            }else{
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
            }
            holder.nameView.setText(item.getName());
            String colorString = items.get(position).getColor();

            // A color string that is null, empty or has no comma gets the default blue background;
            // only a comma-separated value takes the else branch.
            if (colorString == null || colorString.equals("") || colorString.contains(",") == false) {
                holder.imageLayout.setBackground(ColorDrawables.fromColor("#2894FF"));
            } else {
                String[] colors = colorString.split(",");
                holder.imageLayout.setBackground(ColorDrawables.fromColor(colors[0]));
                holder.imageLayout.setBackground(ColorDrawables.fromColor("#00000000"));
            }
        }

    }

    @Override
    public FunctionAdapter.FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same layout is inflated whatever the viewType, and the latest holder created is kept
        // in the holder field.
        View view = LayoutInflater.from(context).inflate(R.layout.a_item_list_app,null);
        holder=new FunctionAdapter.FunctionViewHolder(view);
        return holder;
    }

    /**
     * The method returns without change for a null holder, a missing container, or a container
     * that does not hold exactly two children, which is the state createTextViews(2) sets up.
     */
    public void refreshTrackStatus(FunctionAdapter.FunctionViewHolder holder){
        if (holder == null){
            return;
        }
        //refresh the view
        LinearLayout linearLayout1 = (LinearLayout) holder.textContainer;
        if (linearLayout1 == null){
            return;
        }
        if (linearLayout1.getChildCount() != 2){
            return;
        }
        holder.textContainer.setVisibility(View.VISIBLE);
        TextView text1 = (TextView) holder.textContainer.getChildAt(0);
        TextView text2 = (TextView) holder.textContainer.getChildAt(1);
        text1.setVisibility(View.VISIBLE);

        // A track counts as running in either of two cases: track status 1 in patrol mode 0, or
        // isTrackRunning() in patrol mode 1. Any other combination shows the idle text and the
        // "开始" button label.
        if (AppStatus.getInstance().getTrackStatus() == 1 && AppStatus.getInstance().getPatrolMode() == 0){
            // The current track's start time is parsed with the compact pattern yyyyMMddHHmmss,
            // and its distance from now is the elapsed duration shown.
            long startTime = TrackUploader.parseTimeMillis(TrackRecorder.getInstance().currentTrack.getStartTime(),"yyyyMMddHHmmss");
            text1.setText("时长:" + formatDuration((System.currentTimeMillis() - startTime)));
            text2.setText("里程:" + TrackRecorder.getInstance().getDistanceText());
            holder.startTrackText.setText("结束");

        }else if (AppStatus.getInstance().isTrackRunning() && AppStatus.getInstance().getPatrolMode() == 1){
            long startTime = TrackUploader.parseTimeMillis(TrackRecorder.getInstance().currentTrack.getStartTime(),"yyyyMMddHHmmss");
            text1.setText("时长:" + formatDuration((System.currentTimeMillis() - startTime)));
            text2.setVisibility(View.VISIBLE);
            text2.setText("里程:" + TrackRecorder.getInstance().getDistanceText());
            holder.startTrackText.setText("结束");
        } else {

            text1.setText("未开启巡护" );
            text2.setText("");
            text2.setVisibility(View.GONE);
            holder.startTrackText.setText("开始");
        }

    }

    /**
     * Formats milliseconds as zero-padded HH:mm:ss. For example, 3,725,000 ms gives 1 hour, then
     * 125,000 % gives 2 minutes and 5,000 % gives 5 seconds, so "01:02:05". Hours do not wrap at
     * 24, and 100 hours or more print three digits.
     */
    public String formatDuration(long time)
    {
        StringBuffer sb = new StringBuffer();
        int hours = (int) Math.floor(time/ 1000 / 60 / 60);
        long minutes = ((time%(60*60*1000))/(60*1000));
        long seconds = ((time%(60*1000))/(1000));
        //hour标准2位
        if (hours < 10){
            sb.append("0");
        }
        sb.append(hours).append(":");
        if (minutes < 10){
            sb.append("0");
        }
        sb.append(minutes).append(":");
        if (seconds < 10){
            sb.append("0");
        }
        sb.append(seconds);

        return sb.toString();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 reports type 0 and every other position type 1; onCreateViewHolder does not
        // consult viewType.
        return position==1?0:1;
    }

    class FunctionViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        TextView nameView, footerCountView;
        LinearLayout textContainer;
        LinearLayout startTrackLayout;
        FrameLayout imageLayout;
        TextView startTrackText;
        /**
         * This is a float, so dividing it by a bitmap's integer height yields a fractional scale
         * rather than an integer quotient.
         */
        float iconBaseHeight;
        public FunctionViewHolder(View itemView) {
            super(itemView);
            imageLayout = (FrameLayout) itemView.findViewById(R.id.image_layout);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            // The height is captured once, when the holder is created, before any bind replaces
            // the image. Later binds therefore scale against the layout's original icon, not the
            // last bitmap set.
            iconBaseHeight = icon.getDrawable().getIntrinsicHeight();
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            textContainer = (LinearLayout) itemView.findViewById(R.id.list_text_view);
            startTrackLayout = (LinearLayout)itemView.findViewById(R.id.image_layout_start_track);
            startTrackText = (TextView) itemView.findViewById(R.id.image_layout_start_track_text);
            startTrackLayout.setOnClickListener(footerClickListener);
            startTrackText.setOnClickListener(footerClickListener);
            footerCountView = (TextView) itemView.findViewById(R.id.iv_icon_nocice_num);
            // Storing the holder as the item view's tag lets code that only has the view get back
            // to its holder.
            itemView.setTag(this);
        }

        /**
         * Existing children are removed first, so repeated binds of a recycled holder don't pile
         * up extra lines. A count of 0 leaves the container empty.
         */
        public List<TextView> createTextViews(int line){
            this.textContainer.removeAllViews();
            List<TextView> views = new ArrayList<>();
            for(int i=0; i < line; i++){
                TextView textView = new TextView(this.textContainer.getContext());
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(this.textContainer.getContext().getResources().getColor(R.color.gray));
                views.add(textView);
                this.textContainer.addView(textView);
            }
            return views;
        }

        View.OnClickListener footerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getContext() instanceof XHMainActivity){
                }
            }
        };
    }

}
