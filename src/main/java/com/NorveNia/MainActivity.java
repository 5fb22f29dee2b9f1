/*
 * Builds the home list in code with no layout: the titles array fills a plain ListView. A tapped
 * position is looked up in the screens array of activity class names, and a position that array
 * lacks opens the store instead.
 */
package com.NorveNia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (activity_000_classes): lists the playlist screens by title, then the store
 * link. A tap opens the screen, or the store page.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        // With five screens, positions 0 to 4 open activities, and position 5, the extra title,
        // falls through to Market299046.
        if (position < screens.length) {
            // The entry is a full class name set directly on the Intent, so it must name an
            // activity of this package.
            startActivity(new Intent().setClassName(this, screens[position]));
        } else {
            new Market299046().runIntent(this);
        }
    }
}
