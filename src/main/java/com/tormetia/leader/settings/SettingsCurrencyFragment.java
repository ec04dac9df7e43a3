/*
 * Lists one entry per distinct currency found among the platform's available locales, names each
 * in the app's chosen locale, and sorts them by that name. Tapping an entry stores that currency
 * as the app currency and goes back. locales keeps one locale per currency in the same order as
 * items, so a tapped position maps straight back to its currency.
 */
package com.tormetia.leader.settings;

import android.app.Fragment;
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
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SettingsCurrencyFragment extends Fragment {

    private ListView mListView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_currency, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = view.findViewById(android.R.id.list);
        final ArrayList<Locale> locales = new ArrayList<>();

        Set<Currency> currencySet = new HashSet<>();
        for (Locale l : Locale.getAvailableLocales()) {
            // Currency.getInstance throws for locales whose country has no supported code, and
            // gives null for a country without a currency. Such locales are left out, and those
            // that throw are logged.
            try {
                Currency currency = Currency.getInstance(l);

                // The first locale seen for each currency is kept and later ones are skipped; the
                // many locales that share a currency collapse to a single row.
                if (currency == null || currencySet.contains(currency)) {
                    continue;
                }
                currencySet.add(currency);
                locales.add(l);
            } catch (IllegalArgumentException e) {
                Analytics.logException(getActivity(), e);
            }
        }
        final Locale appLocale = Prefs.getAppLocale(getActivity());

        // Each kept locale has a non-null currency, so getInstance can be called again here.
        // Matching is case-insensitive, and currencies with equal names end up next to each other.
        Collections.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale l1, Locale l2) {
                String name1 = Currency.getInstance(l1).getDisplayName(appLocale);
                String name2 = Currency.getInstance(l2).getDisplayName(appLocale);
                return name1.compareToIgnoreCase(name2);
            }
        });

        // Built after sorting, so items[i] names the currency of locales.get(i).
        String[] items = new String[locales.size()];
        int index = 0;
        for (Locale l : locales) {
            Currency currency = Currency.getInstance(l);
            items[index++] = currency.getDisplayName(appLocale);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Locale locale = locales.get(i);
                Currency currency = Currency.getInstance(locale);
                Prefs.setAppCurrency(getActivity(), currency);
                // Stores the currency and then returns to the previous screen.
                getActivity().onBackPressed();
            }
        });
    }
}
