package app.renvetra.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.renvetra.R;

/**
 * The home section: the discussions list and the articles list as two tabs. Both are built with
 * the static flags MainActivity sets just before it creates this fragment.
 */
public class HomeFragment extends Fragment {
    private String TAG = HomeFragment.class.getSimpleName();

    private OnFragmentCompleteListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.home_pager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Child fragment manager, so the pages go with this fragment when the section changes.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new DiscussionsFragment() : new ArticlesFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.nav_discussions : R.string.lbl_articles);
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener != null)
            listener.onFragmentLoaded();
    }

    public void setOnFragmentCompleteListener(OnFragmentCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnFragmentCompleteListener {
        void onFragmentLoaded();
    }
}
