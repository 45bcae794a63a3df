/*
 * Captures photos, videos and audio recordings on an Android device, records each as a point
 * (longitude/latitude from the latest GPS fix, a file name and a type code) in a point dataset,
 * and moves the matching files between local storage and an HTTP server. MDataCollector is a
 * facade: each public method passes the work to its inner MediaCapture (capture, dataset, local
 * files, GPS) or NetworkAccessor (login, bulk download and upload). Both inner classes use the
 * outer fields. These are mediaDataset, which MediaCapture.setMediaDataset assigns and most other
 * steps require; the server URL and credentials, which login stores and logout clears; and the
 * listener list. Calls are expected in this order: setMediaDataset, then openGPS or setGPSData,
 * then a capture with onActivityResult forwarded. For transfers, either log in first, or leave the
 * URL unset so the listeners do the transfers.
 */
package com.torrerio.mdatacollector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.PrjCoordSysType;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.plugin.LocationChangedListener;
import com.torrerio.plugin.LocationManagePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDataCollector {
	/**
	 * Absolute external-storage root ending in "/". Every local media path is this string followed
	 * by the media folder and the file name.
	 */
	private String localRootPath;
	/**
	 * The user name, password and server URL are written by NetworkAccessor.login and set to null
	 * by logout. A null serverUrl is what sends bulk transfers to the listeners instead of the
	 * server.
	 */
	private String userName;
	private String password;
	private String serverUrl;

	private MediaCapture mediaCapture;
	private NetworkAccessor networkAccessor;
	/**
	 * Assigned only inside MediaCapture.setMediaDataset. Its description holds the media folder
	 * path that the network code reads.
	 */
	private Dataset mediaDataset;
	/**
	 * A Vector, so additions and removals are synchronized. Listeners are called on the caller's
	 * thread in listener mode and on a worker thread after server transfers.
	 */
	private Vector<NetworkAccessMediaFileListener> networkListeners;

	/**
	 * <p>构造一个用于管理与多媒体栏目数据有关的数据采集器类<p>
	 */
	public MDataCollector(Context context) {
		// getAbsolutePath has no trailing separator, so one is appended here to allow plain
		// concatenation later.
		localRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		mediaCapture = new MediaCapture(context);
		networkAccessor = new NetworkAccessor();
		networkListeners = new Vector<NetworkAccessMediaFileListener>();
	}

	/**
	 * 注册一个网络监听器，当有多媒体文件需要上传／下载时可以接收到网络状态信息
	 * @param listener 要注册的网络监听器
	 */
	public void addNetworkAccessMediaFileListener(NetworkAccessMediaFileListener listener) {
		// Null listeners are dropped here, so the notification loops never meet a null entry.
		if (listener != null) {
			networkListeners.add(listener);
		}
	}

	/**
	 * 注销已注册的的网络监听器
	 *
	 * @param listener 已注册的网络监听器
	 */
	public void removeNetworkAccessMediaFileListener(NetworkAccessMediaFileListener listener) {
		if (networkListeners.contains(listener)) {
			networkListeners.remove(listener);
		}
	}

	/**
	 * <p>登录相应的服务器，服务器的地址末尾可以带或不带“/”</p>
	 * <p>登录成功之后才能进行数据的上传／下载等操作</p>
	 *
	 * @param serverUrl 要访问的服务器
	 * @param userName 登录的用户名
	 * @param password 登录的密码
	 *
	 */
	public boolean login(String serverUrl, String userName, String password) {
		// Returns false on network or parse failure. Throws IllegalStateException when the server
		// answers succeed "false", and that exception is not caught here.
		return networkAccessor.login(serverUrl, userName, password);
	}

	/**
	 * 注销到当前服务器的登录（如果已经登录），如果没有登录则执行该方法不会产生副作用
	 */
	public void logout() {
		networkAccessor.logout();
	}

	/**
	 * <p>根据给定的矩形范围，下载出该范围内的多媒体文件</p>
	 * <p>多媒体栏目数据集（专题点数据集）中只会记录该多媒体文件的名称以及类型</p>
	 * <p>附带的监听器会受到数据下载的结果信息</p>
	 *
	 * @param bounds 要选择的矩形范围，实现多媒体栏目内的数据下载
	 * @see addNetworkAccessMediaFileListener
	 */
	public void downloadMediaFiles(Rectangle2D bounds) {
		try {
			// Covers only failures raised before the worker thread starts, such as no dataset, not
			// logged in, re-login failing or the query. Each of these is sent to every listener as
			// a text message. Per-file results arrive later in the worker's summary.
			networkAccessor.downloadMediaFiles(bounds);
		} catch (Exception e) {
			e.printStackTrace();
			if (networkListeners != null) {
				for (NetworkAccessMediaFileListener listener : networkListeners) {
					listener.onDownloadMediaFiles("下载多媒体文件异常: " + e.toString());
				}
			}
		}
	}

	/**
	 * <p>根据给定的矩形范围，上传出该范围内的多媒体文件</p>
	 * <p>多媒体栏目数据集（专题点数据集）中只会记录该多媒体文件的名称以及类型</p>
	 * <p>附带的监听器会受到数据上传的结果信息</p>
	 *
	 * @param bounds 要选择的矩形范围，实现多媒体栏目数据集中的数据上传
	 */
	public void uploadMediaFiles(Rectangle2D bounds) {
		try {
			// Same split as downloadMediaFiles. Setup failures are caught here and sent to the
			// listeners, while per-file results come from the worker thread.
			networkAccessor.uploadMediaFiles(bounds);
		} catch (Exception e) {
			e.printStackTrace();
			if (networkListeners != null) {
				for (NetworkAccessMediaFileListener listener : networkListeners) {
					listener.onUploadMediaFiles("上传多媒体文件异常: " + e.toString());
				}
			}
		}
	}

	/**
	 * 设置当前的多媒体栏目数据目录
	 * @param datasource 目标数据源
	 * @param datasetName 目标数据集名称
	 * @return 设置多媒体栏目数据集是否成功，之所以会出现设置失败，可能有如下几种情况：
	 *			<ol>
	 *			<li>目标数据集已经存在，但与当前多媒体专题点数据集类型不符合</li>
	 *			</ol>
	 * <p>如果已有数据集，且类型与当前支持的多媒体专题点数据集相符，则会激活它，否则会在数据源上先创建一个</p>
	 * <p>默认的多媒体文件目录为手机SD卡根目录下的 “SuperMap/MediaFiles/” 文件夹，可以通过 setLocalFilePath 方法重新指定</p>
	 */
	public boolean setMediaDataset(Datasource datasource, String datasetName) {
		try {
			// Only IOException is caught. The IllegalStateException thrown for an incompatible
			// existing dataset reaches the caller instead of turning into false.
			mediaCapture.setMediaDataset(datasource, datasetName);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// Returns false when the call ended without any dataset assigned.
		if (mediaDataset == null) {
			return false;
		}
		return true;
	}
	
	public Dataset getMediaDataset() {
		return mediaDataset;
	}

	/**
	 * 设置当前本地多媒体文件的存放路径
	 * @param filePath 要指定的路径，可以为这样的形式：/imdata/..
	 */
	public void setLocalFilePath(String filePath) {
		// Changes both the folder MediaCapture writes to and the dataset description that the
		// download and upload code read.
		mediaCapture.setLocalFilePath(filePath);
	}

	/**
	 * 获得多媒体文件的存放路径
	 */
	public String getLocalFilePath() {
		// Returns the dataset's description once a dataset is set, and the plain folder value
		// before that.
		return mediaCapture.getLocalFilePath();
	}

	/**
	 * 开启媒体采集的摄像机
	 */
	public boolean captureImage() {
		try {
			// Returns false when the media folder could not be created. Otherwise returns true as
			// long as a dataset is set. The file and record only appear after the camera returns
			// through onActivityResult.
			mediaCapture.captureImage();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return mediaDataset != null;
	}

	/**
	 * 开启媒体采集的摄像机
	 */
	public boolean captureVideo() {
		// Same as captureImage, but sets the video flag so the returned file is saved as .mp4 with
		// type code 3.
		try {
			mediaCapture.captureVideo();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return mediaDataset != null;
	}

	/**
	 * 从拍摄中返回后，会触发此事件
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The host Activity must pass its results through. Without this the temporary capture file
		// is never renamed and no record is added.
		mediaCapture.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 开始录音
	 */
	public void startCaptureAudio() {
		// Can throw IllegalStateException when the media folder cannot be created, and this method
		// does not catch it. Does nothing when no dataset is set.
		mediaCapture.startCaptureAudio();
	}

	/**
	 * 停止录音并保存到文件
	 * @return 返回记录到多媒体栏目的结果。如果录音没开始或者没有有效的GPS数据，则不会保存记录
	 */
	public boolean stopCaptureAudio() {
		// Returns false when nothing was recording or when the current fix has a zero coordinate.
		// In both cases no record is added.
		return mediaCapture.stopCaptureAudio();
	}

	/**
	 * 设置GPS每次采集的GPS数据，在多媒体栏目增加记录时需要
	 */
	public void setGPSData(LocationManagePlugin.GPSData gpsData) {
		// A null argument is ignored, so the last known fix stays in use.
		if (gpsData != null) {
			mediaCapture.setGPSData(gpsData);
		}
	}

	/**
	 * 打开GPS机器，开始自动更新GPS数据
	 *
	 * @return 返回打开GPS是否成功
	 */
	public boolean openGPS() {
		// Returns the plugin's result for opening the device. Fixes then reach the collector
		// through the listener registered in MediaCapture.
		return mediaCapture.openGPS();
	}

	/**
	 * 关闭GPS机器，停止自动更新GPS数据
	 */
	public void closeGPS() {
		mediaCapture.closeGPS();
	}

	/**
	 * 批量删除多媒体栏目数据集中的某些记录，同时删除对应的本地文件
	 *
	 * @param bounds 要批量删除的区域范围
	 *
	 * @return 如果记录以及文件都删除成功则返回true
	 */
	public boolean removeMediaFilesWithBounds(Rectangle2D bounds) {
		// Returns false when no dataset is set, bounds is null or no records fall inside bounds.
		return mediaCapture.removeMediaFilesWithBounds(bounds);
	}

	/**
	 * 删除多媒体栏目数据集中的某些记录，同时删除对应的本地文件
	 *
	 * @param mediaID 要删除的媒体资源记录，同时将删除其对应的媒体文件，对应为ID字段
	 *
	 * @return 如果记录以及文件都删除成功则返回true
	 */
	public boolean removeMediaFilesWithID(int mediaID) {
		// Returns true only when both the record and its file were deleted. A record whose file
		// was already missing returns false.
		return mediaCapture.removeMediaFilesWithID(mediaID);
	}

	/**
	 * 判断文件是否位于指定的目录之内
	 */
	private boolean isInsideFolder(String folderPath, File file) {
		// Canonical paths resolve "..", "." and symbolic links before comparing. The appended
		// separator stops a sibling such as "/sd/media2/x" from matching the base "/sd/media". An
		// IOException counts as outside.
		try {
			String base = new File(folderPath).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}


	/************************************************************************
	 * 多媒体文件的采集类
	 ************************************************************************/
	class MediaCapture {
		/**
		 * A dynamic cursor over the whole media dataset. It stays null until setMediaDataset
		 * accepts or creates a dataset, and the capture methods do nothing while it is null.
		 */
		private Recordset recordset;
		private String filePrefix;
		/**
		 * Folder relative to localRootPath that MediaCapture builds its paths from.
		 * setLocalFilePath guarantees a trailing "/".
		 */
		private String mediaFolder;
		/**
		 * Holds the recorder from a successful startCaptureAudio until stopCaptureAudio. It is
		 * null at all other times.
		 */
		private MediaRecorder audioRecorder;
		private Context context;
		private LocationManager locationManager;
		private LocationManagePlugin locationPlugin;
		private LocationChangedListener locationListener;
		/**
		 * The latest fix. A capture is saved only when both dLongitude and dLatitude are nonzero,
		 * and lTime supplies the file name.
		 */
		private LocationManagePlugin.GPSData gpsData;
		private boolean gpsOpened;
		/**
		 * Written by captureImage and captureVideo, and read in onActivityResult to pick the
		 * extension and type code.
		 */
		private boolean capturingVideo;

		/**
		 * <p>构造一个用于采集多媒体文件的采集器类</p>
		 * <p>在此类中，已经实现了对多媒体文件的拍照、录视频、录音等功能，会自动将采集的多媒体文件加入到栏目目录</p>
		 */
		public MediaCapture(Context context) {
			filePrefix = "imd_";
			mediaFolder = "SuperMap/MediaFiles/";
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			this.context = context;
			gpsData = new LocationManagePlugin.GPSData();
			capturingVideo = false;
			gpsOpened = false;
			locationPlugin = new LocationManagePlugin();
			// Only the two-argument callback updates gpsData, and it stores the second argument.
			// The three-argument callback, which also carries the compass flag, changes nothing.
			locationListener = new LocationChangedListener() {

				@Override
				public void locationChanged(LocationManagePlugin.GPSData newGpsData, LocationManagePlugin.GPSData doubleData, boolean bCompassChanged) {
				}

				@Override
				public void locationChanged(LocationManagePlugin.GPSData newGpsData, LocationManagePlugin.GPSData doubleData) {
					gpsData = doubleData;
				}
			};

			// Registered once for the life of this object. Fixes reach gpsData only through this
			// listener or setGPSData.
			locationPlugin.addLocationChangedListener(locationListener);
		}

		/**
		 * <p>开启媒体采集的摄像机</p>
		 */
		public void captureImage() {
			// Image and video share request code 321, so this flag is what tells onActivityResult
			// which kind of file came back. It is set even when no recordset exists.
			capturingVideo = false;

			// With no recordset the camera is not started and no error is raised. The outer
			// captureImage then returns false because mediaDataset is null.
			if (recordset != null) {
				// The folder must exist before the camera app writes into it, because the output
				// file is placed directly inside it.
				if (!ensureMediaFolder()) {
					String information = MessageResources.getMessage("captureImage()", "Create_MediaFolderFailed", "mDataCollector_resources");
					throw new IllegalStateException(information);
				}

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app writes to a fixed temporary name. onActivityResult renames the
				// file to filePrefix + GPS time, e.g. lTime 12345 gives "imd_12345.jpeg", or
				// "imd_12345_1.jpeg" when that name is taken.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(localRootPath + mediaFolder, "SMPartMedia.jpeg")));
				((Activity) context).startActivityForResult(intent, 321);
			}
		}

		/**
		 * <p>开启媒体采集的摄像机</p>
		 */
		public void captureVideo() {
			// Set before the recordset check, for the same reason as in captureImage.
			capturingVideo = true;

			if (recordset != null) {
				if (!ensureMediaFolder()) {
					String information = MessageResources.getMessage("captureVideo()", "Create_MediaFolderFailed", "mDataCollector_resources");
					throw new IllegalStateException(information);
				}

				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Fixed temporary name for video. onActivityResult renames it once a fix is
				// available.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(localRootPath + mediaFolder, "SMPartMedia.mp4")));
				((Activity) context).startActivityForResult(intent, 321);
			}
		}

		/**
		 * <p>开始录音</p>
		 */
		public void startCaptureAudio() {
			// Without a dataset the recording is never started, so stopCaptureAudio later returns
			// false.
			if (recordset != null) {
				if (!ensureMediaFolder()) {
					String information = MessageResources.getMessage("startCaptureAudio()", "Create_MediaFolderFailed", "mDataCollector_resources");
					throw new IllegalStateException(information);
				}

				// MediaRecorder requires this order: source, format, encoder, output file,
				// prepare, start. If prepare or start fails, the recorder is released and dropped,
				// so stopCaptureAudio saves nothing.
				if (audioRecorder != null) {
					// Releases any recorder left from an earlier start that was never stopped, so
					// the microphone is free for the new one.
					audioRecorder.release();
				}

				audioRecorder = new MediaRecorder();
				audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// Records to a fixed temporary file. stopCaptureAudio either renames it with a
				// time stamp or deletes it.
				audioRecorder.setOutputFile(localRootPath + mediaFolder + "SMPartMedia.acc");

				try {
					audioRecorder.prepare();
				} catch (IOException e) {
					// After a failed prepare, audioRecorder is null, so a later stop saves nothing
					// and returns false.
					audioRecorder.release();
					audioRecorder = null;
					return;
				}

				try {
					audioRecorder.start();
				} catch (IllegalStateException e) {
					audioRecorder.release();
					audioRecorder = null;
				}
			}
		}

		/**
		 * <p>停止录音并保存到文件</p>
		 *
		 * @return 是否正确录音并保存成功
		 */
		public boolean stopCaptureAudio() {
			boolean saved = false;

			if (audioRecorder != null) {
				try {
					// An IllegalStateException from stop is ignored. The finally block releases
					// the recorder either way, so the next start begins from a fresh one.
					audioRecorder.stop();
				} catch (IllegalStateException e) {
				} finally {
					audioRecorder.release();
					audioRecorder = null;
				}

				// A record is added only when both coordinates are nonzero. Otherwise the
				// recording is deleted and false is returned.
				if (recordset != null && Math.abs(gpsData.dLongitude) > 0 && Math.abs(gpsData.dLatitude) > 0) {
					// The free name is chosen before the record is added, so the record's
					// MediaFileName and the renamed file use the same stamp.
					String timeStamp = freeTimeStamp(".acc");
					GeoPoint geoPoint = new GeoPoint(gpsData.dLongitude, gpsData.dLatitude);
					// Starts a new record at the fix's longitude/latitude. Its field values are
					// kept only once update commits it below.
					recordset.addNew(geoPoint);
					recordset.setFieldValue("MediaFileName", filePrefix + timeStamp + ".acc");
					// Audio is type code 2 in this file, next to 1 for images and 3 for video.
					recordset.setFieldValue("MediaFileType", 2);
					File file = new File(localRootPath + mediaFolder + "SMPartMedia.acc");

					if (file.exists()) {
						file.renameTo(new File(localRootPath + mediaFolder + filePrefix + timeStamp + ".acc"));
					}

					recordset.update();
					saved = true;
				} else {
					// No usable fix or no dataset: the temporary recording is deleted so it cannot
					// be saved later under a newer fix.
					File file = new File(localRootPath + mediaFolder + "SMPartMedia.acc");

					if (file.exists()) {
						file.delete();
					}
				}
			}

			return saved;
		}

		/**
		 * <p>设置GPS每次采集的GPS数据，在多媒体栏目增加记录时需要</p>
		 */
		public void setGPSData(LocationManagePlugin.GPSData gpsData) {
			// A null argument is ignored. A non-null one replaces the listener's latest value
			// until the next location callback.
			if (gpsData != null) {
				this.gpsData = gpsData;
			}
		}

		/**
		 * 打开GPS机器，开始自动更新GPS数据
		 *
		 * @return 返回打开GPS是否成功
		 */
		public boolean openGPS() {
			// The flag is set before the device is opened, so it reads true even when
			// openGpsDevice fails.
			if (locationPlugin != null) {
				gpsOpened = true;
				return locationPlugin.openGpsDevice(locationManager);
			}

			return false;
		}

		/**
		 * 关闭GPS机器，停止自动更新GPS数据
		 */
		public void closeGPS() {
			// After closing, gpsData keeps its last value, so later captures still use that fix.
			if (locationPlugin != null) {
				gpsOpened = false;
				locationPlugin.closeGpsDevice();
			}
		}

		/**
		 * 从拍摄中返回后，会触发此事件
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results carrying other request codes belong to the host Activity and are left alone,
			// so the host can forward every result here.
			if (requestCode != 321) {
				return;
			}

			// Cancelling, having no dataset, or a coordinate that is zero or NaN discards the
			// capture. Both temporary files are deleted, whichever kind was taken.
			if (resultCode != Activity.RESULT_OK || recordset == null || !(Math.abs(gpsData.dLongitude) > 0) || !(Math.abs(gpsData.dLatitude) > 0)) {
				// Both temporary names are cleared on this path, because a stale file would
				// otherwise be saved under a later capture's name.
				File file = new File(localRootPath + mediaFolder + "SMPartMedia.jpeg");

				if (file.exists()) {
					file.delete();
				}

				File videoFile = new File(localRootPath + mediaFolder + "SMPartMedia.mp4");

				if (videoFile.exists()) {
					videoFile.delete();
				}

				return;
			}

			// The extension follows the flag from the most recent capture call. Calling the other
			// capture method while a result is pending therefore changes how this result is
			// stored.
			String timeStamp = freeTimeStamp(capturingVideo ? ".mp4" : ".jpeg");
			GeoPoint geoPoint = new GeoPoint(gpsData.dLongitude, gpsData.dLatitude);
			// Adds the point at the current fix. It stays pending until update at the end of this
			// method.
			recordset.addNew(geoPoint);

			if (capturingVideo) {
				recordset.setFieldValue("MediaFileName", filePrefix + timeStamp + ".mp4");
				// Video is type code 3. The file is renamed only if the camera app actually wrote
				// it.
				recordset.setFieldValue("MediaFileType", 3);
				File file = new File(localRootPath + mediaFolder + "SMPartMedia.mp4");

				if (file.exists()) {
					file.renameTo(new File(localRootPath + mediaFolder + filePrefix + timeStamp + ".mp4"));
				}
			} else {
				recordset.setFieldValue("MediaFileName", filePrefix + timeStamp + ".jpeg");
				// Image is type code 1. Example: lTime 500 with no clash stores "imd_500.jpeg".
				recordset.setFieldValue("MediaFileType", 1);
				File file = new File(localRootPath + mediaFolder + "SMPartMedia.jpeg");

				if (file.exists()) {
					file.renameTo(new File(localRootPath + mediaFolder + filePrefix + timeStamp + ".jpeg"));
				}
			}

			// Commits the new record. Without this call the added point and its fields are not
			// kept.
			recordset.update();
		}

		/**
		 * The GPS time for a media file name, e.g. "12345". A name already taken, e.g. by an
		 * earlier capture at the same fix, gets a suffix: "12345_1", "12345_2", ...
		 */
		private String freeTimeStamp(String extension) {
			// Starts from the fix time in decimal with no suffix.
			String timeStamp = String.valueOf(gpsData.lTime);

			// Tries suffix numbers from 1 upward until the name is free. Example: if "imd_77.mp4"
			// and "imd_77_1.mp4" exist, the loop returns "77_2". Only the same extension is
			// checked, so a photo and a recording at one fix can both use "77".
			for (int i = 1; new File(localRootPath + mediaFolder + filePrefix + timeStamp + extension).exists(); i++) {
				timeStamp = gpsData.lTime + "_" + i;
			}

			return timeStamp;
		}

		/**
		 * 设置当前的多媒体栏目数据目录
		 *
		 * @param datasource 目标数据源
		 * @param datasetName 目标数据集名称
		 *
		 * <p>如果已有数据集，且类型与当前支持的多媒体专题点数据集相符，则会激活它，否则会在数据源上先创建一个</p>
		 */
		public void setMediaDataset(Datasource datasource, String datasetName) throws IOException {
			// Reads the current dataset's description if one is set, otherwise mediaFolder. This
			// path is later written into the new dataset's description.
			String oldFilePath = getLocalFilePath();
			// Kept so a rejected dataset can be undone, leaving the previous dataset and its
			// recordset in use.
			Dataset oldDataset = mediaDataset;
			boolean isDatasetIllegal = true;

			// An existing dataset must be a longitude/latitude point dataset with a TEXT
			// MediaFileName field and an INT16 MediaFileType field. Anything else keeps the
			// previous dataset and throws IllegalStateException, which setMediaDataset does not
			// catch.
			if (datasource.getDatasets().contains(datasetName)) {
				mediaDataset = (DatasetVector) datasource.getDatasets().get(datasetName);

				// 指定数据集的一些检查
				if (mediaDataset != null
						&& mediaDataset.getType() == DatasetType.POINT
						&& mediaDataset.getPrjCoordSys().getType() == PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE) {
					// The fields are checked by exact name and type. An existing dataset that
					// lacks either field is rejected below.
					FieldInfos fieldInfos = ((DatasetVector) mediaDataset).getFieldInfos();
					FieldInfo mediaFileName = fieldInfos.get("MediaFileName");
					FieldInfo mediaFileType = fieldInfos.get("MediaFileType");

					if (mediaFileName != null
							&& mediaFileName.getType() == FieldType.TEXT
							&& mediaFileType != null
							&& mediaFileType.getType() == FieldType.INT16) {
						isDatasetIllegal = false;

						// 将已有的数据集与记录集关联
						if (recordset != null) {
							// The previous cursor is disposed before a new one replaces it, so
							// only one recordset is open at a time.
							recordset.dispose();
							recordset = null;
						}

						// This cursor is the one every capture appends records to.
						recordset = ((DatasetVector) mediaDataset).getRecordset(false, CursorType.DYNAMIC);
					}
				}

				// 如果上述检查发现是不合法的，抛出异常给用户
				if (isDatasetIllegal) {
					mediaDataset = oldDataset;
					String information = MessageResources.getMessage("setMediaDataset(Datasource datasource, String datasetName)", "Illegal_DatasetAlreadyExists", "mDataCollector_resources");
					throw new IllegalStateException(information);
				}

				// 进行目录描述的赋值
				if (oldFilePath.equals("SuperMap/MediaFiles/")) {
					String filePath = mediaDataset.getDescription();

					if (filePath.startsWith("/") && filePath.endsWith("/")) {
						mediaFolder = filePath;
					} else {
						mediaDataset.setDescription(oldFilePath);
					}
				} else {
					mediaDataset.setDescription(oldFilePath);
				}
			} else {
				// No dataset by that name exists yet, so a new one is created and the old cursor
				// is dropped first.
				if (recordset != null) {
					recordset.dispose();
					recordset = null;
				}

				mediaDataset = createMediaDataset(datasource, datasetName);
				recordset = ((DatasetVector) mediaDataset).getRecordset(false, CursorType.DYNAMIC);
				// Replaces the mediaFolder description written by createMediaDataset with the path
				// read at the start of this method.
				mediaDataset.setDescription(oldFilePath);
			}
		}

		/**
		 * <p>设置当前本地多媒体文件的存放路径</p>
		 *
		 * @param filePath 要指定的路径，可以为这样的形式：/imdata/..
		 */
		public void setLocalFilePath(String filePath) {
			// Normalized to end with "/". For example, "imdata" becomes "imdata/", so file names
			// can be appended directly.
			mediaFolder = filePath;

			if (!filePath.endsWith("/")) {
				mediaFolder += "/";
			}

			if (mediaDataset != null) {
				// Keeps the description in step with the folder, because download and upload build
				// their paths from the description.
				mediaDataset.setDescription(mediaFolder);
			}
		}

		/**
		 * <p>获得多媒体文件的存放路径</p>
		 */
		public String getLocalFilePath() {
			String localFilePath;

			if (mediaDataset != null) {
				localFilePath = mediaDataset.getDescription();
			} else {
				localFilePath = mediaFolder;
			}

			return localFilePath;
		}

		/**
		 * 需要人为的创建当前SD卡的多媒体文件目录
		 *
		 * @return 返回是否成功创建了多媒体文件目录
		 */
		public boolean ensureMediaFolder() {
			// Returns false whenever no dataset is set, even if the folder exists. mkdirs also
			// creates any missing parent folders.
			boolean created = false;

			if (mediaDataset != null) {
				File file = new File(localRootPath + mediaFolder);

				if (!file.exists()) {
					created = file.mkdirs();
				} else {
					created = true;
				}
			}

			return created;
		}

		/**
		 * 创建多媒体栏目数据集
		 */
		public DatasetVector createMediaDataset(Datasource datasource, String datasetName) throws IOException {
			// Returns null when datasource is null.
			DatasetVector mediaDataset = null;

			if (datasource != null) {
				DatasetVectorInfo datasetVectorInfo = new DatasetVectorInfo();
				datasetVectorInfo.setType(DatasetType.POINT);
				// The dataset is created under whatever name getAvailableDatasetName returns, so
				// callers must read the name from the result.
				datasetName = datasource.getDatasets().getAvailableDatasetName(datasetName);
				datasetVectorInfo.setName(datasetName);
				mediaDataset = datasource.getDatasets().create(datasetVectorInfo);
				PrjCoordSys prjCoordSys = new PrjCoordSys();
				prjCoordSys.setType(PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE);
				// Uses the same projection type that setMediaDataset checks, so a dataset created
				// here passes that check on a later call.
				mediaDataset.setPrjCoordSys(prjCoordSys);
				mediaDataset.setDescription(mediaFolder);
				// Adds the TEXT MediaFileName and INT16 MediaFileType fields that setMediaDataset
				// requires and that the capture code fills.
				FieldInfos fieldInfos = mediaDataset.getFieldInfos();
				FieldInfo mediaFileName = new FieldInfo();
				mediaFileName.setType(FieldType.TEXT);
				mediaFileName.setName("MediaFileName");
				mediaFileName.setCaption("MediaFileName");
				fieldInfos.add(mediaFileName);
				FieldInfo mediaFileType = new FieldInfo();
				mediaFileType.setType(FieldType.INT16);
				mediaFileType.setName("MediaFileType");
				mediaFileType.setCaption("MediaFileType");
				fieldInfos.add(mediaFileType);
			}

			return mediaDataset;
		}

		/**
		 * <p>批量删除多媒体栏目数据集中的某些记录，同时删除对应的本地文件</p>
		 *
		 * @param bounds 要批量删除的区域范围
		 *
		 * @return 如果记录以及文件都删除成功则返回true
		 */
		public boolean removeMediaFilesWithBounds(Rectangle2D bounds) {
			// succeed starts true and is cleared by any failure. Failures to delete files never
			// stop the loop.
			boolean succeed = true;

			if (mediaDataset != null && bounds != null) {
				Recordset selectedRecordset = ((DatasetVector) mediaDataset).query(bounds, CursorType.DYNAMIC);

				// An empty or null query result reports false with nothing deleted.
				if (selectedRecordset != null && selectedRecordset.getRecordCount() > 0) {
					selectedRecordset.moveFirst();

					while (!selectedRecordset.isEOF()) {
						String fileName = selectedRecordset.getString("MediaFileName");
						File file = new File(localRootPath + mediaFolder + fileName);

						// A stored name that resolves outside the folder, such as "../x", is not
						// deleted and marks the result as a failure. A file that is simply missing
						// is not counted as a failure.
						if (!isInsideFolder(localRootPath + mediaFolder, file)) {
							succeed = false;
						} else if (file.exists() && !file.delete()) {
							succeed = false;
							Log.i("MDATACOLLECTOR", "删除文件失败: " + mediaFolder + fileName);
						}

						selectedRecordset.moveNext();
					}

					// deleteAll is evaluated first so it always runs. For example, one undeletable
					// file leaves succeed false, but every record in bounds is still removed.
					succeed = selectedRecordset.deleteAll() && succeed;
					selectedRecordset.dispose();
				} else {
					succeed = false;
					selectedRecordset.dispose();
				}
			} else {
				succeed = false;
			}

			return succeed;
		}

		/**
		 * <p>删除多媒体栏目数据集中的某些记录，同时删除对应的本地文件</p>
		 *
		 * @param mediaID 要删除的媒体资源记录，同时将删除其对应的媒体文件，对应为ID字段
		 *
		 * @return 如果记录以及文件都删除成功则返回true
		 */
		public boolean removeMediaFilesWithID(int mediaID) {
			boolean succeed = true;

			// Negative IDs are rejected without querying and return false.
			if (mediaDataset != null && mediaID >= 0) {
				// Queries by a one-element key array, so at most the record with this ID is
				// selected.
				int[] keys = new int[]{mediaID};
				Recordset selectedRecordset = ((DatasetVector) mediaDataset).query(keys, CursorType.DYNAMIC);

				if (selectedRecordset != null && selectedRecordset.getRecordCount() > 0) {
					// Stays false unless a delete actually succeeded. A file that is missing or
					// outside the folder therefore makes the result false even when the record is
					// removed.
					boolean fileDeleted = false;
					String fileName = selectedRecordset.getString("MediaFileName");
					File file = new File(localRootPath + mediaFolder + fileName);

					if (isInsideFolder(localRootPath + mediaFolder, file) && file.exists()) {
						fileDeleted = file.delete();

						if (!fileDeleted) {
							Log.i("MDATACOLLECTOR", "删除文件失败: " + mediaFolder + fileName);
						}
					}

					// delete() is evaluated first, so the record is removed even when the file was
					// not.
					succeed = selectedRecordset.delete() && fileDeleted;
					selectedRecordset.dispose();
				} else {
					succeed = false;
					selectedRecordset.dispose();
				}
			} else {
				succeed = false;
			}

			return succeed;
		}
	}

	/************************************************************************
	 * 与网络和服务器交互的类，负责多媒体文件的下载／上传
	 ************************************************************************/
	class NetworkAccessor {
		/**
		 * One client is reused for every request, so any cookies set by the login response are
		 * sent with later requests.
		 */
		private HttpClient httpClient;
		/**
		 * Set only by a login that succeeds and cleared by logout. Bulk transfers refuse to run
		 * while it is false.
		 */
		private boolean loggedIn;

		public NetworkAccessor() {
			httpClient = new DefaultHttpClient();
		}

		/**
		 * <p>登录相应的服务器，服务器的地址末尾可以带或不带“/”</p>
		 *
		 * @param serverUrl 要访问的服务器
		 * @param userName 登录的用户名
		 * @param password 登录的密码
		 */
		@SuppressWarnings("deprecation")
		public synchronized boolean login(String serverUrl, String userName, String password) throws IllegalStateException {
			// The credentials and URL are stored before the request. After any login attempt
			// serverUrl is non-null, so transfers no longer go to the listeners until logout.
			MDataCollector.this.userName = userName;
			MDataCollector.this.password = password;
			MDataCollector.this.serverUrl = serverUrl;

			if (!MDataCollector.this.serverUrl.endsWith("/")) {
				MDataCollector.this.serverUrl += "/";
			}

			// Reset first, so any failure below leaves the state logged out.
			loggedIn = false;
			// Read and connect timeouts, both in milliseconds, so 30 seconds each. They are set
			// again before each request method.
			httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);

			HttpPost httpPost = new HttpPost();
			String address = MDataCollector.this.serverUrl + "web/login.rjson";
			URI uri = null;
			String entityString = "";
			String loginSucceed = "";
			StatusLine status = null;

			try {
				uri = new URI(address);
				// The body is a JSON object holding username and password, encoded as UTF-8.
				JSONObject jo = new JSONObject();
				jo.put("username", userName);
				jo.put("password", password);
				StringEntity entity = new StringEntity(jo.toString(), "UTF-8");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setURI(uri);
				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost);
				entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
				status = response.getStatusLine();
				JSONObject jsonObject = new JSONObject(entityString);
				loginSucceed = jsonObject.getString("succeed");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// 检查反馈的内容与状态码
			if (entityString.equals("") || loginSucceed.equals("")) {
				new Exception("MDATACOLLECTOR: Login(), Network Connection Problem.").printStackTrace();
				return false;
			}

			// 检查是否登录失败
			if (loginSucceed.equals("false")) {
				String information = MessageResources.getMessage("login failed: UserName or Password is wrong", "Username_AndPasswordOfAProblem", "mDataCollector_resources");
				throw new IllegalStateException(information);
			} else if (loginSucceed.equals("true") && (status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_CREATED)) {
				loggedIn = true;
				return loggedIn;
			}

			return loggedIn;
		}

		/**
		 * 注销到当前服务器的登录（如果已经登录），如果没有登录则执行该方法不会产生副作用
		 */
		public void logout() {
			// These names refer to the outer fields, so after logout the bulk transfers go to the
			// listeners.
			userName = null;
			password = null;
			serverUrl = null;
			loggedIn = false;
		}

		/**
		 * 根据给定的矩形范围，下载出该范围内的多媒体文件
		 * <p>多媒体栏目数据集（专题点数据集）中只会记录该多媒体文件的名称以及类型</p>
		 * <p>附带的监听器会受到数据下载的结果信息</p>
		 *
		 * @param bounds 要选择的矩形范围，实现多媒体栏目内的数据下载
		 * @exception IllegalStateException 当前没有登录服务器时会抛出状态异常
		 * @see addNetworkAccessMediaFileListener
		 */
		public void downloadMediaFiles(Rectangle2D bounds) throws ClientProtocolException, JSONException, URISyntaxException, IOException {
			// Without a dataset there is no folder or record list, so the method throws. The outer
			// wrapper reports the exception to the listeners.
			if (mediaDataset == null) {
				String information = MessageResources.getMessage("downloadMediaFiles(Rectangle2D bounds)", "MediaDataset_IsNull", "mDataCollector_resources");
				throw new IllegalStateException(information);
			}

			// Creates the description folder before any file is written into it.
			ensureLocalDirectory();
			// This cursor is shared with the worker thread below, which disposes it when finished.
			// Every other exit path disposes it here first.
			final Recordset recordset = ((DatasetVector) mediaDataset).query(bounds, CursorType.DYNAMIC);
			recordset.moveFirst();
			int downloadSucceed = 0, downloadFailed = 0;
			String downloadFailedMediaFileName = "";
			Object mediaFileName = null;
			boolean result = false;

			// 未登录服务器时，由监听器负责下载
			if (networkListeners != null && serverUrl == null) {
				for (NetworkAccessMediaFileListener listener : networkListeners) {
					downloadSucceed = 0;
					downloadFailed = 0;
					downloadFailedMediaFileName = "";
					recordset.moveFirst();

					while (!recordset.isEOF()) {
						mediaFileName = recordset.getFieldValue("MediaFileName");

						if (mediaFileName != null) {
							result = listener.downloadMediaFile(mediaFileName.toString());

							if (result) {
								downloadSucceed++;
							} else {
								downloadFailedMediaFileName += mediaFileName.toString() + " ";
								downloadFailed++;
							}
						}

						recordset.moveNext();
					}

					// Example summary: "Succeed:2, Failed:1, FailedFilesName: a.jpeg ", with the
					// failed names separated by spaces.
					listener.onDownloadMediaFiles(String.format("Succeed:%d, Failed:%d, FailedFilesName: %s", downloadSucceed, downloadFailed, downloadFailedMediaFileName));
				}

				recordset.dispose();
				return;
			}

			// A login call must have succeeded before this point. The fresh re-login attempts
			// below reuse the stored credentials.
			if (!loggedIn) {
				recordset.dispose();
				String information = MessageResources.getMessage("downloadMediaFile(String mediaFileName)", "Not_LoggedIn", "mDataCollector_resources");
				throw new IllegalStateException(information);
			}

			// 重新登录，最多尝试三次
			if (!login(serverUrl, userName, password) && !login(serverUrl, userName, password) && !login(serverUrl, userName, password)) {
				recordset.dispose();
				String information = MessageResources.getMessage("downloadMediaFile(String mediaFileName)", "Network_ConnectionProblem", "mDataCollector_resources");
				throw new IllegalStateException(information);
			}

			// The transfer runs on a new thread and this method returns at once. Results reach the
			// listeners from that thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					int downloadSucceed = 0, downloadFailed = 0;
					String downloadFailedMediaFileName = "";
					Object mediaFileName = null;
					boolean result = false;

					// Starts from the first record, where moveFirst left the cursor.
					while (!recordset.isEOF()) {
						result = false;
						mediaFileName = recordset.getFieldValue("MediaFileName");

						if (mediaFileName != null) {
							try {
								// downloadMediaFile is synchronized on the accessor, so transfers
								// started from several threads run one at a time. An exception
								// counts that file as failed.
								result = downloadMediaFile(mediaFileName.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}


							if (result) {
								downloadSucceed++;
							} else {
								downloadFailedMediaFileName += mediaFileName.toString() + " ";
								downloadFailed++;
							}
						}

						recordset.moveNext();
					}

					if (networkListeners != null) {
						for (NetworkAccessMediaFileListener listener : networkListeners) {
							listener.onDownloadMediaFiles(String.format("Succeed:%d, Failed:%d, FailedFilesName: %s", downloadSucceed, downloadFailed, downloadFailedMediaFileName));
						}
					}

					// Disposed only after the loop and the notifications are done, since the
					// cursor belongs to this thread from here on.
					recordset.dispose();
				}
			}).start();
		}

		/**
		 * 下载名称为 mediaFileName 的多媒体文件到本地SD卡上相应的位置，默认为多媒体栏目文件夹下
		 *
		 * <p>多媒体栏目数据集（专题点数据集）中只会记录该多媒体文件的名称以及类型</p>
		 *
		 * @param mediaFileName 要下载的多媒体文件，询问服务器并下载到本地SD卡上
		 *
		 * @return 下载多媒体文件是否成功，根据此结果可以直接进行多媒体文件的查看，如照片等
		 */
		@SuppressWarnings("deprecation")
		public synchronized boolean downloadMediaFile(String mediaFileName) throws URISyntaxException, JSONException, ClientProtocolException, IOException {
			HttpResponse httpResponse;

			// 先检查多媒体文件是否本地化了
			String fileFullPath = "";

			if (mediaDataset != null) {
				String filePath = mediaDataset.getDescription();
				// The path comes from the dataset description, not from MediaCapture.mediaFolder.
				fileFullPath = localRootPath + filePath + mediaFileName;
				File file = new File(fileFullPath);

				// Names that resolve outside the folder are refused before any request is made.
				if (!isInsideFolder(localRootPath + filePath, file)) {
					return false;
				}

				// A file already present locally counts as downloaded without contacting the
				// server.
				if (file.exists()) {
					return true;
				}
			}

			// 向服务器请求下载多媒体文件
			httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);

			HttpGet httpGet = new HttpGet();
			// mediaFileName goes into the query string as is. new URI throws URISyntaxException
			// for characters not allowed there, such as a space.
			String address = serverUrl + "web/mycontent/datas.rjson?" + "fileName=" + mediaFileName;
			URI uri = new URI(address);
			httpGet.setURI(uri);
			httpResponse = httpClient.execute(httpGet);
			String entityString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			JSONObject jsonObject = new JSONObject(entityString);
			// "content" holds a JSON array as a string, so it is parsed a second time.
			String content = jsonObject.getString("content");
			JSONArray contentArray = new JSONArray(content);

			String id = "";
			long size = 0;
			String status = "";

			// Only the first match is used. An empty array leaves id as "", so the method returns
			// false.
			if (contentArray.length() > 0) {
				JSONObject subJsonObject = contentArray.getJSONObject(0);
				id = subJsonObject.getString("id");
				size = subJsonObject.getLong("size");
				status = subJsonObject.getString("status");
				
				if (!status.equals("OK") || size <= 0) {
					return false;
				}
			}

			// 如果获得了id信息，则发送请求，开始下载
			boolean result = false;

			if (!id.equals("")) {
				String downloadFileAddress = serverUrl + "web/mycontent/datas/"
						+ id
						+ "/download";
				URI downloadFileUri = new URI(downloadFileAddress);
				httpGet.setURI(downloadFileUri);
				httpResponse = httpClient.execute(httpGet);

				if (!checkResponse(httpResponse)) {
					return false;
				}

				// getContentLength returns -1 when the length is unknown. In that case the size
				// check below fails and the file is deleted.
				long fileSize = httpResponse.getEntity().getContentLength();
				InputStream is = httpResponse.getEntity().getContent();
				byte[] buffers = new byte[2048];
				int bytes = 0;

				// Opened only after the response is accepted, so a rejected response creates no
				// file.
				FileOutputStream outputStream = new FileOutputStream(fileFullPath);

				// A failed read leaves no partial file, which a later download would take as
				// present.
				try {
					while ((bytes = is.read(buffers)) != -1) {
						outputStream.write(buffers, 0, bytes);
						outputStream.flush();
					}
				} catch (IOException e) {
					new File(fileFullPath).delete();
					throw e;
				} finally {
					// Both streams are closed on every path, including after the rethrow above.
					outputStream.close();
					is.close();
				}

				File testFile = new File(fileFullPath);
				long downloadFileSize = testFile.length();

				// A size mismatch deletes the file, so the local-existence shortcut never accepts
				// a truncated download.
				if (downloadFileSize == fileSize) {
					result = true;
				} else {
					Log.i("MDATACOLLECTOR", "FileSize : " + fileSize + ", DownLoadFileSize : " + downloadFileSize);
					testFile.delete();
				}
			}

			return result;
		}

		/**
		 * 检测响应的状态码是否成功
		 */
		private boolean checkResponse(HttpResponse response) throws JSONException {
			StatusLine status = response.getStatusLine();

			// Only 200 and 201 count as success.
			if (status.getStatusCode() != HttpStatus.SC_OK && status.getStatusCode() != HttpStatus.SC_CREATED) {
				try {
					// Tries to log the server's error.errorMsg. Any parsing failure is printed,
					// and false is still returned.
					JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
					JSONObject errorObject = jsonObject.getJSONObject("error");
					Log.i("MDATACOLLECTOR", errorObject.getString("errorMsg"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}

			return true;
		}

		/**
		 * <p>根据给定的矩形范围，上传出该范围内的多媒体文件</p>
		 * <p>多媒体栏目数据集（专题点数据集）中只会记录该多媒体文件的名称以及类型</p>
		 * <p>附带的监听器会受到数据上传的结果信息</p>
		 *
		 * @param bounds 要选择的矩形范围，实现多媒体栏目数据集中的数据上传
		 * @exception IllegalStateException 当前没有登录服务器时会抛出状态异常
		 */
		public void uploadMediaFiles(Rectangle2D bounds) {
			// Same flow as downloadMediaFiles, but with no local directory step, since upload only
			// reads existing files.
			if (mediaDataset == null) {
				String information = MessageResources.getMessage("uploadMediaFiles(Rectangle2D bounds)", "MediaDataset_IsNull", "mDataCollector_resources");
				throw new IllegalStateException(information);
			}

			final Recordset recordset = ((DatasetVector) mediaDataset).query(bounds, CursorType.DYNAMIC);
			recordset.moveFirst();
			int uploadSucceed = 0, uploadFailed = 0;
			String uploadFailedMediaFileName = "";
			Object mediaFileName = null;
			boolean result = false;

			// 未登录服务器时，由监听器负责上传
			if (networkListeners != null && serverUrl == null) {
				for (NetworkAccessMediaFileListener listener : networkListeners) {
					uploadSucceed = 0;
					uploadFailed = 0;
					uploadFailedMediaFileName = "";
					recordset.moveFirst();

					while (!recordset.isEOF()) {
						mediaFileName = recordset.getFieldValue("MediaFileName");

						if (mediaFileName != null) {
							result = listener.uploadMediaFile(mediaFileName.toString());

							if (result) {
								uploadSucceed++;
							} else {
								uploadFailedMediaFileName += mediaFileName.toString() + " ";
								uploadFailed++;
							}
						}

						recordset.moveNext();
					}

					listener.onUploadMediaFiles(String.format("Succeed:%d, Failed:%d, FailedFilesName: %s", uploadSucceed, uploadFailed, uploadFailedMediaFileName));
				}

				recordset.dispose();
				return;
			}

			// A login call must have succeeded before this point.
			if (!loggedIn) {
				recordset.dispose();
				String information = MessageResources.getMessage("uploadMediaFile(String mediaFileName)", "Not_LoggedIn", "mDataCollector_resources");
				throw new IllegalStateException(information);
			}

			// 重新登录，最多尝试三次
			if (!login(serverUrl, userName, password) && !login(serverUrl, userName, password) && !login(serverUrl, userName, password)) {
				recordset.dispose();
				String information = MessageResources.getMessage("uploadMediaFile(String mediaFileName)", "Network_ConnectionProblem", "mDataCollector_resources");
				throw new IllegalStateException(information);
			}

			// The upload runs on a new thread and this method returns at once. The recordset is
			// disposed by that thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					int uploadSucceed = 0, uploadFailed = 0;
					String uploadFailedMediaFileName = "";
					Object mediaFileName = null;
					boolean result = false;

					while (!recordset.isEOF()) {
						result = false;
						mediaFileName = recordset.getFieldValue("MediaFileName");

						if (mediaFileName != null) {
							try {
								// uploadMediaFile is synchronized, so this worker and any
								// concurrent download take turns on the shared client. An
								// exception counts that file as failed.
								result = uploadMediaFile(mediaFileName.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (result) {
								uploadSucceed++;
							} else {
								uploadFailedMediaFileName += mediaFileName.toString() + " ";
								uploadFailed++;
							}
						}

						recordset.moveNext();
					}

					if (networkListeners != null) {
						for (NetworkAccessMediaFileListener listener : networkListeners) {
							listener.onUploadMediaFiles(String.format("Succeed:%d, Failed:%d, FailedFilesName: %s", uploadSucceed, uploadFailed, uploadFailedMediaFileName));
						}
					}

					recordset.dispose();
				}
			}).start();
		}

		/**
		 * <p>上传名称为 mediaFileName 的多媒体文件到服务器的用户容器目录下，如果服务器上已经存在状态正常的同名文件则不会进行上传，否则先删除服务器上的文件再上传。</p>
		 *
		 * <p>多媒体栏目数据集（专题点数据集）中只会记录该多媒体文件的名称以及类型</p>
		 *
		 * @param mediaFileName 要上传的多媒体文件
		 *
		 * @return 上传多媒体文件是否成功
		 */
		@SuppressWarnings("deprecation")
		public synchronized boolean uploadMediaFile(String mediaFileName) throws URISyntaxException, JSONException, ClientProtocolException, IOException {
			HttpResponse httpResponse;

			// 获得用户可用容量大小
			httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);

			HttpGet httpGet = new HttpGet();
			String address = serverUrl + "web/mycontent/datas/capacity.rjson";
			URI uri = new URI(address);
			httpGet.setURI(uri);
			httpResponse = httpClient.execute(httpGet);
			String entityString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			JSONObject jsonObject = new JSONObject(entityString);
			// Both values arrive as strings and are parsed to long. A non-numeric value throws
			// NumberFormatException, and the worker counts that file as failed.
			String maxCapacity = jsonObject.getString("maxCapacity");
			String usedCapacity = jsonObject.getString("usedCapacity");

			long maxCapacityNumber = Long.parseLong(maxCapacity);
			long usedCapacityNumber = Long.parseLong(usedCapacity);

			// 根据文件大小以及容量等判断能否上传
			long fileSize = 0;
			String filePath = "";
			File file = null;

			if (mediaDataset != null) {
				// Download and upload locate files through the dataset description, whereas
				// MediaCapture builds paths from mediaFolder. setLocalFilePath writes both.
				String folderPath = localRootPath + mediaDataset.getDescription();
				// The path is built like the one in downloadMediaFile, from the description plus
				// the file name.
				filePath = folderPath + mediaFileName;
				file = new File(filePath);

				// A missing file or a name that resolves outside the folder fails before anything
				// is uploaded.
				if (!isInsideFolder(folderPath, file) || !file.exists()) {
					return false;
				}
			} else {
				return false;
			}

			fileSize = file.length();
			// Example: maxCapacity 1,000,000, usedCapacity 900,000 and a file of 95,000 bytes give
			// 5,000, which is at most 10000, so the upload is refused.
			long freeSize = maxCapacityNumber - usedCapacityNumber - fileSize;

			// 上传后剩余容量需大于10000字节，才认为容量足够
			if (freeSize <= 10000) {
				// Refused whenever the space left after this file would be 10000 bytes or less.
				return false;
			}

			// 先询问服务器是否已经存在了该文件，如果是则直接返回
			address = serverUrl + "web/mycontent/datas.rjson?" + "fileName=" + mediaFileName;
			// Same name lookup as in downloadMediaFile.
			uri = new URI(address);
			httpGet.setURI(uri);
			httpResponse = httpClient.execute(httpGet);
			entityString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			jsonObject = new JSONObject(entityString);
			String sameNameFiles = jsonObject.getString("content");

			// An empty array is the two characters "[]", so only a longer string is treated as an
			// existing match.
			if (sameNameFiles.length() > 2) {
				JSONArray contentArray = new JSONArray(sameNameFiles);
				JSONObject subObject = contentArray.getJSONObject(0);
				String status = subObject.getString("status");

				// A match with status "OK" counts as uploaded, and nothing is sent.
				if (status.equals("OK")) {
					return true;
				}

				// Any other status means the remote entry is deleted before a fresh one is
				// created. deleteRemoteFile returns true when its request throws, so the upload
				// goes ahead in that case.
				if (!deleteRemoteFile(subObject.getString("id"))) {
					return false;
				}
			}

			// 向远程服务器创建多媒体文件
			HttpPost httpPost = new HttpPost();
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			address = serverUrl + "web/mycontent/datas.rjson";
			uri = new URI(address);
			httpPost.setURI(uri);
			JSONObject jo = new JSONObject();
			// Creates the remote entry with these two fields. The response must contain childID,
			// the ID used for the upload.
			jo.put("type", "MBTILES");
			jo.put("fileName", mediaFileName);
			StringEntity entity = new StringEntity(jo.toString(), "UTF-8");
			httpPost.setEntity(entity);
			httpResponse = httpClient.execute(httpPost);
			String content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			JSONObject jsonObjectID = new JSONObject(content);
			// getString throws JSONException when childID is absent. The worker then counts the
			// file as failed.
			String responseID = jsonObjectID.getString("childID");

			// 如果创建多媒体文件成功，使用request-id请求上传
			boolean uploadResult = false;

			if (!responseID.equals("")) {
				HttpPost uploadHttpPost = new HttpPost();
				String postAddress = serverUrl + "web/mycontent/datas/"
						+ responseID
						+ "/upload.rjson";
				URI postUri = new URI(postAddress);
				uploadHttpPost.setURI(postUri);
				Charset charset = Charset.forName("UTF-8");
				// A browser-compatible multipart body with a UTF-8 charset, carrying the local
				// file under the part name "file".
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
				multipartEntity.addPart("file", new FileBody(file));
				uploadHttpPost.setEntity(multipartEntity);
				httpResponse = httpClient.execute(uploadHttpPost);
				// The body is read before the status check. It is kept so its childID can be
				// compared below.
				String postContent = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

				if (!checkResponse(httpResponse)) {
					return false;
				}

				jsonObject = new JSONObject(postContent);

				// Success requires the upload response to echo the same childID that the create
				// step returned.
				if (!jsonObject.getString("childID").equals("")) {
					if (responseID.equals(jsonObject.getString("childID"))) {
						uploadResult = true;
					}
				} else {
					System.out.println(postContent);
				}
			}

			return uploadResult;
		}

		/**
		 * 调用服务器接口删除特定文件Id的文件
		 *
		 * @param fileId 要删除的文件Id
		 *
		 * @return 是否删除成功了，请求过程中出现异常时也返回true
		 */
		@SuppressWarnings("deprecation")
		private boolean deleteRemoteFile(String fileId) {
			HttpPost httpPost = new HttpPost();

			try {
				// Sent as a POST with _method=DELETE in the query, not as an HTTP DELETE request.
				String address = serverUrl + "web/mycontent/datas/" + fileId + ".json?_method=DELETE";
				URI uri = new URI(address);
				httpPost.setURI(uri);
				HttpResponse response = httpClient.execute(httpPost);
				// Reads the body fully so the shared client's connection is free for the next
				// request.
				EntityUtils.toString(response.getEntity(), "UTF-8");

				if (checkResponse(response)) {
					return true;
				}

				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}

		/**
		 * <p>确认本地保存多媒体文件的目录是否存在，不存在则创建</p>
		 */
		private void ensureLocalDirectory() {
			// Uses the dataset description, the same folder that downloadMediaFile writes into.
			// The result of mkdirs is not checked.
			String filePath = mediaDataset.getDescription();
			File file = new File(localRootPath + filePath);

			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}
}
