/*
 * Lists the locales from Prefs.getAvailableLocales, each named in its own language and sorted by
 * that name, and asks for confirmation before switching the app's language. On yes, when
 * Prefs.setAppLocale returns true, the app's launch intent is started on a cleared task; the host
 * activity finishes either way.
 */
package com.tormetia.leader.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class SettingsLocaleFragment extends Fragment {

    private ListView mListView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_locale, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = view.findViewById(android.R.id.list);
        // Sorted in place below; the click listener indexes this same sorted array, so positions
        // in the list match it.
        final Locale[] locales = Prefs.getAvailableLocales(getActivity());

        Arrays.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale l1, Locale l2) {
                // Each locale is named in its own language, for example German as "Deutsch", so
                // the order follows those native names and ignores case.
                String name1 = l1.getDisplayName(l1);
                String name2 = l2.getDisplayName(l2);
                return name1.compareToIgnoreCase(name2);
            }
        });

        String[] items = new String[locales.length];
        int index = 0;
        for (Locale l : locales) {
            items[index++] = l.getDisplayName(l);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // final so the dialog's listener can still use it after this method returns.
                final Locale selectedLocale = locales[i];
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.language_change, selectedLocale.getDisplayName(selectedLocale)))
                        .setNeutralButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the launch intent only when this returns true. The clear
                                // flags remove the existing activities so the app starts again in
                                // the new locale; with false only this activity finishes.
                                if (Prefs.setAppLocale(getActivity(), selectedLocale)) {
                                    Context context = getActivity();
                                    Intent intent = Utils.getAppLaunchIntent(context);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                }
                                getActivity().finish();
                            }
                        })
                        .show();
            }
        });
    }
}
