/*
 * A debug screen that lists every remote config key with a checkbox and can write a heap dump.
 * onCreate builds one item per key returned by RemoteConfigHelper. Each item's checked state comes
 * from a default preference named "test_remote_" plus the key, and the items are shown in a
 * RecyclerView. Toggling a row writes the new state back under the same name. The dump menu item
 * runs createDumpFile on a background task and shows the resulting path, or a failure, in a toast.
 */
package com.miui.player.phone.ui.testmode;

import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.miui.player.R;
import com.miui.player.util.StorageUtils;
import com.miui.player.util.ViewInjector;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.PreferenceUtil;
import com.xiaomi.music.util.RemoteConfigHelper;
import com.xiaomi.music.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TestModeActivity extends AppCompatActivity {

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_mode);
        // Binding has to follow setContentView, because the recycler view is looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Items follow the iteration order of the returned set, and a key with no stored
        // preference starts unchecked.
        Set<String> set = RemoteConfigHelper.getAllKey();

        List<TestModeItem> list = new ArrayList<>();
        for (String key : set) {
            String sharedPreferData = "test_remote_";
            list.add(new TestModeItem(key, PreferenceUtil.getDefault().getBoolean(sharedPreferData + key, false)));
        }
        mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener());
        TestModeAdapter adapter = new TestModeAdapter(this, list);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After a dump the item still falls through to the superclass handler, whose result is
        // returned.
        if (item.getItemId() == R.id.menu_dump) {
            dump();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.test_mode, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void dump() {
        // The dump runs off the main thread, and onPostExecute toasts the path, or a failure text
        // when the path is null or empty.
        new AsyncTaskExecutor.LightAsyncTask<Void, String>(){

            @Override
            protected String doInBackground(Void params) {
                return createDumpFile(TestModeActivity.this);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                ToastHelper.toastSafe(TestModeActivity.this, TextUtils.isEmpty(s) ? "dump failed !!!" : "dump success! Path:" + s);
            }
        }.execute();

    }

    private static String createDumpFile(Context context) {
        // Uses the app's external "dump" directory, or a dump folder under the music root when
        // that directory is unavailable.
        String base = null;
        File extPath = context.getExternalFilesDir("dump");
        if (extPath != null) {
            base = extPath.getPath();
        } else {
            base = StorageUtils.getMusicRoot() + "/dump/";
        }
        Date date = new Date(System.currentTimeMillis());
        // The file is named after the current time, and "sss" prints seconds padded to three
        // digits: 14:03:07 ends the name in "14.03.007". Two dumps in the same second get the same
        // name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH.mm.sss", Locale.US);
        String fileName = format.format(date);
        String filePath =null;
        // When external storage is not mounted, nothing is written and null is returned, so the
        // toast reports failure.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(base);
            if (!file.exists()) {
                file.mkdirs();
            }
            filePath = file.getAbsolutePath();
            // Adds the separator that the absolute path lacks before the file name.
            if (!filePath.endsWith("/")) {
                filePath += "/";
            }
            filePath += fileName;
            filePath += ".hprof";

            try {
                Debug.dumpHprofData(filePath);
                MusicLog.i("ANDROID_LAB", "create dumpfile done!");
            } catch (IOException e) {
                e.printStackTrace();
                // A failed dump returns null, which the caller reports as failure.
                filePath = null;
            }
        } else {
            MusicLog.i("ANDROID_LAB", "nosdcard!");
        }
        return filePath;
    }


    /**
     * One row's model: the config key shown as the title, and its checked state, which the
     * checkbox listener updates in place.
     */
    private static class TestModeItem {
        private TestModeItem(String title, boolean enable) {
            this.title = title;
            this.enable = enable;
        }

        String title;
        boolean enable;
    }

    static class TestModeViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.text_title)
        TextView mTextTitle;

        @BindView(R.id.test_mode_switch)
        CheckBox mCheckBox;

        /**
         * The title and checkbox are bound as soon as the holder is created.
         */
        private TestModeViewHolder(View itemView) {
            super(itemView);
            ViewInjector.bind(this, itemView);
        }
    }

    private static class TestModeAdapter extends RecyclerView.Adapter<TestModeViewHolder> {

        private List<TestModeItem> mItems;
        private LayoutInflater mInflater;

        private TestModeAdapter(Context context, List<TestModeItem> list) {
            mItems = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public TestModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.test_mode_item, parent, false);
            return new TestModeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TestModeViewHolder holder, int position) {
            TestModeItem item = mItems.get(position);
            holder.mTextTitle.setText(item.title);
            // The holder's previous listener is still attached when the state is set, so it may
            // run; the equality check inside the listener then skips a redundant write.
            holder.mCheckBox.setChecked(item.enable);
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read when the box changes rather than captured at bind time,
                    // so it matches the holder's current row.
                    int position = holder.getAdapterPosition();
                    TestModeItem tmpItem = mItems.get(position);
                    if (tmpItem.enable == isChecked)
                        return;
                    tmpItem.enable = isChecked;
                    String sharedPreferData = "test_remote_";
                    // The preference is written under the same name that onCreate reads, and apply
                    // saves it asynchronously.
                    PreferenceUtil.getDefault().edit().putBoolean(sharedPreferData + tmpItem.title, tmpItem.enable).apply();
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click anywhere on the row toggles the checkbox, which runs the change
                    // listener above.
                    holder.mCheckBox.setChecked(!holder.mCheckBox.isChecked());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
