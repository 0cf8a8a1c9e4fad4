/*
 * Screenshots a desktop window chosen by title, using user32 through JNA to find it and an AWT
 * Robot to grab its screen rectangle. getSpecificWindow records z-order by walking GetTopWindow
 * and GetWindow. It collects every top-level window through an EnumWindows callback, sorts them by
 * that order and keeps the largest whose title contains the name. Because the Robot copies screen
 * pixels, anything covering the window on screen appears in the capture.
 */
package au.ralsarex.apex.util;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import hidden.Browserlog;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class ScreenshotUtil {

    /**
     * The constructor fails with AWTException where the platform does not allow a Robot.
     */
    private Robot robot;

    public ScreenshotUtil() throws AWTException {
        robot = new Robot();
    }

    /**
     * Returns null when no title matches. The result is tagged FIREFOX only when the title
     * contains "Firefox" but not "Chrome"; every other title is tagged CHROME.
     */
    public final Browserlog captureWindowToBufferedImage(String window) {
        // Capture the screen area covered by the matching window
        final WindowInfo specificWindow = getSpecificWindow(window);
        if (specificWindow == null) {
            return null;
        }
        // A zero width or height makes createScreenCapture throw IllegalArgumentException.
        final int width = specificWindow.rect.right - specificWindow.rect.left;
        final int height = specificWindow.rect.bottom - specificWindow.rect.top;
        if (specificWindow.title.contains("Chrome")) {
            return new Browserlog(
                    robot.createScreenCapture(new Rectangle(specificWindow.rect.left, specificWindow.rect.top , width , height)),
                    Browserlog.Browser.CHROME
            );
        } else if (specificWindow.title.contains("Firefox")) {
            return new Browserlog(
                    robot.createScreenCapture(new Rectangle(specificWindow.rect.left, specificWindow.rect.top , width , height)),
                    Browserlog.Browser.FIREFOX
            );
        }
        return new Browserlog(
                robot.createScreenCapture(new Rectangle(specificWindow.rect.left, specificWindow.rect.top , width , height)),
                Browserlog.Browser.CHROME
        );
    }

    //This method gets specific window info, it will only match windows whose title contains the given name and returns the largest of them
    public final WindowInfo getSpecificWindow(String windowName) {
        final List<WindowInfo> windows = new ArrayList<>();
        final List<Integer> order = new ArrayList<>();
        // GetWindow with GW_HWNDNEXT returns the next window down the z-order and 0 after the last
        // one, so index 0 of order is the topmost window.
        for (int i = User32.instance.GetTopWindow(0); i != 0; i = User32.instance.GetWindow(i, User32.GW_HWNDNEXT)) {
            order.add(i);
        }
        // Returning true from the callback keeps EnumWindows going, so every top-level window is
        // collected, including hidden ones.
        User32.instance.EnumWindows(new WndEnumProc() {

            public final boolean callback(int hWnd, int lParam) {
                final WindowInfo info = getWindowInfo(hWnd);
                windows.add(info);
                return true;
            }
        }, 0);
        // Orders windows by their z-order position; a handle missing from order gets index -1 and
        // sorts ahead of all others.
        Collections.sort(windows, new Comparator<ScreenshotUtil.WindowInfo>() {
            public final int compare(WindowInfo o1, WindowInfo o2) {
                return order.indexOf(o1.hwnd) - order.indexOf(o2.hwnd);
            }
        });
        int maxWidth = 0;
        int maxHeight = 0;
        WindowInfo p = null;
        for (WindowInfo info : windows) {
            // The area must be strictly larger, so among matches of equal area the one highest in
            // z-order wins, and a 1920x1080 match replaces an 800x600 one.
            if (info.title.contains(windowName) && (info.rect.right - info.rect.left) * (info.rect.bottom - info.rect.top) > maxWidth * maxHeight) {
                maxWidth = info.rect.right - info.rect.left;
                maxHeight = info.rect.bottom - info.rect.top;
                p = info;
            }
        }
        if (null != p) {
            return p;
        }
        return null;
    }

    //This method prints all top-level windows in z-order
    public final void listAllWindows() {
        // Gathers and sorts windows exactly as getSpecificWindow does, then prints each one
        // through WindowInfo.toString.
        final List<WindowInfo> windows = new ArrayList<>();
        final List<Integer> order = new ArrayList<>();
        for (int i = User32.instance.GetTopWindow(0); i != 0; i = User32.instance.GetWindow(i, User32.GW_HWNDNEXT)) {
            order.add(i);
        }
        User32.instance.EnumWindows(new WndEnumProc() {

            public final boolean callback(int hWnd, int lParam) {
                final WindowInfo info = getWindowInfo(hWnd);
                windows.add(info);
                return true;
            }
        }, 0);
        Collections.sort(windows, new Comparator<ScreenshotUtil.WindowInfo>() {
            public final int compare(WindowInfo o1, WindowInfo o2) {
                return order.indexOf(o1.hwnd) - order.indexOf(o2.hwnd);
            }
        });
        for (WindowInfo info : windows) {
            System.out.println(info);
        }
    }

    /**
     * GetWindowRect fills the rectangle in screen coordinates. The title is read as ANSI bytes
     * into a 1024-byte buffer, and Native.toString stops at the first zero byte.
     */
    private WindowInfo getWindowInfo(int hWnd) {
        final Rect r = new Rect();
        User32.instance.GetWindowRect(hWnd, r);
        final byte[] buffer = new byte[1024];
        User32.instance.GetWindowTextA(hWnd, buffer, buffer.length);
        final String title = Native.toString(buffer);
        WindowInfo info = new WindowInfo(hWnd, r, title);

        return info;
    }

    /**
     * isFullscreen is not set by the constructor and stays null until a caller assigns it.
     */
    public static class WindowInfo {

        int hwnd;
        public Rect rect;
        String title;
        public Boolean isFullscreen;

        public WindowInfo(int hwnd, Rect rect, String title) {
            this.hwnd = hwnd;
            this.rect = rect;
            this.title = title;
        }

        /**
         * Prints, for example, (0,0)-(1920,1080) : "title".
         */
        public String toString() {
            return String.format("(%d,%d)-(%d,%d) : \"%s\"", rect.left, rect.top, rect.right, rect.bottom, title);
        }
    }

    /**
     * Matches the native window enumeration callback, with window handles passed as Java ints.
     */
    public static interface WndEnumProc extends Callback {

        boolean callback(int hWnd, int lParam);
    }

    /**
     * Mirrors the native RECT structure; getFieldOrder must list the fields in native memory order
     * so JNA lays them out to match.
     */
    public static final class Rect extends Structure {

        public int left;
        public int top;
        public int right;
        public int bottom;

        protected final List<String> getFieldOrder() {
            List<String> fieldOrder = new ArrayList<String>();
            fieldOrder.add("left");
            fieldOrder.add("top");
            fieldOrder.add("right");
            fieldOrder.add("bottom");
            return fieldOrder;
        }
    }

    /**
     * The library instance is loaded once, when the interface is first initialized, and every
     * User32.instance call goes through it.
     */
    public static interface User32 extends StdCallLibrary {

        static final String SHELL_TRAY_WND = "Shell_TrayWnd";
        static final int WM_COMMAND = 0x0111;
        static final int MIN_ALL = 419;
        static final int MIN_ALL_UNDO = 416;
        static final int GWL_STYLE = (-16);
        static final int WS_POPUP = 0x80000000;
        // The C calling convention: the same as stdcall on 64-bit Windows, and the only one JNA has elsewhere
        static User32 instance = (User32) Native.loadLibrary("user32", User32.class, Map.of(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION));
        static final int GW_HWNDNEXT = 2;

        public int GetWindowLong(int hWnd, int index);

        public boolean EnumWindows(WndEnumProc enumProc, int lParam);

        public boolean IsWindowVisible(int hWnd);

        public int GetWindowRect(int hWnd, Rect rect);

        public void GetWindowTextA(int hWnd, byte[] buffer, int maxCount);

        public int GetTopWindow(int hWnd);

        public int GetWindow(int hWnd, int command);

        public boolean ShowWindow(int hWnd);

        public boolean BringWindowToTop(int hWnd);

        public int GetActiveWindow();

        public boolean SetForegroundWindow(int hWnd);

        public int FindWindowA(String className, String windowName);

        public long SendMessageA(int hWnd, int message, int wParam, int lParam);
    }
}
