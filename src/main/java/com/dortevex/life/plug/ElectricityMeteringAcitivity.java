/*
 * Shows a plug's electricity use as a line chart for the current day, week, month or year, fetched
 * from a remote service. onCreate sets up the chart with empty axes and one empty line, then loads
 * today's data. Each click handler calls a load method, which POSTs the device id, a formatted
 * date and the hour offset, then passes the returned "electrics" array to the matching update
 * method. The update method rebuilds both axes and the line and pushes them into the shared chart
 * data. A counter shared by all load methods ensures that only the most recent request's response
 * reaches the chart.
 */
package com.dortevex.life.plug;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.util.Util;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectricityMeteringAcitivity extends DeviceActivity {

    /**
     * The chart view found in onCreate; every update method hands it the shared data object again.
     */
    private LineChartView mLineChartView;
    /**
     * One data object is created in onCreate and reused by all four views; each update replaces
     * its axes and its single line.
     */
    private LineChartData mLineChartData;
    /**
     * Raised by every load method; a response is drawn only if its captured id still equals this
     * value.
     */
    private int mRequestId;

    /**
     * Builds the chart with horizontal zoom and scrolling, so a long series such as a month can be
     * panned sideways.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity_metering);
        mLineChartView = (LineChartView) findViewById(R.id.lineCharView);
        mLineChartView.setInteractive(true);
        mLineChartView.setZoomType(ZoomType.HORIZONTAL);
        mLineChartView.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

        mLineChartData = new LineChartData();
        Axis axisX = new Axis();
        axisX.setTextColor(Color.BLACK);
        axisX.setValues(new ArrayList<AxisValue>());
        mLineChartData.setAxisXBottom(axisX);
        Axis axisY = new Axis();
        axisY.setMaxLabelChars(6);
        axisY.setTextColor(Color.BLACK);
        axisY.setValues(new ArrayList<AxisValue>());
        mLineChartData.setAxisYLeft(axisY);
        Line line = new Line(new ArrayList<PointValue>()).setColor(Color.parseColor("#04CACD")).setCubic(true);
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        mLineChartData.setLines(lines);
        mLineChartView.setLineChartData(mLineChartData);
        // Opens on the day view for the current time; the view argument is unused, so null is
        // accepted.
        onDayClick(null);
    }

    public void onDayClick(View view) {
        loadDayElectricity(mDevice.getUDID(), new Date());
    }

    /**
     * Computes the Sunday-to-Saturday week around today, since Calendar numbers Sunday as 1. For
     * example, Wednesday (weekday 4) on day 100 gives a start on day 97 and an end on day 103.
     */
    public void onWeekClick(View view) {
        Calendar mCalendar = Calendar.getInstance();
        int currentDay = mCalendar.get(Calendar.DAY_OF_YEAR);
        int weekday = mCalendar.get(Calendar.DAY_OF_WEEK);
        // A lenient Calendar carries an out-of-range day-of-year into the previous or next year,
        // so weeks that cross the new year still resolve.
        mCalendar.set(Calendar.DAY_OF_YEAR, currentDay - weekday + 1);
        Date startDate = mCalendar.getTime();
        mCalendar = Calendar.getInstance();
        // A fresh Calendar is needed because the first one was already moved to the week's start.
        mCalendar.set(Calendar.DAY_OF_YEAR, currentDay + (7 - weekday));
        Date endDate = mCalendar.getTime();
        loadWeekElectricity(mDevice.getUDID(), startDate,endDate);
    }

    public void onMonthClck(View view) {
        loadMonthElectricity(mDevice.getUDID(), new Date());
    }

    public void onYearClick(View view) {
        loadYearElectricity(mDevice.getUDID(), new Date());
    }

    /**
     * Plots hours 0 through the hour of the given date, so later hours of today are not drawn. Y
     * labels are the distinct kWh values received, not an even scale.
     */
    private void updateDayDataView(Date date, JSONArray datas){
        List<AxisValue> mAxisXValues = new ArrayList<>();
        List<AxisValue> mAxisYValues = new ArrayList<>();
        List<PointValue> mPointValues = new ArrayList<>();
        // Uses the hour in the device's default time zone.
        int currentHour = date.getHours();
        for (int i = 0; i <= currentHour; i++) {
            // Hour 0 is plotted but left without an x label, so labels run from 1 up to the
            // current hour.
            if (i != 0) {
                String hour;
                if (is24Hour()) {
                    hour = i+":00";
                } else {
                    // Hour 12 goes to the pm string with 12. Hours 13 to 23 go to the pm string
                    // with 1 to 11.
                    if (i >= 12) {
                        hour = getString(R.string.timer_pm_12_hour, i == 12 ? 12 : i - 12)+":00";
                    } else {
                        hour = getString(R.string.timer_am_12_hour, i)+":00";
                    }
                }
                AxisValue axisValue = new AxisValue(i).setLabel(hour);
                mAxisXValues.add(axisValue);
            }
            // When entries exist, each hour takes the kWh of the first entry whose "hour" matches,
            // and an hour with no match gets no point. When the array is empty, every hour gets a
            // zero point instead.
            if (datas != null && datas.length() > 0) {
                for (int j = 0;j<datas.length();j++) {
                    try {
                        JSONObject data = (JSONObject) datas.get(j);
                        if (data.getInt("hour") == i) {
                            PointValue pointValue = new PointValue();
                            pointValue.set(i, (float) data.getDouble("kwh"));
                            mPointValues.add(pointValue);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
                mPointValues.add(new PointValue(i, (float) 0));
        }
        // Collects each distinct kWh value once, in order of first appearance, to use as y-axis
        // labels. For example, 0.5, 1.2, 0.5 gives the labels 0.5 and 1.2.
        List<Float> valueY = new ArrayList<>();
        for (int i=0; i<datas.length();i++) {
            try {
                JSONObject data = (JSONObject) datas.get(i);
                float value = (float) data.getDouble("kwh");
                // The float is boxed, so contains compares by Float.equals, meaning an exact value
                // match.
                if (!valueY.contains(value)) {
                    valueY.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (float i : valueY) {
            AxisValue axisValue = new AxisValue(i).setLabel(i+"");
            mAxisYValues.add(axisValue);
        }
        // New Axis objects replace the ones set up in onCreate, so no labels from a previous view
        // remain.
        Axis axisX = new Axis();
        axisX.setTextColor(Color.BLACK);
        axisX.setValues(mAxisXValues);
        mLineChartData.setAxisXBottom(axisX);
        Axis axisY = new Axis();
        axisY.setMaxLabelChars(6);
        axisY.setTextColor(Color.BLACK);
        axisY.setValues(mAxisYValues);
        mLineChartData.setAxisYLeft(axisY);
        Line line = new Line(mPointValues).setColor(Color.parseColor("#04CACD")).setCubic(true);
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        mLineChartData.setLines(lines);
        // Setting the data again makes the view redraw with the new line and axes.
        mLineChartView.setLineChartData(mLineChartData);
    }

    private boolean is24Hour() {
        return DateFormat.is24HourFormat(this);
    }

    /**
     * Requests hourly readings for one calendar day, with the date sent as yyyy/MM/dd. The host
     * comes from a string resource.
     */
    public void loadDayElectricity(String udid, final Date date) {
        String url = "https://" + getString(R.string.xmpp_host) + "/plugins/thirdparty/service/plug/electric/loadday";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        params.put("date",dateFormat.format(date));
        // Taking the id before the async call lets the callback detect that a newer request (for
        // example, a different tab) was started in the meantime.
        final int requestId = ++mRequestId;
        // The raw offset is in milliseconds and ignores daylight saving; integer division leaves
        // whole hours, so +5:30 is sent as 5.
        params.put("timezone",TimeZone.getDefault().getRawOffset() / (60*60*1000));
        Log.e("electicity", url+"?"+params.toString());
        AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        client.post(this,url,params,new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("tag",response.toString());
                try {
                    JSONArray datas = response.getJSONArray("electrics");
                    // The array is parsed first, so a malformed reply is logged even when it is
                    // stale; a stale reply is then dropped without touching the chart.
                    if (requestId != mRequestId) return;
                    updateDayDataView(date,datas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are only logged, and the chart keeps whatever it last showed.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Plots exactly seven points at x 0 to 6, one per array entry in order, labelled from the
     * week_days string array.
     */
    private void updateWeekDataView(Date startDate, Date endDate, JSONArray datas) {
        List<AxisValue> mAxisXValues = new ArrayList<>();
        List<AxisValue> mAxisYValues = new ArrayList<>();
        List<PointValue> mPointValues = new ArrayList<>();
        // The array resource must hold at least seven names, indexed from 0 in the same order as
        // the server's entries.
        String[] week = getResources().getStringArray(R.array.week_days);
        for (int i=0; i<7;i++) {
            mAxisXValues.add(new AxisValue(i).setLabel(week[i]));
            JSONObject data = null;
            try {
                // An entry that is missing or lacks "kwh" throws JSONException, which is logged;
                // that day then gets a label but no point.
                data = (JSONObject) datas.get(i);
                PointValue pointValue = new PointValue();
                pointValue.set(i, (float) data.getDouble("kwh"));
                mPointValues.add(pointValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<Float> valueY = new ArrayList<>();
        for (int i=0; i<datas.length();i++) {
            try {
                JSONObject data = (JSONObject) datas.get(i);
                float value = (float) data.getDouble("kwh");
                if (!valueY.contains(value)) {
                    valueY.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (float i : valueY) {
            AxisValue axisValue = new AxisValue(i).setLabel(i+"");
            mAxisYValues.add(axisValue);
        }
        Axis axisX = new Axis();
        axisX.setTextColor(Color.BLACK);
        axisX.setValues(mAxisXValues);
        mLineChartData.setAxisXBottom(axisX);
        Axis axisY = new Axis();
        axisY.setMaxLabelChars(6);
        axisY.setTextColor(Color.BLACK);
        axisY.setValues(mAxisYValues);
        mLineChartData.setAxisYLeft(axisY);
        Line line = new Line(mPointValues).setColor(Color.parseColor("#04CACD")).setCubic(true);
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        mLineChartData.setLines(lines);
        mLineChartView.setLineChartData(mLineChartData);
    }

    /**
     * Requests per-day readings between two dates, both sent as yyyy/MM/dd, using the same hour
     * offset and stale-response check as the day request.
     */
    public void loadWeekElectricity(String udid, final Date startDate,final Date endDate) {
        String url = "https://" + getString(R.string.xmpp_host) + "/plugins/thirdparty/service/plug/electric/loaddates";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        params.put("startDate",dateFormat.format(startDate));
        params.put("endDate",dateFormat.format(endDate));
        final int requestId = ++mRequestId;
        params.put("timezone",TimeZone.getDefault().getRawOffset() / (60*60*1000));
        Log.e("electicity", url+"?"+params.toString());
        AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        client.post(this,url,params,new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("tag",response.toString());
                try {
                    JSONArray datas = response.getJSONArray("electrics");
                    if (requestId != mRequestId) return;
                    updateWeekDataView(startDate,endDate,datas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Plots one point per returned entry, in array order, with the x positions and labels starting
     * at 1.
     */
    private void updateMonthDataView(JSONArray datas) {
        List<AxisValue> mAxisXValues = new ArrayList<>();
        List<AxisValue> mAxisYValues = new ArrayList<>();
        List<PointValue> mPointValues = new ArrayList<>();
        for (int i=0; i<datas.length();i++) {
            mAxisXValues.add(new AxisValue(i+1).setLabel((i+1)+""));
            JSONObject data = null;
            try {
                data = (JSONObject) datas.get(i);
                PointValue pointValue = new PointValue();
                // The entry at index i is drawn at x = i + 1, so the first entry sits at 1,
                // matching its label.
                pointValue.set(i+1, (float) data.getDouble("kwh"));
                mPointValues.add(pointValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<Float> valueY = new ArrayList<>();
        for (int i=0; i<datas.length();i++) {
            try {
                JSONObject data = (JSONObject) datas.get(i);
                float value = (float) data.getDouble("kwh");
                if (!valueY.contains(value)) {
                    valueY.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (float i : valueY) {
            AxisValue axisValue = new AxisValue(i).setLabel(i+"");
            mAxisYValues.add(axisValue);
        }
        Axis axisX = new Axis();
        axisX.setTextColor(Color.BLACK);
        axisX.setValues(mAxisXValues);
        mLineChartData.setAxisXBottom(axisX);
        Axis axisY = new Axis();
        axisY.setMaxLabelChars(6);
        axisY.setTextColor(Color.BLACK);
        axisY.setValues(mAxisYValues);
        mLineChartData.setAxisYLeft(axisY);
        Line line = new Line(mPointValues).setColor(Color.parseColor("#04CACD")).setCubic(true);
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        mLineChartData.setLines(lines);
        mLineChartView.setLineChartData(mLineChartData);
    }

    /**
     * Sends only year and month (yyyy/MM), so any day of the month selects the same month.
     */
    public void loadMonthElectricity(String udid, final Date month) {
        String url = "https://" + getString(R.string.xmpp_host) + "/plugins/thirdparty/service/plug/electric/loadmonth";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM");
        params.put("month",dateFormat.format(month));
        final int requestId = ++mRequestId;
        params.put("timezone",TimeZone.getDefault().getRawOffset() / (60*60*1000));
        AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        client.post(this,url,params,new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray datas = response.getJSONArray("electrics");
                    if (requestId != mRequestId) return;
                    updateMonthDataView(datas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Plots one point per returned entry, laid out in the same way as the month view, with x
     * starting at 1.
     */
    private void updateYearDataView(JSONArray datas) {
        List<AxisValue> mAxisXValues = new ArrayList<>();
        List<AxisValue> mAxisYValues = new ArrayList<>();
        List<PointValue> mPointValues = new ArrayList<>();
        for (int i = 0; i < datas.length(); i++) {
            mAxisXValues.add(new AxisValue(i + 1).setLabel((i + 1) + ""));
            JSONObject data = null;
            try {
                data = (JSONObject) datas.get(i);
                PointValue pointValue = new PointValue();
                pointValue.set(i + 1, (float) data.getDouble("kwh"));
                mPointValues.add(pointValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<Float> valueY = new ArrayList<>();
        for (int i = 0; i < datas.length(); i++) {
            try {
                JSONObject data = (JSONObject) datas.get(i);
                float value = (float) data.getDouble("kwh");
                if (!valueY.contains(value)) {
                    valueY.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (float i : valueY) {
            AxisValue axisValue = new AxisValue(i).setLabel(i+"");
            mAxisYValues.add(axisValue);
        }
        Axis axisX = new Axis();
        axisX.setTextColor(Color.BLACK);
        axisX.setValues(mAxisXValues);
        mLineChartData.setAxisXBottom(axisX);
        Axis axisY = new Axis();
        axisY.setMaxLabelChars(6);
        axisY.setTextColor(Color.BLACK);
        axisY.setValues(mAxisYValues);
        mLineChartData.setAxisYLeft(axisY);
        Line line = new Line(mPointValues).setColor(Color.parseColor("#04CACD")).setCubic(true);
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        mLineChartData.setLines(lines);
        mLineChartView.setLineChartData(mLineChartData);
    }

    /**
     * Sends only the four-digit year; the response is handled like the month response but drawn by
     * updateYearDataView.
     */
    public void loadYearElectricity(String udid, final Date year) {
        String url = "https://" + getString(R.string.xmpp_host) + "/plugins/thirdparty/service/plug/electric/loadyear";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
        params.put("year",dateFormat.format(year));
        final int requestId = ++mRequestId;
        params.put("timezone",TimeZone.getDefault().getRawOffset() / (60*60*1000));
        AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        client.post(this,url,params,new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray datas = response.getJSONArray("electrics");
                    if (requestId != mRequestId) return;
                    updateYearDataView(datas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }
}
