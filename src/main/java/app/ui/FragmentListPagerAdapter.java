/*
 * Supplies one page fragment per entry in the shared session's status list, reading the list size
 * under that list's own lock so counting and creating pages see a consistent size.
 */
package app.ui;

import app.resources.PageFragment;
import model.SessionHolder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {
    public FragmentListPagerAdapter(FragmentManager fm) {
        // Only the visible page is resumed.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        synchronized (SessionHolder.getInstance().statuses) {
            int count = SessionHolder.getInstance().statuses.size();
            // An empty list or an out-of-range position falls back to page 0; with two statuses,
            // position 3 yields page 0.
            if (count == 0 || position < 0 || position >= count)
                return PageFragment.newInstance(0);
            return PageFragment.newInstance(position);
        }
    }
    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        synchronized (SessionHolder.getInstance().statuses) {
            return Math.max(0, SessionHolder.getInstance().statuses.size());
        }
    }
}
