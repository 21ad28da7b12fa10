/*
 * Subclasses FileProvider without adding or overriding any behaviour.
 */
package com.galdenex.DoubtGanga;

import android.support.v4.content.FileProvider;

public class AMPFileProvider extends FileProvider {
}
