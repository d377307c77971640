/*
 * Turns a list of Maps, one per logged detection, into list rows. getView builds each row fresh:
 * every Drawable value of the Map becomes an icon, and one text of package and virus name follows
 * the icons.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.util.DBManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the result screen: icon, package and virus name of each logged detection.
 */
public class ResultListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList rows;

    public ResultListAdapter(Context context, ResultLogActivity activity, int rowLayout, ArrayList rows) {
        this.context = context;
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows from DBManager.getVList hold only Strings, so icons appear only when the caller has
        // put a Drawable into the Map.
        Map row = (Map) rows.get(position);
        LinearLayout view = new LinearLayout(context);
        // Icons follow the Map's own iteration order, which for a HashMap is not the insertion
        // order.
        for (Object value : row.values()) {
            if (value instanceof Drawable) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable((Drawable) value);
                view.addView(icon);
            }
        }
        TextView text = new TextView(context);
        // A missing key concatenates as "null": a row without a virus entry shows the package name
        // followed by null.
        text.setText(row.get(DBManager.COL_PACKAGE) + " " + row.get(DBManager.COL_VIRUS));
        view.addView(text);
        return view;
    }
}
