/*
 * Holds one record's details as plain fields with getters and setters: name and path, creation
 * time as both a number and display text, size and play time as already-formatted text, and a
 * checked flag; no setter checks or converts its value.
 */
package com.ay.clifnee.simplerecord;

// One record of the list: its file, dates, size and play time, and whether it is checked.
public class CTRecordInfo {
    private String name;
    private String path;
    private long createdTime;
    private String createdDate;
    private String size;
    private String playTime;
    private boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * This overload stores the raw number in createdTime, apart from the text kept by the String
     * overload below. getCreatedDate returns only that text, so calling this overload alone leaves
     * getCreatedDate returning null.
     */
    public void setCreatedDate(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPlayTime() {
        return playTime;
    }

    public void setPlayTime(String playTime) {
        this.playTime = playTime;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Plain flag with no side effects; the default false comes from Java field initialisation.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
