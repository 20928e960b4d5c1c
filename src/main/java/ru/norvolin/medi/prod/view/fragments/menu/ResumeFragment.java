/*
 * Static screen: the fragment inflates the fragment_resume layout without attaching it to the
 * container, and holds no state, data loading or listeners; newInstance only calls the empty
 * constructor.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class ResumeFragment extends ParentFragment {

    public ResumeFragment() {
    }

    public static ResumeFragment newInstance() {
        return new ResumeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resume, container, false);
    }
}
