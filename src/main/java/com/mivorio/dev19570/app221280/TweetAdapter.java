/*
 * Binds a list of Tweets to RecyclerView rows and opens a tapped tweet in the Twitter app or a
 * browser. Each bind shows the name, handle, text with mentions, hashtags and URLs tinted in the
 * theme accent color, and a relative creation date. Avatars come from the ImageLoader cache, or
 * are queued for its worker thread while the default bitmap shows. TweetViewHolder routes clicks
 * to openTweet and builds a share and follow context menu, using the row position as each item's
 * group id.
 */
package com.mivorio.dev19570.app221280;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public final class TweetAdapter extends RecyclerView.Adapter {
    private Context context = null;
    private final LayoutInflater inflater;

    private int rowLayout;
    private int nameViewId; // name
    private int screennameViewId; // screenname
    private int descriptionViewId; // description
    private int dateViewId; // date
    private int thumbnailViewId; // thumbnail
    /**
     * The caller's list itself, not a copy; prepend and append modify it in place and notify the
     * RecyclerView.
     */
    private ArrayList<Tweet> tweets;
    /**
     * Shown while an avatar is not cached; while it is null the image view shows nothing.
     */
    private Bitmap defaultImage = null;
    private boolean imageLoadingEnabled = false;
    private ImageLoader imageLoader = ImageLoader.create();
    private int accentColor;

    public TweetAdapter(Context context, ArrayList<Tweet> tweets) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rowLayout = R.layout.twitter_list_row;
        this.descriptionViewId = R.id.twitter_description;
        this.dateViewId = R.id.twitter_date;
        this.thumbnailViewId = R.id.thumbnail;
        this.nameViewId = R.id.twitter_name;
        this.screennameViewId = R.id.twitter_screenname;
        this.tweets = tweets;
        this.accentColor = DeviceUtils.getThemeColor(context, R.attr.colorAccent);
    }

    private static String buildUrl(Tweet tweet, int type, boolean createDeepLink) {
        String url = null;
        if (tweet == null) { return null; }
        if (type == 1) {
            if (!tweet.hasStatus()) { return ""; }
            StringBuilder sb;

            if (createDeepLink) {
                sb = new StringBuilder().append("twitter://user?screen_name=");
            } else {
                sb = new StringBuilder().append("https://mobile.twitter.com/");
            }
            sb.append(tweet.getScreenName());
            url = sb.toString();
        } else {
            if (!tweet.hasStatus()) { return ""; }
            String screenname = tweet.getScreenName();
            long id = tweet.getId();
            StringBuilder sb;
            if (createDeepLink) {
                sb = new StringBuilder().append("twitter://tweet?status_id=");
            } else {
                sb = new StringBuilder()
                        .append("https://mobile.twitter.com/")
                        .append(screenname)
                        .append("/status/");
            }

            sb.append(id);
            url = sb.toString();
        }
        return url;
    }

    /**
     * Entity offsets come from the API and can run past the displayed text; when end exceeds the
     * text length, both ends shift left by the excess. For example, start 100 and end 110 on a
     * 105-character text become 95 to 105. Negative offsets are skipped, and a span that is still
     * out of range is dropped.
     */
    private void highlightSpan(Spannable text, int start, int end, int untrimmedNumberOfChars) {
        if (text == null || start < 0 || end < 0) { return; }
        int trimmedNumberOfChars = 0;
        if (end > untrimmedNumberOfChars) {
            trimmedNumberOfChars = end - untrimmedNumberOfChars;
        }
        try {
            text.setSpan(
                    new ForegroundColorSpan(this.accentColor),
                    start - trimmedNumberOfChars,
                    end - trimmedNumberOfChars,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        } catch (IndexOutOfBoundsException e) { }
    }

    /**
     * Throws IndexOutOfBoundsException for a bad index; openTweet catches that case.
     */
    public final Tweet getItem(int index) {
        return this.tweets.get(index);
    }

    /**
     * Tries the Twitter app with a deep link first. It then tries the web URL through
     * openInBrowser, twice, and shows a toast only if all three fail. Negative positions and an
     * empty list are ignored.
     */
    public final void openTweet(Context context, int position, int type) {
        if (position < 0) { return; }
        if (this.getItemCount() == 0) { return; }
        Tweet item = null;
        try {
            item = this.getItem(position);
        } catch (IndexOutOfBoundsException e) { }
        if (item == null) { return; }
        String url = buildUrl(item, type, true);
        if (url == null || url.equals("")) { return; }
        // Try the Twitter app first, then fall back to a browser
        try {
            Intent package_intent = new Intent("android.intent.action.VIEW");
            package_intent.setData(Uri.parse(url));
            package_intent.addCategory("android.intent.category.BROWSABLE");
            // Limiting the intent to the Twitter app's package means ActivityNotFoundException
            // signals that the app is absent, which triggers the web fallback.
            package_intent.setPackage("com.twitter.android");
            context.startActivity(package_intent);
            SimpleTracker.trackEvent("Twitter", "Item Clicked", "Twitter Client");
            return;
        } catch (ActivityNotFoundException e) {
            // The web URL is built only after the deep link could not be opened.
            url = buildUrl(item, type, false);
            try {
                IntentUtils.openInBrowser(context, url);
                return;
            } catch (ActivityNotFoundException e5) {
                try {
                    IntentUtils.openInBrowser(context, url);
                    SimpleTracker.trackEvent("Twitter", "Item Clicked", "Browser");
                } catch (ActivityNotFoundException e6) {
                    Toast.makeText(context, R.string.error_loading_twitter_url, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    public final void prepend(Tweet tweet) {
        this.tweets.add(0, tweet);
        notifyItemInserted(0);
    }

    public final void append(Tweet tweet) {
        this.tweets.add(tweet);
        // After the add, the new tweet sits at index size minus one.
        notifyItemInserted(this.getItemCount() - 1);
    }

    @Override
    public final int getItemCount() {
        return this.tweets.size();
    }

    @Override
    public final long getItemId(int position) {
        Tweet t = this.tweets.get(position);
        if (t != null && t.hasStatus()) {
            return t.getId();
        }
        return -1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final TweetViewHolder holder = (TweetViewHolder) viewHolder;
        if (holder == null) { return; }
        final Tweet tweet = this.tweets.get(position);
        if (holder == null || tweet == null || !tweet.hasStatus()) { return; }
        if (holder.thumbnailView != null) {
            final String thumbnail = tweet.avatarUrl != null ? tweet.avatarUrl : "";
            ImageViewDrawableCallback callback = new ImageViewDrawableCallback(holder.thumbnailView, thumbnail);
            // The tag records which avatar URL this row expects; it is cleared when a cached
            // bitmap is set directly.
            holder.thumbnailView.setTag(thumbnail);
            ImageLoader loader = this.imageLoader;
            Bitmap cachedBitmap;
            BitmapDrawable bdThumb;
            // On a cache hit the bitmap is wrapped and shown at once; otherwise a request carrying
            // this row's callback is queued and the default image is shown for now.
            if (loader.cache.contains(thumbnail) && (cachedBitmap = loader.cache.get(thumbnail)) != null) {
                bdThumb = new BitmapDrawable(cachedBitmap);
            } else {
                // Queue the download and make sure the worker thread is running
                ImageLoader.ImageRequest request = loader.new ImageRequest();
                request.url = thumbnail;
                request.callback = callback;
                loader.pendingRequests.add(request);
                // A NEW thread is started, and a TERMINATED one is replaced by a fresh thread on
                // the same requestProcessor because a Thread cannot be restarted; a live thread is
                // left as it is.
                if (loader.thread.getState() != Thread.State.NEW) {
                    if (loader.thread.getState() == Thread.State.TERMINATED) {
                        loader.thread = new Thread(loader.requestProcessor);
                        loader.thread.start();
                    }
                } else {
                    loader.thread.start();
                }
                bdThumb = null;
            }
            if (bdThumb != null) {
                holder.thumbnailView.setImageDrawable(bdThumb);
                holder.thumbnailView.setTag(null);
            } else {
                holder.thumbnailView.setImageBitmap(defaultImage);
            }
        }
        // Name
        String name = tweet.getUserName();
        // Screen name
        String sname = tweet.getScreenName();
        // With no display name, the handle moves into the name slot and the handle line is
        // cleared; for example, no name and screen name abc shows @abc as the name.
        if (!sname.equals("")) { sname = "@" + sname; }
        if (name.equals("")) { name = sname; sname = ""; }
        if (holder != null) {
            if (holder.nameView != null) {
                holder.nameView.setText(name);
            }
            if (holder.screenNameView != null) {
                holder.screenNameView.setText(sname);
            }
            if (holder.textView != null) {
                Spannable spannable;
                // The full text length is the bound that highlightSpan uses to pull overlong
                // entity offsets back inside the text.
                int textLength = tweet.getText().length();
                // Highlight
                holder.textView.setText(tweet.getText(), TextView.BufferType.SPANNABLE);
                // User mentions
                UserMentionEntity[] mentions = tweet.status != null ? tweet.status.getUserMentionEntities() : null;
                if (mentions != null) {
                    spannable = (Spannable) holder.textView.getText();
                    for (UserMentionEntity mention : mentions) {
                        this.highlightSpan(spannable, mention.getStart(), mention.getEnd(), textLength);
                    }
                }
                HashtagEntity[] hashtagEntities = tweet.status != null ? tweet.status.getHashtagEntities() : null;
                if (hashtagEntities != null) {
                    spannable = (Spannable) holder.textView.getText();
                    for (HashtagEntity hashtag : hashtagEntities) {
                        this.highlightSpan(spannable, hashtag.getStart(), hashtag.getEnd(), textLength);
                    }
                }
                URLEntity[] urlEntities = tweet.status != null ? tweet.status.getURLEntities() : null;
                if (urlEntities != null) {
                    spannable = (Spannable) holder.textView.getText();
                    for (URLEntity url : urlEntities) {
                        this.highlightSpan(spannable, url.getStart(), url.getEnd(), textLength);
                    }
                }
            }
            // Created date
            if (holder.dateView != null) {
                Date date = tweet.status != null ? tweet.status.getCreatedAt() : null;
                Date now = new Date();
                if (date != null) {
                    // The relative text is computed against the time of this bind, so it is only
                    // refreshed when the row is bound again.
                    holder.dateView.setText(DateUtils.formatRelativeDate(date, now));
                } else {
                    holder.dateView.setText("");
                }
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached; the RecyclerView adds
        // the view itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new TweetViewHolder(v);
    }

    /**
     * Holds the row's views, looked up by the adapter's id fields; any of them may be null if the
     * layout lacks it, and onBindViewHolder checks each before use.
     */
    public final class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView nameView = null;
        TextView screenNameView = null;
        TextView textView = null;
        TextView dateView = null;
        ImageView thumbnailView = null;
        int position = 0;

        public TweetViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(this);
            nameView = (TextView) v.findViewById(nameViewId);
            screenNameView = (TextView) v.findViewById(screennameViewId);
            textView = (TextView) v.findViewById(descriptionViewId);
            dateView = (TextView) v.findViewById(dateViewId);
            thumbnailView = (ImageView) v.findViewById(thumbnailViewId);
        }

        @Override
        public final void onClick(View v) {
            Context context = v.getContext();
            // getAdapterPosition can be -1 while the layout is changing; openTweet ignores
            // negative positions. Type 0 opens the tweet itself rather than the profile.
            int position = this.getAdapterPosition();
            openTweet(context, position, 0);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The header falls back from the display name to the screen name and then to
            // "Twitter". The follow item names @handle only when a screen name exists, and each
            // item's group id carries the row position.
            int position = this.getAdapterPosition();
            if (menu == null || position < 0) { return; }
            Tweet tweet = TweetAdapter.this.getItem(position);
            if (tweet == null) { return; }
            String name = tweet.getUserName();
            String screenname = tweet.getScreenName();
            if (name == null || name.equals("")) { name = screenname; }
            if (name == null || name.equals("")) { name = "Twitter"; }
            if (screenname == null || screenname.equals("")) {
                menu.setHeaderTitle(name);
                menu.add(position, R.id.share, 0, R.string.twitter_menu_share);
                menu.add(position, R.id.follow_user, 0, R.string.twitter_menu_follow_user);
            } else {
                menu.setHeaderTitle(name);
                menu.add(position, R.id.share, 0, R.string.twitter_menu_share);
                menu.add(position, R.id.follow_user, 0, v.getContext().getString(R.string.twitter_menu_follow_username, "@" + screenname));
            }
        }

    }

}
