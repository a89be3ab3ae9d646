/*
 * Fetches a SongList from one URL, either as a series of batch requests or as a single parsed
 * request, and carries its progress as a Parcelable so it can be passed between components and
 * resumed. Each requestMore call gets the online list engine and sends the request the paging flag
 * selects. It then updates the page counter, the finished flag and the failure count. Once
 * finished, later calls make no request and return an OK result with an empty SongList.
 */
package com.miui.player.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.util.EngineHelper;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.OnlineListEngine;
import com.xiaomi.music.online.model.SongList;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.util.MusicLog;

public class SongFetcher implements Parcelable {
    private final String TAG = "SongFetcher";
    private final String mUrl;
    private final int mPageSize;
    private final int mSupportPage;
    private int mNextPageNo = 1;
    /**
     * 1 means finished and 0 means not; it is kept as an int so writeToParcel can store it with
     * writeInt.
     */
    private int mHasFinished;
    private final int sMaxRetryTime = 5;

    /**
     * Counts failed requests over the fetcher's whole life; the shown code never sets it back to
     * zero after a success.
     */
    private int mRetryTime = 0;

    /**
     * The boolean becomes 1 or 0 because the paging flag is parcelled as an int.
     */
    public static SongFetcher createSongFetcher(String url, int pageSize, boolean supportPage) {
        return new SongFetcher(url, pageSize, supportPage ? 1:0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    SongFetcher(Parcel p) {
        mUrl = p.readString();
        mPageSize = p.readInt();
        mSupportPage = p.readInt();
        mNextPageNo = p.readInt();
        mHasFinished = p.readInt();
        mRetryTime = p.readInt();
    }

    private SongFetcher(String url, int pageSize, int supportPage) {
        mUrl = url;
        mPageSize = pageSize;
        mSupportPage = supportPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SongFetcher(");
        sb.append("url:");
        sb.append(mUrl);
        sb.append(" ");
        sb.append("pageSize:");
        sb.append(mPageSize);
        sb.append(" ");
        sb.append("supportPage:");
        sb.append(mSupportPage);
        sb.append(" ");
        sb.append("nextPageNo:");
        sb.append(mNextPageNo);
        sb.append(" ");
        sb.append("hasFinished:");
        sb.append(mHasFinished);
        sb.append(" ");
        sb.append("retryTime:");
        sb.append(mRetryTime);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeInt(mPageSize);
        dest.writeInt(mSupportPage);
        dest.writeInt(mNextPageNo);
        dest.writeInt(mHasFinished);
        dest.writeInt(mRetryTime);
    }

    public static final Creator<SongFetcher> CREATOR
            = new Creator<SongFetcher>() {
        @Override
        public SongFetcher createFromParcel(Parcel source) {
            return new SongFetcher(source);
        }

        @Override
        public SongFetcher[] newArray(int size) {
            return new SongFetcher[size];
        }
    };

    public boolean hasFinished() {
        return mHasFinished == 1;
    }

    public Result<SongList> requestMore() {
        if (hasFinished()) {
            MusicLog.i(TAG, "requestMore  has finished");
            return Result.create(OnlineErrorCode.OK, new SongList());
        }

        OnlineListEngine engine = EngineHelper.get(ApplicationHelper.instance().getContext()).getOnlineListEngine();

        Result<SongList> result;
        if (mSupportPage == 1) {
            result = engine.requestBatch(mUrl);
            if (result.mErrorCode == OnlineErrorCode.OK) {
                if (result.mData == null || result.mData.size() == 0) {
                    mHasFinished = 1;
                } else {
                    // a short page means there is nothing more to fetch
                    if (result.mData.size() >= mPageSize && mPageSize > 0) {
                        // Example: with a page size of 20, a page of 20 songs moves the counter to
                        // 2, while a page of 12 finishes. A page size of 0 or less finishes after
                        // any non-empty page.
                        mNextPageNo++;
                    } else {
                        mHasFinished = 1;
                    }
                }
            }
        } else {
            // Without paging, one successful request returns the whole list, so the fetcher
            // finishes at once.
            result = engine.request(mUrl, Parsers.stringToObj(SongList.class));
            if (result.mErrorCode == OnlineErrorCode.OK) {
                mHasFinished = 1;
            }
        }

        // give up after too many failed requests
        if (result.mErrorCode != OnlineErrorCode.OK) {
            // Example: the fifth failed call sets finished, and the next call returns the empty OK
            // result.
            mRetryTime++;
            if (mRetryTime >= sMaxRetryTime) {
                mHasFinished = 1;
            }
        }
        // Failed results are still returned, so the caller sees the error code.
        return result;
    }
}
