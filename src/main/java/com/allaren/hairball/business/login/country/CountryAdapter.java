/*
 * Backs a country-picker list with letter headers: a row shows its header only when it is the
 * first row whose upper-cased first sortLetters character equals its section. Sections are plain
 * character codes, so a letter bar can jump with getPositionForSection. Rows sharing a letter must
 * be adjacent for each letter to show one header.
 */
package com.allaren.hairball.business.login.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.CountrySortModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Held as passed, not copied; null becomes an empty list.
     */
    private List<CountrySortModel> countries;

    private Context context;

    public CountryAdapter(Context context, List<CountrySortModel> countries) {
        this.context = context;
        if (countries == null) {
            this.countries = new ArrayList<>();
        } else {
            this.countries = countries;
        }
    }


    /**
     * Same null handling as the constructor, then redraws the list.
     */
    public void setCountries(List<CountrySortModel> countries) {
        if (countries == null) {
            this.countries = new ArrayList<>();
        } else {
            this.countries = countries;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions.
        return position;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // '*' maps to the top. Any other code scans for the first row whose upper-cased first
        // letter equals it, and returns -1 if none does. For example, 67 ('C') returns the first
        // row starting with c or C.
        if (sectionIndex != '*') {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = countries.get(i).sortLetters;
                // sortLetters must be non-empty, since its first character is read.
                char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
                if (firstChar == sectionIndex) {
                    return i;
                }
            }

            return -1;
        } else {
            return 0;
        }

    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the raw first character code, without changing its case.
        return countries.get(position).sortLetters.charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    // 获取ListView的控件
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountrySortModel mContent = countries.get(position);
        ViewHolder viewHolder;
        // Inflates a row only when none is recycled; the holder rides on the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_phone_country, null);
            viewHolder.catalogView = convertView.findViewById(R.id.tv_phone_country_catalog);
            viewHolder.nameView = convertView.findViewById(R.id.tv_phone_country_name);
            viewHolder.numberView = convertView.findViewById(R.id.tv_phone_country_number);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int section = getSectionForPosition(position);

        // The header is shown only on a section's first row.
        if (position == getPositionForSection(section)) {

            viewHolder.catalogView.setVisibility(View.VISIBLE);
            viewHolder.catalogView.setText(mContent.sortLetters);
        } else {
            viewHolder.catalogView.setVisibility(View.GONE);
        }

        viewHolder.nameView.setText(countries.get(position).countryName);
        viewHolder.numberView.setText(countries.get(position).countryNumber);

        return convertView;
    }

    public static class ViewHolder {
        public TextView catalogView;
        public TextView nameView;
        public TextView numberView;
    }

}
