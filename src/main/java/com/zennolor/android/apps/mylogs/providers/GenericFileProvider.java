/*
 * An empty FileProvider subclass; ExportLog calls its static getUriForFile to share export files
 * with other apps.
 */
package com.zennolor.android.apps.mylogs.providers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
