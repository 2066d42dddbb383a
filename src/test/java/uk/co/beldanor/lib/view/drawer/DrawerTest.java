/*
 * Drives the navigation drawer under Robolectric through AppRunner: after sign-in and launch the
 * app reaches HomeActivity, whose DrawerList has one item per screen. Each item is clicked to
 * check the screen it starts. That screen is then built from the started intent, and
 * assertOwnItemOnlyClosesTheDrawer checks that its own item only closes its drawer. The second
 * test switches four features off through the Flags shadow. It saves and restores DrawerList's
 * static classes list by reflection, because that list outlives a single test.
 */
package uk.co.beldanor.lib.view.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.Flags;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.MessageHistoryListActivity;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.activities.MyDetailsActivity;
import uk.co.beldanor.lib.activities.TipsActivity;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.activities.promos.PromoActivity;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;

/** The drawer of the drawer screens, met first on Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DrawerTest {

    /**
     * The index in expected is the drawer position, and Home sits at position 0, so Home is only
     * checked for closing the drawer.
     */
    @Test
    public void eachItemOpensItsScreenWhoseOwnItemOnlyClosesTheDrawer() throws Exception {
        AppRunner.signIn("07700900602", "Dan Drawer", "dan@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        assertTrue(home instanceof HomeActivity);
        DrawerList drawer = (DrawerList) home.findViewById(R.id.left_drawer);

        List<Class<?>> expected = Arrays.<Class<?>>asList(HomeActivity.class, MyBookingsActivity.class,
                TrackMyCarActivity.class, LeaveFeedbackActivity.class, ListCardsActivity.class, TipsActivity.class,
                PromoActivity.class, BusinessAccountsActivity.class, MessageHistoryListActivity.class);
        assertEquals(expected.size(), drawer.getAdapter().getCount());
        // My bookings' row shows its badge also when it reuses the row of an item without one.
        View recycled = drawer.getAdapter().getView(1, drawer.getAdapter().getView(0, null, drawer), drawer);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.badge).getVisibility());
        assertOwnItemOnlyClosesTheDrawer(home, 0);
        for (int i = 1; i < expected.size(); i++) {
            // Each click's intent is popped from Home's shadow before the next click, so intents
            // from different items cannot mix.
            drawer.performItemClick(null, i, 0);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(expected.get(i).getName(), opened.getComponent().getClassName());
            if (expected.get(i) != TipsActivity.class) {
                // setup() takes the screen through create, start and resume, so its drawer exists
                // before its own item is clicked.
                Activity screen = Robolectric.buildActivity(expected.get(i).asSubclass(Activity.class), opened)
                        .setup().get();
                assertOwnItemOnlyClosesTheDrawer(screen, i);
            }
        }

        home.findViewById(R.id.nav_header).performClick();
        assertEquals(MyDetailsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The call row starts ACTION_CALL with a tel: URI built from the support_num string.
        home.findViewById(R.id.nav_call_us).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + home.getString(R.string.support_num)), call.getData());

        // A destroyed screen's drawer leaves no request queue threads running.
        int threads = volleyThreads();
        // The thread count taken just before is the baseline that this screen's create and destroy
        // must return to.
        Robolectric.buildActivity(MessageHistoryListActivity.class).setup().destroy();
        // Volley's threads end asynchronously, so this waits up to 50 rounds of 20 ms for the
        // count to fall back before the final assert.
        for (int i = 0; i < 50 && volleyThreads() > threads; i++) {
            AppRunner.idle(20);
        }
        assertEquals(threads, volleyThreads());
    }

    /**
     * Counts live threads whose class lies in Volley's package, such as its cache and network
     * dispatchers.
     */
    private static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.android.volley.")) {
                count++;
            }
        }
        return count;
    }

    /** With payments, tips, promos and business accounts off, their items are left out. */
    @Test
    @Config(shadows = Flags.class)
    @SuppressWarnings("unchecked")
    public void itemsOfFeaturesSwitchedOffAreLeftOut() throws Exception {
        // Turning these four flags off drops payments' card list, tips, promos and business
        // accounts, leaving 5 of the 9 items.
        Flags.set(R.string.payments_active, "false");
        Flags.set(R.string.default_tips_enabled, "false");
        Flags.set(R.string.app_promos_is_enabled, "false");
        Flags.set(R.string.app_business_account_is_enabled, "false");
        // The private static list is copied first, and the finally block refills it, so later
        // tests in the same run see every item again.
        Field field = DrawerList.class.getDeclaredField("classes");
        field.setAccessible(true);
        List<Class> classes = (List<Class>) field.get(null);
        List<Class> all = new ArrayList<>(classes);
        try {
            AppRunner.signIn("07700900602", "Dan Drawer", "dan@example.com");
            Activity home = AppRunner.next(AppRunner.launch());
            DrawerList drawer = (DrawerList) home.findViewById(R.id.left_drawer);
            assertEquals(5, drawer.getAdapter().getCount());
            // Messages, once at position 8, is now position 4, because the four items before it
            // were dropped.
            drawer.performItemClick(null, 4, 0);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(MessageHistoryListActivity.class.getName(), intent.getComponent().getClassName());
            assertOwnItemOnlyClosesTheDrawer(Robolectric.buildActivity(MessageHistoryListActivity.class, intent)
                    .setup().get(), 4);
        } finally {
            classes.clear();
            classes.addAll(all);
        }
    }

    /**
     * Opens the screen's drawer without animation and clicks the item at position. It then checks
     * that no activity started, the drawer is shut and the screen is not finishing. The
     * DrawerLayout is taken as the list's grandparent.
     */
    private static void assertOwnItemOnlyClosesTheDrawer(Activity screen, int position) {
        DrawerLayout layout = (DrawerLayout) screen.findViewById(R.id.left_drawer).getParent().getParent();
        layout.openDrawer(GravityCompat.START, false);
        DrawerList drawer = (DrawerList) screen.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, 0);
        // The drawer slides shut as the window draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Ten rounds of 100 ms idling, each followed by a draw onto a 1x1 bitmap, let the close
        // run to its end before the asserts.
        for (int i = 0; i < 10; i++) {
            AppRunner.idle(100);
            screen.getWindow().getDecorView().draw(canvas);
        }
        // The screen's class name labels a failure, so the failing item can be told apart.
        assertNull(screen.getClass().getSimpleName(), shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.getClass().getSimpleName(), layout.isDrawerOpen(GravityCompat.START));
        assertFalse(screen.isFinishing());
    }
}
