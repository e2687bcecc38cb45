/*
 * Lets the user tick up to 20 downloadable font families and saves the chosen names under the
 * "SelectedFonts" preference. On start it reads the saved names and requests their typefaces
 * first. It then requests names from the family_names resource page by page, gathering each page's
 * results and handing them to FontStyleAdapter, which keeps a null entry at the end as the "load
 * more" row. Tapping a row toggles its family in selectedFonts and updates the toolbar count, and
 * the done menu item writes the set back after an interstitial ad closes. All font requests share
 * one background handler thread, which onDestroy quits.
 */
package com.map.automaticphotostamp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.map.automaticphotostamp.R;
import com.map.automaticphotostamp.interfaces.ClickListener;
import com.map.automaticphotostamp.pojo.Font;
import com.map.automaticphotostamp.utils.AdUtils;
import com.map.automaticphotostamp.utils.CommonUtilities;
import com.map.automaticphotostamp.utils.DialogFactory;
import com.map.automaticphotostamp.utils.PrefsUtils;
import com.map.automaticphotostamp.view.RateThisApp;
import com.map.automaticphotostamp.view.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AddFontFormat extends AppCompatActivity implements View.OnClickListener, ClickListener {

    Toolbar toolbar;
    Button btnAdd;
    EditText edtFontName;
    ActionBar actionBar;
    RecyclerView rvFonts;
    FontStyleAdapter fontStyleAdapter;
    /**
     * Family names currently ticked; it starts as a copy of the saved preference, row taps change
     * it, and the done item writes it back.
     */
    Set<String> selectedFonts;
    /**
     * The selections saved when the screen opened; the first load lists them on top.
     */
    Set<String> savedFonts;
    ProgressBar progressBar;
    AdUtils adUtils;

    private Handler mHandler = null;

    /**
     * Start position of each page loop; nothing here changes it, so every page numbers its
     * requests from 0 up to elementInPage - 1.
     */
    int startIndex = 0;
    int elementInPage = 50;
    /**
     * Index of the next name to request in mFamilyNameSet; it carries over between pages, and
     * reaching mFamilyNameSet.size() means every name has been requested.
     */
    int mFamilyNameSetIndex = 0;
    /**
     * Loop position where the names ran out, or -1 while names remain; the callback at lastElement
     * - 1 then closes the short last page. Example: with 120 names the third page requests
     * positions 0 to 19, lastElement becomes 20, and position 19 hands over the batch.
     */
    int lastElement = -1;
    List<String> mFamilyNameSet;

    /**
     * Given to the adapter, whose load-more button calls it to fetch the next page.
     */
    OnLoadMoreListener onLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadMoreFonts(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_font_format);

        adUtils = new AdUtils(this);
        adUtils.addBannerAd(findViewById(R.id.llBottomBanner));

        // An ArraySet, so a family name repeated in the preference ends up as one entry.
        selectedFonts = new ArraySet<>();
        if (PrefsUtils.containsKey(this, "SelectedFonts"))
            selectedFonts.addAll(PrefsUtils.getList(this, "SelectedFonts", new ArraySet<String>()));
        // Copied before any tap, so later ticking or unticking does not change which names
        // loadMoreFonts treats as already listed.
        savedFonts = new ArraySet<>(selectedFonts);

        edtFontName = findViewById(R.id.edtFontName);
        btnAdd = findViewById(R.id.btnAdd);

        initToolbar();
        btnAdd.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);

        // Must come after progressBar is found, because the first load shows it.
        setupRecyclerView();

        RateThisApp.showRateDialogIfNeeded(this);
    }

    private void setupRecyclerView() {
        rvFonts = findViewById(R.id.rvFonts);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rvFonts.setLayoutManager(layoutManager);

        mFamilyNameSet = new ArrayList<>();
        // The full list of family names; pages take names from it in order.
        mFamilyNameSet.addAll(Arrays.asList(getResources().getStringArray(R.array.family_names)));

        List<Font> fontList = new ArrayList<>();
        // Starts empty and is filled by the first batch.
        fontStyleAdapter = new FontStyleAdapter(this, onLoadMoreListener, fontList);
        rvFonts.setAdapter(fontStyleAdapter);

        // First page, which also requests the saved selections.
        loadMoreFonts(true);

        // Passes this activity as the ClickListener, so its onClick(View, int) toggles the tapped
        // font.
        rvFonts.addOnItemTouchListener(new RecyclerTouchListener(this, rvFonts, this));
    }

    /**
     * Page size is elementInPage (50) requests. Typefaces are fetched on the "fonts" handler thread
     * and delivered on the main thread, where they are collected in itemList. The batch reaches the
     * adapter only when the callback for the page's last position fires; if that request fails,
     * the page comes without that family.
     */
    public void loadMoreFonts(boolean isFirstTime) {
        // Holds the fonts for this call only; the callbacks of this page capture it, so each page
        // collects its own batch.
        final List<Font> itemList = new ArrayList<>();

        if (isFirstTime) {
            progressBar.setVisibility(View.VISIBLE);
            // Each saved selection is requested and added already selected; on failure that family
            // is dropped.
            for (final String familyName : selectedFonts) {
                CommonUtilities.requestDownload(getBaseContext(),
                        familyName, new FontsContractCompat.FontRequestCallback() {
                            @Override
                            public void onTypefaceRetrieved(Typeface typeface) {
                                Font font = new Font();
                                font.setFamilyName(familyName);
                                font.setTypeface(typeface);
                                font.setSelected(true);

                                itemList.add(font);
                            }

                            @Override
                            public void onTypefaceRequestFailed(int reason) {/*ignored*/}
                        }, getHandlerThreadHandler());
            }
        }

        // The local startIndex hides the field; each pass requests one family name and ties its
        // loop position to the callback.
        for (int startIndex = this.startIndex; startIndex < elementInPage; startIndex++) {
            // The loop stops once every name has been requested, and lastElement is set to the
            // loop position.
            if (mFamilyNameSetIndex >= mFamilyNameSet.size()) {
                lastElement = startIndex;
                break;
            }

            final String familyName = mFamilyNameSet.get(mFamilyNameSetIndex);
            // The position tells the callback whether it closes the page.
            final int position = startIndex;
            FontsContractCompat.FontRequestCallback cb = new FontsContractCompat.FontRequestCallback() {
                @Override
                public void onTypefaceRetrieved(Typeface typeface) {
                    Font font = new Font();
                    font.setFamilyName(familyName);
                    font.setTypeface(typeface);

                    // Saved selections were already added, selected, by the first-time requests;
                    // this keeps them from showing twice, even once unticked. A failed family
                    // (no typeface) is left out.
                    if (typeface != null && !savedFonts.contains(familyName))
                        itemList.add(font);

                    // The last font of the page hands the whole batch to the adapter
                    if (position == elementInPage - 1 || position == lastElement - 1) {
                        // On the first page the spinner hides and a null is appended, so the
                        // adapter gets its "load more" row at the end.
                        if (isFirstTime) {
                            progressBar.setVisibility(View.GONE);
                            itemList.add(null);
                        }
                        fontStyleAdapter.addItems(itemList);
                    }
                }

                @Override
                public void onTypefaceRequestFailed(int reason) {
                    // A failure goes through the success path with a null typeface: the family is
                    // skipped, and if it is the page's last position the batch is still handed
                    // over.
                    onTypefaceRetrieved(null);
                }
            };

            CommonUtilities.requestDownload(getBaseContext(), familyName, cb, getHandlerThreadHandler());
            // Advanced right after each request, so the next page resumes at the following name.
            mFamilyNameSetIndex++;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation leaves only after the interstitial closes; selectedFonts is not written on
        // this path.
        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
            @Override
            public void onAdClose() {
                onBackPressed();
            }
        });
        return true;
    }

    /**
     * One HandlerThread is created lazily and reused for every font request; onDestroy quits it.
     */
    private Handler getHandlerThreadHandler() {
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
        return mHandler;
    }

    public void initToolbar() {
        toolbar = findViewById(R.id.toolbar);

        // An empty set shows the plain title; otherwise the count goes into font_selected, for
        // example 3 when three families are ticked.
        if (selectedFonts.isEmpty())
            toolbar.setTitle(R.string.add_font_format);
        else
            toolbar.setTitle(getString(R.string.font_selected, selectedFonts.size()));

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up button is set only when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.font_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item waits for the ad, and only action_done then saves selectedFonts and leaves;
        // the super result is returned at once, before the ad closes.
        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
            @Override
            public void onAdClose() {
                if (item.getItemId() == R.id.action_done) {
                    PrefsUtils.putList(AddFontFormat.this, "SelectedFonts", selectedFonts);

                    onBackPressed();
                }
            }
        });

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the adapter's load-more button to request the next page.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    @Override
    public void onClick(View view, int position) {
        // The index is the adapter position; a null entry is the load-more row and is ignored.
        Font font = fontStyleAdapter.fontList.get(position);

        if (font == null)
            return;

        // The flag is toggled first and undone if the cap is hit. Example: with 20 names selected,
        // ticking a 21st sets it true, sees 20 >= 20, sets it back to false and shows the dialog,
        // leaving the set at 20; unticking always removes the name.
        font.setSelected(!font.isSelected());
        if (font.isSelected()) {
            if (selectedFonts.size() >= 20) {
                font.setSelected(false);

                DialogFactory.showDialogWithOneButton(this,
                        null, getString(R.string.cannot_select_more_than_20_items),
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            else
                selectedFonts.add(font.getFamilyName());
        }
        else
            selectedFonts.remove(font.getFamilyName());

        // Same title rule as initToolbar, so the count follows each tap.
        if (selectedFonts.isEmpty())
            toolbar.setTitle(R.string.add_font_format);
        else
            toolbar.setTitle(getString(R.string.font_selected, selectedFonts.size()));

        // Rebinds only this row so its checkbox matches the new flag.
        fontStyleAdapter.notifyItemChanged(position);
    }

    @Override
    public void onLongClick(View view, int position) {

    }

    /**
     * Shows one row per Font plus a trailing loading row for each null entry, and grows through
     * addItems as pages arrive.
     */
    public class FontStyleAdapter extends RecyclerView.Adapter {

        Context context;
        List<Font> fontList;
        private OnLoadMoreListener onLoadMoreListener;
        /**
         * True from a load-more tap until the next addItems; it decides whether the loading row
         * shows its spinner or its button.
         */
        boolean isLoading;

        private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;

        public FontStyleAdapter(Context context, OnLoadMoreListener onLoadMoreListener, List<Font> fontList) {
            this.context = context;
            this.fontList = fontList;
            this.onLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading row; every other entry is a font row.
            return fontList.get(position) == null?VIEW_TYPE_LOADING:VIEW_TYPE_ITEM;
        }

        /**
         * Called on the main thread from the font callbacks (FontsContractCompat delivers them on the
         * thread that made the request); it changes fontList and notifies observers.
         */
        public void addItems(List<Font> items) {
            // New items go before the trailing "load more" entry
            if (fontList.size() == 0)
                fontList.addAll(items);
            else
                fontList.addAll(fontList.size() - 1, items);

            // The insert above keeps the null last. Example: with [A, B, null], the batch [C, D]
            // goes in at index 2, giving [A, B, C, D, null].
            isLoading = false;

            // All family names loaded: drop the "load more" entry
            if (mFamilyNameSet.size() == mFamilyNameSetIndex)
                fontList.remove(fontList.size() - 1);

            // A full refresh, because rows may have been inserted and the last row removed in the
            // same call.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the layout that matches the type from getItemViewType.
            if (viewType == VIEW_TYPE_ITEM) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.font_style_item_view, parent, false);
                return new ItemViewHolder(itemView);
            }
            else if (viewType == VIEW_TYPE_LOADING) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(itemView);
            }

            // Reached only for a view type other than the two declared.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                // The family name is drawn in its own typeface, so each row previews its font.
                String fontFamilyName = fontList.get(position).getFamilyName();
                itemViewHolder.txtName.setText(fontFamilyName);

                Typeface typeface = fontList.get(position).getTypeface();
                itemViewHolder.txtName.setTypeface(typeface);

                // The checkbox follows the Font's selected flag, which onClick(View, int) toggles.
                itemViewHolder.checkbox.setChecked(fontList.get(position).isSelected());
            }
            else if (holder instanceof LoadingViewHolder) {
                final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

                // Rows rebound while a page is loading keep showing the spinner instead of the
                // button.
                if (isLoading) {
                    loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
                    loadingViewHolder.btnLoadMore.setVisibility(View.GONE);
                }
                else {
                    loadingViewHolder.progressBar.setVisibility(View.GONE);
                    loadingViewHolder.btnLoadMore.setVisibility(View.VISIBLE);
                }

                // The listener is set again on each bind, so a recycled holder always calls this
                // adapter's loader.
                loadingViewHolder.btnLoadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adUtils.showInterstitialAd(new AdUtils.AdCloseListener() {
                            @Override
                            public void onAdClose() {
                                // After the ad closes the spinner shows and the next page is
                                // requested; addItems clears isLoading when the batch arrives.
                                loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
                                loadingViewHolder.btnLoadMore.setVisibility(View.GONE);
                                isLoading = true;
                                onLoadMoreListener.onLoadMore();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return fontList.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        private class LoadingViewHolder extends RecyclerView.ViewHolder {

            public ProgressBar progressBar;
            public Button btnLoadMore;

            public LoadingViewHolder(View itemView) {
                super(itemView);

                // Ids from the item_loading layout.
                progressBar = itemView.findViewById(R.id.progressBar1);
                btnLoadMore = itemView.findViewById(R.id.btnLoadMore);
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView txtName;
            CheckBox checkbox;

            public ItemViewHolder(View itemView) {
                super(itemView);

                // Ids from the font_style_item_view layout.
                txtName = itemView.findViewById(R.id.txtName);
                checkbox = itemView.findViewById(R.id.checkbox);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad helper is told about each lifecycle step so it can pause, resume, stop or release
        // its ads.
        adUtils.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adUtils.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adUtils.onStop();
    }

    @Override
    protected void onDestroy() {
        adUtils.onDestroy();
        // Quitting the looper ends the shared font thread; mHandler is still null if no font
        // request was ever made.
        if (mHandler != null) mHandler.getLooper().quit();
        super.onDestroy();
    }
}
