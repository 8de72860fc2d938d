/*
 * Robolectric tests that open each chapter screen through its launcher entry and check what a user
 * sees: the pages in asset order, the back button with the interstitial ad, pinch and drag on the
 * current page, and adding a picked image. Every test gets its activity class and intent from the
 * launcher entry whose label matches. Pages are told apart by their top-left pixel, so each asset
 * must differ at pixel (0,0) for the order checks to mean anything. Touches are built as
 * MotionEvents and dispatched to the page's ImageView, so they reach its touch listener.
 */
package com.torleria.javed.generalscience10e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChapterScreenTest {

    /** Opens the chapter that the launcher entry of the given label starts. */
    private static ActivityController<? extends Activity> launch(String label) throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Limiting the query to this app's package keeps other launchers out; the copy made below
        // adds the component, so the screen gets the same action and category as when started from
        // the home screen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : packageManager.queryIntentActivities(main, 0)) {
            // The first entry whose visible label matches wins, so two entries sharing a label
            // would open whichever the package manager lists first.
            if (label.equals(entry.activityInfo.loadLabel(packageManager).toString())) {
                Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                return Robolectric.buildActivity(screen, new Intent(main).setComponent(
                        new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name)));
            }
        }
        // Throws instead of returning null, so a label missing from the manifest fails the test
        // with its name.
        throw new AssertionError("no launcher entry " + label);
    }

    /** The top-left pixel of each page that the screen's pager shows, in page order. */
    static List<Integer> pageColours(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        PagerAdapter adapter = pager.getAdapter();
        List<Integer> colours = new ArrayList<Integer>();
        for (int position = 0; position < adapter.getCount(); position++) {
            // Each page made here is passed to destroyItem right after its pixel is read, pairing
            // every instantiateItem with a destroyItem.
            View page = (View)adapter.instantiateItem(pager, position);
            ImageView image = page.findViewById(R.id.image);
            // The cast expects the page image to be set as a BitmapDrawable; any other drawable
            // throws ClassCastException.
            colours.add(((BitmapDrawable)image.getDrawable()).getBitmap().getPixel(0, 0));
            adapter.destroyItem(pager, position, page);
        }
        return colours;
    }

    private static List<Integer> assetColours(Activity activity, String folder) throws Exception {
        List<Integer> colours = new ArrayList<Integer>();
        // Each chapter folder holds pages 1.png to 3.png, for example ch2/1.png, ch2/2.png and
        // ch2/3.png.
        for (int page = 1; page <= 3; page++) {
            InputStream in = activity.getAssets().open(folder + "/" + page + ".png");
            colours.add(BitmapFactory.decodeStream(in).getPixel(0, 0));
            in.close();
        }
        return colours;
    }

    @Test
    public void eachLauncherEntryOpensItsChapterPagesInNameOrder() throws Exception {
        String[][] chapters = {{"Chapter 2", "ch2"}, {"Chapter 3", "ch3"}, {"Chapter 4", "ch4"}};
        for (String[] chapter : chapters) {
            Activity activity = launch(chapter[0]).setup().get();
            List<Integer> expected = assetColours(activity, chapter[1]);
            // Three distinct colours are needed, or the list comparison below could not catch
            // pages shown out of order.
            assertEquals(3, new HashSet<Integer>(expected).size());
            assertEquals(expected, pageColours(activity));
        }
    }

    private static InterstitialAd interstitial(Activity activity) throws Exception {
        // Reads the private mInterstitialAd field by reflection, so renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = activity.getClass().getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        return (InterstitialAd)field.get(activity);
    }

    @Test
    public void backBeforeTheInterstitialLoadsClosesAtOnce() throws Exception {
        // Only create() runs and the main looper is not idled, so the test expects the ad's load
        // to be still pending.
        Activity activity = launch("Chapter 2").create().get();
        assertFalse(interstitial(activity).isLoaded());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithTheInterstitialLoadedShowsItAndClosesWhenItCloses() throws Exception {
        Activity activity = launch("Chapter 3").setup().get();
        // Idling the main looper runs the load posted by loadAd, which sets the loaded flag.
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialAd ad = interstitial(activity);
        assertTrue(ad.isLoaded());
        activity.onBackPressed();
        // show() clears the loaded flag and calls onAdClosed, so false here means show() ran, and
        // the close callback must finish the screen.
        assertFalse("the ad was shown", ad.isLoaded());
        assertTrue(activity.isFinishing());
    }

    /** The image of the page that the pager of an opened chapter shows now. */
    private static ImageView currentPageImage(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int index = 0; index < pager.getChildCount(); index++) {
            View page = pager.getChildAt(index);
            // The current page is the child whose left edge equals the pager's scroll offset;
            // after setup both are 0 for the first page.
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.image);
            }
        }
        throw new AssertionError("no current page");
    }

    /** Sends a touch event to the view with one pointer for each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // Values come in x, y pairs; an odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int pointer = 0; pointer < count; pointer++) {
            properties[pointer] = new MotionEvent.PointerProperties();
            // Pointer ids are 0 to count-1, matching each pointer's index.
            properties[pointer].id = pointer;
            coords[pointer] = new MotionEvent.PointerCoords();
            coords[pointer].x = xy[2 * pointer];
            coords[pointer].y = xy[2 * pointer + 1];
        }
        long time = SystemClock.uptimeMillis();
        // Down and event time are both now; meta state, buttons, device, edge flags, source and
        // flags are 0, and x and y precision are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float matrixValue(ImageView image, int index) {
        // The matrix comes out as nine row-major values, read with constants such as
        // Matrix.MSCALE_X and Matrix.MTRANS_X.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[index];
    }

    @Test
    public void pinchingOutwardZoomsTheCurrentPage() throws Exception {
        ImageView image = currentPageImage(launch("Chapter 2").setup().get());
        float scale = matrixValue(image, Matrix.MSCALE_X);
        touch(image, MotionEvent.ACTION_DOWN, 100, 200);
        // The pointer index sits above ACTION_POINTER_INDEX_SHIFT, marking pointer 1 as the finger
        // that went down.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        for (int step = 1; step <= 5; step++) {
            // The fingers spread 20 px apart each step, so their span grows from 200 to 400; the
            // scale factors multiply toward 2, which leaves room above the 1.5 asserted.
            touch(image, MotionEvent.ACTION_MOVE, 100 - 20 * step, 200, 300 + 20 * step, 200);
        }
        assertTrue(matrixValue(image, Matrix.MSCALE_X) > scale * 1.5f);
    }

    @Test
    public void draggingOneFingerMovesTheCurrentPage() throws Exception {
        ImageView image = currentPageImage(launch("Chapter 3").setup().get());
        float x = matrixValue(image, Matrix.MTRANS_X);
        float y = matrixValue(image, Matrix.MTRANS_Y);
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // The move is 30 right and 40 down from the down point, and the listener translates by
        // that difference, so the translation grows by exactly 30 and 40.
        touch(image, MotionEvent.ACTION_MOVE, 130, 140);
        assertEquals(x + 30, matrixValue(image, Matrix.MTRANS_X), 0.01f);
        assertEquals(y + 40, matrixValue(image, Matrix.MTRANS_Y), 0.01f);
    }

    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Clicks the screen's add button and returns the pick request that it started. */
    private static Intent clickAddImage(Activity activity) {
        ArrayList<View> buttons = new ArrayList<View>();
        // Finds the button by its visible text; buttons.get(0) throws if no view shows that text.
        activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(R.string.addImage), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // All three chapters must use the same request code, the one declared as Ch4.PICK_IMAGE.
        assertEquals(Ch4.PICK_IMAGE, request.requestCode);
        return request.intent;
    }

    /**
     * Recreating the screen (rotation) keeps its pages, the picked full-size one too, while the
     * saved state stays well under the 1 MB that the system takes.
     */
    @Test
    public void aPickedImageBecomesTheSelectedLastPageAndOutlivesRecreation() throws Exception {
        File picked = folder.newFile("picked.png");
        // A 1000 by 1000 ARGB_8888 bitmap takes 1000 * 1000 * 4 = 4,000,000 bytes raw, far over
        // the 100 KB limit checked below, so the saved state cannot hold its pixels.
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        OutputStream out = new FileOutputStream(picked);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        for (String chapter : new String[] {"Chapter 2", "Chapter 3", "Chapter 4"}) {
            ActivityController<? extends Activity> controller = launch(chapter).setup();
            Activity activity = controller.get();
            Intent request = clickAddImage(activity);
            // Delivers the pick result to the screen with a file Uri pointing at the magenta PNG.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            List<Integer> pages = pageColours(activity);
            assertEquals(4, pages.size());
            assertEquals(Color.MAGENTA, (int)pages.get(3));
            // Index 3 is the fourth page, the one just added.
            assertEquals(3, ((ViewPager)activity.findViewById(R.id.pager)).getCurrentItem());
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            Parcel parcel = Parcel.obtain();
            state.writeToParcel(parcel, 0);
            // Measures the saved state as a parcel, whose dataSize is the byte count the system
            // would carry.
            assertTrue(chapter + " saved " + parcel.dataSize() + " bytes", parcel.dataSize() < 100 * 1024);
            // recreate() destroys the screen and restores it from the saved state, so the same
            // four colours must come back in order.
            assertEquals(pages, pageColours(controller.recreate().get()));
        }
    }

    @Test
    public void aPickWithoutAReadableImageAddsNoPage() throws Exception {
        Activity activity = launch("Chapter 2").setup().get();
        Intent request = clickAddImage(activity);
        // Covers three results that carry no usable image: a cancel, OK without data, and OK with
        // a Uri to a file that does not exist.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "missing.png"))));
        assertEquals(3, pageColours(activity).size());
    }
}
