/*
 * Checks the file system for a video's downloaded file or its temporary download file, using paths
 * that PathUtil builds from the video's name and URL.
 */
package com.fennono.client.util;

import com.fennono.client.model.VideoItem;

import java.io.File;

public class FileUtil {

    private FileUtil() {
    }

    public static boolean isVideoFileExists(VideoItem video) {
        return new File(PathUtil.getVideoFilePath(video.getName(), video.getUrl())).exists();
    }

    public static boolean isVideoTempFileExists(VideoItem video) {
        return new File(PathUtil.getVideoTempFilePath(video.getName(), video.getUrl())).exists();
    }
}
