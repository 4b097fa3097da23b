package com.dormerel.laptimermanager.model;

/**
 * One bundled firmware image of the firmware list: its title, description, the HEX asset's file
 * name, the row's picture and the short text shown over it.
 */
public class Firmware {

    private final String title;
    private final String description;
    private final String fileName;
    private final int imageResId;
    private final String iconText;

    /**
     * Every field is final and there are no setters, so an entry never changes once built.
     */
    public Firmware(String title, String description, String fileName, int imageResId, String iconText) {
        this.title = title;
        this.description = description;
        this.fileName = fileName;
        this.imageResId = imageResId;
        this.iconText = iconText;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The name of the Intel HEX file in the assets.
     */
    public String getFileName() {
        return fileName;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getIconText() {
        return iconText;
    }
}
