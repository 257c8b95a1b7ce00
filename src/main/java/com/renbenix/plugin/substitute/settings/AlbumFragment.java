/*
 * Scans the album folder into the shared photos list, which the grid adapter, the full-screen view
 * and the slide show all read by index. New-photo messages first download any pictures the folder
 * lacks, then reload the folder and move the named pictures to the front. The slide show is one
 * runnable that re-posts itself on a main-looper handler every SLIDE_MS. Later reloads use the
 * same handler, and only while they run on another thread. initView must run before the reloads
 * can touch the views, because loadPhotos and showFull skip them while they are null.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.common.bean.MsgInfo;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.FileUtil;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.FileDeliver;
import com.renbenix.plugin.substitute.helper.BitmapSaver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The device's photo album: the pictures saved in the album folder (FileUtil.getOldPicFilePath(),
 * where received photos are stored), newest first, as a grid; a tap shows one full screen.
 * Arguments: "isNewPhoto" (true: the photos of "newpic_list", a list of MsgInfo whose content names
 * the picture, are shown first, one after another). The global flag "needSlide" = "1" (set by the
 * desk launcher when the screen saver is the album) starts a slide show at once.
 */
public class AlbumFragment extends BaseFragment {

    /**
     * The delay between slides in milliseconds, so each picture stays up for 5 seconds.
     */
    private static final long SLIDE_MS = 5000;

    /**
     * The index of each file here is the grid position, the slideIndex, and the argument to
     * showFull. Every reload clears it in place, so the adapter keeps the same list.
     */
    private final List<File> photos = new ArrayList<File>();
    private final Handler slideHandler = new Handler(Looper.getMainLooper());
    private GridView grid;
    private ImageView fullView;
    private TextView emptyText;
    private PhotoAdapter adapter;
    /**
     * Set to the index of the photo currently shown full screen; -1 means none has been shown yet.
     */
    private int slideIndex = -1;
    private boolean playing = false;

    /**
     * Each run moves to the next photo and wraps around: with 3 photos, index 2 becomes 0. It
     * stops re-posting itself once playing is false or the album is empty.
     */
    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            if (!playing || photos.isEmpty()) {
                return;
            }
            slideIndex = (slideIndex + 1) % photos.size();
            showFull(slideIndex);
            slideHandler.postDelayed(this, SLIDE_MS);
        }
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        // The runnable passed to the title bar stops the slide show, and the slide-show button
        // starts it again from the first photo.
        column.addView(PageViews.titleBar(ctx, StringResolver.getString(R.string.photo_album_), new Runnable() {
            @Override
            public void run() {
                stopPlayback();
            }
        }, StringResolver.getString(R.string.album_slide_show), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback(0);
            }
        }));

        emptyText = PageViews.emptyText(ctx, StringResolver.getString(R.string.album_empty));
        column.addView(emptyText);

        grid = new GridView(ctx);
        grid.setNumColumns(3);
        grid.setVerticalSpacing(8);
        grid.setHorizontalSpacing(8);
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFull(position);
            }
        });
        column.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(column);

        fullView = new ImageView(ctx);
        fullView.setBackgroundColor(Color.BLACK);
        fullView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fullView.setVisibility(View.GONE);
        fullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the full view stops playback first; otherwise the next slide would make
                // the view visible again. Clearing the bitmap drops the reference to the large
                // decoded image.
                stopPlayback();
                fullView.setVisibility(View.GONE);
                fullView.setImageBitmap(null);
            }
        });
        root.addView(fullView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The folder is loaded before the new-photo argument is handled, because showNewPhotos
        // only reorders files that are already in photos.
        loadPhotos();
        Bundle args = getArguments();
        if (args != null && args.getBoolean("isNewPhoto", false)) {
            addNewPhotos(args.getSerializable("newpic_list"));
        }
        // remove() consumes the flag, so only this one opening starts the slide show at once.
        // "needBg" is cleared together with it.
        Object slide = HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("needSlide");
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("needBg");
        if ("1".equals(slide)) {
            startPlayback(0);
        }
        return root;
    }

    /** The album files, newest first. */
    public List<File> getPhotos() {
        return photos;
    }

    /**
     * A missing or unreadable folder makes listFiles return null, which leaves the album empty.
     * The extension check is case-insensitive, so both "A.JPG" and "a.jpg" count.
     */
    private void loadPhotos() {
        photos.clear();
        File dir = new File(FileUtil.getOldPicFilePath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName().toLowerCase();
                if (f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".bmp") || n.endsWith(".gif") || n.endsWith(".webp"))) {
                    photos.add(f);
                }
            }
        }
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b against a sorts by lastModified in descending order, which puts the
                // newest first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        if (emptyText != null) {
            emptyText.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Puts the pictures named by the new-photo messages first and shows the first of them. */
    private void showNewPhotos(Serializable list) {
        // Pictures are matched by bare file name, meaning the message content after its last '/'.
        // They keep the order of the messages, and duplicates are added once. Removing them and
        // reinserting them at 0 moves them ahead of the date order, and showFull(0) then opens the
        // first.
        if (!(list instanceof List)) {
            return;
        }
        List<File> fresh = new ArrayList<File>();
        for (Object o : (List<?>) list) {
            if (!(o instanceof MsgInfo) || ((MsgInfo) o).getMsg_content() == null) {
                continue;
            }
            String content = ((MsgInfo) o).getMsg_content();
            String name = content.substring(content.lastIndexOf('/') + 1);
            for (File f : photos) {
                if (f.getName().equals(name) && !fresh.contains(f)) {
                    fresh.add(f);
                }
            }
        }
        if (fresh.isEmpty()) {
            return;
        }
        photos.removeAll(fresh);
        photos.addAll(0, fresh);
        adapter.notifyDataSetChanged();
        showFull(0);
    }

    /**
     * New photo messages (MessageReceiver while the album is shown, or the "newpic_list" argument):
     * the pictures the album folder lacks are fetched from the file server (c2s_getBitmap) and saved
     * there (BitmapSaver), then the album is reloaded with the new ones first.
     */
    public void addNewPhotos(final Serializable list) {
        // A message counts as missing when its content is non-empty, hasn't been seen before, and
        // names a file (after the last '/') that isn't in the album folder. When nothing is
        // missing, the album is reloaded at once, on the main thread.
        final List<String> missing = new ArrayList<String>();
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                String content = o instanceof MsgInfo ? ((MsgInfo) o).getMsg_content() : null;
                if (content != null && !content.isEmpty() && !missing.contains(content)
                        && !new File(FileUtil.getOldPicFilePath(), content.substring(content.lastIndexOf('/') + 1)).exists()) {
                    missing.add(content);
                }
            }
        }
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                loadPhotos();
                showNewPhotos(list);
            }
        };
        if (missing.isEmpty()) {
            runOnUi(show);
            return;
        }
        // A one-element array is used so the handler can count down the replies that are still
        // outstanding. Every reply decrements it, even one that carries no FileDeliver, and the
        // album is shown after the last one. The handler runs on the main looper, so show touches
        // the views on the UI thread.
        final int[] left = {missing.size()};
        Handler saved = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.obj instanceof FileDeliver) {
                    FileDeliver f = (FileDeliver) msg.obj;
                    BitmapSaver.save((Bitmap) f.getFile(), f.getUrl(), true);
                }
                if (--left[0] == 0) {
                    show.run();
                }
            }
        };
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        for (String url : missing) {
            HostInterfaceManager.getHostNetItf().c2s_getBitmap(url, saved, options);
        }
    }

    /**
     * A position outside photos, or a call before initView, is ignored. Setting slideIndex here
     * makes a running slide show continue from the photo that was tapped.
     */
    private void showFull(int position) {
        if (position < 0 || position >= photos.size() || fullView == null) {
            return;
        }
        slideIndex = position;
        fullView.setImageBitmap(decode(photos.get(position), 1280));
        fullView.setVisibility(View.VISIBLE);
    }

    /**
     * The first pass reads only the bounds, and the sample size doubles until both sides fit
     * maxSide. For example, a 4000×3000 file at 1280 gives 4000, then 2000, then 1000, so the
     * sample is 4; in the 240 grid the same file gives a sample of 32. Bounds of 0 or less leave
     * the sample at 1.
     */
    private static Bitmap decode(File f, int maxSide) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        int sample = 1;
        while (o.outWidth / sample > maxSide || o.outHeight / sample > maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
    }

    /** Starts the slide show from the given photo. */
    public void startPlayback(int from) {
        if (photos.isEmpty()) {
            return;
        }
        playing = true;
        // The index starts one below from, because nextSlide increments it before showing; from 0
        // begins at -1 and shows photo 0. Earlier pending slides are removed so that two chains
        // never run together.
        slideIndex = from - 1;
        slideHandler.removeCallbacks(nextSlide);
        slideHandler.post(nextSlide);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Stops the slide show (a call comes in, the page is left). */
    public void stopPlayback() {
        playing = false;
        slideHandler.removeCallbacks(nextSlide);
    }

    /** A photo arrived: reload the album. */
    public void refreshPhotos() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                loadPhotos();
            }
        });
    }

    /** Remote settings arrived (the album folder may have changed): reload the album. */
    public void refresh() {
        refreshPhotos();
    }

    /**
     * Off the main thread the runnable is posted to slideHandler, which is bound to the main
     * looper; stopPlayback doesn't cancel these posts, since it removes only nextSlide.
     */
    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            slideHandler.post(r);
        }
    }

    @Override
    public void onDestroy() {
        // Pending slides are removed so the main-looper handler stops calling showFull once the
        // page is gone.
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public String getRealName() {
        return "Album";
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled ImageViews are reused. Each cell decodes its file again, on the calling thread,
         * at a sample sized for 240 pixels.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
            iv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(decode(photos.get(position), 240));
            return iv;
        }
    }
}
