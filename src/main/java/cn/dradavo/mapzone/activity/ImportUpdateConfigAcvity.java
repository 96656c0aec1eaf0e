/*
 * Lets the user browse external storage for a .zip or .mzz upgrade package, confirm it, and then
 * apply it to the open project's configuration in a background task before reopening the project.
 * The inner browser view lists folders and packages and records the parent of the shown folder in
 * currentDirectory. The activity's back handlers use that field to step up one level instead of
 * leaving. Picking a file stores its path and name in static fields, which the confirmation
 * dialog's task reads when it calls the upgrader. A zero result reopens the project from the data
 * file's folder, and any other code is turned into a message by getErrorMessage.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.adapter.ListDividerDecoration;
import cn.dradavo.mapzone.adapter.ShapeAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common.Notifier;
import cn.dradavo.mapzone.constants.AppConstants;
import cn.dradavo.mapzone.fragment.ShapeLayerProvider;
import cn.dradavo.mapzone.util.FileUtils;
import cn.dradavo.mapzone.tools.ProjectCloser;
import cn.dradavo.mapzone.wiget.LayerItem;

import com.mz_baseas.base.data.table.MapDocumentHolder;
import com.mz_upgradeas.upgrade.ConfigUpgrader;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.listener.MzOnItemClickListener;
import com.calvira.dradavo.task.ProgressTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task.WaitingDialog;
import com.calvira.dradavo.util.AppSettings;
import com.calvira.dradavo.util.Logger;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import mapzone.engine.geometry.GeometryType;
import com.calvira.dradavo.util.FileHashUtils;

public class ImportUpdateConfigAcvity extends MzTitleBarActivity {
    private FrameLayout findShpLayout;
    private RecyclerView shapeRecyclerView;
    private ArrayList<LayerItem> shapeList;
    private TextView selectedNameView;
    private ShapeAdapter shapeAdapter;
    private FileBrowserView fileBrowser;
    /**
     * Set by the file list click before the confirmation dialog opens; the background upgrade
     * reads it, so it must already hold the chosen package path by then. Being static, it outlives
     * this activity instance.
     */
    public static String updateFilePath = "";
    public static String selectedFileName = "";
    public int selectedPosition;
    private Context context = this;
    /**
     * When false, both back handlers skip the folder step-up check and return at once.
     */
    private boolean backInterceptEnabled = true;
    /**
     * Parent of the folder the browser shows. It is an empty string at the storage root and null
     * before the first listing, and either value lets a back press through to normal handling.
     */
    private String currentDirectory = null;

    /**
     * Stops a running navigation and tells the user, since applying an update switches and reopens
     * the project.
     */
    private void closeActiveNavigation() {
        // 关闭正在进行的导航
        if (MapDocumentHolder.getInstance().isNavigating()) {
            Notifier notifier = Notifier.getInstance();
            notifier.show("切换工程后，会关闭正在进行的导航！");
            MapzoneApplication.getInstance().stopNavigation();
        }
    }

    /**
     * Backs allowBackPress: it returns true, letting the screen close, only when there is no
     * parent folder to return to. Otherwise it lists the parent and returns false to keep the
     * screen. Example: showing <root>/maps sets currentDirectory to <root>, so back lists the root
     * instead of closing.
     */
    private boolean handleBackPress() {
        if (!backInterceptEnabled) {
            return false;
        }

        if (fileBrowser != null && !TextUtils.isEmpty(currentDirectory)) {
            fileBrowser.navigateTo(currentDirectory);
            return false;
        }

        return true;
    }

    /**
     * Same decision as handleBackPress with the opposite return sense for the title bar. True
     * means the press was used to step up a folder, and false leaves the title-back press to the
     * base class.
     */
    private boolean consumeBackPress() {
        if (!backInterceptEnabled) {
            return true;
        }

        if (fileBrowser != null && !TextUtils.isEmpty(currentDirectory)) {
            fileBrowser.navigateTo(currentDirectory);
            return true;
        }

        return false;
    }

    /**
     * Switches to the project whose folder holds the given data file, e.g. a/proj/file reopens
     * a/proj.
     */
    private void openProject(String originalPath) {
        String dir = new File(originalPath).getParent();
        Logger.log("openProject:" + originalPath);
        ProjectCloser.switchProject(context, dir);
    }

    /**
     * Asks for confirmation and runs the upgrade in a ProgressTask; a cancel tap only closes the
     * dialog. Navigation is stopped before the task starts because the project is reopened
     * afterwards.
     */
    private void confirmConfigUpdate(String fileName) {
        DialogUtils.dismissDialog();
        DialogUtils.showConfirmDialog(this, AppConstants.DIALOG_TITLE, "正在使用升级文件：" + fileName + "\n进行数据配置更新，更新完成后会重新打开工程，是否继续？", false, new DialogUtils.DialogClickListener() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                dialog.dismiss();
                if (view.getId() == R.id.dialog_cancel) {
                    return;
                }
                closeActiveNavigation();
                new ProgressTask(ImportUpdateConfigAcvity.this, R.string.loading, true, new TaskCallback() {
                    // Upgrader return code, kept on the callback so onResult can turn a failure
                    // into a message.
                    int result;

                    @Override
                    public String runInBackground() {
                        setActionInfo("进行数据配置更新");
                        // If navigation is still reported as running after the stop request, the
                        // current project is reopened at its own path before the upgrade touches
                        // its files.
                        if (MapDocumentHolder.getInstance().isNavigating()) {
                            ProjectCloser.switchProject(ImportUpdateConfigAcvity.this.context, MapzoneApplication.getInstance().getProjectPath());
                        }
                        String dbPath = AppSettings.getInstance().getDbPath();
                        String projectDataCachePath = AppSettings.getInstance().getProjectDataPath();
                        // The upgrader gets the package path, the database path, the project data
                        // file's folder and that file's MD5.
                        String directory = new File(projectDataCachePath).getParent();
                        String fileMd5 = FileHashUtils.getFileMd5(projectDataCachePath);
                        result = new ConfigUpgrader().upgrade(updateFilePath, dbPath, directory, fileMd5, null);
                        // Only code 0 counts as success. The returned data path arrives as param
                        // in onResult, and null selects the error branch there.
                        if (result == 0) {
                            return projectDataCachePath;
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void onStart(Context context) {
                    }

                    @Override
                    public boolean onResult(Context context, Object param) {
                        if (param != null && param instanceof String) {
                            Logger.log("数据配置更新成功，打开工程");
                            // Reopen the project from the data file's folder, then replace the
                            // progress dialog with the success notice.
                            openProject((String) param);
                            DialogUtils.dismissDialog();
                            DialogUtils.showSuccess(ImportUpdateConfigAcvity.this, "数据配置更新成功");
                        } else {
                            Logger.log("数据配置更新失败:" + getErrorMessage(result));
                            DialogUtils.dismissDialog();
                            DialogUtils.showError(ImportUpdateConfigAcvity.this, "数据配置更新失败:" + getErrorMessage(result));
                        }
                        return false;
                    }
                }).execute();
            }
        });
    }

    /**
     * Builds the target-layer list from ShapeLayerProvider with an extra entry in front, and
     * embeds the file browser, which lists the storage root as soon as it is built.
     */
    private void initView() {
        new WaitingDialog(this, "等待...");

        shapeRecyclerView = (RecyclerView) findViewById(R.id.import_shape_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        shapeRecyclerView.setLayoutManager(layoutManager);

        // 添加分割线
        ListDividerDecoration dividerItemDecoration = new ListDividerDecoration(this, LinearLayoutManager.VERTICAL);
        shapeRecyclerView.addItemDecoration(dividerItemDecoration);

        shapeList = ShapeLayerProvider.getShapeLayers();
        addNewLayerItem();
        shapeAdapter = new ShapeAdapter(this, shapeList);
        shapeRecyclerView.setAdapter(shapeAdapter);

        findShpLayout = (FrameLayout) findViewById(R.id.find_shp_layout);
        fileBrowser = new FileBrowserView(this);
        findShpLayout.addView(fileBrowser);

        selectedNameView = (TextView) findViewById(R.id.select_shape_name);
        TextView selectedLayerSird = (TextView) findViewById(R.id.select_shape_layer_sird);

        shapeAdapter.setOnItemClickListener(new ShapeAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Remembers the tapped row; position 0 is the new-layer entry added by
                // addNewLayerItem.
                selectedPosition = position;
                shapeAdapter.setSelectedPosition(position);
            }
        });
    }

    /**
     * Inserted at index 0, so every existing layer moves down one position in the adapter.
     */
    private void addNewLayerItem() {
        LayerItem newItem = new LayerItem();
        newItem.setGeometryType(GeometryType.GeometryTypePolygon);
        newItem.setName("导入到新图层");
        shapeList.add(0, newItem);
    }

    @Override
    public boolean allowBackPress() {
        // True only when interception is on and no parent folder is pending, so a system back
        // otherwise steps up a folder.
        return handleBackPress();
    }

    @Override
    protected boolean onTitleBackPressed() {
        return consumeBackPress();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_import_shape);
        this.setTitle("数据配置更新");
        this.setTitleText("数据配置更新");

        Logger.log("ImportUpdateConfigAcvity，数据配置更新");
        initView();
    }

    /**
     * Folder list placed in findShpLayout. It reads and writes the outer currentDirectory, so the
     * activity's back handlers and its own return button share one notion of the parent folder.
     */
    class FileBrowserView extends LinearLayout {

        private TextView pathView;
        private ListView fileListView;
        private TextView returnButton;
        private View pathLine;
        private ArrayList<Map<String, Object>> entries = null;
        private FileListAdapter fileAdapter;

        public FileBrowserView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.openzdb_list, this);
            setupViews();
        }

        private void setupViews() {
            pathView = (TextView) findViewById(R.id.file_path);
            pathLine = findViewById(R.id.file_path_line);
            returnButton = (TextView) findViewById(R.id.file_return);
            fileListView = (ListView) findViewById(R.id.file_list);

            fileListView.setOnItemClickListener(itemClickListener);

            returnButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String text = returnButton.getText().toString();
                    // The label is set to this text only away from the storage root, so at the
                    // root a tap does nothing.
                    if (text.equals("返回上一级")) {
                        navigateTo(ImportUpdateConfigAcvity.this.currentDirectory);
                    }
                }
            });

            // Starts at the external storage root, which also sets currentDirectory to an empty
            // string.
            navigateTo(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        private MzOnItemClickListener itemClickListener = new MzOnItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                setActionInfo("点击文件夹");
                // Each entry holds icon, name and path keys. A folder opens in place, while a
                // package file is recorded in the static fields and goes straight to the
                // confirmation dialog.
                File fileQuery = new File((String) entries.get(position).get("path"));
                if (fileQuery.isDirectory()) {
                    String path = (String) entries.get(position).get("path");
                    navigateTo(path);
                } else {
                    selectedNameView.setText("" + entries.get(position).get("name").toString());
                    updateFilePath = (String) entries.get(position).get("path");
                    selectedFileName = (String) entries.get(position).get("name");
                    confirmConfigUpdate(selectedFileName);
                }
            }
        };

        /**
         * Rebuilds the list for path inside a ContextTask. The header and return button reflect
         * whether path is the storage root, then folders and .zip or .mzz files are collected and
         * sorted. Other files are skipped, and when listFiles returns null the list is empty.
         */
        public void navigateTo(final String path) {
            new ContextTask(ImportUpdateConfigAcvity.this) {

                @Override
                public void run(Context context) throws Exception {
                    setActionInfo("选择目录");
                    File fileQuery = new File(path);
                    File[] fileList = fileQuery.listFiles();
                    entries = new ArrayList<Map<String, Object>>();
                    Map<String, Object> entry = new HashMap<String, Object>();
                    if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        Drawable drawable = FileBrowserView.this.getResources().getDrawable(R.drawable.icon_dir);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        pathView.setCompoundDrawablePadding(10);
                        pathView.setCompoundDrawables(drawable, null, null, null);
                        pathView.setText("根目录列表");
                        returnButton.setText("");
                        returnButton.setVisibility(View.GONE);
                        pathLine.setVisibility(View.GONE);
                        currentDirectory = "";
                    } else {
                        Drawable drawable = FileBrowserView.this.getResources().getDrawable(R.drawable.icon_dir);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        returnButton.setCompoundDrawablePadding(10);
                        returnButton.setCompoundDrawables(drawable, null, null, null);
                        returnButton.setText("返回上一级");
                        // Stores the parent so back and the return button go one level up; e.g.
                        // <root>/maps/sub yields <root>/maps.
                        currentDirectory = new File(path).getParent();
                        pathView.setVisibility(View.VISIBLE);
                        returnButton.setVisibility(View.VISIBLE);
                        pathLine.setVisibility(View.VISIBLE);
                        pathView.setText(fileQuery.getPath());
                    }
                    for (int i = 0; fileList != null && i < fileList.length; i++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        File file = fileList[i];
                        if (file.isDirectory()) {
                            map.put("icon", R.drawable.icon_dir);
                            map.put("name", file.getName());
                            map.put("path", file.getAbsolutePath());
                        } else if (FileUtils.getExtension(file.getName()).toLowerCase().equals(".zip") || FileUtils.getExtension(file.getName()).toLowerCase().equals(".mzz")) {
                            map.put("icon", R.drawable.icon_xml_map);
                            map.put("name", file.getName());
                            map.put("path", file.getAbsolutePath());
                        } else {
                            continue;
                        }
                        entries.add(map);
                    }
                    Comparator<Map<String, Object>> OrderBy = new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                            // Orders by name with String.compareTo, which is case-sensitive and
                            // mixes folders with files: B.zip sorts before a because uppercase
                            // letters have lower char codes.
                            return ((String) o1.get("name")).compareTo((String) o2.get("name"));
                        }

                        @Override
                        public boolean equals(Object obj) {
                            return false;
                        }
                    };
                    Collections.sort(entries, OrderBy);
                    // A new adapter is made for each listing and bound to the freshly built
                    // entries list.
                    fileAdapter = new FileListAdapter(context);
                    fileAdapter.setData(entries);
                    fileListView.setAdapter(fileAdapter);
                }

            };

        }

    }

    /**
     * Maps an upgrader return code to a user message. Codes -5 and -8 keep the generic
     * copy-or-restore failure text, and any code not listed, including 0, gives null.
     */
    private String getErrorMessage(int ret) {
        String errorMessage = "拷贝或恢复本地文件失败";
        switch (ret) {
            case -1:
                errorMessage = "更新失败";
                break;
            case -2:
                errorMessage = "解析配置文件失败";
                break;
            case -4:
                errorMessage = "数据库升级包格式不正确，找不到配置文件";
                break;
            case -5:
            case -8:
                break;
            case 1:
                errorMessage = "没有更新配置文件";
                break;
            case 2:
                errorMessage = "没有比数据版本高的更新包";
                break;
            case -7:
                errorMessage = "没有找到配置文件中的升级文件";
                break;
            case -6:
                errorMessage = "数据库类型错误";
                break;
            case -3:
                errorMessage = "升级包格式不正确，找不到配置文件";
                break;
            case -9:
                errorMessage = "拷贝升级文件时失败";
                break;
            case -10:
                errorMessage = "数据库升级失败";
                break;
            case -11:
                errorMessage = "没有更新配置文件";
                break;
            case -12:
                errorMessage = "数据库解压失败";
                break;
            case -13:
                errorMessage = "解压升级包失败";
                break;
            default:
                errorMessage = null;
                break;
        }
        return errorMessage;
    }

}
