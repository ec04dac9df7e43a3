package com.tormetia.leader.ui.tabs;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.FragmentHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.tormetia.leader.ui.EditContactActivityTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

    // J15: a tel: link opens the app on the dialer with the number on the keypad; the keys edit it and dial
    // hands it to the phone's dialer (no phone permission); with the number cleared, dial does nothing
    @Test
    public void j15_telLinkPutsNumberOnKeypadAndDials() throws Exception {
        start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2125550100"))).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), started.getComponent().getClassName());
        FragmentHostActivity dialer = Robolectric.buildActivity(FragmentHostActivity.class, started).setup().get();
        TextView number = dialer.findViewById(R.id.textViewPhoneNumber);
        assertEquals("(212) 555-0100", number.getText().toString());

        dialer.findViewById(R.id.buttonDelete).performClick();
        dialer.findViewById(R.id.button7).performClick();
        dialer.findViewById(R.id.buttonDial).performClick();
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("(212) 555-0107", call.getData().getSchemeSpecificPart());
        assertEquals("", number.getText().toString());
        dialer.findViewById(R.id.buttonDial).performClick();
        assertNull(shadowOf(dialer).getNextStartedActivity());
    }

    // The dialer screen recreated (turned, or restored after the process ended) shows one keypad, not two
    @Test
    public void recreatedDialerKeepsOneKeypad() throws Exception {
        ActivityController<FragmentHostActivity> dialer = Robolectric.buildActivity(FragmentHostActivity.class,
                FragmentHostActivity.getStartIntent(start(), DialerFragment.class)).setup();
        dialer.recreate();
        assertEquals(1, dialer.get().getSupportFragmentManager().getFragments().size());
    }
}
