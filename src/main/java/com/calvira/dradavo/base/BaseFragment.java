package com.calvira.dradavo.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvira.dradavo.util.Logger;

/**
 * Fragment 基类：生命周期回调以 onFragment* 方法提供，异常记入日志。
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            onFragmentCreate(savedInstanceState);
        } catch (Exception e) {
            logError("onFragmentCreate", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return onFragmentCreateView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            logError("onFragmentCreateView", e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            onFragmentResume();
        } catch (Exception e) {
            logError("onFragmentResume", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            onFragmentDestroy();
        } catch (Exception e) {
            logError("onFragmentDestroy", e);
        }
        super.onDestroy();
    }

    public void onFragmentCreate(Bundle savedInstanceState) {
    }

    public View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onFragmentResume() throws Exception {
    }

    public void onFragmentDestroy() throws Exception {
    }

    private void logError(String hook, Exception e) {
        Logger.log(getClass().getSimpleName() + "." + hook + " 异常：" + Log.getStackTraceString(e));
    }
}
