/*
 * Restores settings and a three-level item tree from an XML export through SAX callbacks.
 * startDocument opens one SharedPreferences editor, characters fills it while inside Preferences,
 * and endElement commits it when Preferences closes. Inside Items, startElement creates an Item
 * for each level and links it to the id of the latest item one level up; characters fills the item
 * of the current level, and endElement saves it through TimeTrackerHelper. A child gets its
 * parent's id only if the parent element closed before the child element opened.
 */
package com.syrotia.android.mytimetracker.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrotia.android.mytimetracker.entities.Item;

import java.math.BigDecimal;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PrefsXMLHandler extends DefaultHandler {

	private Item currentTop;
	private Item currentSecond;
	private Item currentThird;
	private Item item;

	private String currentTag;
	private String currentText;
	private boolean inPrefs = false;
	private boolean inItems = false;
	private int version = 1;
	private int currentLevel;

	private SharedPreferences prefs;
	/**
	 * Opened in startDocument and committed only when Preferences ends.
	 */
	private SharedPreferences.Editor editor;

	private final TimeTrackerHelper mHelper;

	public PrefsXMLHandler(SharedPreferences prefs, Context ctx) {
		this.prefs = prefs;
		mHelper = new TimeTrackerHelper(ctx);
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		editor = prefs.edit();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		localName = localName.trim();
		Log.i("XML", localName);
		if ("Preferences".equals(localName)) {
			// Writes all preference values at once, synchronously.
			editor.commit();
			inPrefs = false;
			inItems = false;
		} else if ("Items".equals(localName)) {
			inItems = false;
		} else if ("TopLevelItem".equals(localName)) {
			// The returned id is kept so following SecondLevelItem elements take it as their
			// parent id.
			currentTop.setId(mHelper.createTopLevelItem(currentTop));
		} else if ("SecondLevelItem".equals(localName)) {
			currentSecond.setId(mHelper.createSecondLevelItem(currentSecond));
		} else if ("ThirdLevelItem".equals(localName)) {
			// The id is not kept here because no lower level reads it.
			mHelper.createThirdLevelItem(currentThird);
		}
		currentTag = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String currentVal = new String(ch).substring(start, length + start);
		// Appended because the text may arrive in several pieces, as item names do, so values are
		// read from all the text of the element so far.
		currentText += currentVal;

		Log.i("XML", currentVal);
		// The tag name is the key; Version is only read, three flags are stored as booleans and
		// all other tags as strings.
		if (inPrefs) {
			if (currentTag != null) {
				if ("Version".equals(currentTag)) {
					this.version = Integer.parseInt(currentText);
				} else if ("ShowEstimatedEarnings".equals(currentTag)
						|| "AllowOverlappingEntries".equals(currentTag)
						|| "AllowNoTimeEntries".equals(currentTag)) {
					// Each text piece rewrites the key with the longer text so far, so the last
					// call leaves the full value.
					editor.putBoolean(currentTag,
							Boolean.parseBoolean(currentText));
				} else {
					editor.putString(currentTag, currentText);
				}
			}
		} else if (inItems) {

			// currentLevel keeps the most recently opened item level, so text after that item has
			// closed still goes to it.
			switch (currentLevel) {
			case 1:
				item = currentTop;
				break;
			case 2:
				item = currentSecond;
				break;
			case 3:
				item = currentThird;
				break;
			}
			if ("Name".equals(currentTag)) {
				// Pieces are appended onto the empty name set in startElement.
				item.setName(item.getName() + currentVal);
			} else if ("HourlyRate".equals(currentTag)) {
				try {
					item.setHourlyRate(new BigDecimal(currentText.trim()));
				} catch (NumberFormatException e) {
					Log.w("My Time Tracker", "Unknown hourly rate of : '"
							+ currentText + "'");
					item.setHourlyRate(BigDecimal.ZERO);
				}

			} else if ("UseParentsRate".equals(currentTag)) {
				item.setUseParentHourlyRate(Boolean.parseBoolean(currentText));
			} else if ("CreationDate".equals(currentTag)) {
				item.setCreationDate(new Date(Long.parseLong(currentText)));
			} else if ("LastModDate".equals(currentTag)) {
				item.setLastModDate(new Date(Long.parseLong(currentText)));
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		localName = localName.trim();
		Log.i("XML", localName);
		if ("Preferences".equals(localName)) {
			inPrefs = true;
		} else if ("Items".equals(localName)) {
			inPrefs = false;
			inItems = true;
			// Version must appear inside Preferences before Items; a version 1 file gets
			// PrefTrackTimeInManualEntries set to "1".
			if (this.version == 1) editor.putString("PrefTrackTimeInManualEntries", "1");
		} else if (inPrefs || inItems) {
			currentTag = localName;
			currentText = "";
			if (inItems) {
				if ("TopLevelItem".equals(currentTag)) {
					currentTop = new Item();
					currentTop.setName("");
					currentLevel = 1;
				} else if ("SecondLevelItem".equals(currentTag)) {
					currentSecond = new Item();
					currentSecond.setName("");
					currentSecond.setParentId(currentTop.getId());
					currentLevel = 2;
				} else if ("ThirdLevelItem".equals(currentTag)) {
					currentThird = new Item();
					currentThird.setName("");
					currentThird.setParentId(currentSecond.getId());
					currentLevel = 3;
				}
			}
		}
	}
}
