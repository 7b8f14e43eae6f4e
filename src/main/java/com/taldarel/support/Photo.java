package com.taldarel.support;

/**
 * One progress photo. A photo from the server has its id, file name and url; a photo still waiting
 * to be uploaded has id 0, empty file name and url, toUpload set and the path of the local JPEG.
 * date is in seconds since 1970.
 */
public class Photo {

    private int photoId;
    private String photoName;
    private String filename;
    private String photoUrl;
    private int date;
    private boolean toUpload = false;
    private String filePath = "";

    public Photo(int photoId, String photoName, String filename, String photoUrl, int date) {
        this.photoId = photoId;
        this.photoName = photoName;
        this.filename = filename;
        this.photoUrl = photoUrl;
        this.date = date;
    }

    public String getFilename() {
        return filename;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isToUpload() {
        return toUpload;
    }

    public void setToUpload(boolean toUpload) {
        this.toUpload = toUpload;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
