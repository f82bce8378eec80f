/*
 * Adapts a list of projects for a ListView using the platform's one-line row, with each project's
 * name as the row text.
 */
package technology.dubaileading.maccess.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import technology.dubaileading.maccess.model.Project;

/**
 * Shows each project's name in a list row.
 */
public class ProjectAdapter extends ArrayAdapter<Project> {

    public ProjectAdapter(Context context, List<Project> projects) {
        super(context, android.R.layout.simple_list_item_1, projects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a single TextView, so the cast holds. super.getView reuses
        // convertView when one is given.
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Replaces the text ArrayAdapter sets by default, which comes from the item's toString,
        // with the project's name.
        view.setText(getItem(position).name);
        return view;
    }
}
