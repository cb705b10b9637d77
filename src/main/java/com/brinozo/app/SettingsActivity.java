/*
 * Settings screen that reads and writes the "app_settings" preferences for theme color, font size,
 * language, glass opacity and background blur, and handles logout. onCreate applies the saved
 * language, inflates the layout, then runs initViews, loadSettings and setupListeners in that
 * order. The current choice in each group is shown by full alpha while the others are dimmed.
 * Theme, opacity and blur changes take effect in place, while font and language changes recreate
 * the activity. Logout wipes the "user_info" preferences and restarts MainActivity in a fresh
 * task.
 */
package com.brinozo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    private View themePurple, themeBlue, themeGreen, themeOrange, themePink;
    private TextView fontSmall, fontMedium, fontLarge;
    private TextView langZh, langEn;
    private SeekBar seekGlass, seekBlur;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        // sp must be assigned before applyLanguage, which reads the language from it.
        sp = getSharedPreferences("app_settings", MODE_PRIVATE);
        // Runs before setContentView so the inflated layout resolves its strings in the chosen
        // locale.
        applyLanguage();
        setContentView(R.layout.activity_settings);
        initViews();
        // Saved values are loaded before listeners are attached, so the setProgress calls in
        // loadSettings trigger no preference writes or change notifications.
        loadSettings();
        setupListeners();
    }

    private void initViews() {
        themePurple = findViewById(R.id.theme_purple);
        themeBlue = findViewById(R.id.theme_blue);
        themeGreen = findViewById(R.id.theme_green);
        themeOrange = findViewById(R.id.theme_orange);
        themePink = findViewById(R.id.theme_pink);
        fontSmall = findViewById(R.id.font_small);
        fontMedium = findViewById(R.id.font_medium);
        fontLarge = findViewById(R.id.font_large);
        langZh = findViewById(R.id.lang_zh);
        langEn = findViewById(R.id.lang_en);
        seekGlass = findViewById(R.id.seek_glass);
        seekBlur = findViewById(R.id.seek_blur);
        TextView tvVersion = findViewById(R.id.tv_version);
        // If the package lookup throws, the fallback "1.0.0" is shown instead.
        try {
            tvVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            tvVersion.setText("1.0.0");
        }
        applyGlassToAllCards();
        View btnLogout = findViewById(R.id.btn_logout);
        if (btnLogout != null) btnLogout.setBackground(createGlassButtonBackground());
    }

    private void applyGlassToAllCards() {
        int[] cardIds = {R.id.card_appearance, R.id.card_language, R.id.card_about};
        for (int id : cardIds) {
            View card = findViewById(id);
            if (card != null) card.setBackground(createGlassBackground(20));
        }
    }

    private void loadSettings() {
        // Defaults when nothing is saved are purple, medium and zh, and 50 for both sliders.
        String theme = sp.getString("theme_color", "purple");
        updateThemeSelection(theme);

        String font = sp.getString("font_size", "medium");
        updateFontSelection(font);

        String lang = sp.getString("language", "zh");
        updateLangSelection(lang);

        seekGlass.setProgress(sp.getInt("glass_opacity", 50));
        seekBlur.setProgress(sp.getInt("background_blur", 50));
    }

    private void setupListeners() {
        themePurple.setOnClickListener(v -> saveTheme("purple"));
        themeBlue.setOnClickListener(v -> saveTheme("blue"));
        themeGreen.setOnClickListener(v -> saveTheme("green"));
        themeOrange.setOnClickListener(v -> saveTheme("orange"));
        themePink.setOnClickListener(v -> saveTheme("pink"));

        fontSmall.setOnClickListener(v -> saveFont("small"));
        fontMedium.setOnClickListener(v -> saveFont("medium"));
        fontLarge.setOnClickListener(v -> saveFont("large"));

        langZh.setOnClickListener(v -> saveLanguage("zh"));
        langEn.setOnClickListener(v -> saveLanguage("en"));

        seekGlass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The preference is written on every progress step during a drag, but
                // notifySettingsChanged fires only once, when the finger lifts.
                sp.edit().putInt("glass_opacity", progress).apply();
                glassOpacity = progress;
                // Card backgrounds are rebuilt immediately, so the slider previews live on this
                // screen.
                applyGlassToAllCards();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) { notifySettingsChanged(); }
        });

        seekBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sp.edit().putInt("background_blur", progress).apply();
                blurStrength = progress;
                // Blur is reapplied only when an overlay view exists; the saved value still
                // updates either way.
                if (blurOverlayView != null) applyBackgroundBlur(blurOverlayView);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) { notifySettingsChanged(); }
        });

        findViewById(R.id.btn_logout).setOnClickListener(v -> showLogoutConfirm());
    }

    private void saveTheme(String theme) {
        sp.edit().putString("theme_color", theme).apply();
        // themeColor is set before the logout button background is rebuilt below.
        themeColor = theme;
        updateThemeSelection(theme);
        View btnLogout = findViewById(R.id.btn_logout);
        if (btnLogout != null) btnLogout.setBackground(createGlassButtonBackground());
        // The toast shows the raw key after the label, e.g. the label followed by " blue".
        Toast.makeText(this, getString(R.string.settings_theme_color) + " " + theme, Toast.LENGTH_SHORT).show();
        notifySettingsChanged();
    }

    private void updateThemeSelection(String theme) {
        // Selected swatch gets alpha 1.0 and the rest 0.4; a stored value matching none of the
        // five dims every swatch.
        themePurple.setAlpha(theme.equals("purple") ? 1.0f : 0.4f);
        themeBlue.setAlpha(theme.equals("blue") ? 1.0f : 0.4f);
        themeGreen.setAlpha(theme.equals("green") ? 1.0f : 0.4f);
        themeOrange.setAlpha(theme.equals("orange") ? 1.0f : 0.4f);
        themePink.setAlpha(theme.equals("pink") ? 1.0f : 0.4f);
    }

    private void saveFont(String font) {
        sp.edit().putString("font_size", font).apply();
        updateFontSelection(font);
        Toast.makeText(this, getString(R.string.settings_font_size) + " " + font, Toast.LENGTH_SHORT).show();
        notifySettingsChanged();
        // recreate re-runs onCreate, so loadSettings reads the new font value and the layout is
        // rebuilt.
        recreate();
    }

    private void updateFontSelection(String font) {
        fontSmall.setAlpha(font.equals("small") ? 1.0f : 0.5f);
        fontMedium.setAlpha(font.equals("medium") ? 1.0f : 0.5f);
        fontLarge.setAlpha(font.equals("large") ? 1.0f : 0.5f);
    }

    private void saveLanguage(String lang) {
        sp.edit().putString("language", lang).apply();
        updateLangSelection(lang);
        // The locale is pushed into Resources first; recreate then re-runs onCreate, which applies
        // it again and reinflates the text.
        applyLanguage();
        recreate();
    }

    private void updateLangSelection(String lang) {
        langZh.setAlpha(lang.equals("zh") ? 1.0f : 0.5f);
        langEn.setAlpha(lang.equals("en") ? 1.0f : 0.5f);
    }

    private void applyLanguage() {
        String lang = sp.getString("language", "zh");
        // Any stored value other than "en" maps to simplified Chinese, e.g. "fr" gives Chinese.
        Locale locale = lang.equals("en") ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private void showLogoutConfirm() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_logout_confirm, null);
        // Being cancelable, back or an outside tap closes the dialog without logging out.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.GlassDialog)
            .setView(dialogView)
            .setCancelable(true)
            .create();
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // The dialog is dismissed before doLogout finishes the activity, so it is not left
            // showing on a closing window.
            dialog.dismiss();
            doLogout();
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void doLogout() {
        SharedPreferences userSp = getSharedPreferences("user_info", MODE_PRIVATE);
        // clear() removes every key in "user_info" only; "app_settings" is untouched, so theme,
        // font and language survive logout.
        userSp.edit().clear().apply();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so back cannot return to
        // screens from the logged-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
