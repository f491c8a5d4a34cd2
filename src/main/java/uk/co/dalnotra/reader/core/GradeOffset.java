/*
 * Keeps a static grade-changed flag and saves the grade offset to the "reader" preferences,
 * raising the flag only when the saved value actually differs. The flag starts true, so the first
 * consumeChanged returns true; each call then clears it until saveGradeOffset or markChanged
 * raises it again.
 */
package uk.co.dalnotra.reader.core;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.screen.ReaderPrefs;

public final class GradeOffset
{
  private static boolean gradeChanged = true;
  
  public static void markChanged()
  {
    gradeChanged = true;
  }

  public static void saveGradeOffset(Context context, int fontScaleIndex)
  {
    int range = context.getResources().getInteger(R.integer.pager_grade_semi_range);
    // An index beyond plus or minus pager_grade_semi_range is replaced by
    // ReaderPrefs.getFontScaleOffset; with a range of 3, an index of 5 is swapped out.
    if (fontScaleIndex < (range * -1) || fontScaleIndex > range)
    {
      fontScaleIndex = ReaderPrefs.getFontScaleOffset(context);
    }
    SharedPreferences preferences = context.getSharedPreferences("reader", Context.MODE_PRIVATE);

    // Compares against the clamped stored offset, so an equal value neither writes nor raises the
    // flag.
    boolean gradeOffsetChanged = (ReaderPrefs.clampGradeOffset(preferences, context) != fontScaleIndex);
    if (gradeOffsetChanged)
    {
      preferences.edit().putInt("grade-offset", fontScaleIndex).apply();
    }
    if (gradeOffsetChanged)
    {
      GradeOffset.markChanged();
    }
  }

  public static boolean consumeChanged()
  {
    boolean result = false;
    if (gradeChanged)
    {
      gradeChanged = false;
      result = true;
    }
    return result;
  }
}
