/*
 * Shows a swipeable five-image tour of the app in a ViewPager, with a row of five dot images
 * marking the page on screen. The images come from the static pageImages array and go to
 * QuickTourPagerAdapter. A page-change listener marks one dot as selected and the others as
 * unselected. The back key is held back, so the activity is closed through dismiss.
 */
package in.dorsanex.effortplus;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class QuickTourActivity extends BaseActivity {
    /**
     * The pager and adapter are set once in onCreate; the five dots are updated by the page-change
     * listener.
     */
    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    ImageView firstDot;
    ImageView secondDot;
    ImageView thirdDot;
    ImageView fourthDot;
    ImageView fifthDot;
    /**
     * The order of this array is the page order, and the dots follow that order: index 0 lights
     * the first dot, index 4 lights the fifth.
     */
    public static int[] pageImages = {R.drawable.quick_welcome, R.drawable.quick_home,
     R.drawable.quick_agenda, R.drawable.quick_customers, R.drawable.quick_jobs};

    // Close the entire activity
    public void dismiss (View view) {
        // Takes a View so it can be bound as a click handler; it closes only this activity.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Below API 26 the screen is locked to portrait; from API 26 on the orientation is left as
        // the manifest or system sets it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.quick_tour_pager);
        firstDot = this.findViewById(R.id.dot1);
        secondDot = this.findViewById(R.id.dot2);
        thirdDot = this.findViewById(R.id.dot3);
        fourthDot = this.findViewById(R.id.dot4);
        fifthDot = this.findViewById(R.id.dot5);
        viewPager = this.findViewById(R.id.view_pager);
        // The adapter takes this activity and the image array; the pager shows one page per image
        // it reports.
        pagerAdapter = new QuickTourPagerAdapter(this, pageImages);
        viewPager.setAdapter(pagerAdapter);
        // Only page selection is handled; the scroll callbacks are empty. The dots start as the
        // layout defines them, because this listener fires only when the page changes.
        viewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
                                               @Override
                                               public void onPageScrolled(int i, float v, int i1) {

                                               }

                                               @Override
                                               public void onPageSelected(int i) {
                                                   // Each case sets all five dots, so no earlier
                                                   // selection is left behind. For example, moving from
                                                   // page 3 to page 1 switches the fourth dot off and
                                                   // the second on.
                                                   switch (i) {
                                                       case 0:
                                                           firstDot.setImageResource(R.drawable.selected_dot);
                                                           secondDot.setImageResource(R.drawable.unselected_dot);
                                                           thirdDot.setImageResource(R.drawable.unselected_dot);
                                                           fourthDot.setImageResource(R.drawable.unselected_dot);
                                                           fifthDot.setImageResource(R.drawable.unselected_dot);
                                                           break;
                                                       case 1:
                                                           firstDot.setImageResource(R.drawable.unselected_dot);
                                                           secondDot.setImageResource(R.drawable.selected_dot);
                                                           thirdDot.setImageResource(R.drawable.unselected_dot);
                                                           fourthDot.setImageResource(R.drawable.unselected_dot);
                                                           fifthDot.setImageResource(R.drawable.unselected_dot);
                                                           break;
                                                       case 2:
                                                           firstDot.setImageResource(R.drawable.unselected_dot);
                                                           secondDot.setImageResource(R.drawable.unselected_dot);
                                                           thirdDot.setImageResource(R.drawable.selected_dot);
                                                           fourthDot.setImageResource(R.drawable.unselected_dot);
                                                           fifthDot.setImageResource(R.drawable.unselected_dot);
                                                           break;
                                                       case 3:
                                                           firstDot.setImageResource(R.drawable.unselected_dot);
                                                           secondDot.setImageResource(R.drawable.unselected_dot);
                                                           thirdDot.setImageResource(R.drawable.unselected_dot);
                                                           fourthDot.setImageResource(R.drawable.selected_dot);
                                                           fifthDot.setImageResource(R.drawable.unselected_dot);
                                                           break;
                                                       case 4:
                                                           firstDot.setImageResource(R.drawable.unselected_dot);
                                                           secondDot.setImageResource(R.drawable.unselected_dot);
                                                           thirdDot.setImageResource(R.drawable.unselected_dot);
                                                           fourthDot.setImageResource(R.drawable.unselected_dot);
                                                           fifthDot.setImageResource(R.drawable.selected_dot);
                                                           break;
                                                       // Cases 5 and 6 set all five dots to unselected. An
                                                       // index with no case leaves the dots as they were.
                                                       case 5:
                                                           firstDot.setImageResource(R.drawable.unselected_dot);
                                                           secondDot.setImageResource(R.drawable.unselected_dot);
                                                           thirdDot.setImageResource(R.drawable.unselected_dot);
                                                           fourthDot.setImageResource(R.drawable.unselected_dot);
                                                           fifthDot.setImageResource(R.drawable.unselected_dot);
                                                           break;
                                                       case 6:
                                                           firstDot.setImageResource(R.drawable.unselected_dot);
                                                           secondDot.setImageResource(R.drawable.unselected_dot);
                                                           thirdDot.setImageResource(R.drawable.unselected_dot);
                                                           fourthDot.setImageResource(R.drawable.unselected_dot);
                                                           fifthDot.setImageResource(R.drawable.unselected_dot);
                                                           break;
                                                   }
                                               }

                                               @Override
                                               public void onPageScrollStateChanged(int i) {

                                               }
                                           }
        );
    }

    /**
     * The && stops evaluation at keyCode 4, so the superclass never sees the back key and false is
     * returned for it. Every other key is passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // 4 is the keyCode for the back button
        return keyCode != 4 && super.onKeyDown(keyCode, event);
    }
}
