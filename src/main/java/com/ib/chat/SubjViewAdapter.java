/*
 * Binds a list of Subject objects to list rows, showing each subject's name and its
 * points-per-doubt line. A fresh row is inflated from subjcustomlayout on every call, so
 * convertView is never reused.
 */
package com.ib.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdenex.DoubtGanga.R;

import java.util.ArrayList;

public class SubjViewAdapter extends ArrayAdapter<Subject> {

    Context context;
    /**
     * Overwritten on every getView call, so these refer to the most recently built row only.
     */
    TextView subject_name;
    TextView subject_pointsperdoubt;

    public SubjViewAdapter(Context context, ArrayList<Subject> arr) {
        // Resource 0 is passed because getView inflates its own layout rather than using the
        // ArrayAdapter default.
        super(context, 0, arr);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Subject subj = getItem(position);

        convertView = LayoutInflater.from(getContext()).inflate(R.layout.subjcustomlayout, parent, false);
        subject_name = (TextView) convertView.findViewById(R.id.subject_name);
        subject_pointsperdoubt = (TextView) convertView.findViewById(R.id.subject_pointsperdoubt);
        subject_name.setText( "" + subj.subject_name);
        subject_pointsperdoubt.setText("Earn Points/Doubt : " + subj.subject_pointsperdoubt);

        return convertView;
    }
}
