/*
 * Static holder for the WeChat app id, written by ShareClient.initSdks.
 */
package com.allaren.hairball.share;

/**
 * 分享配置类
 */
public class ShareConfig
{
    public static String wechatAppId; // 微信的appid
}
