/*
 * Retrofit declaration of the patrol backend's HTTP endpoints, resolved against the base URL set
 * in RetrofitClient. Every POST is multipart: each form field travels as its own RequestBody part,
 * which RequestHelper.toRequestBodies builds from a plain string map. Methods returning Observable
 * wrapped in ApiResponse are meant to go through RequestHelper.request, which checks the response
 * code. Methods returning Call are run by the caller directly. The download method fetches an
 * arbitrary absolute URL.
 */
package com.zallabex.zmnmodule.network;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

import com.zallabex.zmnmodule.network.model.FirmwareInfo;
import com.zallabex.zmnmodule.network.model.TeamPersonnel;

public interface ApiManage {
    //绑定
    @Multipart
    @POST("patrol/mobile/device/binding")
    Observable<ApiResponse<TeamPersonnel>> bindUserByTel(@PartMap Map<String, RequestBody> params);

    //成员列表
    @Multipart
    @POST("patrol/mobile/device/group/memberList")
    Call<FirmwareInfo> getMemberList(@PartMap Map<String, RequestBody> params);

    //上传轨迹文件
    @Multipart
    @POST("patrol/mobile/device/uploadTrackPoints")
    Call<com.zallabex.zmnmodule.network.model.Label> uploadTrackFile(
            @Part MultipartBody.Part file,
            @PartMap Map<String, RequestBody> params);

    //上传轨迹状态
    @Multipart
    @POST("patrol/mobile/device/uploadTrackState.do")
    Call<com.zallabex.zmnmodule.network.model.Label> uploadTrackState(@PartMap  Map<String,RequestBody> params);

    /**
     * Reads the group settings, which Gson parses as a Status inside the ApiResponse envelope.
     */
    @Multipart
    @POST("patrol/mobile/device/group/getSettings")
    Observable<com.zallabex.zmnmodule.network.ApiResponse<com.zallabex.zmnmodule.network.model.Status>> getSettings(
            @PartMap  Map<String,RequestBody>  params);

    /**
     * Declared with a raw ApiResponse, so the data handed to onSuccess is untyped.
     */
    @Multipart
    @POST("patrol/mobile/device/group/modifyWorkType")
    Observable<ApiResponse> setSettings(@PartMap  Map<String,RequestBody>  params);

    @Multipart
    @POST("patrol/mobile//user/getUserByTel")
    Observable<ApiResponse<TeamPersonnel>> getUserByTel(
            @PartMap  Map<String,RequestBody>  params);

    //删除用户
    @Multipart
    @POST("patrol/mobile/device/group/deleteMemberByUserId")
    Observable<ApiResponse> deleteMemberByUserId(@PartMap  Map<String,RequestBody>  params);

    @GET
    @Streaming
    Call<ResponseBody> download(@Url String fileUrl);
}
