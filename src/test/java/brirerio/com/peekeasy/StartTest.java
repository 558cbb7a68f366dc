/*
 * Follows a launch from SplashActivity. On a first run it goes to the Tutorial, and once the user
 * confirms not showing it again, a flag in shared preferences sends later launches to
 * MainActivity. startFromLauncher builds a splash and returns the intent it started, so each
 * launch decision is read from that intent. The other tests cover a logged-in user landing on the
 * feed, and a guest who logs in with a wrong and then the right password before MainActivity shows
 * the feed.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import brirerio.com.peekeasy.tutorial.Tutorial;

public class StartTest extends AppTestBase {

    /**
     * Each call builds a new splash, so the stored tutorial flag is read again on every launch.
     */
    private Intent startFromLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheTutorialUntilDontShowAgain() {
        Intent next = startFromLauncher();
        assertEquals(Tutorial.class.getName(), next.getComponent().getClassName());
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, next).setup().get();
        ViewPager2 pager = tutorial.findViewById(R.id.pager);
        // Next moves one page, to index 1; skip then jumps to the last page, index 3.
        tutorial.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        tutorial.findViewById(R.id.btn_skip).performClick();
        assertEquals(3, pager.getCurrentItem());
        // The dont-show-again button is looked up only once the last page is shown, so it is
        // awaited.
        await(() -> tutorial.findViewById(R.id.no_show_again_btn) != null);

        tutorial.findViewById(R.id.no_show_again_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flag may be written after the click returns, so the test waits on the stored
        // preference before the second launch.
        await(() -> SharePreferencesManagement.getSharedPreferences("TUTORIAL_SHARED").getBoolean("TUTORIAL_SHARED_KEY_SHOWN", false));
        // With the flag set, a fresh splash skips the tutorial.
        assertEquals(MainActivity.class.getName(), startFromLauncher().getComponent().getClassName());

        // The go-away button finishes the tutorial and starts MainActivity directly.
        tutorial.findViewById(R.id.tutorial_go_away_btn).performClick();
        assertTrue(tutorial.isFinishing());
        Intent start = started(tutorial);
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // A guest sees no feed and is sent to log in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // No user is logged in, so the fragment container stays empty.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void loggedInUserLandsOnTheFeed() throws Exception {
        // The content is created under a separate publisher before the viewing user logs in.
        ParseUser publisher = signUp("Bar Centrale", true);
        ParseObject content = newContent(publisher, "events", "Aperitivo in piazza", "Musica");
        ParseUser.logOut();
        loggedIn("Giulia", false);

        Intent next = startFromLauncher();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LocationContentFragment);
        ListView feed = main.findViewById(R.id.contentsListView);
        await(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
        // The new content is expected as the first feed row.
        assertEquals(content.getObjectId(), ((ParseObject) feed.getAdapter().getItem(0)).getObjectId());
    }

    @Test
    public void guestLogsInWithGoodAndWrongPasswordThenSeesTheFeed() throws Exception {
        // getUsername returns the email, which is what the login form takes.
        String email = signUp("Marco", false).getUsername();
        ParseUser.logOut();
        // restartController clears the logged-in state left by signUp, so MainActivity starts as a
        // guest.
        restartController();
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // The login screen is built from the intent MainActivity started for the guest.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(start.get())).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        // A wrong password ends in a toast, and waiting on it tells the request has finished.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        // isLogged stays false after the refused login.
        assertTrue(!CentralController.getInstance().isLogged);

        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        await(login::isFinishing);
        assertTrue(CentralController.getInstance().isLogged);
        assertEquals(email, CentralController.getInstance().currentUser.getUsername());
        start.pause().resume(); // back on MainActivity
        assertTrue(start.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LocationContentFragment);
    }
}
