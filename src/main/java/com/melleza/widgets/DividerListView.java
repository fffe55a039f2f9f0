package com.melleza.widgets;

import android.content.Context;
import android.widget.ListView;

/**
 * The list built in code for the drawer and popup menus; each caller sets its own divider.
 */
public class DividerListView extends ListView {

    public DividerListView(Context context) {
        super(context);
    }
}
