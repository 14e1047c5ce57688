/*
 * A tracked time record: ids linking it to other records, start and end times, a minute count,
 * creation and last-modified dates, an EntryActivity and a flag for whether actual times are
 * tracked. It implements Parcelable so it can be passed between Android components. writeToParcel
 * writes the fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order. The copy constructor builds a separate copy with its own Date and
 * EntryActivity objects.
 */
package com.syrotia.android.mytimetracker.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TimeEntry implements Parcelable {

    private Date creationDate;
    private long id;
    private long refId;
    private long parentId;
    private Date startTime;
    private Date endTime;
    private int minutes;
    private Date lastModDate;
    private EntryActivity entryActivity;
    private boolean trackActualTimes;

    /**
     * Android looks up this static field by name to recreate entries from a Parcel; it delegates
     * to the Parcel constructor.
     */
    public static final Creator<TimeEntry> CREATOR = new Creator<TimeEntry>() {
        @Override
        public TimeEntry createFromParcel(Parcel in) {
            return new TimeEntry(in);
        }

        @Override
        public TimeEntry[] newArray(int size) {
            return new TimeEntry[size];
        }
    };

    /**
     * Leaves every field at its default: null dates and activity, zero ids and minutes, and a
     * false flag.
     */
    public TimeEntry() {

    }

    /**
     * Reads must follow the exact order of writeToParcel; swapping any two reads would shift every
     * later value into the wrong field.
     */
    protected TimeEntry(Parcel in) {
        id = in.readLong();
        refId = in.readLong();
        parentId = in.readLong();
        long tmpStartTime = in.readLong();
        // A stored 0 means the date was null, so a date exactly at epoch 0 also comes back as
        // null.
        startTime = tmpStartTime == 0 ? null : new Date(tmpStartTime);
        long tmpEndTime = in.readLong();
        endTime = tmpEndTime == 0 ? null : new Date(tmpEndTime);
        minutes = in.readInt();
        long tmpCreationDate = in.readLong();
        creationDate = tmpCreationDate == 0 ? null : new Date(tmpCreationDate);
        long tmpLastModDate = in.readLong();
        lastModDate = tmpLastModDate == 0 ? null : new Date(tmpLastModDate);
        trackActualTimes = in.readByte() != 0;

        // Read last because it is written last; EntryActivity's class loader is passed so the
        // nested Parcelable can be instantiated.
        entryActivity = in.readParcelable(EntryActivity.class.getClassLoader());

    }

    /**
     * Copies each Date by its millisecond value so that changing one entry's times does not alter
     * the other. It expects the source to have a non-null EntryActivity, which is rebuilt from its
     * top, second, third and rate values.
     */
    public TimeEntry(TimeEntry tmpEntry) {
        if (tmpEntry.creationDate == null)
            this.creationDate = null;
        else
            this.creationDate = new Date(tmpEntry.creationDate.getTime());
        this.entryActivity = new EntryActivity(tmpEntry.getEntryActivity().getTop(),
                tmpEntry.getEntryActivity().getSecond(),
                tmpEntry.getEntryActivity().getThird(),
                tmpEntry.getEntryActivity().getRate());
        if (tmpEntry.endTime == null)
            this.endTime = null;
        else
            this.endTime = new Date(tmpEntry.endTime.getTime());
        this.minutes = tmpEntry.minutes;
        this.id = tmpEntry.id;
        this.refId = tmpEntry.refId;
        this.parentId = tmpEntry.parentId;
        if (tmpEntry.lastModDate == null)
            this.lastModDate = null;
        else
            this.lastModDate = new Date(tmpEntry.lastModDate.getTime());
        if (tmpEntry.startTime == null)
            this.startTime = null;
        else
            this.startTime = new Date(tmpEntry.startTime.getTime());
        this.trackActualTimes = tmpEntry.trackActualTimes;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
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

    public long getRefId() {
        return refId;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isTrackActualTimes() {
        return trackActualTimes;
    }

    public void setTrackActualTimes(boolean trackActualTimes) {
        this.trackActualTimes = trackActualTimes;
    }

    @Override
    public String toString() {
        return "TimeEntry{" +
                "creationDate=" + creationDate +
                ", id=" + id +
                ", refId=" + refId +
                ", parentId=" + parentId +
                ", entryActivity=" + entryActivity +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", minutes=" + minutes +
                ", lastModDate=" + lastModDate +
                ", trackActualTimes=" + trackActualTimes +
                '}';
    }

    public EntryActivity getEntryActivity() {
        return entryActivity;
    }

    public void setEntryActivity(EntryActivity entryActivity) {
        this.entryActivity = entryActivity;
    }

    /**
     * Returns 0 because the entry holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel layout and must stay in step with the Parcel
        // constructor.
        dest.writeLong(id);
        dest.writeLong(refId);
        dest.writeLong(parentId);
        // Null dates are written as 0 because a long cannot hold null.
        dest.writeLong(startTime == null ? 0 : startTime.getTime());
        dest.writeLong(endTime == null ? 0 : endTime.getTime());
        dest.writeInt(minutes);
        dest.writeLong(creationDate == null ? 0 : creationDate.getTime());
        dest.writeLong(lastModDate == null ? 0 : lastModDate.getTime());
        // The flag is written as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (trackActualTimes ? 1 : 0));
        dest.writeParcelable(entryActivity, flags);
    }
}
