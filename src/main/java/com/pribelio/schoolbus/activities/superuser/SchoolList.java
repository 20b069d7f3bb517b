/*
 * Shows a super-user screen whose tab strip and swipeable pager hold a single "School List"
 * fragment page. Both the toolbar's up arrow and the back button start SuperUserActivity and close
 * this screen.
 */
package com.pribelio.schoolbus.activities.superuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.adapter.ViewPagerAdapter;
import com.pribelio.schoolbus.fragments.superuser.SchoolListMangeFragment;

public class SchoolList extends AppCompatActivity {

    private TabLayout schoolTabLayout;
    private ViewPager schoolViewPager;

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_schools);
        this.setTitle("Super User");

        actionBar = getSupportActionBar();
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        schoolTabLayout = findViewById(R.id.schoolTabs);
        schoolViewPager = findViewById(R.id.schoolViewpager);
        // The pager must have its adapter before setupWithViewPager, because the tabs are built
        // from the adapter's pages and titles.
        setupViewPager(schoolViewPager);
        schoolTabLayout.setupWithViewPager(schoolViewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The title string passed here becomes the label of the only tab.
        adapter.addFragment(new SchoolListMangeFragment(), "School List");
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                gotToMainActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a fresh SuperUserActivity and finishes this one, so this screen does not stay on the
     * back stack.
     */
    private void gotToMainActivity() {
        final Intent intent = new Intent(SchoolList.this, SuperUserActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        gotToMainActivity();
        finish();
    }
}
