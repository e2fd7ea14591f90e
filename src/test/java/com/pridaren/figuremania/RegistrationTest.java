/*
 * Drives RegistrationActivity's form through sign-up, sign-in and several failing cases. It checks
 * the stored user, the current user held by ApplicationContext, the latest dialog and the toasts.
 * submit fills every field, sets the new-user box, clicks the sign button and runs the main
 * looper. waitForCurrentUser and waitFor then poll for the asynchronous answer. Finally,
 * assertClosedDialogAndWentHome checks that the dialog closed and that HomeActivity was started
 * with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.pridaren.figuremania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.ui.HomeActivity;
import com.pridaren.figuremania.ui.phone.RegistrationActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTestCase {

    @Test
    public void signUpStoresTheNewUserMakesThemCurrentAndGoesHome() {
        HomeActivity home = HomeActivityTest.startFromLauncher();
        home.findViewById(R.id.btn_registration).performClick();
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // With the new-user box unchecked at start, the nickname and confirmation fields stay
        // disabled, so the form opens in sign-in mode.
        assertFalse(form.findViewById(R.id.reg_editNickname).isEnabled());
        assertFalse(form.findViewById(R.id.reg_editConfirmPasswd).isEnabled());

        submit(form, true, "new@example.com", "Newbie", "pw1", "pw1");
        User user = waitForCurrentUser(form);
        assertEquals("new@example.com", user.getEmail());
        assertEquals("Newbie", user.getUsername());
        // The matching uid from the local database shows the user was stored, not only held in
        // memory.
        assertEquals(user.getUid(), sql().findUserByEmail("new@example.com").getUid());
        assertClosedDialogAndWentHome(form);
    }

    @Test
    public void signInMakesTheKnownUserCurrentAndGoesHome() throws Exception {
        // The player already exists before the form opens, so signing in must return exactly the
        // uuid seeded here.
        String uuid = seedPlayer("known@example.com", "Known", 3, 1000L);
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        submit(form, false, "known@example.com", "", "secret", "");
        User user = waitForCurrentUser(form);
        assertEquals(uuid, user.getUid());
        assertEquals("Known", sql().findUserByEmail("known@example.com").getUsername());
        assertClosedDialogAndWentHome(form);
    }

    @Test
    public void errorsAreShownAndNoUserIsStored() throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // A malformed e-mail is refused at once: the toast is checked right after submit, with no
        // wait for any answer.
        submit(form, true, "not-an-email", "Nick", "pw", "pw");
        assertEquals(form.getString(R.string.regform_error), latestToast());
        submit(form, true, "a@example.com", "Nick", "pw", "other");
        // No dialog has been shown in this test so far, so both refusals above stopped the form
        // before it sent anything.
        assertNull(ShadowDialog.getLatestDialog());

        seedPlayer("taken@example.com", "First", 1, 1000L);
        // For an e-mail that is already registered, the server answers with its own error text,
        // and the toast shows that text as given.
        submit(form, true, "taken@example.com", "Second", "pw", "pw");
        waitFor("the refusal", 5000, () -> "This e-mail is already registered".equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped, the sign-in gets no answer, and the generic signup_error is
        // shown instead of a server text.
        stopServer();
        submit(form, false, "taken@example.com", "", "pw", "");
        waitFor("no server", 5000, () -> form.getString(R.string.signup_error).equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed attempts leave no current user, and the seeded e-mail is still absent from
        // the local table.
        assertNull(ApplicationContext.getInstance(form).getCurrentUser());
        assertNull(sql().findUserByEmail("taken@example.com"));
    }

    @Test
    public void anErrorAnswerWithNoErrorTextShowsTheSignUpError() throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Neither body carries an error field: one is not JSON at all, and the other is an empty
        // object; both must fall back to signup_error.
        for (String body : new String[] {"<html>Bad Gateway</html>", "{}"}) {
            try (ServerSocket errors = answerEveryRequestWith(badGateway(body))) {
                // The toast count taken before the request lets the wait tell a new toast from the
                // one left by the previous body.
                int toasts = ShadowToast.shownToastCount();
                submit(form, false, "known@example.com", "", "secret", "");
                waitFor("the answer to " + body, 5000, () -> ShadowToast.shownToastCount() > toasts);
                assertEquals(form.getString(R.string.signup_error), latestToast());
            }
        }
        assertNull(ApplicationContext.getInstance(form).getCurrentUser());
    }

    private static void submit(Activity form, boolean newUser, String email, String nickName,
            String password, String confirmation) {
        ((CheckBox) form.findViewById(R.id.reg_checkBoxNewUser)).setChecked(newUser);
        // Setting the box must enable or disable the nickname field at once, before any text is
        // typed.
        assertEquals(newUser, form.findViewById(R.id.reg_editNickname).isEnabled());
        ((EditText) form.findViewById(R.id.reg_editEmail)).setText(email);
        ((EditText) form.findViewById(R.id.reg_editNickname)).setText(nickName);
        ((EditText) form.findViewById(R.id.reg_editPasswd)).setText(password);
        ((EditText) form.findViewById(R.id.reg_editConfirmPasswd)).setText(confirmation);
        form.findViewById(R.id.reg_btn_sign).performClick();
        // Idling the main looper runs the work posted by the click, such as toasts and the dialog,
        // before the caller asserts.
        shadowOf(form.getMainLooper()).idle();
    }

    private static User waitForCurrentUser(Activity form) {
        ApplicationContext app = ApplicationContext.getInstance(form);
        // The current user is set only after the server's answer arrives, so this polls for up to
        // 5000 ms.
        waitFor("the server's answer", 5000, () -> app.getCurrentUser() != null);
        return app.getCurrentUser();
    }

    private static void assertClosedDialogAndWentHome(Activity form) {
        // Expects that a dialog was shown for the request; it must close once the answer is
        // handled.
        waitFor("the dialog to close", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        Intent home = shadowOf(form).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // With CLEAR_TOP, an existing HomeActivity lower in the task is brought forward and the
        // activities above it are finished, instead of a second copy being stacked.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
