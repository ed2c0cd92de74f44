/*
 * Shows one corner's monthly work plan on a calendar, lets the user toggle plan days by tapping
 * them, and sends the set to the server after a confirmation dialog. newInstance packs the corner
 * nid, a yyyymm integer, the plan nid and date strings into arguments, and onCreate unpacks them
 * into fields and the starting mPlanDates list. onCreateView builds the views and then starts
 * fetchPlan, which replaces mPlanDates with the server's dates for that month when any exist. The
 * send_plan menu item checks whether the dates fit the month, asks for confirmation and runs
 * uploadPlan, which closes the host activity on success. mPlanDates is the one list read and
 * written by the day handler, both tasks, the text label and the upload.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are assigned in onCreateView, so the tasks and handlers that touch mProgressLayout,
 * mPlanDatesText and mCalendarView depend on it having run first.
 */
public class WorkPlanCalendarFragment extends Fragment {
    private static final String TAG = "WorkPlanCalendar";
    private static final String ARG_CORNER_NID = "com.galdafen.android.hansoop.corner_nid";
    private static final String ARG_YEAR_MONTH = "com.galdafen.android.hansoop.year_month";
    private static final String ARG_PLAN_DATES = "com.galdafen.android.hansoop.plan_dates";
    private static final String ARG_PLAN_NID = "com.galdafen.android.hansoop.plan_nid";
    private int mYear;
    private int mMonth;
    private String mCornerNid;
    private String mPlanNid;
    private CalendarView mCalendarView;
    private TextView mPlanDatesText;
    /**
     * Plan dates, kept in ascending day order by the day handler; shown as text and as calendar
     * marks, and sent in list order in the upload.
     */
    ArrayList<Date> mPlanDates;
    private LinearLayout mProgressLayout;
    private TextView mProgressMessage;
    private int mOptionSelected;

    public WorkPlanCalendarFragment() {
    }

    /**
     * yearMonth is year*100+month, for example 202003 for March 2020; planDates are strings in the
     * form FileUtils.getDateFromCleanEventDateString parses.
     */
    public static WorkPlanCalendarFragment newInstance(String cornerNid, int yearMonth, String planNid, String[] planDates) {
        Bundle args = new Bundle();
        args.putString(ARG_CORNER_NID, cornerNid);
        args.putInt(ARG_YEAR_MONTH, yearMonth);
        args.putString(ARG_PLAN_NID, planNid);
        args.putStringArray(ARG_PLAN_DATES, planDates);
        WorkPlanCalendarFragment fragment = new WorkPlanCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mCornerNid = getArguments().getString(ARG_CORNER_NID);
        int yearMonth = getArguments().getInt(ARG_YEAR_MONTH);
        // Integer division and remainder split 202003 into year 2020 and month 3.
        mYear = yearMonth/100;
        mMonth = yearMonth%100;
        mPlanNid = getArguments().getString(ARG_PLAN_NID);
        mPlanDates = new ArrayList<>();
        // Dates from the arguments are parsed in order, without the duplicate check that fetchPlan
        // applies to server dates.
        String[] dateStrings = getArguments().getStringArray(ARG_PLAN_DATES);
        if (dateStrings != null) {
            for (String d : dateStrings) {
                Date date = FileUtils.getDateFromCleanEventDateString(d);
                mPlanDates.add(date);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.work_plan_calendar, menu);
    }

    /**
     * Builds the clean_plan body, where each field is an object whose "und" key holds an array of
     * value objects; any JSON exception is logged and the object built so far is returned.
     */
    private JSONObject prepareJSONForCleanPlanUpload(String cornerNid, String yearMonth, Date[] planDates) {
        JSONObject result = new JSONObject();
        try {
            // Title field
            result.put("title", yearMonth+"-01_"+cornerNid);

            // content type
            result.put("type", "clean_plan");

            // Put corner field
            JSONObject fieldCorner = new JSONObject();
            JSONArray arrayFieldCorner = new JSONArray();
            JSONObject jsonValueFieldCorner = new JSONObject();
            // The corner nid goes inside parentheses at the end of the target_id text.
            jsonValueFieldCorner.put("target_id", "... ("+cornerNid+")");
            arrayFieldCorner.put(0, jsonValueFieldCorner);
            fieldCorner.put("und", arrayFieldCorner);
            result.put("field_corner", fieldCorner);

            // Put year month field
            JSONObject fieldYearMonth = new JSONObject();
            JSONArray arrayFieldYearMonth = new JSONArray();
            JSONObject jsonValueFieldYearMonth = new JSONObject();
            JSONObject jsonValueDateFieldYearMonth = new JSONObject();
            jsonValueDateFieldYearMonth.put("date", yearMonth);
            jsonValueFieldYearMonth.put("value", jsonValueDateFieldYearMonth);
            arrayFieldYearMonth.put(0, jsonValueFieldYearMonth);
            fieldYearMonth.put("und", arrayFieldYearMonth);
            result.put("field_year_month", fieldYearMonth);

            // Put plan dates
            JSONObject fieldPlanDays = new JSONObject();
            JSONArray arrayFieldPlanDays = new JSONArray();
            int i = 0;
            // Array positions follow the order of planDates, each day formatted by
            // FileUtils.getYearMonthDayString.
            for (Date d : planDates) {
                JSONObject jsonValueDate = new JSONObject();
                jsonValueDate.put("date", FileUtils.getYearMonthDayString(d));
                JSONObject jsonValueField = new JSONObject();
                jsonValueField.put("value", jsonValueDate);
                arrayFieldPlanDays.put(i, jsonValueField);
                i++;
            }
            fieldPlanDays.put("und", arrayFieldPlanDays);
            result.put("field_plan_days", fieldPlanDays);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any other item returns false without calling super.
        if (id == R.id.send_plan) {
            // month starts as the plan month and switches to the month of the first date found
            // outside the plan month; later outside dates count only if they share that month
            // number.
            int month = this.mMonth;
            Calendar calendar = Calendar.getInstance(Locale.KOREAN);
            int countOtherMonth = 0;
            int countPerMonth = 0;
            boolean alertLatePlan = false;
            int dayOfLastPlan = 0;
            // Count dates inside the plan month and dates of the first other month found
            for (Date d : mPlanDates) {
                // Calendar.MONTH is zero-based, hence the +1 before comparing with mMonth.
                calendar.setTime(d);
                int year = calendar.get(Calendar.YEAR);
                int monthOfDate = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if (year == mYear && monthOfDate == mMonth) {
                    countPerMonth += 1;
                } else {
                    if (month != mMonth) {
                        if (monthOfDate == month) {
                            countOtherMonth += 1;
                            dayOfLastPlan = day;
                        }
                    } else {
                        countOtherMonth += 1;
                        dayOfLastPlan = day;
                        month = monthOfDate;
                    }
                }
            }

            // Warn when dates outside the month outnumber those inside it, unless the only outside
            // date falls on day 25 or later. For March with Mar 5, Apr 26 and Apr 28 there is 1
            // inside and 2 outside, so a warning; with only Apr 27 there are 0 inside and 1
            // outside on day 27, so none.
            if (countOtherMonth > countPerMonth && (countOtherMonth != 1 || dayOfLastPlan < 25)) {
                alertLatePlan = true;
            } else {
                alertLatePlan = false;
            }

            // The same "yyyy-MM" text is the month key sent by fetchPlan and the prefix of the
            // upload title.
            final String yearMonth = String.format("%d-%02d", mYear, mMonth);
            String mainMessage = String.format("%d년 %02d월 작업예정일을 전송합니다.", mYear, mMonth);
            // The warning only adds text to the message; the user can still send.
            if (alertLatePlan == true) {
                mainMessage += "\n\n주의: 작업예정일이 해당 년월에 적합하지 않습니다. 다시 한 번 확인바라며, 그래도 전송하실 때만 확인 버튼을 선택해 주세요.";
            }

            FileUtils.getAlertDialogBuilder(getActivity())
                    .setTitle("작업예정일 전송")
                    .setMessage(mainMessage)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String cookie = MasterData.get(getActivity()).getCookie();
                            Date[] planDatesArray = new Date[mPlanDates.size()];
                            planDatesArray = mPlanDates.toArray(planDatesArray);
                            JSONObject cleanPlanJson = prepareJSONForCleanPlanUpload(mCornerNid, yearMonth, planDatesArray);
                            // The task gets the cookie and the JSON text as its two arguments,
                            // matching the length check in uploadPlan.doInBackground.
                            new uploadPlan().execute(cookie, cleanPlanJson.toString());
                        }})
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Loads the corner's plan for one month in the background and, if the server returns at least
     * one entry, replaces mPlanDates with its dates; mProgressLayout must be assigned before
     * execute is called.
     */
    private class fetchPlan extends AsyncTask<String, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressMessage.setText("작업예정일 불러오기");
        }

        protected ApiResponse doInBackground(String... args) {
            ApiResponse cleanplanlist = null;
            // Expects cookie, corner nid and "yyyy-MM" month in that order; any other count
            // returns null, which onPostExecute treats as failure.
            if (args.length == 3) {
                String cookie = args[0];
                String cornerNid = args[1];
                String yearMonth = args[2];
                cleanplanlist = new HansoopServer().fetchWorkPlanOfCorner(cookie, cornerNid, yearMonth);
            }
            return cleanplanlist;
        }

        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            if (response != null && response.isSuccess()) {
                try {
                    JSONArray array = new JSONArray(response.getResult());
                    // Only the first entry is read; an empty array leaves the dates from the
                    // arguments in place.
                    if (array.length() > 0) {
                        JSONObject entry = array.getJSONObject(0);
                        ArrayList<Date> cleanDates = new ArrayList<Date>();
                        JSONArray jsonPlanDates = entry.getJSONArray("plan-dates");
                        for (int i=0; i<jsonPlanDates.length(); i++) {
                            String dateString = jsonPlanDates.getJSONObject(i).getString("value");
                            // Only the first ten characters, the date part, are parsed, so any
                            // time part after them is ignored.
                            dateString = dateString.substring(0, 10);
                            Date date = FileUtils.getDateFromCleanEventDateString(dateString);
                            if (date != null) {
                                boolean doubleEntry = false;
                                // Dates equal to one already kept are dropped, so a server list
                                // 05, 05, 07 becomes 05, 07.
                                for (Date dd : cleanDates) {
                                    if (dd.equals(date)) {
                                        doubleEntry = true;
                                        break;
                                    }
                                }
                                if (doubleEntry == false) {
                                    cleanDates.add(date);
                                }
                            }
                        }
                        // Server dates fully replace the current list, including any days the user
                        // tapped before the response arrived.
                        mPlanDates.clear();
                        mPlanDates.addAll(cleanDates);

                        /* update calendar view marks */
                        HashSet<Date> events = new HashSet<>();
                        if(mPlanDates.size() > 0) for(Date d : mPlanDates){
                            events.add(d);
                        }
                        updatePlanDatesText();
                        mCalendarView.updateCalendar(events);
                    }
                } catch (Exception e) {
                    Log.e("response", e.toString());
                }
            }
            // The progress overlay is hidden on every outcome: success, failed response or parse
            // error.
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the plan JSON with a freshly requested CSRF token; the arguments are the cookie and
     * the JSON text.
     */
    private class uploadPlan extends AsyncTask<String, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressMessage.setText("작업예정일 전송");

        }

        protected ApiResponse doInBackground(String... args) {
            ApiResponse plan = null;
            if (args.length == 2) {
                String cookie = args[0];
                // A token is fetched on every upload, just before the upload request.
                String csrf = new HansoopServer().getXCSRFToken(cookie);
                try {
                    JSONObject cleanPlanJson = new JSONObject(args[1]);
                    plan = new HansoopServer().uploadCleanPlan(csrf, cookie, cleanPlanJson);
                } catch (Exception e) {
                    if (plan != null) {
                        plan.setSuccess(false);
                    }
                }
            }
            return plan;
        }

        /**
         * Success reports RESULT_OK and closes the host activity. Otherwise the server's error
         * message, or empty text, is shown. A fragment that left its activity shows nothing.
         */
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            mProgressLayout.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (response != null && response.isSuccess()) {
                getActivity().setResult(Activity.RESULT_OK, null);
                getActivity().finish();
            } else {
                String errorMessage = response == null ? null : response.getErrorMessage();
                if (errorMessage == null) {
                    errorMessage = "";
                }
                FileUtils.getAlertDialogBuilder(getActivity())
                        .setTitle("전송 실패")
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * The label shows the dates joined by ", " in list order, or fixed placeholder text when the
     * list is empty.
     */
    private void updatePlanDatesText() {
        // Update dates text
        if(mPlanDates.size() > 0) {
            String planDatesString = "";
            for(Date d : mPlanDates){
                if (planDatesString.length() > 0) {
                    planDatesString += ", ";
                }
                planDatesString += FileUtils.getYearMonthDayString(d);
            }
            mPlanDatesText.setText(planDatesString);
        } else {
            mPlanDatesText.setText("작업예정일");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.work_plan_calendar_fragment, container, false);
        MasterData masterData = MasterData.get(getActivity());
        // The corner is looked up in MasterData; its title becomes the action bar title and the
        // year and month the subtitle.
        MasterCorner corner = masterData.getCornerByNodeId(mCornerNid);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(corner.getTitle());
        String subtitle = String.format("%d년 %d월", mYear, mMonth);
        activity.getSupportActionBar().setSubtitle(subtitle);
        // Assigned before updatePlanDatesText, which writes to it.
        mPlanDatesText = (TextView)rootView.findViewById(R.id.plan_dates);

        // The calendar takes its marks as a set of dates rebuilt from mPlanDates.
        HashSet<Date> events = new HashSet<>();
        if(mPlanDates.size() > 0) for(Date d : mPlanDates){
            events.add(d);
        }
        updatePlanDatesText();
        mCalendarView = (CalendarView) rootView.findViewById(R.id.calendar_view);
        mCalendarView.setPlanMode(true);
        Calendar currentCalendar = Calendar.getInstance(Locale.KOREAN);
        // Calendar months are zero-based, so month 3 is set as 2 and the view opens on the 1st of
        // the plan month.
        currentCalendar.set(mYear, mMonth-1, 1);
        mCalendarView.setCurrentCalendar(currentCalendar);
        mCalendarView.updateCalendar(events);
        mCalendarView.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDayLongPress(Date date) {

            }

            @Override
            public void onDayPress(Date date) {
                // Time is stripped from both the tapped date and the stored dates, so comparison
                // is by day only.
                Date targetDate = FileUtils.getNoTimeDate(date);
                int index = -1;
                int insPoint = -1;
                // The scan stops at an equal day (index) or at the first later day (insPoint); in
                // an ascending list nothing past that point can match.
                for (int i=0; i<mPlanDates.size(); i++) {
                    Date d = FileUtils.getNoTimeDate(mPlanDates.get(i));
                    int comp = d.compareTo(targetDate);
                    if (comp == 0) {
                        index = i;
                        break;
                    } else {
                        if (comp > 0) {
                            insPoint = i;
                            break;
                        }
                    }
                }

                // A tapped plan day is removed; otherwise it is inserted before the first later
                // day or appended. With plan 05, 12 and a tap on 08, insPoint is 1 and the list
                // becomes 05, 08, 12; a second tap on 08 removes it again.
                if (index >= 0) {
                    mPlanDates.remove(index);
                } else {
                    if (insPoint >= 0){
                        mPlanDates.add(insPoint, targetDate);
                    } else {
                        mPlanDates.add(targetDate);
                    }
                }

                // Update dates text
                updatePlanDatesText();
                HashSet<Date> events = new HashSet<>();
                if(mPlanDates.size() > 0) for(Date d : mPlanDates){
                    events.add(d);
                }
                mCalendarView.updateCalendar(events);
            }

            // Lets the calendar ask for the current marks, rebuilt from mPlanDates on each call.
            @Override
            public void setEvents(){
                HashSet<Date> events = new HashSet<>();
                if(mPlanDates.size() > 0) for(Date d : mPlanDates){
                    events.add(d);
                }
                mCalendarView.updateCalendar(events);
            }
        });

        // The progress views are found here and must be set before fetchPlan runs below, since its
        // onPreExecute shows them.
        mProgressLayout = (LinearLayout)rootView.findViewById(R.id.progressBar_container);
        mProgressLayout.setVisibility(View.GONE);
        mProgressMessage = (TextView)rootView.findViewById(R.id.progressBarText);

        String cookie = masterData.getCookie();
        String yearMonth = String.format("%d-%02d", mYear, mMonth);
        // The fetch starts on every onCreateView, so recreating the view reloads the plan from the
        // server.
        new fetchPlan().execute(cookie, mCornerNid, yearMonth);

        return rootView;
    }
}
