/*
 * The starting day travels in the fragment's arguments bundle. onCreateDialog seeds the picker
 * from it, falling back to now when it is null. Only the OK button reports back: it builds a Date
 * from the picker's fields and sendResult calls the target fragment directly. With no target
 * fragment set by the caller, the pick is dropped.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A dialog to pick a day. OK hands the day, at 00:00, to the target fragment's onActivityResult.
 */
public class DatePickerFragment extends DialogFragment {
    public static final String EXTRA_DATE = "com.bignerdranch.android.criminalintent.date";
    private static final String ARG_DATE = "date";

    private DatePicker mDatePicker;

    public static DatePickerFragment newInstance(Date date) {
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so it is restored when the fragment is
        // recreated.
        args.putSerializable(ARG_DATE, date);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Date date = (Date) getArguments().getSerializable(ARG_DATE);
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date, null);
        mDatePicker = (DatePicker) v.findViewById(R.id.dialog_date_picker);
        // No change listener: the picker's fields are read only when OK is pressed.
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        return FileUtils.getAlertDialogBuilder(getActivity())
                .setView(v)
                .setTitle("날짜 선택")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The three-argument GregorianCalendar leaves the time fields at zero;
                        // DatePicker's month is 0-based like Calendar's, so it passes through
                        // unchanged.
                        Date picked = new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth()).getTime();
                        sendResult(Activity.RESULT_OK, picked);
                    }
                })
                .create();
    }

    private void sendResult(int resultCode, Date date) {
        // Nothing is sent without a target; the dialog has no negative button, so dismissing it
        // sends nothing either.
        if (getTargetFragment() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_DATE, date);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
    }
}
