package com.codemybrainsout.onboarder;

/**
 * Replacement, under the names the app calls, for the onboarder library's card (the served
 * library is built on the old com.android.support libraries, which don't load beside androidx):
 * one page's title, description and icon, with its colours as colour resources.
 */
public class AhoyOnboarderCard {
    public String title;
    public String description;
    public int imageResourceId;
    public int titleColor;
    public int descriptionColor;
    public int iconWidth;
    public int iconHeight;
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;

    public AhoyOnboarderCard(String title, String description, int imageResourceId) {
        this.title = title;
        this.description = description;
        this.imageResourceId = imageResourceId;
    }

    public void setTitleColor(int colorRes) {
        this.titleColor = colorRes;
    }

    public void setDescriptionColor(int colorRes) {
        this.descriptionColor = colorRes;
    }

    public void setIconLayoutParams(int iconWidth, int iconHeight, int marginTop, int marginLeft,
            int marginRight, int marginBottom) {
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }
}
