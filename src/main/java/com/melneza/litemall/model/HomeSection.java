/*
 * Groups the data for one home-screen section: an optional product detail, a list of entries and a
 * list of product cards. Public fields hold its position, selection, trace id and timestamp.
 * Nothing here parses JSON; callers fill it through setters and fields.
 */
package com.melneza.litemall.model;

import java.util.ArrayList;

public class HomeSection {

    protected int id;
    public int index = 0;
    protected GoodsDetail goodsDetail;
    protected ArrayList<HomeEntry> items;
    protected ArrayList<ProductCard> cards;
    public boolean selected;
    public String traceId;
    public long timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<HomeEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<HomeEntry> items) {
        this.items = items;
    }

    public GoodsDetail getGoodsDetail() {
        return goodsDetail;
    }

    public void setGoodsDetail(GoodsDetail goodsDetail) {
        this.goodsDetail = goodsDetail;
    }

    public ArrayList<ProductCard> getCards() {
        return cards;
    }

    public void setCards(ArrayList<ProductCard> cards) {
        this.cards = cards;
    }

    @Override
    public String toString() {
        // With a product detail, the text shows its id, name and trace id, for example "_id=a1
        // name=Shoes   trace_id=t9". Otherwise Object's class-and-hash form is used.
        if (goodsDetail != null) {
            return "_id=" + goodsDetail.getId() + "   name=" + goodsDetail.getName() + "   trace_id=" + traceId;
        }
        return super.toString();
    }
}
