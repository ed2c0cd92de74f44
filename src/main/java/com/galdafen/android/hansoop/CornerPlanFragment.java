/*
 * Shows the corners scheduled for one selected day, together with the work results recorded that
 * day. A past day lists only the results of that day. Today lists the planned or daily corners not
 * yet done, followed by the completed ones. A future day lists every corner and marks the planned
 * ones. processDateUpdated decides whether the month must be fetched again. If so, fetchWorkPlan
 * parses and merges the plan records, stores them in MasterData and can chain fetchWorkResult.
 * Each path ends in updateCornerInfos, which rebuilds mCornerInfos from MasterData's cached
 * records, and updateUI, which filters those rows by the chosen agent into a new adapter. Tapping
 * a row opens either the plan calendar or the work screen.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdafen.android.hansoop.schedule.Schedule;
import com.galdafen.android.hansoop.schedule.ScheduleAtom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CornerPlanFragment extends Fragment{
    private static final int DATE_START_OFFSET = -2;
    /**
     * Request code given to the date picker dialog as its target request, so the picked date comes
     * back through onActivityResult.
     */
    private static final int REQUEST_DATE = 1;
    private static final String DIALOG_DATE = "DialogDate";
    /**
     * Request code for WorkPlanCalendarActivity; a RESULT_OK answer refetches the plans with
     * follow-up flag "0".
     */
    private static final int REQUEST_PLAN = 2;

    private LinearLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressMessage;

    /**
     * Selected day. It decides which list is built and which year-month is fetched, and the row
     * click handlers also read it.
     */
    private Date mDate;
    private Button mDateButton;
    private Date[] mDateSpinnerDates;

    private RecyclerView mCornerRecyclerView;
    private CornerAdapter mAdapter;
    private MasterCorner mCorner;
    /**
     * Rows for mDate before the agent filter. It stays null until updateCornerInfos has found both
     * plans and results cached.
     */
    private WorkCornerInfo[] mCornerInfos;
    private Spinner mDateSpinner, mAgentSpinner;
    /**
     * Agent used to filter rows in updateUI. Null means no filter, which happens when the spinner
     * entry has a null id or before any selection.
     */
    private MasterBase mAgentSelected;

    /**
     * The anchor date is stored under the same key that onCreate reads back.
     */
    public static CornerPlanFragment newInstance(Date anchorDate) {
        Bundle args = new Bundle();
        args.putSerializable("com.galdafen.android.hansoop.plan_date_id", anchorDate);

        CornerPlanFragment fragment = new CornerPlanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle b = this.getArguments();
        mDate = (Date) b.getSerializable("com.galdafen.android.hansoop.plan_date_id");
        // The date goes through FileUtils.getNoTimeDate before any use, because the exact
        // compareTo checks later require mDate and the stored dates to agree to the millisecond.
        mDate = FileUtils.getNoTimeDate(mDate);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment becomes visible, including on return from
        // CornerWorkActivity. processDateUpdated returns early only when the date and the stored
        // month date are unchanged and an adapter is already set.
        processDateUpdated(mDate);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.corner_plan, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Manual refresh: flag "1" makes fetchWorkPlan also fetch the results once the plans
            // are stored, for the month of mDate.
            case R.id.update_info:
                MasterData masterData = MasterData.get(getActivity());
                String cookie = masterData.getCookie();
                String userId = masterData.getUserID();
                String yearMonth = FileUtils.getYearMonthString(mDate);

                // The parameter order is cookie, user id, year-month, follow-up flag;
                // fetchWorkPlan only works with exactly four values.
                new fetchWorkPlan().execute(new String[] {cookie, userId, yearMonth, "1"});
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.corner_plan_fragment, container, false);
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        // This title is provisional; updateCornerInfos replaces it with the past, today or future
        // title once the records are loaded.
        actionBar.setTitle("작업결과/예정일");
        actionBar.setSubtitle("");

        mCornerRecyclerView = (RecyclerView) view.findViewById(R.id.corner_recycler_view);
        mCornerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mCornerRecyclerView.addItemDecoration(itemDecoration);

        MasterData masterData = MasterData.get(getActivity());

        mAgentSpinner = (Spinner) view.findViewById(R.id.spinner_agent);
        // Entries whose getId() is null clear the agent filter when selected, as handled by the
        // listener below.
        MasterBase[] agentList = masterData.getAgentList(true);
        ArrayAdapter<MasterBase> agentAdapter = new ArrayAdapter<MasterBase>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, agentList);
        mAgentSpinner.setAdapter(agentAdapter);
        // Spinner also reports its initial selection, so this runs once after layout. updateUI
        // then simply does nothing until mCornerInfos exists.
        mAgentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MasterBase b = (MasterBase) parent.getItemAtPosition(position);
                if (b.getId() != null) {
                    mAgentSelected = b;
                }
                else {
                    mAgentSelected = null;
                }
                // A change of agent only filters the rows already built; nothing is fetched.
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mDateButton = (Button) view.findViewById(R.id.button_plan_date);
        mDateButton.setText(FileUtils.getDateWeekString(mDate));
        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                DatePickerFragment dateDialog = DatePickerFragment.newInstance(mDate);
                // Setting the target fragment lets the dialog's result arrive in onActivityResult
                // under REQUEST_DATE.
                dateDialog.setTargetFragment(CornerPlanFragment.this, REQUEST_DATE);
                dateDialog.show(fm, DIALOG_DATE);
            }
        });

        mProgressLayout = (LinearLayout) view.findViewById(R.id.progressBar_container);
        // Hidden until a fetch task's onPreExecute shows it; each task path hides it again in
        // onPostExecute.
        mProgressLayout.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressMessage = (TextView) view.findViewById(R.id.progressBarText);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_DATE) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Date date = (Date) intent.getSerializableExtra(DatePickerFragment.EXTRA_DATE);

                // The button shows the new date first; processDateUpdated may then fetch or only
                // rebuild the list.
                mDateButton.setText(FileUtils.getDateWeekString(date));

                processDateUpdated(date);
            }
        }
        else if (requestCode == REQUEST_PLAN) {
            // After a plan edit only the plans are refetched. Flag "0" makes fetchWorkPlan rebuild
            // the list from the cached results without fetching results.
            if (resultCode == Activity.RESULT_OK) {
                MasterData masterData = MasterData.get(getActivity());
                String cookie = masterData.getCookie();
                String userId = masterData.getUserID();
                String yearMonth = FileUtils.getYearMonthString(mDate);

                new fetchWorkPlan().execute(new String[] {cookie, userId, yearMonth, "0"});
            }
        }
    }

    /**
     * Returns -1 when mDate falls before today, 0 on the same day and 1 after. It compares year,
     * then month, then day of month, so the time of day is ignored. Example: day 3 against today's
     * day 15 of the same month and year gives -1. A null mDate gives 0.
     */
    private int isPastOrTodayOrFuture() {
        int result = 0;
        if (mDate != null) {
            Date today = new Date();
            Calendar cal = Calendar.getInstance(Locale.KOREAN);
            cal.setTime(today);
            Calendar calMDate = Calendar.getInstance(Locale.KOREAN);
            calMDate.setTime(mDate);
            if (calMDate.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                if (calMDate.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                    if (calMDate.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                        result = 0;
                    }
                    else if (calMDate.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)) {
                        result = -1;
                    }
                    else {
                        result = 1;
                    }
                }
                else if (calMDate.get(Calendar.MONTH) < cal.get(Calendar.MONTH)) {
                    result = -1;
                }
                else
                    result = 1;
            }
            else if (calMDate.get(Calendar.YEAR) < cal.get(Calendar.YEAR)) {
                result = -1;
            }
            else
                result = 1;
        }

        return result;
    }

    /**
     * Shared entry point for onStart and the date picker. It stores the new date in both mDate and
     * MasterData, then either refetches the month or rebuilds from cached records.
     */
    private void processDateUpdated(Date date) {
        Date newDate = date;

        if (newDate == null) {
            // A null date falls back to today with the time removed.
            newDate = FileUtils.getNoTimeDate(new Date());
        }
        MasterData masterData = MasterData.get(getActivity());
        // Date last passed to setYearMonthDate; only its year and month are used below to decide
        // whether the month changed.
        Date latestDate = masterData.getYearMonthDate();
        // Nothing is fetched or rebuilt when the date has not changed, also matches the
        // year-month date stored in MasterData and the list is shown already. This lets onStart
        // call in again without a refetch; a new view gets its list from the cached records.
        if (mDate != null && newDate.compareTo(mDate) == 0 &&
            latestDate != null && newDate.compareTo(latestDate) == 0 &&
            mCornerRecyclerView.getAdapter() != null) {
            return;
        }

        // shouldFetchWorkResult means the month changed or nothing is stored yet. isNewer means
        // the new date lies in a later month than the stored one.
        boolean shouldFetchWorkResult = false, isNewer = false;

        if (latestDate == null) {
            shouldFetchWorkResult = true;
        }
        else {
            Calendar cal = Calendar.getInstance(Locale.KOREAN);
            cal.setTime(latestDate);
            // The year and the month are compared together, so the same month of another year
            // counts as another month.
            int latestMonth = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
            cal.setTime(newDate);
            // Example: month index 11 of year Y gives 12Y+11, and month 0 of year Y+1 gives
            // 12Y+12, so the change of year counts as a month change.
            int newMonth = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
            if (newMonth != latestMonth) {
                shouldFetchWorkResult = true;
                // isNewer is set only when the month differs and the new date is after the stored
                // one.
                if (newDate.after(latestDate)) {
                    isNewer = true;
                }
            }
        }

        // Both are updated before any fetch, because the fetch tasks and updateCornerInfos read
        // mDate and the stored month.
        mDate = newDate;
        masterData.setYearMonthDate(mDate);

        String cookie = masterData.getCookie();
        String userId = masterData.getUserID();

        // A fetch happens when nothing was stored, or when moving to an earlier month. Moving to a
        // later month or staying in the same month goes to the else branch.
        if (shouldFetchWorkResult == true && isNewer == false) {
            // 작업계획을 다시 받아오고 그걸 업데이트한 후 updateCornerInfos 호출한다.
            masterData.resetWorkRecords();
            String yearMonth = FileUtils.getYearMonthString(mDate);
            // Flag "1" chains fetchWorkResult after the plans are stored, so the list is rebuilt
            // only once both kinds of record are present.
            new fetchWorkPlan().execute(new String[] {cookie, userId, yearMonth, "1"});
        }
        else {
            // When plans or results are not cached, updateCornerInfos returns without changes, and
            // updateUI shows the previous mCornerInfos, if any.
            updateCornerInfos();
            updateUI();
        }
    }

    /**
     * Builds the to-do rows for one day. For each corner in MasterData it takes the first plan
     * record with that corner's nid and keeps that record's dates in the selected month. A corner
     * with a plan on the exact day becomes a planned row. Any other corner is added as an
     * unplanned row only if it has a DAILY or DAILY_OUTSOURCING frequency atom, or whenever
     * shouldFilterOutFreqAtoms is false. Example: plan days 5 and 20, selected day 20 gives a
     * planned row showing both dates; selected day 6 gives an unplanned row only under those
     * conditions.
     */
    private WorkCornerInfo[] getToDoList(Date date, WorkPlanRecord[] workPlanRecords, boolean shouldFilterOutFreqAtoms) {
        ArrayList<WorkCornerInfo> newList = new ArrayList<>();
        MasterData masterData = MasterData.get(getActivity());
        ArrayList<MasterCorner> corners = masterData.getCorners();
        Calendar calForDate = Calendar.getInstance(Locale.KOREAN);
        Calendar calForPlans = Calendar.getInstance(Locale.KOREAN);
        calForDate.setTime(date);
        int selectedYear = calForDate.get(Calendar.YEAR);
        int selectedMonth = calForDate.get(Calendar.MONTH);
        int selectedDay = calForDate.get(Calendar.DAY_OF_MONTH);

        for (MasterCorner corner : corners) {
            Date[] planDates;
            ArrayList<Date> scheduledDates = new ArrayList<>();
            WorkPlanRecord planRecord = null;
            // Only the first match is used. fetchWorkPlan merges all months of a corner into one
            // record, so that record holds every date fetched for the corner.
            for (WorkPlanRecord pr : workPlanRecords) {
                if (pr.getCornerNid().equals(corner.getNodeId())) {
                    planRecord = pr;
                    break;
                }
            }
            boolean isSelectedDateScheduled = false;
            if (planRecord != null) {
                planDates = planRecord.getDates();
                for (Date planDate : planDates) {
                    calForPlans.setTime(planDate);
                    Log.i("year", Integer.toString(calForPlans.get(Calendar.YEAR)));
                    Log.i("month", Integer.toString(calForPlans.get(Calendar.MONTH)));
                    // Dates outside the selected year and month are dropped, and the day match is
                    // tested only inside that month.
                    if (calForPlans.get(Calendar.YEAR) == selectedYear && calForPlans.get(Calendar.MONTH) == selectedMonth) {
                        scheduledDates.add(planDate);
                        if (calForPlans.get(Calendar.DAY_OF_MONTH) == selectedDay) {
                            isSelectedDateScheduled = true;
                        }
                    }
                }
            }
            if (isSelectedDateScheduled == true) {
                WorkCornerInfo info = new WorkCornerInfo(corner);
                // In this branch the list always holds at least the selected day.
                if (scheduledDates.size() > 0) {
                    info.setPlanDates(scheduledDates.toArray(new Date[]{}));
                }
                info.setPlannedWork(true);
                newList.add(info);
            }
            else {
                boolean hasFrequentWork = false;
                for (ScheduleAtom sa : corner.getSchedule().getFrequencyAtoms()) {
                    if (sa.getScheduleType() == Schedule.ScheduleType.DAILY || sa.getScheduleType() == Schedule.ScheduleType.DAILY_OUTSOURCING) {
                        hasFrequentWork = true;
                        break;
                    }
                }
                // With the filter on (today), unplanned non-daily corners are left out. With it
                // off (future days), every corner appears.
                if (hasFrequentWork == true || shouldFilterOutFreqAtoms == false) {
                    WorkCornerInfo info = new WorkCornerInfo(corner);
                    if (scheduledDates.size() > 0) {
                        info.setPlanDates(scheduledDates.toArray(new Date[]{}));
                    }
                    info.setPlannedWork(false);
                    newList.add(info);
                }
            }
        }
        return newList.toArray(new WorkCornerInfo[]{});
    }

    /**
     * Makes one row per result record dated exactly on the given date, with the record attached.
     * Records whose corner is not in MasterData are skipped. Two results for the same corner on
     * that day give two rows.
     */
    private WorkCornerInfo[] getWorkCornerInfosOfDate(WorkResultRecord[] workResults, Date date) {
        ArrayList<WorkCornerInfo> list = new ArrayList<>();
        MasterData masterData = MasterData.get(getActivity());
        for (WorkResultRecord wr : workResults) {
            if (wr.getDate().compareTo(date) == 0) {
                MasterCorner corner = masterData.getCornerByNodeId(wr.getCornerNid());
                if (corner != null) {
                    WorkCornerInfo cornerInfo = new WorkCornerInfo(corner);
                    cornerInfo.setWorkResultRecord(wr);
                    list.add(cornerInfo);
                }
            }
        }

        return list.toArray(new WorkCornerInfo[]{});
    }

    /**
     * Rebuilds mCornerInfos and the action bar title from MasterData's cached plans and results,
     * according to whether mDate is past, today or future.
     */
    private void updateCornerInfos() {
        MasterData masterData = MasterData.get(getActivity());
        WorkPlanRecord[] wprs = masterData.getWorkPlans();
        WorkResultRecord[] wrrs = masterData.getWorkResults();

        if (wprs == null || wrrs == null || getActivity() == null) {
            // The list and the action bar title stay unchanged until both plans and results have
            // been loaded, and once the fragment has left its activity.
            return;
        }
        String title = "";
        switch (isPastOrTodayOrFuture()) {
            case -1:
                mCornerInfos = getWorkCornerInfosOfDate(wrrs, mDate);
                title = "작업결과";
                break;
            case 0:
            {
                // Today's list: to-do rows come first, except corners that already have a result
                // today, and then the result rows follow. Example: to-do A, B, C with a result for
                // B gives A, C, B, where B carries its result.
                WorkCornerInfo[] todoList = getToDoList(mDate, wprs, true);
                WorkCornerInfo[] completedList = getWorkCornerInfosOfDate(wrrs, mDate);
                ArrayList<WorkCornerInfo> newList = new ArrayList<>();
                for (WorkCornerInfo wci : todoList) {
                    boolean isIn = false;
                    for (WorkCornerInfo completedInfo : completedList) {
                        String todoNid = wci.getCorner().getNodeId();
                        String compNid = completedInfo.getCorner().getNodeId();
                        if (compNid.equals(todoNid)) {
                            isIn = true;
                            break;
                        }
                    }
                    if (isIn == false) {
                        newList.add(wci);
                    }
                }
                for (WorkCornerInfo completedInfo : completedList) {
                    newList.add(completedInfo);
                }
                mCornerInfos = newList.toArray(new WorkCornerInfo[]{});
                title = "작업결과/예정일";
            }
            break;
            case 1:
                // Future: every corner is listed, and those planned on mDate are flagged as
                // planned.
                mCornerInfos = getToDoList(mDate, wprs, false);
                title = "작업예정일";
                break;
        }

        // getActivity() was checked above, so the cast is reached only while the fragment is
        // attached.
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setSubtitle("");
    }

    /**
     * Merges results and plan dates into mCornerInfos in place. If no rows exist yet, it first
     * creates one row per master corner.
     */
    private void updateData(WorkResultRecord[] workResultRecords, WorkPlanRecord[] workPlanRecords) {
        if (mCornerInfos == null) {
            ArrayList<MasterCorner> corners = MasterData.get(getActivity()).getCorners();
            mCornerInfos = new WorkCornerInfo[corners.size()];
            for (int i = 0; i < corners.size(); i++) {
                mCornerInfos[i] = new WorkCornerInfo(corners.get(i));
            }
        }

        // Update work results
        if (workResultRecords != null) {
            // First, have to reset previous records if any
            for (WorkCornerInfo info : mCornerInfos) {
                // Every row's result is cleared first, so a corner absent from the new records
                // shows no stale result.
                info.resetWorkResultRecord();
            }
            for (WorkResultRecord workResultRecord : workResultRecords) {
                WorkCornerInfo workCornerInfo = null;
                // Each record attaches to the first row with the same corner nid. A later record
                // for the same corner replaces an earlier one.
                for (WorkCornerInfo info : mCornerInfos) {
                    if (info.getCorner().getNodeId().equals(workResultRecord.getCornerNid())) {
                        workCornerInfo = info;
                        break;
                    }
                }
                if (workCornerInfo != null) {
                    // mDate must be set here, since its toString is called.
                    Log.i("date", workResultRecord.getDate().toString() + ", " + mDate.toString());
                    workCornerInfo.setWorkResultRecord(workResultRecord);
                }
            }
        }

        // Update work plans
        if (workPlanRecords != null) {
            Calendar cal = Calendar.getInstance(Locale.KOREAN);
            cal.setTime(mDate);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);

            for (WorkCornerInfo info : mCornerInfos) {
                // Plan dates are cleared on every row. A row with no matching record keeps them
                // cleared.
                info.resetPlanDates();

                ArrayList<WorkPlanRecord> cornerPlanRecords = new ArrayList<>();
                String nid = info.getCorner().getNodeId();
                for (WorkPlanRecord wpr : workPlanRecords) {
                    if (wpr.getCornerNid().equals(nid)) {
                        cornerPlanRecords.add(wpr);
                    }
                }

                if (cornerPlanRecords.size() > 0) {
                    ArrayList<Date> cornerPlanDates = new ArrayList<>();
                    for (WorkPlanRecord wpr : cornerPlanRecords) {
                        for (Date planDate : wpr.getDates()) {
                            cal.setTime(planDate);
                            // Keep only dates in the same year and month as mDate
                            if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month) {
                                cornerPlanDates.add(planDate);
                            }
                        }
                    }

                    // The array can be empty when the corner has records but none in mDate's
                    // month.
                    info.setPlanDates(cornerPlanDates.toArray(new Date[cornerPlanDates.size()]));
                }
            }
        }
    }

    /**
     * Builds a fresh adapter on each call instead of notifying the old one. With an agent chosen,
     * it keeps only rows whose corner agent id equals the chosen id, so corners without an agent
     * are hidden. A null mCornerInfos leaves the list unchanged.
     */
    private void updateUI() {
        if (mCornerInfos != null) {
            if (mAgentSelected != null) {
                ArrayList<WorkCornerInfo> selectedList = new ArrayList<>();
                for (WorkCornerInfo wci : mCornerInfos) {
                    if (wci.getCorner().getAgent() != null
                            && wci.getCorner().getAgent().getId().equals(mAgentSelected.getId())) {
                        selectedList.add(wci);
                    }
                }
                mAdapter = new CornerAdapter(selectedList.toArray(new WorkCornerInfo[]{}));
            }
            else {
                mAdapter = new CornerAdapter(mCornerInfos);
            }
            mCornerRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * One list row. bind stores the row's WorkCornerInfo, which onClick reads to choose the screen
     * to open.
     */
    private class CornerHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private WorkCornerInfo mCornerInfo;
        private TextView mTitleTextView, mDescriptionTextView, mUpperRightTextView, mLowerRightTextView;

        public CornerHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.list_item_corner_info, container, false));
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            mTitleTextView = (TextView) itemView.findViewById(R.id.corner_title);
            mDescriptionTextView = (TextView) itemView.findViewById(R.id.corner_description);
            mUpperRightTextView = (TextView) itemView.findViewById(R.id.corner_info_top);
            mLowerRightTextView = (TextView) itemView.findViewById(R.id.corner_info_bottom);
        }

        @Override
        public void onClick(View view) {
            // Whether a result nid exists decides the target: the plan calendar when it is absent,
            // the work screen when it is present.
            String previousWorkResultNid = null;
            if (mCornerInfo.getWorkResultRecord() != null) {
                previousWorkResultNid = mCornerInfo.getWorkResultRecord().getWorkResultNid();
            }
            String[] planDateStringArray = null;
            Date[] planDates = mCornerInfo.getPlanDates();
            // Plan dates are formatted as year-month-day strings and passed to either activity.
            // They stay null when the row has none.
            if (planDates != null && planDates.length > 0) {
                ArrayList<String> planDateStrings = new ArrayList<>();
                for (Date date : planDates) {
                    planDateStrings.add(FileUtils.getYearMonthDayString(date));
                }
                planDateStringArray = planDateStrings.toArray(new String[planDateStrings.size()]);
            }

            if (previousWorkResultNid == null) {
                // 작업 계획 작성하자
                Calendar cal = Calendar.getInstance(Locale.KOREAN);
                cal.setTime(mDate);
                // Calendar.MONTH counts from 0, so 1 is added. Month index 2 of year Y gives
                // Y*100+3, written as YYYY03.
                int yearMonth = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
                Intent intent = WorkPlanCalendarActivity.newIntent(getActivity(), mCornerInfo.getCorner().getNodeId(),
                        yearMonth, null, planDateStringArray);
                // Started for a result, so a RESULT_OK answer reaches onActivityResult under
                // REQUEST_PLAN and refetches the plans.
                startActivityForResult(intent, REQUEST_PLAN);
            }
            else {
                Intent intent = CornerWorkActivity.newIntent(getActivity(), mCornerInfo.getCorner().getNodeId(),
                        FileUtils.getYearMonthDayString(mDate), previousWorkResultNid, planDateStringArray);
                // Started without a result; on return, onStart calls processDateUpdated again.
                startActivity(intent);
            }
        }

        /**
         * Fills the row. The colour order is: a result gives the dimmed colour, otherwise a
         * planned row gives the tint colour, otherwise the normal colour. Title and description
         * share that colour.
         */
        public void bind(WorkCornerInfo workCornerInfo) {
            mCornerInfo = workCornerInfo;
            MasterCorner corner = workCornerInfo.getCorner();
            WorkResultRecord record = workCornerInfo.getWorkResultRecord();

            // Cell color
            int titleTextColor = getResources().getColor(R.color.text_normal);
            // Corner.title
            if (record != null) {
                titleTextColor = getResources().getColor(R.color.text_dimm);
            }
            else if (workCornerInfo.isPlannedWork() == true) {
                titleTextColor = getResources().getColor(R.color.text_tint);
            }

            String str = corner.getTitle();
            mTitleTextView.setText(str);
            mTitleTextView.setTextColor(titleTextColor);

            // Corner.agent.title + "/" + Corner.organization.title
            str = "";
            // The description reads agent title, then "/organisation", then ", schedule
            // description". With no agent but an organisation, it starts with "/".
            if (corner.getAgent() != null) {
                str = corner.getAgent().getTitle();
            }
            if (corner.getOrganization() != null) {
                str += "/" + corner.getOrganization().getTitle();
            }
            // Corner.schedule_description
            str += ", " + corner.getScheduleDescription();
            mDescriptionTextView.setText(str);
            mDescriptionTextView.setTextColor(titleTextColor);

            // WorkResultRecord.photo_count + WorkResultRecord.schedule_type
            str = "";
            // With a result, the upper text shows the done label with the photo count. str is then
            // reused for the lower text, starting with "type, serial" when both are set.
            if (record != null) {
                str = String.format("완료(" + Integer.toString(record.getPhotoCount()) + ")");
                mUpperRightTextView.setText(str);
                str = "";

                if (record.getScheduleType() != null && record.getSerial() != null) {
                    str = String.format(record.getScheduleType() + ", " + record.getSerial());
                }
            }
            else {
                // With no result, the upper text is set to the empty string, so a recycled holder
                // does not keep a previous row's label.
                mUpperRightTextView.setText(str);
            }
            // WorkCornerInfo.planDates
            Date[] planDates = workCornerInfo.getPlanDates();
            if (planDates != null && planDates.length > 0) {
                // Each plan date goes on its own line after any type and serial. Example: type and
                // serial plus two plan dates give three lines.
                for (Date date : planDates) {
                    if (str.length() > 0) { str += "\n"; }
                    str += FileUtils.getDateWeekString(date);
                }
                mLowerRightTextView.setText(str);
            }
            else {
                // Setting str here too clears lower text left over from a recycled row.
                mLowerRightTextView.setText(str);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long click unconsumed.
            return false;
        }
    }

    /**
     * Adapter over a fixed array; updateUI replaces the adapter instead of changing this array.
     */
    private class CornerAdapter extends RecyclerView.Adapter<CornerHolder> {
        private WorkCornerInfo[] mCorners;

        public CornerAdapter(WorkCornerInfo[] corners) {
            mCorners = corners;
        }

        @Override
        public CornerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new CornerHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(CornerHolder holder, int position) {
            WorkCornerInfo corner = mCorners[position];
            holder.bind(corner);
        }

        @Override
        public int getItemCount() {
            // A null array gives an empty list instead of failing.
            if (mCorners != null) {
                return mCorners.length;
            }
            return 0;
        }
    }

    /**
     * Fetches the work results for the month of a given day string, parses them into
     * WorkResultRecords and stores them in MasterData. It then rebuilds the list.
     */
    private class fetchWorkResult extends AsyncTask<String, Integer, WorkResultRecord[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressMessage.setText("작업결과 불러오기");
        }

        @Override
        protected WorkResultRecord[] doInBackground(String... params) {
            // Expects exactly cookie, user id and day string; any other count returns null.
            if (params.length == 3) {
                String cookie = params[0];
                String userId = params[1];
                String dateString = params[2];

                // The CSRF token is obtained from the cookie before the request that needs it.
                String xCsrfToken = (new HansoopServer()).getXCSRFToken(cookie);
                HansoopServer server = new HansoopServer();
                Date workDate = FileUtils.getDateFromCleanEventDateString(dateString);
                String result = server.fetchWorkResultOfMonthMobile(xCsrfToken, cookie, userId, workDate);

                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<WorkResultRecord> recordArrayList = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Entries without a corner nid are logged and skipped. A missing key among
                        // the others throws, which aborts the whole parse and returns null.
                        if (!obj.has("corner-nid")) {
                            Log.e("response", obj.toString());
                            continue;
                        }

                        String cornerNid = obj.getString("corner-nid");
                        String previousWorkDateString = obj.getString("work-date");
                        String workResultNid = obj.getString("nid");
                        String serial = obj.getString("serial");
                        String cleanType = obj.getString("clean-type");

                        int photoCount = 0;
                        // The photo count is the length of this array, or 0 when the key is
                        // absent.
                        if (obj.has("wrok-image")) {
                            JSONArray imageArray = obj.getJSONArray("wrok-image");
                            photoCount = imageArray.length();
                        }
                        else {
                            Log.e("response", "no work images");
                        }

                        WorkResultRecord record = new WorkResultRecord();
                        record.setCornerNid(cornerNid);
                        record.setDate(FileUtils.getDateFromCleanEventDateString(previousWorkDateString));
                        record.setWorkResultNid(workResultNid);
                        record.setPhotoCount(photoCount);
                        record.setSerial(serial);
                        record.setScheduleType(cleanType);

                        recordArrayList.add(record);
                    }

                    return recordArrayList.toArray(new WorkResultRecord[recordArrayList.size()]);
                }
                catch (Exception e) {
                    // On any failure, null is returned. onPostExecute then keeps the cached
                    // results but still rebuilds the list.
                    Log.e("response", e.toString());
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(WorkResultRecord[] result) {
            // The results are stored before updateCornerInfos, which reads them back from
            // MasterData.
            if (result != null) {
                MasterData masterData = MasterData.get(getActivity());
                masterData.updateWorkResults(result);
            }
            // 이제 mCornerInfos 업데이트하고 체크만 확인
            updateCornerInfos();
            updateUI();
            // The progress shown by the chained fetchWorkPlan is hidden here.
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches a person's work plans for a year-month and folds them into one WorkPlanRecord per
     * corner. The fourth parameter selects the follow-up: a nonzero value chains fetchWorkResult,
     * and 0 only rebuilds the list.
     */
    private class fetchWorkPlan extends AsyncTask<String, Integer, ApiResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressMessage.setText("작업계획 불러오기");
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // Any other parameter count returns null, and onPostExecute then only hides the
            // progress layout.
            if (params.length == 4) {
                String cookie = params[0];
                String userId = params[1];
                String yearMonth = params[2];
                // parseInt of the flag; "1" and "0" are the values passed in this class.
                int backgroundTaskToDo = Integer.parseInt(params[3]);

                String xCsrfToken = (new HansoopServer()).getXCSRFToken(cookie);
                HansoopServer server = new HansoopServer();
                ApiResponse response = server.fetchWorkPlanOfPerson(xCsrfToken, cookie, userId, yearMonth);
                // The flag travels inside the response, because onPostExecute runs later on the UI
                // thread and only receives the response.
                response.setPostExecuteFlag(backgroundTaskToDo);

                if (response.isSuccess() == true) {
                    try {
                        String result = response.getResult();

                        JSONArray array = new JSONArray(result);
                        ArrayList<WorkPlanRecord> planRecordList = new ArrayList<>();
                        String latestCornerNid = "";
                        // These hold the corner and year-month of the previous entry, so
                        // consecutive entries for the same corner and month are skipped.
                        String latestPlanDateYearMonth = "";

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            if (!obj.has("corner-nid")) {
                                continue;
                            }

                            String cornerNid = obj.getString("corner-nid");
                            String planDateYearMonth = obj.getString("year-month");

                            if (cornerNid.equals(latestCornerNid) && planDateYearMonth.equals(latestPlanDateYearMonth)) {
                                // 같은 코너, 같은 월이 연속으로 오면 건너뜀
                                continue;
                            }

                            JSONArray planDateArray = obj.getJSONArray("plan-dates");
                            ArrayList<Date> tempDates = new ArrayList<>();
                            for (int j = 0; j < planDateArray.length(); j++) {
                                JSONObject dateObject = planDateArray.getJSONObject(j);
                                String eventDateString = dateObject.getString("value");
                                // Only the first ten characters of each value are parsed as the
                                // date. A shorter value throws, and the whole response is then
                                // marked failed.
                                eventDateString = eventDateString.substring(0, 10);
                                Date planEventDate = FileUtils.getDateFromCleanEventDateString(eventDateString);
                                boolean alreadyIn = false;
                                // Unparseable dates are dropped, and a date already collected from
                                // this entry is not added twice.
                                if (planEventDate != null) {
                                    for (Date date : tempDates) {
                                        if (date.equals(planEventDate)) {
                                            alreadyIn = true;
                                            break;
                                        }
                                    }
                                    if (alreadyIn == false) {
                                        tempDates.add(planEventDate);
                                    }
                                }
                            }
                            // An entry without usable dates adds nothing but still updates the
                            // previous-entry trackers below.
                            if (tempDates.size() > 0) {
                                // add plans to arraylist
                                // skip if a record for this corner and year-month already exists
                                Date planDate = FileUtils.getDateFromYearMonthString(planDateYearMonth);
                                Calendar cal = Calendar.getInstance(Locale.KOREAN);
                                cal.setTime(planDate);
                                int planYear = cal.get(Calendar.YEAR);
                                int planMonth = cal.get(Calendar.MONTH);

                                boolean addRecordAsItIs = true;
                                for (WorkPlanRecord wpr : planRecordList) {
                                    if (wpr.getCornerNid().equals(cornerNid)) {
                                        Calendar calTemp = Calendar.getInstance(Locale.KOREAN);
                                        calTemp.setTime(wpr.getYearMonth());
                                        int wprYear = calTemp.get(Calendar.YEAR);
                                        int wprMonth = calTemp.get(Calendar.MONTH);

                                        // A record for the same corner and month already exists,
                                        // so this whole entry is ignored even when its dates
                                        // differ.
                                        if (wprYear == planYear && wprMonth == planMonth) {
                                            addRecordAsItIs = false;
                                            break;
                                        }
                                    }
                                }
                                if (addRecordAsItIs == true) {
                                    // Otherwise, when the corner already has a record from another
                                    // month, the new dates are merged into that record. Each
                                    // corner therefore ends with one record, keeping the
                                    // year-month of the first entry seen.
                                    WorkPlanRecord previousWorkRecord = null;
                                    for (WorkPlanRecord wpr : planRecordList) {
                                        if (wpr.getCornerNid().equals(cornerNid)) {
                                            previousWorkRecord = wpr;
                                            break;
                                        }
                                    }

                                    WorkPlanRecord record;
                                    if (previousWorkRecord == null) {
                                        record = new WorkPlanRecord(cornerNid, planDate, tempDates.toArray(new Date[]{}));
                                        planRecordList.add(record);
                                    }
                                    else {
                                        // 이전 계획 있음. merge하자
                                        ArrayList<Date> tempDateArrayList = new ArrayList<>();
                                        for (Date tempDate : previousWorkRecord.getDates()) {
                                            tempDateArrayList.add(tempDate);
                                        }
                                        for (Date date : tempDates) {
                                            int insertionIndex = -1;
                                            for (int in = 0; in < tempDateArrayList.size(); in++) {
                                                // Each new date goes before the first existing date
                                                // later than it, or at the end. This keeps the order
                                                // ascending if the earlier dates were already in
                                                // order. Example: existing days 3 and 10 with new
                                                // day 7 give index 1 and the order 3, 7, 10; a new
                                                // day 12 is appended.
                                                if (tempDateArrayList.get(in).compareTo(date) > 0) {
                                                    // date가 더 작으니 insert at in
                                                    insertionIndex = in;
                                                    break;
                                                }
                                            }
                                            if (insertionIndex >= 0) {
                                                tempDateArrayList.add(insertionIndex, date);
                                            }
                                            else {
                                                tempDateArrayList.add(date);
                                            }
                                        }
                                        Date[] sortedDateArray = tempDateArrayList.toArray(new Date[]{});
                                        previousWorkRecord.setDates(sortedDateArray);
                                    }

                                }
                            }
                            // The trackers also advance for entries skipped by the month check
                            // above.
                            latestCornerNid = cornerNid;
                            latestPlanDateYearMonth = planDateYearMonth;
                        }

                        WorkPlanRecord[] resultArray = planRecordList.toArray(new WorkPlanRecord[]{});
                        // The merged records ride in the response and are read back in
                        // onPostExecute.
                        response.setResultObject(resultArray);
                    }
                    catch (Exception e) {
                        Log.e("response", e.toString());
                        // A parse failure marks the response failed, so onPostExecute stores
                        // nothing.
                        response.setSuccess(false);
                        response.setErrorMessage(e.toString());
                    }

                }
                return response;
            }
            // Any parameter count other than four returns null.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            super.onProgressUpdate(values);
            // Any published progress hides the progress layout.
            mProgressLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Plans are stored only on success. A failed or null response leaves the cached plans
            // and the current list as they were, and hides the progress layout.
            if (response != null && response.isSuccess() == true) {
                WorkPlanRecord[] result = (WorkPlanRecord[]) response.getResultObject();
                MasterData masterData = MasterData.get(getActivity());
                // The plans are stored before any follow-up, because updateCornerInfos and the
                // chained task read them from MasterData.
                masterData.updateWorkPlans(result);

                String cookie = masterData.getCookie();
                String userId = masterData.getUserID();
                // The chained fetch gets mDate as a year-month-day string; fetchWorkResult turns
                // it back into a Date and fetches that month's results.
                String dateString = FileUtils.getYearMonthDayString(mDate);

                int postExecuteTask = response.getPostExecuteFlag();
                // With a nonzero flag, the progress stays visible through the chained fetch, and
                // fetchWorkResult's onPostExecute hides it.
                if (postExecuteTask != 0) {
                    new fetchWorkResult().execute(new String[]{cookie, userId, dateString});
                }
                else {
                    // 그냥 cornerInfo만 업데이트 해주면 된다.
                    updateCornerInfos();
                    updateUI();
                    mProgressLayout.setVisibility(View.GONE);
                }
            }
            else {
                mProgressLayout.setVisibility(View.GONE);
            }
        }
    }
}
