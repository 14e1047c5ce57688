/*
 * Holds one row of the client, job and task hierarchy: id, type, name, hourly rate, two flags,
 * parent id and dates, plus child lists that callers fill. It travels between screens as a
 * Parcelable, and writeToParcel and the Parcel constructor use the same field order. The child
 * list and the child map are not written, so a parcelled copy arrives without them.
 */
package com.syrotia.android.mytimetracker.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * A client (type 1), job (type 2) or task (type 3). The parent id points at the client of a job
 * and at the job of a task. Like the table columns, a new item is active and uses its parent's
 * rate.
 */
public class Item implements Parcelable {

    private long id;
    private int type;
    private String name;
    /**
     * Starts at zero so writeToParcel and the edit screen can call toPlainString on a new item.
     */
    private BigDecimal hourlyRate = BigDecimal.ZERO;
    private boolean active = true;
    private boolean useParentHourlyRate = true;
    private long parentId;
    private Date creationDate;
    private Date lastModDate;
    private List<Item> children;
    private TreeMap<String, Item> childrenMap;

    /**
     * Lets Bundle.getParcelable rebuild an Item, as EditItemActivity does for its "Item" extra.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * A blank item takes the field defaults: active, using the parent's rate, a rate of zero, and
     * an id, type and parent id of 0.
     */
    public Item() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them; a stored 0 stands for a null date.
     */
    protected Item(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        name = in.readString();
        // The rate crosses the parcel as its plain string, which keeps the scale: "70.50" comes
        // back as 70.50.
        hourlyRate = new BigDecimal(in.readString());
        active = in.readByte() != 0;
        useParentHourlyRate = in.readByte() != 0;
        parentId = in.readLong();
        long tmpCreationDate = in.readLong();
        creationDate = tmpCreationDate == 0 ? null : new Date(tmpCreationDate);
        long tmpLastModDate = in.readLong();
        lastModDate = tmpLastModDate == 0 ? null : new Date(tmpLastModDate);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getHourlyRate() {
        return hourlyRate;
    }

    public void setHourlyRate(BigDecimal hourlyRate) {
        this.hourlyRate = hourlyRate;
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 70 becomes 70.0 with scale 1 and prints
     * as "70.0".
     */
    public void setHourlyRate(double hourlyRate) {
        this.hourlyRate = BigDecimal.valueOf(hourlyRate);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isUseParentHourlyRate() {
        return useParentHourlyRate;
    }

    public void setUseParentHourlyRate(boolean useParentHourlyRate) {
        this.useParentHourlyRate = useParentHourlyRate;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModDate() {
        return lastModDate;
    }

    public void setLastModDate(Date lastModDate) {
        this.lastModDate = lastModDate;
    }

    public List<Item> getChildren() {
        return children;
    }

    public void setChildren(List<Item> children) {
        this.children = children;
    }

    public TreeMap<String, Item> getChildrenMap() {
        return childrenMap;
    }

    public void setChildrenMap(TreeMap<String, Item> childrenMap) {
        this.childrenMap = childrenMap;
    }

    /**
     * The name, which is what the spinners show.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(name);
        // toPlainString avoids exponent form, so a rate such as 1E+2 is written as "100" and the
        // constructor's new BigDecimal reads it back.
        dest.writeString(hourlyRate.toPlainString());
        // Each boolean is written as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (useParentHourlyRate ? 1 : 0));
        dest.writeLong(parentId);
        dest.writeLong(creationDate == null ? 0 : creationDate.getTime());
        dest.writeLong(lastModDate == null ? 0 : lastModDate.getTime());
    }
}
