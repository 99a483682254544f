/*
 * Pages through the list of news items held by the ApplicationData singleton, which this activity
 * reads by position and by link. Each page is a ScrollView tagged "ScrollView" plus its position,
 * and that tag is how later lookups find the page again. When a page becomes current,
 * updateCurrentView sets the subtitle, either fetches the full article or reports it viewed, loads
 * its images and updates the share intent. A fetched article is written back to the store and its
 * page is rebuilt. While a fetch runs, the share action view is swapped for a loading view.
 */
package com.tortenor.inotify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.util.ActivityUtil;
import com.tortenor.inotify.util.ServerUtil;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NewsItemDetailsActivity extends SherlockActivity {

    private JazzyViewPager pagerView;
    /**
     * Set only in onCreateOptionsMenu. Until then toggleLoadingButton does nothing and the share
     * provider is not configured.
     */
    private Menu menu;
    /**
     * Holds the share action view that was in place before the loading view replaced it, so it can
     * be put back later.
     */
    private View shareActionView;
    private ShareActionProvider actionProvider;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.news_item_details_pager);

        // After a configuration change, the item retained by onRetainNonConfigurationInstance
        // reopens the same article. Otherwise the item comes from the intent.
        RssItemBean itemBean = (RssItemBean) getLastNonConfigurationInstance();
        if (null == itemBean) {
            itemBean = getItemBean(null);
        }

        setupView(itemBean, JazzyViewPager.TransitionEffect.Tablet);
    }

    private View getUpdatedView(RssItemBean rssItemBean, int position) {
        // Reuses a page already attached to the pager under its position tag, and inflates a new
        // one otherwise.
        ScrollView scrollView = (ScrollView) pagerView.findViewWithTag("ScrollView" + position);
        if (null == scrollView) {
            scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.news_item_details, null);
        }


        TextView lTitle, lDescription, lDate, lHitCount;
        lTitle = (TextView) scrollView.findViewById(R.id.title_text_view);
        lDescription = (TextView) scrollView.findViewById(R.id.desc_text_view);
        lDate = (TextView) scrollView.findViewById(R.id.date_text_view);
        lHitCount = (TextView) scrollView.findViewById(R.id.hit_count_text_view);

        registerForContextMenu(scrollView.findViewById(R.id.title_text_view));
        registerForContextMenu(scrollView.findViewById(R.id.desc_text_view));

        // ActivityUtil picks the gravity from the item, and it is applied to both the title and
        // the description.
        int gravity = ActivityUtil.getGravity(rssItemBean);

        lTitle.setGravity(gravity);
        lDescription.setGravity(gravity);

        lTitle.setText(rssItemBean.getTitle());
        lDescription.setText(rssItemBean.getDescription());

        int flags = 0;
        flags |= DateUtils.FORMAT_SHOW_DATE;
        flags |= DateUtils.FORMAT_SHOW_TIME;

        if (null != rssItemBean.getPublishDate())
            lDate.setText(DateUtils.formatDateTime(this, rssItemBean.getPublishDate().getTime(), flags));

        // A missing, zero or negative hit count is shown as 1. For example, a null count displays
        // "Viewed: 1" and a count of 7 displays "Viewed: 7".
        int hitCount = 1;
        if (null != rssItemBean.getHitCount())
            if (rssItemBean.getHitCount() > 0)
                hitCount = rssItemBean.getHitCount();
        lHitCount.setText("Viewed: " + hitCount);

        // Only the page holding the pager's current item triggers updateCurrentView. Neighbouring
        // pages built by the adapter fill their text but start no fetch, image load or share
        // update.
        RssItemBean currentRssItemBean = ApplicationData.getInstance().getDisplayedItem(this,
                pagerView.getCurrentItem());
        if (null != currentRssItemBean && currentRssItemBean.compareTo(rssItemBean) == 0) {
            updateCurrentView(currentRssItemBean, scrollView);
        }

        return scrollView;
    }

    private void loadImages(final FeedConfigBean feedConfigBean, final RssItemBean rssItemBean,
                            View scrollView) {
        if (null != scrollView) {
            final ImageView imgSource = (ImageView) scrollView.findViewById(R.id.source_image_view);
            final ImageView imgNews = (ImageView) scrollView.findViewById(R.id.news_image_view);


            // Blank or missing image URLs are skipped, so that ImageView keeps whatever it already
            // shows.
            if (null != rssItemBean.getSourceImageURL() && rssItemBean.getSourceImageURL().trim().length() > 0)
                loadImage(imgSource, rssItemBean.getSourceImageURL());

            if (null != rssItemBean.getImage() && rssItemBean.getImage().trim().length() > 0) {
                loadImage(imgNews, rssItemBean.getImage());

                // The extras written here use the keys FullScreenImageActivity reads. The subtitle
                // is null when no feed config was found.
                imgNews.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(NewsItemDetailsActivity.this,
                                FullScreenImageActivity.class);
                        intent.putExtra("imageBitmap", rssItemBean.getImage());
                        intent.putExtra("subTitle", getSubTitle(feedConfigBean));

                        startActivity(intent);
                    }
                });
            }
        }
    }

    private void setupView(RssItemBean itemBean, JazzyViewPager.TransitionEffect transitionEffect) {
        pagerView = (JazzyViewPager) findViewById(R.id.jazzy_pager);

        // Only configures the pager while it has no pages yet.
        if (pagerView.getChildCount() == 0) {
            pagerView.setTransitionEffect(transitionEffect);
            pagerView.setAdapter(new NewsPagerAdapter());
            pagerView.setPageMargin(ApplicationData.getInstance().getDisplayedItemsCount(this));

            // Pre-inflates a page for the item's position, tags it with the same scheme the
            // adapter uses, registers it with the pager and then makes that position current.
            int position = ApplicationData.getInstance().getDisplayedItemPosition(this, itemBean);
            ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.news_item_details, null);
            scrollView.setTag("ScrollView" + position);

            pagerView.setObjectForPosition(scrollView, position);
            pagerView.setCurrentItem(position);


        }
    }

    /**
     * Fetches the full article for a link in the background, stores it and rebuilds its page.
     */
    private void loadNewsItem(final String link) {

        AsyncTask<Void, Void, RssItemBean> task = new AsyncTask<Void, Void, RssItemBean>() {

            @Override
            protected RssItemBean doInBackground(Void... voids) {
                RssItemBean itemBean = null;
                try {
                    itemBean = ServerUtil.retrieveRssItem(NewsItemDetailsActivity.this,
                            link);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return itemBean;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(RssItemBean tempItemBean) {
                if (null == tempItemBean) {
                    Toast.makeText(NewsItemDetailsActivity.this,
                            NewsItemDetailsActivity.this.getString(R.string.error_retrieving_article),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The current item is read before updateItem replaces the stored copy, and it
                    // decides which page position the fetched article belongs to.
                    RssItemBean currentRssItemBean = ApplicationData.getInstance().getDisplayedItem
                            (NewsItemDetailsActivity.this, pagerView.getCurrentItem());

                    ApplicationData.getInstance().updateItem(tempItemBean);

                    int position;
                    // If the fetched article is the one on the current page, that position is
                    // used. Otherwise its position is looked up in the store.
                    if (null != currentRssItemBean && currentRssItemBean.compareTo(tempItemBean) == 0)
                        position = pagerView.getCurrentItem();
                    else
                        position = ApplicationData.getInstance().getDisplayedItemPosition(NewsItemDetailsActivity.this, tempItemBean);

                    // Because the page's item is current, getUpdatedView runs updateCurrentView
                    // again. That call reads the stored item's fetched flag to decide between
                    // fetching again and marking the article viewed.
                    ScrollView scrollView = (ScrollView) getUpdatedView(tempItemBean, position);
                    pagerView.setObjectForPosition(scrollView, position);

                }
            }
        };

        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
        // article, image and view-count tasks run side by side. Older releases use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
        else
            task.execute(new Void[]{null, null, null});
    }


    /**
     * Downloads and downsamples one image into the given ImageView.
     */
    private void loadImage(final ImageView view, final String imgUrl) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap value = null;
                try {
                    // Any download or decode failure leaves a null bitmap, which clears the
                    // ImageView.
                    value = decodeUri(imgUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return value;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                view.setImageBitmap(bmp);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
        else
            task.execute(new Void[]{null, null, null});
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Re-reads the item from the new intent and shows it in the view at the pager's current
        // position, without moving the pager.
        RssItemBean itemBean = getItemBean(intent);
        View scrollView = pagerView.findViewWithTag("ScrollView" + pagerView.getCurrentItem());

        updateCurrentView(itemBean, scrollView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);

        // Set file with share history to the provider and set the share intent.
        MenuItem actionItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
        actionProvider =
                (ShareActionProvider) actionItem.getActionProvider();
        // The provider keeps its share history in this named file.
        actionProvider.setShareHistoryFileName("share_history.xml");
        menu.add(0, MenuAction.SETTINGS.getId(), 0, MenuAction.SETTINGS.getName());
        menu.add(0, MenuAction.ABOUT.getId(), 0, MenuAction.ABOUT.getName());

        // Once the pager exists, the loading view is shown only if the current item's full article
        // has not been fetched yet, and a null item leaves the menu as it is. Before the pager
        // exists, the loading view is shown.
        if (null != pagerView) {
            RssItemBean itemBean = ApplicationData.getInstance().getDisplayedItem(this,
                    pagerView.getCurrentItem());
            if (null != itemBean)
                toggleLoadingButton(!itemBean.isIsFullArticleFetched());
        } else
            toggleLoadingButton(true);

        return true;
    }

    /**
     * Resolves the item to show from an intent, or from the launching intent when given null. It
     * returns null after a toast when the intent or both extras are missing.
     */
    private RssItemBean getItemBean(Intent intent) {
        Intent tempIntent = (null == intent) ? getIntent() : intent;
        if (null == tempIntent) {
            Toast.makeText(this,
                    getString(R.string.unknown_error),
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        // An "item" extra takes precedence. Otherwise a "notificationItem" extra is consumed: it
        // is removed from the stored notifications and turned into an RssItemBean with two empty
        // strings, and that bean is passed to setDisplayedItems.
        RssItemBean itemBean = (RssItemBean) tempIntent.getSerializableExtra("item");
        if (null == itemBean) {
            NotificationItemBean notificationItemBean = (NotificationItemBean)
                    tempIntent.getSerializableExtra("notificationItem");
            if (null == notificationItemBean) {
                Toast.makeText(this,
                        getString(R.string.error_displaying_notification),
                        Toast.LENGTH_SHORT).show();
                return null;
            }

            ApplicationData.getInstance().removeNotificationItem(this, notificationItemBean);

            itemBean = new RssItemBean(notificationItemBean.getTitle(), "", "",
                    notificationItemBean.getLink(), notificationItemBean.getSourceURL(),
                    notificationItemBean.getPublishDate());

            ApplicationData.getInstance().setDisplayedItems(this, itemBean);
        }
        return itemBean;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return ActivityUtil.onOptionsItemSelected(this, menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The title and description views each add their own copy entry. Every registered view
        // also gets the copy-link and open-link entries.
        switch (v.getId()) {
            case R.id.title_text_view:
                menu.add(MenuAction.COPY_TITLE.getName());
                break;

            case R.id.desc_text_view:
                menu.add(MenuAction.COPY_ARTICLE.getName());
                break;
        }

        menu.add(MenuAction.COPY_LINK.getName());
        menu.add(MenuAction.OPEN_LINK.getName());
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The action applies to the pager's current item. The menu returns true even when no pager
        // exists yet.
        if (null != pagerView) {
            RssItemBean itemBean = ApplicationData.getInstance()
                    .getDisplayedItem(this, pagerView.getCurrentItem());

            ActivityUtil.onContextItemSelected(this, menuItem, itemBean);
        }

        return true;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The current item is retained across a configuration change and read back in onCreate.
        return ApplicationData.getInstance().getDisplayedItem(this, pagerView.getCurrentItem());
    }

    /**
     * Passing true swaps in the loading view. Passing false restores the saved share view, if one
     * was saved.
     */
    private void toggleLoadingButton(boolean load) {
        if (null != menu) {
            if (load) {

                // When the loading view is already shown, it is left alone. Otherwise the saved
                // share view would be overwritten by the loading view and could never be restored.
                if (!isStillLoading()) {
                    this.shareActionView = menu.findItem(R.id.menu_item_share_action_provider_action_bar)
                            .getActionView();
                    menu.findItem(R.id.menu_item_share_action_provider_action_bar).setActionView(R.layout.refresh_menu_item);
                }

                return;
            }

            if (null != this.shareActionView)
                menu.findItem(R.id.menu_item_share_action_provider_action_bar).setActionView(this.shareActionView);
        }
    }

    /**
     * A ProgressBar in the share slot counts as the loading state.
     */
    private boolean isStillLoading() {
        return null != menu && menu.findItem(R.id.menu_item_share_action_provider_action_bar)
                .getActionView() instanceof ProgressBar;
    }


    /**
     * Makes two requests to the URL. The first decodes only the bounds, which allocates no pixels.
     * The second decodes with a power-of-two sample size.
     */
    private Bitmap decodeUri(String imgUrl) throws IOException {
        URL url = new URL(imgUrl);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = url.openConnection().getInputStream()) {
            BitmapFactory.decodeStream(input, null, options);
        }

        final int REQUIRED_SIZE = 200;
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        // The image is halved while both halves stay at or above 200. For example, 1000x800
        // becomes 500x400 (scale 2), then 250x200 (scale 4), and stops because 125 is below 200.
        // If the bounds could not be read, outWidth is -1, -1/2 is 0, and the scale stays 1.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }


        BitmapFactory.Options optionsNew = new BitmapFactory.Options();
        optionsNew.inSampleSize = scale;
        try (InputStream input = url.openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(input, null, optionsNew);
        }
    }

    private void updateCurrentView(RssItemBean currentRssItemBean, View scrollView) {
        // The feed config is found by the item's source URL. When none matches, the subtitle keeps
        // its previous value, and loadImages still runs with a null config.
        FeedConfigBean feedConfigBean = ConfigManager.getInstance().getFeedConfigBean(this,
                currentRssItemBean.getSourceURL());
        if (null != feedConfigBean) {
            getSupportActionBar().setSubtitle(getSubTitle(feedConfigBean));
        }

        // An article that has not been fully fetched starts the loading view and a fetch. A
        // fetched one restores the share view and reports the view to the server.
        if (!currentRssItemBean.isIsFullArticleFetched()) {
            toggleLoadingButton(true);
            loadNewsItem(currentRssItemBean.getLink());
        } else {
            toggleLoadingButton(false);
            markArticleViewed(currentRssItemBean.getLink());
        }

        loadImages(feedConfigBean, currentRssItemBean, scrollView);

        // The share intent is set only after onCreateOptionsMenu has created the provider.
        if (null != actionProvider) {
            actionProvider.setShareIntent(ActivityUtil.createShareIntent(this, currentRssItemBean.getTitle(),
                    currentRssItemBean.getDescription()));
        }
    }

    /**
     * Builds the subtitle as "name - category", or returns null when there is no config.
     */
    private String getSubTitle(FeedConfigBean feedConfigBean) {
        if (null == feedConfigBean)
            return null;
        return feedConfigBean.getRssName() + " - " + feedConfigBean.getRssCategory();
    }

    /**
     * Reports the article as viewed. When the server returns true, the stored item with that link
     * gets its hit count raised by one, with a null count becoming 1. Only the stored item
     * changes, so the new count appears the next time getUpdatedView fills that page.
     */
    private void markArticleViewed(final String link) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                Boolean result = null;
                try {
                    result = ServerUtil.markArticleViewed(NewsItemDetailsActivity.this, link);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (null != result && result) {
                    RssItemBean itemBean = ApplicationData.getInstance()
                            .getDisplayedItemByLink(NewsItemDetailsActivity.this, link);
                    if (null != itemBean) {
                        itemBean.setHitCount(null == itemBean.getHitCount() ? 1 :
                                itemBean.getHitCount() + 1);

                        ApplicationData.getInstance().updateItem(itemBean);
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
        else
            task.execute(new Void[]{null, null, null});
    }


    /**
     * Serves pages from the displayed-items list in ApplicationData, so getCount tracks that
     * list's size.
     */
    private class NewsPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final RssItemBean rssItemBean = ApplicationData.getInstance().getDisplayedItem(NewsItemDetailsActivity.this, position);
            // The child count is captured before this page is added. When it is 0, this is the
            // first page built, and that is the only time the page-change listener is attached.
            int childCount = pagerView.getChildCount();

            View view = getUpdatedView(rssItemBean, position);
            // A reused view may still be attached to another parent, and addView throws if a view
            // already has one, so it is detached first.
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setTag("ScrollView" + position);

            // Registers the page with JazzyViewPager so that findViewFromObject can return it by
            // position.
            pagerView.setObjectForPosition(view, position);
            if (childCount == 0)
                pagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        RssItemBean currentRssItemBean = ApplicationData.getInstance().getDisplayedItem
                                (NewsItemDetailsActivity.this, position);

                        // Each newly selected page is refreshed through updateCurrentView, using
                        // the view registered for that position.
                        updateCurrentView(currentRssItemBean, pagerView.findViewFromObject(position));
                    }
                });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pagerView.findViewFromObject(position));
        }

        @Override
        public int getCount() {
            return ApplicationData.getInstance().getDisplayedItems(NewsItemDetailsActivity.this).size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // JazzyViewPager may wrap pages in an OutlineContainer, so the wrapped first child is
            // compared with the page object.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == object;
            } else {
                return view == object;
            }
        }
    }
}
