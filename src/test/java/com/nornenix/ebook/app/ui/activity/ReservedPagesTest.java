/*
 * Loops over the five reserved activities. For each, it checks that the package manager knows it
 * and that after setup its window is shown with exactly one view in the content frame.
 */
package com.nornenix.ebook.app.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five reserved pages are declared in the manifest and open with their layout. */
@RunWith(RobolectricTestRunner.class)
public class ReservedPagesTest {

    @Test
    public void reservedPagesOpen() throws Exception {
        Class<?>[] pages = {ReservedOneActivity.class, ReservedTwoActivity.class, ReservedThreeActivity.class,
                ReservedFourActivity.class, ReservedFiveActivity.class};
        for (Class<?> page : pages) {
            // On Android, getActivityInfo throws NameNotFoundException for an undeclared
            // component, so an activity missing from the manifest fails here with that exception.
            assertNotNull(RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), page), 0));
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) page).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Exactly one child under android.R.id.content means the page's layout was set. The
            // simple class name labels which page failed.
            assertTrue(page.getSimpleName(), activity.getWindow().getDecorView().isShown() && content.getChildCount() == 1);
        }
    }
}
