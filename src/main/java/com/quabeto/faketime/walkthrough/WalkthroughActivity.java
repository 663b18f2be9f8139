/*
 * Shows a three-page walkthrough, or forwards straight to MainActivity once a flag stored through
 * ContactDatabase records that it was completed. onCreate checks that flag before anything else.
 * It then wires the pager and its adapter, the circle indicator, this activity as page-change
 * listener, and the two finishing controls. onPageSelected swaps the indicator for the done
 * controls on the last page. onClick sets the flag, opens MainActivity and finishes, so later
 * launches skip the walkthrough.
 */
package com.quabeto.faketime.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.quabeto.faketime.MainActivity;
import com.quabeto.faketime.R;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.views.CircleIndicator;
import net.brivabex.util.Logger;

public class WalkthroughActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{
    /**
     * These are set only in the walkthrough branch of onCreate and stay null when the activity
     * forwards directly to MainActivity.
     */
    ViewPager viewPager;
    WalkthroughPagerAdapter pagerAdapter;
    CircleIndicator indicator;

    @Override
    public void onPageSelected(int i) {
        // Page indices match the adapter's getItem; pages 0 and 1 restore the indicator, so
        // swiping back from the last page hides the done container again.
        switch (i) {
            case 0:case 1:
                findViewById(R.id.containerCircular).setVisibility(View.VISIBLE);
                findViewById(R.id.containerDone).setVisibility(View.GONE);
                break;
            case 2:
                // Last page: swap the page indicator for the "done" controls
                findViewById(R.id.containerCircular).setVisibility(View.GONE);
                View containerDone = findViewById(R.id.containerDone);
                containerDone.setVisibility(View.VISIBLE);
                // The slide-in animation replays each time page 2 is selected, including when the
                // user returns to it.
                containerDone.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick(View view) {
        // The non-short-circuit | evaluates both comparisons, so either the get-started button or
        // the close view completes the walkthrough.
        if(view.getId() == R.id.buttonGetStarted | view.getId() == R.id.viewClose){
            // Storing true before leaving is what makes onCreate forward directly to MainActivity
            // on later launches.
            ContactDatabase.setWalkEnabled(this,true);
            startActivity(new Intent(this,MainActivity.class));
            // Finishing removes the walkthrough from the back stack, so Back from MainActivity
            // does not return here.
            finish();
        }
    }

    class WalkthroughPagerAdapter extends FragmentStatePagerAdapter{

        public WalkthroughPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Any index outside 0 to 2 yields null; getCount keeps the pager from asking for one.
            switch (i){
                case 0:
                    fragment = Fragment.instantiate(getApplicationContext(), UseCaseFragment.class.getName());
                    break;

                case 1:
                    fragment = Fragment.instantiate(getApplicationContext(), ThemePackFragment.class.getName());
                    break;
                case 2:
                    fragment = Fragment.instantiate(getApplicationContext(), DoneFragment.class.getName());
                    break;
                default:break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem and the last-page index 2 checked in
            // onPageSelected.
            return 3;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Skip the walkthrough once it has been completed
            if(ContactDatabase.isWalkEnabled(getApplicationContext())) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }else {
                setContentView(R.layout.activity_walkthrough);
                pagerAdapter = new WalkthroughPagerAdapter(getSupportFragmentManager());
                viewPager = (ViewPager) findViewById(R.id.viewPagerWalkthrough);
                viewPager.setAdapter(pagerAdapter);
                indicator = (CircleIndicator) findViewById(R.id.indicator);
                indicator.setViewPager(viewPager);
                viewPager.setOnPageChangeListener(this);
                findViewById(R.id.buttonGetStarted).setOnClickListener(this);
                findViewById(R.id.viewClose).setOnClickListener(this);
            }

        }catch (Exception ex){
            // Any exception during setup is only logged, so the activity stays open with whatever
            // was wired before the failure.
            Logger.logException("FAKETIME:Main", ex.getMessage(), ex);
        }
    }


}
