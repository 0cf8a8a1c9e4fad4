package au.ralsarex.apex.util;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import hidden.Browserlog;

public final class WindowFocusUtil {

    private static final User32 user32 = User32.INSTANCE;

    public static void disableAutofocus() {
        try {
            // Find correct window
            ScreenshotUtil.WindowInfo windowInfo = new ScreenshotUtil().getSpecificWindow("Ralsarex Embed Twitch Stream or VOD - Google Chrome");
            Pointer ptr = new Pointer(Pointer.nativeValue(new Pointer(windowInfo.hwnd)));
            WinDef.HWND hwnd = new WinDef.HWND(ptr);

            // Set the window to be always on top
            user32.SetWindowPos(hwnd, new WinDef.HWND(Pointer.createConstant(-1)), 0, 0, 0, 0, 0x0013); // SWP_NOACTIVATE | SWP_NOMOVE | SWP_NOSIZE

            // Prevent the window from being brought to front
            user32.ShowWindow(hwnd, 4); // SW_SHOWNOACTIVATE
        } catch (Exception e) {
            Browserlog.logWarning("Unable to use HWND to disable window autofocus and prevent force to front function", e);
        }
    }
}
