/*
 * Fills two static lookup tables when the class loads. The first maps map-enum ordinals to case
 * numbers 1 to 5. The second is a three-slot table of case numbers for grayscale modes. Each store
 * sits in its own NoSuchFieldError catch, so a constant absent at run time leaves its slot at 0,
 * which matches no case.
 */
package au.ralsarex.apex;

import hidden.GameMap;

/* synthetic */ final class ProcessCapture$1 {
    static final /* synthetic */ int[] captureIndexMap;
    /**
     * Sized from values().length so every ordinal has a slot, for example KINGSCANYON's ordinal
     * holds 1 and WORLDSEDGE's holds 5.
     */
    static final /* synthetic */ int[] $SwitchMap$hidden$GameMap = new int[GameMap.values().length];

    static {
        try {
            ProcessCapture$1.$SwitchMap$hidden$GameMap[GameMap.KINGSCANYON.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {}
        try {
            ProcessCapture$1.$SwitchMap$hidden$GameMap[GameMap.OLYMPUS.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {}
        try {
            ProcessCapture$1.$SwitchMap$hidden$GameMap[GameMap.BROKENMOON.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {}
        try {
            ProcessCapture$1.$SwitchMap$hidden$GameMap[GameMap.STORMPOINT_19.ordinal()] = 4;
        }
        catch (final NoSuchFieldError ignored) {}
        try {
            ProcessCapture$1.$SwitchMap$hidden$GameMap[GameMap.WORLDSEDGE.ordinal()] = 5;
        }
        catch (final NoSuchFieldError ignored) {}
        // The result is discarded; the call only forces GrayscaleMode to initialise before its
        // constants are read below.
        ProcessCapture.GrayscaleMode.values();
        // Slots here are fixed positions rather than ordinals: slot 0 gets 1 for LIGHTNESS, slot 2
        // gets 2 for AVERAGE and slot 1 gets 3 for LUMINANCE.
        captureIndexMap = new int[3];
        // each mode constant is read only so that a missing one is skipped
        try {
            final int[] indexMap = ProcessCapture$1.captureIndexMap;
            final int lightness = ProcessCapture.GrayscaleMode.LIGHTNESS;
            indexMap[0] = 1;
        }
        catch (final NoSuchFieldError ignored) {}
        try {
            final int[] indexMap = ProcessCapture$1.captureIndexMap;
            final int average = ProcessCapture.GrayscaleMode.AVERAGE;
            indexMap[2] = 2;
        }
        catch (final NoSuchFieldError ignored) {}
        try {
            final int[] indexMap = ProcessCapture$1.captureIndexMap;
            final int luminance = ProcessCapture.GrayscaleMode.LUMINANCE;
            indexMap[1] = 3;
        }
        catch (final NoSuchFieldError ignored) {}
    }
}
