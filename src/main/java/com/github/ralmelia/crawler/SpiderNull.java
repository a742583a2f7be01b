package com.github.ralmelia.crawler;

/** The spider handed out when a plug-in could not be loaded: it answers nothing. */
public class SpiderNull extends Spider {
}
