/* Stand-in for ExoMedia's prepared listener, which no registry here serves. */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
