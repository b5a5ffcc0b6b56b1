// Stands in for the host program: animates a value from one number to another on the event thread.
package se.pelrabex.mt.ui.animation;

import javax.swing.Timer;

public class UIAnimation {

    @FunctionalInterface
    public interface Easing {
        double apply(double t);
    }

    @FunctionalInterface
    public interface Listener {
        void update(float value, boolean done);
    }

    public static final Easing CUBIC_IN = t -> t * t * t;

    private final Listener listener;

    public UIAnimation(Listener listener) {
        this.listener = listener;
    }

    public void start(int from, int to, long durationMillis, Easing easing) {
        long startTime = System.currentTimeMillis();
        Timer timer = new Timer(15, null);
        timer.addActionListener(e -> {
            double t = durationMillis <= 0 ? 1 : Math.min(1, (System.currentTimeMillis() - startTime) / (double) durationMillis);
            boolean done = t >= 1;
            if (done) {
                timer.stop();
            }
            listener.update((float) (from + (to - from) * easing.apply(t)), done);
        });
        timer.start();
    }
}
