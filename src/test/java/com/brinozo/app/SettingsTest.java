package com.brinozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends BackendTest {

    private static View overlay(BaseActivity activity) {
        return activity.findViewById(android.R.id.content).findViewWithTag("blur_overlay");
    }

    @Test
    public void settingsStoreAndApplyEachChoiceAndLogOut() {
        prefs("user_info").edit().putBoolean("is_logged_in", true).putInt("user_id", 3).commit();
        SharedPreferences sp = prefs("app_settings");
        ActivityController<SettingsActivity> controller = launch(SettingsActivity.class);
        SettingsActivity settings = controller.get();
        assertEquals("1.4", text(settings.findViewById(android.R.id.content), R.id.tv_version));

        settings.findViewById(R.id.theme_blue).performClick();
        assertEquals("blue", sp.getString("theme_color", ""));
        assertEquals("主题颜色 blue", toast());
        assertEquals(1f, settings.findViewById(R.id.theme_blue).getAlpha(), 0);
        assertEquals(0.4f, settings.findViewById(R.id.theme_purple).getAlpha(), 0);
        assertEquals(1, sp.getInt("settings_version", 0));

        ((SeekBar) settings.findViewById(R.id.seek_glass)).setProgress(100);
        assertEquals(100, sp.getInt("glass_opacity", 0));
        GradientDrawable card = (GradientDrawable) settings.findViewById(R.id.card_about).getBackground();
        assertEquals("glass alpha stops at 200", 200, card.getColor().getDefaultColor() >>> 24);
        ((SeekBar) settings.findViewById(R.id.seek_blur)).setProgress(20);
        assertEquals(20, sp.getInt("background_blur", 0));
        assertEquals(0.14f, overlay(settings).getAlpha(), 0.001f);

        settings.findViewById(R.id.font_large).performClick();
        idle();
        settings = controller.get();
        assertEquals("large", sp.getString("font_size", ""));
        assertEquals(1.2f, settings.getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(1f, settings.findViewById(R.id.font_large).getAlpha(), 0);

        settings.findViewById(R.id.lang_en).performClick();
        idle();
        settings = controller.get();
        assertEquals("Log out", text(settings.findViewById(android.R.id.content), R.id.btn_logout));
        settings.findViewById(R.id.theme_green).performClick();
        assertEquals("Theme color green", toast());

        settings.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(prefs("user_info").getAll().isEmpty());
        Intent main = next(settings);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void anActivityResumedAfterASettingsChangeRecreatesWithIt() {
        ActivityController<HomeActivity> home = launch(HomeActivity.class, "user_id", 1, "username", "alice");
        HomeActivity before = home.get();
        assertEquals(0.35f, overlay(before).getAlpha(), 0.001f);
        home.pause();

        SettingsActivity settings = start(SettingsActivity.class);
        ((SeekBar) settings.findViewById(R.id.seek_blur)).setProgress(100);
        settings.findViewById(R.id.font_large).performClick();

        home.resume();
        idle();
        assertNotSame(before, home.get());
        assertEquals(1.2f, home.get().fontScale, 0.001f);
        assertEquals(0.7f, overlay(home.get()).getAlpha(), 0.001f);
    }
}
