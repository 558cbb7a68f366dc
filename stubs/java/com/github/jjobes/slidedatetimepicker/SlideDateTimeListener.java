// Local stand-in of SlideDateTimePicker (com.github.jjobes.slidedatetimepicker) for this app, not the real library.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
