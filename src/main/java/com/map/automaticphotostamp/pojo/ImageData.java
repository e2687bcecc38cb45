package com.map.automaticphotostamp.pojo;

/**
 * A media-store image as StampImageAsync sees it: the path of its file.
 */
public class ImageData {
    private final String filePath;

    public ImageData(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
