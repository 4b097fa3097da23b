/*
 * Shows the preferences from options_preferences and makes the Celsius and Fahrenheit checkboxes
 * act as a pair. It also puts the app's version name in the summary of pref_versionnumber.
 */
package com.dormerel.laptimermanager.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dormerel.laptimermanager.R;

public class OptionsFragment extends PreferenceFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.options_preferences);


        Preference.OnPreferenceChangeListener mPrefsListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String keystr = preference.getKey();
                if ( keystr.equals("checkboxPrefC")) {
                    CheckBoxPreference pref1 = (CheckBoxPreference) findPreference("checkboxPrefF");
                    pref1.setChecked(false);
                } else if ( keystr.equals("checkboxPrefF")) {
                    CheckBoxPreference pref1 = (CheckBoxPreference) findPreference("checkboxPrefC");
                    pref1.setChecked(false);
                }

                // Returning newValue refuses any uncheck, and the partner box is cleared either
                // way, so tapping a box always leaves it checked and its partner unchecked.
                return (Boolean) newValue;
            }
        };

        Preference fahrenheitPref = findPreference("checkboxPrefF");
        Preference celsiusPref = findPreference("checkboxPrefC");

        fahrenheitPref.setOnPreferenceChangeListener(mPrefsListener);
        celsiusPref.setOnPreferenceChangeListener(mPrefsListener);


        // If the package lookup throws, this initial string stays as the summary.
        String versionName = "HIBA";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }catch (Exception e){
        }

        Preference customPref = findPreference("pref_versionnumber");

        if (customPref != null) {
            customPref.setSummary(versionName);
        }


    }

}
