/*
 * Checks that the app's resources load under Robolectric: the app_name string, the ic_trio
 * drawable, and R.id.chip_input_amount used as a view tag key.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesLoadAndTheChipTagIdIsTheApps() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Pelrera", context.getString(R.string.app_name));
        assertNotNull(context.getDrawable(R.drawable.ic_trio));
        TextView view = new TextView(context);
        // View.setTag with an int key throws unless the key is an application resource id, so this
        // round trip proves chip_input_amount is one.
        view.setTag(R.id.chip_input_amount, "x");
        assertEquals("x", view.getTag(R.id.chip_input_amount));
    }
}
