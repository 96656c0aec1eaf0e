package com.calvira.dradavo.cloudstorage;

import com.obs.services.ObsClient;
import com.obs.services.model.PutObjectResult;

import java.io.File;

/** Access to one OBS bucket through the Huawei OBS client. */
public class OBSHandler {

    private final ObsClient obsClient;

    public OBSHandler(String accessKeyId, String accessKeySecret, String endpoint, String bucketName) {
        this.obsClient = new ObsClient(accessKeyId, accessKeySecret, endpoint);
    }

    public ObsClient getObsClient() {
        return obsClient;
    }

    public PutObjectResult putLocalFile(String bucket, String objectKey, File file) {
        return obsClient.putObject(bucket, objectKey, file);
    }
}
