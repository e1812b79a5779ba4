/*
 * Main-thread dispatcher for the countdown screen. Each message's what code selects one action on
 * the weakly held fragment, such as refreshing texts, showing toasts, controlling animation,
 * adding or removing the instructions overlay, or releasing a wake lock. Codes 3 and 5 break out
 * of the switch to updateAlarmUi, while all other cases return directly. Messages that arrive
 * after the fragment is gone are only reported.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.crash.reporting.ErrorReporter;
import com.telsator.sound.StringResources;

import java.lang.ref.WeakReference;

public final class MainHandler extends Handler {
    /**
     * Weak, so queued messages do not keep the fragment alive.
     */
    WeakReference<CountdownFragment> controllerRef = null;

    MainHandler(CountdownFragment controller) {
        // Bound to the main looper, so all view work runs on the UI thread whichever thread sends
        // the message.
        super(Looper.getMainLooper());
        controllerRef = new WeakReference<CountdownFragment>(controller);
    }

    @Override
    public final void handleMessage(Message message) {
        if (controllerRef != null && controllerRef.get() != null) {
            CountdownFragment controller = controllerRef.get();
            if (controller.countdownView == null) {
                // Until views exist, code 2 is dropped; any other code initializes the views
                // first.
                if (message.what == 2) {
                    return;
                }
                controller.initViews();
            }
            View view;
            switch (message.what) {
                case -1:
                    // message.obj must be non-null; its text becomes the status line.
                    controller.setStatusText(message.obj.toString());
                    controller.setAlarmText("");
                    controller.setLabelText("");
                    return;
                case 0:
                    CountdownFragment.resetState();
                    // After the reset and recomputing time from the cells, the follow-up message
                    // is 0 when the display is hidden, 2 while running and 1 otherwise.
                    CountdownManager.getInstance().updateTimeFromCells();
                    if (Settings.displayHidden) {
                        controller.setStatusText("");
                        CountdownManager.getInstance().sendMessageIfActive(0);
                    } else {
                        controller.setStatusText(TimerState.displayText);
                        if (Settings.running) {
                            CountdownManager.getInstance().sendMessageIfActive(2);
                        } else {
                            CountdownManager.getInstance().sendMessageIfActive(1);
                        }
                    }
                    controller.setAlarmText("");
                    controller.setLabelText("");
                    FragmentActivity activity = controller.getActivity();
                    if (activity != null) {
                        ((CountdownActivity) activity).updateMenu();
                    }
                    return;
                case 3:
                    // No action of its own; it only triggers updateAlarmUi below.
                    break;
                case 2:
                    controller.updateCountdown();
                    return;
                case 4:
                case 6:
                    controller.refreshState();
                    return;
                case 5:
                    CountdownManager.getInstance().showToast(StringResources.getString(R.string.toast_long_snooze), 1);
                    // Long toast, then updateAlarmUi below.
                    break;
                case 7:
                    // obj must be a SoundStatus. Only the three problem statuses reveal the
                    // indicator, and touching it explains the problem. Every inner path returns,
                    // so control never runs on into case 11.
                    SoundStatus status = (SoundStatus) message.obj;
                    switch (status) {
                        case SOUND_FAILED_LOAD:
                        case SOUND_LOW_VOL:
                        case SOUND_SILENT_RT:
                            Activity soundActivity = controller.getActivity();
                            if (soundActivity != null) {
                                view = soundActivity.findViewById(R.id.sound_problem);
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                    view.setOnTouchListener(new SoundProblemTouchListener(this, status, controller));
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                case 11:
                    // When help is enabled, the overlay is placed by a posted InstructionsPlacer.
                    // Otherwise any shown overlay view is removed, its tasks are cancelled and the
                    // reference is dropped.
                    if (Settings.helpEnabled) {
                        controller.handler.post(new InstructionsPlacer(controller));
                        return;
                    }
                    Activity instructionsActivity = controller.getActivity();
                    if (instructionsActivity != null) {
                        RelativeLayout layout = (RelativeLayout) instructionsActivity.findViewById(R.id.main_place);
                        if (layout != null) {
                            View instructions = layout.findViewById(R.id.instructions_main);
                            if (instructions != null) {
                                layout.removeView(instructions);
                                if (controller.instructionsOverlay != null) {
                                    controller.instructionsOverlay.cancelTasks();
                                }
                                controller.instructionsOverlay = null;
                            }
                        }
                    }
                    return;
                case 40:
                    // Skipped while the countdown view is not on screen.
                    if (controller.countdownView.isShown()) {
                        controller.updateProgress();
                    }
                    return;
                case 50:
                    controller.updateLayout();
                    return;
                case 55:
                    RatingHelper.showRatingDialog(controller.getActivity());
                    return;
                case 60:
                    // Hidden during the settings reload and reset so no half-updated state is
                    // drawn; progress is zeroed and the animation thread restarted before it is
                    // shown again.
                    controller.countdownView.setVisibility(View.GONE);
                    CountdownManager.reloadSettings();
                    controller.countdownView.reset();
                    if (controller.progressView != null) {
                        controller.progressView.setProgress(0);
                        controller.progressView.invalidate();
                    }
                    controller.countdownView.startThread();
                    controller.countdownView.invalidate();
                    controller.countdownView.setVisibility(View.VISIBLE);
                    return;
                case 70:
                    controller.countdownView.reload();
                    controller.countdownView.invalidate();
                    return;
                case 80:
                    CountdownManager.getInstance().showToast(message.obj.toString(), 1);
                    return;
                case 81:
                    CountdownManager.getInstance().showToast(message.obj.toString(), 0);
                    return;
                case 90:
                    controller.countdownView.startThread();
                    return;
                case 91:
                    controller.countdownView.stopAnimation();
                    return;
                case 95:
                    // obj must be the WakeLockReason whose lock is released.
                    WakeLockManager.releaseLock((WakeLockReason) message.obj);
                    return;
                case 101:
                    // Only the "_rs" marker shows the replay tip; any other obj is ignored.
                    if ("_rs".equals(message.obj)) {
                        controller.showReplaySessionTip();
                    }
                    return;
                default:
                    return;
            }
            // Reached only from codes 3 and 5.
            controller.updateAlarmUi();
        } else if (1386374400000L > System.currentTimeMillis()) {
            // a missing fragment is only reported until a fixed cutoff time
            ErrorReporter.setKey("null_frag", new StringBuilder(String.valueOf(message.what)).append(" ").append(message.obj).toString());
            ErrorReporter.logException(new RuntimeException("Avoided null frag"));
        }
    }
}
