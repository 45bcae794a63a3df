/*
 * Robolectric tests of the collector's local side: creating or taking over the media dataset,
 * choosing its folder, capturing photo, video and audio at the last GPS fix, and removing records
 * with their files. Each test first calls setMediaDataset, then feeds a fix, starts a capture and
 * plays the camera through MediaTestSupport.camera, which hands back the result. records then
 * lists MediaFileName, MediaFileType and SmID. File names come from the fix time, so a fix at 1000
 * gives imd_1000 with the capture's extension, and the types seen are 1 for jpeg, 2 for acc and 3
 * for mp4.
 */
package com.torrerio.mdatacollector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.FieldType;
import com.torrerio.data.PrjCoordSysType;
import com.torrerio.data.Rectangle2D;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class MDataCollectorTest extends MediaTestSupport {

	@Test
	public void mediaDatasetIsCreatedTakenOverOrRefused() throws Exception {
		// On a fresh datasource the first call creates the dataset: points in longitude/latitude
		// with the two media fields, and a description holding the local folder, here the default
		// one ending in /MediaFiles/.
		assertTrue(collector.setMediaDataset(datasource, "Media"));
		DatasetVector dataset = (DatasetVector) collector.getMediaDataset();
		assertEquals(DatasetType.POINT, dataset.getType());
		assertEquals(PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE, dataset.getPrjCoordSys().getType());
		assertEquals(FieldType.TEXT, dataset.getFieldInfos().get("MediaFileName").getType());
		assertEquals(FieldType.INT16, dataset.getFieldInfos().get("MediaFileType").getType());
		assertTrue(dataset.getDescription().endsWith("/MediaFiles/"));
		fix(116.4, 39.9, 1000);
		collector.captureImage();
		camera("photo", Activity.RESULT_OK);

		// A second collector that names the same media dataset takes it over: it gets the same
		// object, with the photo the first collector recorded.
		MDataCollector another = new MDataCollector(activity);
		assertTrue(another.setMediaDataset(datasource, "Media"));
		assertEquals(dataset, another.getMediaDataset());
		assertEquals(Arrays.asList("imd_1000.jpeg 1 1"), records(WORLD));

		// Roads is a point dataset made without the media fields or folder description. Naming it
		// must throw IllegalStateException, whose message starts with the failing call and ends
		// with the bundle text.
		DatasetVectorInfo info = new DatasetVectorInfo();
		info.setName("Roads");
		info.setType(DatasetType.POINT);
		datasource.getDatasets().create(info);
		try {
			another.setMediaDataset(datasource, "Roads");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().startsWith("setMediaDataset(") && e.getMessage().endsWith(text("Illegal_DatasetAlreadyExists")));
		}
	}

	@Test
	public void mediaFolderIsWhereCapturesGo() throws Exception {
		// The folder is kept with a trailing slash. Set before setMediaDataset, it becomes the new
		// dataset's description. It is relative to external storage, as mediaFile resolves it.
		collector.setLocalFilePath("/imdata");
		assertEquals("/imdata/", collector.getLocalFilePath());
		collector.setMediaDataset(datasource, "Media");
		assertEquals("/imdata/", collector.getMediaDataset().getDescription());
		fix(116.4, 39.9, 1000);
		collector.captureImage();
		// The camera is told to write SMPartMedia.jpeg in that folder, and after RESULT_OK the
		// file is renamed to imd_1000.jpeg beside it.
		assertEquals(new File(mediaFile(""), "SMPartMedia.jpeg").getCanonicalFile(), camera("photo", Activity.RESULT_OK).getCanonicalFile());
		assertTrue(mediaFile("imd_1000.jpeg").exists());
	}

	@Test
	public void photoAndVideoAreRecordedAtTheFix() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		fix(116.4, 39.9, 1000);
		assertTrue(collector.captureImage());
		File photo = camera("photo", Activity.RESULT_OK);
		// A second photo at the same fix time gets a _1 suffix instead of overwriting the first,
		// and takes the next SmID, 2.
		collector.captureImage();
		camera("same fix", Activity.RESULT_OK);
		// The video, at another fix, is written to SMPartMedia.mp4 and kept as imd_2000.mp4 with
		// type 3 and SmID 3.
		fix(-43.2, -22.9, 2000);
		assertTrue(collector.captureVideo());
		File video = camera("video", Activity.RESULT_OK);

		assertEquals("SMPartMedia.jpeg", photo.getName());
		assertEquals("SMPartMedia.mp4", video.getName());
		assertFalse(photo.exists() || video.exists());
		// Each record sits at its own fix, so a rectangle around each fix selects exactly its
		// captures.
		assertEquals(Arrays.asList("imd_1000.jpeg 1 1", "imd_1000_1.jpeg 1 2"), records(new Rectangle2D(116, 39, 117, 40)));
		assertEquals(Arrays.asList("imd_2000.mp4 3 3"), records(new Rectangle2D(-44, -23, -43, -22)));
		assertArrayEquals("photo".getBytes(), Files.readAllBytes(mediaFile("imd_1000.jpeg").toPath()));
		assertArrayEquals("video".getBytes(), Files.readAllBytes(mediaFile("imd_2000.mp4").toPath()));
	}

	@Test
	public void captureIsDiscardedWhenCancelledOrWithoutFix() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		// Without a fix the camera is still started, since camera() would fail if no intent had
		// been started. The file it returns is then deleted and nothing is recorded.
		collector.captureImage();
		assertFalse("no fix yet", camera("photo", Activity.RESULT_OK).exists());
		fix(116.4, 39.9, 1000);
		// A cancelled capture is deleted even when a fix is set.
		collector.captureVideo();
		assertFalse(camera("video", Activity.RESULT_CANCELED).exists());
		assertEquals(Collections.emptyList(), records(WORLD));

		// A collector without a media dataset refuses to capture and starts no activity.
		MDataCollector noDataset = new MDataCollector(activity);
		assertFalse(noDataset.captureImage());
		assertNull("nothing started without a dataset", shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void audioIsRecordedAtTheFixOnly() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		// Audio goes to SMPartMedia.acc in the media folder. The test writes the bytes itself, so
		// the rename and the content can be checked.
		File recording = mediaFile("SMPartMedia.acc");
		collector.startCaptureAudio();
		Files.write(recording.toPath(), "noise".getBytes());
		// Stopping without a fix returns false and deletes the recording.
		assertFalse("no fix", collector.stopCaptureAudio());
		assertFalse(recording.exists());

		fix(116.4, 39.9, 3000);
		collector.startCaptureAudio();
		Files.write(recording.toPath(), "voice".getBytes());
		assertTrue(collector.stopCaptureAudio());
		// The recording gets type 2 and SmID 1, because the first recording added no record.
		assertEquals(Arrays.asList("imd_3000.acc 2 1"), records(WORLD));
		assertArrayEquals("voice".getBytes(), Files.readAllBytes(mediaFile("imd_3000.acc").toPath()));
	}

	/** A microphone that another app holds. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		/**
		 * In tests that enable this shadow, MediaRecorder.start throws, so recording fails as soon
		 * as it begins.
		 */
		@Implementation
		protected void start() {
			throw new IllegalStateException("microphone busy");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void audioIsNotRecordedWhenTheRecorderFails() throws Exception {
		// With the recorder failing at start, stopping must report false and leave no record, even
		// though a fix is set.
		collector.setMediaDataset(datasource, "Media");
		fix(116.4, 39.9, 3000);
		collector.startCaptureAudio();
		assertFalse(collector.stopCaptureAudio());
		assertEquals(Collections.emptyList(), records(WORLD));
	}

	@Test
	public void gpsFixesReachCapturesWhileOpen() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider off, openGPS returns false. Once the provider is on, openGPS
		// succeeds and the collector receives updates.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(collector.openGPS());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(collector.openGPS());
		// Simulated locations reach listeners only when the main looper runs, hence the idle after
		// each one.
		shadowOf(locationManager).simulateLocation(location(116.4, 39.9, 5000));
		shadowOf(Looper.getMainLooper()).idle();
		// After closeGPS the location at 6000 must not reach the collector, so the photo keeps the
		// earlier fix.
		collector.closeGPS();
		shadowOf(locationManager).simulateLocation(location(10, 20, 6000));
		shadowOf(Looper.getMainLooper()).idle();

		collector.captureImage();
		camera("photo", Activity.RESULT_OK);
		// The name imd_5000 and a point near (116.4, 39.9) show that the capture used the
		// simulated location's time and coordinates.
		assertEquals(Arrays.asList("imd_5000.jpeg 1 1"), records(new Rectangle2D(116.39, 39.89, 116.41, 39.91)));
	}

	/**
	 * Builds a GPS location whose fix time is time milliseconds. Elapsed realtime is the same span
	 * in nanoseconds, so 5000 gives 5,000,000,000.
	 */
	private static Location location(double longitude, double latitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000);
		return location;
	}

	@Test
	public void removeDeletesRecordsAndFiles() throws Exception {
		// No dataset is set yet, so removing by bounds returns false.
		assertFalse("no dataset", collector.removeMediaFilesWithBounds(WORLD));
		twoPhotos();

		assertFalse("empty bounds", collector.removeMediaFilesWithBounds(new Rectangle2D(0, 0, 1, 1)));
		// These bounds select only the record at (116.4, 39.9). Removing it deletes its file too
		// and leaves SmID 2.
		assertTrue(collector.removeMediaFilesWithBounds(new Rectangle2D(116, 39, 117, 40)));
		assertFalse(mediaFile("imd_1000.jpeg").exists());
		assertEquals(Arrays.asList("imd_2000.jpeg 1 2"), records(WORLD));

		// A negative ID and the already removed ID 1 both return false. Only an existing ID
		// deletes the record and its file.
		assertFalse(collector.removeMediaFilesWithID(-2));
		assertFalse("no such id", collector.removeMediaFilesWithID(1));
		assertTrue(collector.removeMediaFilesWithID(2));
		assertFalse(mediaFile("imd_2000.jpeg").exists());
		assertEquals(Collections.emptyList(), records(WORLD));
	}
}
