/*
 * Stand-in for the AdMaker ad SDK's view (an ad service, not rebuilt here). It fetches and shows
 * no ad: it keeps the ids and URL it is given and is visible only between start() and stop(), so
 * the screens that carry it run as they would with the real view.
 */
package jp.co.nobot.libAdMaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class libAdMaker extends View {
	public String siteId;
	public String zoneId;
	private String url;

	public libAdMaker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(INVISIBLE);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void start() {
		setVisibility(VISIBLE);
	}

	public void stop() {
		setVisibility(INVISIBLE);
	}

	public void destroy() {
		stop();
	}
}
