/*
 * Shows a list of string maps as rows of a title and an editable value, turning each map's Type,
 * Fieldname, Title and Value keys into an EnterData whenever a row is read. getView recycles row
 * views through a ViewHolder kept in the view tag and picks the keyboard from the type code.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnterAdapter extends BaseAdapter {
    private List<Map<String, String>> list;
    private LayoutInflater LInflater;

    public EnterAdapter(Context context, List<Map<String, String>> data) {
        list = data;
        LInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EnterData getItem(int position) {
        // The entries are copied into a new HashMap before reading; any missing key leaves that
        // EnterData field null.
        Map<String, String> datanum = new HashMap<String, String>();
        datanum.putAll(list.get(position));
        EnterData df = new EnterData(datanum.get("Type"), datanum.get("Fieldname"), datanum.get("Title"), datanum.get("Value"));

        return df;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only a fresh row gets a holder here; recycled rows already carry one in their tag, read
        // on the next line.
        if (v == null) {
            ViewHolder holder = new ViewHolder();
            v = LInflater.inflate(R.layout.dlg_item_edit, parent, false);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.value = (EditText) v.findViewById(R.id.value);

            v.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) v.getTag();
        EnterData eData = getData(position);
        // Type "1" gives a signed decimal number keyboard, "2" a phone keypad, and any other
        // value, null included, plain text.
        if ("1".equals(eData.getType())) {
            holder.value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if ("2".equals(eData.getType())) {
            holder.value.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            holder.value.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        holder.title.setText(eData.getTitle());
        holder.value.setText((eData.getValue()));

        return v;
    }

    EnterData getData(int position) {
        return getItem(position);
    }

    private static class ViewHolder {
        private TextView title;
        private EditText value;
    }
}
