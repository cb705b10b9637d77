/*
 * Shared base for screens that reads appearance settings from the "app_settings" preferences and
 * applies them. onCreate loads theme colour, font size, glass opacity and blur strength before
 * calling super, writes the font scale into the resource configuration, and records the
 * settings_version counter. Every setContentView overload then places a tagged overlay at the back
 * of a FrameLayout root, with alpha taken from the blur strength. A screen that changes settings
 * calls notifySettingsChanged to bump the counter, and onResume in any other screen recreates
 * itself when the counter no longer matches what it recorded. Subclasses use the colour and
 * drawable helpers to build themed backgrounds.
 */
package com.brinozo.app;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 基类Activity，提供统一的设置应用
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Same preferences file is read in onCreate and onResume and written by notifySettingsChanged.
     */
    protected SharedPreferences settingsSp;

    // 设置值
    protected String themeColor = "purple";
    /**
     * These defaults match the ones loadSettings uses when a key is absent.
     */
    protected float fontScale = 1.0f;
    protected int glassOpacity = 50;
    protected int blurStrength = 50;

    // 背景模糊视图
    protected View blurOverlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are loaded and applied before super.onCreate and before any subclass inflates
        // its layout.
        settingsSp = getSharedPreferences("app_settings", MODE_PRIVATE);
        loadSettings();
        applyFontScale();
        
        // 记录当前配置版本，用于检测设置变化
        currentSettingsVersion = settingsSp.getInt("settings_version", 0);
        
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change re-runs the overlay setup, which returns early if the layout already
        // holds one.
        setupBlurOverlay();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupBlurOverlay();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupBlurOverlay();
    }

    /**
     * 设置背景模糊遮罩视图
     * 更高的模糊度 = 更低的透明度 = 更不透明 = 背景更模糊
     */
    private void setupBlurOverlay() {
        // 获取根视图
        ViewGroup rootView = findViewById(android.R.id.content);
        // Only a FrameLayout content root gets the overlay; other root types are left unchanged.
        if (rootView == null || rootView.getChildCount() == 0) return;

        // 获取内容视图
        View contentView = rootView.getChildAt(0);
        if (!(contentView instanceof FrameLayout)) return;

        FrameLayout frameLayout = (FrameLayout) contentView;

        // 检查是否已经有遮罩视图
        blurOverlayView = frameLayout.findViewWithTag("blur_overlay");
        // The tag lookup stops repeated setContentView calls on the same layout from stacking
        // overlays.
        if (blurOverlayView != null) return;

        // 创建遮罩视图
        blurOverlayView = new View(this);
        // The tag lets later setups find this view; adding it at child index 0 makes it draw
        // beneath the layout's own views.
        blurOverlayView.setTag("blur_overlay");
        blurOverlayView.setBackgroundResource(R.drawable.blur_overlay);

        // 添加到根视图的最底层
        frameLayout.addView(blurOverlayView, 0);

        // 应用当前模糊度设置
        applyBackgroundBlur(blurOverlayView);
    }

    /**
     * Settings counter this instance was built with; onResume compares it with the stored value.
     */
    private int currentSettingsVersion = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // 检查设置是否在其他Activity中被修改
        int newVersion = settingsSp.getInt("settings_version", 0);
        // Example: this screen recorded 3, a settings screen bumped it to 4; on return 4 differs
        // from 3, so the value is stored and recreate runs onCreate again, reloading every
        // setting.
        if (newVersion != currentSettingsVersion) {
            currentSettingsVersion = newVersion;
            // 重新创建Activity以应用新主题
            recreate();
        }
    }

    /**
     * 通知其他Activity设置已更改
     */
    protected void notifySettingsChanged() {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // another screen's onResume sees the new number.
        int version = settingsSp.getInt("settings_version", 0) + 1;
        settingsSp.edit().putInt("settings_version", version).apply();
    }

    /**
     * 加载设置
     */
    private void loadSettings() {
        themeColor = settingsSp.getString("theme_color", "purple");

        // 字体大小
        String fontSize = settingsSp.getString("font_size", "medium");
        // Any value other than "small" or "large", including "medium" or an unknown string, gives
        // 1.0.
        switch (fontSize) {
            case "small": fontScale = 0.85f; break;
            case "large": fontScale = 1.2f; break;
            default: fontScale = 1.0f; break;
        }

        glassOpacity = settingsSp.getInt("glass_opacity", 50);
        blurStrength = settingsSp.getInt("background_blur", 50);
    }

    /**
     * 应用字体缩放
     */
    private void applyFontScale() {
        Configuration config = getResources().getConfiguration();
        // Scaled-pixel text is multiplied by this; with "large", 16sp renders as 1.2 times its
        // normal size.
        config.fontScale = fontScale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * 获取主题颜色（浅色）
     */
    protected int getThemeColorInt() {
        // Any unknown theme name falls back to the default colour, the same one "purple" gets.
        switch (themeColor) {
            case "blue": return Color.parseColor("#448AFF");
            case "green": return Color.parseColor("#69F0AE");
            case "pink": return Color.parseColor("#FF80AB");
            case "orange": return Color.parseColor("#FFAB40");
            default: return Color.parseColor("#B388FF");
        }
    }

    /**
     * 获取主题颜色（深色）
     */
    protected int getThemeColorDark() {
        switch (themeColor) {
            case "blue": return Color.parseColor("#2962FF");
            case "green": return Color.parseColor("#00E676");
            case "pink": return Color.parseColor("#FF4081");
            case "orange": return Color.parseColor("#FF9100");
            default: return Color.parseColor("#7C4DFF");
        }
    }

    /**
     * 创建玻璃拟态背景
     */
    protected GradientDrawable createGlassBackground(int cornerRadius) {
        // 透明度设置：数值越大透明度越高
        // 这里限制最大透明度为200
        int alpha = (int) (glassOpacity * 2.55f);
        // Example: opacity 50 gives (int)127.5 = 127; 100 gives 255, capped to 200, so the panel
        // never becomes fully opaque.
        if (alpha > 200) alpha = 200;
        
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.argb(alpha, 26, 23, 48));
        // The corner radius is converted from dp, while the stroke width of 1 is in raw pixels.
        drawable.setCornerRadius(dpToPx(cornerRadius));
        drawable.setStroke(1, Color.argb(0x33, 0xFF, 0xFF, 0xFF));
        return drawable;
    }

    /**
     * 创建按钮背景（带渐变）
     */
    protected GradientDrawable createGlassButtonBackground() {
        // The gradient runs from the light to the dark theme colour, both at the fixed alpha and
        // unaffected by glassOpacity.
        int color = getThemeColorInt();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // 使用固定透明度0.4（0x66）
        drawable.setColors(new int[]{
            Color.argb(0x66, r, g, b),
            Color.argb(0x66, Color.red(getThemeColorDark()), Color.green(getThemeColorDark()), Color.blue(getThemeColorDark()))
        });
        drawable.setCornerRadius(dpToPx(16));
        // 添加微弱的边框
        drawable.setStroke(1, Color.argb(0x4D, 255, 255, 255));
        return drawable;
    }

    /**
     * 应用背景模糊效果
     * 更高的模糊度 = 更低的透明度 = 更不透明 = 背景更模糊
     */
    protected void applyBackgroundBlur(View overlayView) {
        if (overlayView == null) return;

        // 设置overlay的透明度
        // 模糊度越高（blurStrength越大），遮罩越不透明，背景越模糊
        float alpha = (blurStrength / 100f) * 0.7f;
        overlayView.setAlpha(alpha);
    }

    /**
     * 应用主题到文本视图
     */
    protected void applyThemeToText(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.getTextSize();
                dpToPx(18);
            }
            if (child instanceof ViewGroup) {
                applyThemeToText((ViewGroup) child);
            }
        }
    }

    protected int dpToPx(int dp) {
        // The cast truncates; 16 dp at density 2.625 gives 42.0, so 42 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
