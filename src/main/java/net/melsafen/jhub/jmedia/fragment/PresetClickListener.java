/*
 * Opens a choice dialog listing the equalizer's built-in presets when the preset button is
 * pressed, handing the choice to a PresetSelectionHandler. The fields keep the fragment and the
 * views that the handler updates after a preset is applied.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.MSEquaMonitorView;

class PresetClickListener implements View.OnClickListener {
    /**
     * Package-visible so PresetSelectionHandler can reach the equalizer and the views through this
     * listener.
     */
    final EqualizerFragment fragment;
    final MSEquaMonitorView monitorView;
    final RadioGroup radioGroup;
    final SeekBar bandBar;

    PresetClickListener(EqualizerFragment fragment, MSEquaMonitorView monitorView, RadioGroup radioGroup, SeekBar bandBar) {
        this.fragment = fragment;
        this.monitorView = monitorView;
        this.radioGroup = radioGroup;
        this.bandBar = bandBar;
    }

    @Override
    public void onClick(View v) {
        List<String> presetList = new ArrayList<>();
        // Names are added in preset index order, so a list position equals the preset number the
        // handler passes to usePreset.
        for (short i = 0; i < fragment.equalizer.getNumberOfPresets(); i++) {
            presetList.add(fragment.equalizer.getPresetName(i));
        }

        new ChoiceDialog(fragment.getActivity(), fragment.getString(R.string.preset), presetList,
                new PresetSelectionHandler(this)).show();
    }
}
