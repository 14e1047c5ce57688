/*
 * A settings screen for the time tracker, built from a preference layout. It lets the user rename
 * three level labels or reset them to defaults, export or import entries and prefs as XML files in
 * a fixed folder on external storage, and delete entries, activities or both. Import and export
 * clicks pass through checkStoragePermission, which runs the matching export or import method only
 * when write permission is already held. Those methods hand the file path or XML text to
 * TimeTrackerHelper. All listeners use the helper, the SharedPreferences and the level preferences
 * that onCreate sets up, so they rely on onCreate having run first.
 */
package com.syrotia.android.mytimetracker.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast

import com.syrotia.android.mytimetracker.R
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

@Suppress("DEPRECATION")
class TimeTrackerPreferencesActivity : PreferenceActivity() {

    /**
     * Set once in onCreate and used with !! from then on, so every member below assumes onCreate
     * has already run.
     */
    private var myContext: Context? = null
    private var mHelper: TimeTrackerHelper? = null
    private var managePref: Preference? = null
    private var topLevelPref: EditTextPreference? = null
    private var secondLevelPref: EditTextPreference? = null
    private var thirdLevelPref: EditTextPreference? = null
    private var prefs: SharedPreferences? = null
    /**
     * Read in onCreate but read again at each import, so a change to the setting made on this
     * screen still takes effect.
     */
    private var importDeleteFirst: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myContext = this
        // Every delete, import and export on this screen goes through this one helper.
        mHelper = TimeTrackerHelper(myContext!!)
        prefs = PreferenceManager.getDefaultSharedPreferences(myContext)

        // The findPreference lookups below depend on these keys existing in the loaded layout; the
        // cast lookups throw if a key is missing or has another type.
        addPreferencesFromResource(R.layout.preferences)

        managePref = findPreference("manageCodesPref")
        val themePref = findPreference("UserPreferredTheme") as ListPreference
        // Replaced at runtime, so the stored theme value is always the string "Dark" or "Light".
        themePref.entryValues = arrayOf<CharSequence>("Dark", "Light")
        topLevelPref = findPreference("TopLevelName") as EditTextPreference
        secondLevelPref = findPreference("SecondLevelName") as EditTextPreference
        thirdLevelPref = findPreference("ThirdLevelName") as EditTextPreference
        importDeleteFirst = prefs!!.getBoolean("importDeleteFirst", false)
        val defaultLevelsPref = findPreference("defaultLevelsPref")
        val exportPref = findPreference("exportPref")
        val importPref = findPreference("importPref")
        val exportEntries = findPreference("exportEntries")
        val importEntries = findPreference("importEntries")
        val exportAll = findPreference("exportAll")
        val importAll = findPreference("importAll")
        val deleteActivities = findPreference("deleteActivities")
        val deleteEntries = findPreference("deleteEntries")
        val deleteAll = findPreference("deleteAll")

        // Returning true marks the click as handled; the actual work is left to
        // checkStoragePermission.
        exportPref.setOnPreferenceClickListener {
            checkStoragePermission { exportPrefs() }
            true
        }

        importPref.setOnPreferenceClickListener {
            checkStoragePermission { importPrefs() }
            true
        }

        exportEntries.setOnPreferenceClickListener {
            checkStoragePermission { exportEntries() }
            true
        }

        importEntries.setOnPreferenceClickListener {
            checkStoragePermission { importEntries() }
            true
        }

        exportAll.setOnPreferenceClickListener {
            checkStoragePermission {
                // Entries are written before prefs; each write shows its own toast.
                exportEntries()
                exportPrefs()
            }
            true
        }

        importAll.setOnPreferenceClickListener {
            checkStoragePermission {
                // importPrefs ends by finishing and restarting the activity, but finish does not
                // stop this lambda, so importEntries still runs right after it.
                importPrefs()
                importEntries()
            }
            true
        }

        deleteActivities.setOnPreferenceClickListener {
            mHelper!!.deleteAllActivities(prefs)
            true
        }

        deleteEntries.setOnPreferenceClickListener {
            deleteEntries()
            true
        }

        deleteAll.setOnPreferenceClickListener {
            // Entries are deleted before activities, and each step reads the same shared prefs.
            deleteEntries()
            mHelper!!.deleteAllActivities(prefs)
            true
        }

        defaultLevelsPref.setOnPreferenceClickListener {
            // Setting text this way stores the value but does not call the change listeners below,
            // so the summaries are refreshed by hand on the next line.
            topLevelPref!!.text = this.getString(R.string.levelOneDefault)
            secondLevelPref!!.text = this.getString(R.string.levelTwoDefault)
            thirdLevelPref!!.text = this.getString(R.string.levelThreeDefault)
            changeSummaries(topLevelPref!!.text, secondLevelPref!!.text, thirdLevelPref!!.text)
            true
        }

        // Shows the stored label names when the screen first opens.
        changeSummaries(topLevelPref!!.text, secondLevelPref!!.text, thirdLevelPref!!.text)

        // The listener runs before the new value is stored, so the edited level is taken from the
        // argument and the other two from their current text. Returning true accepts and saves the
        // change.
        topLevelPref!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newTopValue ->
            changeSummaries(newTopValue as String, secondLevelPref!!.text, thirdLevelPref!!.text)
            true
        }

        secondLevelPref!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newSecondValue ->
            changeSummaries(topLevelPref!!.text, newSecondValue as String, thirdLevelPref!!.text)
            true
        }

        thirdLevelPref!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newThirdValue ->
            changeSummaries(topLevelPref!!.text, secondLevelPref!!.text, newThirdValue as String)
            true
        }

        // Returning false leaves the click unhandled, so the preference's default click handling
        // still runs after the activity is launched.
        managePref!!.setOnPreferenceClickListener {
            manageItems()
            false
        }

    }

    /**
     * Runs action only when permission is already granted. On a first attempt the system dialog is
     * shown and action does not run, so the user taps again after granting. After a refusal only
     * the toast appears.
     */
    fun checkStoragePermission(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After a refusal, ask the user to enable the permission; otherwise request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText(this, "Please enable storage permission to import/export", Toast.LENGTH_LONG).show()

            } else {

                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_STORAGE)
            }
        } else {
            action.invoke()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Only the storage request code is matched; any other code falls through with no effect.
        when (requestCode) {
            PERMISSIONS_REQUEST_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                }
                return
            }
        }
    }

    protected fun deleteEntries() {
        mHelper!!.deleteAllEntries()
        val editor = prefs!!.edit()
        // Drops the stored count, so later reads of CurrentIdCount get their default. commit
        // writes synchronously before the toast.
        editor.remove("CurrentIdCount")
        editor.commit()
        Toast.makeText(this, "All entries have been deleted successfully", Toast.LENGTH_SHORT).show()
    }

    protected fun exportEntries() {
        // With root "/sdcard" the file becomes "/sdcard/myTimeTracker/export/entries.xml".
        val root = Environment.getExternalStorageDirectory().toString()
        val appDirectoryName = "/myTimeTracker/export"
        val fileName = "/entries.xml"

        val exportFile = File(root + appDirectoryName + fileName) // the File to save to
        val parent = exportFile.parentFile // Gets the parent File of exportFile
        // If parent does not exist then make it including any necessary but nonexistent ancestor files. Returns true if it was successful
        if (!parent.exists()) parent.mkdirs()

        // The whole XML string is built in memory before the file is opened.
        val exportXmlString = mHelper!!.entriesToXML(null, null)

        try {
            // FileWriter truncates an existing file, so each export replaces the previous
            // entries.xml.
            val writer = BufferedWriter(FileWriter(exportFile))
            // A failed write goes to the catch below, so no success is shown for it.
            try {
                writer.write(exportXmlString)
            } finally {
                // Closing flushes the buffer, so an error while flushing also reaches the catch.
                writer.close()
            }
            Toast.makeText(this, "Entries have been exported successfully", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Sorry, My Time Tracker has run into issues exporting entries.  Please contact the devs.", Toast.LENGTH_SHORT).show()
        }

    }

    internal fun importEntries() {

        // Deleting first makes the import replace existing entries instead of adding to them.
        importDeleteFirst = prefs!!.getBoolean("importDeleteFirst", false)
        if (importDeleteFirst) {
            deleteEntries()
        }

        val root = Environment.getExternalStorageDirectory().toString()
        val appDirectoryName = "/myTimeTracker/export"
        val fileName = "/entries.xml"

        val filePath = root + appDirectoryName + fileName
        // The same path that exportEntries writes, so an import reads back the last export.
        val success = mHelper!!.loadEntriesFromXml(filePath, prefs)
        val toastString: String
        if (success) {
            toastString = "Entries have been imported successfully"
        } else {
            toastString = "Sorry, My Time Tracker has run into issues importing entries.  Please contact the devs."
        }

        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show()
    }

    internal fun importPrefs() {

        importDeleteFirst = prefs!!.getBoolean("importDeleteFirst", false)
        if (importDeleteFirst) {
            // Same rule as for entries: activities are cleared before the prefs file is loaded.
            mHelper!!.deleteAllActivities(prefs)
        }

        val root = Environment.getExternalStorageDirectory().toString()
        val appDirectoryName = "/myTimeTracker/export"
        val fileName = "/prefs.xml"
        val filePath = root + appDirectoryName + fileName
        // Shares the folder with entries but reads prefs.xml, the file exportPrefs writes.
        val success = mHelper!!.loadPrefsFromXml(filePath, prefs)
        val toastString: String
        if (success) {
            toastString = "Prefs have been imported successfully"
        } else {
            toastString = "Sorry, My Time Tracker has run into issues importing prefs.  Please contact the devs."
        }

        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show()
        // Runs on both success and failure, so the screen is rebuilt from whatever prefs are now
        // stored.
        restartActivity()

    }

    private fun restartActivity() {
        // Reuses the launching intent, so the new instance opens the same screen with fresh
        // values.
        val intent = intent
        finish()
        startActivity(intent)
    }

    internal fun exportPrefs() {
        val root = Environment.getExternalStorageDirectory().toString()
        val appDirectoryName = "/myTimeTracker/export"
        val fileName = "/prefs.xml"

        val exportFile = File(root + appDirectoryName + fileName) // the File to save to
        val parent = exportFile.parentFile // Gets the parent File of exportFile
        // If parent does not exist then make it including any necessary but nonexistent ancestor files. Returns true if it was successful
        if (!parent.exists()) parent.mkdirs()

        // Built from the current shared prefs, so the file reflects any edits made on this screen.
        val exportXmlString = mHelper!!.prefsToXML(prefs)

        try {
            val writer = BufferedWriter(FileWriter(exportFile))
            // A failed write goes to the catch below, so no success is shown for it.
            try {
                writer.write(exportXmlString)
            } finally {
                writer.close()
            }
            Toast.makeText(this, "Prefs have been exported successfully", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Sorry, My Time Tracker has run into issues exporting prefs.  Please contact the devs.", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * With "Project", "Task" and "Step", the manage summary reads "Add or change Project, Task,
     * and Step items." and the first level reads "Currently: Project".
     */
    private fun changeSummaries(top: String, second: String, third: String) {

        val managePrefSummary = "Add or change $top, $second, and $third items."
        val topLevelSummary = "Currently: $top"
        val secondLevelSummary = "Currently: $second"
        val thirdLevelSummary = "Currently: $third"

        managePref!!.summary = managePrefSummary
        topLevelPref!!.summary = topLevelSummary
        secondLevelPref!!.summary = secondLevelSummary
        thirdLevelPref!!.summary = thirdLevelSummary
    }

    private fun manageItems() {
        val myIntent = Intent(this, ManageItemsActivity::class.java)
        startActivity(myIntent)
    }

    companion object {
        private val ACTIVITY_MANAGE = 1
        /**
         * Matched in onRequestPermissionsResult to recognise the storage request.
         */
        private var PERMISSIONS_REQUEST_STORAGE = 1209
    }

}
