package com.bravetor.dial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DonateTest extends AppTestBase {
    @Test
    public void donateScreenListsProductsShowsARefusedBuyAndKeepsASuccessfulOne() throws Exception {
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        LinearLayout list = donate.findViewById(R.id.donateButtonList);
        // waitFor polls every 50 ms for up to 100 tries, because the product list fills in after
        // the billing answer.
        waitFor(() -> list.getChildCount() == 6);
        Button first = (Button) list.getChildAt(0);
        assertEquals("1d_donation", first.getText().toString());
        assertTrue(first.isEnabled());

        first.performClick();
        assertEquals("Donation failed", shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The refused buy must leave the donation flag unset.
        assertFalse(Application.donated);

        // what the store hands back after a purchase made there
        donate.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"developerPayload\": \"1d_donation\"}"));
        assertTrue(Application.donated);
        assertTrue(Prefs.getBoolean(app, "dntr", false));
        assertEquals("Thank you for your donation (1d_donation).", shadowOf(alert()).getMessage());
    }
}
