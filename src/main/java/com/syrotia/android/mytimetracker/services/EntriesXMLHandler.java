/*
 * Rebuilds time entries from an XML export through SAX callbacks and saves them with
 * TimeTrackerHelper. startElement records the tag, empties the text buffer and opens a fresh
 * TimeEntry and EntryActivity for each TimeEntry element. characters fills fields of the open
 * entry, or outside an entry reads the header values EntryCount and Version. endElement attaches
 * the activity and queues the entry, and when TimeEntries closes the queued entries are saved only
 * if their number equals EntryCount. Version must come before the entries because it decides how
 * Hours and TrackActualTimes are read.
 */
package com.syrotia.android.mytimetracker.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.TimeEntry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class EntriesXMLHandler extends DefaultHandler {

	/**
	 * Created when TimeEntries opens, so endElement needs that element to have started first.
	 */
	private List<TimeEntry> entries;
	private TimeEntry currentEntry;
	private EntryActivity currentActivity;
	private String currentTag;
	private String currentText;
	/**
	 * Routes text either to entry fields or to the header fields.
	 */
	private boolean inEntry = false;
	/**
	 * Stays 0 until EntryCount is read, so without that element only an empty list would be saved.
	 */
	private int entryExpectedCount = 0;
	private int version = 1;

	private SharedPreferences prefs;
	private final TimeTrackerHelper mHelper;

	public EntriesXMLHandler(SharedPreferences prefs, Context ctx) {
		this.prefs = prefs;
		mHelper = new TimeTrackerHelper(ctx);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		localName = localName.trim();
		Log.i("XML", localName);
		if ("TimeEntries".equals(localName)) {
			// All or nothing: for example, EntryCount 3 with only 2 TimeEntry elements saves none
			// of them.
			if (entries.size() == entryExpectedCount) {
				for (TimeEntry te : entries) {
					long id = mHelper.createEntry(te);
					// An entry without an end time gets its new row id stored under CurrentId;
					// with several such entries the last one saved wins.
					if (te.getEndTime() == null) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putLong("CurrentId", id);
						edit.apply();
					}
					Log.i("Entries", id + "");
				}
			}
		}
		if ("TimeEntry".equals(localName)) {
			// The activity is filled separately in characters and joined to its entry only here.
			currentEntry.setEntryActivity(currentActivity);
			entries.add(currentEntry);
			currentEntry = null;
			inEntry = false;
		}
		// With no current tag, whitespace between elements matches no field in characters.
		currentTag = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Cuts this call's slice, start to start+length, out of the whole buffer.
		String currentVal = new String(ch).substring(start, length + start);
		// SAX may deliver one text node over several calls, so values are read from all the text
		// of the element so far. startElement seeds it with "".
		currentText += currentVal;

		Log.i("XML", currentVal);
		if (inEntry) {
			if ("TopLevelName".equals(currentTag)) {
				// Name parts are appended piece by piece onto the empty strings set in
				// startElement, while numeric fields are parsed again from currentText.
				currentActivity.setTop(currentActivity.getTop() + currentVal);
			} else if ("SecondLevelName".equals(currentTag)) {
				currentActivity.setSecond(currentActivity.getSecond()
						+ currentVal);
			} else if ("ThirdLevelName".equals(currentTag)) {
				currentActivity.setThird(currentActivity.getThird()
						+ currentVal);
			} else if ("RefId".equals(currentTag)) {
				currentEntry.setRefId(Long.parseLong(currentText));
			} else if ("ParentId".equals(currentTag)) {
				currentEntry.setParentId(Long.parseLong(currentText));
			} else if ("EndTime".equals(currentTag)) {
				// "0" marks an entry with no end time.
				if ("0".equals(currentText)) {
					currentEntry.setEndTime(null);
				} else {
					currentEntry.setEndTime(new Date(Long.parseLong(currentText)));
				}
			} else if ("StartTime".equals(currentTag)) {
				currentEntry.setStartTime(new Date(Long.parseLong(currentText)));
			} else if ("Hours".equals(currentTag)) {
				// Version 1 files hold hours as a decimal, scaled by BIG_DEC_60 and truncated to
				// int; later files hold minutes under this tag, cut to whole minutes, e.g. "90.7"
				// becomes 90.
				if (this.version <= 1) {
					BigDecimal t = new BigDecimal(currentText);
					int val = t.multiply(TimeTrackerHelper.BIG_DEC_60).intValue();
					currentEntry.setMinutes(val);
				} else {
					currentEntry.setMinutes((int) Double.parseDouble(currentText));
				}
			} else if ("Minutes".equals(currentTag)) {
				currentEntry.setMinutes((int) Double.parseDouble(currentText));
			} else if ("TrackActualTimes".equals(currentTag)) {
				currentEntry.setTrackActualTimes(Boolean.parseBoolean(currentText));
			} else if ("HourlyRate".equals(currentTag)) {
				// A rate that is not a number becomes zero instead of stopping the import.
				try {
					currentActivity.setRate(new BigDecimal(currentText.trim()));
				} catch (NumberFormatException ex) {
					Log.w("My Time Tracker", "Unable to parse hourly rate of : '"
							+ currentText + "'");
					currentActivity.setRate(BigDecimal.ZERO);
				}

			} else if ("CreationDate".equals(currentTag)) {
				// Dates that are not numbers are left null.
				try {
					currentEntry.setCreationDate(new Date(Long
							.parseLong(currentText)));
				} catch (NumberFormatException e) {
					currentEntry.setCreationDate(null);
				}
			} else if ("LastModDate".equals(currentTag)) {
				try {
					currentEntry.setLastModDate(new Date(Long
							.parseLong(currentText)));
				} catch (NumberFormatException e) {
					currentEntry.setLastModDate(null);
				}
			}
		} else {
			if ("EntryCount".equals(currentTag)) {
				entryExpectedCount = Integer.parseInt(currentText);
			} else if ("Version".equals(currentTag)) {
				version = Integer.parseInt(currentText);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		localName = localName.trim();
		Log.i("XML", localName);
		currentTag = localName;
		currentText = "";
		if ("TimeEntries".equals(localName)) {
			entries = new ArrayList<TimeEntry>();
		}
		if ("TimeEntry".equals(localName)) {
			inEntry = true;
			currentEntry = new TimeEntry();
			currentActivity = new EntryActivity("", "", "", BigDecimal.ZERO);
			// Entries from files before version 2 are marked as tracking actual times; later files
			// carry TrackActualTimes with each entry.
			if (this.version < 2) currentEntry.setTrackActualTimes(true);
		}
	}
}
