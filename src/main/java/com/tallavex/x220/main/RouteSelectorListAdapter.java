/*
 * Binds each UserRoute to a checkbox row labelled with its username, and writes the checkbox state
 * back into the route's visible flag, which RouteSelectorList reads as the delete selection.
 */
package com.tallavex.x220.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

public class RouteSelectorListAdapter extends ArrayAdapter<UserRoute>
{
    /**
     * Same list the ArrayAdapter displays. The activity edits it directly and then calls
     * notifyDataSetChanged.
     */
    protected ArrayList<com.tallavex.x220.main.UserRoute> routeList;

    public RouteSelectorListAdapter(Context context, ArrayList<com.tallavex.x220.main.UserRoute> items)
    {
        super(context,R.layout.route_row,items);

        routeList = items;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.route_row,null);

        final CheckBox chkVisibleRoute = (CheckBox)convertView.findViewById(R.id.chkVisibleRoute);
        final UserRoute item = getItem(position);

        if (item != null)
        {
            chkVisibleRoute.setChecked(item.isVisible());
            chkVisibleRoute.setText(item.getUsername());
            // The position travels in the tag, and recycled rows get a fresh tag and listener on
            // every bind, so a click updates the route at the row's current position.
            chkVisibleRoute.setTag(position);

            chkVisibleRoute.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    CheckBox cb = (CheckBox)v;
                    int pos = (Integer)cb.getTag();
                    UserRoute item = routeList.get(pos);
                    item.setVisible(cb.isChecked());
                    routeList.set(pos, item);
                }
            });
        }

        return convertView;
    }
}
