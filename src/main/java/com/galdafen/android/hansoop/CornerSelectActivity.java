/*
 * Hosts CornerSelectFragment in a single-fragment screen. newIntent packs the corner id and
 * schedule type into extras, and createFragment reads them back under the same keys to build the
 * fragment.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.UUID;

public class CornerSelectActivity extends SingleFragmentActivity {
    public static final String EXTRA_CORNER_ID = "com.galdafen.android.hansoop.corner_id";
    public static final String EXTRA_SCHEDULE_TYPE_ID = "com.galdafen.android.hansoop.schedule_type_id";

    /**
     * cornerId may be null: then no agent is preselected. CornerSelectFragment sets the result.
     */
    public static Intent newIntent(Context packageContext, UUID cornerId, int scheduleTypeId) {
        Intent intent = new Intent(packageContext, CornerSelectActivity.class);
        intent.putExtra(EXTRA_CORNER_ID, cornerId);
        intent.putExtra(EXTRA_SCHEDULE_TYPE_ID, scheduleTypeId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Gives null when no corner was passed, matching newIntent's null cornerId.
        UUID cornerId = (UUID) getIntent().getSerializableExtra(EXTRA_CORNER_ID);
        // A missing type id reads as 0.
        int scheduleTypeId = getIntent().getIntExtra(EXTRA_SCHEDULE_TYPE_ID, 0);

        return CornerSelectFragment.newInstance(cornerId, scheduleTypeId);
    }
}
