/*
 * Shows the list of country dialing codes, read from a string-array resource, so the user can pick
 * one and send it back to the screen that opened this one. Entries are grouped by a sort letter
 * taken from their pinyin and ordered by comparator. The side bar jumps the list to a letter's
 * first entry. The header shows the currently chosen country passed in through the intent. Tapping
 * an entry returns its name and number with RESULT_OK and closes the screen.
 */
package com.allaren.hairball.business.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.business.login.country.CountryAdapter;
import com.allaren.hairball.model.entity.CountrySortModel;
import com.allaren.hairball.utils.PinyinUtils;
import com.allaren.hairball.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CountryPhoneActivity extends BaseActivity {

    private ListView listView;

    /**
     * The same list is passed to the adapter, and item clicks index it directly by position, so it
     * must stay in the order the adapter shows.
     */
    private List<CountrySortModel> countries;
    private CountryAdapter adapter;
    private SideBar sideBar;
    private TextView currentNameView;
    private TextView currentNumberView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_country;
    }

    // "@" entries sort first, "#" entries last, the rest by letter
    Comparator<CountrySortModel> comparator = (model, other) -> {
        // Trace: "@" against "A" gives -1, "#" against "A" gives 1, "@" against "#" gives -1 from
        // the first matching branch, and "B" against "D" falls through to compareTo.
        if (TextUtils.equals(model.sortLetters, other.sortLetters)) {
            return 0;
        } else if ("@".equals(model.sortLetters) || "#".equals(other.sortLetters)) {
            return -1;
        } else if ("#".equals(model.sortLetters) || "@".equals(other.sortLetters)) {
            return 1;
        } else {
            return model.sortLetters.compareTo(other.sortLetters);
        }
    };

    private void bindViews() {
        listView = findViewById(R.id.lv_main);
        sideBar = findViewById(R.id.sidebar_country);

        currentNameView = findViewById(R.id.tv_current_country_name);
        currentNumberView = findViewById(R.id.tv_current_country_number);

        // The list starts empty, so this sort changes nothing; loadCountries fills and sorts it
        // afterwards.
        countries = new ArrayList<>();

        Collections.sort(countries, comparator);

        adapter = new CountryAdapter(this, countries);
        listView.setAdapter(adapter);

        Intent intent = getIntent();

        // A missing number falls back to "+86". A number that trims to "+86", such as " +86", is
        // labelled 中国 whatever name was passed. Any other number shows the passed name, or 未知地区
        // when the name is empty.
        if (intent != null) {
            String countryName = intent.getStringExtra("countryName");
            String countryNumber = intent.getStringExtra("countryNumber");
            if (TextUtils.isEmpty(countryNumber)) {
                countryNumber = "+86";
            }
            if ("+86".equals(countryNumber.trim())) {
                currentNameView.setText("当前:\t\t中国");
                currentNumberView.setText(countryNumber);
            } else {
                currentNumberView.setText(countryNumber);
                currentNameView.setText("当前:\t\t" + (TextUtils.isEmpty(countryName) ? "未知地区" : countryName));
            }
        }
    }

    private void setListeners() {
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Looks up the touched letter by its first character. A result of -1 means no
                // entry has that letter, so the list is left where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            String countryName = countries.get(position).countryName;
            String countryNumber = countries.get(position).countryNumber;
            // The launching intent is reused as the result, so the old name and number extras are
            // overwritten with the picked ones.
            Intent intent = getIntent();
            intent.putExtra("countryName", countryName);
            intent.putExtra("countryNumber", countryNumber);
            setResult(RESULT_OK, intent);
            // Closes through onBackPressed so the fade-down-out animation plays.
            onBackPressed();
        });
    }

    private void loadCountries() {
        String[] countryList = getResources().getStringArray(R.array.country_code_list_ch);
        for (String s : countryList) {
            // Each entry must hold a "*" separating the country name from its dialing code. The
            // star is escaped because split takes a regex, and an entry without one fails at
            // split[1].
            String[] split = s.split("\\*");
            String countryTwoNumber = split[0];
            String countryNumber = split[1];
            String pinYin = PinyinUtils.getPinyin(countryTwoNumber);
            CountrySortModel countrySortModel = new CountrySortModel(countryTwoNumber, countryNumber, pinYin);
            // The sort letter comes from the pinyin, or from the raw name when the pinyin yields
            // none.
            String sortString = PinyinUtils.getSortLetter(pinYin);
            if (sortString == null) {
                sortString = PinyinUtils.getSortLetter(countryTwoNumber);
            }
            countrySortModel.sortLetters = sortString;
            countries.add(countrySortModel);
        }
        // The list is sorted before the adapter gets it, so positions and side-bar sections follow
        // comparator order.
        Collections.sort(countries, comparator);
        adapter.setCountries(countries);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        // Order matters. This creates the views and adapter that setListeners and
        // loadCountries use.
        bindViews();

        setListeners();

        loadCountries();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs with the fade-down-in animation the calling screen plays when it opens this one.
        animateFadeDownOut();
    }

    /**
     * Nothing to load; the country list is built in initView.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
