/*
 * Posted to the fragment's handler to add the help overlay to the main layout. It does so only
 * when help is enabled and the fragment and its activity still exist, then releases its fragment
 * reference.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

final class InstructionsPlacer implements Runnable {
    /**
     * Weak, so a pending post does not keep the fragment alive.
     */
    final WeakReference<CountdownFragment> controllerRef;

    public InstructionsPlacer(CountdownFragment controller) {
        controllerRef = new WeakReference<CountdownFragment>(controller);
    }

    @Override
    public final void run() {
        CountdownFragment controller = controllerRef.get();
        if (Settings.helpEnabled && controller != null) {
            Activity activity = controller.getActivity();
            if (activity == null) {
                return;
            }
            if (controller.instructionsOverlay == null) {
                controller.instructionsOverlay = new InstructionsOverlay(CountdownApplication.appContext);
            }
            RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.main_place);
            // Added only when the view has no parent, since adding a view that already has one
            // throws.
            if (controller.instructionsOverlay.getView().getParent() == null) {
                layout.addView(controller.instructionsOverlay.getView());
            }
        }
        // Cleared after one run; the display-hidden message below is still sent whether or not the
        // overlay was placed.
        controllerRef.clear();
        if (Settings.displayHidden) {
            CountdownManager.getInstance().sendMessageIfActive(0);
        }
    }
}
