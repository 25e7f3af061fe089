/*
 * Pairs a list entry with its presentation and position, and derives a number from the entry's
 * type.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.app.ui.render.ListItem;

public class QuizItem {

  private final int index;

  public final ListItem item;

  public final Presentation presentation;

  public QuizItem(Presentation presentation, int index, ListItem item) {
    this.presentation = presentation;
    this.index = index;
    this.item = item;
  }

  /**
   * Uses the stored index when there is no item or the type is neither 21 nor 20; type 21 reads a
   * Slide's slide number and type 20 a SlideSet's page count, so a null item at index 4 gives 4.
   */
  public int resolveId() {
    int contentValue;
    if (item == null) {
      contentValue = index;
    } else if (item.type == 21) {
      contentValue = ((Slide) item.value).getSlideNumber();
    } else if (item.type == 20) {
      contentValue = ((SlideSet) item.value).getPageCount();
    } else {
      contentValue = index;
    }
    return contentValue;
  }
}
