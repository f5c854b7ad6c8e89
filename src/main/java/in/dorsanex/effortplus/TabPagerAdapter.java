package in.dorsanex.effortplus;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides fragment pages and their titles to a pager.
 */
class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

  /**
   * Parallel lists kept aligned by addFragment: index i is both a page and its title. Positions
   * outside the list throw from get.
   */
  private final List<Fragment> fragments = new ArrayList<Fragment>();
  private final List<String> titles = new ArrayList<String>();

  public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
    super(fm);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  /**
   * Add a page for the fragment and label.
   */
  public void addFragment(Fragment fragment, String label) {
    fragments.add(fragment);
    titles.add(label);
  }
}
