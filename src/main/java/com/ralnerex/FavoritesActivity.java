/*
 * Lists the saved favorite translations, one row per stored entry, each with both languages' flags
 * and texts. The clear button empties the list. Entries are GetServices' favorite set copied into
 * a list, so rows follow that set's iteration order. Clearing saves an empty set and also clears
 * the adapter, so storage and screen agree.
 */
package com.ralnerex;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class FavoritesActivity extends AppCompatActivity {
    /**
     * Kept as a field so the clear button's listener can empty the same adapter the list shows.
     */
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        // Each entry is "source code@-@kam@-@input@-@kam@-@target code@-@kam@-@output", as the
        // main screen's heart saves it.
        adapter = new ArrayAdapter<String>(this, 0, new ArrayList<>(GetServices.getFavoriteList(this))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates row_favorite only
                // otherwise.
                View vi = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.row_favorite, parent, false);
                // Parts 0 and 2 are language codes for the flags, and parts 1 and 3 are the texts.
                // For example, "en@-@kam@-@Hi@-@kam@-@es@-@kam@-@Hola" shows en with Hi and es
                // with Hola.
                String[] parts = getItem(position).split("@-@kam@-@");
                setFlag(vi.findViewById(R.id.src_flag), parts[0]);
                ((TextView) vi.findViewById(R.id.src_text)).setText(parts[1]);
                setFlag(vi.findViewById(R.id.to_flag), parts[2]);
                ((TextView) vi.findViewById(R.id.to_text)).setText(parts[3]);
                return vi;
            }
        };
        ((ListView) findViewById(R.id.favorite_list)).setAdapter(adapter);
        findViewById(R.id.removeHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored set is replaced first; without the adapter clear, the old rows would
                // stay on screen until it is rebuilt.
                GetServices.saveFavoriteList(FavoritesActivity.this, new HashSet<String>());
                adapter.clear();
            }
        });
    }

    // The flag is the drawable named "pic" plus the code; 0 (no such drawable) shows none.
    void setFlag(ImageView flag, String code) {
        flag.setBackgroundResource(getResources().getIdentifier("pic" + code, "drawable", getPackageName()));
    }
}
