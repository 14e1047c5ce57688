/*
 * Holds one row of a time report: an item name, a date, a minute total and an estimated earnings
 * amount, plus an optional sorted map of child rows keyed by string, so entries can nest into a
 * tree.
 */
package com.syrotia.android.mytimetracker.entities;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TreeMap;

public class ReportEntry {

    private String itemName;
    private Date entryDate;
    private int mins = 0;
    /**
     * Starts at 0.00 so an entry whose earnings are never set still carries two decimal places.
     */
    private BigDecimal estEarnings = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private TreeMap<String, ReportEntry> children;

    public TreeMap<String, ReportEntry> getChildren() {
        return children;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public BigDecimal getEstEarnings() {
        return estEarnings;
    }

    public int getMinutes() {
        return mins;
    }

    public String getItemName() {
        return itemName;
    }

    public void setChildren(TreeMap<String, ReportEntry> children) {
        this.children = children;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    /**
     * Rounds the double half-up to two places, so 10.5 is stored as 10.50; the BigDecimal overload
     * below keeps whatever scale it is given.
     */
    public void setEstEarnings(double estEarnings) {
        this.estEarnings = new BigDecimal(estEarnings).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public void setEstEarnings(BigDecimal estEarnings) {
        this.estEarnings = estEarnings;
    }

    public void setMinutes(int mins) {
        this.mins = mins;
    }

    public void setItemName(String itemDesc) {

        this.itemName = itemDesc;
    }


}
