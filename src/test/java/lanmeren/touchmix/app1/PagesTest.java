/*
 * Drives the page cache of TouchMix through Robolectric. A page loads into a new WebView, is shown
 * only once its load finishes and its fades have run, and is reused when the app browses to it
 * again. Each test starts from a launched activity with the base set to mixer/home. It plays the
 * host's WebView callbacks by hand through the shadow's client, then checks the holder's active
 * view and the calls logged for the native side. The main looper runs only when a test idles it,
 * so fades and timers advance only at those points.
 */
package lanmeren.touchmix.app1;

import static java.util.Arrays.asList;
import static lanmeren.touchmix.app1.TouchMixStart.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The page views, through TouchMix as Robolectric builds it. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest
{
	/**
	 * These are the URLs that browseTo builds from the base set in start and a page name; finish
	 * must be given the same URL.
	 */
	private static final String HOME = "file:///android_asset/mixer/home.html";
	private static final String CHANNEL = "file:///android_asset/mixer/channel.html";

	private ActivityController<TouchMix> app;
	private TouchMix touchMix;
	private WebViewHolder holder;

	@Before
	public void start() throws Exception
	{
		app = TouchMixStart.launch();
		touchMix = app.get();
		holder = (WebViewHolder)((ViewGroup)touchMix.findViewById(android.R.id.content)).getChildAt(0);
		touchMix.setBaseUrl("mixer", "home");
	}

	@After
	public void stop()
	{
		app.pause().stop().destroy();
	}

	/** The page views are numbered from 1000 in the order the cache makes them. */
	private WebView page(int index)
	{
		// This returns null while the cache has not yet made that page, which the preload loop
		// relies on.
		return touchMix.findViewById(1000 + index);
	}

	private static WebViewClient client(WebView page)
	{
		return shadowOf(page).getWebViewClient();
	}

	/** The host's part: the page finishes loading, then the fades run out. */
	private static void finish(WebView page, String url)
	{
		client(page).onPageFinished(page, url);
		// The main looper runs only when idled, so without this step the fade callbacks would
		// never run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static List<String> callsStartingWith(String prefix)
	{
		List<String> calls = new ArrayList<String>();
		// The calls keep their log order, so the filtered list can be compared exactly with an
		// expected list.
		for (String call : nativeCalls())
			if (call.startsWith(prefix))
				calls.add(call);
		return calls;
	}

	private static void callBridge(WebView page, String name, String argument) throws Exception
	{
		// The bridge is looked up by the name it was added under, and its one-string method is
		// called by reflection, as script in the page would call it.
		Object bridge = shadowOf(page).getJavascriptInterface("JAVABRIDGE");
		Method method = bridge.getClass().getMethod(name, String.class);
		method.setAccessible(true);
		method.invoke(bridge, argument);
	}

	@Test
	public void newPageComesToFrontWhenLoadedAndCachedPageAtOnce()
	{
		touchMix.browseTo("home");
		WebView home = page(0);
		assertEquals(HOME, shadowOf(home).getLastLoadedUrl());
		// The first page stays hidden until its load finishes.
		assertEquals(View.INVISIBLE, home.getVisibility());
		finish(home, HOME);
		assertTrue(holder.isActiveView(home));
		assertEquals(View.VISIBLE, home.getVisibility());

		touchMix.browseTo("channel");
		WebView channel = page(1);
		// While channel is still loading, home remains the active view.
		assertTrue(holder.isActiveView(home));
		finish(channel, CHANNEL);
		assertTrue(holder.isActiveView(channel));
		assertEquals(View.INVISIBLE, home.getVisibility());

		// A cached page creates no new view and waits for nothing: it comes to the front at once
		// and is told by script that it has loaded.
		touchMix.browseTo("home");
		assertTrue(holder.isActiveView(home));
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals("javascript:GuiLink.pageLoaded();", shadowOf(home).getLastLoadedUrl());
		List<String> calls = nativeCalls();
		// The last two native calls are the cache callback for the reused page, then that page's
		// finish.
		assertEquals(asList("javascriptCallback(cache:1)", "pageFinished(" + HOME + ")"), calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void pageLeftWhileLoadingStaysBehindAndComesBackWhenAskedFor()
	{
		// The page left while loading is never brought to front, so it is still in the layout.
		holder.removeInactiveViews = true;
		touchMix.browseTo("home");
		WebView home = page(0);
		finish(home, HOME);
		touchMix.browseTo("channel");
		WebView channel = page(1);
		// The app returns to home before channel has finished loading.
		touchMix.browseTo("home");
		// channel's load finishes only after it was left, so it must not take the front.
		finish(channel, CHANNEL);
		assertTrue(holder.isActiveView(home));
		assertEquals(View.INVISIBLE, channel.getVisibility());

		// Browsing to channel again brings the existing view forward rather than making a new one.
		touchMix.browseTo("channel");
		assertTrue(holder.isActiveView(channel));
		assertEquals(View.VISIBLE, channel.getVisibility());
	}

	@Test
	public void baseUrlChangedDuringFadeLeavesStackWorking()
	{
		touchMix.browseTo("home");
		finish(page(0), HOME);
		touchMix.browseTo("channel");
		client(page(1)).onPageFinished(page(1), CHANNEL);
		// The base changes while channel fades in over home.
		new Handler(Looper.getMainLooper()).postDelayed(() -> touchMix.setBaseUrl("mixer2", "home"), 200);
		// One second covers the base change posted at 200 ms and the rest of the fade.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touchMix.browseTo("home");
		// After the base change, home is a new view, page 2, loaded from the new base.
		finish(page(2), "file:///android_asset/mixer2/home.html");
		assertTrue(holder.isActiveView(page(2)));
		// Only the new page is left in the holder, so the older pages were removed.
		assertEquals(1, holder.getChildCount());
	}

	@Test
	public void pageEventsReachNativeSide() throws Exception
	{
		touchMix.browseTo("home");
		WebView home = page(0);
		// This start is reported because home is the active view at this point.
		client(home).onPageStarted(home, HOME, null);
		finish(home, HOME);
		touchMix.browseTo("channel");
		WebView channel = page(1);
		// home is no longer the active view: its start is not passed on, its finish only as cache:0.
		client(home).onPageStarted(home, HOME, null);
		client(home).onPageFinished(home, HOME);
		assertEquals(asList("pageStarted(" + HOME + ")"), callsStartingWith("pageStarted"));
		assertEquals(asList("pageFinished(" + HOME + ")"), callsStartingWith("pageFinished"));
		// There are two cache:0 callbacks, one of them from home finishing after it became
		// inactive.
		assertEquals(2, callsStartingWith("javascriptCallback(cache:0)").size());

		// An asset URL loads in the page; any other URL is refused and opened with an ACTION_VIEW
		// activity instead.
		assertFalse(client(channel).shouldOverrideUrlLoading(channel, CHANNEL));
		assertTrue(client(channel).shouldOverrideUrlLoading(channel, "http://mixer.example/help"));
		Intent view = shadowOf(touchMix).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://mixer.example/help", view.getDataString());

		// Bridge calls reach the native side in order, and pageStarted and pageFinished pass even
		// from the inactive home.
		callBridge(home, "jsCallback", "msg:inactive");
		callBridge(channel, "jsCallback", "msg:active");
		callBridge(home, "pageStarted", "page:started");
		callBridge(home, "pageFinished", "page:finished");
		List<String> calls = nativeCalls();
		assertEquals(asList("javascriptCallback(msg:active)", "pageStarted(page:started)", "pageFinished(page:finished)"), calls.subList(calls.size() - 3, calls.size()));
	}

	@Test
	public void permaCachedPageIsPreloadedAndKeptInAFullCache() throws Exception
	{
		touchMix.setPermaCache("menu");
		touchMix.setPermaCache("menu");
		touchMix.browseTo("home");
		finish(page(0), HOME);
		// The timer's first run is 5 s after the start.
		for (int i = 0; i < 100 && page(1) == null; i++)
		{
			// This polls for up to 10 s of real time, idling the looper each round so the timer's
			// post can run.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		WebView menu = page(1);
		assertNotNull(menu);
		assertEquals("file:///android_asset/mixer/menu.html", shadowOf(menu).getLastLoadedUrl());

		// 29 more pages fill the cache of 30 past its size.
		for (int i = 0; i < 29; i++)
			touchMix.browseTo("page" + i);
		// menu still holds its page and its place in the holder, so the full cache evicted other
		// pages instead.
		assertEquals("file:///android_asset/mixer/menu.html", shadowOf(menu).getLastLoadedUrl());
		assertSame(holder, menu.getParent());
	}

	@Test
	public void jsCallsRunInOrderAndLowPriorityOnlyTheLatestPerFunction() throws Exception
	{
		// Queued while no page is active, so they all wait for the same run.
		touchMix.callJs("GuiLink.setA(1)", true);
		touchMix.callJs("GuiLink.setB(2)", true);
		touchMix.callJs("GuiLink.setA(3)", true);
		touchMix.callJs("GuiLink.show(1)", false);
		touchMix.callJs("GuiLink.show(2)", false);
		touchMix.browseTo("home");
		// From here each URL loaded into the page reports pageStarted, so the calls can be seen.
		shadowOf(page(0)).performSuccessfulPageLoadClientCallbacks();
		// Twenty rounds of sleeping and idling let any delayed posts for the queued calls run.
		for (int i = 0; i < 20; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The calls passed false all run first, in order. Of those passed true only the latest per
		// function remains, so setA(1) gives way to setA(3), which comes after setB(2).
		assertEquals(asList("pageStarted(javascript:GuiLink.show(1);)", "pageStarted(javascript:GuiLink.show(2);)",
				"pageStarted(javascript:GuiLink.setB(2);)", "pageStarted(javascript:GuiLink.setA(3);)"),
				callsStartingWith("pageStarted(javascript:"));
	}

	@Test
	public void clearCachedDataClearsEveryPage()
	{
		touchMix.browseTo("home");
		touchMix.browseTo("channel");
		// The pages need not have finished loading; every view made so far is cleared, disk files
		// included.
		touchMix.clearCachedData();
		for (int i = 0; i < 2; i++)
		{
			assertTrue(shadowOf(page(i)).wasClearCacheCalled());
			assertTrue(shadowOf(page(i)).didClearCacheIncludeDiskFiles());
		}
	}

	private static void drag(View view, float fromX, float fromY, float toX, float toY)
	{
		// This sends a down event, three evenly spaced moves 10 ms apart, and an up event at 40
		// ms, which GestureDetector sees as a fling; for example, x going from 300 to 100 passes
		// 233.3 and 166.7.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 3; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 3, fromY + (toY - fromY) * step / 3, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void flingOnPageSendsSwipe()
	{
		touchMix.browseTo("home");
		WebView home = page(0);
		// A leftward drag gives swipe 0, an upward drag gives 2, and a drag that does not move
		// gives nothing.
		drag(home, 300, 200, 100, 200);
		drag(home, 200, 300, 200, 100);
		drag(home, 200, 200, 200, 200);
		assertEquals(asList("javascriptCallback(swipe:0)", "javascriptCallback(swipe:2)"), callsStartingWith("javascriptCallback(swipe"));
	}
}
