package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends JobTest {

    @Test
    public void clientLogsInAndHomeShowsHerPrograms() throws Exception {
        Intent next = logIn("cara@harbor.test", "cara-pass");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Spinner programs = home.findViewById(R.id.prog_spinner);
        waitFor(() -> programs.getAdapter() != null && programs.getAdapter().getCount() > 0
                && programs.getAdapter().getItem(0).toString().contains("Phase 1 - Foundations"));
        assertTrue(programs.getAdapter().getItem(0).toString().contains("Phase 1 - Foundations"));
    }
}
