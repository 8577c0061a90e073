/*
 * Checks that QueryLocationActivity rewrites its place text as soon as the number field changes,
 * with no looper step. An empty field gives the location_empty string, a number without a place
 * gives the unknown string, and a known number gives the place name.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryLocationActivityTest {
    @Test
    public void typedNumberShowsItsPlace() {
        QueryLocationActivity activity = Robolectric.buildActivity(QueryLocationActivity.class).setup().get();
        EditText number = (EditText) activity.findViewById(R.id.query_number);
        TextView place = (TextView) activity.findViewById(R.id.query_place);
        String empty = activity.getString(R.string.location_empty);
        assertEquals(empty, place.getText().toString());

        number.setText("19912345678");
        assertEquals(activity.getString(R.string.unknown), place.getText().toString());
        number.setText("13800138000");
        assertEquals("北京", place.getText().toString());
        number.setText("");
        assertEquals(empty, place.getText().toString());
    }
}
