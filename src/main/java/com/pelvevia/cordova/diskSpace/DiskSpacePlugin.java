/*
 * Reports storage usage to the JavaScript side for the "info" action. It returns the recursive
 * byte size of an app files directory, plus the total and available bytes of the filesystem
 * holding it. execute picks the directory and the filesystem root from an optional first argument
 * object; getFolderSize then walks the directory tree, and StatFs measures the volume.
 */
package com.pelvevia.cordova.diskSpace;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiskSpacePlugin extends CordovaPlugin {

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if ("info".equals(action)) {
			File files = this.cordova.getContext().getFilesDir();
			File storage = Environment.getDataDirectory();
			JSONObject arg_object = data.optJSONObject(0);
			if (null != arg_object) {
				String url = arg_object.optString("appFilesPath");
				url = url.replace("file://", "");
				//remove any trailing slash
				url = url.replaceFirst("/$", "");
				if (url.isEmpty()) {
					// An empty path lets location choose: 1 selects external storage, and any
					// other value keeps internal storage.
					int location = arg_object.optInt("location");
					if ( location == 1 ) {
						files = cordova.getContext().getExternalFilesDir(null);
						// Climbs four parent levels from the files directory to reach the volume
						// root that StatFs measures.
						storage = files.getParentFile().getParentFile().getParentFile().getParentFile();
					}
				} else if ( ! url.equals(files.getAbsolutePath()) ) {
					files = new File(url);
					storage = files.getParentFile().getParentFile().getParentFile().getParentFile();
				}
			}
			StatFs stat = new StatFs(storage.getAbsolutePath());
			
			JSONObject info = new JSONObject();
			info.put("app",getFolderSize(files));
			info.put("total",stat.getTotalBytes());
			// Available bytes count only space usable by the app, not every free block.
			info.put("free",stat.getAvailableBytes());
			callbackContext.success(info);
		}
		return true;
	}

	/**
	 * Sums file lengths recursively, so a directory adds only the sizes of the files beneath it.
	 */
	private static long getFolderSize(File f) {
		long size = 0;
		if (f.isDirectory()) {
			for (File file : f.listFiles()) {
				size += getFolderSize(file);
			}
		} else {
			size=f.length();
		}
		return size;
	}
}
