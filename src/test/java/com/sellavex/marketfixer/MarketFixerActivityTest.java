/*
 * Drives MarketFixerActivity through Robolectric as a user would. Each test installs packages into
 * the shadow package manager, writes a store database into a temp folder and saves its path under
 * PATH_V2, then starts the activity. It clicks controls and dialog buttons, and checks the status
 * line, listItems, rows, dialogs and database rows. await() idles the main looper until execTask
 * finishes, so each check sees the task's result. The store page checks are answered by a
 * StoreStub server started with the list of published ids.
 */
package com.sellavex.marketfixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import store.StoreStub;

/**
 * The jobs of the app, each run as a user would: the activity started, a control touched, the
 * status, list, dialogs and files read. Root commands run through the machine's su on temp paths.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketFixerActivityTest {
	/**
	 * A new folder for each test holds the fake apk files, data folders and store databases, so no
	 * test sees another's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MarketFixerActivity a;
	/**
	 * Uses the same preference file name as the activity, so a path written here is the path the
	 * activity reads.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Const.WORK_FILE_DIR is fixed when Const first loads; its parent must exist in every test
		new File(Const.WORK_FILE_DIR).getParentFile().mkdirs();
		// Mounted by default; storeCheckNeedsSdCardAndNetwork removes it and mounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MARKET_FIXER_PREF_V1", 0);
	}

	/**
	 * The versionCode 7 and versionName "7.0" set here are the values btnBlah shows in toasts for
	 * the store package. sourceDir and dataDir are real temp files, so the removal test can check
	 * that both are deleted.
	 */
	ApplicationInfo install(String pkg, CharSequence label) throws IOException {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = 7;
		pi.versionName = "7.0";
		ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.sourceDir = tmp.newFile(pkg + ".apk").getPath();
		ai.dataDir = tmp.newFolder(pkg).getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return ai;
	}

	/** A store database in the temp folder, chosen as the market path; its name picks the form. */
	File storeDb(String name, String... pkgs) {
		File f = new File(tmp.getRoot(), name);
		// A DB_FILE1 database gets the two tables assets and asset_versions, and any other name
		// gets one ownership table, each table holding one row per package.
		boolean form1 = name.equals(Const.DB_FILE1);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		for (String table : form1 ? new String[] {"assets", "asset_versions"} : new String[] {"ownership"}) {
			db.execSQL("CREATE TABLE " + table + " (" + column(f) + " TEXT)");
			for (String pkg : pkgs) {
				ContentValues v = new ContentValues();
				v.put(column(f), pkg);
				db.insert(table, null, v);
			}
		}
		db.close();
		// commit() writes synchronously, so the activity reads the new path as soon as it starts.
		prefs.edit().putString("PATH_V2", f.getPath()).commit();
		return f;
	}

	static String column(File db) {
		// PACKAGE for the DB_FILE1 form and doc_id for the other form, matching the column each
		// form is queried by.
		return db.getName().equals(Const.DB_FILE1) ? "PACKAGE" : "doc_id";
	}

	static List<String> packages(File db, String table) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.query(table, new String[] {column(db)}, null, null, null, null, null);
		List<String> found = new ArrayList<String>();
		while (c.moveToNext()) {
			found.add(c.getString(0));
		}
		c.close();
		d.close();
		return found;
	}

	/**
	 * Without the install the store package is absent, which startChecksRootAndStoreApp relies on
	 * for the missing-store status. await() waits for the CheckSUTask started in onCreate.
	 */
	void start(boolean withStore) throws IOException {
		if (withStore) {
			install(Const.MARKET_PACKAGE, "Store");
		}
		a = Robolectric.setupActivity(MarketFixerActivity.class);
		await();
	}

	/** Lets the running task finish, with its progress and result handed to the main thread. */
	void await() {
		// The 30-second cap keeps a task that never finishes from hanging the run. The loop reads
		// a.execTask on every pass, so it follows whichever task the last action started.
		long end = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (a.execTask.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end);
		// One more idle runs any messages posted while the task was finishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		// Clicks that start no task leave execTask on a finished task, so await() returns after
		// one idle.
		a.findViewById(id).performClick();
		await();
	}

	void answer(int button) {
		// Presses a button in the most recently shown dialog, for example OK in the confirmation
		// that a button opened.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		await();
	}

	void loadAll() {
		// Opens confirmation dialog 4, and its OK starts the load of every installed app named in
		// the database.
		click(R.id.btnLoadDBToAppNoCheck);
		answer(R.id.btnMsgOk);
	}

	View row(int position) {
		// The idle lets the ListView lay out its rows, so getChildAt finds them. position is the
		// index of a visible child.
		shadowOf(Looper.getMainLooper()).idle();
		return a.lvAppList.getChildAt(position);
	}

	List<String> labels() {
		List<String> labels = new ArrayList<String>();
		for (ListItem li : a.listItems) {
			labels.add(li.getDisplayName());
		}
		return labels;
	}

	String status() {
		return a.lblStatus.getText().toString();
	}

	String text(int id, Object... args) {
		return a.getString(id, args);
	}

	@Test
	public void startChecksRootAndStoreApp() throws IOException {
		start(false);
		assertEquals(text(R.string.su_market_missing), status());
		assertFalse(a.findViewById(R.id.btnLoadDBToApp).isEnabled());
		// A second activity with the store installed reports su_ok and enables the controls.
		start(true);
		assertEquals(text(R.string.su_ok), status());
		assertTrue(a.findViewById(R.id.btnLoadDBToApp).isEnabled() && a.lvAppList.isEnabled());
		for (int id : StatedAsyncTask.CONTROLS) {
			// Non-button controls pass through the first test, so only buttons must have non-empty
			// text.
			assertTrue(!(a.findViewById(id) instanceof Button) || ((Button) a.findViewById(id)).getText().length() > 0);
		}
		assertEquals(View.GONE, a.vHeader.getVisibility());
	}

	@Test
	public void loadAllListsInstalledAppsByLabel() throws IOException {
		install("a.pkg", "zeta");
		install("b.pkg", new SpannableString("Alpha")); // a styled label
		// absent.pkg isn't installed, so the list holds two rows and the status count is 2.
		storeDb(Const.DB_FILE2, "a.pkg", "b.pkg", "absent.pkg");
		start(true);
		click(R.id.btnLoadDBToAppNoCheck);
		// Cancel runs nothing, so the status stays su_ok.
		answer(R.id.btnMsgCancel);
		assertEquals(text(R.string.su_ok), status());
		loadAll();
		assertEquals(Arrays.asList("Alpha", "zeta"), labels());
		assertEquals(text(R.string.load_complete_load_all, 2), status());
		assertEquals(View.VISIBLE, a.vHeader.getVisibility());
	}

	@Test
	public void storeCheckListsAppsWhoseStorePageIsGone() throws Exception {
		install("pub.pkg", "Published");
		install("gone.pkg", "Withdrawn");
		storeDb(Const.DB_FILE2, "pub.pkg", "gone.pkg", "absent.pkg");
		start(true);
		// Only pub.pkg gets 200, so gone.pkg's 404 puts "Withdrawn" in the list. absent.pkg isn't
		// installed and isn't listed. The status arguments 3 and 1 match the three database rows
		// and the one app listed.
		StoreStub store = new StoreStub("pub.pkg");
		try {
			click(R.id.btnLoadDBToApp);
		} finally {
			store.stop();
		}
		assertEquals(Arrays.asList("Withdrawn"), labels());
		assertEquals(text(R.string.load_complete_found_problem, 3, 1), status());
		store = new StoreStub("pub.pkg", "gone.pkg");
		try {
			click(R.id.btnLoadDBToApp);
		} finally {
			store.stop();
		}
		assertEquals(text(R.string.load_complete_no_problem, 3), status());
		// With no server running the check can't connect, and the status adds detail after the
		// failure text.
		click(R.id.btnLoadDBToApp);
		String fail = text(R.string.load_fail_connection_problem);
		assertTrue(status(), status().startsWith(fail) && status().length() > fail.length());
	}

	@Test
	public void storeCheckNeedsSdCardAndNetwork() throws IOException {
		start(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.btnLoadDBToApp);
		assertEquals(text(R.string.load_require_sdcard), status());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.btnLoadDBToApp);
		assertEquals(text(R.string.load_require_internet), status());
	}

	@Test
	public void loadReportsMissingCopiedOrBrokenDatabase() throws IOException {
		start(true);
		// No file exists at none.db, so the load stops with load_fail_db_file_not_found.
		prefs.edit().putString("PATH_V2", tmp.getRoot() + "/none.db").commit();
		loadAll();
		assertEquals(text(R.string.load_fail_db_file_not_found), status());
		// a plain file where the work folder goes, so the copy can't be made
		File work = new File(Const.WORK_FILE_PATH);
		// The work file and its folder are deleted and a plain file is made at the folder's path.
		// The plain file is deleted again after the load, so setUp can make the folder in later
		// tests.
		work.delete();
		work.getParentFile().delete();
		work.getParentFile().createNewFile();
		storeDb(Const.DB_FILE2, "a.pkg");
		loadAll();
		work.getParentFile().delete();
		assertEquals(text(R.string.load_fail_work_file_not_found), status());
		// An empty file has no ownership table, and that table's name appears in the database
		// error.
		prefs.edit().putString("PATH_V2", tmp.newFile("broken.db").getPath()).commit();
		loadAll();
		assertTrue(status(), status().startsWith(text(R.string.load_fail_database_problem)) && status().contains("ownership"));
	}

	@Test
	public void rowsAndSelectAllChooseApps() throws IOException {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		storeDb(Const.DB_FILE2, "a.pkg", "b.pkg");
		start(true);
		loadAll();
		// With nothing checked, the removal stops with update_require_selection and opens no
		// dialog.
		click(R.id.btnRemoveDBApps);
		assertEquals(text(R.string.update_require_selection), status());
		// A click on the row toggles its item, and so does a click on the checkbox inside the row.
		row(0).performClick();
		assertTrue(a.listItems.get(0).isChecked());
		row(0).performClick();
		assertFalse(a.listItems.get(0).isChecked());
		row(1).findViewById(R.id.chkItemSelect).performClick();
		assertTrue(a.listItems.get(1).isChecked());
		// The first press checks every row, and the second unchecks every row.
		a.findViewById(R.id.chkToggle).performClick();
		assertTrue(a.listItems.get(0).isChecked() && a.listItems.get(1).isChecked());
		a.findViewById(R.id.chkToggle).performClick();
		assertFalse(a.hasSomethingToProcess());
	}

	@Test
	public void longPressShowsPackageDetailOfEachRow() throws IOException {
		ApplicationInfo ai = install("a.pkg", "Alpha");
		ApplicationInfo bi = install("b.pkg", "Beta");
		storeDb(Const.DB_FILE2, "a.pkg", "b.pkg");
		start(true);
		loadAll();
		// The long press opens dialog 2, titled with the label, and its message formats
		// package_detail with the package name, sourceDir and dataDir.
		row(0).performLongClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Alpha", shadowOf(d).getTitle().toString());
		assertEquals(text(R.string.package_detail, "a.pkg", ai.sourceDir, ai.dataDir), shadowOf(d).getMessage().toString());
		// Dismissing removes dialog 2, so the next long press builds it again with row 1's
		// package.
		d.dismiss();
		row(1).performLongClick();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.package_detail, "b.pkg", bi.sourceDir, bi.dataDir), shadowOf(d).getMessage().toString());
	}

	@Test
	public void removeFromDatabaseOnlyInEitherForm() throws IOException {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		for (String name : new String[] {Const.DB_FILE2, Const.DB_FILE1}) {
			File db = storeDb(name, "a.pkg", "b.pkg");
			// The store installed on the first pass stays installed, so the DB_FILE1 pass starts a
			// new activity without installing it again.
			start(name.equals(Const.DB_FILE2));
			loadAll();
			row(0).performClick();
			click(R.id.btnRemoveDBOnly);
			answer(R.id.btnMsgOk);
			assertEquals(text(R.string.update_complete), status());
			assertEquals(Arrays.asList("Beta"), labels());
			// In the DB_FILE1 form the row for a.pkg leaves both tables.
			for (String table : name.equals(Const.DB_FILE1) ? new String[] {"assets", "asset_versions"} : new String[] {"ownership"}) {
				assertEquals(Arrays.asList("b.pkg"), packages(db, table));
			}
		}
		row(0).performClick();
		click(R.id.btnRemoveDBOnly);
		answer(R.id.btnMsgOk);
		assertEquals(text(R.string.update_db_file_not_available), status());
	}

	@Test
	public void removeFromDatabaseAndPhone() throws IOException {
		ApplicationInfo ai = install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		File db = storeDb(Const.DB_FILE2, "a.pkg", "b.pkg");
		start(true);
		loadAll();
		row(0).performClick();
		// Removing the app also deletes its apk and data folder, and asks to uninstall it with an
		// ACTION_DELETE intent for package:a.pkg.
		click(R.id.btnRemoveDBApps);
		answer(R.id.btnMsgOk);
		assertEquals(text(R.string.update_complete), status());
		assertEquals(Arrays.asList("b.pkg"), packages(db, "ownership"));
		assertFalse(new File(ai.sourceDir).exists() || new File(ai.dataDir).exists());
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:a.pkg", uninstall.getDataString());
	}

	@Test
	public void pathDialogSavesResetsAndCancels() throws IOException {
		install("a.pkg", "Alpha");
		File db = storeDb(Const.DB_FILE2, "a.pkg");
		start(true);
		loadAll();
		shadowOf(a).clickMenuItem(R.id.mnuPath);
		EditText path = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPath);
		assertEquals(db.getPath(), path.getText().toString());
		// Spaces around the path are trimmed on save. The new path clears the list and hides the
		// header.
		path.setText(" /x/market_assets.db ");
		answer(R.id.btnPathSave);
		assertEquals("/x/market_assets.db", prefs.getString("PATH_V2", null));
		assertEquals(text(R.string.path_changed), status());
		assertTrue(a.listItems.isEmpty());
		assertEquals(View.GONE, a.vHeader.getVisibility());
		shadowOf(a).clickMenuItem(R.id.mnuPath);
		// Reset removes the key, so the next dialog shows the default path.
		answer(R.id.btnPathReset);
		assertFalse(prefs.contains("PATH_V2"));
		assertEquals(text(R.string.path_reseted), status());
		shadowOf(a).clickMenuItem(R.id.mnuPath);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("/data/data/com.android.vending/databases/library.db", ((EditText) d.findViewById(R.id.etPath)).getText().toString());
		// Cancel closes the dialog and leaves the status line empty.
		answer(R.id.btnPathCancel);
		assertFalse(d.isShowing());
		assertEquals("", status());
	}

	@Test
	public void aboutOpensFromMenuAndCloses() throws IOException {
		start(true);
		shadowOf(a).clickMenuItem(R.id.mnuAbout);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		answer(R.id.btnCloseAbout);
		assertFalse(d.isShowing());
	}

	@Test
	public void otherButtonsShowStoreVersionAndLogMusicApk() throws IOException {
		start(true);
		// The toasts show the store's version code and name that install() set.
		click(R.id.btnBlah);
		assertTrue(ShadowToast.showedToast("ver Code:7") && ShadowToast.showedToast("ver Name:7.0"));
		// btnCopyDBToSD is expected to log "/system/app/Music.apk false" under the tag T.
		click(R.id.btnCopyDBToSD);
		assertTrue(ShadowLog.getLogsForTag("T").stream().anyMatch(l -> l.msg.equals("/system/app/Music.apk false")));
	}
}
