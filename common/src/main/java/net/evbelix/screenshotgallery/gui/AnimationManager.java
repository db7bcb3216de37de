/*
 * Tracks hover, selection and shake animation progress for each screenshot, keyed by its file.
 * update advances one file's state by a frame time, creating the state on first use. getHover,
 * getSelection and getShakeOffset read the state back, and a file never updated reads as zero.
 * triggerShake restarts a shake, and retainOnly, remove and clear drop states for files that are
 * no longer wanted.
 */
package net.evbelix.screenshotgallery.gui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AnimationManager {

    public static class AnimationState {
        public float hoverProgress = 0f;
        public float selectionProgress = 0f;
        public float shakeLife = 0f;
        public float shakeTime = 0f;
    }

    public static class ShakeOffset {
        public final float x, y;
        ShakeOffset(float x, float y) { this.x = x; this.y = y; }
    }

    private static final ShakeOffset ZERO = new ShakeOffset(0f, 0f);

    private static final float SPEED_HOVER   = 0.20f;
    private static final float SPEED_SELECT  = 0.15f;
    private static final float SPEED_SHAKE_IN = 8.0f;

    private static final float SHAKE_DECAY       = 1.5f;
    private static final float SHAKE_FREQUENCY   = 12f;
    private static final float SHAKE_AMPLITUDE   = 2.0f;

    private final Map<File, AnimationState> states = new HashMap<>();

    public void update(File file, boolean hovered, boolean selected, float delta) {
        // Frame time is clamped to 0–0.1, so a long stall advances the state by at most 0.1. The
        // ×60 scaling turns each speed into a step per frame at 60 frames per unit: at delta 1/60,
        // hover moves 0.2 and reaches 1 in five frames, and selection takes seven.
        delta = Math.max(0f, Math.min(0.100f, delta));

        AnimationState state = states.computeIfAbsent(file, f -> new AnimationState());

        if (hovered) {
            state.hoverProgress = Math.min(1.0f, state.hoverProgress + SPEED_HOVER * delta * 60f);
        } else {
            state.hoverProgress = Math.max(0.0f, state.hoverProgress - SPEED_HOVER * delta * 60f);
        }

        if (selected) {
            state.selectionProgress = Math.min(1.0f, state.selectionProgress + SPEED_SELECT * delta * 60f);
        } else {
            state.selectionProgress = Math.max(0.0f, state.selectionProgress - SPEED_SELECT * delta * 60f);
        }

        // Shake life falls by delta/1.5, so a shake lasts 1.5 units of accumulated delta;
        // shakeTime drives the wave's phase.
        if (state.shakeLife > 0.0f) {
            state.shakeLife = Math.max(0f, state.shakeLife - (delta / SHAKE_DECAY));
            state.shakeTime += delta;
        }
    }

    public float getHover(File file) {
        AnimationState s = states.get(file);
        return s != null ? s.hoverProgress : 0f;
    }

    public float getSelection(File file) {
        AnimationState s = states.get(file);
        return s != null ? s.selectionProgress : 0f;
    }

    public ShakeOffset getShakeOffset(File file) {
        AnimationState s = states.get(file);
        if (s == null || s.shakeLife <= 0.0f) return ZERO;

        // The amplitude starts at 2.0 and shrinks linearly with life. The wave runs at 12 cycles
        // per unit of shakeTime; the vertical wave is shifted one radian in phase and scaled to
        // 40%.
        float magnitude = s.shakeLife * SHAKE_AMPLITUDE;
        float ox = (float) Math.sin(s.shakeTime * SHAKE_FREQUENCY * Math.PI * 2.0)        * magnitude;
        float oy = (float) Math.sin(s.shakeTime * SHAKE_FREQUENCY * Math.PI * 2.0 + 1.0f) * magnitude * 0.4f;
        return new ShakeOffset(ox, oy);
    }

    public void triggerShake(File file) {
        AnimationState state = states.computeIfAbsent(file, f -> new AnimationState());
        state.shakeLife = 1.0f;
        state.shakeTime = 0.0f;
    }

    /**
     * Quartic ease-out: t = 0.5 gives 1 - 0.0625 = 0.9375.
     */
    public float ease(float t) {
        return 1.0f - (float) Math.pow(1.0f - t, 4.0);
    }

    /**
     * Back ease-out: returns 0 at t = 0 and 1 at t = 1, and rises above 1 in between when
     * overshoot is positive.
     */
    public float easeSpring(float t, float overshoot) {
        t -= 1.0f;
        return t * t * ((overshoot + 1.0f) * t + overshoot) + 1.0f;
    }

    public void retainOnly(java.util.Set<File> activeFiles) {
        states.keySet().retainAll(activeFiles);
    }

    public void remove(File file) {
        states.remove(file);
    }

    public void clear() {
        states.clear();
    }
}
