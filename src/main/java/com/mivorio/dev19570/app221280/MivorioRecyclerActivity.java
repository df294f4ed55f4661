/*
 * The adapter reads rows from whatever cursor swapCursor last gave it, and each bind reads title,
 * thumb and media_link from the row the cursor is moved to. Thumbs go through loadImage, which
 * queues a request on the ImageLoader and makes sure its worker thread is running. Click listeners
 * are attached once per holder and look up the row by the holder's current adapter position when
 * tapped.
 */
package com.mivorio.dev19570.app221280;

import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev19570.app221280.databinding.ListItemBinding;

/**
 * Base of list screens: a RecyclerView with one list_item row per cursor row, showing its title,
 * its thumb and, for rows with a media link, the icon. Row and share taps go to the subclass when it
 * implements ListListeners.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    protected RecyclerView recyclerView;
    private final ItemViewFinder viewFinder = new ViewFinder();
    /**
     * Built with the activity, so the list shows no rows until swapCursor is first called.
     */
    private final CursorAdapter adapter = new CursorAdapter();
    private ImageLoader imageLoader;

    @Override
    protected void setContentView() {
        // rss_list must contain a RecyclerView with id recycler; onCreate casts it without
        // checking.
        setContentView(R.layout.rss_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.create();
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setAdapter(adapter);
    }

    public void swapCursor(Cursor cursor) {
        // The adapter never closes a cursor, old or new; the caller keeps ownership.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private void loadImage(ImageView imageView, String url) {
        // Clearing first keeps a recycled row from showing the previous row's image while the new
        // one loads; the tag records the url the view now waits for.
        imageView.setImageDrawable(null);
        imageView.setTag(url);
        ImageLoader.ImageRequest request = imageLoader.new ImageRequest();
        request.url = url;
        request.callback = new ImageViewDrawableCallback(imageView, url);
        imageLoader.pendingRequests.add(request);
        // A Thread starts only once: a finished one is replaced, a running one takes the request.
        if (imageLoader.thread.getState() == Thread.State.TERMINATED) {
            imageLoader.thread = new Thread(imageLoader.requestProcessor);
        }
        // Also reached right after a replacement: a TERMINATED thread is replaced by a NEW one,
        // which this check then starts.
        if (imageLoader.thread.getState() == Thread.State.NEW) {
            imageLoader.thread.start();
        }
    }

    static final class BindingHolder extends RecyclerView.ViewHolder {
        final ViewDataBinding binding;

        BindingHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private final class CursorAdapter extends RecyclerView.Adapter<BindingHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final BindingHolder holder = new BindingHolder(ListItemBinding.inflate(getLayoutInflater(), parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION (-1) during layout changes makes moveToPosition return false, so
                    // the tap is ignored.
                    int position = holder.getAdapterPosition();
                    if (MivorioRecyclerActivity.this instanceof ListListeners.ItemClickListener && cursor.moveToPosition(position)) {
                        ((ListListeners.ItemClickListener) MivorioRecyclerActivity.this).onItemClick(cursor, position);
                    }
                }
            });
            // list_item must have an action view, else this throws NullPointerException.
            viewFinder.getActionView(holder.binding).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (MivorioRecyclerActivity.this instanceof ListListeners.ItemShareListener && cursor.moveToPosition(position)) {
                        ((ListListeners.ItemShareListener) MivorioRecyclerActivity.this).onItemShare(cursor, position);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(BindingHolder holder, int position) {
            // Moves the shared cursor; column reads the row it now points at.
            cursor.moveToPosition(position);
            ((TextView) viewFinder.getTitleView(holder.binding)).setText(column("title"));

            ImageView imageView = (ImageView) viewFinder.getImageView(holder.binding);
            String thumb = column("thumb");
            // A null or empty thumb hides the image and loads nothing.
            imageView.setVisibility(thumb.equals("") ? View.GONE : View.VISIBLE);
            if (!thumb.equals("")) {
                loadImage(imageView, thumb);
            }

            viewFinder.getIconView(holder.binding).setVisibility(column("media_link").equals("") ? View.GONE : View.VISIBLE);
        }

        private String column(String name) {
            // Throws IllegalArgumentException when the cursor lacks the column; a SQL NULL becomes
            // "", so callers compare with "" only.
            String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
            return value == null ? "" : value;
        }
    }
}
