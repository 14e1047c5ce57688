/*
 * Wraps two DAOs, one for the three-level item hierarchy and one for time entries, plus a
 * TimeResolutionService that turns a start/end pair into minutes, and exposes them through one
 * object built from a Context. Saving an entry reads the default SharedPreferences, may run the
 * overlap check, and then splits the entry's range into consecutive parts that are each created,
 * updated or dropped depending on their minutes. Exports build XML strings by hand, reusing the
 * preference key constants as element names, and imports feed a file to a namespace-aware SAX
 * reader with a handler that receives the preferences. Item operations dispatch on item type 1, 2
 * or 3, and deletes cascade from a level down to its children first.
 */
package com.syrotia.android.mytimetracker.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.syrotia.android.common.DateUtils;
import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.db.TimeEntryDAO;
import com.syrotia.android.mytimetracker.db.TimeTrackerDAO;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.time.TimeResolutionService;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TimeTrackerHelper {

	/**
	 * Each key serves twice: to read values from SharedPreferences and, in both XML exports, as an
	 * element name, so renaming one changes the export format.
	 */
	public static final String PREF_USER_THEME = "UserPreferredTheme";
	public static final String PREF_TRACK_TIME = "PrefTrackTimeInManualEntries";
	public static final String PREF_ACTIVITY_CHOOSER = "PrefActivityChooseChoice";
	public static final String PREF_SECOND_LEVEL_NAME = "SecondLevelName";
	public static final String PREF_THIRD_LEVEL_NAME = "ThirdLevelName";
	public static final String PREF_ALLOW_OVERLAPS = "AllowOverlappingEntries";
	public static final String PREF_ALLOW_NO_TIME_ENTRIES = "AllowNoTimeEntries";
	public static final String PREF_TOP_LEVEL_NAME = "TopLevelName";
	public static final String PREF_USE_ESTIMATED_EARNINGS = "ShowEstimatedEarnings";
	public static final String PREF_RESOLUTION = "PrefTimeResolution";
	public static final String PREF_START_OF_WEEK = "PrefStartOfWeek";
	
	/**
	 * Both DAOs are created in initializeDependencies from ctx, so every DAO-backed method relies
	 * on the constructor having run it.
	 */
	private TimeTrackerDAO mDAO;
	private TimeEntryDAO mEntryDAO;
	private Context ctx;

	private final TimeResolutionService timeResolutionService;

	public TimeTrackerHelper(Context cont) {
		timeResolutionService = new TimeResolutionService();
		ctx = cont;
		// Runs only after ctx is assigned because both DAO constructors receive ctx; the returned
		// value is always 1 and is not read here.
		initializeDependencies();
	}

	protected int initializeDependencies() {
		this.mDAO = new TimeTrackerDAO(ctx);
		this.mEntryDAO = new TimeEntryDAO(ctx);
		return 1;
	}

	static final BigDecimal BIG_DEC_60 = new BigDecimal(60);

	/**
	 * 
	 * @param entry
	 * @param ctx
	 * @return true if there are now no overlapping entries
	 */
	public boolean checkAndHandleOverlapping(TimeEntry entry, Context ctx) {
		// Only a status of OK counts as success; the adjusted dates in ret are discarded, so any
		// overlap that would need moving makes this return false.
		RetValue ret = checkOverlapping(entry);
		return ret.getStatus() == RetValue.OK;
	}

	public RetValue checkOverlapping(TimeEntry entry) {
		// Starts as OK with the entry's own range and is narrowed in three passes: start overlaps,
		// end overlaps, then entries still inside the narrowed range. Example: entry 9:00–11:00
		// with stored 8:00–9:30 and 10:30–12:00 gives MOVE_START with start 9:30, then end 10:30
		// with MOVE_BOTH, then the range query runs on 9:30–10:30.
		RetValue ret = new RetValue();
		ret.setStatus(RetValue.OK);
		ret.setEndDate(entry.getEndTime());
		ret.setStartDate(entry.getStartTime());

		// find entries that overlap our start date

		List<TimeEntry> startOverlapping = mEntryDAO.fetchAllTimedEntries(
				entry.getStartTime(), entry.getId());
		// The entry's id goes into each DAO lookup along with the time, so the query can tell the
		// entry's own stored row apart from the others.
		if (!startOverlapping.isEmpty()) {
			// entries that overlap start date but do not encompass the entire
			// chunk
			// move our start date to the latest end of all these
			Date currentEndTime = null;
			// Keeps the latest end time among the start-overlapping entries; the first element
			// seeds the value, so the list must be non-empty, which the guard above ensures.
			for (TimeEntry e : startOverlapping) {
				if (currentEndTime == null) {
					currentEndTime = e.getEndTime();
					continue;
				}
				if (e.getEndTime().after(currentEndTime)) {
					currentEndTime = e.getEndTime();
				}
			}
			// If the latest blocking end is past this entry's end, no free time is left after the
			// start, so the entry lies wholly inside stored time.
			if (currentEndTime.after(entry.getEndTime())) {
				// encompassed
				ret.setStatus(RetValue.ENCOMPASSED);
			} else {
				// move up the newest start date
				ret.setStatus(RetValue.MOVE_START);
				ret.setStartDate(currentEndTime);
			}
		}
		// An encompassed entry skips the end check because there is no free range left to trim.
		if (ret.getStatus() != RetValue.ENCOMPASSED) {

			// find entries that overlap our end date
			List<TimeEntry> endOverlapping = mEntryDAO.fetchAllTimedEntries(
					entry.getEndTime(), entry.getId());
			if (!endOverlapping.isEmpty()) {
				// entries that overlap end date but do not encompass the entire
				// chunk
				// move our end date to the earliest start of all these
				Date currentStartTime = null;
				// Mirrors the start pass but keeps the earliest start among the entries covering
				// this entry's end time.
				for (TimeEntry e : endOverlapping) {
					if (currentStartTime == null) {
						currentStartTime = e.getStartTime();
						continue;
					}
					if (e.getStartTime().before(currentStartTime)) {
						currentStartTime = e.getStartTime();
					}
				}
				// edge case -- as long as the end date isn't exactly the same
				// as the start of another entry, then we're ok.
				if (!entry.getEndTime().equals(currentStartTime)) {
					ret.setEndDate(currentStartTime);
					if (ret.getStatus() == RetValue.MOVE_START) {
						// oops, check again if move_end is still really a move
						// start
						if (ret.getStartDate().after(ret.getEndDate())) {
							ret.setStatus(RetValue.ENCOMPASSED);
						} else {
							ret.setStatus(RetValue.MOVE_BOTH);
						}
					} else {
						ret.setStatus(RetValue.MOVE_END);
					}
				}
			}
		}
		// hopefully now we know between what dates our time block is free, if
		// it
		// is at all.
		// verify that there are no entries that overlap at least part of this
		List<TimeEntry> contained = mEntryDAO.fetchAllTimedEntries(
				ret.getStartDate(), ret.getEndDate(), entry.getId());
		if (!contained.isEmpty()) {
			// move the end date up or move up the start date again..
			Date currentStartTime = null;
			// just find the earliest start among these
			for (TimeEntry e : contained) {
				if (currentStartTime == null) {
					currentStartTime = e.getStartTime();
					continue;
				}
				if (e.getStartTime().before(currentStartTime)) {
					currentStartTime = e.getStartTime();
				}
			}
			// Whatever lies inside, the end is pulled back to the earliest start found there,
			// keeping only the gap before the first blocking entry.
			ret.setEndDate(currentStartTime);

			if (ret.getStatus() == RetValue.MOVE_START) {
				// oops, check again if move_end is still really a move start
				if (ret.getStartDate().after(ret.getEndDate())) {
					ret.setStatus(RetValue.ENCOMPASSED);
				} else {
					ret.setStatus(RetValue.MOVE_BOTH);
				}
			} else {
				ret.setStatus(RetValue.MOVE_END);
			}
		}

		return ret;
	}

	public void deleteAllActivities(SharedPreferences prefs) {

		// Third level goes first, then second, then top, so child rows are removed before their
		// parents.
		mDAO.deleteAllTasks();
		mDAO.deleteAllJobs();
		mDAO.deleteAllCustomers();
		// Clears the stored current selection keys so nothing points at deleted items; commit
		// writes synchronously before the toast is shown.
		SharedPreferences.Editor ed = prefs.edit();
		// but you don't get the previous task selected any more.
		ed.remove("CurrentTop");
		ed.remove("CurrentSecond");
		ed.remove("CurrentThird");
		ed.remove("CurrentHourlyRate");
		ed.commit();
		Toast.makeText(ctx, "All items have been deleted successfully",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns true when at least one part of the entry ended up stored. Parts with zero minutes
	 * are skipped unless allowNoTimeEntries is set.
	 */
	private boolean saveTimeEntryInt(TimeEntry entry,
			boolean allowNoTimeEntries) {
		boolean saved = false;
		
		// For entries without actual times the start becomes the start of its day and the end is
		// start plus the stored minutes, e.g. 90 minutes gives 00:00–01:30 on that day.
		if (!entry.isTrackActualTimes()) {
			// align with the day boundaries
			entry.setStartTime(DateUtils.getStartOfDay(entry.getStartTime()));
			Calendar c = Calendar.getInstance();
			c.setTime(entry.getStartTime());
			c.add(Calendar.MINUTE, entry.getMinutes());
			entry.setEndTime(c.getTime());
		}
		// The first boundary ends the entry itself; each later boundary i ends a new part that
		// starts at boundary i-1.
		List<Date> dates = DateUtils.split(entry.getStartTime(),
				entry.getEndTime());

		// The entry object is changed in place, so the caller's TimeEntry afterwards holds only
		// the first part's end and minutes.
		entry.setEndTime(dates.get(0));
		// calculate minutes for first
		int minsWorked = timeResolutionService.getMinutes(entry);
		entry.setMinutes(minsWorked);
		boolean first = true;
		// A zero-minute first part is not stored, and if it already had a row (id not 0) that row
		// is deleted, so editing an entry down to zero removes it.
		if (minsWorked == 0 && !allowNoTimeEntries) {
			first = false;
			if (entry.getId() != 0) {
				mEntryDAO.deleteEntry(entry.getId());
			}
		} else {
			if (entry.getId() == 0) {
				mEntryDAO.createEntry(entry);
			} else {
				mEntryDAO.updateEntry(entry);
			}
		}
		boolean rest = false;
		if (dates.size() > 1) {
			for (int i = 1; i < dates.size(); i++) {
				// Each later part is a copy of the entry linked back through the entry's ref id as
				// parent; it is always inserted, never updated, as the comment below notes.
				TimeEntry e2 = new TimeEntry(entry);
				e2.setParentId(entry.getRefId());
				e2.setStartTime(dates.get(i - 1));
				e2.setEndTime(dates.get(i));
				minsWorked = timeResolutionService.getMinutes(e2);
				e2.setMinutes(minsWorked);
				// do not update by reference id
				if (minsWorked != 0 || allowNoTimeEntries) {
					mEntryDAO.createEntry(e2);
					rest = true;
				}
			}
		}
		saved = first || rest;
		return saved;
	}

	/**
	 * Passes false, but the stored preference can still allow zero-minute entries because the two
	 * are OR-ed in the overload.
	 */
	public boolean saveTimeEntry(TimeEntry entry) {
		return saveTimeEntry(entry, false);
	}

	public boolean saveTimeEntry(TimeEntry entry, boolean allowNoTimeEntries) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		boolean allowOverlap = prefs.getBoolean(
				 PREF_ALLOW_OVERLAPS,
				false);
		boolean allow0Time = prefs.getBoolean(
				 PREF_ALLOW_NO_TIME_ENTRIES, false);
		// Either the stored preference or the caller's flag is enough to keep zero-minute parts.
		allowNoTimeEntries = allow0Time || allowNoTimeEntries;

		boolean saved = true;

		// The overlap check runs only when overlaps are disallowed and the entry tracks actual
		// times; otherwise saved stays true and the entry is written unchecked.
		if (!allowOverlap) {
			// but only do it if we're really tracking actual times
			// because otherwise, there's no point anyway.
			if (entry.isTrackActualTimes()) {
				saved = checkAndHandleOverlapping(entry, ctx);
			}
		}

		// When the overlap check fails nothing is written and false is returned with no message;
		// the toast only covers a clean check whose parts all had zero minutes, and even then the
		// method returns true.
		if (saved) {
			boolean truly = saveTimeEntryInt(entry, allowNoTimeEntries);
			if (!truly) {
				Toast
						.makeText(
								ctx,
								"This entry had 0 time, and was not saved.  You may change this behaviour in the options.",
								Toast.LENGTH_SHORT).show();
			}
		}

		return saved;
	}

	/**
	 * Splits the stored entry at the given time of day into two entries.
	 * 
	 * @param e
	 * @param hour
	 * @param minute
	 * @param amPm
	 *            Calendar.AM_PM value of the split time
	 * @return true if both entries were saved
	 */
	public boolean splitTimeEntry(TimeEntry e, int hour, int minute, int amPm) {
		// Works from the stored row rather than the argument, so unsaved changes in e are ignored
		// and only its id is used.
		TimeEntry existing = mEntryDAO.fetchEntry(e.getId());
		if (existing != null) {
			TimeEntry splitOff = new TimeEntry(existing);

			// set the time on both.
			Date startTime = existing.getStartTime();

			Calendar c = Calendar.getInstance();
			c.setTime(startTime);
			// Calendar.HOUR takes 0–11, hence the modulo: hour 13 with PM sets HOUR 1 PM, i.e.
			// 13:00, and hour 12 with AM sets midnight. The date stays that of the existing start.
			c.set(Calendar.HOUR, hour % 12);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.AM_PM, amPm);
			Date endTime = c.getTime();
			existing.setEndTime(endTime);
			// The original keeps its start and ends at the split time; the copy starts at the
			// split time and keeps the original end.
			splitOff.setStartTime(endTime);

			// An id of 0 marks the copy as new, so createEntry inserts a separate row instead of
			// touching the original.
			splitOff.setId(0);
			existing.setMinutes(timeResolutionService.getMinutes(existing.getStartTime(), existing.getEndTime()));
			splitOff.setMinutes(timeResolutionService.getMinutes(splitOff
					.getStartTime(), splitOff.getEndTime()));
			boolean rc = mEntryDAO.updateEntry(existing);
			// A failed update short-circuits, so no copy is inserted; createEntry returning -1
			// counts as failure.
			return rc && mEntryDAO.createEntry(splitOff) != -1;
		}
		return false;
	}

	/**
	 * Carries the outcome of checkOverlapping: a status code plus the free range it computed. As
	 * an inner class it needs a TimeTrackerHelper instance to create it.
	 */
	public class RetValue {
		/**
		 * OK means no change; ENCOMPASSED means no free range; the MOVE_ codes say which edge(s)
		 * of the range were moved.
		 */
		public final static int OK = 0;
		public final static int ENCOMPASSED = 1;
		public final static int MOVE_BOTH = 2;
		public final static int MOVE_END = 3;
		public final static int MOVE_START = 4;

		private Date startDate;
		private Date endDate;
		private int status;

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public Date getEndDate() {
			return endDate;
		}

		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}
	}

	/**
	 * Very simple manual xml export for entries
	 * 
	 * @param startDate
	 * @param endDate
	 * @return the entries between the dates as xml
	 */
	public String entriesToXML(Date startDate, Date endDate) {
		StringBuilder buff = new StringBuilder();

		// EntryCount is written before the entries from the same list, so it always matches the
		// number of TimeEntry elements that follow.
		List<TimeEntry> entries = mEntryDAO.fetchAllEntries(startDate, endDate);

		buff.append("<TimeEntries>\n");
		buff
				.append("<Version>2</Version>\n") 
				.append("<EntryCount>").append(entries.size()).append(
								"</EntryCount>\n");

		for (TimeEntry entry : entries) {
			buff.append("<TimeEntry>");
			// The top-level name is escaped without a null check, unlike the second and third
			// levels, which fall back to an empty element.
			buff.append("<").append(PREF_TOP_LEVEL_NAME).append(">").append(
					escapeXML(entry.getEntryActivity().getTop()));
			buff.append("</").append(PREF_TOP_LEVEL_NAME).append(">\n");
			String secField = entry.getEntryActivity().getSecond();
			buff.append("<").append(PREF_SECOND_LEVEL_NAME).append(">").append(secField==null?"":escapeXML(secField));
			buff.append("</").append(PREF_SECOND_LEVEL_NAME).append(">\n");

			String taskField = entry.getEntryActivity().getThird();
			buff.append("<").append(PREF_THIRD_LEVEL_NAME).append(">").append(taskField ==null?"":escapeXML(taskField));
			buff.append("</").append(PREF_THIRD_LEVEL_NAME).append(">\n");
			buff.append("<RefId>").append(entry.getRefId()).append(
					"</RefId>\n");
			buff.append("<ParentId>").append(entry.getParentId()).append(
					"</ParentId>\n");
			// Times are written as epoch milliseconds; a missing end time is written as 0.
			buff.append("<StartTime>").append(entry.getStartTime().getTime())
					.append("</StartTime>\n");
			Long endTime = 0l;
			if (entry.getEndTime() != null) {
				endTime = entry.getEndTime().getTime();
			}
			buff.append("<EndTime>").append(endTime).append("</EndTime>\n"); 
			buff.append("<Minutes>").append(entry.getMinutes()).append(
					"</Minutes>\n");
			buff.append("<TrackActualTimes>").append(entry.isTrackActualTimes())
					.append("</TrackActualTimes>\n");
			// The rate comes from the entry's activity rather than a field of the entry itself.
			buff.append("<HourlyRate>").append(
					entry.getEntryActivity().getRate()).append(
					"</HourlyRate>\n");
			buff.append("<CreationDate>").append(
					entry.getCreationDate().getTime()).append(
					"</CreationDate>\n");
			buff.append("<LastModDate>").append(
					entry.getLastModDate().getTime()).append(
					"</LastModDate>\n");
			buff.append("</TimeEntry>\n");
		}

		buff.append("</TimeEntries>\n");
		return buff.toString();
	}

	/**
	 * save preferences and all items.
	 * 
	 * @return the preferences and items as xml
	 */
	public String prefsToXML(SharedPreferences prefs) {
		StringBuilder buff = new StringBuilder();
		buff.append("<Preferences>\n");
		buff.append("<Version>2</Version>\n");
		// Each preference is written with the same default used when reading it, so an unset value
		// is exported as that default rather than left out.
		buff.append("<").append(PREF_USE_ESTIMATED_EARNINGS).append(">")
				.append(prefs.getBoolean(PREF_USE_ESTIMATED_EARNINGS, false)).append(
						"</").append(PREF_USE_ESTIMATED_EARNINGS).append(">\n");
		buff.append("<").append(PREF_TOP_LEVEL_NAME).append(">").append(
				escapeXML(prefs.getString(PREF_TOP_LEVEL_NAME, "Client")))
				.append("</").append(PREF_TOP_LEVEL_NAME).append(">\n");
		buff.append("<").append(PREF_SECOND_LEVEL_NAME).append(">").append(
				escapeXML(prefs.getString(PREF_SECOND_LEVEL_NAME, "Job")))
				.append("</").append(PREF_SECOND_LEVEL_NAME).append(">\n");
		buff.append("<").append(PREF_THIRD_LEVEL_NAME).append(">").append(
				escapeXML(prefs.getString(PREF_THIRD_LEVEL_NAME, "Task"))).append(
				"</").append(PREF_THIRD_LEVEL_NAME).append(">\n");
		buff.append("<").append(PREF_ALLOW_OVERLAPS).append(">").append(
				prefs.getBoolean(PREF_ALLOW_OVERLAPS, false)).append("</")
				.append(PREF_ALLOW_OVERLAPS).append(">\n");

		buff.append("<").append(PREF_TRACK_TIME).append(">")
				.append(
						escapeXML(prefs.getString(PREF_TRACK_TIME,
								"1"))).append("</").append(
						PREF_TRACK_TIME).append(">\n");
		buff.append("<").append(PREF_ALLOW_NO_TIME_ENTRIES).append(">").append(
				prefs.getBoolean(PREF_ALLOW_NO_TIME_ENTRIES, false)).append("</")
				.append(PREF_ALLOW_NO_TIME_ENTRIES).append(">\n");
		buff.append("<").append(PREF_RESOLUTION).append(">").append(
				escapeXML(prefs.getString(PREF_RESOLUTION, "3"))).append(
				"</").append(PREF_RESOLUTION).append(">\n");
		buff.append("<").append(PREF_ACTIVITY_CHOOSER).append(">").append(
				escapeXML(prefs.getString(PREF_ACTIVITY_CHOOSER, "0")))
				.append("</").append(PREF_ACTIVITY_CHOOSER).append(">\n");
		buff.append("<").append(PREF_START_OF_WEEK).append(">").append(
				prefs.getString(PREF_START_OF_WEEK, "0"))
				.append("</").append(PREF_START_OF_WEEK).append(">\n");
		// The default theme is the numeric resource id of the dark style, written as a string.
		buff.append("<").append(PREF_USER_THEME).append(">").append(
				prefs.getString(PREF_USER_THEME, String.valueOf(R.style.DarkTheme)))
				.append("</").append(PREF_USER_THEME).append(">\n");
		

		
		buff.append("<Items>\n");
		// Items are written in tree order, but each TopLevelItem and SecondLevelItem element is
		// closed before its children, so parentage is known only from the order of the flat
		// sibling elements.
		Cursor c = mDAO.fetchAllTopLevelItems();

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				Item item = new Item();
				mDAO.populateTopLevelItemFromCursor(c, item);
				buff.append("<TopLevelItem>\n");
				buff.append("<Name>").append(escapeXML(item.getName())).append(
						"</Name>\n");
				buff.append("<HourlyRate>").append(
						item.getHourlyRate()).append("</HourlyRate>\n");
				// Creation and modification dates are optional here: an element is left out when
				// its date is null, unlike the entry export.
				if (item.getCreationDate() != null) {
					buff.append("<CreationDate>").append(
							item.getCreationDate().getTime()).append(
							"</CreationDate>\n");
				}
				if (item.getLastModDate() != null) {
					buff.append("<LastModDate>").append(
							item.getLastModDate().getTime()).append(
							"</LastModDate>\n");
				}
				buff.append("</TopLevelItem>\n");
				// One child query per parent item; each child cursor is closed inside its parent's
				// loop so no cursor stays open beyond that pass.
				Cursor c2 = mDAO.fetchAllSecondLevelItems(item.getId());

				if (c2.moveToFirst()) {
					while (!c2.isAfterLast()) {
						Item item2 = new Item();
						mDAO.populateSecondLevelItemFromCursor(c2, item2);
						buff.append("<SecondLevelItem>\n");
						buff.append("<Name>").append(
								escapeXML(item2.getName())).append("</Name>\n");
						buff.append("<HourlyRate>").append(
								item2.getHourlyRate()).append("</HourlyRate>\n");
						buff.append("<UseParentsRate>").append(
								item2.isUseParentHourlyRate()).append(
								"</UseParentsRate>\n");
						if (item2.getCreationDate() != null) {
							buff.append("<CreationDate>").append(
									item2.getCreationDate().getTime()).append(
									"</CreationDate>\n");
						}
						if (item2.getLastModDate() != null) {
							buff.append("<LastModDate>").append(
									item2.getLastModDate().getTime()).append(
									"</LastModDate>\n");
						}
						buff.append("</SecondLevelItem>\n");
						Cursor c3 = mDAO.fetchAllThirdLevelItems(item2.getId());

						if (c3.moveToFirst()) {
							while (!c3.isAfterLast()) {
								Item item3 = new Item();
								mDAO.populateThirdLevelItemFromCursor(c3, item3);
								buff.append("<ThirdLevelItem>\n");
								buff.append("<Name>").append(
										escapeXML(item3.getName())).append(
										"</Name>\n");
								buff.append("<HourlyRate>").append(
										item3.getHourlyRate()).append(
										"</HourlyRate>\n");
								buff.append("<UseParentsRate>").append(
										item3.isUseParentHourlyRate()).append(
										"</UseParentsRate>\n");
								if (item3.getCreationDate() != null) {
									buff.append("<CreationDate>").append(
											item3.getCreationDate().getTime())
											.append("</CreationDate>\n");
								}
								if (item3.getLastModDate() != null) {
									buff.append("<LastModDate>").append(
											item3.getLastModDate().getTime())
											.append("</LastModDate>\n");
								}
								buff.append("</ThirdLevelItem>\n");
								c3.moveToNext();
							}
						}
						c3.close();
						c2.moveToNext();
					}
				}
				c2.close();
				c.moveToNext();
			}
		}
		c.close();

		buff.append("</Items>\n");
		buff.append("</Preferences>");
		return buff.toString();
	}

	/**
	 * escapes the xml special characters in a text value
	 * @param s
	 * @return the escaped text
	 */
	private String escapeXML(String s) {
		// The ampersand must be replaced first; otherwise the entities added after it would be
		// escaped again, e.g. "<" would become "&amp;lt;". A null argument throws
		// NullPointerException on the first replace.
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("\"", "&quot;");
		s = s.replace("'", "&apos;");
		return s;
	}

	/**
	 * Returns true only if the whole file was parsed; missing files, parser setup errors, I/O
	 * failures and malformed XML are logged and give false.
	 */
	public boolean loadEntriesFromXml(String filename, SharedPreferences prefs) {
		/* Get a SAXParser from the SAXParserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handlers read localName, which parsers fill only with namespace processing on.
		spf.setNamespaceAware(true);
		try {

			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			// never load external entities
			xr.setEntityResolver(new EntityResolver() {
				// Any external entity or DTD reference resolves to empty input, so nothing outside
				// the given file is read during parsing.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			/*
			 * Create a new ContentHandler and apply it to the XML-Reader
			 */
			EntriesXMLHandler handler = new EntriesXMLHandler(prefs,
					ctx);
			xr.setContentHandler(handler);

			/* Parse the xml-data from the file. */
			FileReader reader = new FileReader(filename);
			try {
				xr.parse(new InputSource(reader));
			} finally {
				// Closed in finally so the file handle is released even when parsing throws.
				reader.close();
			}

			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			Log.w("MyTimeTracker", "SAXException : " + e.getLocalizedMessage());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same parsing setup as the entries import, with the preferences handler; unlike that method a
	 * SAXException is only printed, not sent to the Android log.
	 */
	public boolean loadPrefsFromXml(String filename, SharedPreferences prefs) {
		/* Get a SAXParser from the SAXParserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handlers read localName, which parsers fill only with namespace processing on.
		spf.setNamespaceAware(true);
		try {

			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			// never load external entities
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			/*
			 * Create a new ContentHandler and apply it to the XML-Reader
			 */
			PrefsXMLHandler handler = new PrefsXMLHandler(prefs, ctx);
			xr.setContentHandler(handler);

			/* Parse the xml-data from the file. */
			FileReader reader = new FileReader(filename);
			try {
				xr.parse(new InputSource(reader));
			} finally {
				reader.close();
			}

			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// DAO methods for item 

	/**
	 * Get all entries between the given dates.
	 * 
	 * @return list of the entries
	 */
	public List<TimeEntry> getAllEntries(Date start, Date end) {
		return mEntryDAO.fetchAllEntries(start, end);
	}

	public Item fetchTopLevelItem(long rowId) {
		// Returns null when no row matches; the cursor is closed in both cases.
		Cursor cur = mDAO.fetchTopLevelItem(rowId);
		Item item = null;
		if (cur.moveToFirst()) {
			item = new Item();
			mDAO.populateTopLevelItemFromCursor(cur, item);
		}
		cur.close();
		return item;
	}
	
	public Item fetchTopLevelItem(String name) {
		Cursor cur = mDAO.fetchTopLevelItem(name);
		Item item = null;
		if (cur.moveToFirst()) {
			item = new Item();
			mDAO.populateTopLevelItemFromCursor(cur, item);
		}
		cur.close();
		return item;
	}

	public Item fetchSecondLevelItem(long id) {

		Cursor cur = mDAO.fetchSecondLevelItem(id);
		Item item = null;
		if (cur.moveToFirst()) {
			item = new Item();
			mDAO.populateSecondLevelItemFromCursor(cur, item);
		}
		cur.close();
		return item;
	}
	
	public Item fetchSecondLevelItem(String name) {

		Cursor cur = mDAO.fetchSecondLevelItem(name);
		Item item = null;
		if (cur.moveToFirst()) {
			item = new Item();
			mDAO.populateSecondLevelItemFromCursor(cur, item);
		}
		cur.close();
		return item;
	}

	public Item fetchThirdLevelItem(long id) {
		Cursor cur = mDAO.fetchThirdLevelItem(id);
		Item item = null;
		if (cur.moveToFirst()) {
			item = new Item();
			mDAO.populateThirdLevelItemFromCursor(cur, item);
		}
		cur.close();
		return item;
	}

	public List<Item> fetchAllTopLevelItems() {

		List<Item> items = new ArrayList<Item>();
		// moveToFirst's result is not checked here; on an empty cursor isAfterLast is already
		// true, so the loop does not run and an empty list is returned.
		Cursor cur = mDAO.fetchAllTopLevelItems();
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			Item item = new Item();
			mDAO.populateTopLevelItemFromCursor(cur, item);
			items.add(item);
			cur.moveToNext();
		}
		cur.close();
		return items;
	}

	public List<Item> fetchAllSecondLevelItemsForParent(long id) {

		List<Item> items = new ArrayList<Item>();
		Cursor cur = mDAO.fetchAllSecondLevelItems(id);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			Item item = new Item();
			mDAO.populateSecondLevelItemFromCursor(cur, item);
			items.add(item);
			cur.moveToNext();
		}
		cur.close();
		return items;
	}

	public List<Item> fetchAllThirdLevelItemsForParent(long id) {

		List<Item> items = new ArrayList<Item>();
		Cursor cur = mDAO.fetchAllThirdLevelItems(id);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			Item item = new Item();
			mDAO.populateThirdLevelItemFromCursor(cur, item);
			items.add(item);
			cur.moveToNext();
		}
		cur.close();
		return items;
	}

	public long createItem(Item item) {
		// Type codes map 1 to top, 2 to second, 3 to third level; any other value throws an
		// unchecked exception instead of returning an error code.
		switch (item.getType()) {
		case 1:
			return createTopLevelItem(item);
		case 2:
			return createSecondLevelItem(item);
		case 3:
			return createThirdLevelItem(item);
		default:
			throw new RuntimeException("Unknown item type");
		}
	}

	public long createTopLevelItem(Item item) {
		return mDAO.createCust(item);
	}

	public long createSecondLevelItem(Item item) {
		return mDAO.createJob(item);
	}

	public long createThirdLevelItem(Item item) {
		return mDAO.createTask(item);
	}

	public boolean deleteItem(Item item) {
		switch (item.getType()) {
		case 1:
			return deleteTopLevelItem(item.getId());
		case 2:
			return deleteSecondLevelItem(item.getId());
		case 3:
			return deleteThirdLevelItem(item.getId());
		default:
			throw new RuntimeException("Unknown item type");
		}
	}

	public boolean deleteTopLevelItem(long rowId) {
		// Cascades downward: every second-level child, and through it every third-level
		// grandchild, is deleted before the top-level row. The result reflects only the last
		// delete, of the row itself.
		List<Item> items = fetchAllSecondLevelItemsForParent(rowId);

		for (Item item : items) {
			deleteSecondLevelItem(item.getId());
		}
		return mDAO.deleteTopLevelItem(rowId);
	}

	public boolean deleteSecondLevelItem(long rowId) {
		// Child rows go first, but their individual results are not checked.
		List<Item> items = fetchAllThirdLevelItemsForParent(rowId);

		for (Item item : items) {
			deleteThirdLevelItem(item.getId());
		}
		return mDAO.deleteSecondLevelItem(rowId);
	}

	public boolean deleteThirdLevelItem(long rowId) {
		return mDAO.deleteThirdLevelItem(rowId);
	}

	public boolean updateItem(Item item) {
		switch (item.getType()) {
		case 1:
			return updateTopLevelItem(item);
		case 2:
			return updateSecondLevelItem(item);
		case 3:
			return updateThirdLevelItem(item);
		default:
			throw new RuntimeException("Unknown item type");
		}
	}

	public boolean updateTopLevelItem(Item item) {
		return mDAO.updateCust(item);
	}

	public boolean updateSecondLevelItem(Item item) {
		return mDAO.updateJob(item);
	}

	public boolean updateThirdLevelItem(Item item) {
		return mDAO.updateTask(item);
	}

	/**
	 * Thin pass-throughs to the entry DAO; unlike saveTimeEntry they skip the overlap check, the
	 * preferences and the splitting.
	 */
	public TimeEntry fetchEntry(long id) {
		return mEntryDAO.fetchEntry(id);
	}

	public List<TimeEntry> fetchAllActiveEntries() {
		return mEntryDAO.fetchAllActiveEntries();
	}

	public long createEntry(TimeEntry entry) {
		return mEntryDAO.createEntry(entry);
	}

	public boolean deleteEntry(long rowId) {
		return mEntryDAO.deleteEntry(rowId);
	}
	
	public boolean deleteAllEntries() {
		return mEntryDAO.deleteAllEntries();
	}

	public boolean updateEntry(TimeEntry entry) {
		return mEntryDAO.updateEntry(entry);
	}

	/**
	 * Delegates to the entry DAO for the range given by the two calendars.
	 */
	public int getMinutesWorked(Calendar start, Calendar end) {
		return mEntryDAO.getMinutesWorked(start,end);
	}

}
