/*
 * Runs a landscape, screen-on activity that loads the TouchMix native library and connects it to
 * Android services. onCreate builds a JmDNS service detector and a multi-view web cache, passes
 * the APK and data paths to native launchApp, then starts detection and the cache. Lifecycle
 * callbacks forward pause, resume and destroy to native methods. The other members expose service
 * locating, JavaScript calls, clipboard access, glyph rasterising, HTTP streams, media scanning
 * and dialogs. UI work is moved onto the UI thread with runOnUiThread or the message handler.
 * browseTo keeps isOnMixerHomeScreen current, and the Back key reads that flag.
 */
package lanmeren.touchmix.app1;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TouchMix extends Activity 
{	
	private static final String TAG = "TouchMixJava";

	ServiceDetector detector;
	private WebViewCache cache;
	private boolean forcePhone = false;
	/**
	 * Substring that marks the mixer home screen in browseTo; setBaseUrl replaces it with its
	 * initUrl argument.
	 */
	private String initUrlScreen = "xxxxxxx";
	/**
	 * Starts true, so Back before any browseTo goes to the device home screen.
	 */
	private boolean isOnMixerHomeScreen = true;

	/**
	 * The library must be loaded before any native method runs, and onCreate already calls
	 * launchApp.
	 */
	static
	{
		System.loadLibrary("TouchMix");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
     	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

 		detector = new ServiceDetectorJmDNS(this);
     	cache = new WebViewCacheMultiView(this);

     	callAppLauncher();

     	detector.setup();
		cache.start();
	}

	@Override
	protected final void onDestroy() 
	{
		// The detector is shut down before native quitApp and before super.onDestroy.
		detector.shutdown();
		quitApp();
		super.onDestroy();
	}

	public void beginLocating(final String serviceToLocate) 
	{
	    // Posting to the UI thread means the detector is only driven from that thread, whichever
	    // thread calls this method.
	    runOnUiThread(new Runnable()
	    {
	        public void run() {
				detector.beginLocating(serviceToLocate);
	        }
	    });
	}

	public void stopLocating() 
	{
	    runOnUiThread(new Runnable()
	    {
	        public void run() {
				detector.stopLocating();
	        }
	    });
	}

	public void restartLocating() 
	{
	    runOnUiThread(new Runnable()
	    {
	        public void run() {
				detector.restartLocating();
	        }
	    });
	}

	void callJs(String js, boolean isLowPriority) 
	{
		cache.callJs(js, isLowPriority);
	}
	
	void browseTo(String url) 
	{
		cache.browseTo(url);
		// A plain substring test; for example, initUrl "home" and url "pages/home.html" mark the
		// home screen, while "pages/eq.html" clears the flag.
		if (url.contains(initUrlScreen))
			isOnMixerHomeScreen = true;
		else
			isOnMixerHomeScreen = false;
	}

	void setPermaCache(String url) 
	{
		cache.setPermaCache(url);
	}	
	
	/**
	 * Ignores all arguments and always returns 0.
	 */
	public int platformSpecificMessage(int id, String strData, int intData) 
	{
		return 0;
	}

	void setBaseUrl(String baseUrl, String initUrl) 
	{
		initUrlScreen = initUrl;
		cache.setBaseUrl(baseUrl);
	}

	void clearCachedData()
	{
		cache.clearCachedData();
	}

	/**
	 * Estimates the screen diagonal in inches from pixels and dpi. For example, 1920x1200 at 240
	 * dpi gives sqrt(8²+5²) ≈ 9.43, which is a tablet. forcePhone, which is false here, skips the
	 * measurement and reports a phone.
	 */
	boolean isTablet() 
	{
		boolean tablet = false;
		
		if (!forcePhone)
		{
		    DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    // widthPixels is an int and xdpi a float, so the division is in floating point and
		    // keeps fractional inches.
		    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		    double screenInches = Math.sqrt(x+y);
		    if (screenInches >= 6.5)
		    	tablet = true;
		}
	    
	    return tablet;
	}

	public native void serviceFound(String serviceName, String serviceType, String address, String extra);
	public native void serviceLost(String serviceName);
	public native void pageStarted(String url);
	public native void pageFinished(String url);
	public native void javascriptCallback(String js);
	public native void deliverMessage(long message);
	public native void alertDismissed(long alertID, int buttonPushed);
	private native void quitApp();
	private native void launchApp(String apkPath, String dataPath);
	private native void stateChange(String state);
	private native void resumeApp();
	private native void suspendApp();
	private native void setScreenSize(int width, int height, int density);

	void showVersionWarning(String versionWarning) 
	{
	    runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	    		final String warningText = "The mixer you are connecting to is running an earlier firmware version. This app will control the mixer but recently added features will not function until the mixer is upgraded to the latest firmware version.";
	    		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(TouchMix.this);
	    		dlgAlert.setMessage(warningText);
	    		dlgAlert.setTitle("Mixer software update:");
	    		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
	    			public void onClick(DialogInterface dialog,int which) 
	    			{
	    			}
	    		});
	    		dlgAlert.setCancelable(false);
	    		dlgAlert.create().show();	        
	        }
	    });
	}

	String getDeviceName()
	{
		String deviceName = Build.MODEL;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Each non-word character in the Bluetooth name becomes '-', so "My Tab's" becomes
		// "My-Tab-s"; without an adapter, Build.MODEL is returned unchanged.
		if (bluetoothAdapter != null)
			deviceName = bluetoothAdapter.getName().replaceAll("\\W", "-");
		return deviceName;
	}

	public void swipe(int direction) 
	{
		// The direction is sent as text, so 1 becomes "swipe:1".
		javascriptCallback("swipe:" + direction);
	}

	@Override
	protected final void onPause() 
	{
		// Native code is told before super.onPause runs; onResume uses the reverse order, calling
		// super first and then native.
		stateChange("pause");
		suspendApp();
		super.onPause();
	}

	@Override
	protected final void onResume() 
	{
		super.onResume();
		resumeApp();
		stateChange("resume");
	}

	@Override
    public void onConfigurationChanged(Configuration cfg)
    {
		super.onConfigurationChanged(cfg);
    }

	private void callAppLauncher()
	{
		launchApp(getApplicationInfo().publicSourceDir, getApplicationInfo().dataDir);
	}

	@Override
	public void onBackPressed() 
	{
		// On a tablet away from the home screen, Back sends "msg:800,1" through
		// javascriptCallback. Otherwise it starts the home launcher in a new task, which moves
		// this activity to the background without finishing it.
		if (!isOnMixerHomeScreen && isTablet())
			javascriptCallback("msg:800,1");
		else
		{
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}

	/**
	 * Requests free-form speech recognition; the result comes back to onActivityResult under
	 * SPEECH_REQUEST_CODE.
	 */
	private void displaySpeechRecognizer() 
	{
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    startActivityForResult(intent, SPEECH_REQUEST_CODE);
	}

	private static final int SPEECH_REQUEST_CODE = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) 
	    {
	        List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        // Only the first entry, which is the recognizer's best match, is logged.
	        String spokenText = results.get(0);
	        Log.w(TAG, "spoken text was " + spokenText);
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Holds one value per post, so each queued message delivers its own value.
	 */
	private final class MessageCallback implements Runnable
	{
		private long value;
		
		public MessageCallback(long newValue)
		{
			value = newValue;
		}
		
		@Override
		public final void run()
		{
			deliverMessage(value);
		}
	}
	
	/**
	 * Each post queues its own deliverMessage call, and calls run in the order they were posted.
	 */
	public final void postMessage(long value)
	{
		messageHandler.post(new MessageCallback(value));
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * deliverMessage runs on that thread.
	 */
	private Handler messageHandler = new Handler();
	
	/**
	 * Wraps one HttpURLConnection response. statusCode is an out-array whose element 0 receives
	 * the HTTP status, and response headers are appended to responseHeaders.
	 */
	public static class HTTPStream
	{
		public HTTPStream(HttpURLConnection urlConnection, int[] statusCode, StringBuffer responseHeaders) throws IOException
		{
			connection = urlConnection;

			// The first getInputStream call performs the request. An IOException is rethrown only
			// for statuses below 400, so 4xx and 5xx responses continue and their body is read
			// from the error stream. The finally block records the status even when the call
			// fails.
			try
			{
				inputStream = new BufferedInputStream(connection.getInputStream());
			}
			catch (IOException e)
			{
				if (connection.getResponseCode() < 400)
					throw e;
			}
			finally
			{
				statusCode[0] = connection.getResponseCode();
			}

			inputStream = (statusCode[0] >= 400) ? connection.getErrorStream() : connection.getInputStream();

			// Each header becomes a "Name: v1,v2\n" line. The entry with a null key, which holds
			// the status line, is skipped.
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
			{
	       		if (entry.getKey() != null && entry.getValue() != null)
	       			responseHeaders.append(entry.getKey() + ": " + TextUtils.join(",", entry.getValue()) + "\n");
			}
		}

		public final void release()
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				;
			}
			connection.disconnect();
		}

		/**
		 * Returns -1 at end of stream and 0 when an IOException is swallowed. position grows only
		 * by positive counts, so reads of 100 and 50 bytes leave it at 150.
		 */
		public final int read(byte[] buffer, int numBytes)
		{
			int num = 0;
			try
			{
				num = inputStream.read(buffer, 0, numBytes);
			}
			catch (IOException e)
			{
				;
			}

			if (num > 0)
				position += num;

			return num;
		}

		public final long getPosition()
		{
			return position;
		}

		/**
		 * Seeking is reported as unsupported, the length as unknown (-1) and the stream as never
		 * exhausted, so the end shows only as read returning -1.
		 */
		public final boolean setPosition(long newPos)
		{
			return false;
		}

		public final long getTotalLength()
		{
			return -1;
		}

		public final boolean isExhausted()
		{
			return false;
		}

		private long position;
		private InputStream inputStream;
		private HttpURLConnection connection;
	}

	public final void excludeClipRegion(Canvas canvas, float left, float top, float right, float bottom)
	{
		// DIFFERENCE removes the rectangle from the clip, so later drawing on this canvas skips
		// that area.
		canvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
	}

	public final String getClipboardContent()
	{
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null) // nothing on the clipboard
			return "";
		// Only the first clip item is read, and a non-text item yields "".
		ClipData.Item item = clip.getItemAt(0);
		CharSequence seq = item.getText();
		return seq == null ? "" : seq.toString();
	}

	public final void setClipboardContent(String newText)
	{
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Text", newText);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Rasterises one character into ARGB pixels. The outline is built at the origin and its bounds
	 * are mapped through matrix and rounded outward. bounds, an out-parameter, is widened by one
	 * pixel on each side, so x 3..10 becomes 2..11 and w is 9; h is at least 1. matrix is modified
	 * by the postTranslate below.
	 */
	public final int[] renderGlyph(char glyph, Paint paint, Matrix matrix, Rect bounds)
	{
		Path p = new Path();
		paint.getTextPath(String.valueOf(glyph), 0, 1, 0, 0, p);

		RectF boundsF = new RectF();
		p.computeBounds(boundsF, true);
		matrix.mapRect(boundsF);
		boundsF.roundOut(bounds);
		bounds.left--;
		bounds.right++;

		int w = bounds.width();
		int h = Math.max(1, bounds.height());

		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);

		// Shifts the drawing so the bounds' top-left corner lands on bitmap pixel (0,0).
		matrix.postTranslate(-bounds.left, -bounds.top);
		c.setMatrix(matrix);
		c.drawPath(p, paint);

		// The returned array is reused and only grows. Only its first w*h entries belong to this
		// glyph, and the next call overwrites them.
		int sizeNeeded = w * h;
		if (cachedRenderArray.length < sizeNeeded)
			cachedRenderArray = new int[sizeNeeded];

		bm.getPixels(cachedRenderArray, 0, w, 0, 0, w, h);
		bm.recycle();

		return cachedRenderArray;
	}

	/**
	 * Opens an HTTP request and follows redirects by hand. A negative timeout becomes 0, which
	 * HttpURLConnection treats as no timeout, and 0 becomes 30000 ms. Header lines have the form
	 * "Field:value"; the text after the colon is used unchanged, and a line with an empty value is
	 * skipped. Any Throwable disconnects the connection and returns null.
	 */
	public final static HTTPStream createHTTPStream(String address, boolean isPost, byte[] postData, String headers, int timeOutMs, int[] statusCode, StringBuffer responseHeaders, int numRedirectsToFollow)
	{
		if (timeOutMs < 0)
			timeOutMs = 0;
		else if (timeOutMs == 0)
			timeOutMs = 30000;

		String[] headerLines = headers.split("\\n");

		while (true)
		{
			HttpURLConnection connection = null;

			try
			{
				connection = (HttpURLConnection)(new URL(address).openConnection());

				if (connection == null)
					break;

				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(timeOutMs);
				connection.setReadTimeout(timeOutMs);

				for (int i = 0; i < headerLines.length; ++i)
				{
					int pos = headerLines[i].indexOf(":");

					if (pos > 0 && pos < headerLines[i].length())
					{
						String field = headerLines[i].substring(0, pos);
						String value = headerLines[i].substring(pos + 1);

						if (value.length() > 0)
							connection.setRequestProperty(field, value);
					}
				}

				if (isPost)
				{
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);

					if (postData != null)
					{
						OutputStream out = connection.getOutputStream();
						out.write(postData);
						out.flush();
					}
				}

				HTTPStream stream = new HTTPStream(connection, statusCode, responseHeaders);

				// A stream is returned for every status, including errors; the caller reads the
				// status from statusCode[0].
				int status = statusCode[0];

				// Redirects are followed manually, up to numRedirectsToFollow times
				if (--numRedirectsToFollow >= 0)
				{
					if (status == 301 || status == 302 || status == 303 || status == 307)
					{
						// The 10 skips "Location:" plus the space that the header formatting adds. The name
						// is matched in any case; without it pos1 is 9.
						int pos1 = responseHeaders.toString().toLowerCase(Locale.US).indexOf("location:") + 10;
						int pos2 = responseHeaders.indexOf("\n", pos1);

						if (pos1 >= 10 && pos2 > pos1)
						{
							String newLocation = responseHeaders.substring(pos1, pos2);
							URL baseUrl = new URL(address);
							String transformedNewLocation = new URL(baseUrl, newLocation).toString();

							if (!transformedNewLocation.equals(address))
							{
								address = transformedNewLocation;
								// The headers are cleared so the next response's Location is found
								// first, and this response's stream and connection are released.
								responseHeaders.delete(0,responseHeaders.length());
								stream.release();
								continue;
							}
						}
					}
				}

				return stream;
			}
			catch (Throwable e)
			{
				if (connection != null)
				{
					try
					{
						connection.disconnect();
					}
					catch (Throwable e2)
					{
					}
				}
			}

			break;
		}

		return null;
	}

	public final void launchURL(String url)
	{
	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public final static String getLocaleValue(boolean isRegion)
	{
		Locale locale = Locale.getDefault();
		// Names are given in English; for a de_DE default locale this returns "Germany" or
		// "German".
		return isRegion ? locale.getDisplayCountry(Locale.US) : locale.getDisplayLanguage(Locale.US);
	}

	/**
	 * Connects to the media scanner asynchronously, scans one file once connected, and disconnects
	 * when the scan completes.
	 */
	private final class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
	    private MediaScannerConnection msc;
	    private String file;

	
	    public SingleMediaScanner(Context context, String filename)
	    {
	        file = filename;
	        msc = new MediaScannerConnection(context, this);
	        msc.connect();
	    }
	
	    @Override
	    public void onMediaScannerConnected()
	    {
	        msc.scanFile(file, null);
	    }

	    @Override
	    public void onScanCompleted(String path, Uri uri)
	    {
	        msc.disconnect();
	    }
	}

	public final void scanFile(String filename)
	{
	    new SingleMediaScanner(this, filename);
	}

	/**
	 * Starts at 256 ints and is replaced by a larger array whenever renderGlyph needs more space.
	 */
	private int[] cachedRenderArray = new int[256];
}
