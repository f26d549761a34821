/*
 * Describes one folder of local media for a picker: its name, image count, first image path,
 * folder path and its PublishMediaBean list. The setters return this for chaining. imageNum is
 * stored on its own and is never derived from the size of images, so callers must keep the two in
 * step.
 */
package com.allaren.hairball.model.entity;

import com.allaren.hairball.model.request.PublishMediaBean;

import java.util.ArrayList;
import java.util.List;

public class ImageFolder {

    // 文件夹名称
    private String name;

    // 图片的数量
    private int imageNum;
    // 图片路径
    private String firstImagePath;

    private String path;

    /**
     * Starts as an empty list, so getImages is never null unless setImages is given null.
     */
    private List<PublishMediaBean> images = new ArrayList<>();

    public String getName() {
        return name;
    }

    public ImageFolder setName(String name) {
        this.name = name;
        return this;
    }

    public int getImageNum() {
        return imageNum;
    }

    public ImageFolder setImageNum(int imageNum) {
        this.imageNum = imageNum;
        return this;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public ImageFolder setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
        return this;
    }

    public List<PublishMediaBean> getImages() {
        return images;
    }

    public ImageFolder setImages(List<PublishMediaBean> images) {
        this.images = images;
        return this;
    }

    public String getPath() {
        return this.path;
    }

    public ImageFolder setPath(String path) {
        this.path = path;
        return this;
    }
}
