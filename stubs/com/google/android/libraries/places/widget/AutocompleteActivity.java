/* Stand-in for the Places SDK's autocomplete screen: lists the local places client's places and returns
 * the tapped one (RESULT_OK), or RESULT_CANCELED on back. */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        for (Place place : PlacesClient.PLACES) {
            rows.add(place.getName() + "\n" + place.getAddress());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, Autocomplete.toIntent(PlacesClient.PLACES.get(position)));
            finish();
        });
        setContentView(list);
    }
}
