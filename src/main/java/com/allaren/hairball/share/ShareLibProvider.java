/*
 * FileProvider subclass that adds no behaviour of its own.
 */
package com.allaren.hairball.share;

import android.support.v4.content.FileProvider;

public class ShareLibProvider extends FileProvider
{
}
