package com.lorvavik.ibohao;

import android.view.View;

public interface PinnedHeaderAdapter {
    int getPinnedState(int position);
    /**
     * alpha is the alpha for the header, 0 to 255.
     */
    void configurePinnedHeader(View view, int position, int alpha);
}
