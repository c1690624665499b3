/*
 * Names a group of GoodsSpec entries and stores the caller's list as given, so later changes to
 * that list show through getItems.
 */
package com.melneza.litemall.model;

import java.util.ArrayList;

public class SpecGroup {

    private ArrayList<GoodsSpec> items;
    private String name;

    public ArrayList<GoodsSpec> getItems() {
        return items;
    }

    public void setItems(ArrayList<GoodsSpec> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
