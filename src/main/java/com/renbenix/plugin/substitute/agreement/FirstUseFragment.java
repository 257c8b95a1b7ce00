/*
 * Shows the first-run screen: a static picture, buttons that open registration or login, an
 * optional boot page overlay and a five-page guide with one indicator dot per page. The overlay is
 * shown only when QMCoreApi.judgeFunction("bootpage") returns true, and the skip label hides it.
 * GuidePagerAdapter inflates one page for each entry of pageImages. The page-change listener moves
 * the focused dot and shows the skip label on the last page, and currentPage carries the focused
 * index from one page change to the next.
 */
package com.renbenix.plugin.substitute.agreement;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.fragment.NewRegistFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.util.ArrayList;
import java.util.List;

public class FirstUseFragment extends BaseFragment {
    private ImageView pageImage;
    private ImageView dotFirst;
    private ImageView dotSecond;
    private ImageView dotThird;
    private ImageView dotFourth;
    private ImageView dotFifth;

    private ViewPager pager;
    private LinearLayout pointContainer;

    /**
     * Filled in page order in initView, so dots.get(i) is the dot for page i. It needs as many
     * dots as pageImages has entries, or onPageSelected indexes past its end.
     */
    private List<ImageView> dots = new ArrayList<>();

    private int currentPage = 0;

    private RelativeLayout bootPageLayout;
    private TextView skipView;

    /**
     * Order of the guide pages. Its length sets getCount and marks the last page, where skip
     * appears.
     */
    private int[] pageImages = new int[]{
            R.drawable.first_1,
            R.drawable.first_2,
            R.drawable.first_3,
            R.drawable.first_4,
            R.drawable.first_5,
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_use, container, false);
        TextView tv = (TextView) view.findViewById(R.id.tv_first_use_test);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(NewRegistFragment.class.getName());
            }
        });
        tv = (TextView) view.findViewById(R.id.tv_first_use_startnow);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
            }
        });
        pageImage = (ImageView) view.findViewById(R.id.iv_first_use);
        pageImage.setImageResource(R.drawable.pic_first);

        bootPageLayout = (RelativeLayout) view.findViewById(R.id.rl_boot_page);
        skipView = (TextView)view.findViewById(R.id.tv_first_ljty);
        // Skip only hides the overlay; the guide and buttons beneath it stay on this screen.
        skipView.setOnClickListener(new OnlyClickListener() {
            @Override
            protected void onlyClick(View v) {
                bootPageLayout.setVisibility(View.GONE);
            }
        });

        if (QMCoreApi.judgeFunction("bootpage")) {
            bootPageLayout.setVisibility(View.VISIBLE);
        } else {
            bootPageLayout.setVisibility(View.GONE);
        }

        pager = (ViewPager)view.findViewById(R.id.my_view_pager);

        pointContainer = (LinearLayout)V.f(view, R.id.ll_point);
        dotFirst = (ImageView)view.findViewById(R.id.dot_first);
        dotSecond = (ImageView)view.findViewById(R.id.dot_second);
        dotThird = (ImageView)view.findViewById(R.id.dot_thrid);
        dotFourth = (ImageView)view.findViewById(R.id.dot_fourth);
        dotFifth = (ImageView)view.findViewById(R.id.dot_five);
        dots.add(dotFirst);
        dots.add(dotSecond);
        dots.add(dotThird);
        dots.add(dotFourth);
        dots.add(dotFifth);
        currentPage = 0;
        ImageView iv = dots.get(currentPage);
        iv.setImageResource(R.drawable.dot_focused);

        GuidePagerAdapter adapter = new GuidePagerAdapter();
        pager.setAdapter(adapter);
        // With five pages and a limit of four on each side, each page stays attached once it has
        // been created.
        pager.setOffscreenPageLimit(4);
        pager.setClipChildren(false);
        pager.setCurrentItem(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The old dot is reset before the new one is set, so one dot shows dot_focused.
                // Example: swiping from page 1 to page 2 sets dot 1 to normal, dot 2 to focused
                // and currentPage to 2.
                ImageView cur = dots.get(currentPage);
                cur.setImageResource(R.drawable.dot_normal);
                cur = dots.get(i);
                cur.setImageResource(R.drawable.dot_focused);

                currentPage = i;
                // Skip is visible only on the last page, index 4 for five images. Moving back to
                // an earlier page hides it again.
                if(i == pageImages.length - 1){
                    skipView.setVisibility(View.VISIBLE);
                }
                else {
                    skipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return view;
    }

    public class GuidePagerAdapter extends PagerAdapter {

        /**
         * Pages in the order instantiateItem made them. destroyItem looks them up by position in
         * this list.
         */
        private List<View> pageViews = new ArrayList<>();

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return pageImages.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // The size check skips positions with no stored page. The image is cleared before
                // the view is removed, and any exception is logged rather than thrown.
                if (pageViews.size() > position) {
                    PhotoView view = (PhotoView) V.f(pageViews.get(position), R.id.pv_item);
                    view.setImageDrawable(null);
                    ((ViewPager) container).removeView(pageViews.get(position));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflated with no parent and added to the pager by hand. The returned view is the key
            // that later comes back to isViewFromObject and destroyItem.
            View view = (View) LayoutInflater.from(getOwner()).inflate(R.layout.item_first_pic, null);
            ImageView iv = (ImageView) view.findViewById(R.id.pv_item);

            int imageId = pageImages[position];
            iv.setImageResource(imageId);
            pageViews.add(view);
            ((ViewPager) container).addView(view);

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the static first image is released here. Pager pages release their images in
        // destroyItem.
        if(pageImage != null){
            pageImage.setImageDrawable(null);
        }
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable, then clears the image and detaches the
     * drawable's callback. A null view does nothing, and a BitmapDrawable with no bitmap returns
     * early and leaves the image in place. Once recycled, the bitmap must not be drawn again.
     */
    public static void recycleImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap == null) {
                return;
            }
            bitmap.recycle();
        }

        imageView.setImageBitmap(null);
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }


    @Override
    public String getRealName() {
        return "FirstUse";
    }
}
