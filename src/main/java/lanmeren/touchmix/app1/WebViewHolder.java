package lanmeren.touchmix.app1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

/** This class is a ViewGroup whose sole job is to bring the
 * requested webview to the correct place in the stack of child views.
 * 
 * WebViewHolder takes care of showing only one webview at a time.
 * That is, it takes care of visibility and bringToFront on the views
 * to obtain the desired effect. Only the most recently requested view
 * is actually visible, with support for fade in (350ms). Older views
 * are faded out and then set to invisible.
 * 
 * Furthermore WebViewHolder can remove older views from the layout,
 * this can be a good idea when memory is limited. You can enable or
 * disable this with the removeInactiveViews property. Default is false.
 * 
 * You can also hide the inactive views with the hideInactiveViews setting.
 */
public class WebViewHolder extends ViewGroup
{
	/** Make inactive views invisible. Default is false.
	 */
	public boolean hideInactiveViews = false;

	/** Completely remove inactive views. You will have to call toTopOfStack
	 * again for all views you want to see again after removal. In any case
	 * only a single view will be ever shown. Default is false.
	 */
	public boolean removeInactiveViews = false;

	/** For low memory devices, you can free up more memory by disabling
	 * hardware acceleration for inactive views. This also
	 * means that they will not support opacity anymore, so don't use this
	 * if you are animating webviews. If you are never overlaying inactive
	 * and active webviews then this works. You can use this together with
	 * removeInactiveViews but it is not needed with that technique.
	 */
	public boolean disableHWInactiveViews = false;

	/** List of references to the views that have been requested
	 * to be on the stack, even if they are currently removed from
	 * the layout.
	 */
	private ArrayList<WebView> views = new ArrayList<WebView>();

	/** The webview that is currently shown on top.
	 */
	private WebView topView;
	
	public WebViewHolder(Context context)
	{
		super(context);
	}

    /**
     * Every child gets the full bounds at the same origin, so the views lie exactly on top of each
     * other and only child order decides which one is seen.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
			final View v = getChildAt(i);
			v.layout(0, 0, getWidth(), getHeight());
		}
	}

	/** You can choose whether to show the content right away with a
	 * previously loaded WebView, that we keep loaded for faster
	 * access, like a history, or simply add a new page that stays
	 * invisible until it is brought to front.
	 * Note that it is very important that you only add WebViews to this
	 * viewholder because the class relies on the WebView methods.
	 * 
	 * The first time an item is loaded it will be added to the list of 
	 * known items, after that you can reposition it without destroying the
	 * view.
	 * @param v the view to add (show).
	 * @param shouldBringToFront set to true to bring it to front now, false to keep invisible.
	 */
	public void toTopOfStack(WebView v, boolean shouldBringToFront)
	{
		// Already on top: nothing changes, not even visibility.
		if (v == topView)
			return;

		if (!shouldBringToFront)
			v.setVisibility(View.INVISIBLE);

		if (!views.contains(v)) // only do this once per webview
		{
			views.add(v);

			// Index 0 is drawn first, beneath every other child, so a new page cannot cover the
			// current one before bringViewToFrontNow.
			this.addView(v, 0, ViewGroup.LayoutParams.MATCH_PARENT);
			v.layout(0, 0, getWidth(), getHeight()); // to ensure that it has the correct size asap (else we get to see the flash of being too small)
		}
		else if (removeInactiveViews && v.getParent() == null) // a view that never came to front is still in the layout
			this.addView(v, 0, ViewGroup.LayoutParams.MATCH_PARENT);

		if (shouldBringToFront)
			bringViewToFrontNow(v, false);
	}

	/** Bring a view to front, which also means make this the "active" view.
	 * The new view is set to visible and brought to the top of the stack,
	 * the old view is hidden.
	 */
	public void bringViewToFrontNow(WebView v, boolean fadein)
	{
		// Remove top view from stack, because we don't need it anymore
		if (removeInactiveViews && topView != null)
			this.removeView(topView);

		// set top view to invisible, because we won't see it anyway
		if (hideInactiveViews && topView != null)
			this.topView.setVisibility(View.INVISIBLE);

		// reduce memory usage for top view
		if (disableHWInactiveViews && topView != null)
			topView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// make sure the new view is visible
		if (hideInactiveViews)
			v.setVisibility(View.VISIBLE);

		// enable hardware acceleration again for the new view
		if (disableHWInactiveViews)
			v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		if (!fadein) // this code is required only when NOT fading in
		{
			v.setAlpha(1);
			v.setVisibility(View.VISIBLE);
			if (topView != null)
				topView.setVisibility(View.INVISIBLE); // hide older view, it won't be seen anyway
			topView = v;
			
			bringChildToFront(topView);
		}
		else
		{
			// Starts transparent on top and fades to opaque over 350 ms while the old top view
			// fades out in parallel.
			v.setAlpha(0f);
			v.setVisibility(View.VISIBLE); // must do this before setting alpha and animating, else it won't ever appear

			bringChildToFront(v);
			final WebView newView = v;
			final WebView oldView = topView; // topView may be removed or replaced before the fade ends
			v.animate().alpha(1f).setDuration(350).setListener(null); // clear any listener left from an earlier fade out
			// topView is replaced only when the old view's fade-out ends, so for those 350 ms
			// isActiveView and activeView still report the old view.
			if (topView != null)
			{
				topView.animate().alpha(0f).setDuration(350).setListener(new AnimatorListenerAdapter() {
			        @Override
			        public void onAnimationEnd(Animator animation)
			        {
						oldView.setVisibility(View.INVISIBLE); // hide older view, it won't be seen anyway
						if (topView != null) // null when the old view left the stack during the fade
							topView = newView;
			        }
			    });
			}
			else
			{
				// With no old view to cross-fade from, the new view becomes topView at once and is
				// shown opaque.
				newView.setAlpha(1);
				this.topView = newView; // this was null, so we set it.
			}				
		}
	}

	/** Sometimes when the cache is full or a page is reloaded you might want
	 * to add it to the stack, but do not bring it to front or fade it in etc.
	 * This will only add it to the stack permanently, you must then bring
	 * it manually to the front with one of the above methods. It's a performance
	 * improvement method more than anything, used in WebViewCacheMultiView to
	 * keep cached URLs loading.
	 */
	public void toBottomOfStack(WebView v)
	{
		// The view is only registered and sized here. toTopOfStack adds it to the layout when it
		// is requested.
		if (removeInactiveViews) // no need to add it yet, we'll add when the user tries to see it
		{
			if (!views.contains(v)) // only do this once per webview
			{
				views.add(v);
				v.layout(0, 0, getWidth(), getHeight()); // to ensure that it has the correct size asap (else we get to see the flash of being too small)
			}
		}
		else
		{
			v.setVisibility(View.INVISIBLE);
			if (!views.contains(v)) // only do this once per webview, unless removed from tree
			{
				views.add(v);
	
				// Adding at the end places it above every other child, so topView is raised again
				// just below.
				addView(v, this.getChildCount(), ViewGroup.LayoutParams.MATCH_PARENT);
				v.layout(0, 0, getWidth(), getHeight()); // to ensure that it has the correct size asap (else we get to see the flash of being too small)
			}
	
			if (topView != null)
				this.bringChildToFront(topView);
			
			// Stays covered by topView, which was just made the last child.
			if (!hideInactiveViews)
				v.setVisibility(View.VISIBLE);
		}
	}

	/** Completely remove the specified view from the stack and list
	 * of views so that it no longer appears. Use this if you have got
	 * too many views loaded to avoid memory problems.
	 * 
	 * If you ever want this view again you will have to call toTopOfStack
	 * or toBottomOfStack.
	 * @param view the view to remove.
	 */
	public void removeFromStack(WebView view)
	{
		// Views that were never added are ignored. Clearing topView makes hasActiveView false,
		// which pauses perma-cache preloading in WebViewCacheMultiView.
		if (views.contains(view))
		{
			views.remove(view);
			this.removeView(view);
			if (view == topView)
				topView = null;
		}
	}

	/** Is the specified view on top or not.
	 */
	public boolean isActiveView(WebView view)
	{
		return (view == topView);
	}

	/** Get if there is an active top view. This view might not be
	 * fully displayed because there might be a fade animation running.
	 */
	public boolean hasActiveView()
	{
		return topView != null;
	}

	/** Get the currently active view.
	 */
	public WebView activeView()
	{
		return topView;
	}
}
