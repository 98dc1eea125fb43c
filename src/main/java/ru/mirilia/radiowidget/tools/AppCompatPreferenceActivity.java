package ru.mirilia.radiowidget.tools;

import android.preference.PreferenceActivity;

/**
 * Основа экрана настроек
 */
public class AppCompatPreferenceActivity extends PreferenceActivity {
}
