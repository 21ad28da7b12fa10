/*
 * Callback that receives the name of a tapped menu section.
 */
package com.ib.chat;

public interface OnClickMenu {
    public void onClick(String selection);
}
