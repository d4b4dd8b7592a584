package app.savedstate;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class SavedStateViews {
    /**
     * Stores the given owner as a tag on the view.
     *
     * @param view  The view to tag.
     * @param owner The owner associated with this view.
     */
    public static final void setTreeOwner(final View view, final SavedStateOwner owner) {
        Intrinsics.e(view, "<this>");
        // Anyone reading the tag with TagKeys.tagKey gets this owner back.
        view.setTag(TagKeys.tagKey, owner);
    }
}
