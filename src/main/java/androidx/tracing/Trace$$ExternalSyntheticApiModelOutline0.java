/*
 * Static helpers that each wrap a single platform call: reading bytes and length from a
 * MediaParser input, casting to that input type, creating a surface transaction, a sync group or a
 * file-system exception, and setting gesture-exclusion areas on a time bar.
 */
package androidx.tracing;

import android.media.MediaParser;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Fills bArr from offset i with at most i2 bytes and returns the reader's count; any
     * IOException from the reader reaches the caller unchanged.
     */
    public static /* synthetic */ int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        return inputReader.read(bArr, i, i2);
    }

    public static /* synthetic */ long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    /**
     * A plain cast: null passes through, and any other non-reader object throws
     * ClassCastException.
     */
    public static /* synthetic */ MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static /* synthetic */ FileSystemException m_2(String str) {
        return new FileSystemException(str);
    }

    public static /* synthetic */ void m_3() {
    }

    /**
     * Hands the list to the time bar's View method, so these rectangles replace the bar's earlier
     * system gesture exclusion areas.
     */
    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
