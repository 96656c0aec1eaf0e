/*
 * Callback base whose single empty, overridable method has the same signature as its counterpart
 * in PatrolCardsCallback.
 */
package com.zallabex.zmnmodule.patrolcards;

import com.zallabex.zmnmodule.patrolcards.bean.LocationBean;

import java.util.List;

public abstract class PatrolCardsSyncCallback {
    public void syncTrackAllLocationSucceed(List<LocationBean> locations, boolean isPartServiceData){}
}
