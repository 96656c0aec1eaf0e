package com.calvira.dradavo.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvira.dradavo.util.Logger;

/**
 * Fragment 基类：生命周期回调以 *_try 方法提供，异常记入日志。
 */
public class MzTryFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            onCreate_try(savedInstanceState);
        } catch (Exception e) {
            logError("onCreate_try", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return onCreateView_try(inflater, container, savedInstanceState);
        } catch (Exception e) {
            logError("onCreateView_try", e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            onResume_try();
        } catch (Exception e) {
            logError("onResume_try", e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            onDestroyView_try();
        } catch (Exception e) {
            logError("onDestroyView_try", e);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {
            onDestroy_try();
        } catch (Exception e) {
            logError("onDestroy_try", e);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        try {
            onDetach_try();
        } catch (Exception e) {
            logError("onDetach_try", e);
        }
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            onActivityResult_try(requestCode, resultCode, data);
        } catch (Exception e) {
            logError("onActivityResult_try", e);
        }
    }

    public void onCreate_try(Bundle savedInstanceState) {
    }

    public View onCreateView_try(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume_try() throws Exception {
    }

    public void onDestroyView_try() throws Exception {
    }

    public void onDestroy_try() throws Exception {
    }

    public void onDetach_try() throws Exception {
    }

    public void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
    }

    private void logError(String hook, Exception e) {
        Logger.log(getClass().getSimpleName() + "." + hook + " 异常：" + Log.getStackTraceString(e));
    }
}
