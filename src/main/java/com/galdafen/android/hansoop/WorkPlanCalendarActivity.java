/*
 * Hosts the work plan calendar fragment. newIntent packs the corner nid, year-month, plan nid and
 * plan dates into extras, and createFragment unpacks them into the fragment's newInstance.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class WorkPlanCalendarActivity extends SingleFragmentActivity {
    public static final String EXTRA_CORNER_NID = "com.galdafen.android.hansoop.corner_nid";
    public static final String EXTRA_YEAR_MONTH = "com.galdafen.android.hansoop.year_month";
    public static final String EXTRA_PLAN_NID = "com.galdafen.android.hansoop.plan_nid";
    public static final String EXTRA_PLAN_DATES = "com.galdafen.android.hansoop.plan_dates";

    /**
     * yearMonth is stored as an int extra and planDates as a String array extra; both nid values
     * and planDates may be null.
     */
    public static Intent newIntent(Context packageContext, String cornerNid, int yearMonth, String planNid, String[] planDates) {
        Intent intent = new Intent(packageContext, WorkPlanCalendarActivity.class);
        intent.putExtra(EXTRA_CORNER_NID, cornerNid);
        intent.putExtra(EXTRA_YEAR_MONTH, yearMonth);
        intent.putExtra(EXTRA_PLAN_NID, planNid);
        intent.putExtra(EXTRA_PLAN_DATES, planDates);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        String cornerNid = (String) getIntent().getSerializableExtra(EXTRA_CORNER_NID);
        // An int extra comes back boxed as an Integer, and String and String[] are Serializable,
        // so each cast matches the type newIntent stored.
        Integer yearMonth = (Integer) getIntent().getSerializableExtra(EXTRA_YEAR_MONTH);
        String planNid = (String) getIntent().getSerializableExtra(EXTRA_PLAN_NID);
        String[] planDates = (String[]) getIntent().getSerializableExtra(EXTRA_PLAN_DATES);

        return WorkPlanCalendarFragment.newInstance(cornerNid, yearMonth, planNid, planDates);
    }
}
