/*
 * Applies the preset chosen in the dialog to the fragment's equalizer, then redraws the monitor
 * and moves the seek bar to the new level of the band that is currently selected.
 */
package net.melsafen.jhub.jmedia.fragment;

import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.EqualizerRadioButton;

class PresetSelectionHandler implements ChoiceDialog.OnItemChosenListener {
    private final PresetClickListener owner;

    PresetSelectionHandler(PresetClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onItemChosen(int position, String item) {
        owner.fragment.equalizer.usePreset((short) position);
        // postInvalidate queues the redraw rather than drawing at once.
        owner.monitorView.postInvalidate();

        int i = owner.radioGroup.getCheckedRadioButtonId();

        EqualizerRadioButton checkedRadioButton = (EqualizerRadioButton) owner.fragment.getActivity().findViewById(i);
        // Same mapping as the band change listener: the level minus the minimum gives the bar
        // progress.
        owner.bandBar.setMax(owner.fragment.maxBandLevel - owner.fragment.minBandLevel);
        owner.bandBar.setProgress(owner.fragment.equalizer.getBandLevel((short) checkedRadioButton.getIdent()) - owner.fragment.minBandLevel);
    }
}
