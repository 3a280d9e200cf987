/*
 * Any click on the removal popup deletes the annotation whose type and id the RemoveAnnotationMenu
 * holds, passing mode 'delete'.
 */
package com.tordenex.reader;

import com.tordenex.components.AnnotationMenuPopup;

class RemoveConfirmListener implements AnnotationMenuPopup.ItemClickListener {
    final RemoveAnnotationMenu menu;

    RemoveConfirmListener(RemoveAnnotationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onItemClick(AnnotationMenuPopup parent, int position,
                            int id) {
        menu.activity.deleteAnnotation(menu.type, menu.id, "delete");
    }
}
