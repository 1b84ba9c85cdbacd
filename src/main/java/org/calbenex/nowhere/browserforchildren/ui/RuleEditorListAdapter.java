/*
 * Binds access-log domain rows to list items showing a checkbox, the domain name, a hit count and
 * a filtered marker. The activity supplies the rows and calls replaceData on each live update. A
 * checkbox change is passed to the CheckboxListener and also stored on the row. Tapping the count,
 * its label or the marker opens ListHitsActivity with that domain's logged entries.
 */
package org.calbenex.nowhere.browserforchildren.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import org.calbenex.nowhere.browserforchildren.Debug;
import org.calbenex.nowhere.browserforchildren.R;
import org.calbenex.nowhere.browserforchildren.activity.ListHitsActivity;
import org.calbenex.nowhere.browserforchildren.data.AccessLogDomainEntity;

public class RuleEditorListAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by replaceData; must be non-null whenever the list asks for its count.
     */
    private List<AccessLogDomainEntity> items;
    private CheckboxListener checkboxListener;
    private Activity activity;

    public interface CheckboxListener {
        void onCheckboxChanged(String domainName, boolean isChecked);
    }

    public RuleEditorListAdapter(List<AccessLogDomainEntity> domains, Activity activity) {
        this.items = domains;
        this.activity = activity;
    }

    public void setCheckboxListener(CheckboxListener listener) {
        this.checkboxListener = listener;
    }

    public void replaceData(List<AccessLogDomainEntity> domains) {
        this.items = domains;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AccessLogDomainEntity getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever a re-sorted list moves a row.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Inflates only when there is no recycled row to reuse; a reused row keeps its earlier
        // text, colors and listeners until they are reset below.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_rule_editor, parent, false);
        }

        CheckBox chk_domain =  view.findViewById(R.id.domainCheckbox);
        final TextView txt_name = view.findViewById(R.id.domainName);
        final TextView txt_num_hits_number = view.findViewById(R.id.domain_num_hits);
        final TextView txt_filtered = view.findViewById(R.id.domain_filtered);
        final TextView txt_num_hits_label = view.findViewById(R.id.domain_hits);

        final AccessLogDomainEntity item = items.get(position);

        txt_name.setText(item.getDomainName());
        txt_num_hits_number.setText(String.valueOf(item.getNumHits()));

        // a recycled view may still carry a listener: remove it before setting the state from the data
        chk_domain.setOnCheckedChangeListener(null);
        chk_domain.setChecked(item.isChecked());

        // Both branches set visibility, text and all three colors, because a recycled row may come
        // from a row in the other state.
        if(item.isFiltered()) {

            txt_filtered.setVisibility(View.VISIBLE);
            txt_filtered.setText(activity.getString(R.string.filtered_in_parenthesis));

            txt_num_hits_number.setTextColor(activity.getResources().getColor(R.color.md_theme_light_error));
            txt_filtered.setTextColor(activity.getResources().getColor(R.color.md_theme_light_error));
            txt_num_hits_label.setTextColor(activity.getResources().getColor(R.color.md_theme_light_error));
        }
        else {
            txt_filtered.setVisibility(View.GONE);
            txt_filtered.setText("");

            // The name's color list serves as the normal color for the other three labels.
            txt_num_hits_number.setTextColor(txt_name.getTextColors());
            txt_filtered.setTextColor(txt_name.getTextColors());
            txt_num_hits_label.setTextColor(txt_name.getTextColors());
        }

        chk_domain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Debug.logEvent("USER_ACTION_Rule_Editor_Checked");

                // on user change, notify the activity
                if (checkboxListener != null) {
                    // The domain name is read from the row's text, which was set from item above.
                    checkboxListener.onCheckboxChanged(txt_name.getText().toString(), isChecked);
                }

                // in any case sync the checkbox and the row's own flag, which redraws and the sort read
                item.setChecked(isChecked);
                // setChecked with the value already shown does not fire this listener again, so
                // there is no loop.
                chk_domain.setChecked(isChecked);
            }
        });

        View.OnClickListener txtClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Rule_Editor_Hits");

                Intent report = new Intent(activity, ListHitsActivity.class);
                Bundle params = new Bundle();
                // The domain's access log is turned into a String array under the key accessLog
                // for the hits screen.
                params.putStringArray("accessLog", item.getAccessLog().toArray(new String[0]));
                report.putExtras(params);
                activity.startActivity(report);
            }
        };

        // set onClickListener for each view that needs it
        txt_num_hits_number.setOnClickListener(txtClickListener);
        // Listeners are reassigned on every bind so a recycled row opens the log of its current
        // item.
        txt_num_hits_label.setOnClickListener(txtClickListener);
        txt_filtered.setOnClickListener(txtClickListener);

        return view;
    }
}
