/*
 * Admin event list screen with four tabs. The "all", "disposal" and "not disposal" tabs each get a
 * fresh AdminEventListFragment. The "mine" tab gets an AdminEventLineFragment. A date range and a
 * department act as filters: they are kept in fields, shown in the filter bar and exposed through
 * public getters, and a change to either refreshes the list fragment. businessKey is read from the
 * intent in onCreate_try before initView runs, because initView already opens the "all" tab with
 * it. The same key also picks the title from BusinessStructManager.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.mapzone.common.dialog.DateRangeDialog;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.fragment.AdminEventListFragment;
import com.zallabex.zmnmodule.activity.fragment.AdminEventLineFragment;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.ItemBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.log.date.DateUtils;
import com.zallabex.zmnmodule.listener.OnItemSelectedListener;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.login.UserSession;
import com.zallabex.zmnmodule.utils.weight.DepartmentPopup;
import com.zallabex.zmnmodule.utils.weight.NetworkChecker;

import java.util.ArrayList;
import java.util.Date;

public class XHAdminEventListActivity extends MzTitleBarActivity implements View.OnClickListener {

    private TextView allTab;
    private TextView disposalTab;
    private TextView noDisposalTab;
    private TextView mineTab;

    private View filterLayout;
    private TextView dateIntervalText;
    private TextView orgSelector;
    private TextView orgNameText;

    private AdminEventListFragment listFragment;
    private AdminEventLineFragment mineFragment;

    private String searchHistory;
    private String businessKey;
    private String startDate;
    private String endDate;
    private String departmentCode;
    private String departmentName;

    /**
     * Removes whichever fragments exist in one transaction and nulls both fields, so the frame is
     * empty before showEventList adds the next fragment.
     */
    private void hideFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (listFragment != null) {
            fragmentTransaction.remove(listFragment);
            listFragment = null;
        }
        if (mineFragment != null) {
            fragmentTransaction.remove(mineFragment);
            mineFragment = null;
        }
        fragmentTransaction.commit();
    }

    private void initDefaultFilter() {
        setDefaultDateRange();
        orgNameText.setText(getDepartment(1));
        filterLayout.setVisibility(View.VISIBLE);
    }

    private void setDefaultDateRange() {
        ArrayList<Date> result = DateUtils.getDefaultDateRange();
        setDateRange(result.get(0), result.get(1));
    }

    /**
     * Opens the date range dialog. A confirmed range overwrites the date fields and label and then
     * reloads the list. Intermediate changes reported through onDateRangeChanged are ignored.
     */
    private void showDateRangePicker() {
        DateRangeDialog dateRangeDialog = new DateRangeDialog(context, "date_range", 1);
        // 设置是否为标准时间
        dateRangeDialog.setStandardTime(false);
        dateRangeDialog.setOnDateRangeListener(new DateRangeDialog.OnDateRangeListener() {
            @Override
            public boolean onDateRangeSelected(String s, Date startDate, Date endDate) {
                setDateRange(startDate, endDate);
                refreshListFragment();
                return false;
            }

            @Override
            public boolean onDateRangeChanged(String s, Date startDate, Date endDate) {
                return false;
            }
        });
        dateRangeDialog.show();
    }

    private void refreshListFragment() {
        if (listFragment != null) {
            listFragment.refreshData();
        }
    }

    /**
     * Maps a tab id to an index: 0 to 2 are list tabs and 3 is "mine". Any other id gives -1, and
     * then nothing is added, so the frame stays empty after hideFragments.
     */
    private void showEventList(String id) {
        hideFragments();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // 0-2: 列表页签, 3: 我的
        int index;
        switch (id) {
            case "admin_disposal_event_all":
                index = 0;
                break;
            case "admin_disposal_event_disposal":
                index = 1;
                break;
            case "admin_disposal_event_mine":
                index = 3;
                break;
            case "admin_disposal_event_not_disposal":
                index = 2;
                break;
            default:
                index = -1;
                break;
        }
        if (index != 0 && index != 1 && index != 2) {
            if (index == 3) {
                // mineFragment is always null here after hideFragments, so a new fragment is built
                // with the current businessKey on every switch to this tab.
                if (mineFragment == null) {
                    mineFragment = AdminEventLineFragment.newInstance(businessKey);
                    fragmentTransaction.add(R.id.frame_admin_event_list, mineFragment);
                    fragmentTransaction.commit();
                } else {
                    mineFragment.setKey(businessKey);
                    fragmentTransaction.show(mineFragment);
                }
            }
        } else {
            if (listFragment == null) {
                listFragment = AdminEventListFragment.newInstance(id, businessKey);
                Intent intent = getIntent();
                if (intent != null) {
                    // A non-empty "searchhistory" intent extra is passed to each newly built list
                    // fragment as JSON data.
                    searchHistory = intent.getStringExtra("searchhistory");
                    if (!TextUtils.isEmpty(searchHistory)) {
                        listFragment.setJsonData(searchHistory);
                    }
                }
                fragmentTransaction.add(R.id.frame_admin_event_list, listFragment);
                fragmentTransaction.commit();
            } else {
                listFragment.updateQuery(id, businessKey);
                fragmentTransaction.show(listFragment);
            }
        }
    }

    private void initView() {
        allTab = (TextView) findViewById(R.id.tv_admin_event_all);
        disposalTab = (TextView) findViewById(R.id.tv_admin_event_disposal);
        noDisposalTab = (TextView) findViewById(R.id.tv_admin_event_no_disposal);
        mineTab = (TextView) findViewById(R.id.tv_admin_event_mine);

        filterLayout = findViewById(R.id.rl_admin_filter);
        dateIntervalText = (TextView) findViewById(R.id.tv_admin_date_interval);
        orgSelector = (TextView) findViewById(R.id.tv_org_list_selector);
        orgNameText = (TextView) findViewById(R.id.tv_org_list_selector_name);

        allTab.setOnClickListener(this);
        disposalTab.setOnClickListener(this);
        noDisposalTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
        showEventList("admin_disposal_event_all");

        dateIntervalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangePicker();
            }
        });

        orgSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkNetworkAndTip returns true, the department popup is not opened.
                if (NetworkChecker.getInstance().checkNetworkAndTip(XHAdminEventListActivity.this)) {
                    return;
                }
                showDepartmentPopup(v);
            }
        });
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Returns the department name when type is 1 and the department code for any other value. A
     * code or name that has not been chosen yet falls back to the logged-in user's organisation
     * code or name. If there is no user, it falls back to an empty string. For example, before any
     * popup selection, getDepartment(1) gives the user's organisation name.
     */
    public String getDepartment(int type) {
        String depCode = departmentCode;
        String depName = departmentName;
        if (TextUtils.isEmpty(depCode)) {
            XhUser userInfo = UserSession.getInstance().getUser();
            depCode = userInfo == null ? "" : userInfo.getOrg_bh();
        }
        if (TextUtils.isEmpty(departmentName)) {
            XhUser userInfo = UserSession.getInstance().getUser();
            depName = userInfo == null ? "" : userInfo.getOrg_name();
        }
        return type == 1 ? depName : depCode;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_admin_event_all) {
            filterLayout.setVisibility(View.VISIBLE);
            highlightTab(allTab);
            showEventList("admin_disposal_event_all");
        } else if (viewId == R.id.tv_admin_event_disposal) {
            filterLayout.setVisibility(View.VISIBLE);
            highlightTab(disposalTab);
            showEventList("admin_disposal_event_disposal");
        } else if (viewId == R.id.tv_admin_event_no_disposal) {
            filterLayout.setVisibility(View.VISIBLE);
            highlightTab(noDisposalTab);
            showEventList("admin_disposal_event_not_disposal");
        } else if (viewId == R.id.tv_admin_event_mine) {
            filterLayout.setVisibility(View.GONE);
            highlightTab(mineTab);
            showEventList("admin_disposal_event_mine");
        }
    }

    public String getEndDate() {
        return endDate;
    }

    private void showDepartmentPopup(View v) {
        final DepartmentPopup departmentPopup = new DepartmentPopup(this);
        // The popup is dismissed on any selection. The filter changes only when a non-null item is
        // delivered.
        departmentPopup.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int adapterPosition, ItemBean item) {
                departmentPopup.dismiss();
                if (item != null) {
                    onDepartmentSelected(item);
                }

            }

        });
        departmentPopup.showPopup(v, calculatePopupOffset(v), 0);
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_xhadmin_event_list);
        // Expects the launching intent to carry extras with a "key" entry. If that key is not in
        // the struct map, the title is set to an empty string.
        Bundle extras = getIntent().getExtras();
        businessKey = extras.getString("key");
        BusinessStruct business = (BusinessStruct) BusinessStructManager.getInstance().getStructMap().get(businessKey);
        setTitle(business == null ? "" : business.getName());
        initView();
        initDefaultFilter();
    }

    /**
     * Dates are stored as "yyyy-MM-dd" strings. A missing end date falls back to the start date
     * for the endDate field, while the label then shows only the start. With both dates the label
     * reads "start~end".
     */
    private void setDateRange(Date startDate, Date endDate) {
        String title = "";
        this.startDate = startDate == null ? "" : DateUtils.formatTime(startDate.getTime(), "yyyy-MM-dd");
        this.endDate = DateUtils.formatTime(endDate == null ? startDate.getTime() : endDate.getTime(), "yyyy-MM-dd");
        title = this.startDate;
        if (endDate != null) {
            title += "~" + this.endDate;
        }
        dateIntervalText.setText(title);
    }

    /**
     * Stores the chosen department code and name, shows the name in the filter bar and reloads the
     * list so it can use the new department.
     */
    private void onDepartmentSelected(ItemBean item) {
        departmentCode = item.getDepartment_bh();
        departmentName = item.getDepartment_name();
        orgNameText.setText(departmentName);
        refreshListFragment();
    }

    /**
     * Gives the view's measured width plus 20dp minus the screen width, which is negative for any
     * view narrower than the screen less 20dp. For example, a 200px view on a 1080px screen at
     * density 3 gives 200 + 60 - 1080 = -820. The result is passed as the first offset to
     * showPopup.
     */
    private int calculatePopupOffset(View v) {
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        return (int) (v.getMeasuredWidth() + dpToPx(20) - width);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 20dp at density 2.75
     * gives 55 + 0.5, which truncates to 56.
     */
    public int dpToPx(float value) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    /**
     * First resets all four tabs to the plain colour with no drawable, so only the selected tab
     * ends up marked.
     */
    private void highlightTab(TextView tab) {
        allTab.setTextColor(getResources().getColor(R.color.text_color_3));
        allTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        disposalTab.setTextColor(getResources().getColor(R.color.text_color_3));
        disposalTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        noDisposalTab.setTextColor(getResources().getColor(R.color.text_color_3));
        noDisposalTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mineTab.setTextColor(getResources().getColor(R.color.text_color_3));
        mineTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        tab.setTextColor(getResources().getColor(R.color.color_background_3));
        Drawable drawable = getResources().getDrawable(R.mipmap.line_bottom);
        // setCompoundDrawables needs explicit bounds, so the underline is sized to the tab's
        // measured width. The width is 0 if the tab has not been measured yet, as on the first
        // layout pass.
        drawable.setBounds(0, 0, tab.getMeasuredWidth(), drawable.getIntrinsicHeight());
        tab.setCompoundDrawables(null, null, null, drawable);
    }
}
