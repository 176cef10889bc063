/*
 * Connects native game code with the Android platform through static methods. Most public methods
 * take plain values plus integer callback handles, and they report results back through
 * NativeMessageHandler.fireNativeCallback as string arrays whose first or second entry is "1" or
 * "0". Platform access goes through getActivity, which returns the running Application instance,
 * so these helpers need that instance to exist. Dialogs, toasts, notifications, alarms and layout
 * changes are posted to the UI thread, while HTTP requests run on an AsyncTask. Static state is
 * shared across calls: a cached package name, version and vibration support, a request-code map
 * that links requestPermission to onRequestPermissionsResult, and an "alarm" preference written by
 * scheduleNotification and cleared by removeAllNotifications.
 */
package com.hg.framework;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.hg.android.cocos2dx.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * This class contains helper methods and constants for use with the hgutil framework.
 */
public class FrameworkWrapper
{
	/**
	 * Extra keys for the broadcast to NotificationReceiver when a scheduled alarm fires: the built
	 * Notification and its integer identifier.
	 */
	public static final String EXTRA_NOTIFICATION = "com.hg.framework.NOTIFICATION_DATA";
	public static final String EXTRA_NOTIFICATION_ID = "com.hg.framework.NOTIFICATION_IDENTIFIER";
	/**
	 * Extras put on the launcher intent of a scheduled notification; hasPendingNotification and
	 * getNotificationData read them back from the application intent.
	 */
	public static final String INTENT_DATA_STARTED_FROM_NOTIFICATION = "com.hg.framework.STARTED_FROM_NOTIFICATION";
	public static final String INTENT_DATA_NOTIFICATION_PAYLOAD = "com.hg.framework.NOTIFICATION_PAYLOAD";
	
	/**
	 * Filled on the first getPackageName call and reused after that.
	 */
	private static String sPackageName;
	/**
	 * Filled by getVersionNumber; holds "1.0.0" when the package lookup fails.
	 */
	private static String versionName;
	/**
	 * Pending permission callbacks keyed by request code. An entry is added just before the system
	 * request and removed when its result arrives.
	 */
	private static SparseArray<IPermissionCallback> sPermissionData = new SparseArray<>();
	/**
	 * Last request code handed out. It is pre-incremented, so the first code is 1.
	 */
	private static int sPermissionRequestId = 0;

	public static void startup ()
	{
		// Intentionally empty.
	}

    // Cached result of the vibration support check, computed on first use.
    private static boolean hasCheckedVibraSupport = false;
    /**
     * Holds a meaningful value only once hasCheckedVibraSupport is true; vibrate triggers the
     * check before reading this.
     */
    private static boolean isVibraSupported = false;

    /* Returns whether a permission has been granted by the user.
	 *
	 * @param permission	the permission to check
	 *   --> true if permission is granted
	 */
	public static boolean checkPermission(String permission) {
		// Without a running activity no check can be made, so the permission counts as not
		// granted.
		Activity activity = FrameworkWrapper.getActivity();
		if (activity == null) {
			return false;
		}
        // Only the write-storage permission is short-circuited on API 29 and above; every other
        // permission still goes to the system check below.
        if (getSDKVersion() >= Build.VERSION_CODES.Q) { // Starting from 29, we no longer need write storage permission
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return true;
            }
        }
		// Any result other than PERMISSION_GRANTED, including a denial, yields false.
		int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
		return (permissionCheck == PackageManager.PERMISSION_GRANTED);
	}

	/* Display a system dialog.
	 *
	 * @param callbackObject		native reference to the message handler that should be notified about the
	 * 								dialog result (ie ok or cancel)
	 * @param callbackIdentifier	native reference to a custom identifier
	 * @param title					title of the message box
	 * @param message				text to display in the message box
	 * @param defaultButtonText		text displayed on the default button
	 * @param cancelButtonText		text displayed on the cancel button
	 *
	 * example:
	 * <pre>
	 * // Issue a message box with "Yes" and "No" buttons:
	 * FrameworkWrapper.displaySystemDialog (handle, Defines.MESSSAGEBOX_CALLBACK, "Alert", "Are you sure?",
	 * 												"Yes", "No");
	 * </pre>
	 */
	public static void displaySystemDialog(final int callbackObject, final int callbackIdentifier,
										   final String title, final String message, final String defaultButtonText, final String cancelButtonText)
	{
		// A running activity is required here. The builder is created inside the runnable so the
		// dialog is built and shown on the UI thread.
		Activity context = FrameworkWrapper.getActivity();
		context.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Application.getInstance());
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(defaultButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A callbackObject of 0 means nobody listens, so no callback fires. The
						// positive button always reports "1".
						if (callbackObject != 0)
							NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier,
									"", new String[] { "1" });
					}
				});
				// With a null cancel text the dialog shows only the positive button.
				if (cancelButtonText != null)
					alertDialog.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (callbackObject != 0)
								NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier,
										"", new String[] { "0" });
						}
					});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Dismissing with back reports "0" when a cancel button exists. A
						// single-button dialog reports "1" instead, because it offers no negative
						// answer.
						String result = (cancelButtonText == null) ? "1" : "0";
						if (callbackObject != 0)
							NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier,
									"", new String[] { result });
					}
				});
				alertDialog.create();
				alertDialog.show();
			}
		});

	}

	/* Displays a toast.
	 */
	public static void displayToast(final String message, final int duration)
	{
		Activity context = FrameworkWrapper.getActivity();
		context.runOnUiThread(new Runnable() {
			public void run() {
				int toastDuration;
				// LENGTH_SHORT and LENGTH_LONG pass through unchanged. Any other value is read as
				// milliseconds: 3000 becomes LENGTH_LONG, while 2000 or 1500 become LENGTH_SHORT.
				if ((duration == Toast.LENGTH_SHORT) || (duration == Toast.LENGTH_LONG)) {
					toastDuration = duration;
				} else {
					// other values are taken as milliseconds, split at a threshold of 2000ms
					toastDuration = (duration > 2000) ?
							Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
				}
				Toast toast = Toast.makeText(FrameworkWrapper.getActivity(), message, toastDuration);
				toast.show();
			}
		});
	}

	public static String formatTimestampToLocalizedDate(long timestamp)
	{
        // Formats milliseconds since the epoch as a short date with no time, using the default
        // locale and time zone.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		return format.format(new Date(timestamp));
	}
	
	public static String formatTimestampToLocalizedDateLong(long timestamp)
	{
        // Long date followed by a short time, both in the default locale and time zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
		return format.format(new Date(timestamp));
	}
	
	/**
	 * Get the current locale's language code and country code underscore-separated, ie "en_US".
	 * @return language code.
	 */
	public static String getCurrentLocale() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// map legacy ISO codes to their current form
		if ("in".equals(language)) {
			language = "id";
		} else if ("ji".equals(language)) {
			language = "yi";
		} else if ("iw".equals(language)) {
			language = "he";
		}
		// For example, German in Austria yields "de_AT". A locale with no country yields a
		// trailing underscore, as in "en_".
		return language + "_" + locale.getCountry();
	}
	
	/* Returns the device name
	 */
	public static String getDeviceName ()
	{
		return Build.MODEL;
	}	

	/* Retrieves the pixel density of the display.
	 */
	public static int getDisplayDensity ()
	{
		// Taken from getDisplayMetrics, which uses the full display metrics on API 17 and above.
		return FrameworkWrapper.getDisplayMetrics().densityDpi;
	}	

    /*Returns external storage directory*/
    public static String getExternalStorageDirectory ()
    {
		// Path of the primary external storage; saveToGallery uses it as the base folder before
		// API 29.
		return Environment.getExternalStorageDirectory().getPath();
    }
	
	/* Returns the total memory installed on the device.
	 */
	static public long getMemorySize () {
		// API 16 and above report total RAM in bytes directly. Older devices parse the first line
		// of /proc/meminfo instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager actManager = (ActivityManager) FrameworkWrapper.getActivity()
			.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			return memInfo.totalMem;
		} else {
			RandomAccessFile reader = null;
			try {
				reader = new RandomAccessFile("/proc/meminfo", "r");
				String line = reader.readLine();
				// The first line holds the total size in kB as its second to last token.
				int endIndexIncl = line.lastIndexOf(" ");
				// For a line "MemTotal:  1024000 kB", endIndexIncl is the space before "kB" and
				// startIndex is the space before the number. The substring is "1024000", and
				// multiplying by 1024 gives 1048576000 bytes.
				int startIndex = line.lastIndexOf(" ", endIndexIncl - 1);
				long size = Long.parseLong(line.substring(startIndex + 1, endIndexIncl)) * 1024;
				return size;
			} catch (Exception e) {
				FrameworkWrapper.logError("Failed to read memory size");
				return 0;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException exc) {
						;
					}
				}
			}
		}
	}

	public static String getNotificationData ()
	{
		// Returns the payload only when the app was launched from a scheduled notification. It
		// returns null otherwise, and also when that notification was scheduled without info.
		Intent intent = Application.getInstance().getApplicationIntent();
		
		if (intent != null && intent.getBooleanExtra(INTENT_DATA_STARTED_FROM_NOTIFICATION, false)) {
			return intent.getStringExtra(INTENT_DATA_NOTIFICATION_PAYLOAD);
		} else {
			return null;
		}
	}

	public static String getPackageName() {
		// The first call needs a running activity; later calls return the cached value.
		if (sPackageName == null) {
			sPackageName = getActivity().getPackageName();
		}
		return sPackageName;
	}

	public static String getRandomUUID () {
		// Random type-4 UUID in its 36-character text form.
		return UUID.randomUUID().toString();
	}
	
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getUniqueInstallationID()
	{
		// The ID is generated once and stored under "UniqueIdent" in the private "options"
		// preferences, so later calls return the same value.
		SharedPreferences preferences = FrameworkWrapper.getActivity().getSharedPreferences(
				"options", Context.MODE_PRIVATE);
		String uniqueIdent = preferences.getString("UniqueIdent", null);
		if (uniqueIdent == null) {
			uniqueIdent = getRandomUUID();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("UniqueIdent", uniqueIdent);
			// commit writes synchronously, so the new ID is stored before it is returned.
			editor.commit();
		}
		return uniqueIdent;
	}

	public static String getVendorName ()
	{
		return Build.MANUFACTURER;
	}
	
	public static String getVersionNumber() {
		// The lookup runs once. The "1.0.0" fallback is cached too, so a failed lookup is not
		// retried.
		if (versionName == null) {
			try {
				Activity activity = FrameworkWrapper.getActivity();
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException exc) {
				versionName = "1.0.0";
			}
		}
		return versionName;
	}

	public static boolean hasPendingNotification ()
	{
		Intent intent = Application.getInstance().getApplicationIntent();
		
		// Checks only the launch flag, so a notification scheduled without a payload still counts
		// as pending.
		if (intent != null) {
			return intent.getBooleanExtra(INTENT_DATA_STARTED_FROM_NOTIFICATION, false);
		} else {
			return false;
		}
	}
	
	public static void httpGetRequest (final int callbackObject, final int callbackMethod,
			final String urlString)
	{
		// Adapts the result for native code: the status code is sent as a string plus the raw body
		// bytes. Failures arrive as status 0 with a null body.
		httpGetRequest(new HttpRequestCallback() {

			public void onRequestFinished(int statusCode, byte[] result) {
				NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod,
						"", new String[] { String.valueOf(statusCode) }, result);
			}
		}, urlString);
	}

	private static void httpGetRequest (final HttpRequestCallback cbObj, final String urlString)
	{
		// The request runs off the UI thread. The callback is invoked on this background thread,
		// not the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unusedParams) {
				URL url;
				HttpURLConnection connection = null;

				InputStream bodyStream = null;
				ByteArrayOutputStream bodyBuffer = null;
				try {
					String resolvedUrlString = urlString;
					// Default to http when no scheme is given.
					if (!urlString.contains("://")) {
						resolvedUrlString = "http://" + urlString;
					}
					url = new URL(resolvedUrlString);
					connection = (HttpURLConnection) url.openConnection();
					// The connection may take 15 s to connect and 10 s per read. An expired
					// timeout throws an IOException, which is reported below as status 0.
					connection.setReadTimeout(10000 /* ms */);
					connection.setConnectTimeout(15000 /* ms */);
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setInstanceFollowRedirects(true);
					connection.connect();
					int responseCode = connection.getResponseCode();
					bodyStream = connection.getInputStream();
					if (bodyStream != null) {
						bodyBuffer = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int bytesRead = 0;
						// Reads 4 KB at a time until read returns -1. The whole body is held in
						// memory before the callback.
						while (true) {
							bytesRead = bodyStream.read(buffer, 0, buffer.length);
							if (bytesRead == -1) {
								break;
							}
							bodyBuffer.write(buffer, 0, bytesRead);
						}
						bodyBuffer.flush();
					}
					byte[] byteData = (bodyBuffer != null) ? bodyBuffer.toByteArray() : null;
					cbObj.onRequestFinished(responseCode, byteData);
				} catch (MalformedURLException exc) {
					exc.printStackTrace();
					cbObj.onRequestFinished(0, null);
				} catch (IOException exc) {
					exc.printStackTrace();
					cbObj.onRequestFinished(0, null);
				} finally {
					// Runs on success and failure alike: streams are closed, close errors are
					// ignored, and the connection is released.
					if (bodyStream != null) {
						try {
							bodyStream.close();
						} catch (IOException exc) {
							;
						}
						try {
							bodyBuffer.close();
						} catch (IOException exc) {
							;
						}
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
				return null;
			}
		}.execute();
	}
	
	public static boolean isVibraSupported () {
        // The result is computed once per process. If VIBRATE was not granted, or no activity
        // existed, at the first call, it stays false.
        if (!hasCheckedVibraSupport) {
            hasCheckedVibraSupport = true;
            boolean result = FrameworkWrapper.checkPermission(android.Manifest.permission.VIBRATE);
            if (result) {
                // Before API 11 there is no hasVibrator query, so the granted permission alone
                // counts as support.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Vibrator vibrator = (Vibrator) FrameworkWrapper.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    isVibraSupported = (vibrator != null) && vibrator.hasVibrator();
                } else {
                    isVibraSupported = true;
                }
            }
        }
		return isVibraSupported;
	}

	/* Opens the store page to rate the game.
	 *
	 * @param url the url of the game page, or null/empty for the default market url
	 */
	public static void openRateMe(String url) {
		if (url == null || url.isEmpty()) {
			// A null or empty argument opens the store details page for this app's own package
			// name through the "market" scheme.
			url = "market://details?id=" + FrameworkWrapper.getPackageName();
		}
		FrameworkWrapper.getActivity().startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openURL (final String url)
	{
		// Tries an external app first. It falls back to an in-app WebView dialog when
		// force_webview is true, no activity resolves the intent, the resolved component is a
		// browser stub, the device matches the TV model check, or starting the intent throws.
		final Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				boolean handled = false;
				try {
					Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					ComponentName component = openIntent.resolveActivity(Application.getInstance().getPackageManager());
					// Matches one manufacturer string together with a model prefix; these devices
					// always use the WebView path.
					boolean isFireTV = (android.os.Build.MANUFACTURER.equals("Amazon") &&
							android.os.Build.MODEL.startsWith("AFT"));
					if (!activity.getResources().getBoolean(R.bool.force_webview) && component != null &&
							!component.toShortString().contains("BrowserStub") && !isFireTV) {
						activity.startActivity(openIntent);
						handled = true;
					}
				} catch (Exception exc) {
					// Fall back to the web view below.
					;
				}
				if (!handled) {
					String closeButtonText = "Ok";
					try {
						// The close button uses the platform's localized OK text, and keeps the
						// literal "Ok" if that lookup fails.
						closeButtonText = activity.getResources().getString(android.R.string.ok);
					} catch (Resources.NotFoundException exc) {
						;
					}
					// A null title makes the WebView dialog appear without a title.
					FrameworkWrapper.openWebViewForUrl(null, url.toString(), closeButtonText);
				}
			}
		});
	}

	/* Request the system to grants a permission to the game.
	 *
	 * @param callbackObject    native reference to the message handler that should be notified about the
	 * 								permission result (ie denied or granted)
	 * @param callbackIdentifier    native reference to a custom identifier
	 * @param permission     permission to check
	 * @param explanation    the string to be displayed to explain why this permission is needed
	 *
	 * example:
	 * <pre>
	 * // Request a new permission
	 *
	 * FrameworkWrapper.requestPermission (handle, Defines.ANDROIDM_PERMISSION_CALLBACK, Manifest.permission.READ_CONTACTS,
	 * 				"Explain why this permission is needed");
	 * </pre>
	 */
	public static void requestPermission(int callbackObject, int callbackIdentifier, String permission, String explanation) {
		// Wraps the native handles in a PermissionData, which reports the permission name followed
		// by "1" or "0".
		requestPermission(permission, new PermissionData(callbackObject, callbackIdentifier, explanation));
	}

	/* Request the system to grants a permission to the game using a request id.
	 *
	 * @param permission     permission to check
	 * @param permissionData    the data associated with this permission
	 *
	 */
	public static void requestPermission(String permission, IPermissionCallback permissionData) {
		// A permission that is already granted is answered immediately and synchronously, with no
		// system dialog and no stored request code.
		if (checkPermission(permission)) {
			permissionData.OnPermissionGranted(permission);
		} else {
			// The callback is stored under a fresh code before the request. The result reaches it
			// only when the activity passes the system result to onRequestPermissionsResult with
			// that code.
			int requestCode = generatePermissionData(permissionData);
			// Pass the permission request to the OS to handle the permission dialog.
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{permission},
					requestCode);
		}
	}

	/*
	 * Callback to be called on request permission result
	 */
	public static void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		IPermissionCallback permissionData = sPermissionData.get(requestCode);
		// Unknown codes are ignored; this covers codes never issued here and codes already
		// handled.
		if (permissionData == null) {
			return;
		}
		// Removing the entry first means each code delivers at most one result. A retry goes
		// through requestPermission and gets a new code.
		sPermissionData.remove(requestCode);
		// An interrupted request delivers empty arrays and counts as a denial.
		if (grantResults.length == 0) {
			permissionData.OnPermissionDenied(null);
			return;
		}
		// Only the first entry is examined, because requestPermission always asks for exactly one
		// permission.
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			permissionData.OnPermissionGranted(permissions[0]);
		} else {
			// After a denial, a false rationale check leads straight to a denial callback with no
			// explanation dialog.
			if (!(ActivityCompat.shouldShowRequestPermissionRationale
					(getActivity(), permissions[0]))) { // block permission was chosen, chain back
				permissionData.OnPermissionDenied(permissions[0]);
				return;
			}
			String explanation = permissionData.getExplanation();
			// Without an explanation text the denial is reported straight away.
			if (explanation == null || explanation.length() == 0) {
				permissionData.OnPermissionDenied(permissions[0]);
				return;
			}
			final Activity activity = FrameworkWrapper.getActivity();
			// The explanation dialog ends in a single denial callback through its negative button
			// or back. Retry starts a new request instead.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(Application.getInstance());
			alertDialog.setTitle(activity.getString(R.string.T_ANDROIDM_PERMISSION_HEADLINE));
			alertDialog.setMessage(explanation);
			alertDialog.setPositiveButton(activity.getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_RETRY),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The retry runs checkPermission again, so a permission granted in the
							// meantime is reported at once.
							requestPermission(permissions[0], permissionData);
						}
					});
			alertDialog.setNegativeButton(activity.getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_SURE),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							permissionData.OnPermissionDenied(permissions[0]);
						}
					});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// default behavior for back button, chain back
					permissionData.OnPermissionDenied(permissions[0]);
				}
			});
			alertDialog.create();
			alertDialog.show();
		}
	}

	/*
	 * Removes all pending local notifications.
	 */
	public static void removeAllNotifications ()
	{
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Cancels every shown notification, then cancels each alarm whose identifier is
				// recorded in the "alarm" preference.
				Context context = Application.getInstance();
				((NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				SharedPreferences settings = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
				// IDs are stored with a trailing ";". For example, "123;-456;" splits into "123"
				// and "-456", and empty entries, such as the one from an empty preference, are
				// skipped.
				String[] list = settings.getString("alarm", "").split(";");
				Intent intent;
				for(int index = 0; index < list.length; index++) {
					try {
						if (list[index].length() == 0)
							continue;
						int id = Integer.parseInt(list[index]);
						// Rebuilds a PendingIntent with the same request code and receiver class
						// that scheduleNotification used. PendingIntent matching ignores extras,
						// so this finds the scheduled one and the alarm can be cancelled.
						intent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);	
						PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id,
								intent, PendingIntent.FLAG_IMMUTABLE);
						pendingIntent.cancel();
						alarmManager.cancel(pendingIntent);
					}
					catch (NumberFormatException exc)
					{
						logError("Error Unscheduling alarm: " + list[index]);
					}
				}
				// The list is cleared after the loop, including entries that failed to parse.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("alarm", "");
				editor.commit();
			}
		});
	}

	/*
	 * Sets if the main view will keep the screen on or not.
	 */
	public static void setKeepScreenOn (final boolean keepScreenOn)
	{
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread because the flag is set on the layout view.
				Application.getInstance().getLayout().setKeepScreenOn(keepScreenOn);
			}
		});
	}

	/*
	 * Sharing through the system share dialog
	 */
	public static void share(int callbackObject, int callbackIdentifier,
			String subject, String text, String imageFilename)
	{
		// Nothing to share without a subject, text or image
		if (subject != null || text != null || imageFilename != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			File imageFile = null;
			if (imageFilename != null) {
				Activity activity = FrameworkWrapper.getActivity();
				// Backslashes are converted so the name after the last slash is the file name. For
				// example, "saves\shot.png" becomes "saves/shot.png" and then "shot.png".
				imageFilename = imageFilename.replace("\\", "/");
				String tempDir = "hgutil_shared";
				// The image is copied into a cache subfolder, and the content URI below is
				// generated for that copy. A later share of the same file name overwrites the
				// earlier copy.
				File tempFolder = new File(activity.getCacheDir(), tempDir);
				if (!tempFolder.exists()) {
					tempFolder.mkdirs();
				}
				String fileName = imageFilename.substring(imageFilename.lastIndexOf("/") + 1);
				File sourceImageFile = new File(imageFilename);
				File destinationImageFile = new File(tempFolder, fileName);
				if (!FrameworkWrapper.copyFile(sourceImageFile, destinationImageFile)) {
					// An image that cannot be copied is not shared; the game hears of the failure.
					NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "", new String[] { "0" });
					return;
				}

				Uri imageUri = null;
				String fileProviderUri = activity.getResources().getString(R.string.contentprovider_authority);
				try {
					imageUri = FileProvider.getUriForFile(activity, fileProviderUri, destinationImageFile);
				} catch (Exception e) {
					Log.e("FrameworkWrapper", "Exception in FileProvider.getUriForFile, content provider "
							+ fileProviderUri + "\n" , e);
					// This path logs the error and returns without calling the native handler.
					return;
				}

				// Set imageFile for cleanup after sharing
				imageFile = destinationImageFile;

				// Apply imageUri to the Intent
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			} else {
				// Text share
				shareIntent.setType("text/plain");
			}
			if (subject != null) {
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (text != null) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			}
			// The chooser is shown without a title. The copied file, or null for a text share, is
			// handed to ShareActivityCallback along with the native handles.
			new ShareActivityCallback(callbackObject, callbackIdentifier, imageFile)
					.startActivity(Intent.createChooser(shareIntent, null));
		}
	}

	/*
	 * Schedules a local notification that is shown even while the application is not running.
	 */
	public static void scheduleNotification(final String title, final String message,
			final String sound, final String icon, final boolean vibrate,
			final int delayInSeconds, final String info)
	{
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The identifier is the hash of the message joined with the trigger time; for
				// example, "Hi" at 1000 hashes "Hi1000". A null message gives 0, so all
				// notifications without a message share request code 0.
				long triggerTime = System.currentTimeMillis() + (delayInSeconds * 1000L);
				int identifier = 0;
				if (message != null) {
					String temp = message;
					temp += triggerTime;
					identifier = temp.hashCode();
				}
				Context context = Application.getInstance();
				// Flattening and unflattening the component name makes the content intent launch
				// this same activity as a launcher entry.
				String componentString = Application.getInstance().getComponentName().flattenToString();
				int iconId = 0;
				if (icon != null) {
					// The icon is looked up by drawable resource name. A null name, or a name that
					// is not found, falls back to the app icon.
					iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
				}
				if (iconId == 0) {
					iconId = context.getApplicationInfo().icon;
				}
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(ComponentName.unflattenFromString(componentString));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.putExtra(INTENT_DATA_STARTED_FROM_NOTIFICATION, true);
				if (info != null) {
					intent.putExtra(INTENT_DATA_NOTIFICATION_PAYLOAD, info);
				}
				// The identifier is used as the request code so distinct notifications keep
				// separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same
				// code is reused.
				PendingIntent contentIntent = PendingIntent.getActivity(context, identifier, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(iconId)
					.setAutoCancel(true)
					.setContentIntent(contentIntent);
				if (sound != null && !sound.equals("")) {
					builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
				} else {
					builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
				}
				// The notification shows the wall-clock trigger time. The alarm itself is
				// scheduled on elapsed realtime.
				builder.setWhen(triggerTime);
				Notification notificationToBeShown = builder.build();
				Intent notificationIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
				notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, identifier);
				notificationIntent.putExtra(EXTRA_NOTIFICATION, notificationToBeShown);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, identifier,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Elapsed realtime is unaffected by clock changes, and the WAKEUP type fires even
				// while the device sleeps. Multiplying by 1000L performs the math in long.
				long futureInMillis = SystemClock.elapsedRealtime() + delayInSeconds * 1000L;
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
				// The ID is appended with a trailing ";" unless the text is already found in the
				// list, so removeAllNotifications can later split it.
				String scheduledNotification = identifier + ";";
				SharedPreferences settings = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
				String list = settings.getString("alarm", "");
				if (!list.contains(scheduledNotification)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("alarm", list + scheduledNotification);
					editor.commit();
				}
			}
		});
	}

	public static void saveToGallery(int callbackObject, int callbackMethod,
								final byte[] data, String filePath, String fileName, String albumPath) {
		// Fail Safe
		if (data == null || data.length == 0 || filePath == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// On API 29 and above the image goes through MediaStore under Pictures. A leading
			// separator is dropped so the relative path stays relative.
			if (filePath.startsWith("/") || filePath.startsWith("\\")) {
				filePath = filePath.substring(1);
			}
			String pathToImage = filePath;
			// A path that does not mention the fixed vendor folder name, in any case, gets that
			// folder inserted: "shots" becomes "Pictures/<folder>/shots". Otherwise the path goes
			// directly under Pictures.
			if (!filePath.toLowerCase().contains("handygames")) {
				pathToImage = Environment.DIRECTORY_PICTURES
						+ File.separator + "HandyGames" + File.separator + filePath;
			} else {
				pathToImage = Environment.DIRECTORY_PICTURES
						+ File.separator + filePath;
			}
			ContentResolver resolver = FrameworkWrapper.getActivity().getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			contentValues.put(MediaStore.MediaColumns.ALBUM, albumPath);
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, pathToImage);
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			// This is the path part of the content URI, not a file system path; for example,
			// "/external/images/media/42".
			String absPath = uri.getPath();
			OutputStream outputStream = null;
			try {
				outputStream = resolver.openOutputStream(uri);
				outputStream.write(data);
				outputStream.flush();
				outputStream.close();
				NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "",
						new String[] { "1", absPath});
			} catch (Exception e) {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException exception) {
						throw new RuntimeException(exception);
					}
				}
				// The failure is reported as "0" first and then rethrown as a RuntimeException, so
				// the caller also sees the exception.
				NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "",
						new String[] { "0", absPath });
				throw new RuntimeException(e);
			}
		} else {
			/*
			 * 1. filePath is absolute (has an SDCard absolute path already)
			 * -> Simply save it
			 * 2. filePath is relative
			 * -> We want to save it on :
			 * SDCard/HandyGames/filePath
			 */
			boolean isRelative = true;
			// Before API 26 no Paths check is made, and every path is treated as relative.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Paths not available before API 26
				isRelative = !Paths.get(filePath).isAbsolute();
			}
			if (isRelative && !filePath.toLowerCase().contains(getExternalStorageDirectory())) {
				if (!filePath.toLowerCase().contains("handygames")) {
					// For example, "shots" becomes "<external storage>/<folder>/shots". A path
					// already naming the folder is placed directly under external storage.
					filePath = getExternalStorageDirectory() +
							File.separator + "HandyGames" + File.separator + filePath;
				} else {
					filePath = getExternalStorageDirectory() +
							File.separator + filePath;
				}
			}
			File path = new File(filePath, fileName);
			// mkdirs on the full path creates the parent folders and a directory at the file's own
			// name. The delete that follows removes that empty entry, or an older file, so the
			// stream can create the file.
			if (!path.exists()) {
				path.mkdirs();
			}
			if (path.exists()) {
				path.delete();
			}
			filePath = path.getPath();
			// try-with-resources closes the stream on every path. Success reports "1" with the
			// full file path and then requests a media scan.
			try (FileOutputStream os = new FileOutputStream(path.getPath())) {
				os.write(data);
				os.flush();
				os.close();
				NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "",
						new String[] { "1", filePath});
				updateDeviceGallery(filePath);
			} catch (IOException e) {
				Log.e("FrameworkWrapper", "Exception in saveToGallery", e);
				NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "",
						new String[] { "0", filePath });
			}
		}
	}

	public static void updateDeviceGallery(final String path) {
		File file = new File(path);
		Uri contentUri = Uri.fromFile(file);
		// The media scanner broadcast adds the file to the device gallery.
		FrameworkWrapper.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
	}

	public static void vibrate (float duration)
	{
		if (!hasCheckedVibraSupport) {
			// the support check has not run yet
			FrameworkWrapper.isVibraSupported();
		}
		if (isVibraSupported) {
			Vibrator vibrator = (Vibrator) FrameworkWrapper.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			// Seconds become milliseconds: 0.25 gives 250 ms, and any fraction of a millisecond is
			// truncated.
			vibrator.vibrate((long)(duration * 1000));
		}
	}
	
	public static Activity getActivity ()
	{
		// Activity-dependent helpers in this class go through this method.
		return Application.getInstance();
	}

	public static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Before API 17 only getMetrics exists, and it can leave out system decorations.
		// getRealMetrics reports the full display size.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			FrameworkWrapper.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		} else {
			FrameworkWrapper.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		}
		return metrics;
	}
	
	public static AssetManager getAssetManager ()
	{
		return FrameworkWrapper.getActivity().getAssets();
	}
	
	public static AssetFileDescriptor openAssetFileDescriptor (String filename) {
		AssetFileDescriptor afd = null;
		try {
			// Returns null when the asset cannot be opened as a file descriptor.
			afd = FrameworkWrapper.getActivity().getAssets().openFd(filename);
		} catch (IOException exc) {
		}
		return afd;
	}

    public static void addView(View view) {
        // The view is added directly, without posting to the UI thread, so callers must already be
        // on that thread; removeView below works the same way.
        Application.getInstance().getLayout().addView(view);
    }

    public static void removeView(View view) {
        Application.getInstance().getLayout().removeView(view);
    }

    public static String getThreadInfo ()
	{
		// A worker thread yields text such as "Thread-5/42".
		return isRunningOnMainThread() ? "UI Thread" :
			Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
	}
	
	public static boolean isRunningOnMainThread ()
	{
		// A thread without a looper has a null myLooper, so it counts as not the main thread.
		return Looper.getMainLooper().equals(Looper.myLooper());
	}

	public static String getStringProperty (String name, HashMap<String, String> map,
			String defaultValue)
	{
		// A missing key or a null value returns the default.
		String value = map.get(name);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}

	public static int getIntegerProperty (String name, HashMap<String, String> map,
			int defaultValue)
	{
		String value = getStringProperty(name, map, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Unparseable or out-of-range text returns the default; for example, "12a" and
			// "3000000000" both do.
			return Integer.parseInt(value);
		} catch (NumberFormatException exc) {
			return defaultValue;
		}
	}

	public static long getLongProperty (String name, HashMap<String, String> map,
			long defaultValue)
	{
		String value = getStringProperty(name, map, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Same fallback rules as getIntegerProperty, but across the long range.
			return Long.parseLong(value);
		} catch (NumberFormatException exc) {
			return defaultValue;
		}
	}

	public static float getFloatProperty (String name, HashMap<String, String> map,
			float defaultValue)
	{
		String value = getStringProperty(name, map, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Same fallback rules; text such as "1.5" or "2e3" parses.
			return Float.parseFloat(value);
		} catch (NumberFormatException exc) {
			return defaultValue;
		}
	}

	public static boolean getBooleanProperty (String name, HashMap<String, String> map,
			boolean defaultValue)
	{
		String value = getStringProperty(name, map, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Any present value other than a case-insensitive "true" yields false rather than the
			// default.
			return Boolean.parseBoolean(value);
		} catch (NumberFormatException exc) {
			return defaultValue;
		}
	}

	public static void hgAssert (boolean condition, String message)
	{
		if (!condition) {
			// A false condition throws with the given message; a true one does nothing.
			throw new RuntimeException(message);
		}
	}

	private static void openWebViewForUrl(final String title, final String url, final String closeButton) {
		final Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				if (title != null) {
					alert.setTitle(title);
				}
				WebView webView = new WebView(activity);
				webView.loadUrl(url);
				// Links clicked inside the page load in this same WebView instead of leaving the
				// dialog.
				webView.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView webView, String url)
					{
						webView.loadUrl(url);
						return true;
					}
				});
				alert.setView(webView);
				// The only button is the negative one, which dismisses the dialog.
				alert.setNegativeButton(closeButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}

	// Copies srcFile to destFile, overwriting it; returns false on I/O failure.
	private static boolean copyFile(final File srcFile, final File destFile)
	{
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;

		try
		{
			// getting the streams
			inputStream = new FileInputStream(srcFile);
			outputStream = new FileOutputStream(destFile, false);

			int nbBytesReaded;
			byte[] data = new byte[1024];
			// read returns -1 at end of file, which ends the loop. The output file is truncated
			// first because append is false.
			while((nbBytesReaded=inputStream.read(data)) > 0) {
				outputStream.write(data, 0, nbBytesReaded); //write the bytes read
			}

			return true;
		}
		catch(IOException e) {
			return false;
		}
		finally {
			// Both streams are closed whether the copy succeeded or failed, and close errors are
			// ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (IOException e) {}
			}
		}
	}

	private static int generatePermissionData (IPermissionCallback permissionData) {
		// Each call takes the next code, so the third registration is stored under 3.
		int code = ++sPermissionRequestId;
		sPermissionData.append(code, permissionData);
		return code;
	}

	/**
	 * Reports permission results to the native handles as the permission name followed by "1" or
	 * "0". An interrupted request passes a null name.
	 */
	public static class PermissionData implements IPermissionCallback {

		public PermissionData(int callbackObject, int callbackMethod, String explanation) {
			mCallbackObject = callbackObject;
			mCallbackMethod = callbackMethod;
			mExplanation = explanation;
		}

		@Override
		public void OnPermissionDenied(final String permission) {
			NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "",
					new String[] { permission, "0" });
		}

		@Override
		public void OnPermissionGranted(final String permission) {
			NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "",
					new String[] { permission, "1" });
		}

		@Override
		public String getExplanation() {
			return mExplanation;
		}

		private int mCallbackObject;
		private int mCallbackMethod;
		private String mExplanation;
	}

	public static void logVerbose(String message)
	{
		// The five log helpers map to levels 0 through 4, from verbose up to error.
		FrameworkWrapperPlatform.nativeLog(0, message);
	}

	public static void logDebug(String message)
	{
		FrameworkWrapperPlatform.nativeLog(1, message);
	}

	public static void logInfo(String message)
	{
		FrameworkWrapperPlatform.nativeLog(2, message);
	}

	public static void logWarning(String message)
	{
		FrameworkWrapperPlatform.nativeLog(3, message);
	}

	public static void logError(String message)
	{
		FrameworkWrapperPlatform.nativeLog(4, message);
	}

}
