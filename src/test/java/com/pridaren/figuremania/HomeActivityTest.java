/*
 * Checks the home screen as the launcher starts it. startFromLauncher resolves the package's
 * launch intent, asserts that it targets HomeActivity, and builds the activity through a full
 * setup. The other test classes here reuse it as their entry point. One test checks which views
 * are visible at start; the other follows the rules button's intent into RulesActivity and reads
 * its text.
 */
package com.pridaren.figuremania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridaren.figuremania.ui.HomeActivity;
import com.pridaren.figuremania.ui.phone.RulesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityTest extends AppTestCase {

    static HomeActivity startFromLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pridaren.figuremania");
        // Fails early if the manifest's launcher entry stops pointing at HomeActivity, before any
        // activity is built.
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist when the
        // tests look them up.
        return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsFourButtonsAndHidesTheCongratsPanel() {
        HomeActivity home = startFromLauncher();
        for (int id : new int[] {R.id.btn_registration, R.id.btn_rules, R.id.btn_start, R.id.btn_top}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, home.findViewById(R.id.congratsLayout).getVisibility());
    }

    @Test
    public void rulesButtonOpensTheRules() {
        HomeActivity home = startFromLauncher();
        home.findViewById(R.id.btn_rules).performClick();
        // The click only records the intent; the next activity is not started, so the test builds
        // RulesActivity from that intent itself.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), next.getComponent().getClassName());

        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, next).setup().get();
        View pane = rules.getSupportFragmentManager().findFragmentById(R.id.root_container).getView();
        // This assumes the fragment's root view is a ViewGroup whose first child is the rules
        // TextView; isShown then also requires every ancestor to be visible.
        TextView text = (TextView) ((ViewGroup) pane).getChildAt(0);
        assertEquals(rules.getString(R.string.rules), text.getText().toString());
        assertTrue(text.isShown());
    }
}
