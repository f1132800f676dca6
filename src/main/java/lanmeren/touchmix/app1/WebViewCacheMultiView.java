package lanmeren.touchmix.app1;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps up to MAX_CACHE_PAGES WebViews alive inside one WebViewHolder. Lists and views are only
 * touched on the UI thread; the timer thread just posts work to it.
 */
public class WebViewCacheMultiView extends WebViewCache
{
	/** How many pages do we keep in memory? The top page can navigate to any
	 * of this many pages without having to reload them. After that the oldest
	 * page that is not perma-cached is reused when needed.
	 */
	private static int MAX_CACHE_PAGES = 30;

	/** Use a worker thread timer to schedule cache reloads.
	 */
	private static final Timer timer = new Timer("MainTimer");

	/** Last URL we were browsing to.
	 */
	private String lastUrl = "";

	/**
	 * Holds every cached WebView. Each entry dropped from webCache is also passed to
	 * removeFromStack, so the holder and the list stay in step.
	 */
	private WebViewHolder mainView;

	/** Set to true if you want to unload webviews that are not active, 
	 * this saves memory but its faster to keep all them loaded.
	 */
	private boolean trashOldViews = false;

	/** The URL that is being loaded and should be brought to front
	 * when loading is finished.
	 */
	private String urlThatsLoading = "";

	/** Each entry in this list is a loaded webview with its associated
	 * URL. The first entry is the page that is currently shown; the
	 * others may be reused or removed when the cache size is exceeded.
	 */
	private ArrayList<CacheItem> webCache = new ArrayList<CacheItem>();

	/** List of URLs that we always keep loaded and in memory inactively.
	 * The cache will be checked for these and when they are missing
	 * they'll be re-filled.
	 */
	private ArrayList<String> permaCache = new ArrayList<String>();

	/** Device name and manufacturer, logged on startup.
	 */
	String deviceName = Build.MODEL;
	String deviceManufacturer = Build.MANUFACTURER;

	/** True if this URL is a perma-cache page.
	 */
	protected boolean isPermaCacheUrl(String url)
	{
		for (int i = 0; i < permaCache.size(); i++)
		{
			if (url.equals(urlToFullUrl(permaCache.get(i))))
				return true;
		}
		return false;
	}

	/** Is this URL currently in the cache.
	 */
	boolean isUrlInCache(String url)
	{
		for (int i = 0; i < webCache.size(); i++)
		{
			CacheItem c = webCache.get(i);
			// Compares full URLs, so callers pass urlToFullUrl results.
			if (c.url.equals(url))
				return true;
		}
		return false;
	}

	/** Contains all the data on one cache item.
	 */
	private final class CacheItem
	{
		public String url;
		public WebView webView;
		public boolean newCacheItem;
	}

	/** Remove all views from the stack and clear the cache.
	 */
	@Override
	protected void baseUrlChanged()
	{
		// Views leave the holder before the list is cleared, otherwise they would stay as children
		// with no cache entry. permaCache is kept, so the timer re-fills those pages afterwards.
		for (int i = 0; i < webCache.size(); i++)
		{
			CacheItem oldItem = webCache.get(i);
			if (oldItem.webView != null)
				mainView.removeFromStack(oldItem.webView);
		}

		webCache.clear();
	}

	/** Called when a page has been loaded.
	 */
	@Override
	public void onPageFinishedPostHook(WebView webView, String url)
	{
		if (url.equals(urlThatsLoading))
		{
			// The loaded view is brought forward with fade-in 50 ms later. Clearing
			// urlThatsLoading afterwards stops a later finish event for the same URL from bringing
			// it forward again.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				mainView.bringViewToFrontNow(webView, true);
				urlThatsLoading = "";
			}}, 50);
		}
	}

	/** Get the cache item for the specified URL, returns null if not
	 * found or creates a new one if requested.
	 * @param url the URL you want to have in the cache.
	 * @param create set to true to create an empty cache entry.
	 */
	CacheItem getCacheForUrl(String url, boolean create)
	{
		for (int i = 0; i < webCache.size(); i++)
		{
			CacheItem c = webCache.get(i);
			if (c.url.equals(url))
			{
				c.newCacheItem = false; // To tell the caller that this is not a brand new entry.
				return c;
			}
		}

		if (create)
		{
			CacheItem c = null;
			// A reused entry keeps its WebView. newCacheItem tells the caller it must load the new
			// URL into it.
			if (webCache.size() >= MAX_CACHE_PAGES) // if cache is full then reuse the oldest page
			{
				for (int i = webCache.size()-1; i >= 1; i--)
				{
					c = webCache.get(i);
					if (!isPermaCacheUrl(c.url)) // don't reuse perma-cache urls
					{
						c.url = url;
						c.newCacheItem = true; // so that we know in the caller it should start loading
						return c;
					}
				}
			}
				
			// Also reached when the cache is full but every entry after index 0 is perma-cached.
			// The list then grows past MAX_CACHE_PAGES and ensureCacheSize trims it.
			c = new CacheItem();
			c.webView = createWebView(!mainView.disableHWInactiveViews);
			c.url = url;
			c.newCacheItem = true;
			webCache.add(c);
			return c;
		}

		return null;
	}

	/**
	 * Index 0 is always the active page. getActiveView relies on this, and the eviction loops stop
	 * at index 1 so the active page is never reused or removed.
	 */
	void markActive(CacheItem item)
	{
		webCache.remove(item);		// remove from wherever it is in the list
		webCache.add(0, item);		// then add at top
	}

	void ensureCacheSize()
	{
		// Removes at most one entry per call, scanning from the oldest end.
		while (webCache.size() > MAX_CACHE_PAGES)
		{
			// then remove last non-active page
			for (int i = webCache.size()-1; i >= 1; i--)
			{
				CacheItem lastItem = webCache.get(i);
				if (!isPermaCacheUrl(lastItem.url))
				{
					mainView.removeFromStack(lastItem.webView);
					webCache.remove(lastItem);
					return;
				}
			}
		}
	}

	/** Load a webpage. If we are on the cache list bring it to
	 * foreground, else load a fresh one in front.
	 */
	@Override
	public void browseTo(final String url)
	{
		// Runs on the UI thread because it changes views and the lists the timer task also reads.
		touchMix.runOnUiThread(new Runnable() {
		@Override
		public void run()
		{
			String fullUrl = urlToFullUrl(url);
			if (fullUrl.equals(lastUrl))
				return; // forget it, we are already browsing to that page

			// lastUrl is only updated at the end, so oldItem here is the page being left.
			CacheItem oldItem = getCacheForUrl(lastUrl, false); // destroy content if lw mem device
			if (trashOldViews && oldItem != null)
			{
				mainView.removeFromStack(oldItem.webView);
				oldItem.webView = null;
				System.gc();
			}
			
			CacheItem item = getCacheForUrl(fullUrl, true);
			markActive(item);
			
			ensureCacheSize(); // shouldn't change size as we just touched this item, but oh well, lets not assume
			// A new entry loads hidden and is shown by onPageFinishedPostHook. A reused one is
			// already loaded and is shown at once.
			if (item.newCacheItem)
			{
				urlThatsLoading = fullUrl;
				mainView.toTopOfStack(item.webView, false); // will be brought to front when loaded by onPageFinishedPostHook
				item.webView.loadUrl(fullUrl);
			}
			else
			{
				mainView.toTopOfStack(item.webView, true); // bring to front right now cause already loaded
				urlThatsLoading = ""; // a page still loading must not come to front over this one

				// A reused page fires no load-finished event, so the page script,
				// javascriptCallback and pageFinished are notified here instead.
				item.webView.loadUrl("javascript:GuiLink.pageLoaded();");
				touchMix.javascriptCallback("cache:1");
				
				touchMix.pageFinished(fullUrl);
			}

			oldItem = getCacheForUrl(lastUrl, false); // reload content to save mem on lw mem device
			if (trashOldViews && oldItem != null)
			{
				oldItem.webView = createWebView(!mainView.disableHWInactiveViews);
				oldItem.webView.loadUrl(lastUrl);
				mainView.toBottomOfStack(oldItem.webView);
				oldItem.webView.buildDrawingCache();
			}
			
			lastUrl = fullUrl;
		}});
	}

	/** Set the cache to be permanent. This means that the cache
	 * will always re-fill (if needed) when inactive with this
	 * permaCache page.
	 */
	@Override
	public void setPermaCache(final String url)
	{
		// if less than 8 pages in the cache avoid keeping anything permanently
		if (MAX_CACHE_PAGES < 8)
			return;
		
		touchMix.runOnUiThread(new Runnable() {
		@Override
		public void run()
		{
			String fullUrl = urlToFullUrl(url);
			if (!isPermaCacheUrl(fullUrl))
				permaCache.add(url);
		}});
	}

	/** Clear the cached data of every page view in the cache.
	 */
	@Override
	public void clearCachedData()
	{
		touchMix.runOnUiThread(new Runnable() {
		@Override
		public void run()
		{
			for (int i = 0; i < webCache.size(); i++)
			{
				CacheItem c = webCache.get(i);
				if (c.webView != null)
					c.webView.clearCache(true);
			}
		}});
	}

	/** Start the cache loader timer.
	 */
	@Override
	public void start()
	{
		// First run after 5 s, then every 2 s on the timer's worker thread. Nothing is preloaded
		// until a page is active, and at most one missing perma-cache page starts loading per
		// tick.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run()
			{
				touchMix.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (mainView.hasActiveView())
						{
							for (int i = 0; i < permaCache.size(); i++)
							{
								String url = permaCache.get(i);
								String fullUrl = urlToFullUrl(url);
								if (!isUrlInCache(fullUrl)) // only re-load 1 item per loop to keep app responsive
								{
									CacheItem c = getCacheForUrl(fullUrl, true);
									// Loads at the bottom of the stack, covered by the active
									// page.
									mainView.toBottomOfStack(c.webView);
									c.webView.loadUrl(fullUrl);
									return;
								}
							}
						}
					}
				});
			}
		}, 5000, 2000);
	}

	@Override
	protected boolean isActiveView(WebView view)
	{
		return (view == getActiveView());
	}

	@Override
	protected WebView getActiveView()
	{
		// Null while the cache is empty.
		return (webCache.size() > 0) ? webCache.get(0).webView : null;
	}

	/** Constructor
	 * Gets the main activity so we can call setContentView()
	 * to set a WebViewHolder as content. This viewholder will automatically
	 * take care of bringing the correct views to front and back and also
	 * provide fade in.
	 */
	public WebViewCacheMultiView(TouchMix touchMix)
	{
		super(touchMix);

		mainView = new WebViewHolder(touchMix);
		touchMix.setContentView(mainView);

		// Must be set before the first createWebView call, because getCacheForUrl passes its
		// inverse.
		if (trashOldViews)
			mainView.disableHWInactiveViews = true;

		// keep only a single page cached on the SM-T813
		Log.i(TAG, "Device name = "+deviceName+" Manufacturer = "+deviceManufacturer);
		// MAX_CACHE_PAGES is static, so this limit applies to every instance. At 1, setPermaCache
		// ignores all calls (1 < 8), and a full cache has no index ≥ 1 to reuse. Each navigation
		// adds a second entry, and ensureCacheSize then drops the previous page, leaving one
		// WebView alive.
		if (deviceName.equals("SM-T813"))
			MAX_CACHE_PAGES = 1;
	}
}
