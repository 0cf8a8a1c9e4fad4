/*
 * Stand-in for the Windows library user32, which Linux does not have. It exports only the functions that
 * ScreenshotUtil.User32 and jna-platform's User32 (in WindowFocusUtil) call, and answers them from the
 * X server's real top-level windows: their stacking order, titles and screen rectangles.
 * Build: gcc -shared -fPIC -o stubs/user32/libuser32.so stubs/user32/user32.c -lX11
 */
#include <X11/Xlib.h>
#include <X11/Xutil.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int left, top, right, bottom; } RECT;
typedef int (*WNDENUMPROC)(int hwnd, int lparam);

#define GW_HWNDNEXT 2
#define SWP_NOSIZE 0x0001
#define SWP_NOMOVE 0x0002
#define SW_HIDE 0
#define SW_SHOWMINIMIZED 2
#define SW_MINIMIZE 6

static Display *display;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int ignore_errors(Display *d, XErrorEvent *e) { (void) d; (void) e; return 0; }

static Display *open_display(void) {
    if (display == NULL) {
        XSetErrorHandler(ignore_errors);
        display = XOpenDisplay(NULL);
    }
    return display;
}

/* The title of a window, or of the first window under it that has one (a window manager's frame holds the client). */
static char *title_of(Window w) {
    char *name = NULL;
    if (XFetchName(display, w, &name) && name != NULL) {
        return name;
    }
    Window root, parent, *children = NULL;
    unsigned int count = 0;
    if (XQueryTree(display, w, &root, &parent, &children, &count)) {
        for (unsigned int i = 0; i < count && name == NULL; i++) {
            name = title_of(children[i]);
        }
        if (children) XFree(children);
    }
    return name;
}

/* The mapped children of the root window, topmost first. */
static Window *top_level(unsigned int *count) {
    Window root, parent, *children = NULL, *visible;
    unsigned int n = 0;
    *count = 0;
    if (open_display() == NULL || !XQueryTree(display, DefaultRootWindow(display), &root, &parent, &children, &n)) {
        return NULL;
    }
    visible = calloc(n + 1, sizeof(Window));
    for (unsigned int i = n; i-- > 0;) {
        XWindowAttributes attributes;
        if (XGetWindowAttributes(display, children[i], &attributes) && attributes.map_state == IsViewable) {
            visible[(*count)++] = children[i];
        }
    }
    if (children) XFree(children);
    return visible;
}

int GetTopWindow(int hwnd) {
    (void) hwnd;
    pthread_mutex_lock(&lock);
    unsigned int count;
    Window *windows = top_level(&count);
    int top = count > 0 ? (int) windows[0] : 0;
    free(windows);
    pthread_mutex_unlock(&lock);
    return top;
}

int GetWindow(int hwnd, int command) {
    pthread_mutex_lock(&lock);
    unsigned int count;
    Window *windows = top_level(&count);
    int next = 0;
    for (unsigned int i = 0; command == GW_HWNDNEXT && i + 1 < count; i++) {
        if ((int) windows[i] == hwnd) {
            next = (int) windows[i + 1];
        }
    }
    free(windows);
    pthread_mutex_unlock(&lock);
    return next;
}

int EnumWindows(WNDENUMPROC callback, int lparam) {
    pthread_mutex_lock(&lock);
    unsigned int count;
    Window *windows = top_level(&count);
    pthread_mutex_unlock(&lock);
    for (unsigned int i = 0; i < count; i++) {
        if (!callback((int) windows[i], lparam)) {
            break;
        }
    }
    free(windows);
    return 1;
}

int GetWindowRect(int hwnd, RECT *rect) {
    pthread_mutex_lock(&lock);
    XWindowAttributes attributes;
    Window child;
    int x = 0, y = 0, ok = 0;
    memset(rect, 0, sizeof(RECT));
    if (open_display() != NULL && XGetWindowAttributes(display, (Window) hwnd, &attributes)
            && XTranslateCoordinates(display, (Window) hwnd, attributes.root, 0, 0, &x, &y, &child)) {
        rect->left = x;
        rect->top = y;
        rect->right = x + attributes.width;
        rect->bottom = y + attributes.height;
        ok = 1;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

void GetWindowTextA(int hwnd, char *buffer, int max_count) {
    pthread_mutex_lock(&lock);
    char *name = open_display() != NULL ? title_of((Window) hwnd) : NULL;
    if (max_count > 0) {
        strncpy(buffer, name != NULL ? name : "", max_count - 1);
        buffer[max_count - 1] = '\0';
    }
    if (name) XFree(name);
    pthread_mutex_unlock(&lock);
}

int SetWindowPos(void *hwnd, void *insert_after, int x, int y, int cx, int cy, unsigned int flags) {
    pthread_mutex_lock(&lock);
    Window w = (Window) hwnd;
    if (open_display() != NULL) {
        if (!(flags & SWP_NOMOVE)) XMoveWindow(display, w, x, y);
        if (!(flags & SWP_NOSIZE) && cx > 0 && cy > 0) XResizeWindow(display, w, cx, cy);
        if ((long) insert_after == -1 || insert_after == NULL) XRaiseWindow(display, w);
        XFlush(display);
    }
    pthread_mutex_unlock(&lock);
    return display != NULL;
}

int ShowWindow(void *hwnd, int command) {
    pthread_mutex_lock(&lock);
    Window w = (Window) hwnd;
    if (open_display() != NULL) {
        if (command == SW_HIDE) XUnmapWindow(display, w);
        else if (command == SW_MINIMIZE || command == SW_SHOWMINIMIZED) XIconifyWindow(display, w, DefaultScreen(display));
        else XMapWindow(display, w);
        XFlush(display);
    }
    pthread_mutex_unlock(&lock);
    return display != NULL;
}
