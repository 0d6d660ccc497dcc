package com.tordelix.Jason.Derulo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: a grid of items over the screen, with an ad layout below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /**
     * Columns of the grid in portrait; ColumnGridLayoutManager adds more on a wider screen.
     */
    protected static final int COLUMN_COUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        DetachingRecyclerView recyclerView = (DetachingRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
    }

    /**
     * Returns the app's activity class names, relative to the package.
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_class_names);
    }
}
