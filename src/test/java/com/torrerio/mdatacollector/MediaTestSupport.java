/*
 * Shared fixture for the collector tests. Before each test it builds a resumed Activity, a
 * collector on it and an empty datasource, and its helpers play the parts the device would. fix
 * feeds a GPS fix straight to the collector, and camera answers the capture intent the collector
 * started. records lists what the media dataset holds inside a rectangle, and Listener keeps what
 * a network listener is told. camera must follow a capture that started an activity, and records
 * needs setMediaDataset to have run.
 */
package com.torrerio.mdatacollector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.plugin.LocationManagePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** An app's Activity holding a collector, with the camera app's part played here. */
abstract class MediaTestSupport {
	/**
	 * Spans the whole longitude and latitude range, so every fix lies inside.
	 */
	static final Rectangle2D WORLD = new Rectangle2D(-180, -90, 180, 90);

	Activity activity;
	MDataCollector collector;
	Datasource datasource;

	@Before
	public void createCollector() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The app targets a current SDK: Android then hands the camera the file URI as it is,
		// instead of asking MediaStore, which Robolectric does not run, for a content URI.
		activity.getApplicationInfo().targetSdkVersion = 34;
		// A fresh collector and datasource for each test, so SmIDs start at 1 and no dataset name
		// is taken yet.
		collector = new MDataCollector(activity);
		datasource = new Datasource();
	}

	/**
	 * Hands the collector a fix without any GPS device. Its time names the next capture, so 1000
	 * gives imd_1000.jpeg.
	 */
	void fix(double longitude, double latitude, long time) {
		LocationManagePlugin.GPSData gpsData = new LocationManagePlugin.GPSData();
		gpsData.dLongitude = longitude;
		gpsData.dLatitude = latitude;
		gpsData.lTime = time;
		collector.setGPSData(gpsData);
	}

	/** The camera app: takes the started intent, writes the file it names, hands back resultCode and returns the file. */
	File camera(String content, int resultCode) throws IOException {
		// This is null when no activity was started, and the lines below then fail, so callers
		// must first start a capture.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(321, started.requestCode);
		// The capture file is the path of the EXTRA_OUTPUT URI the collector chose.
		File file = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(file.toPath(), content.getBytes());
		// The result carries an empty intent, so the collector must find the file through the path
		// it chose.
		collector.onActivityResult(321, resultCode, new Intent());
		return file;
	}

	/** The bundle's text for the key, as the app's user reads it in an exception or summary. */
	static String text(String key) {
		// Reads the same bundle the collector reads, so assertions follow whatever the texts say.
		return ResourceBundle.getBundle("com.torrerio.mdatacollector.mDataCollector_resources").getString(key);
	}

	/** A media dataset holding imd_1000.jpeg at (116.4, 39.9) and imd_2000.jpeg at (10, 20). */
	void twoPhotos() throws IOException {
		collector.setMediaDataset(datasource, "Media");
		fix(116.4, 39.9, 1000);
		collector.captureImage();
		camera("first photo", Activity.RESULT_OK);
		fix(10, 20, 2000);
		collector.captureImage();
		camera("second photo", Activity.RESULT_OK);
	}

	File mediaFile(String name) {
		// Joins the folder path and the name under external storage. An empty name gives the
		// folder itself.
		return new File(Environment.getExternalStorageDirectory(), collector.getLocalFilePath() + name);
	}

	/** MediaFileName, MediaFileType and SmID of each record inside the bounds. */
	List<String> records(Rectangle2D bounds) {
		List<String> records = new ArrayList<String>();
		Recordset recordset = ((DatasetVector) collector.getMediaDataset()).query(bounds, CursorType.DYNAMIC);

		for (; !recordset.isEOF(); recordset.moveNext()) {
			// SmID comes back as the record ID. The three values are joined with spaces, as in
			// imd_1000.jpeg 1 1.
			records.add(recordset.getFieldValue("MediaFileName") + " " + recordset.getFieldValue("MediaFileType") + " " + recordset.getFieldValue("SmID"));
		}

		return records;
	}

	/** A listener that keeps what it is told; upload/download succeed for names in accepted. */
	static class Listener implements NetworkAccessMediaFileListener {
		final List<String> calls = new ArrayList<String>();
		final List<String> accepted = new ArrayList<String>();
		/**
		 * Counts down only on the first summary; a second report leaves it at zero. One Listener
		 * therefore serves one awaited transfer.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile String summary;

		public boolean uploadMediaFile(String mediaFileName) {
			calls.add("upload " + mediaFileName);
			return accepted.contains(mediaFileName);
		}

		public boolean downloadMediaFile(String mediaFileName) {
			calls.add("download " + mediaFileName);
			return accepted.contains(mediaFileName);
		}

		public void onUploadMediaFiles(String information) {
			summary = information;
			done.countDown();
		}

		public void onDownloadMediaFiles(String information) {
			summary = information;
			done.countDown();
		}

		String await() throws InterruptedException {
			// Waits up to 30 seconds and then returns the summary even on timeout, possibly null.
			// A stuck transfer thus fails its assertion instead of hanging.
			done.await(30, TimeUnit.SECONDS);
			return summary;
		}
	}
}
