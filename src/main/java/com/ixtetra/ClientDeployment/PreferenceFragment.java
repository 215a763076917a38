/*
 * Hosts android.preference preferences in an androidx fragment. onCreate builds a
 * PreferenceManager through its hidden constructor. A caller then fills the manager's screen with
 * addPreferencesFromResource, and onCreateView binds that screen to a plain ListView, which gives
 * rows their click handling and edit dialogs. Every hidden manager method is called through
 * callPreferenceManager. addPreferencesFromResource must run after onCreate and before
 * onCreateView; otherwise the manager is null or the screen is unset when bind is called.
 */
package com.ixtetra.ClientDeployment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * An androidx fragment that shows android.preference preferences in a list, with their click and
 * edit dialogs. PreferenceManager's constructor and inflating are hidden, so they are reached
 * through reflection.
 */
public class PreferenceFragment extends Fragment {

    /**
     * Null until onCreate; every other method relies on it being set.
     */
    private PreferenceManager preference_manager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preference_manager = constructor.newInstance(getActivity(), 100);
        }
        catch (ReflectiveOperationException e) {
            // Any reflection failure, such as the hidden constructor being absent, becomes an
            // unchecked exception and fails fragment creation.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        // Binding sets the list's adapter and item clicks from the screen; with no screen set yet
        // this is a call on null.
        getPreferenceScreen().bind(list);

        return list;
    }

    public void addPreferencesFromResource(int preferencesResId) {

        // The current screen is passed as the root, so the first call builds a new screen and
        // later calls add their preferences to it.
        Object screen = callPreferenceManager("inflateFromResource", new Class<?>[] {Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        // Once set, this screen is what getPreferenceScreen returns and what findPreference
        // searches.
        callPreferenceManager("setPreferences", new Class<?>[] {PreferenceScreen.class}, screen);
    }

    public Preference findPreference(CharSequence key) {

        // Gives null when no preference has this key.
        return preference_manager.findPreference(key);
    }

    private PreferenceScreen getPreferenceScreen() {

        return (PreferenceScreen) callPreferenceManager("getPreferenceScreen", new Class<?>[0]);
    }

    private Object callPreferenceManager(String name, Class<?>[] types, Object... args) {

        try {
            // getDeclaredMethod needs the exact parameter types, so the Class array must match the
            // hidden signature.
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            // For getPreferenceScreen the varargs array is empty, matching its empty type list.
            return method.invoke(preference_manager, args);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
