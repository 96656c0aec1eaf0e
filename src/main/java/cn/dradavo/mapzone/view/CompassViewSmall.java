/*
 * Rotating compass image that turns its drawable against the current heading and keeps
 * Chinese-labelled azimuth, tilt and roll texts up to date. Heading comes from one of three
 * routes: the platform orientation sensor when present, fusion of accelerometer and magnetometer
 * through SensorManager otherwise, and OrientationProvider callbacks that are acted on only for
 * one exact Build.MODEL string. On that model the fused sensors still supply tilt and roll, while
 * the provider supplies the azimuth. Updates set rotationAngle and invalidate so onDraw rotates
 * the canvas, persist results through AppSettings, refresh an optional CompassWindow and notify
 * the static directionListeners shared by every instance. Sensors are registered from the
 * constructors via initSensors, released on detach and registered again on the next attach.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.common.GlobalParams;
import cn.dradavo.mapzone.listener.DirectionListener;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.listener.MzOnClickListener;
import lib.core.base.common.util.sensor.model.OrientationData;
import lib.core.base.common.util.sensor.orientation.OrientationProvider;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"AppCompatCustomView"})
public class CompassViewSmall extends ImageView implements OrientationProvider.OrientationListener {
    // Azimuth label of the form "方位角:  <sector><degrees>°"; it starts empty so reportDirection
    // leaves the azimuth key out until a heading has been computed.
    private String directionText;
    // Cached in initSensors; handleOrientationAngles reads its rotation to decide which
    // orientation axis counts as pitch and which as roll.
    private Display display;
    // Shared provider obtained with getInstance; this view adds itself as a listener in
    // initSensors and removes itself on detach.
    OrientationProvider orientationProvider;

    private CompassWindow compassWindow;
    private String horizontalAngleText;
    private String tiltAngleText;
    private String rollAngleText;
    // Truncated heading used in labels and passed to CompassWindow; on the orientation-sensor path
    // updateFromSensorEvent sets it to the display-adjusted heading, while azimuth keeps the raw
    // reading.
    private int azimuthInt;
    private float azimuth;
    // Degrees passed to canvas.rotate in onDraw; the update paths set it to 360 minus the heading,
    // so a heading of 90 turns the image by 270.
    private float rotationAngle = 0.0F;
    // First-stage throttle shared by events from every registered sensor; events arriving within
    // 50 ms of the last accepted one are dropped.
    private long lastEventTime;
    // Filled lazily from getDrawable on the first onDraw and reused afterwards.
    private Drawable arrowDrawable = null;

    // Latest accelerometer and magnetometer readings; each assignment stores a reference to the
    // event's values array rather than a copy.
    private float[] gravity = new float[3];
    private float[] geomagneticField = new float[3];

    // Whether this is non-null decides both which sensors initSensors registers and which branch
    // onSensorChanged takes on other models.
    private Sensor orientationSensor;
    private Sensor magneticSensor;
    private Sensor accelerometerSensor;
    // Used by updateDirectionLabel to read the configuration orientation, so setActivity has to
    // run before orientation-sensor events reach that method.
    private MainActivity activity;
    // Second-stage throttle timestamps: lastSensorUpdate gates the fused-sensor branches,
    // lastRotationUpdate gates onOrientationChanged.
    private long lastSensorUpdate = 0;
    private long lastRotationUpdate = 0;

    private static final long MIN_SENSOR_UPDATE_INTERVAL = 200; // 200ms 最小传感器更新间隔
    private static final long MIN_ROTATION_UPDATE_INTERVAL = 100; // 100ms 最小指南针旋转更新间隔

    // Receives every registered sensor event and routes it by device model and by whether an
    // orientation sensor exists.
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent mEvent) {
            // The timestamp is refreshed before the null check, so even a null event uses up the
            // 50 ms window.
            if (System.currentTimeMillis() - lastEventTime > 50) {
                lastEventTime = System.currentTimeMillis();
                if (mEvent != null) {
                    // 适配 DJI RC Plus 遥控器
                    if (android.os.Build.MODEL.equals("DJI RC Plus")) {
                        // 限制传感器更新频率
                        long currentTime = System.currentTimeMillis();
                        // Applied to accelerometer and magnetometer events alike, so an event of
                        // either type that passes here consumes the 200 ms window.
                        if (currentTime - lastSensorUpdate <= MIN_SENSOR_UPDATE_INTERVAL) {
                            return;
                        }
                        lastSensorUpdate = currentTime;
                        //获取加速传感器类型
                        if (mEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            gravity = mEvent.values;
                        }
                        //获取地磁场传感器类型
                        if (mEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            geomagneticField = mEvent.values;
                        }
                        //计算方向角
                        if (gravity != null && geomagneticField != null) {
                            // getRotationMatrix returns false when the readings cannot yield a
                            // matrix, for example when the device is in free fall; then nothing
                            // updates for this event.
                            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagneticField)) {
                                float[] orientation = new float[3];
                                // getOrientation fills azimuth, pitch and roll in radians, with
                                // pitch in -π/2..π/2 and azimuth and roll in -π..π.
                                SensorManager.getOrientation(rotationMatrix, orientation);
                                //提取出手机的旋转角度
                                float[] angles = new float[3];
                                angles[0] = (float) Math.toDegrees(orientation[0]);
                                angles[1] = (float) Math.toDegrees(orientation[1]);
                                angles[2] = (float) Math.toDegrees(orientation[2]);
                                // Only an accelerometer event goes further; a magnetometer event
                                // that clears both gates refreshes geomagneticField and stops, so
                                // recomputation follows accelerometer events that win the window.
                                if (mEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                                    return;
                                }
                                // On this model only the tilt and roll texts change here; heading
                                // and rotation come from onOrientationChanged.
                                handleOrientationAngles(angles);

                            }
                        }
                    } else {
                        // No orientation sensor means initSensors registered the accelerometer and
                        // magnetometer, so the heading is fused here.
                        if (orientationSensor == null) {
                            // 限制传感器更新频率
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastSensorUpdate <= MIN_SENSOR_UPDATE_INTERVAL) {
                                return;
                            }
                            lastSensorUpdate = currentTime;
                            //获取加速传感器类型
                            if (mEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                                gravity = mEvent.values;
                            }
                            //获取地磁场传感器类型
                            if (mEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                                geomagneticField = mEvent.values;
                            }
                            //计算方向角
                            if (gravity != null && geomagneticField != null) {
                                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagneticField)) {
                                    float[] orientation = new float[3];
                                    SensorManager.getOrientation(rotationMatrix, orientation);
                                    //提取出手机的旋转角度
                                    float[] angles = new float[3];
                                    angles[0] = (float) Math.toDegrees(orientation[0]);
                                    angles[1] = (float) Math.toDegrees(orientation[1]);
                                    angles[2] = (float) Math.toDegrees(orientation[2]);
                                    if (mEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                                        return;
                                    }
                                    // Azimuth from getOrientation lies in -180..180; adding 360 to
                                    // negatives maps it to 0..360, e.g. -30 becomes 330 and
                                    // rotationAngle becomes 30.
                                    azimuth = angles[0];
                                    if (azimuth < 0) {
                                        azimuth += 360;
                                    }
                                    // 设置旋转角度为角度值（0~360度）
                                    rotationAngle = 360 - azimuth;
                                    // Stored as a string so other code can read the latest canvas
                                    // rotation.
                                    AppSettings.getInstance().putString("SensorRotate", rotationAngle + "");
                                    setRotationAngle(rotationAngle);
                                    // updateDirectionText runs before handleOrientationAngles
                                    // because the latter ends in reportDirection, which serialises
                                    // directionText.
                                    updateDirectionText();
                                    handleOrientationAngles(angles);

                                    // The window is optional; until setCompassWindow is called
                                    // only the view and the listeners are updated.
                                    if (compassWindow != null) {
                                        compassWindow.updateCompassInfo(azimuthInt, directionText, horizontalAngleText, tiltAngleText, rollAngleText);
                                    }
                                    for (DirectionListener directionListener : directionListeners) {
                                        directionListener.onDirectionChanged();
                                    }
                                }
                            }
                        } else {
                            try {
                                // For TYPE_ORIENTATION, values[0] is the heading in degrees,
                                // values[1] pitch in -180..180 and values[2] roll in -90..90.
                                if (mEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                                    WindowManager wm11 = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                                    if (wm11 != null) {
                                        Display rotationDisplay = wm11.getDefaultDisplay();
                                        azimuth = mEvent.values[0];
                                        int rotation = rotationDisplay.getRotation();
                                        // getRotation returns 0 to 3 quarter turns, so this is 0,
                                        // 90, 180 or 270 degrees.
                                        float displayRotation = rotation * 90;
                                        // Java % keeps the sign: heading 30 with rotation 1 gives
                                        // (−30 + 270) % 360 = 240; heading 350 with rotation 3
                                        // gives −260, the same turn for canvas.rotate as 100.
                                        rotationAngle = (-azimuth + (360 - displayRotation)) % 360;
                                        setRotationAngle(rotationAngle);
                                    }
                                    // Builds the text labels from the same event, adding its own
                                    // quarter-turn offset to the heading.
                                    updateFromSensorEvent(mEvent, 1);
                                    if (compassWindow != null) {
                                        compassWindow.updateCompassInfo(azimuthInt, directionText, horizontalAngleText, tiltAngleText, rollAngleText);
                                    }
                                    for (DirectionListener directionListener : directionListeners) {
                                        directionListener.onDirectionChanged();
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception thrown while building labels, including from
                                // updateDirectionLabel, is printed and skips the window and
                                // listener updates for this event, though the rotation set above
                                // remains.
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    // Output buffers reused by every getRotationMatrix call; nine elements hold the 3×3 matrices.
    float[] inclinationMatrix = new float[9];
    float[] rotationMatrix = new float[9];

    // Each constructor registers sensors immediately through initSensors; sensorsReleased stays
    // false, so the first onAttachedToWindow does not register them a second time.
    public CompassViewSmall(Context context) {
        super(context);
        this.directionText = "";
        this.rotationAngle = 0.0F;
        this.arrowDrawable = null;
        this.setScaleType(ScaleType.FIT_XY);
        this.initSensors();
        this.lastEventTime = System.currentTimeMillis();
    }

    public CompassViewSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.directionText = "";
        this.rotationAngle = 0.0F;
        this.arrowDrawable = null;
        this.setScaleType(ScaleType.FIT_XY);
        this.initSensors();
        this.lastEventTime = System.currentTimeMillis();
    }

    public CompassViewSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.directionText = "";
        this.rotationAngle = 0.0F;
        this.arrowDrawable = null;
        this.setScaleType(ScaleType.FIT_XY);
        this.initSensors();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable and its bounds are taken on the first draw, so the bounds reflect the view
        // size at that moment.
        if (this.arrowDrawable == null) {
            this.arrowDrawable = this.getDrawable();
            this.arrowDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
        }

        canvas.save();
        // Rotation is about the centre using integer halves, e.g. a width of 101 gives a pivot x
        // of 50.
        canvas.rotate(this.rotationAngle, (float) (this.getWidth() / 2), (float) (this.getHeight() / 2));
        this.arrowDrawable.draw(canvas);
        canvas.restore();
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    // Serialises the four labels into one JSON object stored under SensorDirection; each value is
    // the text after the colon, leading spaces kept, e.g. "  12°".
    private void reportDirection() {
        try {
            JSONObject obj = new JSONObject();
            // The contains checks skip labels that hold no colon, such as the initial empty
            // directionText.
            if (this.directionText.contains(":")) {
                obj.put("方位角", this.directionText.split(":")[1]);
            }
            if (this.horizontalAngleText.contains(":")) {
                obj.put("水平角", this.horizontalAngleText.split(":")[1]);
            }
            if (this.tiltAngleText.contains(":")) {
                obj.put("俯仰角", this.tiltAngleText.split(":")[1]);
            }
            if (this.rollAngleText.contains(":")) {
                obj.put("横滚角", this.rollAngleText.split(":")[1]);
            }
            AppSettings.getInstance().putString("SensorDirection", obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Lower-cases Build.BRAND and Build.MANUFACTURER and matches a substring in either, so
    // differences in case do not matter; updateDirectionLabel uses the result to choose different
    // offsets.
    private boolean isHuawei() {
        String brand = android.os.Build.BRAND.toLowerCase();
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        return brand.contains("huawei") || manufacturer.contains("huawei");
    }

    // Publishes the current heading and picks one of eight sectors from its truncated value, e.g.
    // 45.7 becomes 45 and the label "方位角:  东北45°".
    private void updateDirectionText() {
        // Writes the setting only when the stored float differs from the new heading.
        if (AppSettings.getInstance().getFloat("mTargetDirection", 0.0F) != this.azimuth) {
            AppSettings.getInstance().putFloat("mTargetDirection",  this.azimuth);
        }
        GlobalParams.mDirectionCurrent = azimuth;
        // The cast truncates toward zero, so 359.8 becomes 359, which falls in the north sector.
        this.azimuthInt = (int) azimuth;
        // The eight ranges together cover every int, and 20, 70, 110, 160, 200, 250, 290 and 340
        // each belong to exactly one range, so exactly one assignment runs.
        if (this.azimuthInt <= 20 || this.azimuthInt >= 340) {
            this.directionText = "方位角:  北" + this.azimuthInt + (char) 176;
        }

        if (20 < this.azimuthInt && this.azimuthInt < 70) {
            this.directionText = "方位角:  东北" + this.azimuthInt + (char) 176;
        }

        if (70 <= this.azimuthInt && this.azimuthInt <= 110) {
            this.directionText = "方位角:  东" + this.azimuthInt + (char) 176;
        }

        if (110 < this.azimuthInt && this.azimuthInt < 160) {
            this.directionText = "方位角:  东南" + this.azimuthInt + (char) 176;
        }

        if (160 <= this.azimuthInt && this.azimuthInt <= 200) {
            this.directionText = "方位角:  南" + this.azimuthInt + (char) 176;
        }

        if (200 < this.azimuthInt && this.azimuthInt < 250) {
            this.directionText = "方位角:  西南" + this.azimuthInt + (char) 176;
        }

        if (250 <= this.azimuthInt && this.azimuthInt <= 290) {
            this.directionText = "方位角:  西" + this.azimuthInt + (char) 176;
        }

        if (290 < this.azimuthInt && this.azimuthInt < 340) {
            this.directionText = "方位角:  西北" + this.azimuthInt + (char) 176;
        }

    }

    // Static, so listeners added through any instance are notified by updates from every instance.
    public static ArrayList<DirectionListener> directionListeners = new ArrayList<>();

    // contains uses equals, so adding the same listener twice keeps one entry and one notification
    // per update.
    public static void addDirectionListener(DirectionListener directionListener) {
        if (!directionListeners.contains(directionListener)) {
            directionListeners.add(directionListener);
        }

    }

    // Stores the window and installs a click handler that opens it.
    public void setCompassWindow(CompassWindow compassWindow) {
        this.compassWindow = compassWindow;
        this.setOnClickListener(new MzOnClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                if (CompassViewSmall.this.compassWindow == null) {
                    return;
                }

                // The check uses the CompassWindow singleton's popup, not the stored reference, so
                // a click does nothing while that popup is already showing.
                if (CompassWindow.getInstance().getPopupWindow() != null && CompassWindow.getInstance().getPopupWindow().isShowing()) {
                    return;
                }

                CompassViewSmall.this.compassWindow.showCompass();
            }
        });
    }

    // invalidate schedules onDraw, which applies the new angle.
    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
        this.invalidate();
    }
    // Fetches the display, joins the OrientationProvider, then registers either the orientation
    // sensor or the accelerometer and magnetometer pair with this view's listener.
    public void initSensors() {
        // 获取屏幕旋转参数
      WindowManager  mWm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        this.display = mWm.getDefaultDisplay();
        // 实例化方向传感器提供者
        this.orientationProvider = OrientationProvider.getInstance(this.getContext());
        this.orientationProvider.addListener(this);


        // 获取传感器管理器
        SensorManager  mSm = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);

        // 获得方向传感器
        this.orientationSensor = mSm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // An orientation sensor is used alone at SENSOR_DELAY_GAME; without it, both fused sensors
        // are registered at SENSOR_DELAY_UI.
        if (this.orientationSensor != null) {

            // 注册listener，第三个参数是采样频率
            mSm.registerListener(this.sensorListener, this.orientationSensor, SensorManager.SENSOR_DELAY_GAME);

        } else {
            // 获得加速度传感器
            this.accelerometerSensor = mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // 获得地磁场传感器
            this.magneticSensor = mSm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // 注册listener，第三个参数是采样频率
            mSm.registerListener(this.sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
            mSm.registerListener(this.sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        }

    }

    // 离开窗口时注销传感器与方向提供者的监听，再次加入窗口时重新注册
    private boolean sensorsReleased = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a view that was detached earlier registers again; a fresh view already registered
        // in its constructor.
        if (this.sensorsReleased) {
            this.sensorsReleased = false;
            this.initSensors();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Set before unregistering so the next attach knows to call initSensors.
        this.sensorsReleased = true;
        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensorListener);
        // Paired with the addListener in initSensors; a later attach adds the listener back.
        this.orientationProvider.removeListener(this);
    }
    // 方向改变感应器监听器
    @Override
    public void onOrientationChanged(float azimuth, OrientationData orientationData) {
        // 适配 DJI RC Plus 遥控器
        if (Build.MODEL.equals("DJI RC Plus")) {
            // 限制方向更新频率
            long currentTime = System.currentTimeMillis();
            // At most one update per 100 ms; later callbacks within that window are dropped.
            if (currentTime - lastRotationUpdate <= MIN_ROTATION_UPDATE_INTERVAL) {
                return;
            }
            lastRotationUpdate = currentTime;

            // 俯仰角不小于115度时方向角减去180度
            this.azimuth = GlobalParams.mTiltCurrent >= 115 ? (azimuth + 180) % 360 : azimuth;
            // 设置旋转
            rotationAngle = 360 - this.azimuth;
            // Same persistence, drawing, label and notification sequence as the fused branch for
            // other models.
            AppSettings.getInstance().putString("SensorRotate", rotationAngle + "");
            setRotationAngle(rotationAngle);
            updateDirectionText();
            if (this.compassWindow != null) {
                this.compassWindow.updateCompassInfo(this.azimuthInt, this.directionText, this.horizontalAngleText, this.tiltAngleText, this.rollAngleText);
            }
            if (this.compassWindow != null) {
                this.compassWindow.updateCompassInfo(this.azimuthInt, this.directionText, this.horizontalAngleText, this.tiltAngleText, this.rollAngleText);
            }
            for (DirectionListener directionListener : directionListeners) {
                directionListener.onDirectionChanged();
            }
        }
    }
    // Turns degree angles from getOrientation into horizontal, tilt and roll labels, publishes the
    // tilt, then persists all labels.
    private void handleOrientationAngles(float[] angles) {
        // This local holds the display rotation constant and hides the field of the same name
        // inside this method.
        int rotationAngle = this.display.getRotation();
        int  horizontalAngle;
        int tiltAngle;
        String  rollAngleStr = "0";
        // Upright or upside-down screens use pitch from angles[1]; sideways screens swap to
        // angles[2] for pitch and angles[1] for roll.
        if (rotationAngle == Surface.ROTATION_0 || rotationAngle == Surface.ROTATION_180) {
            // Pitch from getOrientation lies in -90..90, so the tilt becomes 0..180; a flat device
            // gives pitch 0 and tilt 90, pitch -60 gives tilt 30.
            horizontalAngle = (int) angles[1];
            this.horizontalAngleText = "水平角:  " + Math.abs(horizontalAngle) + "°";
            tiltAngle = horizontalAngle + 90;
            this.tiltAngleText = "俯仰角:  " + tiltAngle + "°";
            // onOrientationChanged reads this value to decide whether to flip the heading.
            GlobalParams.mTiltCurrent = tiltAngle;
            float roll = angles[2];
            // Folds roll into -90..90: 150 becomes -30 and -120 becomes 60.
            if (roll > 90) {
                roll -= 180;
            } else if (roll < -90) {
                roll += 180;
            }

            // The int cast truncates toward zero, so -0.7 yields "0".
            if(roll>0){
                rollAngleStr =(int)roll+"";
            }else if(roll<0){
                rollAngleStr = (int)roll+"";
            }else {
                // When roll is exactly zero the string keeps its initial "0".
                rollAngleStr = roll!=0?"":rollAngleStr;
            }
            this.rollAngleText = "横滚角:  " + rollAngleStr + "°";
        } else if (rotationAngle == Surface.ROTATION_90 || rotationAngle == Surface.ROTATION_270) {
            // Sideways screens take pitch from the roll axis and roll from the pitch axis.
            horizontalAngle = (int) angles[2];
            this.horizontalAngleText = "水平角:  " + Math.abs(horizontalAngle) + "°";
            tiltAngle = horizontalAngle + 90;
            this.tiltAngleText = "俯仰角:  " + tiltAngle + "°";
            GlobalParams.mTiltCurrent = tiltAngle;
            float roll = angles[1];
            if (roll > 90) {
                roll -= 180;
            } else if (roll < -90) {
                roll += 180;
            }
            if(roll>0){
                rollAngleStr =(int)roll+"";
            }else if(roll<0){
                rollAngleStr = (int)roll+"";
            }else {
                rollAngleStr = roll!=0?"":rollAngleStr;
            }
            this.rollAngleText = "横滚角:  " + rollAngleStr + "°";

        }
        // Runs after every label update so the stored JSON matches the texts just built.
        reportDirection();
    }


    // Builds all four labels from a TYPE_ORIENTATION event and persists them; the azimuth label
    // comes from updateDirectionLabel rather than updateDirectionText.
    private void updateFromSensorEvent(SensorEvent mEvent, int length) {
        WindowManager wm1 = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int  angle = wm1.getDefaultDisplay().getRotation();
        // Adds the screen's quarter turn to the raw heading, e.g. 300 with ROTATION_90 gives 390,
        // wrapped to 30; 270 with ROTATION_90 stays 360 because only values above 360 wrap.
        double azimuth = mEvent.values[0];

        if (angle == Surface.ROTATION_90) {
            azimuth += 90;
        } else if (angle == Surface.ROTATION_180) {
            azimuth += 180;
        } else if (angle == Surface.ROTATION_270) {
            azimuth += 270;
        }
        if (azimuth > 360) {
            azimuth -= 360;
        }
        int  horizontalAngle;
        int  horizontalAngleAbs;
        int  tiltAngle;
        String  rollAngleStr = "0";
        // Stores the adjusted heading only when it differs from the saved value.
        if (AppSettings.getInstance().getFloat("mTargetDirection", 0.0F) != (float) azimuth) {
            AppSettings.getInstance().putFloat("mTargetDirection", (float) azimuth);
        }

        this.azimuthInt = (int) azimuth;

        // getRotation values 0 and 2 mean an upright or inverted screen, 1 and 3 a sideways
        // screen.
        if (angle != 0 && angle != 2) {
            if (angle != 1 && angle != 3) {
                // For any other value the angles are zeroed and the texts keep their previous
                // contents.
                horizontalAngle = 0;
                horizontalAngleAbs = 0;
            } else {
                // Sideways: pitch comes from values[2] and roll from values[1].
                horizontalAngle = (int) mEvent.values[2];
                horizontalAngleAbs = Math.abs(horizontalAngle);
                this.horizontalAngleText = "水平角:  " + Math.abs(horizontalAngle) + "°";
                tiltAngle = horizontalAngle + 90;
                this.tiltAngleText = "俯仰角:  " + tiltAngle + "°";
                // Roll is an int, so rollAngleStr always holds an integer string and
                // Integer.parseInt in updateDirectionLabel can read it.
                int roll = (int) mEvent.values[1];
                if (roll > 179 && roll < 180) {
                    roll = 0;
                }
                if (roll > 0) {
                    rollAngleStr =roll+"";
                }else if(roll<0){
                    rollAngleStr = roll+"";
                }else {
                    rollAngleStr = roll!=0?"":rollAngleStr;
                }
                this.rollAngleText = "横滚角:  " + rollAngleStr + "°";

            }
        } else {
            horizontalAngle = (int) mEvent.values[1];
            horizontalAngleAbs = Math.abs(horizontalAngle);
            this.horizontalAngleText = "水平角:  " + Math.abs(horizontalAngle) + "°";
            tiltAngle = horizontalAngle + 90;
            this.tiltAngleText = "俯仰角:  " + tiltAngle + "°";
            int roll = (int) mEvent.values[2];
            if (roll > 179 && roll < 180) {
                roll = 0;
            }
            if (roll > 0) {
                rollAngleStr =roll+"";
            }else if(roll<0){
                rollAngleStr = roll+"";
            }else {
                rollAngleStr = roll!=0?"":rollAngleStr;
            }
            this.rollAngleText = "横滚角:  " + rollAngleStr + "°";

        }
        // Replaces directionText with a heading chosen from whether pitch or roll dominates the
        // device pose.
        updateDirectionLabel(horizontalAngle,rollAngleStr,horizontalAngleAbs);
        try {
            JSONObject obj = new JSONObject();
            // formatDirection always returns a labelled string, so directionText contains a colon
            // here.
            obj.put("方位角",this.directionText.split(":")[1]);
            obj.put("水平角",this.horizontalAngleText.split(":")[1]);
            obj.put("俯仰角",this.tiltAngleText.split(":")[1]);
            obj.put("横滚角",this.rollAngleText.split(":")[1]);
            AppSettings.getInstance().putString("SensorDirection", obj.toString());
            // rotationAngle is the value the caller already set for this event.
            AppSettings.getInstance().putString("SensorRotate", rotationAngle + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        }

    // Picks which heading to label: the raw heading, its opposite, or a quarter turn either way,
    // depending on screen orientation, the shifted pitch and the roll's sign and size.
    private void updateDirectionLabel(int  horizontalAngle,String rollAngleStr,int  horizontalAngleAbs){
        boolean bHuawei = isHuawei();
        String _direction ="";
        // Shifting by 90 turns pitch into the same tilt scale the labels use; horizontalAngleAbs
        // still holds the unshifted pitch size.
        horizontalAngle +=90;
        // activity must be set; its configuration decides between the portrait and landscape rule
        // sets.
        if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            // 纵向
            if(horizontalAngleAbs<90) {
                // 水平角绝对值小于90
                if(horizontalAngle<=90) {

                    // Pitch dominates when |90 − tilt| is at least |roll|: pitch -40 gives tilt
                    // 50, and with roll 10 the raw heading is kept; with roll 60 the heading turns
                    // a quarter toward the roll side.
                    if (Math.abs(90 - horizontalAngle) >= Math.abs(Integer.parseInt(rollAngleStr))) {

                        _direction = formatDirection(azimuthInt);
                    } else {
                        if(Integer.parseInt(rollAngleStr)>0) {
                            // Sums wrap only above 360, so heading 300 plus 90 gives 30 while 270
                            // plus 90 stays 360.
                            _direction = formatDirection(azimuthInt+90 > 360 ? azimuthInt+90 - 360 : azimuthInt+90);
                        }else{
                            _direction = formatDirection(azimuthInt+270 > 360 ? azimuthInt+270 - 360 : azimuthInt+270);
                        }

                    }
                }else {

                    // Tilt above 90 with pitch larger than |roll| labels the opposite heading: 100
                    // becomes 280, 250 becomes 70.
                    if (Math.abs(90 - horizontalAngle) > Math.abs(Integer.parseInt(rollAngleStr))) {

                        if(azimuthInt>180){
                            _direction = formatDirection(Math.abs(azimuthInt - 180));
                        }else{
                            _direction = formatDirection(azimuthInt+180>360?azimuthInt+180-360:azimuthInt+180);
                        }
                    } else {
                        if(Integer.parseInt(rollAngleStr)>0) {
                            _direction = formatDirection(azimuthInt + 90 > 360 ? azimuthInt + 90 - 360 : azimuthInt + 90);
                        }else{
                            _direction = formatDirection(azimuthInt+270 > 360? azimuthInt+270 - 360 : azimuthInt+270);
                        }
                    }
                }
            } else{


                // 水平角绝对值不小于90
                if(horizontalAngle <=90){
                    // For roll of either sign this compares 90 − |roll| with |tilt|; pitch -100
                    // gives tilt -10, and roll 20 yields 70 > 10, keeping the raw heading.
                    if(((Integer.parseInt(rollAngleStr)<=0&&90-Math.abs(Integer.parseInt(rollAngleStr))>Math.abs(horizontalAngle))||(Integer.parseInt(rollAngleStr)>0&&90-Integer.parseInt(rollAngleStr)>Math.abs(horizontalAngle)))) {
                        _direction = formatDirection(azimuthInt);
                    }else{
                        if(Integer.parseInt(rollAngleStr)>0) {
                            // With the brand flag set, positive roll turns the heading back a
                            // quarter instead of forward, wrapping below zero, e.g. 30 becomes
                            // 300.
                            if (bHuawei) {
                                int x = azimuthInt-90;
                                if (x < 0) {
                                    x += 360;
                                }
                                _direction = formatDirection(x);
                            } else {
                                int x = azimuthInt;
                                if (azimuthInt > 270) {

                                    // 90 − (360 − x) equals x − 270, the same direction as x + 90
                                    // wrapped, e.g. 300 gives 30.
                                    _direction = formatDirection(90-(360-x));
                                } else {

                                    _direction = formatDirection(90+x);
                                }
                            }
                        }else{
                            // Adding 270 is a quarter turn back, e.g. 100 gives 10; the brand flag
                            // adds a further half turn.
                            int x = azimuthInt+270;
                            if(x>360){
                                x = x-360;
                            }
                            if(bHuawei){
                                x = x+180;
                                if(x>360){
                                    x = x-360;
                                }
                            }
                            _direction = formatDirection(x);
                        }
                    }
                }else {

                    // Pitch of 90 or more gives tilt 180 or more; 270 − tilt is compared with
                    // |roll|, e.g. pitch 120 gives 60, and roll 30 selects the opposite heading.
                    if((Integer.parseInt(rollAngleStr)>=0&&(270-horizontalAngle)>Integer.parseInt(rollAngleStr))||(Integer.parseInt(rollAngleStr)<0&&(270-horizontalAngle)>Math.abs(Integer.parseInt(rollAngleStr)))){
                       if(azimuthInt>180) {
                           _direction = formatDirection(azimuthInt - 180);
                       }else{
                           _direction = formatDirection(azimuthInt+180);
                       }
                    }else{
                        if(Integer.parseInt(rollAngleStr)>0) {
                            int x = azimuthInt + 90 ;
                            if(x>360){
                                x = x-360;
                            }
                            if(bHuawei){
                                x = x+180;
                                if(x>360){
                                    x = x-360;
                                }
                            }
                            _direction = formatDirection(Math.abs(x));
                        }else{
                            // With the brand flag, negative roll labels the opposite heading
                            // instead of a quarter turn back.
                            if(bHuawei) {
                                int x = azimuthInt + 180;
                                if(x>360){
                                    x = x-360;
                                }
                                _direction = formatDirection(x);
                            }else{
                                int x = azimuthInt + 270;
                                if(x>360){
                                    x = x-360;
                                }
                                _direction = formatDirection(x);
                            }
                        }
                    }

                }

            }
        } else {
            // 横向
            if(Integer.parseInt(rollAngleStr)<90&&Integer.parseInt(rollAngleStr)+90>0){
                // Roll is strictly between -90 and 90 here; tilt at or above 90 means pitch is
                // zero or positive.
                if(horizontalAngle>=90){
                    // Equivalent to pitch ≥ |roll|: pitch 40 gives tilt 130, and roll 20 needs
                    // 110, so the raw heading is kept.
                    if(horizontalAngle>=Math.abs(Integer.parseInt(rollAngleStr))+90){
                        _direction = formatDirection(azimuthInt);
                    }else{
                        if(Integer.parseInt(rollAngleStr)<0) {
                            int x = azimuthInt + 270;
                            if(x>360){
                                x = x-360;
                            }
                            _direction = formatDirection(x);
                        }else{
                            int x = azimuthInt+90;
                            if(x>360){
                                x = x-360;
                            }
                            _direction = formatDirection(Math.abs(x));
                        }
                    }
                }else{
                    // Tilt below 90 means negative pitch; |pitch| ≥ |roll| selects the opposite
                    // heading.
                    if(horizontalAngle<=90-Math.abs(Integer.parseInt(rollAngleStr))){
                        if(azimuthInt>180) {
                            _direction = formatDirection(azimuthInt - 180);
                        }else{
                            _direction = formatDirection(azimuthInt+180);
                        }
                    }else{
                        if(Integer.parseInt(rollAngleStr)<0) {
                            int x = azimuthInt+270;
                            if(x>360){
                                x = x-360;
                            }
                            _direction = formatDirection(x);
                        }else{
                            // Both arms give the heading plus 90 wrapped into range, as in the
                            // portrait case.
                            if(azimuthInt>270) {
                                _direction = formatDirection(90-(360- azimuthInt));
                            }else{
                                _direction = formatDirection(90 + azimuthInt);
                            }

                        }
                    }
                }
            }else{
                // Roll of magnitude 90 or more; the tests combine how far roll and tilt are from
                // their limits.
                if(horizontalAngle>=90) {
                    if (((Integer.parseInt(rollAngleStr) <= 0 && 180 - Math.abs(Integer.parseInt(rollAngleStr)) + (180-Math.abs(horizontalAngle)) <90) ||(Integer.parseInt(rollAngleStr) > 0 && Math.abs(horizontalAngle) - 90 > 180 - Integer.parseInt(rollAngleStr)))) {
                        // With the brand flag the opposite heading is used where other devices
                        // keep the raw one.
                        if (bHuawei) {

                            int x = azimuthInt + 180;
                            if (x > 360) {
                                x = x - 360;
                            }
                            _direction = formatDirection(x);
                        } else {
                            _direction = formatDirection(azimuthInt);
                        }
                    } else {
                        if (Integer.parseInt(rollAngleStr) <= 0) {
                            int x = azimuthInt + 270;
                            if(x>360){
                                x = x-360;
                            }
                            _direction = formatDirection(x);
                        } else {
                            int x = azimuthInt+90;
                            if(x>360){
                                x = x-360;
                            }
                            _direction = formatDirection(x);
                        }
                    }
                }else{
                    if (((Integer.parseInt(rollAngleStr) <= 0 && 180 - Math.abs(Integer.parseInt(rollAngleStr)) < 90-Math.abs(horizontalAngle)) ||(Integer.parseInt(rollAngleStr) > 0 && 180 - Integer.parseInt(rollAngleStr) < 90-Math.abs(horizontalAngle)))) {
                        // Mirror of the case above: the brand flag keeps the raw heading where
                        // other devices take the opposite.
                        if (bHuawei) {
                            _direction = formatDirection(azimuthInt);
                        } else {
                            if(azimuthInt>180) {
                                _direction = formatDirection(azimuthInt - 180);
                            }else{
                                _direction = formatDirection(azimuthInt+180);
                            }
                        }
                    } else {
                        // Roll of zero or below turns a quarter back and positive roll a quarter
                        // forward.
                        if (Integer.parseInt(rollAngleStr) <= 0) {
                            int x = azimuthInt+270;
                            if(x>360){
                                x = x-360;
                            }
                            _direction = formatDirection(x);
                        } else {
                            int x = azimuthInt+90;
                            if(x>360){
                                x = x-360;
                            }
                            _direction = formatDirection(x);
                        }
                    }
                }

            }

        }
        // Replaces any label set by updateDirectionText; on this path it is the only source of
        // directionText.
        directionText = _direction;
    }


    // Same eight-sector table as updateDirectionText applied to a given value; every int falls in
    // some range, so the result is never empty, and values like 360 or negatives map to north.
    private String formatDirection( int azimuthInt){

        String _direction = "";

            if (azimuthInt <= 20 || azimuthInt >= 340) {
                _direction = "方位角:  北" + azimuthInt + (char) 176;
            }

            if (20 < azimuthInt && azimuthInt < 70) {
                _direction = "方位角:  东北" + azimuthInt + (char) 176;
            }

            if (70 <= azimuthInt && azimuthInt <= 110) {
                _direction = "方位角:  东" + azimuthInt + (char) 176;
            }

            if (110 < azimuthInt && azimuthInt < 160) {
                _direction = "方位角:  东南" + azimuthInt + (char) 176;
            }

            if (160 <= azimuthInt && azimuthInt <= 200) {
                _direction = "方位角:  南" + azimuthInt + (char) 176;
            }

            if (200 < azimuthInt && azimuthInt < 250) {
                _direction = "方位角:  西南" + azimuthInt + (char) 176;
            }

            if (250 <= azimuthInt && azimuthInt <= 290) {
                _direction = "方位角:  西" + azimuthInt + (char) 176;
            }

            if (290 < azimuthInt && azimuthInt < 340) {
                _direction = "方位角:  西北" + azimuthInt + (char) 176;
            }
        return _direction;
    }

}
