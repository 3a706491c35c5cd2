/*
 * Robolectric tests. One opens About from the launcher screen's menu and checks its texts and its
 * up navigation. Two others measure AspectRatioImageView with fixed-size drawables under chosen
 * measure specs, tracing how the adjust mode, the reference ancestor's height and padding shape
 * the result. Helpers build the activity, the drawables and the specs.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About from the audio screen's options menu, and AspectRatioImageView's measuring rules. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndImageTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * forceLayout makes measure run again even when the specs equal the last ones, since a view
     * otherwise skips re-measuring; the result is {width, height}.
     */
    private static int[] measure(View view, int width, int widthMode, int height, int heightMode) {
        view.forceLayout();
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * Compares as "WxH" text, so a failure shows both sizes at once.
     */
    private static void assertSize(int width, int height, int[] size) {
        assertEquals(width + "x" + height, size[0] + "x" + size[1]);
    }

    /**
     * A GradientDrawable sized with setSize reports that intrinsic size, which gives the image a
     * known aspect ratio.
     */
    private static GradientDrawable drawable(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    /**
     * Builds About directly through its full lifecycle, without going through the menu.
     */
    private static AndromoAboutActivity about() {
        return Robolectric.buildActivity(AndromoAboutActivity.class,
                new Intent(TestHost.app(), AndromoAboutActivity.class)).setup().get();
    }

    @Test
    public void aboutFromTheOptionsMenuShowsTheAppLinesAndUpCloses() {
        Activity audio = TestHost.launch();
        // The launcher screen is the only one activity_000_classes names, so it offers no up.
        assertEquals(0, audio.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Menu menu = ((Toolbar) audio.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(R.id.about_menu_item);
        assertEquals("About", item.getTitle().toString());
        // Runs the item's action as a tap would; Robolectric only records the started activity, so
        // it is built by hand below.
        assertTrue(menu.performIdentifierAction(R.id.about_menu_item, 0));
        Intent started = shadowOf(audio).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        // Built from the recorded intent, so About gets exactly what the menu sent.
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals("About Audio Player", about.getActionBar().getTitle().toString());
        assertTrue((about.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ViewGroup toolbar = (ViewGroup) about.findViewById(R.id.toolbar);
        // The toolbar's up button is its ImageButton child, and clicking it must finish About.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutLogoFollowsTheHeightCappedByTheReferenceAncestor() {
        AndromoAboutActivity activity = about();
        View root = activity.findViewById(R.id.about_root);
        AspectRatioImageView logo = (AspectRatioImageView) activity.findViewById(R.id.andromo_logo);
        // Its placeholder colour has no intrinsic size: measured as a plain ImageView.
        assertSize(300, 1, measure(logo, 300, MeasureSpec.EXACTLY, 400, MeasureSpec.AT_MOST));
        logo.setImageDrawable(drawable(150, 100));
        // about_root measured 480 high caps nothing here, so the width below is 200 × 150/100 =
        // 300.
        measure(root, 320, MeasureSpec.EXACTLY, 480, MeasureSpec.EXACTLY);
        // adjust=height: height as given, width follows the drawable.
        assertSize(300, 200, measure(logo, 1000, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY));
        // about_root (heightRatio 1) measured 90 high caps the height the width follows.
        measure(root, 320, MeasureSpec.EXACTLY, 90, MeasureSpec.EXACTLY);
        // 90 × 150/100 = 135 wide, while the exact height of 200 stays.
        assertSize(135, 200, measure(logo, 1000, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY));
        // A fixed layout height wins over the measured one; padding comes off the cap and is added back.
        root.setLayoutParams(new FrameLayout.LayoutParams(320, 70));
        logo.setPadding(4, 5, 4, 5);
        // The cap is 70 − 5 − 5 = 60 and the width 60 × 150/100 = 90, plus 4 + 4 = 98.
        assertSize(98, 200, measure(logo, 1000, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY));
    }

    @Test
    public void imageFollowsWidthHeightOrBothFromItsAttributes() {
        Activity activity = about();
        AspectRatioImageView width = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").addAttribute(R.attr.relativeView, "@id/about_root").build());
        width.setImageDrawable(drawable(150, 100));
        FrameLayout small = new FrameLayout(activity);
        small.setId(R.id.about_root);
        small.addView(width);
        // If it were consulted, this 100×100 parent would cap the result; instead width 300 gives
        // 300 × 100/150 = 200.
        small.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        // Both ratios 1: the reference view is not searched, so it caps nothing.
        assertSize(300, 200, measure(width, 300, MeasureSpec.EXACTLY, 500, MeasureSpec.AT_MOST));

        AspectRatioImageView height = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").build());
        height.setImageDrawable(drawable(100, 150));
        // 200 × 100/150 = 133.3, truncated to 133.
        assertSize(133, 200, measure(height, 500, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY));

        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        // Width fit 400/200 = 2 and height fit 300/100 = 3.
        both.setImageDrawable(drawable(200, 100));
        both.setPadding(10, 10, 10, 10);
        // Limits 400x300 inside the padding: the smaller fit ratio 2 gives 400x200, plus padding.
        assertSize(420, 220, measure(both, 420, MeasureSpec.AT_MOST, 320, MeasureSpec.AT_MOST));
    }
}
