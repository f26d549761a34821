package com.allaren.hairball.config;

/**
 * App feature switches read by screens and adapters.
 */
public class AppConfig
{
    /** Image/video previews zoom out of the tapped view (through its delegate). */
    public static boolean previewEnabled = true;
    /** Share and save the original image instead of the resized one. */
    public static boolean useOriginalImage = false;
    /** Test mode: circle checks are skipped unless forced. */
    public static boolean isTestMode = false;
    /** Skip the circle membership check before opening circle content. */
    public static boolean skipMemberCheck = false;
    /** Videos in the detail list start playing by themselves. */
    public static boolean autoPlayDetailVideo = false;
    /** Videos in the feed's horizontal image rows start playing by themselves. */
    public static boolean autoPlayListVideo = false;
    /** Inline video playback in the detail list, handing its position to the player screen. */
    public static boolean inlineVideoPlay = true;
    /** The player screen continues from the position the list video reached. */
    public static boolean keepPlayPosition = true;
}
