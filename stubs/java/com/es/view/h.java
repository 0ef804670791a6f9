package com.es.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.es.b.b;

import java.util.ArrayList;

/**
 * Stand-in for the ad library's recommend list view: a(container, list) fills the list it is
 * given with an adapter of the slot's ads (none here: the ad service is outside code).
 */
public class h {
    private final Context context;
    private final b request;

    public h(Context context, b request) {
        this.context = context;
        this.request = request;
    }

    public void a(ViewGroup container, ListView list) {
        list.setTag(request.a);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()));
    }
}
