/*
 * Holds a product's sale price, coin price, original price, images, title, subtitle, label and
 * postage. It does no parsing and starts with zero prices and null texts until setters run.
 * originPrice and postage have setters only.
 */
package com.melneza.litemall.model;

public class PriceInfo {

    private double price; //售价
    private double coinPrice;
    private double originPrice; //原价
    /**
     * The array is stored as given, so later changes the caller makes to it show through
     * getImages.
     */
    private String[] images;
    private String title; //标题
    private String subtitle;
    private String label;   //标签
    private double postage;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getCoinPrice() {
        return coinPrice;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCoinPrice(double coinPrice) {
        this.coinPrice = coinPrice;
    }

    public String getTitle() {
        return title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOriginPrice(double originPrice) {
        this.originPrice = originPrice;
    }

    public String[] getImages() {
        return images;
    }

    public void setPostage(double postage) {
        this.postage = postage;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public double getPrice() {
        return price;
    }
}
