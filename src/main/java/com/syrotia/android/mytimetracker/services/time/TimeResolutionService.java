package com.syrotia.android.mytimetracker.services.time;

import android.content.SharedPreferences;

import com.syrotia.android.mytimetracker.entities.TimeEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class TimeResolutionService {

	/**
	 * The resolution is stored as a string. A missing or non-numeric value gives 3.
	 */
	public int getTimeResolutionValue(SharedPreferences prefs) {
		int resolution = 3;
		String timeResolution = prefs.getString("PrefTimeResolution", null);
		if (timeResolution != null) {
			try {
				resolution = Integer.parseInt(timeResolution);
			} catch (NumberFormatException e) {
				// keep the default resolution
			}
		}
		return resolution;
	}

	/**
	 * Returns the time portion formatted according to the given time
	 * resolution.
	 * 
	 * @param totalMinutes
	 *            The time represented in minutes.
	 * @param timeResolution
	 *            The time resolution, 0 meaning the default.
	 * @return Formatted string of the time.
	 */
	public String getDisplayTime(int totalMinutes, int timeResolution) {
		if (timeResolution == 0)
			timeResolution = 3;
		int minutes = getRoundedMinutes(totalMinutes, timeResolution);
		// Values below 7 are shown as decimal hours, with one decimal for 2 and 3 and two
		// otherwise. For example, resolution 3 and 87 minutes round to 90 and show as "1.5".
		if (timeResolution < 7) {

			int scale = 2;
			if (timeResolution > 1 && timeResolution < 4) {
				scale = 1;
			}
			BigDecimal bd = new BigDecimal(minutes);
			return bd.divide(new BigDecimal(60), scale, RoundingMode.HALF_UP)
					.toPlainString();

		} else if (timeResolution == 7) {
			String ret = "";

			if (minutes == 0)
				ret = "0h";
			else {
				int hours = minutes / 60;

				ret += ((hours > 0) ? hours + "h" : "");
				minutes %= 60;
				ret += (minutes != 0) ? minutes + "" + ((hours == 0) ? "m" : "")
						: "";
			}
			return ret;
		}
		return minutes + "m";
	}

	public int getMinutes(TimeEntry entry) {
		// The entry must have both start and end times set.
		return getMinutes(entry.getStartTime().getTime(), entry.getEndTime().getTime());
	}

	public int getMinutes(long start, long end) {
		long total = end - start;
		// Partial minutes are truncated, and the result is negative when end precedes start.
		return (int) (total / (60 * 1000));
	}	
	
	public int getMinutes(Date start, Date end) {
		return getMinutes(start.getTime(), end.getTime());
	}	

	public int getRoundedMinutes(int minutes, int timeResolution) {

		if (timeResolution == 0)
			timeResolution = 3;
		int rndTo;
		switch (timeResolution) {
		case 1:
			// round to nearest 15 minutes
			rndTo = 15;
			break;
		case 2:
			// round to nearest 12 minutes
			rndTo = 12;
			break;
		case 3:
			// round to the nearest 6 minutes
			rndTo = 6;
			break;
		case 4:
			// round to the nearest 3 minutes
			rndTo = 3;
			break;
		case 5:
			// round to the nearest 2 minutes
			rndTo = 2;
			break;
		default:
			// no rounding
			rndTo = 0;
			break;
		}
		if (rndTo > 0) {
			// Rounds half up to a multiple of rndTo. With 15, a value of 7 becomes 0, 8 becomes 15
			// and 22 becomes 15.
			if (minutes % rndTo >= rndTo / 2.0)
				minutes += rndTo;
			minutes -= (minutes % rndTo);
		}
		return minutes;
	}

	public String getDisplayTimeUnits(int timeResolution) {

		// Kept in line with getDisplayTime, which shows values below 7 as hours.
		return timeResolution < 7 ? "Hours" : "Minutes";

	}
}
