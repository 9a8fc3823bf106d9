/*
 * Backs the main menu list with two parallel string arrays read once in the constructor. Count,
 * item and row text all index the title array by position, so the description array must hold at
 * least as many entries as the title array.
 */
package pl.torrotec.knocklock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the main menu: a title from main_activity_menu with its description from
 * main_activity_menu_desc. getItem gives the title, which MainActivity compares to pick the action.
 */
public class MainAcitivtyAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Parallel arrays: index i of menuDesc describes the title at index i of menu.
     */
    private final String[] menu, menuDesc;

    public MainAcitivtyAdapter(Context context) {
        this.context = context;
        menu = context.getResources().getStringArray(R.array.main_activity_menu);
        menuDesc = context.getResources().getStringArray(R.array.main_activity_menu_desc);
    }

    @Override
    public int getCount() {
        return menu.length;
    }

    @Override
    public Object getItem(int position) {
        return menu[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so row 2 has id 2.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the adapter_main layout, so only its two texts are reset
        // below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_main, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setText(menu[position]);
        ((TextView) convertView.findViewById(R.id.textViewDesc)).setText(menuDesc[position]);
        return convertView;
    }
}
