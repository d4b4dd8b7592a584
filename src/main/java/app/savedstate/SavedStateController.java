/*
 * Pairs one owner with a new SavedStateRegistry and makes calls into it follow the owner's
 * lifecycle. performAttach hooks the registry and a Restarter onto the lifecycle and sets the
 * restored flag. performRestore runs performAttach first if that flag is unset, and performSave
 * passes the outgoing bundle to the registry at any time. Instances are made only through create,
 * which goes through the Companion factory.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Controls saving and restoring the state of a {@link SavedStateOwner}.
 * Attaching is only allowed while the owner is INITIALIZED, restoring only
 * before the owner reaches STARTED.
 */
public final class SavedStateController {

    /**
     * Single factory instance; the static create delegates to it.
     */
    public static final Factory Companion = new Factory(null);
    private final SavedStateRegistry registry;
    private final SavedStateOwner owner;
    /**
     * Set only at the end of performAttach, so it records that attaching succeeded; performRestore
     * reads it to decide whether to attach first.
     */
    private boolean restored;

    private SavedStateController(final SavedStateOwner owner) {
        this.owner = owner;
        this.registry = new SavedStateRegistry();
    }

    /**
     * Lets Factory reach the private constructor; the marker argument is ignored and is always
     * null here.
     */
    public /* synthetic */ SavedStateController(SavedStateOwner savedStateOwner, DefaultConstructorMarker maskMarker) {
        this(savedStateOwner);
    }

    public final SavedStateRegistry getRegistry() {
        return this.registry;
    }

    public final void performAttach() {
        final Lifecycle lifecycle = this.owner.getLifecycle();

        if (!(lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        // The lifecycle calls come before the flag is set, so if either throws, restored stays
        // false.
        lifecycle.a(new Restarter(this.owner));
        registry.e(lifecycle);
        this.restored = true;
    }

    public final void performRestore(final Bundle savedState) {
        if (!this.restored) {
            // A restore on a fresh INITIALIZED owner attaches first; an owner that has moved past
            // INITIALIZED without attaching makes performAttach throw here.
            performAttach();
        }
        final Lifecycle lifecycle = this.owner.getLifecycle();
        // INITIALIZED and CREATED pass the bundle on; STARTED or RESUMED throws with the state in
        // the message.
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            registry.f(savedState);
            return;
        }
        throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
    }

    public final void performSave(final Bundle outBundle) {
        Intrinsics.e(outBundle, "outBundle");
        registry.g(outBundle);
    }

    public static final SavedStateController create(SavedStateOwner owner) {
        return Companion.create(owner);
    }

    public static final class Factory {
        public /* synthetic */ Factory(DefaultConstructorMarker maskMarker) {
            this();
        }

        private Factory() {
        }

        public final SavedStateController create(final SavedStateOwner owner) {
            Intrinsics.e(owner, "owner");
            return new SavedStateController(owner, null);
        }
    }
}
