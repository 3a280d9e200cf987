/*
 * Drives a contextual action bar for picking an annotation type. onCreateActionMode inflates a
 * custom bar, asks the ReaderActivity whether re-tagging applies, then shows or hides buttons and
 * wires them all to one click listener. A button click or menu item maps its id to a type string,
 * marks a choice as made, passes the string to onAnnotationChosen and clears the activity's
 * action-mode flag. If the mode ends with no choice made, onDestroyActionMode reports "done"
 * instead. The context must be a ReaderActivity, since it is cast to one in several places.
 */
package com.tordenex.reader.k;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.reader.ReaderActivity;

import java.util.Observable;

public class AnnotationMenu extends Observable implements ActionMode.Callback {

    private final Context context;

    /**
     * Set on every choice and reset in onDestroyActionMode, so "done" is reported only when the
     * mode closes with nothing picked.
     */
    private Boolean actionChosen = false;

    private ActionMode actionMode;

    public boolean dirty = false;

    /**
     * Read by both setup methods, so onCreateActionMode must assign it before calling them.
     */
    private boolean reTagEnabled = false;

    public AnnotationMenu(Context context) {
        this.context = context;
    }

    private void setupClickListeners(View view) {
        view.findViewById(R.id.note_annotation).setOnClickListener(annotationClickListener);
        view.findViewById(R.id.highlight_annotation).setOnClickListener(annotationClickListener);
        view.findViewById(R.id.weblink_annotation).setOnClickListener(annotationClickListener);
        view.findViewById(R.id.hyperlink_annotation).setOnClickListener(annotationClickListener);
        // Voice and file buttons get a listener only when their resource flags are on;
        // setupVisibility hides them when the flags are off.
        if (context.getResources().getBoolean(R.bool.voiceNoteAnnotation)) {
            view.findViewById(R.id.voice_annotation).setOnClickListener(annotationClickListener);
        }
        if (context.getResources().getBoolean(R.bool.fileAnnotation)) {
            view.findViewById(R.id.file_annotation).setOnClickListener(annotationClickListener);
        }
        if (reTagEnabled) {
            view.findViewById(R.id.re_tag_annotation).setOnClickListener(annotationClickListener);
        }
    }

    private void setupVisibility(View view) {
        if (!context.getResources().getBoolean(R.bool.fileAnnotation)) {
            view.findViewById(R.id.file_annotation).setVisibility(View.GONE);
        }
        if (!context.getResources().getBoolean(R.bool.voiceNoteAnnotation)) {
            view.findViewById(R.id.voice_annotation).setVisibility(View.GONE);
        }

        // The hyperlink button is shown whatever the layout declares.
        view.findViewById(R.id.hyperlink_annotation).setVisibility(View.VISIBLE);

        if (reTagEnabled) {
            view.findViewById(R.id.re_tag_annotation).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.re_tag_annotation).setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        if (this.actionMode != null) {
            ((ReaderActivity) context).setActionModeActive(false);
            // Finishing the mode leads the framework to call onDestroyActionMode, which reports
            // "done" if nothing was picked.
            this.actionMode.finish();
            // Clearing the mode makes a second dismiss do nothing.
            this.actionMode = null;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        String annotationType = "";

        actionChosen = true;

        // The default label sits mid-switch, but Java still tries every case first. So the note
        // button and any unlisted id both give "note".
        switch (menuItem.getItemId()) {
            case R.id.highlight_annotation:
                annotationType = "highlight";
                break;
            case R.id.voice_annotation:
                annotationType = "voice";
                break;
            default:
                annotationType = "note";
                break;
            case R.id.weblink_annotation:
                annotationType = "weblink";
                break;
            case R.id.re_tag_annotation:
                annotationType = "reTag";
                break;
            case R.id.file_annotation:
                annotationType = "file";
                break;
            case R.id.hyperlink_annotation:
                annotationType = "hyperlink";
                break;
        }

        this.onAnnotationChosen(annotationType);
        ((ReaderActivity) context).setActionModeActive(false);

        // Returning true marks the item as handled.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflated with no parent; setCustomView makes the action mode its host.
        final View view = LayoutInflater.from(this.context).inflate(R.layout.action_mode, null);
        this.actionMode = mode;
        mode.setCustomView(view);

        this.reTagEnabled = ((ReaderActivity) context).hasPendingAnnotation();

        View v = actionMode.getCustomView();

        // Visibility first, then listeners; both read the reTagEnabled value set just above.
        setupVisibility(v);
        setupClickListeners(v);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The mode closed without a choice, for example through dismiss, so "done" is sent and the
        // activity flag cleared.
        if (!actionChosen) {
            this.onAnnotationChosen("done");
            ((ReaderActivity) context).setActionModeActive(false);
        }
        // Reset so the next action mode starts with no choice recorded.
        actionChosen = false;
        if (dirty) {
            dirty = false;
        }
    }

    public void onAnnotationChosen(String type) {
        // meant to be overridden; receives the chosen annotation type, or "done" when dismissed without a choice
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    /**
     * Shared by every button in the custom bar. Its id mapping mirrors onActionItemClicked, so
     * unknown ids likewise give "note".
     */
    View.OnClickListener annotationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String annotationType = "";
            actionChosen = true;

            switch (v.getId()) {
                case R.id.highlight_annotation:
                    annotationType = "highlight";
                    break;
                case R.id.voice_annotation:
                    annotationType = "voice";
                    break;
                default:
                    annotationType = "note";
                    break;
                case R.id.weblink_annotation:
                    annotationType = "weblink";
                    break;
                case R.id.re_tag_annotation:
                    annotationType = "reTag";
                    break;
                case R.id.file_annotation:
                    annotationType = "file";
                    break;
                    case R.id.hyperlink_annotation:
                    annotationType = "hyperlink";
                    break;
            }
            onAnnotationChosen(annotationType);
            ((ReaderActivity) context).setActionModeActive(false);
        }
    };
}
