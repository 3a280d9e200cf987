/*
 * Holds a book's overview filter in two stages. The selected chapter and topic lists hold
 * in-progress picks and are null when there are none; the pending lists hold the last applied
 * picks and start empty. The filter activity copies selected into pending on Apply and nulls the
 * selected lists on Apply, Cancel or Back. The applied flag records that Apply was used.
 */
package com.tordenex.overview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Getters return the stored lists themselves and setters keep the passed reference, so callers
 * share and can change them. Observable is not Serializable, so serialization carries only this
 * class's fields.
 */
public class FilterState extends Observable implements Serializable {

    private boolean applied = false;
    private ArrayList<String> pendingChapters = new ArrayList<String>();
    private ArrayList<String> pendingTopics = new ArrayList<String>();
    private ArrayList<String> selectedChapters, selectedTopics;
    private ArrayList<String> enrichmentSelection = new ArrayList<String>();

    public ArrayList<String> getSelectedChapters() {
        return selectedChapters;
    }

    public ArrayList<String> getPendingChapters() {
        return pendingChapters;
    }

    public ArrayList<String> getEnrichmentSelection() {
        return enrichmentSelection;
    }

    public ArrayList<String> getSelectedTopics() {
        return selectedTopics;
    }

    public ArrayList<String> getPendingTopics() {
        return pendingTopics;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setPendingChapters(ArrayList<String> selectedChapters) {
        this.pendingChapters = selectedChapters;
    }

    public void setSelectedChapters(ArrayList<String> selectedChapters) {
        this.selectedChapters = selectedChapters;
    }

    public void setEnrichmentSelection(
            ArrayList<String> enrichmentSelection) {
        this.enrichmentSelection = enrichmentSelection;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public void setPendingTopics(ArrayList<String> selectedTopics) {
        this.pendingTopics = selectedTopics;
    }

    public void setSelectedTopics(ArrayList<String> selectedTopics) {
        this.selectedTopics = selectedTopics;
    }
}
