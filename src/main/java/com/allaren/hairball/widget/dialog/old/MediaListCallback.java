/*
 * Adapts a picker OnPickListener to DialogFactory.ListSelectListener by forwarding each onPicked
 * call unchanged. DialogFactory uses it for the province/city picker.
 */
package com.allaren.hairball.widget.dialog.old;

import java.util.ArrayList;

final class MediaListCallback implements GenderAreaPickerDialog.OnPickListener
{
    private final DialogFactory.ListSelectListener listener;

    private MediaListCallback(DialogFactory.ListSelectListener listener)
    {
        this.listener = listener;
    }

    static GenderAreaPickerDialog.OnPickListener create(DialogFactory.ListSelectListener listener)
    {
        return new MediaListCallback(listener);
    }

    @Override
    public void onPicked(ArrayList texts, ArrayList indexes)
    {
        // The raw lists are passed through as received, without copying or type checks.
        listener.onPicked(texts, indexes);

    }
}
