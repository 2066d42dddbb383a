package uk.co.beldanor.lib.activities.patterns;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * An {@link AmberActivity} whose layout holds a ListView with id android.R.id.list; taps on its
 * rows go to {@link #onListItemClick(ListView, View, int, long)}.
 */
public abstract class AmberListActivity extends AmberActivity {

    private ListView mList;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mList = (ListView) findViewById(android.R.id.list);
        if (mList != null) {
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
    }

    public ListView getListView() {
        return mList;
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
