/*
 * Routes JavaScript calls to one active WebView and builds configured WebViews. callJs adds
 * scripts under a lock to an ordered queue or a low-priority queue that keeps the latest call per
 * function. runJsQueue is triggered by each callJs and by a shared timer. It drains the queues on
 * the UI thread by loading "javascript:" URLs into getActiveView. Client and bridge callbacks
 * forward page events to the activity, filtered by isActiveView. In this class the hooks are
 * empty, isActiveView returns false and getActiveView returns null, so draining does nothing.
 */
package lanmeren.touchmix.app1;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lanmeren.touchmix.app2.R;

public class WebViewCache 
{
	public WebViewCache(TouchMix touchMixActivity)
	{
		touchMix = touchMixActivity;

		// Periodically drain the pending JavaScript queues on the UI thread
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				touchMix.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						runJsQueue();
					}
				});
			}
		}, 3, 3);
	}

    public void start() 
    {
	}

	public void browseTo(String url)  
	{
	}
	
	public void setPermaCache(String url)  
	{
	}

	public void clearCachedData()
	{
	}

	public void onPageFinishedPostHook(WebView view, String url)
	{
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "JavascriptInterface" })
	public WebView createWebView(final boolean createHardwareAcceleratedView)
	{
		final WebView webView = new TouchMixWebView(touchMix);
		webView.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		    {
		    	if (isActiveView(view))
		    		Log.e(TAG_JS, description + " " + failingUrl);
			}

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	// file: URLs load inside the view. Any other URL is opened through launchURL, and
		    	// returning true stops the view from navigating. A null URL also returns true
		    	// without launching anything.
		    	if (url != null && "file".equalsIgnoreCase(Uri.parse(url).getScheme()))
		    		return false;

		    	if (url != null)
		    		touchMix.launchURL(url);
		    	return true;
		    }
			
		    @Override
		    public void onPageStarted(final WebView webWindow, final String url, Bitmap icon)
		    {
		    	if (isActiveView(webWindow))
		    		touchMix.pageStarted(url);
		    }
			
		    @Override
		    public void onLoadResource(WebView view, String url) 
		    {
		    }

		    @Override
		    public void onPageFinished(WebView webWindow, String url) 
		    {
		    	// "cache:0" and the pageFinished hook run for every view. The activity's
		    	// pageFinished runs only for the active one.
		    	touchMix.javascriptCallback("cache:0");
		    	pageFinished(webWindow, url);
		    	
		    	if (isActiveView(webWindow))
		    		touchMix.pageFinished(url);

		    	onPageFinishedPostHook(webWindow, url);
		    }

			@Override
	        public void onScaleChanged(WebView view, float oldScale, float newScale) 
			{
	        }
		});
		
		// Ids count up from 1000 for each cache instance.
		webView.setId(nextWebviewId++);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// Views that are not hardware accelerated are drawn on a software layer.
		if (!createHardwareAcceleratedView)
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		WebSettings webSettings = webView.getSettings();

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setSupportZoom(false);    
		webSettings.setBuiltInZoomControls(false);   

		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + touchMix.getString(R.string.user_agent_suffix));
		
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);

		// Scripts reach this object as JAVABRIDGE. Only jsCallback is filtered by the active view;
		// pageStarted and pageFinished are forwarded from any view.
		webView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
		    public void jsCallback(String js) 
			{
				if (isActiveView(webView))
					touchMix.javascriptCallback(js);
		    }

			@JavascriptInterface			
		    public void pageStarted(String url) 
			{
		    	touchMix.pageStarted(url);
		    }

			@JavascriptInterface			
		    public void pageFinished(String url) 
			{
		    	touchMix.pageFinished(url);
		    }
		}, "JAVABRIDGE");
		
		webView.setWebChromeClient(new WebChromeClient()
		{
		    @Override
		    public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
		    {
		    	if (isActiveView(webView))
		    		Log.i(TAG_JS, "Console " + consoleMessage.message());
		    	// Returning true marks every console message as handled.
		    	return true;
		    }
		});
		
		return webView;
	}
	
	/**
	 * Takes the text before the first '(' as the function name, so "GuiLink.rxm(3,4)" gives
	 * "GuiLink.rxm"; text without '(' is returned whole.
	 */
	String jsFuncName(String js)
	{
		if (js.contains("("))
			return js.substring(0, js.indexOf("("));
		else
			return js;
	}
	
	protected boolean isActiveView(WebView webView)
	{
		return false;
	}
	
	protected WebView getActiveView()
	{
		return null;
	}
	
	protected void pageFinished(WebView webWindow, String url)
	{
	} 
	
	void callJs(String js, boolean isLowPriority)
	{
		long now = System.currentTimeMillis();
		String func = jsFuncName(js);

		// When discardMeters is set, GuiLink.rxm calls are dropped before any queueing.
		if (discardMeters)
			if (js.contains("GuiLink.rxm"))
				return;
		
		if (printFunctionCalls)
			Log.w(TAG, js + String.format(" %.3f", ((double)(now - startup) / 1000.)));

		if (printFunctionUsage)
		{
			if (functionCounter.containsKey(func))
				functionCounter.put(func, functionCounter.get(func) + 1);
			else
				functionCounter.put(func, 1);

			// Counts per function are logged and reset at most once per second.
			if (now - lastFunctionCount > 1000)
			{
				for (Map.Entry<String, Integer> entry : functionCounter.entrySet())
					Log.w(TAG, func + String.format("%s: %d", entry.getKey(), entry.getValue()));
				functionCounter.clear();
				lastFunctionCount = now;
			}
		}

		synchronized(sync)
		{
			// Low-priority calls go to lowPriorityJsQueue. Normal calls go to jsQueue, where every
			// call is kept in order.
			if (isLowPriority)
			{
				// Only the latest low-priority call per function is kept
				for (int i = lowPriorityJsQueue.size() - 1; i >= 0; i--)
				{
					if (jsFuncName(lowPriorityJsQueue.get(i)).equals(jsFuncName(js)))
						lowPriorityJsQueue.remove(i);
				}

				lowPriorityJsQueue.add(js);
			}
			else
			{
				jsQueue.add(js);
			}

			// GuiLink.rxm calls of either priority are counted, and every eleventh one triggers
			// System.gc.
			if (js.contains("GuiLink.rxm"))
			{
				junkCounter++;
				if (junkCounter > 10)
				{
					System.gc();
					junkCounter = 0;
				}
			}
		}
		
		runJsQueue();
	}
	
	private void runJsQueue()
	{
		synchronized(sync)
		{
			long now = System.currentTimeMillis();

			// Runs closer than 5 ms apart are skipped. A call at t=3 after one at t=0 posts
			// nothing, and a later timer tick picks up its work.
			if (now - lastQueueRun < 5)
				return;

			lastQueueRun = now;
		}

		touchMix.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (getActiveView() != null)
				{
					// Only one queue is drained per run. lowPriorityJsQueue is not touched while
					// jsQueue has entries.
					if (jsCount() > 0)
					{
						// Loops until the queue is empty, including scripts added during the
						// drain; runQueue returns false once nothing is left.
						while (runQueue(jsQueue))
							;
					}
					else if (lowPriorityJsCount() > 0)
					{
						while (runQueue(lowPriorityJsQueue))
							;
					}
				}
			}

			private int jsCount() { synchronized(sync) { return jsQueue.size(); } }
			private int lowPriorityJsCount() { synchronized(sync) { return lowPriorityJsQueue.size(); } }

			private boolean runQueue(ArrayList<String> queue)
			{
				String js = "";

				synchronized(sync)
				{
					if (queue.size() > 0)
						js = queue.remove(0);
				}

				if (js.isEmpty())
					return false;

				WebView webView = getActiveView();

				// Each script runs as a "javascript:" URL with a trailing semicolon, in queue
				// order.
				webView.loadUrl("javascript:" + js + ";");

				return true;
			}
		});
	}

	String urlToFullUrl(String url)
	{
		String fullUrl = "file:///android_asset/";

		if (!baseUrl.isEmpty())
			fullUrl += baseUrl + "/";

		if (!url.isEmpty())
			fullUrl += url;

		if (!fullUrl.endsWith(".html"))
			fullUrl += ".html";

		return fullUrl;
	}

	protected void baseUrlChanged() 
	{
	}
	
	void setBaseUrl(final String newBaseUrl) 
	{
		// The assignment and the baseUrlChanged hook both run on the UI thread, after the caller
		// returns.
		touchMix.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Log.w(TAG, "Setting base url: " + newBaseUrl);
				baseUrl = newBaseUrl;
				baseUrlChanged();
			}
		});
	}

	protected TouchMix touchMix;
	private long lastQueueRun = 0;
	private long startup = System.currentTimeMillis();
	private long lastFunctionCount = System.currentTimeMillis();
	private Map<String, Integer> functionCounter = new Hashtable<String, Integer>();
	private boolean printFunctionCalls = false;
	private boolean printFunctionUsage = false;
	private boolean discardMeters = false;
	private ArrayList<String> jsQueue = new ArrayList<String>();
	private ArrayList<String> lowPriorityJsQueue = new ArrayList<String>();
	private final Object sync = new Object();
	/**
	 * Static, so every cache instance shares one timer thread.
	 */
	private static final Timer timer = new Timer("JsTimer");
	private String baseUrl;
	private int nextWebviewId = 1000;

	
	protected final static String TAG_JS = "TouchMixJS";
	protected final static String TAG = "TouchMixJava";
	
    long junkCounter = 0;
}
