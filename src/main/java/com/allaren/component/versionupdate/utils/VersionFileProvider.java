/*
 * Empty subclass of the support FileProvider that adds no behavior of its own.
 */
package com.allaren.component.versionupdate.utils;

import android.support.v4.content.FileProvider;

public class VersionFileProvider extends FileProvider {
}
