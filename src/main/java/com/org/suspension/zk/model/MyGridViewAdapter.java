/*
 * Adapts a list of two-string rows to centered TextView cells, looking up each row's background
 * drawable by name through JXResUtils.
 */
package com.org.suspension.zk.model;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 客服界面的格子，每格是 {bg_id, content}：名为bg_id的图片作背景，content作文字
 */
public class MyGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<String[]> mList;

    public MyGridViewAdapter(Context context, List<String[]> list) {
        mContext = context;
        // The list is kept as given, not copied; after changing it the caller has to call
        // notifyDataSetChanged.
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is and only gets new text and a new background; each row
        // needs at least two entries.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(mContext);
            cell.setGravity(Gravity.CENTER);
        }
        String[] item = mList.get(position);
        cell.setBackgroundResource(JXResUtils.getDrawableId(item[0]));
        cell.setText(item[1]);
        return cell;
    }
}
