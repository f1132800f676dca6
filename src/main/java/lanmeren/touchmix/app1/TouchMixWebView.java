/*
 * Adds fling detection to a WebView: each fling becomes one swipe code for TouchMix, chosen by the
 * axis with the larger velocity, while the WebView still handles the event itself.
 */
package lanmeren.touchmix.app1;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A page view that reports a fling on it to TouchMix.swipe: 0 left, 1 right, 2 up, 3 down. Every
 * touch still reaches the page.
 */
public class TouchMixWebView extends WebView
{
	private final GestureDetector flingDetector;

	public TouchMixWebView(final TouchMix touchMix)
	{
		super(touchMix);
		flingDetector = new GestureDetector(touchMix, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
			{
				// A tie goes to the vertical axis; for example, velocities (-800, 300) give 0 and
				// (200, -900) give 2.
				if (Math.abs(velocityX) > Math.abs(velocityY))
					touchMix.swipe(velocityX < 0 ? 0 : 1);
				else
					touchMix.swipe(velocityY < 0 ? 2 : 3);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		flingDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
