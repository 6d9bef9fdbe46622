/*
 * Stand-in for citypicker's CityPickerView (liji.library.dev:citypickerview), which no registry
 * serves: a dialog of three wheels, province, city and district, over a small table of regions (the
 * library ships the whole country's), that reports the chosen place.
 */
package com.lljjcoder.style.citypickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.citywheel.CityConfig;

import java.util.Arrays;

public class CityPickerView {
    /** Each row: a province, then "city:district,district,...". */
    private static final String[][] REGIONS = {
            {"北京市", "北京市:东城区,西城区,朝阳区,海淀区"},
            {"上海市", "上海市:黄浦区,徐汇区,浦东新区"},
            {"河南省", "郑州市:中原区,二七区,金水区", "洛阳市:西工区,老城区,涧西区"},
            {"广东省", "广州市:天河区,越秀区,海珠区", "深圳市:南山区,福田区,罗湖区"},
            {"浙江省", "杭州市:上城区,西湖区,滨江区", "宁波市:海曙区,江北区"},
    };

    private Context context;
    private CityConfig config = new CityConfig.Builder().build();
    private OnCityItemClickListener listener;

    public void init(Context context) {
        this.context = context;
    }

    public void setConfig(CityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void showCityPicker() {
        NumberPicker province = wheel(), city = wheel(), district = wheel();
        String[] provinces = new String[REGIONS.length];
        for (int i = 0; i < REGIONS.length; i++) provinces[i] = REGIONS[i][0];
        fill(province, provinces, config.defaultProvince);
        fill(city, cities(province.getValue()), config.defaultCity);
        fill(district, districts(province.getValue(), city.getValue()), config.defaultDistrict);
        province.setOnValueChangedListener((p, old, now) -> {
            fill(city, cities(now), null);
            fill(district, districts(now, 0), null);
        });
        city.setOnValueChangedListener((p, old, now) -> fill(district, districts(province.getValue(), now), null));

        LinearLayout wheels = new LinearLayout(context);
        for (NumberPicker picker : Arrays.asList(province, city, district)) {
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        new AlertDialog.Builder(context)
                .setView(wheels)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelected(new ProvinceBean(province.getDisplayedValues()[province.getValue()]),
                                new CityBean(city.getDisplayedValues()[city.getValue()]),
                                new DistrictBean(district.getDisplayedValues()[district.getValue()]));
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    if (listener != null) listener.onCancel();
                })
                .show();
    }

    private NumberPicker wheel() {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private static String[] cities(int province) {
        String[] cities = new String[REGIONS[province].length - 1];
        for (int i = 1; i < REGIONS[province].length; i++) cities[i - 1] = REGIONS[province][i].split(":")[0];
        return cities;
    }

    private static String[] districts(int province, int city) {
        return REGIONS[province][city + 1].split(":")[1].split(",");
    }

    /** Gives the wheel its values (the displayed values must shrink after the range does) and picks one. */
    private static void fill(NumberPicker picker, String[] values, String chosen) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(Math.max(0, Arrays.asList(values).indexOf(chosen)));
    }
}
