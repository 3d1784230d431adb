/*
 * Sets up a screen from activity_allowed_applications and shows an up button only when the theme
 * gives it an action bar. It then finds the RecyclerView and gives it a grid layout with one
 * column, so items would stack one per row. No adapter is attached in onCreate.
 */
package com.valtavo.app.AllowedApps;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.app.R;

public class AllowedApplicationsActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager recyclerViewLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allowed_applications);

        // The up button is enabled only when the theme gives the screen an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView=findViewById(R.id.recycler_view);
        // A span count of 1 makes the grid lay items out one per row, like a vertical list.
        recyclerViewLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
    }
}
