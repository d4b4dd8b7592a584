package app.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * A lifecycle owner that also provides a {@link SavedStateRegistry}.
 */
public interface SavedStateOwner extends LifecycleOwner {

    /**
     * @return {@link SavedStateRegistry} associated with this owner
     */
    SavedStateRegistry getSavedStateRegistry();
}
