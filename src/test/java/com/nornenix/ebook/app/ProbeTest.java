package com.nornenix.ebook.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    public static class A extends AppCompatActivity {}
    @Test public void t() {
        assertEquals("书城", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        Robolectric.buildActivity(A.class).setup();
    }
}
