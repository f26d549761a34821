/*
 * Empty subclass of the support FileProvider that adds no behavior of its own.
 */
package com.allaren.hairball.base;

import android.support.v4.content.FileProvider;

public class ProjectFileProvider extends FileProvider {
}
