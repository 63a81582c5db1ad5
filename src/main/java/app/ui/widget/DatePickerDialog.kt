package app.ui.widget

import android.content.Context
import java.util.Calendar

/**
 * Picks a day: starts on initial (today when null) and hands the picked day, as a Calendar, to
 * onDateSelected.
 */
class DatePickerDialog(
    context: Context,
    onDateSelected: (Calendar) -> Unit,
    initial: Calendar?
) : android.app.DatePickerDialog(
    context,
    { _, year, month, day -> onDateSelected(Calendar.getInstance().apply { set(year, month, day) }) },
    (initial ?: Calendar.getInstance()).get(Calendar.YEAR),
    (initial ?: Calendar.getInstance()).get(Calendar.MONTH),
    (initial ?: Calendar.getInstance()).get(Calendar.DAY_OF_MONTH)
)
