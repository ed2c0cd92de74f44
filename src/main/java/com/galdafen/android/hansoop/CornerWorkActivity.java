/*
 * Hosts CornerWorkFragment. newIntent packs a corner id, work date, work result id and work plan
 * array into extras, and createFragment reads the same extras back and passes them to
 * CornerWorkFragment.newInstance.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class CornerWorkActivity extends SingleFragmentActivity {
    public static final String EXTRA_CORNER_ID = "com.galdafen.android.hansoop.corner_id";
    public static final String EXTRA_WORK_DATE= "com.galdafen.android.hansoop.work_date";
    public static final String EXTRA_WORK_RESULT_ID= "com.galdafen.android.hansoop.work_result_id";
    public static final String EXTRA_WORK_PLANS = "com.galdafen.android.hansoop.work_plans";

    public static Intent newIntent(Context packageContext, String cornerId, String workDate, String workResultId, String[] workPlans){
        Intent intent = new Intent(packageContext,CornerWorkActivity.class);

        intent.putExtra(EXTRA_CORNER_ID, cornerId);
        intent.putExtra(EXTRA_WORK_DATE, workDate);
        intent.putExtra(EXTRA_WORK_RESULT_ID, workResultId);
        intent.putExtra(EXTRA_WORK_PLANS, workPlans);

        return intent;
    }

    @Override
    protected Fragment createFragment(){
        // getSerializableExtra works for these values because String and String[] are
        // Serializable; a missing extra yields null.
        String cornerId = (String) getIntent().getSerializableExtra(EXTRA_CORNER_ID);
        String workDate = (String) getIntent().getSerializableExtra(EXTRA_WORK_DATE);
        String workResultId = (String) getIntent().getSerializableExtra(EXTRA_WORK_RESULT_ID);
        String[] workPlans = (String[]) getIntent().getSerializableExtra(EXTRA_WORK_PLANS);

        return CornerWorkFragment.newInstance(cornerId, workDate, workResultId, workPlans);
    }
}
