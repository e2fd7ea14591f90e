/*
 * Checks WinnersActivity's top list and personal best against the server and against its failures.
 * The first test seeds two players, makes one of them current and opens the list from the home
 * screen. It then reads each row through cells and checks each row's background drawable. The
 * other two tests stop the server or answer with an error page, and expect the network_error
 * toast.
 */
package com.pridaren.figuremania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.ui.HomeActivity;
import com.pridaren.figuremania.ui.phone.WinnersActivity;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WinnersTest extends AppTestCase {

    @Test
    public void showsTheStandInsTopListAndTheUsersBest() throws Exception {
        seedPlayer("second@example.com", "Second", 5, 1600000000000L);
        String uuid = seedPlayer("winner@example.com", "Winner", 12, 1600000000000L);
        HomeActivity home = HomeActivityTest.startFromLauncher();
        // The list is fetched for the current user, so setting the user here is what makes a
        // personal-best row appear.
        ApplicationContext.getInstance(home).setCurrentUser(new User("winner@example.com", uuid, "Winner"));
        home.findViewById(R.id.btn_top).performClick();
        Activity winners = Robolectric.buildActivity(WinnersActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        LinearLayout best = (LinearLayout) winners.findViewById(R.id.personalBestTable);
        // Rows are added only once the answer arrives, so the test waits until the personal-best
        // table holds exactly one row.
        waitFor("the user's best", 5000, () -> best.getChildCount() == 1);

        // The expected row uses the same date pattern in the machine's default time zone, so the
        // time cell matches wherever the test runs; 1600000000000 ms is the seeded time.
        String row = "[Winner, 12, " + new SimpleDateFormat("MM/dd/yy HH:mm").format(new Date(1600000000000L)) + "]";
        assertEquals(row, cells(best.getChildAt(0)).toString());
        // The personal-best row is drawn with menu_active, which sets it apart from the top list's
        // rows.
        assertEquals(R.drawable.menu_active, shadowOf(best.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, winners.findViewById(R.id.win_your_best).getVisibility());

        LinearLayout scores = (LinearLayout) winners.findViewById(R.id.scoresTable);
        int rows = scores.getChildCount();
        // At least the two seeded players, and never more than seven rows.
        assertTrue(rows >= 2 && rows <= 7);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows; i++) {
            shown.add(cells(scores.getChildAt(i)).toString());
            // Every row uses menu_middle except the last, which uses menu_bottom; with three rows,
            // the backgrounds are middle, middle, bottom.
            assertEquals(i == rows - 1 ? R.drawable.menu_bottom : R.drawable.menu_middle,
                    shadowOf(scores.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        // The user's best row also appears in the top list itself, with the same cells in the same
        // order.
        assertTrue(shown.contains(row));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noServerShowsTheNetworkError() {
        stopServer();
        Activity winners = Robolectric.buildActivity(WinnersActivity.class).setup().get();
        waitFor("the network error", 5000,
                () -> winners.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the dialog to close", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        // After the failure, the dialog still closes and the scores table gets no rows.
        assertEquals(0, ((ViewGroup) winners.findViewById(R.id.scoresTable)).getChildCount());
    }

    @Test
    public void anErrorPageShowsTheNetworkError() throws Exception {
        try (ServerSocket errors = answerEveryRequestWith(badGateway("<html>Bad Gateway</html>"))) {
            Activity winners = Robolectric.buildActivity(WinnersActivity.class).setup().get();
            waitFor("the network error", 5000,
                    () -> winners.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * Each row is a ViewGroup of cells, and each cell is a ViewGroup whose first child is a
     * TextView; any other layout makes these casts throw.
     */
    private static List<String> cells(View row) {
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            cells.add(((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return cells;
    }
}
