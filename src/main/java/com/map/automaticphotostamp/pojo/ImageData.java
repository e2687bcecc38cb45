package com.map.automaticphotostamp.pojo;

/**
 * A media-store image as StampImageAsync sees it: the path of its file.
 */
public class ImageData {
    private final String filPath;

    public ImageData(String filPath) {
        this.filPath = filPath;
    }

    public String getFilPath() {
        return filPath;
    }
}
