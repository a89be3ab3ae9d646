/*
 * Pages through a listing API, 12 items per request, by appending start and length parameters to
 * the base URL. The size of each page decides whether more pages exist. loadMore issues at most
 * one request at a time until the listing is complete.
 */
package com.miui.player.display.loader;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.component.HybridUriParser;
import com.miui.player.display.loader.builder.LoaderDef;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.volley.VolleyHelper;

/**
 * Base on Hungama API for listing scheme (Listing request)
 */
public class HungamaListingLoader extends VolleyLoader {

	private boolean mHaveMoreData = true;
	
	/**
	 * Page size sent as length, and also the threshold below which a page counts as the last one.
	 */
	private final int PAGE_LENGTH = 12;
	
    public static final LoaderDef.LoaderBuilder sBuilder = new LoaderDef.LoaderBuilder() {
        @Override
        public Loader<DisplayItem> build(String id, Uri uri) {
            String url = HybridUriParser.getUrlFromDisplayUri(uri);
            return new HungamaListingLoader(id, url);
        }
    };
	
	HungamaListingLoader(String id, String url) {
		super(id, url);
	}
	
	@Override
    public void loadMore() {
        // Once the listing is complete, the existing result is delivered again instead of sending
        // a new request.
        if (isLoadCompleted()) {
            deliverResult();
            return;
        }
        String startUrl = mStartUrl;
        String loadUrl = addSeparateRequestParam(startUrl);

        // A request already in flight takes precedence, and the URL built above is discarded.
        if (mRequest != null) {
            return;
        }

        // The finish listener is registered with the shared queue only once per loader.
        if (mFinishListener == null) {
            mFinishListener = new RequestFinishListener();
            VolleyHelper.get().addRequestFinishedListener(mFinishListener);
        }
        mRequest = createRequest(loadUrl);
        if (!TextUtils.equals(startUrl, mStartUrl))
            mRequest.markRefreshNeeded();
        mError = STATE_LOAD_IN_PROCESS;
        notifyStateChanged();
        VolleyHelper.get().add(mRequest);
    }

    @Override
    protected void setHaveMoreData(int itemSize) {
    	// A short page ends the listing: 12 or more items keeps paging, while a page of 7 items
    	// stops it.
    	mHaveMoreData = itemSize >= PAGE_LENGTH;
    }

    @Override
	protected boolean isLoadCompleted() {
        // Complete only when no request is in flight, a result exists and the last page was short.
        return (mRequest == null && mItem != null && !mHaveMoreData);
	}
    
	private String addSeparateRequestParam(String startUrl) {
		// About pagination request format <code>start=1&length=12</code>
		int startPage = 1;
		// The next start follows the last loaded section, so a section starting at 13 with length
		// 12 gives start=25; with no sections, the first request uses start=1.
		if (!mSections.isEmpty()) {
			Section section = mSections.get(mSections.size() - 1); 
			startPage = section.start + section.len;
		}
		return Uri.parse(startUrl).buildUpon()
				.appendQueryParameter("start", String.valueOf(startPage))
				.appendQueryParameter("length", String.valueOf(PAGE_LENGTH)).build().toString();
	}

}
