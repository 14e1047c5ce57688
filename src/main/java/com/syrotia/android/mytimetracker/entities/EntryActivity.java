/*
 * A value object holding three label strings and a BigDecimal rate. It is Parcelable so it can be
 * passed between Android components. writeToParcel writes four strings in the order top, second,
 * third, rate, and the Parcel constructor reads them back in that same order. equals and hashCode
 * use all four fields, while toString leaves out the rate.
 */
package com.syrotia.android.mytimetracker.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class EntryActivity implements Parcelable
{
    private String top;
    private String second;
    private String third;
    private BigDecimal rate;

    public EntryActivity(String top, String second, String third, BigDecimal rate)
    {
        this.top = top;
        this.second = second;
        this.third = third;
        this.rate = rate;
    }

    public BigDecimal getRate()
    {
        return rate;
    }

    public void setRate(BigDecimal rate)
    {
        this.rate = rate;
    }

    public String getSecond()
    {
        return second;
    }

    public void setSecond(String second)
    {
        this.second = second;
    }

    public String getThird()
    {
        return third;
    }

    public void setThird(String third)
    {
        this.third = third;
    }

    public String getTop()
    {
        return top;
    }

    public void setTop(String top)
    {
        this.top = top;
    }

    @Override
    public String toString()
    {
        return "EntryActivity{" +
                "top='" + top + '\'' +
                ", second='" + second + '\'' +
                ", third='" + third + '\'' +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(top);
        dest.writeString(second);
        dest.writeString(third);
        // toPlainString avoids exponent notation, so 1E+2 is written as "100". The rate must be
        // non-null here.
        dest.writeString(rate.toPlainString());
    }

    /**
     * Reads must stay in the same order as writeToParcel, since a Parcel is read strictly in
     * sequence.
     */
    protected EntryActivity(Parcel in)
    {
        top = in.readString();
        second = in.readString();
        third = in.readString();
        // Rebuilds the rate from its plain-string form. This preserves the scale, so "2.50" reads
        // back as 2.50.
        rate = new BigDecimal(in.readString());
    }

    /**
     * Used by Android to rebuild instances and arrays of this type from a Parcel.
     */
    public static final Creator<EntryActivity> CREATOR = new Creator<EntryActivity>()
    {
        @Override
        public EntryActivity createFromParcel(final Parcel source)
        {
            return new EntryActivity(source);
        }

        @Override
        public EntryActivity[] newArray(final int size)
        {
            return new EntryActivity[size];
        }
    };

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final EntryActivity that = (EntryActivity) o;

        // top is dereferenced without a null check, so equals and hashCode need a non-null top.
        // The other fields are compared null-safely.
        if (!top.equals(that.top)) return false;
        if (second != null ? !second.equals(that.second) : that.second != null) return false;
        if (third != null ? !third.equals(that.third) : that.third != null) return false;
        // BigDecimal.equals also compares scale, so rates of 2.0 and 2.00 make two objects
        // unequal.
        return rate != null ? rate.equals(that.rate) : that.rate == null;
    }

    @Override
    public int hashCode()
    {
        // Each field is folded in with the multiplier 31. Objects that are equal here use the same
        // fields and so get the same hash.
        int result = top.hashCode();
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (third != null ? third.hashCode() : 0);
        result = 31 * result + (rate != null ? rate.hashCode() : 0);
        return result;
    }
}
