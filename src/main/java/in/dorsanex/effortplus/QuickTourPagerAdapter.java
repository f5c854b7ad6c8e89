/*
 * Gives a ViewPager one ImageView for each drawable id. The view is built when a page is
 * instantiated and removed when it is destroyed, so only the pages the pager keeps alive hold
 * views.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The pages of the quick tour: one full-size image for each drawable, in the given order.
 */
public class QuickTourPagerAdapter extends PagerAdapter {

    private final Context context;
    private final int[] images;

    public QuickTourPagerAdapter(Context context, int[] images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key that instantiateItem returns is the view itself, so comparing identity is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER keeps each image's aspect ratio inside the full-page view.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(images[position]);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
