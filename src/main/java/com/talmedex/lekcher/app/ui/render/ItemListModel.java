/*
 * Turns a presentation's slide sets into one flat list of typed items for display. Each slide set
 * gives a slide item (type 20), followed by a quiz item (21) built from its state if it has one,
 * or a progress item (23) if progress is enabled. setPresentation rebuilds the list, and
 * setShowProgress only takes effect at the next rebuild.
 */
package com.talmedex.lekcher.app.ui.render;

import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.api.nearby.SlideSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ItemListModel{
	/** Object model list*/
	private final List<ListItem> items = new CopyOnWriteArrayList<>();
	/** Presentation object*/
	private Presentation presentation;
	/**
	 * Counts slide sets only, not the extra items; three sets that each have a state give a size
	 * of 6 but an itemCount of 3.
	 */
	private int itemCount;
	/** Flag indicating if we should show progress */
	private boolean showProgress;

	private void rebuildItems(SlideSet[] slideList){
		items.clear();
		itemCount=0;

		// item types: 20 slide, 21 quiz, 23 progress
		for (SlideSet slides : slideList) {
			ListItem<SlideSet> item = new ListItem<>(slides, 20);
			items.add(item);
			itemCount++;
			ListItem extraItem = slides.getState() != null ? new ListItem(slides.getState(), 21) :
					showProgress ? new ListItem<>(slides, 23) :
							null;
			if (extraItem != null){
				items.add(extraItem);
			}
			
		}
	}
	
	public <T> ListItem<T> getItem(int i){
		return items.get(i);
	}
	
	public int getItemType(int i){
		ListItem item = items.get(i);
		return item.type;
	}
	
	public int getSize(){
		return items.size();
	}
	
	/**
	 * Returns the position in the flat list of the quiz item whose slide id matches, or -1. It
	 * casts each quiz item's value to Slide.
	 */
	public int indexOfQuizId(long quizId){
		int index = 0;
		for (ListItem item : items){
			if (item.type == 21){
				if (((Slide)item.getValue()).getId() == quizId){
					return index;
				}
			}
			index++;
		}
		return -1;
	}
	
	public Presentation getPresentation(){
		return presentation;
	}
	
	public int getItemCount(){
		return itemCount;
	}
	
	/**
	 * The presentation must be non-null, because its slides are read straight away to rebuild the
	 * list.
	 */
	public void setPresentation(Presentation aPresentation){
		presentation = aPresentation;
		rebuildItems(presentation.getSlides());
	}
	
	/**
	 * Applies only to the next rebuild; the items already built are left unchanged.
	 */
	public void setShowProgress(boolean show){
		showProgress = show;
	}
}
