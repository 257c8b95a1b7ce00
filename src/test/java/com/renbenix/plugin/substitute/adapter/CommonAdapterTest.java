/*
 * Checks CommonAdapter's row recycling through an anonymous subclass whose convert writes the item
 * into tv_name and records the ViewHolder it was given. The first getView without a convertView
 * inflates a row. A second call that passes that row must reuse it together with its holder and
 * cached child views. setData then replaces the items.
 */
package com.renbenix.plugin.substitute.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.obtenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A recycled row keeps its holder and looked-up views, and is bound to the new row's item. */
@RunWith(RobolectricTestRunner.class)
public class CommonAdapterTest {

    @Test
    public void recycledRowIsReboundWithItsCachedViews() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(a);
        final List<ViewHolder> bound = new ArrayList<ViewHolder>();
        // convert is the only hook a subclass fills in; the bound list records holders in call
        // order so that the two bindings can be compared.
        CommonAdapter<String> adapter = new CommonAdapter<String>(a, Arrays.asList("A-1", "B-2", "C-3"),
                R.layout.item_list_myorder) {
            @Override
            public void convert(ViewHolder holder, String item) {
                holder.setText(R.id.tv_name, item);
                bound.add(holder);
            }
        };
        assertEquals(3, adapter.getCount());

        View row = adapter.getView(0, null, parent);
        TextView name = (TextView) row.findViewById(R.id.tv_name);
        assertEquals("A-1", name.getText().toString());

        // Passing the first row as convertView recycles it for position 2, so no new view is
        // inflated.
        View again = adapter.getView(2, row, parent);
        assertSame(row, again);
        // The same holder object comes back on reuse, with its position moved from 0 to 2.
        assertSame(bound.get(0), bound.get(1));
        assertEquals(2, bound.get(1).getPosition());
        assertSame(name, bound.get(1).getView(R.id.tv_name));
        assertEquals("C-3", name.getText().toString());

        // setData swaps the item list; getCount and later getView calls follow the new list of one
        // item.
        adapter.setData(Arrays.asList("D-4"));
        assertEquals(1, adapter.getCount());
        assertEquals("D-4", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.tv_name)).getText().toString());
    }
}
