/*
 * Builds the rules screen from its layout. Passing attachToRoot as false leaves attaching the view
 * to the container to the fragment manager.
 */
package com.pridaren.figuremania.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.R;

/**
 * Shows the game's rules.
 */
public class RulesFragment extends SherlockFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rules, container, false);
    }
}
