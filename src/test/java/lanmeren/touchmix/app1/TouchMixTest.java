/*
 * Checks the services TouchMix gives the native side, from lifecycle and back handling to HTTP
 * streams, drawing and media scans. Each test starts from a launched activity. stop tears the
 * activity down unless the test already destroyed it, and also stops the loopback HttpServer if
 * one was started. Results are read from the logged native calls, from Robolectric shadows, or
 * from the server's replies, which depend on the request path.
 */
package lanmeren.touchmix.app1;

import static java.util.Arrays.asList;
import static lanmeren.touchmix.app1.TouchMixStart.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class TouchMixTest
{
	private ActivityController<TouchMix> app;
	private TouchMix touchMix;
	private HttpServer server;

	@Before
	public void start() throws Exception
	{
		app = TouchMixStart.launch();
		touchMix = app.get();
	}

	@After
	public void stop()
	{
		// Teardown is skipped for a test that already destroyed the activity itself.
		if (!touchMix.isDestroyed())
			app.pause().stop().destroy();
		if (server != null)
			server.stop(0);
	}

	private static List<String> lastCalls(int count)
	{
		List<String> calls = nativeCalls();
		// If fewer than count calls were logged, subList gets a negative start and throws.
		return calls.subList(calls.size() - count, calls.size());
	}

	@Test
	public void startLaunchesAppAndDestroyQuitsIt()
	{
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, touchMix.getRequestedOrientation());
		assertTrue((touchMix.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(((ViewGroup)touchMix.findViewById(android.R.id.content)).getChildAt(0) instanceof WebViewHolder);
		// The first native call passes the APK path and the data directory.
		assertEquals("launchApp(" + touchMix.getApplicationInfo().publicSourceDir + ", " + touchMix.getApplicationInfo().dataDir + ")", nativeCalls().get(0));
		ShadowWifiManager wifi = shadowOf((WifiManager)touchMix.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		// setup holds one multicast lock, and destroy releases it.
		assertEquals(1, wifi.getActiveLockCount());

		app.pause().stop().destroy();
		assertEquals(0, wifi.getActiveLockCount());
		assertEquals(asList("quitApp()"), lastCalls(1));
	}

	@Test
	public void pauseSuspendsAndResumeResumes()
	{
		// On resume, resumeApp comes before the state change; on pause, the state change comes
		// before suspendApp.
		assertEquals(asList("resumeApp()", "stateChange(resume)"), lastCalls(2));
		app.pause();
		assertEquals(asList("stateChange(pause)", "suspendApp()"), lastCalls(2));
		app.resume();
		assertEquals(asList("resumeApp()", "stateChange(resume)"), lastCalls(2));
	}

	@Test
	public void backOnTabletAwayFromHomeScreenGoesToNativeOtherwiseHome()
	{
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
		touchMix.setBaseUrl("mixer", "home");
		touchMix.browseTo("channel");
		// A 1280 by 800 screen counts as a tablet, so back on a page other than home becomes a
		// javascript callback to the native side and starts no activity.
		touchMix.onBackPressed();
		assertEquals(asList("javascriptCallback(msg:800,1)"), lastCalls(1));
		assertNull(shadowOf(touchMix).getNextStartedActivity());

		// On the home page, back starts the launcher's home screen.
		touchMix.browseTo("home");
		touchMix.onBackPressed();
		Intent home = shadowOf(touchMix).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// A 470 by 320 screen is not a tablet, so back goes home from any page.
		RuntimeEnvironment.setQualifiers("w470dp-h320dp-mdpi");
		touchMix.browseTo("channel");
		touchMix.onBackPressed();
		assertTrue(shadowOf(touchMix).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void tabletFromDiagonalOfSixAndAHalfInches()
	{
		// At mdpi a dp is a pixel and 160 pixels an inch: 5 by 3.75 in is 6.25 in, 5.2 by 4 in 6.56.
		RuntimeEnvironment.setQualifiers("w800dp-h600dp-mdpi");
		assertFalse(touchMix.isTablet());
		RuntimeEnvironment.setQualifiers("w832dp-h640dp-mdpi");
		assertTrue(touchMix.isTablet());
	}

	@Test
	public void deviceNameFromBluetoothAdapterElseModel()
	{
		BluetoothAdapter.getDefaultAdapter().setName("My Tab 2");
		// Spaces in the adapter's name become hyphens.
		assertEquals("My-Tab-2", touchMix.getDeviceName());
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(Build.MODEL, touchMix.getDeviceName());
	}

	@Test
	public void versionWarningClosesOnlyWithOk()
	{
		touchMix.showVersionWarning("1.0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Back leaves the dialog open; only the positive button closes it, once the looper runs
		// the dismissal.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void postedMessagesAreDeliveredInOrderOnTheHandlersThread() throws Exception
	{
		// The messages are posted from another thread, and nothing is delivered until the main
		// looper runs.
		Thread poster = new Thread(() -> {
			touchMix.postMessage(1);
			touchMix.postMessage(2);
			// 1L << 40 is 1099511627776, so its delivery shows the value travels as a long and is
			// not cut to an int.
			touchMix.postMessage(1L << 40);
		});
		poster.start();
		poster.join();
		assertFalse(nativeCalls().contains("deliverMessage(1)"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("deliverMessage(1)", "deliverMessage(2)", "deliverMessage(1099511627776)"), lastCalls(3));
	}

	private static String readAll(TouchMix.HTTPStream stream)
	{
		StringBuilder text = new StringBuilder();
		// A three-byte buffer makes the loop go round more than once; for example, hello arrives
		// as hel and then lo, and the loop ends when read returns 0 or less.
		byte[] buffer = new byte[3];
		for (int n; (n = stream.read(buffer, buffer.length)) > 0; )
			text.append(new String(buffer, 0, n));
		return text.toString();
	}

	/** Starts the test's server on loopback and gives its base URL; stop() stops it. */
	private String startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			// /echo sends the method and the X-Test header back in X-Reply, and /moved points to
			// /echo. An empty request body is answered with hello, or with gone on /missing; a
			// non-empty body is echoed back.
			if (path.equals("/echo"))
				exchange.getResponseHeaders().add("X-Reply", exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test"));
			else if (path.equals("/moved"))
				exchange.getResponseHeaders().add("Location", "/echo");
			if (body.length == 0)
				body = path.equals("/missing") ? "gone".getBytes() : "hello".getBytes();
			// The status is 200 for /echo, 302 for /moved and 404 for any other path, such as
			// /missing.
			exchange.sendResponseHeaders(path.equals("/echo") ? 200 : path.equals("/moved") ? 302 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void httpStreamFollowsRedirectAndReadsBody() throws Exception
	{
		String base = startServer();
		int[] status = new int[1];
		StringBuffer headers = new StringBuffer();
		// With 1 as the last argument, the 302 from /moved is followed to /echo; the header text
		// has one name:value per line, and a line without a colon must not stop the request.
		TouchMix.HTTPStream stream = TouchMix.createHTTPStream(base + "/moved", false, null, "X-Test:abc\nNoField\n", 0, status, headers, 1);
		assertEquals(200, status[0]);
		// Each reply header comes back as name: value followed by a newline.
		assertTrue(headers.toString(), headers.toString().contains("X-reply: GET abc\n"));
		assertEquals("hello", readAll(stream));
		// The position counts the bytes read so far: 5 for hello.
		assertEquals(5, stream.getPosition());
		stream.release();
	}

	@Test
	public void httpStreamPostsErrorBodiesAndRedirectLimit() throws Exception
	{
		String base = startServer();
		int[] status = new int[1];
		StringBuffer headers = new StringBuffer();
		// The POST body mix comes back as the reply, because the server echoes any non-empty
		// request body.
		TouchMix.HTTPStream stream = TouchMix.createHTTPStream(base + "/echo", true, "mix".getBytes(), "X-Test:post", 0, status, headers, 0);
		assertTrue(headers.toString().contains("X-reply: POST post\n"));
		assertEquals("mix", readAll(stream));

		// An error status still leaves the body readable.
		stream = TouchMix.createHTTPStream(base + "/missing", false, null, "", 0, status, new StringBuffer(), 2);
		assertEquals(404, status[0]);
		assertEquals("gone", readAll(stream));

		headers = new StringBuffer();
		// With 0 as the last argument, the redirect is not followed, and the 302 comes back with
		// its Location header.
		TouchMix.createHTTPStream(base + "/moved", false, null, "", 0, status, headers, 0);
		assertEquals(302, status[0]);
		assertTrue(headers.toString().contains("Location: /echo\n"));
	}

	@Test
	public void clipboardGivesBackWhatWasSet()
	{
		// Before anything is set, the clipboard gives an empty string, not null.
		assertEquals("", touchMix.getClipboardContent());
		touchMix.setClipboardContent("Scene 4");
		assertEquals("Scene 4", touchMix.getClipboardContent());
	}

	@Test
	public void launchUrlStartsView()
	{
		touchMix.launchURL("https://example.com/manual");
		Intent view = shadowOf(touchMix).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/manual"), view.getData());
	}

	@Test
	public void localeValueInEnglish()
	{
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try
		{
			// The names come in English whatever the default locale: true gives the country and
			// false the language.
			assertEquals("Germany", TouchMix.getLocaleValue(true));
			assertEquals("German", TouchMix.getLocaleValue(false));
		}
		finally
		{
			Locale.setDefault(before);
		}
	}

	@Test
	public void glyphRenderedInItsOutlineWidenedByOne()
	{
		Paint paint = new Paint();
		paint.setTextSize(40);
		Path outline = new Path();
		paint.getTextPath("A", 0, 1, 0, 0, outline);
		RectF outlineBounds = new RectF();
		outline.computeBounds(outlineBounds, true);
		Rect expected = new Rect();
		outlineBounds.roundOut(expected);

		Rect bounds = new Rect();
		int[] pixels = touchMix.renderGlyph('A', paint, new Matrix(), bounds);
		// The expected bounds are the outline's rounded-out box with one more pixel on the left
		// and on the right.
		assertEquals(new Rect(expected.left - 1, expected.top, expected.right + 1, expected.bottom), bounds);
		int inked = 0;
		for (int y = 0; y < bounds.height(); y++)
		{
			// The first column of every row is the pixel added on the left, and it stays fully
			// transparent.
			assertEquals(0, pixels[y * bounds.width()]);
			for (int x = 0; x < bounds.width(); x++)
				if (Color.alpha(pixels[y * bounds.width() + x]) > 0)
					inked++;
		}
		// More than 50 inked pixels show that the glyph was actually drawn.
		assertTrue(inked > 50);
	}

	@Test
	public void excludedRegionIsNotDrawn()
	{
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The rectangle from 0,0 to 5,10 is taken out of the clip, so red lands only from x 5
		// onward, and pixel (2,5) stays 0.
		touchMix.excludeClipRegion(canvas, 0, 0, 5, 10);
		canvas.drawColor(Color.RED);
		assertEquals(0, bitmap.getPixel(2, 5));
		assertEquals(Color.RED, bitmap.getPixel(7, 5));
	}

	/** The media store's part: records the paths asked to be scanned. */
	public static class MediaStoreRecorder extends ContentProvider
	{
		/**
		 * The field is volatile because the provider may be called on another thread while the
		 * test polls it.
		 */
		static volatile String scannedPath;

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// Only scan_file calls are recorded, and every call is answered with the same content
			// URI.
			if (method.equals("scan_file"))
				scannedPath = arg;
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/file/1"));
			return result;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void scanFileScansThroughMediaScanner() throws Exception
	{
		// This registers the recorder under the authority media, so the call made by scanFile
		// lands here.
		Robolectric.setupContentProvider(MediaStoreRecorder.class, "media");
		String file = touchMix.getFilesDir() + "/show.scn";
		touchMix.scanFile(file);
		// This polls for up to 2 s, because the scan may reach the provider off the test thread.
		for (int i = 0; i < 100 && MediaStoreRecorder.scannedPath == null; i++)
			Thread.sleep(20);
		assertEquals(file, MediaStoreRecorder.scannedPath);
	}
}
