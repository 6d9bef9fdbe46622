/*
 * Stand-in for pickerview's TimePicker (org.jaaksi:pickerview 2.x), which no registry serves: a
 * bottom dialog with a wheel per chosen field (year, month, day) in a date range, and a top bar;
 * confirming reports the chosen date.
 */
package org.jaaksi.pickerview.picker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jaaksi.pickerview.topbar.ITopBar;
import org.jaaksi.pickerview.widget.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimePicker {
    public static final int TYPE_YEAR = 0x01;
    public static final int TYPE_MONTH = 0x02;
    public static final int TYPE_DAY = 0x04;

    public interface OnTimeSelectListener {
        void onTimeSelect(TimePicker picker, Date date);
    }

    private final List<PickerView> pickerViews = new ArrayList<>();
    private final Dialog pickerDialog;
    private final ITopBar topBar;

    private TimePicker(Builder builder) {
        Context context = builder.context;
        Calendar start = calendar(builder.start), end = calendar(builder.end), selected = calendar(builder.selected);
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
        int[] types = {TYPE_YEAR, TYPE_MONTH, TYPE_DAY};
        List<Integer> used = new ArrayList<>();
        LinearLayout wheels = new LinearLayout(context);
        for (int i = 0; i < fields.length; i++) {
            // Only the year, month and day bits are read. Any other type bit adds no wheel in this
            // stub, unlike the library, which also offers wheels for the time of day.
            if ((builder.type & types[i]) == 0) continue;
            PickerView wheel = new PickerView(context);
            if (fields[i] == Calendar.YEAR) {
                wheel.setMinValue(start.get(Calendar.YEAR));
                wheel.setMaxValue(end.get(Calendar.YEAR));
            } else if (fields[i] == Calendar.MONTH) {
                // The month wheel always spans 1 to 12, whatever the year or the range. The
                // library narrows the months to the range in the range's first and last years.
                wheel.setMinValue(1);
                wheel.setMaxValue(12);
            } else {
                // The day wheel always spans 1 to 31. When confirming, day 31 in a 30-day month
                // rolls over into the next month. The library limits the days to the chosen month
                // and the range.
                wheel.setMinValue(1);
                wheel.setMaxValue(31);
            }
            wheel.setValue(selected.get(fields[i]) + (fields[i] == Calendar.MONTH ? 1 : 0));
            pickerViews.add(wheel);
            used.add(fields[i]);
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        LinearLayout bar = new LinearLayout(context);
        TextView cancel = button(context, "取消"), confirm = button(context, "确定");
        View gap = new View(context);
        bar.addView(cancel);
        bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(confirm);
        topBar = new ITopBar() {
            @Override
            public View getTopBarView() {
                return bar;
            }

            @Override
            public View getBtnCancel() {
                return cancel;
            }

            @Override
            public View getBtnConfirm() {
                return confirm;
            }
        };

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.addView(bar);
        content.addView(wheels);
        pickerDialog = new Dialog(context);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pickerDialog.setContentView(content);
        Window window = pickerDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        cancel.setOnClickListener(v -> pickerDialog.dismiss());
        confirm.setOnClickListener(v -> {
            Calendar chosen = calendar(builder.selected);
            chosen.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < used.size(); i++) {
                int value = pickerViews.get(i).getValue();
                chosen.set(used.get(i), used.get(i) == Calendar.MONTH ? value - 1 : value);
            }
            builder.listener.onTimeSelect(this, chosen.getTime());
        });
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(16);
        button.setPadding(48, 36, 48, 36);
        return button;
    }

    public List<PickerView> getPickerViews() {
        return pickerViews;
    }

    public ITopBar getTopBar() {
        return topBar;
    }

    public Dialog getPickerDialog() {
        return pickerDialog;
    }

    public static class Builder {
        private final Context context;
        private final int type;
        private final OnTimeSelectListener listener;
        private long selected = System.currentTimeMillis();
        private long start = 0;
        private long end = System.currentTimeMillis();

        public Builder(Context context, int type, OnTimeSelectListener listener) {
            this.context = context;
            this.type = type;
            this.listener = listener;
        }

        public Builder setSelectedDate(long millis) {
            selected = millis;
            return this;
        }

        public Builder setRangDate(long startMillis, long endMillis) {
            start = startMillis;
            end = endMillis;
            return this;
        }

        public TimePicker create() {
            return new TimePicker(this);
        }
    }
}
