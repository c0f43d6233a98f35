package com.zenmeto.sdk.customviews;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date Picker assistant.
 * <p>
 * Assistant to include a date selector in an editText of xml.
 */
public class ObEditTextDatePicker implements DatePickerDialog.OnDateSetListener {

    EditText dateField;

    private Context context;
    private int day, month, year;

    /**
     * Constructor ObEditTextDatePicker
     *
     * @param context Context of the activity containing this text editor.
     * @param idEdit  ID of the editText to be populated.
     */
    public ObEditTextDatePicker(final Context context, final int idEdit) {
        // The context must be an Activity whose layout contains idEdit, or the cast throws; an
        // unknown id leaves dateField null, and updateText then throws.
        this.dateField = ((Activity) context).findViewById(idEdit);
        this.context = context;

    }

    /**
     * Receive the date selected to pass it to the editText
     */
    private void updateText() {
        // The month is zero-based, so one is added and it is padded to two digits; the day is not
        // padded. For example, day 5 with month index 2 gives "5/03/" followed by the year.
        this.dateField.setText(new StringBuilder()
                .append(this.day)
                .append("/")
                .append((this.month + 1) < 10 ? "0" + (this.month + 1) : (this.month + 1))
                .append("/")
                .append(this.year));
    }

    /**
     * Show the date selector.
     */
    public void show() {
        // The dialog opens on today's date in the device time zone. The chosen date reaches the
        // field through onDateSet.
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this.context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }


    /**
     * Handle events resulting from date selector.
     *
     * @param view  Date Picker view.
     * @param year  Year selected
     * @param month Month selected
     * @param day   Day selected
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        updateText();
    }

}
