/*
 * Supplies the two pages of a tabbed pager. Position 0 is a LogListFragment titled with the list
 * string, and any other position is a LogGraphFragment titled with the graph string.
 */
package app.battery;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.torroro.batterylogger.R;

import app.util.NullCheckKt;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    public final Context context;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        // With this behavior only the page being shown is moved to the resumed state; the other
        // page stops at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        if (fm == null) {
            NullCheckKt.checkParameterNotNull("fm");
            throw null;
        }
        if (context == null) {
            NullCheckKt.checkParameterNotNull("context");
            throw null;
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        // getItem and getPageTitle treat every position other than 0 as the graph page, so raising
        // this count without new cases would only repeat the graph page.
        return 2;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new LogListFragment() : new LogGraphFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tab_list : R.string.tab_graph);
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged rebuild both pages from the database.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
