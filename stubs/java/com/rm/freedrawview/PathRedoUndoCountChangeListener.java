/*
 * Stand-in for the FreeDrawView finger-drawing library (com.rm.freedrawview), written from this
 * project's callers (Interview/InterviewPaint.java) only.
 */
package com.rm.freedrawview;

public interface PathRedoUndoCountChangeListener {
    void onUndoCountChanged(int undoCount);

    void onRedoCountChanged(int redoCount);
}
